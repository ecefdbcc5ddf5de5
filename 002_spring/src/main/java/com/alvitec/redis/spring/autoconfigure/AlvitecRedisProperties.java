package com.alvitec.redis.spring.autoconfigure;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Connection settings bound from {@code alvitec.redis.*}; the defaults are those of
 * {@link com.alvitec.redis.core.AlvitecConfig}.
 */
@ConfigurationProperties(prefix = "alvitec.redis")
public class AlvitecRedisProperties {

    private String host = "localhost";
    private int port = 6379;
    private String password;
    private int database = 0;
    private long connectTimeoutMs = 5000;
    private long commandTimeoutMs = 10000;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getDatabase() {
        return database;
    }

    public void setDatabase(int database) {
        this.database = database;
    }

    public long getConnectTimeoutMs() {
        return connectTimeoutMs;
    }

    public void setConnectTimeoutMs(long connectTimeoutMs) {
        this.connectTimeoutMs = connectTimeoutMs;
    }

    public long getCommandTimeoutMs() {
        return commandTimeoutMs;
    }

    public void setCommandTimeoutMs(long commandTimeoutMs) {
        this.commandTimeoutMs = commandTimeoutMs;
    }
}

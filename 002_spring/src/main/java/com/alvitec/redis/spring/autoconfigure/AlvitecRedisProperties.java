/*
 * Gives Spring Boot a mutable bean to bind the alvitec.redis.* settings into, with a getter and a
 * setter for each field of AlvitecConfig. Each field starts from a config built with nothing set,
 * so a property left unset keeps the core default rather than Java's zero or null.
 */
package com.alvitec.redis.spring.autoconfigure;

import com.alvitec.redis.core.AlvitecConfig;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Connection settings bound from {@code alvitec.redis.*}; the defaults are those of
 * {@link AlvitecConfig}.
 */
@ConfigurationProperties(prefix = "alvitec.redis")
public class AlvitecRedisProperties {

    /**
     * Only its getters are read; copying from it keeps these defaults equal to the Builder's
     * without writing the numbers twice.
     */
    private static final AlvitecConfig DEFAULTS = AlvitecConfig.builder().build();

    private String host = DEFAULTS.getHost();
    private int port = DEFAULTS.getPort();
    /**
     * null by default, so no password is sent unless the property is set to non-empty text.
     */
    private String password = DEFAULTS.getPassword();
    private int database = DEFAULTS.getDatabase();
    private long connectTimeoutMs = DEFAULTS.getConnectTimeoutMs();
    private long commandTimeoutMs = DEFAULTS.getCommandTimeoutMs();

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

/*
 * Wires the connection config, Redis client adapter, message serializer and publishing template
 * into the Spring context, each built from the one before it: the properties feed the config, the
 * config feeds the adapter, and the adapter plus serializer feed the template and both annotation
 * processors. The config, adapter, serializer and template each back off when the application
 * defines its own bean of that type. The two processors are always registered and share whichever
 * adapter and serializer end up in the context.
 */
package com.alvitec.redis.spring.autoconfigure;

import com.alvitec.redis.core.AlvitecConfig;
import com.alvitec.redis.core.MessageSerializer;
import com.alvitec.redis.core.RedisClientAdapter;
import com.alvitec.redis.spring.AlvitecTemplate;
import com.alvitec.redis.spring.listener.QueueListenerAnnotationProcessor;
import com.alvitec.redis.spring.listener.SubscriberAnnotationProcessor;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;

/**
 * Listed as an auto-configuration and also imported directly by the enable annotation; the
 * properties class is registered as a bean here so that the config method can receive it.
 */
@AutoConfiguration
@EnableConfigurationProperties(AlvitecRedisProperties.class)
public class AlvitecRedisAutoConfiguration {

    /**
     * Connection settings come only from the bound properties; a user-supplied AlvitecConfig bean
     * overrides them all.
     */
    @Bean
    @ConditionalOnMissingBean
    public AlvitecConfig alvitecConfig(AlvitecRedisProperties properties) {
        return AlvitecConfig.builder()
                .host(properties.getHost())
                .port(properties.getPort())
                .password(properties.getPassword())
                .database(properties.getDatabase())
                .connectTimeoutMs(properties.getConnectTimeoutMs())
                .commandTimeoutMs(properties.getCommandTimeoutMs())
                .build();
    }

    @Bean
    @ConditionalOnMissingBean
    public RedisClientAdapter redisClientAdapter(AlvitecConfig config) {
        return new RedisClientAdapter(config);
    }

    @Bean
    @ConditionalOnMissingBean
    public MessageSerializer messageSerializer() {
        return new MessageSerializer();
    }

    @Bean
    @ConditionalOnMissingBean
    public AlvitecTemplate alvitecTemplate(RedisClientAdapter adapter,
                                             MessageSerializer serializer) {
        return new AlvitecTemplate(adapter, serializer);
    }

    /**
     * This has no missing-bean condition, so the queue listener scanner is registered even when
     * the application supplies its own template or adapter.
     */
    @Bean
    public QueueListenerAnnotationProcessor queueListenerAnnotationProcessor(
            RedisClientAdapter adapter,
            MessageSerializer serializer) {
        return new QueueListenerAnnotationProcessor(adapter, serializer);
    }

    @Bean
    public SubscriberAnnotationProcessor subscriberAnnotationProcessor(
            RedisClientAdapter adapter,
            MessageSerializer serializer) {
        return new SubscriberAnnotationProcessor(adapter, serializer);
    }
}

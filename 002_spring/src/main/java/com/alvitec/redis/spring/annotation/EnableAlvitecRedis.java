package com.alvitec.redis.spring.annotation;

import com.alvitec.redis.spring.autoconfigure.AlvitecRedisAutoConfiguration;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * Enables the core Alvitec Redis components in a Spring Boot application.
 * Add this to your {@code @SpringBootApplication} class or any {@code @Configuration} class.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Import(AlvitecRedisAutoConfiguration.class)
public @interface EnableAlvitecRedis {
}

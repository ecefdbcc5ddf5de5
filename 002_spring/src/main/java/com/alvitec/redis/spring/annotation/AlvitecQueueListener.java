package com.alvitec.redis.spring.annotation;

import com.alvitec.redis.queue.QueueType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Read reflectively at startup; the method must take exactly one parameter, which is the
 * deserialization target.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface AlvitecQueueListener {

    /** The Redis key/queue name to consume from */
    String queue();

    /** Type of queue consumption to use */
    QueueType type() default QueueType.SIMPLE;

    /** Maximum number of retry attempts on handler failure */
    int maxRetry() default 3;

    /**
     * Number of concurrent consumer threads per queue.
     */
    int concurrency() default 1;

    /**
     * Poll interval in milliseconds for PRIORITY and DELAYED queue types.
     * Ignored for SIMPLE.
     */
    long pollIntervalMs() default 1000;
}

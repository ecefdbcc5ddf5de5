package com.alvitec.redis.spring.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * At least one of channel or stream must be non-empty; when both are set, channel wins and stream
 * is ignored.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface AlvitecSubscriber {

    /** Redis Pub/Sub channel name (for simple pub/sub) */
    String channel() default "";

    /** Redis Stream name (for stream pub/sub) */
    String stream() default "";

    /** Consumer group name for stream pub/sub; "default" if not specified */
    String group() default "";

    /**
     * Consumer ID within the group.
     * Defaults to the hostname plus a random suffix if not specified.
     */
    String consumerId() default "";
}

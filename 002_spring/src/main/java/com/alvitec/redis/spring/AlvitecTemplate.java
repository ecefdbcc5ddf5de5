package com.alvitec.redis.spring;

import com.alvitec.redis.core.MessageEnvelope;
import com.alvitec.redis.core.MessageSerializer;
import com.alvitec.redis.core.RedisClientAdapter;
import com.alvitec.redis.pubsub.AlvitecPublisher;
import com.alvitec.redis.pubsub.simple.SimplePublisher;
import com.alvitec.redis.pubsub.stream.StreamPublisher;

import java.time.Duration;

/**
 * Facade over the queue and pub/sub operations; every message is wrapped in an envelope and
 * serialized to JSON before it reaches Redis.
 */
public class AlvitecTemplate implements AlvitecPublisher {

    private final RedisClientAdapter adapter;
    private final MessageSerializer serializer;
    private final SimplePublisher simplePublisher;
    private final StreamPublisher streamPublisher;

    public AlvitecTemplate(RedisClientAdapter adapter, MessageSerializer serializer) {
        this.adapter = adapter;
        this.serializer = serializer;
        // Both publishers share this template's adapter and serializer, so all writes go through
        // one connection setup.
        this.simplePublisher = new SimplePublisher(adapter, serializer);
        this.streamPublisher = new StreamPublisher(adapter, serializer);
    }

    /**
     * Enqueue a message to the simple Redis List queue (LPUSH).
     */
    public <T> void enqueue(String queueName, T message) {
        MessageEnvelope envelope = serializer.wrap(message);
        // LPUSH adds at the head, so a consumer must pop from the tail to get first-in, first-out
        // order.
        adapter.sync().lpush(queueName, serializer.toJson(envelope));
    }

    /**
     * Enqueue a message to the priority Redis Sorted Set queue (ZADD),
     * using the priority as the score.
     */
    public <T> void enqueueWithPriority(String queueName, T message, double priority) {
        MessageEnvelope envelope = serializer.wrap(message);
        // The priority value is used directly as the sorted-set score.
        adapter.sync().zadd(queueName, priority, serializer.toJson(envelope));
    }

    /**
     * Enqueue a message to be processed after a given delay.
     * Implemented as a Redis Sorted Set with score = now + delay timestamp.
     */
    public <T> void enqueueAfter(String queueName, T message, Duration delay) {
        // Score is an epoch-millisecond deadline, e.g. now 1000 plus a 500 ms delay gives 1500; a
        // negative delay yields a time already passed.
        double executeAt = System.currentTimeMillis() + delay.toMillis();
        MessageEnvelope envelope = serializer.wrap(message);
        adapter.sync().zadd(queueName, executeAt, serializer.toJson(envelope));
    }

    /**
     * Get the size of a simple queue (Redis List).
     */
    public long queueSize(String queueName) {
        // Counts only List-based queues; sorted-set queues are not measured here.
        return adapter.sync().llen(queueName);
    }

    /** Simple Pub/Sub publish */
    @Override
    public <T> void publish(String channel, T message) {
        simplePublisher.publish(channel, message);
    }

    /** Stream Pub/Sub publish */
    @Override
    public <T> void streamPublish(String streamName, T message) {
        streamPublisher.publish(streamName, message);
    }
}

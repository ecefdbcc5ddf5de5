/*
 * Treats a Redis sorted set as a schedule in which each member is a serialized envelope and its
 * score is the epoch-millisecond time at which it becomes due. Each pass reads every member scored
 * from 0 to now, claims each one by removing it, and processes only those it removed itself. A
 * failed payload is rescheduled at the current time until its retry count reaches maxRetry, then
 * pushed onto the list named after the queue plus ":dlq". Run it on its own thread and call stop
 * to end the loop.
 */
package com.alvitec.redis.queue.consumer;

import com.alvitec.redis.core.MessageEnvelope;
import com.alvitec.redis.core.MessageSerializer;
import com.alvitec.redis.core.RedisClientAdapter;
import com.alvitec.redis.message.MessageHandler;

import io.lettuce.core.Range;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.api.sync.RedisCommands;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DelayedConsumer<T> implements Runnable {

    private static final Logger log = Logger.getLogger(DelayedConsumer.class.getName());

    private final String queueName;
    private final Class<T> messageType;
    private final MessageHandler<T> handler;
    private final int maxRetry;
    private final long pollIntervalMs;
    private final RedisClientAdapter adapter;
    private final MessageSerializer serializer;
    private volatile boolean running = true;

    public DelayedConsumer(String queueName, Class<T> messageType, MessageHandler<T> handler,
                           int maxRetry, long pollIntervalMs, RedisClientAdapter adapter,
                           MessageSerializer serializer) {
        this.queueName = queueName;
        this.messageType = messageType;
        this.handler = handler;
        this.maxRetry = maxRetry;
        this.pollIntervalMs = pollIntervalMs;
        this.adapter = adapter;
        this.serializer = serializer;
    }

    @Override
    public void run() {
        StatefulRedisConnection<String, String> connection = adapter.newDedicatedConnection();
        RedisCommands<String, String> commands = connection.sync();
        while (running && !Thread.currentThread().isInterrupted()) {
            try {

                long now = System.currentTimeMillis();
                // Members scored below 0 are never read; a message scored 1000 is returned once
                // now is 1000 or later.
                List<String> readyMessages = commands.zrangebyscore(
                        queueName, Range.create(0, now));

                for (String raw : readyMessages) {
                    // ZREM returns 1 only to the caller that actually removed the member, so when
                    // several consumers read the same due member, just one of them processes it.
                    long removed = commands.zrem(queueName, raw);
                    // Only process if we successfully claimed this message (avoids duplicates)
                    if (removed > 0) {
                        process(commands, raw);
                    }
                }

                // Sleeps only when nothing was due, so a backlog drains pass after pass without
                // pausing, even if other consumers claimed every member read here.
                if (readyMessages.isEmpty()) {
                    sleepQuietly(pollIntervalMs);
                }
            } catch (Exception e) {
                if (running) {
                    log.log(Level.WARNING, "Error in delayed consumer for queue: " + queueName, e);
                    sleepQuietly(pollIntervalMs);
                }
            }
        }
        connection.close();
    }

    private void process(RedisCommands<String, String> commands, String raw) {
        // If the raw string does not decode, the exception escapes this method and is logged by
        // the loop in run instead of being retried.
        MessageEnvelope envelope = serializer.unwrapEnvelope(raw);
        try {
            T payload = serializer.unwrapPayload(envelope, messageType);
            handler.handle(payload);
        } catch (Exception e) {
            MessageEnvelope retried = envelope.withRetry(e.getMessage());
            if (retried.getRetryCount() < maxRetry) {
                log.warning("Delayed message failed (retry " + retried.getRetryCount() + "/" + maxRetry + "): " + envelope.getMessageId());
                // Scoring at the current time makes the retry due on the very next pass; because
                // sorted-set members are unique, an identical JSON string already in the set would
                // only have its score updated.
                commands.zadd(queueName, System.currentTimeMillis(), serializer.toJson(retried));
            } else {
                log.severe("Delayed message exceeded max retries, moving to DLQ: " + envelope.getMessageId());
                commands.lpush(queueName + ":dlq", serializer.toJson(retried));
            }
        }
    }

    public void stop() {
        running = false;
    }

    private void sleepQuietly(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

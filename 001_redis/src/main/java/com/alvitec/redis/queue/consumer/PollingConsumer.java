/*
 * Consumes a Redis sorted set one member at a time, taking the lowest-scored member with ZPOPMIN
 * and sleeping for pollIntervalMs whenever the set is empty. Each member is a serialized envelope
 * whose payload goes to the handler. On failure it is re-added with score 0 until its retry count
 * reaches maxRetry, then pushed onto the list named after the queue plus ":dlq". Commands go
 * through the adapter's sync interface rather than a dedicated connection.
 */
package com.alvitec.redis.queue.consumer;

import com.alvitec.redis.core.MessageEnvelope;
import com.alvitec.redis.core.MessageSerializer;
import com.alvitec.redis.core.RedisClientAdapter;
import com.alvitec.redis.message.MessageHandler;

import io.lettuce.core.ScoredValue;
import io.lettuce.core.api.sync.RedisCommands;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PollingConsumer<T> implements Runnable {

	private static final Logger log = Logger.getLogger(PollingConsumer.class.getName());

	private final String queueName;
	private final Class<T> messageType;
	private final MessageHandler<T> handler;
	private final int maxRetry;
	private final long pollIntervalMs;
	private final RedisClientAdapter adapter;
	private final MessageSerializer serializer;
	private volatile boolean running = true;

	public PollingConsumer(String queueName, Class<T> messageType, MessageHandler<T> handler, int maxRetry,
			long pollIntervalMs, RedisClientAdapter adapter, MessageSerializer serializer) {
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
		RedisCommands<String, String> commands = adapter.sync();
		while (running && !Thread.currentThread().isInterrupted()) {
			try {
				// ZPOPMIN reads and removes in a single command, so two consumers on the same set
				// never receive the same member.
				List<ScoredValue<String>> items = commands.zpopmin(queueName, 1);
				if (!items.isEmpty()) {
					process(commands, items.get(0).getValue());
				} else {
					// Sleeping only on an empty set lets a backlog drain one member per pass with
					// no delay.
					sleepQuietly(pollIntervalMs);
				}
			} catch (Exception e) {
				if (running) {
					log.log(Level.WARNING, "Error in polling consumer for queue: " + queueName, e);
					sleepQuietly(pollIntervalMs);
				}
			}
		}
	}

	private void process(RedisCommands<String, String> commands, String raw) {
		MessageEnvelope envelope = serializer.unwrapEnvelope(raw);
		try {
			T payload = serializer.unwrapPayload(envelope, messageType);
			handler.handle(payload);
		} catch (Exception e) {
			MessageEnvelope retried = envelope.withRetry(e.getMessage());
			if (retried.getRetryCount() < maxRetry) {
				log.warning("Message failed (retry " + retried.getRetryCount() + "/" + maxRetry + "): "
						+ envelope.getMessageId());
				// Score 0 puts the retry ahead of every positively scored member, so it is popped
				// again almost at once; members tied at 0 are ordered by their JSON text.
				commands.zadd(queueName, 0, serializer.toJson(retried));
			} else {
				log.severe("Message exceeded max retries, moving to DLQ: " + envelope.getMessageId());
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

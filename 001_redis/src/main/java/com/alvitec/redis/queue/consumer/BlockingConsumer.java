/*
 * Runs a worker loop that takes messages off the right end of a Redis list with a blocking pop,
 * decodes each envelope and hands its payload to the handler. A failed payload is pushed back onto
 * the same list with its updated retry count, or onto the list named after the queue plus ":dlq"
 * once that count reaches maxRetry. Call run on its own thread and stop from another to end the
 * loop.
 */
package com.alvitec.redis.queue.consumer;

import com.alvitec.redis.core.MessageEnvelope;
import com.alvitec.redis.core.MessageSerializer;
import com.alvitec.redis.core.RedisClientAdapter;
import com.alvitec.redis.message.MessageHandler;

import io.lettuce.core.KeyValue;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.api.sync.RedisCommands;

import java.util.logging.Level;
import java.util.logging.Logger;

public class BlockingConsumer<T> implements Runnable {

	private static final Logger log = Logger.getLogger(BlockingConsumer.class.getName());

	private final String queueName;
	private final Class<T> messageType;
	private final MessageHandler<T> handler;
	private final int maxRetry;
	private final RedisClientAdapter adapter;
	private final MessageSerializer serializer;

	private volatile boolean running = true;

	public BlockingConsumer(String queueName, Class<T> messageType, MessageHandler<T> handler, int maxRetry,
			RedisClientAdapter adapter, MessageSerializer serializer) {
		this.queueName = queueName;
		this.messageType = messageType;
		this.handler = handler;
		this.maxRetry = maxRetry;
		this.adapter = adapter;
		this.serializer = serializer;
	}

	@Override
	public void run() {
		// A dedicated connection is used because BRPOP holds its connection for up to the timeout;
		// it is closed once the loop ends.
		StatefulRedisConnection<String, String> connection = adapter.newDedicatedConnection();
		RedisCommands<String, String> commands = connection.sync();
		while (running && !Thread.currentThread().isInterrupted()) {
			try {
				// Waits at most 5 seconds, so after stop the loop ends within about that time; a
				// null result means nothing arrived before the timeout.
				KeyValue<String, String> kv = commands.brpop(5, queueName);
				if (kv != null) {
					process(commands, kv.getValue());
				}
			} catch (Exception e) {
				// Errors raised after stop are dropped; otherwise the one-second pause stops a
				// failing server from spinning the loop.
				if (running) {
					log.log(Level.WARNING, "Error in consumer loop for queue: " + queueName, e);
					sleepQuietly(1000);
				}
			}
		}
		connection.close();
	}

	private void process(RedisCommands<String, String> commands, String raw) {
		MessageEnvelope envelope = serializer.unwrapEnvelope(raw);
		try {
			T payload = serializer.unwrapPayload(envelope, messageType);
			handler.handle(payload);
		} catch (Exception e) {
			MessageEnvelope retried = envelope.withRetry(e.getMessage());
			// With maxRetry 3, a returned count of 2 is requeued and a count of 3 goes to the
			// dead-letter list.
			if (retried.getRetryCount() < maxRetry) {
				log.warning("Message failed (retry " + retried.getRetryCount() + "/" + maxRetry + "): "
						+ envelope.getMessageId());
				// LPUSH adds at the left end while BRPOP takes from the right, so the retried
				// message waits behind everything already queued.
				commands.lpush(queueName, serializer.toJson(retried));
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

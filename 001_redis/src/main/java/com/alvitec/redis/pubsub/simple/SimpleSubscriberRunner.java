/*
 * Subscribes one channel on a dedicated pub/sub connection and passes each message, read from JSON
 * into the given type, to a handler. run() blocks until stop() or an interrupt and closes the
 * connection on exit. Messages arrive on the listener callback, while the loop only keeps the
 * runner alive.
 */
package com.alvitec.redis.pubsub.simple;

import com.alvitec.redis.core.MessageSerializer;
import com.alvitec.redis.core.RedisClientAdapter;
import com.alvitec.redis.message.MessageHandler;

import io.lettuce.core.pubsub.RedisPubSubAdapter;
import io.lettuce.core.pubsub.StatefulRedisPubSubConnection;
import io.lettuce.core.pubsub.api.sync.RedisPubSubCommands;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 지정된 채널을 구독하는 Pub/Sub 리스너.
 * 메시지를 수신해 JSON에서 도메인 객체로 역직렬화한 뒤 핸들러로 전달한다.
 * 전용 연결을 사용하며, 핸들러 예외는 흡수해 리스너 스레드가 중단되지 않도록 한다.
 */
public class SimpleSubscriberRunner<T> implements Runnable
{
	private static final Logger log = Logger.getLogger(SimpleSubscriberRunner.class.getName());
	
	private final String channel;
	private final Class<T> messageType;
	private final MessageHandler<T> handler;
	private final RedisClientAdapter adapter;
	private final MessageSerializer serializer;
	private volatile boolean running = true;
	private StatefulRedisPubSubConnection<String, String> connection;
	
	public SimpleSubscriberRunner(String channel, Class<T> messageType, MessageHandler<T> handler,
	                              RedisClientAdapter adapter, MessageSerializer serializer)
	{
		this.channel = channel;
		this.messageType = messageType;
		this.handler = handler;
		this.adapter = adapter;
		this.serializer = serializer;
	}
	
	@Override
	public void run()
	{
		connection = adapter.newPubSubConnection();
		connection.addListener(new RedisPubSubAdapter<String, String>()
		{
			@Override
			public void message(String ch, String message)
			{
				// A JSON string that cannot be read, or a handler exception, is logged and drops
				// only that message; the subscription keeps running.
				try
				{
					T payload = serializer.fromJson(message, messageType);
					handler.handle(payload);
				} catch (Exception e)
				{
					log.log(Level.WARNING, "Failed to handle message on channel: " + ch, e);
				}
			}
		});
		
		RedisPubSubCommands<String, String> commands = connection.sync();
		try
		{
			commands.subscribe(channel);
		} catch (RuntimeException e)
		{
			// Closed before rethrowing so a failed subscribe leaves no connection open.
			connection.close();
			throw e;
		}
		
		while (running && !Thread.currentThread().isInterrupted())
		{
			// The flag is checked about every 500 ms, so stop() can take that long to end run();
			// an interrupt during the sleep sets the flag again and ends the loop.
			sleepQuietly(500L);
		}
		
		connection.close();
	}
	
	/**
	 * 대기 루프를 종료하도록 표시한다.
	 */
	public void stop()
	{
		running = false;
	}
	
	private void sleepQuietly(long ms)
	{
		try
		{
			Thread.sleep(ms);
		} catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}
}

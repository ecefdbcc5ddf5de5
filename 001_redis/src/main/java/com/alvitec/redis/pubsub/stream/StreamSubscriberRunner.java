/*
 * Reads a Redis stream as one consumer of a group on a dedicated connection, turns each entry's
 * payload field into the given type and passes it to a handler. run() blocks: it makes sure the
 * group exists, polls in batches until stop() or an interrupt, then closes the connection. An
 * entry is acknowledged only after the handler returns, so failed entries stay pending in the
 * group.
 */
package com.alvitec.redis.pubsub.stream;

import com.alvitec.redis.core.MessageSerializer;
import com.alvitec.redis.core.RedisClientAdapter;
import com.alvitec.redis.message.MessageHandler;

import io.lettuce.core.Consumer;
import io.lettuce.core.RedisBusyException;
import io.lettuce.core.StreamMessage;
import io.lettuce.core.XGroupCreateArgs;
import io.lettuce.core.XReadArgs;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.api.sync.RedisCommands;

import java.time.Duration;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Consumer Group 기반으로 Redis Stream을 읽는 소비자.
 * 소비자 그룹이 없으면 MKSTREAM 옵션으로 생성하고, 이미 존재하면(BUSYGROUP) 무시한다.
 * 메시지를 읽어 JSON에서 도메인 객체로 역직렬화한 뒤 핸들러로 전달하고,
 * 성공 시 ACK로 처리 완료를 표시한다. 핸들러 실패 시 ACK하지 않아 보류 상태로 남는다.
 * 전용 연결을 사용한다.
 */
public class StreamSubscriberRunner<T> implements Runnable
{
	private static final Logger log = Logger.getLogger(StreamSubscriberRunner.class.getName());
	
	private final String streamName;
	private final String group;
	private final String consumerId;
	private final Class<T> messageType;
	private final MessageHandler<T> handler;
	private final RedisClientAdapter adapter;
	private final MessageSerializer serializer;
	private volatile boolean running = true;
	
	public StreamSubscriberRunner(String streamName, String group, String consumerId, Class<T> messageType,
	                              MessageHandler<T> handler, RedisClientAdapter adapter, MessageSerializer serializer)
	{
		this.streamName = streamName;
		this.group = group;
		this.consumerId = consumerId;
		this.messageType = messageType;
		this.handler = handler;
		this.adapter = adapter;
		this.serializer = serializer;
	}
	
	@Override
	public void run()
	{
		StatefulRedisConnection<String, String> connection = adapter.newDedicatedConnection();
		RedisCommands<String, String> commands = connection.sync();
		
		try
		{
			// If group setup fails for any reason other than the group already existing, the
			// connection is closed and the error leaves run().
			createGroupIfAbsent(commands);
		} catch (RuntimeException e)
		{
			connection.close();
			throw e;
		}
		
		while (running && !Thread.currentThread().isInterrupted())
		{
			try
			{
				// Takes up to 10 entries never delivered to this group, waiting up to 5 seconds,
				// so stop() may need that long to take effect.
				List<StreamMessage<String, String>> messages = commands.xreadgroup(
						Consumer.from(group, consumerId),
						XReadArgs.Builder.count(10).block(Duration.ofSeconds(5)),
						XReadArgs.StreamOffset.lastConsumed(streamName));
				
				for (StreamMessage<String, String> msg : messages)
				{
					processMessage(commands, msg);
				}
			} catch (Exception e)
			{
				// After stop() an error is dropped without logging or sleeping so the loop exits
				// at once; otherwise it waits one second before the next read.
				if (running)
				{
					log.log(Level.WARNING, "Error reading from stream: " + streamName, e);
					sleepQuietly(1000L);
				}
			}
		}
		
		connection.close();
	}
	
	// MKSTREAM 옵션으로 없을 때만 처음 한 번 생성하고, 이미 존재하면 BUSYGROUP 예외를 무시한다.
	private void createGroupIfAbsent(RedisCommands<String, String> commands)
	{
		try
		{
			// Offset 0 makes a new group start at the beginning of the stream, so entries written
			// before the group existed are delivered too; mkstream creates an empty stream if the
			// key is absent.
			commands.xgroupCreate(XReadArgs.StreamOffset.from(streamName, "0"), group, XGroupCreateArgs.Builder.mkstream());
		} catch (RedisBusyException ignored)
		{
			// already exists
		}
	}
	
	private void processMessage(RedisCommands<String, String> commands, StreamMessage<String, String> msg)
	{
		String raw = msg.getBody().get("payload");
		// An entry without a payload field is skipped and, never acknowledged, stays pending.
		if (raw == null)
			return;
		
		try
		{
			T payload = serializer.fromJson(raw, messageType);
			handler.handle(payload);
			commands.xack(streamName, group, msg.getId());
		} catch (Exception e)
		{
			log.log(Level.WARNING, "Failed to process stream message: " + msg.getId(), e);
		}
	}
	
	/**
	 * 폴링 루프를 종료하도록 표시한다.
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

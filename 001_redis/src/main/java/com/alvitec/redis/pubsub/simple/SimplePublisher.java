package com.alvitec.redis.pubsub.simple;

import com.alvitec.redis.core.MessageSerializer;
import com.alvitec.redis.core.RedisClientAdapter;

/**
 * 도메인 객체를 JSON으로 직렬화해 지정된 채널에 발행하는 발행자.
 * Redis 네이티브 PUBLISH 커맨드를 동기 방식으로 사용한다.
 */
public class SimplePublisher
{
	private final RedisClientAdapter adapter;
	private final MessageSerializer serializer;
	
	public SimplePublisher(RedisClientAdapter adapter, MessageSerializer serializer)
	{
		this.adapter = adapter;
		this.serializer = serializer;
	}
	
	/**
	 * 메시지를 JSON으로 직렬화해 채널에 발행한다.
	 */
	public <T> void publish(String channel, T message)
	{
		String json = serializer.toJson(message);
		adapter.sync().publish(channel, json);
	}
}

package com.alvitec.redis.pubsub.stream;

import com.alvitec.redis.core.MessageSerializer;
import com.alvitec.redis.core.RedisClientAdapter;

import java.util.Map;

/**
 * 도메인 객체를 JSON으로 직렬화해 Redis Stream에 기록하는 발행자.
 * 단일 필드 "payload"에 JSON을 담은 레코드를 XADD 커맨드로 추가한다.
 */
public class StreamPublisher
{
	private final RedisClientAdapter adapter;
	private final MessageSerializer serializer;
	
	public StreamPublisher(RedisClientAdapter adapter, MessageSerializer serializer)
	{
		this.adapter = adapter;
		this.serializer = serializer;
	}
	
	/**
	 * 메시지를 JSON으로 직렬화해 지정된 스트림에 추가한다.
	 */
	public <T> void publish(String streamName, T message)
	{
		String json = serializer.toJson(message);
		adapter.sync().xadd(streamName, Map.of("payload", json));
	}
}

/*
 * Pushes envelope JSON onto the head of a Redis list named by the queue name; size is the list
 * length.
 */
package com.alvitec.redis.queue;

import com.alvitec.redis.core.MessageEnvelope;
import com.alvitec.redis.core.MessageSerializer;
import com.alvitec.redis.core.RedisClientAdapter;

/**
 * Redis List(LPUSH) 기반 단순 큐.
 * LPUSH로 enqueue한다.
 *
 * @param <T> 메시지 타입
 */
public class RedisSimpleQueue<T> implements AlvitecQueue<T>
{
	private final String name;
	private final RedisClientAdapter adapter;
	private final MessageSerializer serializer;
	
	public RedisSimpleQueue(String name, RedisClientAdapter adapter, MessageSerializer serializer)
	{
		this.name = name;
		this.adapter = adapter;
		this.serializer = serializer;
	}
	
	@Override
	public void enqueue(T message)
	{
		// The message is wrapped in an envelope, then the envelope itself is serialized, so the
		// stored string is envelope JSON with the payload nested inside as a JSON string.
		MessageEnvelope envelope = serializer.wrap(message);
		String json = serializer.toJson(envelope);
		adapter.sync().lpush(name, json);
	}
	
	/**
	 * 이미 직렬화된 Envelope JSON을 LPUSH로 직접 삽입한다.
	 */
	@Override
	public void enqueueRaw(String envelopeJson)
	{
		adapter.sync().lpush(name, envelopeJson);
	}
	
	@Override
	public long size()
	{
		return adapter.sync().llen(name);
	}
	
	@Override
	public String getName()
	{
		return name;
	}
}

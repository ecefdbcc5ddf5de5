package com.alvitec.redis.queue;

import com.alvitec.redis.core.MessageEnvelope;
import com.alvitec.redis.core.MessageSerializer;
import com.alvitec.redis.core.RedisClientAdapter;

import java.time.Duration;

/**
 * Redis SortedSet(ZADD) 기반 딜레이/스케줄 큐.
 * score = 실행 예정 Unix 타임스탬프(ms), member = JSON Envelope.
 *
 * @param <T> 메시지 타입
 */
public class RedisDelayedQueue<T> implements AlvitecQueue<T>
{
	private final String name;
	private final RedisClientAdapter adapter;
	private final MessageSerializer serializer;
	
	public RedisDelayedQueue(String name, RedisClientAdapter adapter, MessageSerializer serializer)
	{
		this.name = name;
		this.adapter = adapter;
		this.serializer = serializer;
	}
	
	/**
	 * 즉시 실행 가능한 딜레이 0ms로 추가한다.
	 */
	@Override
	public void enqueue(T message)
	{
		enqueueAfter(message, Duration.ZERO);
	}
	
	/**
	 * 지정한 딜레이 이후 실행되도록 추가한다.
	 */
	public void enqueueAfter(T message, Duration delay)
	{
		double executeAt = System.currentTimeMillis() + delay.toMillis();
		MessageEnvelope envelope = serializer.wrap(message);
		String json = serializer.toJson(envelope);
		
		adapter.sync().zadd(name, executeAt, json);
	}
	
	/**
	 * 이미 직렬화된 Envelope JSON을 즉시 실행(delay=0) 상태로 삽입한다.
	 */
	@Override
	public void enqueueRaw(String envelopeJson)
	{
		adapter.sync().zadd(name, System.currentTimeMillis(), envelopeJson);
	}
	
	@Override
	public long size()
	{
		return adapter.sync().zcard(name);
	}
	
	@Override
	public String getName()
	{
		return name;
	}
}

/*
 * Keeps messages in a Redis sorted set whose score is the priority and whose member is the
 * envelope JSON; enqueue and enqueueRaw use defaultPriority, while enqueueWithPriority takes an
 * explicit score.
 */
package com.alvitec.redis.queue;

import com.alvitec.redis.core.MessageEnvelope;
import com.alvitec.redis.core.MessageSerializer;
import com.alvitec.redis.core.RedisClientAdapter;

/**
 * Redis SortedSet(ZADD) 기반 우선순위 큐.
 * score = 우선순위, member = JSON Envelope.
 *
 * @param <T> 메시지 타입
 */
public class RedisPriorityQueue<T> implements AlvitecQueue<T>
{
	private final String name;
	private final RedisClientAdapter adapter;
	private final MessageSerializer serializer;
	/**
	 * Score given to messages from enqueue and enqueueRaw; 0.0 when the three-argument constructor
	 * is used.
	 */
	private final double defaultPriority;
	
	public RedisPriorityQueue(String name, RedisClientAdapter adapter, MessageSerializer serializer)
	{
		this(name, adapter, serializer, 0.0);
	}
	
	public RedisPriorityQueue(String name, RedisClientAdapter adapter, MessageSerializer serializer, double defaultPriority)
	{
		this.name = name;
		this.adapter = adapter;
		this.serializer = serializer;
		this.defaultPriority = defaultPriority;
	}
	
	/**
	 * 기본 priority(defaultPriority)로 추가한다.
	 */
	@Override
	public void enqueue(T message)
	{
		enqueueWithPriority(message, defaultPriority);
	}
	
	/**
	 * 명시적 priority(score)를 지정해 추가한다.
	 */
	public void enqueueWithPriority(T message, double priority)
	{
		// wrap adds a fresh UUID and time, so two enqueues of equal messages give distinct
		// members; enqueueRaw with identical JSON instead updates the existing member's score,
		// since a sorted set holds each member once.
		MessageEnvelope envelope = serializer.wrap(message);
		String json = serializer.toJson(envelope);
		adapter.sync().zadd(name, priority, json);
	}
	
	/**
	 * 이미 직렬화된 Envelope JSON을 기본 priority(defaultPriority)로 직접 삽입한다.
	 */
	@Override
	public void enqueueRaw(String envelopeJson)
	{
		adapter.sync().zadd(name, defaultPriority, envelopeJson);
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

package com.alvitec.redis.queue;

/**
 * Redis 기반 큐의 공통 인터페이스.
 * 서로 다른 구현체를 동일하게 다루기 위한 최소 계약만 정의한다.
 *
 * @param <T> 큐에 담을 메시지 타입
 */
public interface AlvitecQueue<T>
{
	/**
	 * 메시지를 큐에 추가한다. Envelope이 자동 생성된다.
	 */
	void enqueue(T message);
	
	/**
	 * 이미 직렬화된 Envelope JSON 문자열을 큐에 직접 추가한다.
	 */
	void enqueueRaw(String envelopeJson);
	
	/**
	 * 현재 큐 크기 반환.
	 */
	long size();
	
	/**
	 * 큐 키 이름 반환.
	 */
	String getName();
}

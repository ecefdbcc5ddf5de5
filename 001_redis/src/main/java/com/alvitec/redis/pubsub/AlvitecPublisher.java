package com.alvitec.redis.pubsub;

/**
 * 메시지 발행을 위한 인터페이스.
 * 다른 발행 전략(예: 스트림 기반)을 일관된 방식으로 사용하기 위한 추상화 계층이다.
 */
public interface AlvitecPublisher
{
	/**
	 * 지정된 채널에 메시지를 발행한다.
	 */
	<T> void publish(String channel, T message);
	
	/**
	 * 지정된 스트림에 메시지를 기록한다.
	 */
	<T> void streamPublish(String streamName, T message);
}

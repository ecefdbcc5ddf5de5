package com.alvitec.redis.message;

/**
 * 수신된 메시지를 처리하는 함수형 핸들러.
 *
 * @param <T> 처리할 메시지 타입
 */
@FunctionalInterface
public interface MessageHandler<T>
{
	/**
	 * 메시지를 처리한다.
	 *
	 * @param message 수신된 메시지
	 * @throws Exception 처리 실패 시 예외
	 */
	void handle(T message) throws Exception;
}

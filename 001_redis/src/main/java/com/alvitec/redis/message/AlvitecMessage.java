package com.alvitec.redis.message;

import java.time.Instant;

/**
 * 모든 Alvitec 메시지 타입이 구현해야 하는 기본 인터페이스.
 * 메시지 식별자와 생성 시각을 보장한다.
 */
public interface AlvitecMessage
{
	/** 메시지 고유 식별자 */
	String getMessageId();
	
	/** 메시지 생성 시각 */
	Instant getCreatedAt();
}

package com.alvitec.redis.core;

/**
 * Jackson serialization·deserialization 과정에서 발생한 예외를 래핑하는 unchecked 예외.
 * 라이브러리 내부에서 발생하는 직렬화 실패를 일관적으로 전파하기 위해 사용된다.
 */
public class AlvitecSerializationException extends RuntimeException
{
	public AlvitecSerializationException(String message, Throwable cause)
	{
		super(message, cause);
	}
}

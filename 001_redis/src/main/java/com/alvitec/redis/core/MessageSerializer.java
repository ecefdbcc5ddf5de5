package com.alvitec.redis.core;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

/**
 * 메시지를 JSON으로 직렬화·역직렬화하고 {@link MessageEnvelope}로 감싸고 푸는 유틸리티.
 * Jackson {@link ObjectMapper} 기반이며, {@code Instant} 등 JSR-310 타입을 지원하고
 * 타임스탬프 대신 ISO-8601 문자열 형식을 사용한다.
 */
public class MessageSerializer
{
	private final ObjectMapper objectMapper;
	
	public MessageSerializer()
	{
		this.objectMapper = new ObjectMapper()
				.registerModule(new JavaTimeModule())
				.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
	}
	
	public MessageSerializer(ObjectMapper objectMapper)
	{
		this.objectMapper = objectMapper;
	}
	
	/**
	 * 임의 객체를 {@link MessageEnvelope}로 감싼다.
	 * 객체의 클래스 이름이 페이로드 타입으로 기록되며, 역직렬화 시 이 이름으로 타입을 복원한다.
	 */
	public <T> MessageEnvelope wrap(T message)
	{
		try
		{
			String payloadJson = objectMapper.writeValueAsString(message);
			return new MessageEnvelope(message.getClass().getName(), payloadJson);
		} catch (Exception e)
		{
			throw new AlvitecSerializationException("Failed to serialize message: " + message.getClass().getName(), e);
		}
	}
	
	/**
	 * 임의 객체를 JSON 문자열로 직렬화한다.
	 */
	public String toJson(Object object)
	{
		try
		{
			return objectMapper.writeValueAsString(object);
		} catch (Exception e)
		{
			throw new AlvitecSerializationException("Failed to serialize object", e);
		}
	}
	
	/**
	 * JSON 문자열을 지정된 타입의 객체로 역직렬화한다.
	 */
	public <T> T fromJson(String json, Class<T> type)
	{
		try
		{
			return objectMapper.readValue(json, type);
		} catch (Exception e)
		{
			throw new AlvitecSerializationException("Failed to deserialize to " + type.getName(), e);
		}
	}
	
	/**
	 * JSON 문자열을 {@link MessageEnvelope}로 역직렬화한다.
	 */
	public MessageEnvelope unwrapEnvelope(String json)
	{
		return fromJson(json, MessageEnvelope.class);
	}
	
	/**
	 * 봉투에 기록된 타입 정보(클래스 이름)를 사용해 페이로드를 원래 객체로 복원한다.
	 * 서로 다른 클래스의 메시지를 단일 큐에서 처리할 때 사용한다.
	 */
	@SuppressWarnings("unchecked")
	public <T> T unwrapPayload(MessageEnvelope envelope)
	{
		try
		{
			Class<T> type = (Class<T>) Class.forName(envelope.getPayloadType());
			return fromJson(envelope.getPayloadJson(), type);
		} catch (ClassNotFoundException e)
		{
			throw new AlvitecSerializationException("Payload class not found: " + envelope.getPayloadType(), e);
		}
	}
	
	/**
	 * 호출자가 지정한 타입으로 페이로드를 복원한다.
	 * 봉투에 기록된 타입 정보를 신뢰할 수 없거나 동일 타입만 다룰 때 사용한다.
	 */
	public <T> T unwrapPayload(MessageEnvelope envelope, Class<T> type)
	{
		return fromJson(envelope.getPayloadJson(), type);
	}
}

package com.alvitec.redis.core;

import java.time.Instant;
import java.util.UUID;

/**
 * 큐나 스트림에 저장되는 메시지를 감싸는 봉투(envelope).
 * 페이로드 외에 메시지 ID, 재시도 횟수, 실패 사유 등의 메타데이터를 포함한다.
 * retry 시 {@link #withRetry(String)}를 사용해 새 객체로 복사하여 재시도 정보를 추가한다.
 */
public class MessageEnvelope
{
	private String messageId;
	private String payloadType;
	private String payloadJson;
	private int retryCount;
	private Instant firstEnqueuedAt;
	private String failureReason;
	
	public MessageEnvelope()
	{
	}
	
	/**
	 * 새 메시지를 담는 봉투를 생성한다.
	 * UUID 기반 메시지 ID가 자동 생성되며, 재시도 횟수는 0으로 초기화된다.
	 */
	public MessageEnvelope(String payloadType, String payloadJson)
	{
		this.messageId = UUID.randomUUID().toString();
		this.payloadType = payloadType;
		this.payloadJson = payloadJson;
		this.retryCount = 0;
		this.firstEnqueuedAt = Instant.now();
	}
	
	/**
	 * 재시도 정보를 반영한 복사본을 반환한다.
	 * 기존 messageId와 payloadType을 유지하고, 재시도 횟수를 1 증가시키고,
	 * 지정된 실패 사유로 교체한다.
	 */
	public MessageEnvelope withRetry(String reason)
	{
		MessageEnvelope next = new MessageEnvelope();
		next.messageId = this.messageId;
		next.payloadType = this.payloadType;
		next.payloadJson = this.payloadJson;
		next.retryCount = this.retryCount + 1;
		next.firstEnqueuedAt = this.firstEnqueuedAt;
		next.failureReason = reason;
		return next;
	}
	
	public String getMessageId()
	{
		return messageId;
	}
	
	public String getPayloadType()
	{
		return payloadType;
	}
	
	public String getPayloadJson()
	{
		return payloadJson;
	}
	
	public int getRetryCount()
	{
		return retryCount;
	}
	
	public Instant getFirstEnqueuedAt()
	{
		return firstEnqueuedAt;
	}
	
	public String getFailureReason()
	{
		return failureReason;
	}
	
	// Jackson용 setter
	public void setMessageId(String messageId)
	{
		this.messageId = messageId;
	}
	
	public void setPayloadType(String payloadType)
	{
		this.payloadType = payloadType;
	}
	
	public void setPayloadJson(String payloadJson)
	{
		this.payloadJson = payloadJson;
	}
	
	public void setRetryCount(int retryCount)
	{
		this.retryCount = retryCount;
	}
	
	public void setFirstEnqueuedAt(Instant firstEnqueuedAt)
	{
		this.firstEnqueuedAt = firstEnqueuedAt;
	}
	
	public void setFailureReason(String failureReason)
	{
		this.failureReason = failureReason;
	}
}

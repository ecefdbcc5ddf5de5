/*
 * Checks the serializer's envelope handling. Wrapping a record, writing the envelope to JSON and
 * reading it back keeps its id, type name, first-enqueue time and zero retry count, and the
 * payload comes back equal through both the inferred-type and the explicit-class unwrap. withRetry
 * keeps the id and first-enqueue time while counting retries and keeping only the latest reason.
 * An unknown type name or non-JSON text raises AlvitecSerializationException.
 */
package com.alvitec.redis.core;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import org.junit.jupiter.api.Test;

class MessageSerializerTest
{
	public record Order(String id, int quantity)
	{
	}
	
	private final MessageSerializer serializer = new MessageSerializer();
	
	@Test
	void envelopeRoundTripsThroughJsonAndRestoresPayload()
	{
		MessageEnvelope envelope = serializer.wrap(new Order("a-1", 3));
		MessageEnvelope read = serializer.unwrapEnvelope(serializer.toJson(envelope));
		
		assertThat(read.getMessageId()).isEqualTo(envelope.getMessageId());
		assertThat(read.getPayloadType()).isEqualTo(Order.class.getName());
		assertThat(read.getFirstEnqueuedAt()).isEqualTo(envelope.getFirstEnqueuedAt());
		assertThat(read.getRetryCount()).isZero();
		assertThat(serializer.<Order>unwrapPayload(read)).isEqualTo(new Order("a-1", 3));
		assertThat(serializer.unwrapPayload(read, Order.class)).isEqualTo(new Order("a-1", 3));
		
		MessageEnvelope retried = read.withRetry("boom").withRetry("again");
		assertThat(retried.getMessageId()).isEqualTo(envelope.getMessageId());
		assertThat(retried.getRetryCount()).isEqualTo(2);
		assertThat(retried.getFailureReason()).isEqualTo("again");
		assertThat(retried.getFirstEnqueuedAt()).isEqualTo(envelope.getFirstEnqueuedAt());
	}
	
	@Test
	void unknownPayloadTypeOrBadJsonFails()
	{
		// The payload "{}" is valid JSON, so only the class name that resolves to nothing can
		// cause the failure.
		MessageEnvelope envelope = new MessageEnvelope("com.example.Missing", "{}");
		
		assertThatThrownBy(() -> serializer.unwrapPayload(envelope)).isInstanceOf(AlvitecSerializationException.class);
		assertThatThrownBy(() -> serializer.unwrapEnvelope("not json")).isInstanceOf(AlvitecSerializationException.class);
	}
}

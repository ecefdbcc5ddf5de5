/*
 * Runs the channel and stream subscriber runners on daemon threads against a live Redis and checks
 * three behaviours. A channel runner keeps receiving after its handler throws. A consumer group
 * acknowledges handled stream entries while a failed one stays pending. Both runners end when
 * their thread is interrupted. Each test instance gets its own random key, and the shared handler
 * records every note before throwing on "bad".
 */
package com.alvitec.redis.pubsub;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.alvitec.redis.core.AlvitecConfig;
import com.alvitec.redis.core.MessageSerializer;
import com.alvitec.redis.core.RedisClientAdapter;
import com.alvitec.redis.message.MessageHandler;
import com.alvitec.redis.pubsub.simple.SimplePublisher;
import com.alvitec.redis.pubsub.simple.SimpleSubscriberRunner;
import com.alvitec.redis.pubsub.stream.StreamPublisher;
import com.alvitec.redis.pubsub.stream.StreamSubscriberRunner;

import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class PubSubTest
{
	public record Note(String text)
	{
	}
	
	private static final RedisClientAdapter adapter = new RedisClientAdapter(AlvitecConfig.builder().build());
	private static final MessageSerializer serializer = new MessageSerializer();
	
	private final String key = "test:pubsub:" + UUID.randomUUID();
	private final List<String> received = new CopyOnWriteArrayList<>();
	/**
	 * The text is added before the throw, so received counts failed deliveries too and a test can
	 * wait for both notes.
	 */
	private final MessageHandler<Note> failingOnBad = note ->
	{
		received.add(note.text());
		if (note.text().equals("bad"))
		{
			throw new IllegalStateException("bad note");
		}
	};
	
	@Test
	void channelSubscriptionSurvivesAFailingHandler()
	{
		SimpleSubscriberRunner<Note> runner = new SimpleSubscriberRunner<>(key, Note.class, failingOnBad, adapter, serializer);
		start(runner);
		try
		{
			// A channel keeps nothing, so a message published before the subscription is
			// registered would be lost; waiting for exactly one subscriber prevents that.
			await().atMost(Duration.ofSeconds(10)).until(() -> adapter.sync().pubsubNumsub(key).get(key) == 1);
			SimplePublisher publisher = new SimplePublisher(adapter, serializer);
			publisher.publish(key, new Note("bad"));
			publisher.publish(key, new Note("good"));
			
			await().atMost(Duration.ofSeconds(10)).until(() -> received.size() == 2);
			assertThat(received).containsExactly("bad", "good");
		} finally
		{
			runner.stop();
		}
	}
	
	@Test
	void streamGroupAcknowledgesHandledAndKeepsFailedPending() throws InterruptedException
	{
		StreamPublisher publisher = new StreamPublisher(adapter, serializer);
		// Both entries are added before any group exists, so the assertions below rely on the
		// first runner reading the stream from its beginning.
		publisher.publish(key, new Note("good"));
		publisher.publish(key, new Note("bad"));
		
		StreamSubscriberRunner<Note> first = new StreamSubscriberRunner<>(key, "g", "c1", Note.class, failingOnBad, adapter, serializer);
		List<String> secondReceived = new CopyOnWriteArrayList<>();
		StreamSubscriberRunner<Note> second = new StreamSubscriberRunner<>(key, "g", "c2", Note.class,
				note -> secondReceived.add(note.text()), adapter, serializer);
		Thread firstThread = start(first);
		try
		{
			await().atMost(Duration.ofSeconds(10)).until(() -> received.size() == 2);
			assertThat(received).containsExactly("good", "bad");
			// One pending entry: "good" was handled and acknowledged, while "bad" threw and stays
			// unacknowledged.
			assertThat(adapter.sync().xpending(key, "g").getCount()).isEqualTo(1);
			
			// The group already exists: the second runner must get past group creation and read.
			first.stop();
			// Waits up to 10 s for the first thread to end, so c1 cannot take "later" in its last
			// blocking read.
			firstThread.join(10000);
			start(second);
			publisher.publish(key, new Note("later"));
			await().atMost(Duration.ofSeconds(10)).until(() -> secondReceived.contains("later"));
		} finally
		{
			first.stop();
			second.stop();
			adapter.sync().del(key);
		}
	}
	
	@Test
	void runnersEndWhenTheirThreadIsInterrupted() throws InterruptedException
	{
		SimpleSubscriberRunner<Note> simple = new SimpleSubscriberRunner<>(key, Note.class, failingOnBad, adapter, serializer);
		StreamSubscriberRunner<Note> stream = new StreamSubscriberRunner<>(key + ":stream", "g", "c1", Note.class, failingOnBad, adapter, serializer);
		try
		{
			Thread simpleThread = start(simple);
			Thread streamThread = start(stream);
			// Nothing is published to the stream here, so its key exists only because the runner
			// created it, showing it got past setup before the interrupt.
			await().atMost(Duration.ofSeconds(10)).until(() -> adapter.sync().pubsubNumsub(key).get(key) == 1
					&& adapter.sync().exists(key + ":stream") == 1);
			simpleThread.interrupt();
			streamThread.interrupt();
			simpleThread.join(10000);
			streamThread.join(10000);
			assertThat(simpleThread.isAlive()).isFalse();
			assertThat(streamThread.isAlive()).isFalse();
			// Zero subscribers shows the channel runner unsubscribed on its way out, not only that
			// its thread ended.
			assertThat(adapter.sync().pubsubNumsub(key).get(key)).isZero();
		} finally
		{
			simple.stop();
			stream.stop();
			adapter.sync().del(key + ":stream");
		}
	}
	
	/**
	 * A daemon thread cannot keep the JVM alive if a runner fails to stop.
	 */
	private static Thread start(Runnable runner)
	{
		Thread thread = new Thread(runner);
		thread.setDaemon(true);
		thread.start();
		return thread;
	}
}

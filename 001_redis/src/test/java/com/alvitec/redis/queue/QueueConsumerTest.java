/*
 * Exercises the three consumer kinds on a live Redis. A blocking consumer reads a simple list
 * queue, a polling consumer reads a priority queue, and a delayed consumer reads a delayed queue.
 * Each test first checks delivery order or timing with a collecting handler. It then passes one
 * job through an always-throwing handler on a separate queue and checks that the job lands in that
 * queue's ":dlq" list after exactly maxRetry attempts, with the last error as the reason. A last
 * test checks that every consumer thread ends on interrupt.
 */
package com.alvitec.redis.queue;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.alvitec.redis.core.AlvitecConfig;
import com.alvitec.redis.core.MessageEnvelope;
import com.alvitec.redis.core.MessageSerializer;
import com.alvitec.redis.core.RedisClientAdapter;
import com.alvitec.redis.message.MessageHandler;
import com.alvitec.redis.queue.consumer.BlockingConsumer;
import com.alvitec.redis.queue.consumer.DelayedConsumer;
import com.alvitec.redis.queue.consumer.PollingConsumer;

import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class QueueConsumerTest {

    public record Job(String name) {}

    private static final RedisClientAdapter adapter = new RedisClientAdapter(AlvitecConfig.builder().build());
    private static final MessageSerializer serializer = new MessageSerializer();
    /**
     * The job name goes into the exception message, so the dead letter's failureReason can be
     * matched against "boom bad".
     */
    private static final MessageHandler<Job> failing = job -> {
        throw new IllegalStateException("boom " + job.name());
    };

    private final String queue = "test:queue:" + UUID.randomUUID();
    // A stopped consumer may still be in its last blocking read, so failures go to a queue of their own.
    private final String failQueue = queue + ":failing";
    private final List<String> received = new CopyOnWriteArrayList<>();
    private final MessageHandler<Job> collecting = job -> received.add(job.name());

    @Test
    void simpleQueueIsFirstInFirstOutAndDeadLettersAfterMaxRetry() {
        RedisSimpleQueue<Job> simple = new RedisSimpleQueue<>(queue, adapter, serializer);
        simple.enqueue(new Job("a"));
        simple.enqueue(new Job("b"));
        // enqueueRaw takes an already-serialized envelope, and the consumer reads it like the two
        // typed enqueues, keeping the FIFO order a, b, c.
        simple.enqueueRaw(serializer.toJson(serializer.wrap(new Job("c"))));
        assertThat(simple.size()).isEqualTo(3);

        // The 3 is the retry limit; assertDeadLettered expects the dead letter's retryCount to
        // equal it.
        BlockingConsumer<Job> consumer = new BlockingConsumer<>(queue, Job.class, collecting, 3, adapter, serializer);
        runUntil(consumer, consumer::stop, () -> received.size() == 3);
        assertThat(received).containsExactly("a", "b", "c");
        assertThat(simple.size()).isZero();

        new RedisSimpleQueue<Job>(failQueue, adapter, serializer).enqueue(new Job("bad"));
        BlockingConsumer<Job> failer = new BlockingConsumer<>(failQueue, Job.class, failing, 3, adapter, serializer);
        assertDeadLettered(failer, failer::stop, 3);
    }

    @Test
    void priorityQueueTakesLowestScoreFirstAndDeadLettersAfterMaxRetry() {
        // 5.0 is the score given to a plain enqueue, so "default" falls between 1 and 10 and the
        // expected order is one (1), default (5), ten (10).
        RedisPriorityQueue<Job> priority = new RedisPriorityQueue<>(queue, adapter, serializer, 5.0);
        priority.enqueueWithPriority(new Job("ten"), 10);
        priority.enqueue(new Job("default"));
        priority.enqueueWithPriority(new Job("one"), 1);

        PollingConsumer<Job> consumer = new PollingConsumer<>(queue, Job.class, collecting, 3, 50, adapter, serializer);
        runUntil(consumer, consumer::stop, () -> received.size() == 3);
        assertThat(received).containsExactly("one", "default", "ten");

        new RedisPriorityQueue<Job>(failQueue, adapter, serializer).enqueue(new Job("bad"));
        // This failer gets maxRetry 2 rather than 3, so the dead letter's count shows the limit
        // comes from the consumer.
        PollingConsumer<Job> failer = new PollingConsumer<>(failQueue, Job.class, failing, 2, 50, adapter, serializer);
        assertDeadLettered(failer, failer::stop, 2);
    }

    @Test
    void delayedQueueHandlesOnlyOnceDueAndDeadLettersAfterMaxRetry() {
        RedisDelayedQueue<Job> delayed = new RedisDelayedQueue<>(queue, adapter, serializer);
        // dueAt is taken just before enqueueAfter, so it is at or below the due time the queue
        // stores; a handler time earlier than dueAt would mean the job ran before it was due.
        long dueAt = System.currentTimeMillis() + 1500;
        delayed.enqueueAfter(new Job("later"), Duration.ofMillis(1500));
        List<Long> handledAt = new CopyOnWriteArrayList<>();

        DelayedConsumer<Job> consumer = new DelayedConsumer<>(queue, Job.class,
                job -> handledAt.add(System.currentTimeMillis()), 3, 50, adapter, serializer);
        runUntil(consumer, consumer::stop, () -> handledAt.size() == 1);
        assertThat(handledAt.get(0)).isGreaterThanOrEqualTo(dueAt);

        new RedisDelayedQueue<Job>(failQueue, adapter, serializer).enqueue(new Job("bad"));
        DelayedConsumer<Job> failer = new DelayedConsumer<>(failQueue, Job.class, failing, 3, 50, adapter, serializer);
        assertDeadLettered(failer, failer::stop, 3);
    }

    @Test
    void consumersEndWhenTheirThreadIsInterrupted() throws InterruptedException {
        BlockingConsumer<Job> blocking = new BlockingConsumer<>(queue, Job.class, collecting, 3, adapter, serializer);
        PollingConsumer<Job> polling = new PollingConsumer<>(queue, Job.class, collecting, 3, 50, adapter, serializer);
        DelayedConsumer<Job> delayed = new DelayedConsumer<>(queue, Job.class, collecting, 3, 50, adapter, serializer);
        List<Thread> threads = List.of(new Thread(blocking), new Thread(polling), new Thread(delayed));
        try {
            for (Thread thread : threads) {
                thread.setDaemon(true);
                thread.start();
            }
            // 300 ms gives each consumer time to enter its blocking read or poll wait, so the
            // interrupt is tested against that wait.
            Thread.sleep(300);
            for (Thread thread : threads) {
                thread.interrupt();
                // Each thread gets up to 10 s to leave its loop before isAlive is checked.
                thread.join(10000);
                assertThat(thread.isAlive()).isFalse();
            }
        } finally {
            blocking.stop();
            polling.stop();
            delayed.stop();
        }
    }

    /**
     * Besides retryCount and failureReason on the dead letter, exists(failQueue) == 0 shows the
     * job was removed from the work queue rather than left there for another attempt.
     */
    private void assertDeadLettered(Runnable consumer, Runnable stop, int maxRetry) {
        runUntil(consumer, stop, () -> adapter.sync().llen(failQueue + ":dlq") == 1);
        MessageEnvelope dead = serializer.unwrapEnvelope(adapter.sync().lpop(failQueue + ":dlq"));
        assertThat(dead.getRetryCount()).isEqualTo(maxRetry);
        assertThat(dead.getFailureReason()).contains("boom bad");
        assertThat(adapter.sync().exists(failQueue)).isZero();
    }

    /**
     * stop runs in finally, so a timed-out wait still ends the consumer's loop; the thread itself
     * is not joined.
     */
    private static void runUntil(Runnable consumer, Runnable stop, Callable<Boolean> done) {
        Thread thread = new Thread(consumer);
        thread.setDaemon(true);
        thread.start();
        try {
            await().atMost(Duration.ofSeconds(15)).until(done);
        } finally {
            stop.run();
        }
    }
}

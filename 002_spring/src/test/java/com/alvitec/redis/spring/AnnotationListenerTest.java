/*
 * Checks that methods marked with the queue-listener and subscriber annotations are found on
 * Spring beans and wired to consumers. Each queue type delivers, a failing priority listener
 * dead-letters after its maxRetry, and concurrency starts that many threads. Consumer threads end
 * after the context closes. Channel and stream subscribers receive, and the stream entry is
 * acknowledged in the "default" group. Listeners on class-based proxies are still found, and a
 * listener with two parameters or a subscriber naming neither channel nor stream makes startup
 * fail.
 */
package com.alvitec.redis.spring;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.alvitec.redis.core.AlvitecConfig;
import com.alvitec.redis.core.RedisClientAdapter;
import com.alvitec.redis.queue.QueueType;
import com.alvitec.redis.spring.annotation.AlvitecQueueListener;
import com.alvitec.redis.spring.annotation.AlvitecSubscriber;
import com.alvitec.redis.spring.annotation.EnableAlvitecRedis;

import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.annotation.Configuration;

class AnnotationListenerTest {

    public record Job(String name) {}

    @Configuration
    @EnableAlvitecRedis
    static class App {}

    public static class QueueListeners {
        final List<String> received = new CopyOnWriteArrayList<>();
        /**
         * Thread names rather than a count, so reaching size 2 requires two different threads to
         * have run the handler.
         */
        final Set<String> concurrentThreads = ConcurrentHashMap.newKeySet();

        @AlvitecQueueListener(queue = "test:spring:simple")
        public void simple(Job job) {
            received.add("simple " + job.name());
        }

        @AlvitecQueueListener(queue = "test:spring:priority", type = QueueType.PRIORITY, pollIntervalMs = 100)
        public void priority(Job job) {
            received.add("priority " + job.name());
        }

        @AlvitecQueueListener(queue = "test:spring:delayed", type = QueueType.DELAYED, pollIntervalMs = 100)
        public void delayed(Job job) {
            received.add("delayed " + job.name());
        }

        /**
         * maxRetry 2 is what the dead letter's retryCount must show.
         */
        @AlvitecQueueListener(queue = "test:spring:failing", type = QueueType.PRIORITY, maxRetry = 2, pollIntervalMs = 100)
        public void failing(Job job) {
            throw new IllegalStateException("boom " + job.name());
        }

        /**
         * Each job holds its thread for 300 ms, so with six jobs waiting both workers take work
         * and two thread names appear.
         */
        @AlvitecQueueListener(queue = "test:spring:concurrent", type = QueueType.PRIORITY, concurrency = 2, pollIntervalMs = 100)
        public void concurrent(Job job) throws InterruptedException {
            concurrentThreads.add(Thread.currentThread().getName());
            Thread.sleep(300);
        }
    }

    public static class Subscribers {
        final List<String> received = new CopyOnWriteArrayList<>();

        @AlvitecSubscriber(channel = "test:spring:channel")
        public void channel(Job job) {
            received.add("channel " + job.name());
        }

        @AlvitecSubscriber(stream = "test:spring:stream")
        public void stream(Job job) {
            received.add("stream " + job.name());
        }
    }

    public static class TwoParameterListener {
        @AlvitecQueueListener(queue = "test:spring:bad")
        public void handle(Job job, String extra) {
        }
    }

    /**
     * The annotation names neither a channel nor a stream, which must make startup fail.
     */
    public static class NamelessSubscriber {
        @AlvitecSubscriber
        public void handle(Job job) {
        }
    }

    private static final RedisClientAdapter adapter = new RedisClientAdapter(AlvitecConfig.builder().build());

    private final ApplicationContextRunner runner = new ApplicationContextRunner().withUserConfiguration(App.class);

    // The annotations name fixed keys, so what an earlier run left behind is removed first.
    @BeforeEach
    void deleteKeys() {
        adapter.sync().del("test:spring:simple", "test:spring:priority", "test:spring:delayed", "test:spring:failing",
                "test:spring:failing:dlq", "test:spring:concurrent", "test:spring:stream");
    }

    @Test
    void queueListenersReceiveDeadLetterRunConcurrentlyAndStopOnClose() {
        QueueListeners listeners = new QueueListeners();
        Set<String> consumerThreads = ConcurrentHashMap.newKeySet();
        runner.withBean(QueueListeners.class, () -> listeners).run(context -> {
            AlvitecTemplate template = context.getBean(AlvitecTemplate.class);
            template.enqueue("test:spring:simple", new Job("a"));
            template.enqueueWithPriority("test:spring:priority", new Job("b"), 1);
            template.enqueueAfter("test:spring:delayed", new Job("c"), Duration.ofMillis(200));
            template.enqueueWithPriority("test:spring:failing", new Job("d"), 1);
            for (int i = 0; i < 6; i++) {
                template.enqueueWithPriority("test:spring:concurrent", new Job("e" + i), i);
            }

            // Three plain deliveries, one dead letter and two distinct handler threads must all
            // have happened before anything is asserted.
            await().atMost(Duration.ofSeconds(10)).until(() -> listeners.received.size() == 3
                    && adapter.sync().llen("test:spring:failing:dlq") == 1
                    && listeners.concurrentThreads.size() == 2);
            assertThat(listeners.received).containsExactlyInAnyOrder("simple a", "priority b", "delayed c");
            // Matched as raw JSON text, since the envelope is written with the default camelCase
            // field names.
            assertThat(adapter.sync().lindex("test:spring:failing:dlq", 0)).contains("\"retryCount\":2");
            // Collected while the context is still open; the same names are expected to disappear
            // after it closes.
            consumerThreads.addAll(threadsNamed("alvitec-queue-consumer-"));
        });
        // Six threads: one each for the simple, priority, delayed and failing listeners, plus two
        // for the concurrent listener.
        assertThat(consumerThreads).hasSize(6);
        // Awaited rather than asserted at once, as the threads may still be leaving their last
        // read or poll when close returns.
        await().atMost(Duration.ofSeconds(10)).until(() -> threadsNamed("alvitec-queue-consumer-").stream()
                .noneMatch(consumerThreads::contains));
    }

    @Test
    void subscribersReceiveFromChannelAndFromStreamThroughTheDefaultGroup() {
        Subscribers subscribers = new Subscribers();
        runner.withBean(Subscribers.class, () -> subscribers).run(context -> {
            AlvitecTemplate template = context.getBean(AlvitecTemplate.class);
            await().atMost(Duration.ofSeconds(10))
                    .until(() -> adapter.sync().pubsubNumsub("test:spring:channel").get("test:spring:channel") == 1);
            template.publish("test:spring:channel", new Job("a"));
            template.streamPublish("test:spring:stream", new Job("b"));

            await().atMost(Duration.ofSeconds(10)).until(() -> subscribers.received.size() == 2);
            assertThat(subscribers.received).containsExactlyInAnyOrder("channel a", "stream b");
            // The stream annotation names no group, so the group is "default"; zero pending
            // entries means the handled entry was acknowledged.
            await().atMost(Duration.ofSeconds(10))
                    .until(() -> adapter.sync().xpending("test:spring:stream", "default").getCount() == 0);
        });
    }

    @Test
    void listenersOnClassBasedProxiesAreStillFound() {
        QueueListeners listeners = new QueueListeners();
        Subscribers subscribers = new Subscribers();
        runner.withBean(QueueListeners.class, () -> proxied(listeners))
                .withBean(Subscribers.class, () -> proxied(subscribers)).run(context -> {
                    AlvitecTemplate template = context.getBean(AlvitecTemplate.class);
                    await().atMost(Duration.ofSeconds(10))
                            .until(() -> adapter.sync().pubsubNumsub("test:spring:channel").get("test:spring:channel") == 1);
                    template.publish("test:spring:channel", new Job("a"));
                    template.enqueue("test:spring:simple", new Job("b"));

                    await().atMost(Duration.ofSeconds(10))
                            .until(() -> subscribers.received.contains("channel a") && listeners.received.contains("simple b"));
                });
    }

    @Test
    void listenerMethodsThatBreakTheRulesStopTheContextFromStarting() {
        // ApplicationContextRunner reports a startup failure instead of throwing it, so hasFailed
        // can assert that the context was refused.
        runner.withBean(TwoParameterListener.class).run(context -> assertThat(context).hasFailed());
        runner.withBean(NamelessSubscriber.class).run(context -> assertThat(context).hasFailed());
    }

    // The proxy's fields stay unset, so the test reads what the handler collected from the target.
    @SuppressWarnings("unchecked")
    private static <T> T proxied(T target) {
        ProxyFactory factory = new ProxyFactory(target);
        // Makes a generated subclass of the bean class, so listener discovery has to see past that
        // class to the annotated methods of the user class.
        factory.setProxyTargetClass(true);
        return (T) factory.getProxy();
    }

    private static Set<String> threadsNamed(String prefix) {
        // Names of the live threads in the JVM whose names start with the prefix, so threads from
        // any context still running would match too.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(Thread::isAlive)
                .map(Thread::getName)
                .filter(name -> name.startsWith(prefix))
                .collect(Collectors.toSet());
    }
}

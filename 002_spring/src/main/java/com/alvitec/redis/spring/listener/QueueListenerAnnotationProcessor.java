/*
 * Scans each bean's public methods for the queue listener annotation as Spring initializes it,
 * checks that each has one parameter, and stores the bean, method and annotation as a candidate.
 * Once all singletons exist, each candidate becomes as many consumers as its concurrency asks for,
 * each submitted to a shared thread pool and kept in a list. The queue type picks the consumer
 * class, and the consumer calls the annotated method reflectively with the payload. On context
 * shutdown the kept consumers are stopped and the pool is shut down.
 */
package com.alvitec.redis.spring.listener;

import com.alvitec.redis.core.MessageSerializer;
import com.alvitec.redis.core.RedisClientAdapter;
import com.alvitec.redis.message.MessageHandler;
import com.alvitec.redis.queue.QueueType;
import com.alvitec.redis.queue.consumer.BlockingConsumer;
import com.alvitec.redis.queue.consumer.DelayedConsumer;
import com.alvitec.redis.queue.consumer.PollingConsumer;
import com.alvitec.redis.spring.annotation.AlvitecQueueListener;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.util.ClassUtils;

/**
 * Post-processes Spring beans, finds {@link AlvitecQueueListener} methods,
 * and registers them as consumers on {@link SmartInitializingSingleton#afterSingletonsInstantiated()}.
 *
 * Supported method signature: {@code @AlvitecQueueListener(queue = "...") public void handle(MyMsg msg)}
 */
public class QueueListenerAnnotationProcessor
        implements BeanPostProcessor, SmartInitializingSingleton, DisposableBean {

    private static final Logger log = Logger.getLogger(QueueListenerAnnotationProcessor.class.getName());

    private final RedisClientAdapter adapter;
    private final MessageSerializer serializer;
    private final List<ListenerCandidate> candidates = new ArrayList<>();
    private final List<Runnable> runnableConsumers = new ArrayList<>();
    /**
     * A cached pool creates a new thread whenever none is idle, so each long-running consumer gets
     * its own thread. Daemon threads keep an unfinished consumer from holding the JVM open, and
     * the random suffix keeps thread names unique.
     */
    private final ExecutorService executorService = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "alvitec-queue-consumer-" + UUID.randomUUID());
        t.setDaemon(true);
        return t;
    });

    public QueueListenerAnnotationProcessor(RedisClientAdapter adapter,
                                            MessageSerializer serializer) {
        this.adapter = adapter;
        this.serializer = serializer;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        // getUserClass looks past a CGLIB subclass to the declared class so that its annotations
        // are found. getMethods returns public methods only, inherited ones included, so an
        // annotated non-public method is never registered.
        for (Method method : ClassUtils.getUserClass(bean).getMethods()) {
            AlvitecQueueListener annotation = method.getAnnotation(AlvitecQueueListener.class);
            if (annotation != null) {
                validateMethod(method);
                candidates.add(new ListenerCandidate(bean, method, annotation));
            }
        }
        return bean;
    }

    /**
     * This runs once after every non-lazy singleton exists, so no consumer starts pulling messages
     * before the listener beans and their dependencies are ready.
     */
    @Override
    public void afterSingletonsInstantiated() {
        for (ListenerCandidate candidate : candidates) {
            startConsumer(candidate);
        }
    }

    @SuppressWarnings("unchecked")
    private <T> void startConsumer(ListenerCandidate candidate) {
        AlvitecQueueListener annotation = candidate.annotation();
        // The raw first parameter class becomes the payload type handed to the consumer, and any
        // generic type arguments on it are lost.
        Class<T> messageType = (Class<T>) candidate.method().getParameterTypes()[0];
        String queueName = annotation.queue();
        int maxRetry = annotation.maxRetry();
        long pollIntervalMs = annotation.pollIntervalMs();

        // One independent consumer is created per unit of concurrency. For example, concurrency 3
        // yields three consumers, three pool threads and three log lines, while zero or less
        // starts none.
        for (int i = 0; i < annotation.concurrency(); i++) {
            Runnable consumer = createConsumer(annotation.type(), queueName, messageType,
                    candidate, maxRetry, pollIntervalMs);
            runnableConsumers.add(consumer);
            executorService.submit(consumer);
            log.info("Started " + annotation.type() + " consumer for queue: " + queueName);
        }
    }

    @SuppressWarnings("unchecked")
    private <T> Runnable createConsumer(QueueType type, String queueName, Class<T> messageType,
                                        ListenerCandidate candidate, int maxRetry, long pollIntervalMs) {
        MessageHandler<T> handler = payload -> {
            try {
                // Method.invoke wraps an exception thrown by the listener in
                // InvocationTargetException. Taking the cause means the consumer sees the
                // listener's own exception inside the unchecked wrapper.
                candidate.method().invoke(candidate.bean(), payload);
            } catch (Exception e) {
                throw new RuntimeException(e.getCause() != null ? e.getCause() : e);
            }
        };

        return switch (type) {
            case SIMPLE -> new BlockingConsumer<>(queueName, messageType, handler, maxRetry, adapter, serializer);
            case PRIORITY -> new PollingConsumer<>(queueName, messageType, handler, maxRetry, pollIntervalMs, adapter, serializer);
            case DELAYED -> new DelayedConsumer<>(queueName, messageType, handler, maxRetry, pollIntervalMs, adapter, serializer);
        };
    }

    private void validateMethod(Method method) {
        if (method.getParameterCount() != 1) {
            throw new IllegalStateException(
                    "@AlvitecQueueListener method must have exactly one parameter: " + method);
        }
    }

    @Override
    public void destroy() {
        // Each consumer type has its own stop method, so the runnable is matched to its class
        // before it is stopped. The later shutdown call only refuses new tasks and does not
        // interrupt threads that are still running.
        runnableConsumers.forEach(r -> {
            if (r instanceof BlockingConsumer<?> blockingConsumer) {
                blockingConsumer.stop();
            } else if (r instanceof PollingConsumer<?> pollingConsumer) {
                pollingConsumer.stop();
            } else if (r instanceof DelayedConsumer<?> delayedConsumer) {
                delayedConsumer.stop();
            }
        });
        executorService.shutdown();
    }

    private record ListenerCandidate(Object bean, Method method, AlvitecQueueListener annotation) {}
}

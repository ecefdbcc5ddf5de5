/*
 * Finds public methods carrying the subscriber annotation as beans initialize, rejects any without
 * exactly one parameter or without a channel or stream, and starts a runner for each once all
 * singletons exist. A non-empty channel selects a simple pub/sub runner; otherwise a stream runner
 * is built with a resolved group and consumer id. Both kinds of runner go to one shared daemon
 * thread pool and are kept in typed lists, so destroy can stop them before shutting the pool down.
 */
package com.alvitec.redis.spring.listener;

import com.alvitec.redis.core.MessageSerializer;
import com.alvitec.redis.core.RedisClientAdapter;
import com.alvitec.redis.message.MessageHandler;
import com.alvitec.redis.pubsub.simple.SimpleSubscriberRunner;
import com.alvitec.redis.pubsub.stream.StreamSubscriberRunner;
import com.alvitec.redis.spring.annotation.AlvitecSubscriber;

import java.lang.reflect.Method;
import java.net.InetAddress;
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
 * Post-processes Spring beans, finds {@link AlvitecSubscriber} methods,
 * and registers them as subscribers.
 *
 * Supported signatures:
 * <ul>
 *   <li>{@code @AlvitecSubscriber(channel = "...") public void handle(MyMsg msg)}</li>
 *   <li>{@code @AlvitecSubscriber(stream = "...", group = "...") public void handle(MyMsg msg)}</li>
 * </ul>
 */
public class SubscriberAnnotationProcessor
        implements BeanPostProcessor, SmartInitializingSingleton, DisposableBean {

    private static final Logger log = Logger.getLogger(SubscriberAnnotationProcessor.class.getName());

    private final RedisClientAdapter adapter;
    private final MessageSerializer serializer;
    private final List<SubscriberCandidate> candidates = new ArrayList<>();
    private final List<SimpleSubscriberRunner<?>> simpleRunners = new ArrayList<>();
    private final List<StreamSubscriberRunner<?>> streamRunners = new ArrayList<>();
    /**
     * The pool uses daemon threads with unique names, and a cached pool gives each long-lived
     * runner a thread of its own.
     */
    private final ExecutorService executorService = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "alvitec-subscriber-" + UUID.randomUUID());
        t.setDaemon(true);
        return t;
    });

    public SubscriberAnnotationProcessor(RedisClientAdapter adapter,
                                         MessageSerializer serializer) {
        this.adapter = adapter;
        this.serializer = serializer;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        // As in the queue processor, the user class is used so that annotations on a proxied
        // bean's declared class are found, and only public methods are scanned.
        for (Method method : ClassUtils.getUserClass(bean).getMethods()) {
            AlvitecSubscriber annotation = method.getAnnotation(AlvitecSubscriber.class);
            if (annotation != null) {
                // Validation runs here, during bean post-processing, so a malformed annotation
                // throws and stops that bean from being created rather than failing later when
                // runners start.
                validateMethod(method, annotation);
                candidates.add(new SubscriberCandidate(bean, method, annotation));
            }
        }
        return bean;
    }

    @Override
    public void afterSingletonsInstantiated() {
        for (SubscriberCandidate candidate : candidates) {
            startSubscriber(candidate);
        }
    }

    @SuppressWarnings("unchecked")
    private <T> void startSubscriber(SubscriberCandidate candidate) {
        AlvitecSubscriber annotation = candidate.annotation();
        Class<T> messageType = (Class<T>) candidate.method().getParameterTypes()[0];

        // The listener's own exception is taken out of the reflection wrapper before it is
        // rethrown unchecked to the runner.
        MessageHandler<T> handler = payload -> {
            try {
                candidate.method().invoke(candidate.bean(), payload);
            } catch (Exception e) {
                throw new RuntimeException(e.getCause() != null ? e.getCause() : e);
            }
        };

        // The channel takes precedence: if both channel and stream are set, only the pub/sub
        // runner starts and the stream is ignored. Validation ensures that the else branch always
        // has a stream.
        if (!annotation.channel().isEmpty()) {
            // Simple Pub/Sub
            SimpleSubscriberRunner<T> runner = new SimpleSubscriberRunner<>(
                    annotation.channel(), messageType, handler, adapter, serializer);
            simpleRunners.add(runner);
            executorService.submit(runner);
            log.info("Started simple subscriber on channel: " + annotation.channel());

        } else if (!annotation.stream().isEmpty()) {
            // Stream Pub/Sub
            String group = annotation.group().isEmpty() ? "default" : annotation.group();
            // An empty group becomes "default". An empty consumer id is generated for each
            // subscriber, so two stream methods without ids get distinct ids even on the same
            // host.
            String consumerId = annotation.consumerId().isEmpty()
                    ? resolveConsumerId() : annotation.consumerId();

            StreamSubscriberRunner<T> runner = new StreamSubscriberRunner<>(
                    annotation.stream(), group, consumerId, messageType, handler, adapter, serializer);
            streamRunners.add(runner);
            executorService.submit(runner);
            log.info("Started stream subscriber on stream: " + annotation.stream() + ", group: " + group);
        }
    }

    /**
     * Builds the host name, a dash and the first 8 characters of a random UUID; a host named
     * "worker", for example, gives an id like "worker-1a2b3c4d". If the local host lookup throws,
     * "consumer-" takes the place of the host name.
     */
    private String resolveConsumerId() {
        try {
            return InetAddress.getLocalHost().getHostName() + "-" + UUID.randomUUID().toString().substring(0, 8);
        } catch (Exception e) {
            return "consumer-" + UUID.randomUUID().toString().substring(0, 8);
        }
    }

    private void validateMethod(Method method, AlvitecSubscriber annotation) {
        if (method.getParameterCount() != 1) {
            throw new IllegalStateException(
                    "@AlvitecSubscriber method must have exactly one parameter: " + method);
        }
        if (annotation.channel().isEmpty() && annotation.stream().isEmpty()) {
            throw new IllegalStateException(
                    "@AlvitecSubscriber must specify either channel or stream: " + method);
        }
    }

    @Override
    public void destroy() {
        // Runners are stopped before the pool is shut down, because shutdown alone only blocks new
        // submissions and leaves running tasks to finish on their own.
        simpleRunners.forEach(SimpleSubscriberRunner::stop);
        streamRunners.forEach(StreamSubscriberRunner::stop);
        executorService.shutdown();
    }

    private record SubscriberCandidate(Object bean, Method method, AlvitecSubscriber annotation) {}
}

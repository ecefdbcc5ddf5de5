package com.alvitec.redis.example;

import com.alvitec.redis.core.RedisClientAdapter;
import com.alvitec.redis.spring.AlvitecTemplate;
import com.alvitec.redis.spring.annotation.EnableAlvitecRedis;

import java.time.Duration;

import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * Sends one message to each example queue, channel and stream at start, then keeps running until
 * stopped, since the consumer threads are daemon threads.
 */
@SpringBootApplication
@EnableAlvitecRedis
public class ExampleApplication {

    public static void main(String[] args) throws InterruptedException {
        SpringApplication.run(ExampleApplication.class, args);
        Thread.currentThread().join();
    }

    @Bean
    public ApplicationRunner sendStartMessages(AlvitecTemplate template, RedisClientAdapter adapter) {
        return args -> {
            template.enqueue("example:simple", new ExampleMessage("hello simple"));
            template.enqueueWithPriority("example:priority", new ExampleMessage("hello priority"), 1);
            template.enqueueAfter("example:delayed", new ExampleMessage("hello delayed"), Duration.ofSeconds(2));
            template.streamPublish("example:stream", new ExampleMessage("hello stream"));
            // A channel keeps nothing, so wait (at most 5 seconds) for the subscriber to be listening.
            long deadline = System.currentTimeMillis() + 5000;
            while (adapter.sync().pubsubNumsub("example:channel").get("example:channel") == 0
                    && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
            }
            template.publish("example:channel", new ExampleMessage("hello channel"));
        };
    }
}

/*
 * Starts a Spring context with EnableAlvitecRedis and checks the template end to end. The database
 * property picks which Redis database is written, and an application's own MessageSerializer bean
 * replaces the default one. Each enqueue variant stores the expected list entry or sorted-set
 * score. Adapters on databases 0 and 2, built outside the context, read Redis directly to confirm
 * what was written.
 */
package com.alvitec.redis.spring;

import static org.assertj.core.api.Assertions.assertThat;

import com.alvitec.redis.core.AlvitecConfig;
import com.alvitec.redis.core.MessageSerializer;
import com.alvitec.redis.core.RedisClientAdapter;
import com.alvitec.redis.pubsub.AlvitecPublisher;
import com.alvitec.redis.spring.annotation.EnableAlvitecRedis;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.time.Duration;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.annotation.Configuration;

class AlvitecTemplateTest {

    public record Job(String jobName) {}

    @Configuration
    @EnableAlvitecRedis
    static class App {}

    private static final RedisClientAdapter database0 = new RedisClientAdapter(AlvitecConfig.builder().build());
    /**
     * Database 2 matches the alvitec.redis.database=2 setting in the first test.
     */
    private static final RedisClientAdapter database2 = new RedisClientAdapter(AlvitecConfig.builder().database(2).build());

    private final ApplicationContextRunner runner = new ApplicationContextRunner().withUserConfiguration(App.class);
    private final String key = "test:template:" + UUID.randomUUID();

    @Test
    void settingsSelectTheDatabaseAndTheApplicationsSerializerIsUsed() {
        // A snake_case mapper makes the written JSON show whose serializer ran: "job_name" is
        // present and "jobName" is absent.
        MessageSerializer snakeCase = new MessageSerializer(
                new ObjectMapper().registerModule(new JavaTimeModule())
                        .setPropertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE));
        runner.withPropertyValues("alvitec.redis.database=2")
                .withBean(MessageSerializer.class, () -> snakeCase)
                .run(context -> {
                    assertThat(context.getBean(MessageSerializer.class)).isSameAs(snakeCase);
                    context.getBean(AlvitecTemplate.class).enqueue(key, new Job("a"));
                });
        // Checked after run returns and the context has closed; the key exists only in database 2,
        // not in the default database 0.
        assertThat(database0.sync().exists(key)).isZero();
        assertThat(database2.sync().lindex(key, 0)).contains("job_name").doesNotContain("jobName");
        database2.sync().del(key);
    }

    @Test
    void templateWritesQueuesWithTheirScoresAndIsTheAlvitecPublisher() {
        runner.run(context -> {
            AlvitecTemplate template = context.getBean(AlvitecTemplate.class);
            // The template bean is also the AlvitecPublisher bean, so code that asks for the
            // publisher gets this same template.
            assertThat(context.getBean(AlvitecPublisher.class)).isSameAs(template);

            template.enqueue(key, new Job("a"));
            template.enqueue(key, new Job("b"));
            assertThat(template.queueSize(key)).isEqualTo(2);

            // The priority 7.5 is stored unchanged as the sorted-set score.
            template.enqueueWithPriority(key + ":priority", new Job("p"), 7.5);
            assertThat(database0.sync().zrangeWithScores(key + ":priority", 0, -1).get(0).getScore()).isEqualTo(7.5);

            // The due score must lie between before + 30000 and the time read after the write +
            // 30000; for example, before = 1000 gives a score of at least 31000.
            long before = System.currentTimeMillis();
            template.enqueueAfter(key + ":delayed", new Job("d"), Duration.ofSeconds(30));
            double dueAt = database0.sync().zrangeWithScores(key + ":delayed", 0, -1).get(0).getScore();
            assertThat(dueAt).isBetween(before + 30_000.0, System.currentTimeMillis() + 30_000.0);
        });
        database0.sync().del(key, key + ":priority", key + ":delayed");
    }
}

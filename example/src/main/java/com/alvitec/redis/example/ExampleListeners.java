/*
 * Registers five annotated handlers on one component, one each for the simple, priority and
 * delayed queues and for the channel and the stream. Each handler prints the message tagged with
 * the key it came from.
 */
package com.alvitec.redis.example;

import com.alvitec.redis.queue.QueueType;
import com.alvitec.redis.spring.annotation.AlvitecQueueListener;
import com.alvitec.redis.spring.annotation.AlvitecSubscriber;

import org.springframework.stereotype.Component;

/**
 * Prints one line for every message that arrives, with the key it came from.
 */
@Component
public class ExampleListeners {

    @AlvitecQueueListener(queue = "example:simple")
    public void onSimple(ExampleMessage message) {
        System.out.println("[example:simple] " + message);
    }

    /**
     * Neither a poll interval nor a retry limit is set, so the annotation's defaults apply.
     */
    @AlvitecQueueListener(queue = "example:priority", type = QueueType.PRIORITY)
    public void onPriority(ExampleMessage message) {
        System.out.println("[example:priority] " + message);
    }

    @AlvitecQueueListener(queue = "example:delayed", type = QueueType.DELAYED)
    public void onDelayed(ExampleMessage message) {
        System.out.println("[example:delayed] " + message);
    }

    @AlvitecSubscriber(channel = "example:channel")
    public void onChannel(ExampleMessage message) {
        System.out.println("[example:channel] " + message);
    }

    /**
     * No group is named, so the stream is read through the "default" consumer group.
     */
    @AlvitecSubscriber(stream = "example:stream")
    public void onStream(ExampleMessage message) {
        System.out.println("[example:stream] " + message);
    }
}

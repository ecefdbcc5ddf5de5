package com.alvitec.redis.example;

/** The payload every example queue, channel and stream carries. */
public record ExampleMessage(String text) {
}

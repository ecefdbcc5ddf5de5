package com.alvitec.redis.core;

import io.lettuce.core.ClientOptions;
import io.lettuce.core.RedisClient;
import io.lettuce.core.RedisURI;
import io.lettuce.core.SocketOptions;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.api.sync.RedisCommands;
import io.lettuce.core.pubsub.StatefulRedisPubSubConnection;

import java.time.Duration;

/**
 * {@link AlvitecConfig}로 Lettuce {@link RedisClient}를 만들고 연결을 제공하는 어댑터.
 * 일반 명령은 하나의 공유 연결({@link #sync()})로 보내고, 블로킹 읽기와 구독은 전용 연결을 새로 연다.
 */
public class RedisClientAdapter
{
	private final RedisClient client;
	private final StatefulRedisConnection<String, String> sharedConnection;
	
	public RedisClientAdapter(AlvitecConfig config)
	{
		RedisURI.Builder uri = RedisURI.builder()
				.withHost(config.getHost())
				.withPort(config.getPort())
				.withDatabase(config.getDatabase())
				.withTimeout(Duration.ofMillis(config.getCommandTimeoutMs()));
		if (config.getPassword() != null && !config.getPassword().isEmpty())
		{
			uri.withPassword(config.getPassword().toCharArray());
		}
		
		this.client = RedisClient.create(uri.build());
		this.client.setOptions(ClientOptions.builder()
				.socketOptions(SocketOptions.builder()
						.connectTimeout(Duration.ofMillis(config.getConnectTimeoutMs()))
						.build())
				.build());
		this.sharedConnection = client.connect();
	}
	
	/**
	 * 공유 연결의 동기 명령 인터페이스를 반환한다.
	 */
	public RedisCommands<String, String> sync()
	{
		return sharedConnection.sync();
	}
	
	/**
	 * 블로킹 명령 등 연결을 오래 점유하는 작업을 위한 전용 연결을 새로 연다.
	 */
	public StatefulRedisConnection<String, String> newDedicatedConnection()
	{
		return client.connect();
	}
	
	/**
	 * 채널 구독을 위한 Pub/Sub 전용 연결을 새로 연다.
	 */
	public StatefulRedisPubSubConnection<String, String> newPubSubConnection()
	{
		return client.connectPubSub();
	}
}

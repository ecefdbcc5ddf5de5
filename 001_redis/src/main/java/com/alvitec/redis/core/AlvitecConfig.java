/*
 * Holds the Redis connection settings as an immutable value built in one step. The nested Builder
 * starts from fixed defaults, and each setter overwrites one field and returns the same builder
 * for chaining. build copies all six fields into a new config through the private constructor, so
 * later changes to a builder never reach a config already built.
 */
package com.alvitec.redis.core;

/**
 * Redis 연결 설정을 담는 불변 객체.
 * {@link #builder()}로 생성하며, 지정하지 않은 값은 기본값(localhost:6379, 비밀번호 없음, 데이터베이스 0)을 사용한다.
 * 명령 타임아웃 기본값은 소비자의 5초 블로킹 읽기(BRPOP, XREADGROUP)보다 길어야 한다.
 */
public class AlvitecConfig
{
	private final String host;
	private final int port;
	private final String password;
	private final int database;
	/**
	 * Both timeouts are in milliseconds; RedisClientAdapter turns them into Durations for the
	 * socket connect and for each command.
	 */
	private final long connectTimeoutMs;
	private final long commandTimeoutMs;
	
	private AlvitecConfig(Builder builder)
	{
		this.host = builder.host;
		this.port = builder.port;
		this.password = builder.password;
		this.database = builder.database;
		this.connectTimeoutMs = builder.connectTimeoutMs;
		this.commandTimeoutMs = builder.commandTimeoutMs;
	}
	
	public static Builder builder()
	{
		return new Builder();
	}
	
	public String getHost()
	{
		return host;
	}
	
	public int getPort()
	{
		return port;
	}
	
	public String getPassword()
	{
		return password;
	}
	
	public int getDatabase()
	{
		return database;
	}
	
	public long getConnectTimeoutMs()
	{
		return connectTimeoutMs;
	}
	
	public long getCommandTimeoutMs()
	{
		return commandTimeoutMs;
	}
	
	/**
	 * {@link AlvitecConfig} 빌더.
	 */
	public static class Builder
	{
		private String host = "localhost";
		private int port = 6379;
		/**
		 * Stays null unless set; RedisClientAdapter sends a password only when it is non-null and
		 * non-empty.
		 */
		private String password;
		private int database = 0;
		private long connectTimeoutMs = 5000;
		/**
		 * 10000 ms leaves a 5000 ms margin over a 5000 ms blocking read.
		 */
		private long commandTimeoutMs = 10000;
		
		public Builder host(String host)
		{
			this.host = host;
			return this;
		}
		
		public Builder port(int port)
		{
			this.port = port;
			return this;
		}
		
		public Builder password(String password)
		{
			this.password = password;
			return this;
		}
		
		public Builder database(int database)
		{
			this.database = database;
			return this;
		}
		
		public Builder connectTimeoutMs(long connectTimeoutMs)
		{
			this.connectTimeoutMs = connectTimeoutMs;
			return this;
		}
		
		public Builder commandTimeoutMs(long commandTimeoutMs)
		{
			this.commandTimeoutMs = commandTimeoutMs;
			return this;
		}
		
		/**
		 * Each call makes a new config, so one builder can produce several configs that differ
		 * only in what was set between calls.
		 */
		public AlvitecConfig build()
		{
			return new AlvitecConfig(this);
		}
	}
}

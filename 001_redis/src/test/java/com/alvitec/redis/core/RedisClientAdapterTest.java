/*
 * Checks that the database setting reaches the connections. A key written through a database-1
 * adapter is readable there, also through a fresh dedicated connection, and is absent from the
 * database-0 adapter.
 */
package com.alvitec.redis.core;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class RedisClientAdapterTest
{
	@Test
	void databaseSettingSelectsTheDatabase()
	{
		RedisClientAdapter db0 = new RedisClientAdapter(AlvitecConfig.builder().build());
		RedisClientAdapter db1 = new RedisClientAdapter(AlvitecConfig.builder().database(1).build());
		String key = "test:db:" + UUID.randomUUID();
		
		db1.sync().set(key, "one");
		
		assertThat(db1.sync().get(key)).isEqualTo("one");
		assertThat(db0.sync().exists(key)).isZero();
		assertThat(db1.newDedicatedConnection().sync().get(key)).isEqualTo("one");
		db1.sync().del(key);
	}
}

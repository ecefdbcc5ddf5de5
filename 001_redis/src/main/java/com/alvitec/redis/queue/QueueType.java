package com.alvitec.redis.queue;

/**
 * 큐 유형.
 */
public enum QueueType
{
	/**
	 * 단순 큐 (Redis List, LPUSH 사용)
	 */
	SIMPLE,
	
	/**
	 * 우선순위 큐 (Redis SortedSet, score = 우선순위)
	 */
	PRIORITY,
	
	/**
	 * 딜레이 큐 (Redis SortedSet, score = 실행 예정 시각)
	 */
	DELAYED
}

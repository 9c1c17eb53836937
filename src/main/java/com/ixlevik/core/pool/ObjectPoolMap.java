package com.ixlevik.core.pool;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One {@link ObjectPool} per key, made on first use with the given factory.
 */
public class ObjectPoolMap<T, K, E extends Exception> {
	private final Map<K, ObjectPool<T, E>> pools = new ConcurrentHashMap<K, ObjectPool<T, E>>();

	public ObjectPool<T, E> getPool(K key, ObjectFactory<T, E> factory) {
		return pools.computeIfAbsent(key, k -> new ObjectPool<T, E>(factory));
	}
}

package com.ixlevik.core.pool;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * A thread-safe pool: getObject hands out an idle object, or a new one from the factory when none
 * is idle; releaseObject puts an object back among the idle ones.
 */
public class ObjectPool<T, E extends Exception> {
	private final ObjectFactory<T, E> factory;
	private final Deque<T> idle = new ArrayDeque<T>();

	public ObjectPool(ObjectFactory<T, E> factory) {
		this.factory = factory;
	}

	public T getObject(Object[] args) throws E {
		synchronized (idle) {
			if (!idle.isEmpty()) {
				return idle.pop();
			}
		}
		return factory.create(args);
	}

	public void releaseObject(T object) {
		synchronized (idle) {
			idle.push(object);
		}
	}
}

package com.ixlevik.core.pool;

/**
 * Creates the objects an {@link ObjectPool} hands out.
 */
public interface ObjectFactory<T, E extends Exception> {

	T create(Object... objects) throws E;
}

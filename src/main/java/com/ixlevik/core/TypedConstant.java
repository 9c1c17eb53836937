package com.ixlevik.core;

/**
 * Defines the structure of a typed constant. This is needed to make it easier
 * to transfer such an object by providing a default label, but at the same time
 * to make this external.
 *
 */
public interface TypedConstant {
	/**
	 * Getter for typed constant name.
	 * 
	 * @return
	 */
	public String getName();

	/**
	 * Getter for typed constant label that could be resolved from resource
	 * bundles.
	 * 
	 * @return
	 */
	public String getKey();
}

package com.ixlevik.pe.engine;

/**
 * Signals that a component could not be initialised.
 */
public class InitializationException extends RuntimeException {

	private static final long serialVersionUID = -1406286213585407431L;

	public InitializationException(String message) {
		super(message);
	}
}

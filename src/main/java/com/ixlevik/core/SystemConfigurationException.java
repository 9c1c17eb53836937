package com.ixlevik.core;

/**
 * Signals a system configuration that cannot be read or used.
 */
public class SystemConfigurationException extends RuntimeException {

	private static final long serialVersionUID = 3917468011582093517L;

	public SystemConfigurationException(String message) {
		super(message);
	}
}

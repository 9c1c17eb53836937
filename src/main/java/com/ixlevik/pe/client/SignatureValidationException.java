package com.ixlevik.pe.client;

/**
 * Signals an XML signature that is missing, does not match its document or is not trusted.
 */
public class SignatureValidationException extends Exception {

	private static final long serialVersionUID = -6287151802217040785L;

	public SignatureValidationException(String message) {
		super(message);
	}

	public SignatureValidationException(String message, Throwable cause) {
		super(message, cause);
	}
}

package com.ixlevik.pe.engine;

import java.util.List;

/**
 * Signals a message that failed validation, with the errors found.
 */
public class ValidationException extends RuntimeException {

	private static final long serialVersionUID = 5528620380941926244L;

	private final List<String> errors;

	public ValidationException(String message, List<String> errors) {
		super(message);
		this.errors = errors;
	}

	public List<String> getErrors() {
		return errors;
	}
}

package com.ixlevik.core;

import javax.ejb.ApplicationException;

/**
 * When thrown from an EJB method, the container rolls back the current transaction and passes this
 * exception to the caller unwrapped.
 */
@ApplicationException(rollback = true)
public class RuntimeProcessException extends RuntimeException {

	private static final long serialVersionUID = -3421270691900970532L;

	/**
	 * Only the (message, errorCode) constructor sets this; every other constructor leaves it null.
	 */
	private final String errorCode;

	/**
	 * Default constructor.
	 */
	public RuntimeProcessException() {
		this.errorCode = null;
	}

	/**
	 * Constructor instance for an exception that could just signal it's message.
	 * 
	 * @param message
	 */
	public RuntimeProcessException(String message) {
		super(message);
		errorCode = null;
	}

	/**
	 * Constructor instance for an exception that could just signal it's message
	 * with error code.
	 * 
	 * @param message
	 * @param errorCode
	 */
	public RuntimeProcessException(String message, String errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	/**
	 * Constructor for an exception that could just signal it's message and cause.
	 * 
	 * @param message
	 * @param cause
	 */
	public RuntimeProcessException(String message, Throwable cause) {
		super(message, cause);
		errorCode = null;
	}

	/**
	 * Constructor for an exception that could just signal it's cause.
	 * 
	 * @param cause
	 */
	public RuntimeProcessException(Throwable cause) {
		super(cause);
		errorCode = null;
	}

	public String getErrorCode() {
		return errorCode;
	}

}

/*
 * Unchecked exception type whose static from methods turn any throwable or message into a
 * RuntimeException; the constructors are protected, so code in other packages that is not a
 * subclass gets instances through from.
 */
package com.teldatro.kernel.shared;

import java.io.IOException;

public class DBOpeException extends RuntimeException {
	
	protected DBOpeException() {
		super();
	}
	
	protected DBOpeException(String message) {
		super(message);
	}
	
	protected DBOpeException(String message, Throwable cause) {
		super(message, cause);
	}
	
	protected DBOpeException(Throwable cause) {
		super(cause);
	}
	
	protected DBOpeException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
	
	/**
	 * Runtime exceptions come back as the same object; an IOException makes this method throw a
	 * DBIOException wrapping it; any other checked throwable is returned wrapped in a new
	 * DBOpeException.
	 */
	public static RuntimeException from(Throwable t) {
		if (t instanceof DBOpeException) {
			return (DBOpeException) t;
		}
		if (t instanceof RuntimeException) {
			return (RuntimeException) t;
		}
		
		// io
		if (t instanceof IOException) {
			throw new DBIOException(t);
		}
		return new DBOpeException(t);
	}
	
	public static DBOpeException from(String msg) {
		return new DBOpeException(msg);
	}
	
	public static class DBIOException extends DBOpeException {
		
		public DBIOException(Throwable cause) {
			super(cause);
		}
		
	}
}

/*
 * Unchecked DBOpeException subtype that DataCorruptAssert throws for a false condition.
 */
package com.teldatro.kernel.shared;

public class DataCorruptError extends DBOpeException {
	
	public DataCorruptError(String message) {
		super(message);
	}
	
}

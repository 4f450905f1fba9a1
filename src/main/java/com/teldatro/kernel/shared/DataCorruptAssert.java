/*
 * Throws the unchecked DataCorruptError when a condition is false; the Supplier overload builds
 * its message only on failure.
 */
package com.teldatro.kernel.shared;

import java.util.function.Supplier;

public final class DataCorruptAssert {
	
	public static void assertTrue(boolean value, String message) throws DataCorruptError {
		if (!value) {
			throw new DataCorruptError(message);
		}
	}
	
	public static void assertTrue(boolean value, Supplier<String> message) throws DataCorruptError {
		if (!value) {
			throw new DataCorruptError(message.get());
		}
	}
	
	public static void assertTrue(boolean value) throws DataCorruptError {
		assertTrue(value, "");
	}
}

package com.teldatro.kernel.shared;

/**
 * Typed getters parse the String form of the stored value; bad text throws NumberFormatException.
 */
public interface IVal {
	
	boolean contains(String key);
	
	Object getObject(String key, Object def);
	
	default String getString(String key, String v) {
		Object result = this.getObject(key, v);
		return result == null ? v : String.valueOf(result);
	}
	
	default Integer getByte(String key, Integer v) {
		Object result = this.getObject(key, v);
		// Parsed as a byte, so only values from -128 to 127 pass, then widened to Integer.
		return result == null ? v : Byte.valueOf(String.valueOf(result)).intValue();
	}
	
	default Integer getInt(String key, Integer v) {
		Object result = this.getObject(key, v);
		return result == null ? v : Integer.valueOf(String.valueOf(result));
	}
	
	default Long getLong(String key, Long v) {
		Object result = this.getObject(key, v);
		return result == null ? v : Long.valueOf(String.valueOf(result));
	}
	
	default Float getFloat(String key, Float v) {
		Object result = this.getObject(key, v);
		return result == null ? v : Float.valueOf(String.valueOf(result));
	}
	
	default Double getDouble(String key, Double v) {
		Object result = this.getObject(key, v);
		return result == null ? v : Double.valueOf(String.valueOf(result));
	}
	
	default Boolean getBoolean(String key, Boolean v) {
		Object result = this.getObject(key, v);
		// Any text other than "true", ignoring case, yields false rather than an error.
		return result == null ? v : Boolean.valueOf(String.valueOf(result));
	}
}

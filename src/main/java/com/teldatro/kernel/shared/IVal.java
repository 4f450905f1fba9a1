/*
 * Key lookup contract whose typed getters call getObject with def, so with the shown
 * implementations a missing key yields def, and convert any other value by parsing its String
 * form; numeric getters throw NumberFormatException on unparsable text.
 */
package com.teldatro.kernel.shared;

public interface IVal {
	
	boolean contains(String key);
	
	Object getObject(String key, Object def);
	
	default String getString(String key, String def) {
		Object result = this.getObject(key, def);
		return result == null ? def : String.valueOf(result);
	}
	
	default Integer getByte(String key, Integer def) {
		Object result = this.getObject(key, def);
		// The value must parse as a byte, -128 to 127, so "200" throws NumberFormatException even
		// though the result is widened to Integer.
		return result == null ? def : Byte.valueOf(String.valueOf(result)).intValue();
	}
	
	default Integer getInt(String key, Integer def) {
		Object result = this.getObject(key, def);
		return result == null ? def : Integer.valueOf(String.valueOf(result));
	}
	
	default Long getLong(String key, Long def) {
		Object result = this.getObject(key, def);
		return result == null ? def : Long.valueOf(String.valueOf(result));
	}
	
	default Float getFloat(String key, Float def) {
		Object result = this.getObject(key, def);
		return result == null ? def : Float.valueOf(String.valueOf(result));
	}
	
	default Double getDouble(String key, Double def) {
		Object result = this.getObject(key, def);
		return result == null ? def : Double.valueOf(String.valueOf(result));
	}
	
	default Boolean getBoolean(String key, Boolean def) {
		Object result = this.getObject(key, def);
		// Only "true", in any letter case, gives TRUE; any other text gives FALSE rather than def.
		return result == null ? def : Boolean.valueOf(String.valueOf(result));
	}
}

/*
 * Marker type combining Serializable and Cloneable; ThreadConfig implements it.
 */
package com.teldatro.kernel.shared;

import java.io.Serializable;

public interface Model extends Serializable, Cloneable {

}

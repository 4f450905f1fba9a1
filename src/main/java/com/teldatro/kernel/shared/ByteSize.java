/*
 * Binary byte-size constants: kb is 1024, mb is 1048576 and gb is 1073741824, held as a long.
 */
package com.teldatro.kernel.shared;

public final class ByteSize {
	
	public final static int kb = 1024;
	
	public final static int mb = kb * kb;
	
	public final static long gb = mb * 1024l;
	
}

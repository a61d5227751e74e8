package com.norratro.pcr.driver.nano.clog;

import java.nio.ByteBuffer;

/**
 * Converts bytes from a byte buffer into a {@link Record}
 * 
 *
 */
public interface RecordConverter<T>
{
	/**
	 * Convert a section of bytes into the resulting {@link Record}
	 * 
	 * @param bytes
	 * @return
	 */
	public T convert(ByteBuffer bytes);
	
	/**
	 * Type index that this record applies to
	 * 
	 * @return
	 */
	public int recordTypeIndex();
}

package com.norratro.pcr.acquisition;

import org.tornetro.view.info.Named;

/**
 * A named channel that reduces a response array to a single value.
 */
public interface AcquisitionsChannel extends Named {
	
	/**
	 * @return the value of this channel given a response from the acquisitions.
	 * If the response array is null, instead returns the current value of the channel.
	 */
	double extract(double[] response);

}

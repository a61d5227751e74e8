package com.norratro.pcr.acquisition.fso.impl;

import com.norratro.pcr.acquisition.AcquisitionIndex;

/**
* Receives events for {@link FSOAcquisitions}
*/
public interface FSOAcquisitionsListener
{
	/**
	 * Called after acquisition added to {@link FSOAcquisitions}
	 * @param index index acquired at
	 * @param acquisition acquisition added
	 */
	public void rawAdd(AcquisitionIndex index, FSOAcquisition acquisition);
	
}

package com.norratro.pcr.profile;

import com.norratro.pcr.acquisition.AcquisitionRequest;

import org.tornetro.collection.CMap;
import org.tornetro.properties.Prop;

/**
 * Holds the Paramaters for a Stage in the thermal program. Specifies a Goal
 * Temperature in Celsius, Ramp Rate in degrees Celsius per second, the amount
 * of time to hold at the final temperature, and supplies Temperature Based
 * instructions to the thermocycler.
 *
 */
public interface Stage extends ThermalStage
{
	// Annotations
	public static final String CYCLING_ACQUISITION = "CYCLING_ACQUISITION";
	public static final String MELT_ACQUISITIONS = "MELT_ACQUISITIONS";
	/**
	 * Key for the melt step acquisition annotation.
	 */
	public static final String MELT_STEP_ACQUISITION = "MELT_STEP_ACQUISITION";
	public static final String PRE_MELT_HOLD = "PRE_MELT_HOLD";
	public static final String CYCLE_INDEX = "CYCLE_INDEX";
	public static final String CYCLE_STAGE_INDEX = "CYCLE_STAGE_INDEX";
	/**
	 * Annotation values that act as flags use this string instead of a Boolean.
	 */
	public static final String TRUE = "TRUE";
	/**
	 * The value under this key is the index of a GeneralPurposeAction written as a decimal string.
	 */
	public static final String GENERAL_PURPOSE_ACTION = "GENERAL_PURPOSE_ACTION";
	
	/** Information on how this stage involves acquisition, if it does */
	public Prop<AcquisitionRequest> acquisitionRequest();
	
	/** Key-value based annotations */
	public Prop<CMap<String, String>> annotations();
}

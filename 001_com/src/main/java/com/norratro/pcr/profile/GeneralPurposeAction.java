/*
 * Lists hardware actions, each with a fixed integer index; annotation() turns an action into a
 * one-entry map keyed by the stage general purpose action key.
 */
package com.norratro.pcr.profile;

import java.util.HashMap;
import java.util.Map;

/**
 * Actions that can be done to the hardware
 */
public enum GeneralPurposeAction { 
	
	NONE (0), LID_UNLOCK(1), LID_UNLOCK_STANDBY(2), LID_LOCK(3), LID_RUN_TEMPERATURE(4),
	LID_LOCK_RUN_TEMPERATURE(5), LID_CLOSED_ENDS_HOLD(6);
	
	private final int index;
	
	private GeneralPurposeAction(int index) {
		this.index = index;
	}
	
	public int getIndex()
	{
		return index;
	}
	
	public Map<String, String> annotation()
	{
		Map<String, String> annotation = new HashMap<String, String>();
		// The index is stored as decimal text, so LID_LOCK yields the value "3".
		annotation.put(Stage.GENERAL_PURPOSE_ACTION, getIndex() + "");
		return annotation;
	}

}

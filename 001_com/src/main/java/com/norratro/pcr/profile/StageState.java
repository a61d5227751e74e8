package com.norratro.pcr.profile;

/**
 * Possible state of a stage - hold, ramp, etc..
 */
public enum StageState
{
	RAMP,
	HOLD;

	/**
	 * Convert StageState to a given visible numeric state
	 * 
	 * @return int
	 */
	public int toInt()
	{
		// RAMP maps to 1 and HOLD to 0, the inverse of fromInt; -1 cannot be reached with the
		// current constants.
		switch (this)
		{
			case RAMP:
				return 1;
			case HOLD:
				return 0;
			default:
				return -1;
		}
	}

	/**
	 * Convert int to StageState
	 * 
	 * @param i
	 *            the int state
	 * @return StageState
	 */
	public static StageState fromInt(int i)
	{
		switch (i)
		{
			case 1:
				return RAMP;
			case 0:
				return HOLD;
			default:
				// Any value other than 0 or 1 gives null rather than an exception, so callers must
				// check for it.
				return null;
		}
	}
}

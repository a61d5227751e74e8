package com.norratro.pcr.profile;

/**
 * Indication of the type of a phase.
 */
public enum PhaseType
{
	/** Single temperature constant for a user-set length */
	HOLD, 
	/** Several stages programmed to repeat a user-set number of times */
	CYCLE, 
	/** Special phase for taking melt readings */
	MELT,
	/** Special phase with more complex rules, such as increasing cycle count */
	SPECIAL,
	/** Special phase for taking melt readings that include an increasing hold at each temperature*/
	STEPPING_MELT;

	/**
	 * Gives readable string for phase type
	 */
	@Override
	public String toString()
	{
		// These words differ from AbstractPhase.nameFor, for example HOLD gives "Hold" there
		// "Holding", so the two are not interchangeable.
		switch (this)
		{
		case CYCLE:
			return "Cycling";
		case HOLD:
			return "Hold";
		case MELT:		
			return "Melt";
		case STEPPING_MELT:
			// This text is shown to users as it stands.
			return "Steppint melt";
		case SPECIAL:
			return "Special";
		default:
			return "Unknown";
		}
	}
}

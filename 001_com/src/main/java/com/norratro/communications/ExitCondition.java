package com.norratro.communications;

/**
 * Interface for something which can state whether it is
 * time to exit from/finish transmission of some data,
 * for example on receiving an end tick command.
 *
 */
public interface ExitCondition
{
	/**
	 * CONTINUE is the only value that keeps the PacketDelegator loops running. Every other value
	 * ends collection.
	 */
	public enum ExitType
	{
		/** Data transmission complete */
		COMPLETE,
		/** Data transmission aborted */
		ABORTED,
		/** Data transmission should be aborted */
		SHOULD_BE_ABORTED,
		/** Data transmission should continue */
		CONTINUE,
		/** Timed out waiting for packets */
		TIMEOUT
	}
	
	/**
	 * Determine whether the packet received shows
	 * it is time to exit from/finish transmission
	 * @param p packet received
	 */
	public ExitCondition.ExitType exitOn(Packet p);
	
	/** An exit condition which never exits */
	public static final ExitCondition NEVER = new ExitCondition()
	{
		@Override
		public ExitCondition.ExitType exitOn(Packet p)
		{
			// With NEVER, collection ends only on a timeout or an exception.
			return ExitCondition.ExitType.CONTINUE;
		}
	};
}

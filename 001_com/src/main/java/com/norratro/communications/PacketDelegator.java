package com.norratro.communications;

import java.util.Map;

import org.tornetro.util.NoInstanceAvailableWithinTimeoutException;
import org.tornetro.util.Source;
import org.tornetro.util.SourceWithTimeout;
import org.tornetro.util.Target;

/**
 * Routines for sending packets coming from network to relevant target, until
 * some condition evaluates to true or a timeout is reached.
 * 
 */
public class PacketDelegator
{
	/**
	 * Collect packets from source and send to target, until timeout happens or exit condition is met
	 * @param comms
	 * @param exitCondition
	 * @param target
	 * @param timeoutMillis
	 * @return exit type that was reached
	 * @throws ITISCommsException
	 */
	public static ExitCondition.ExitType collectPacketsUntilExitOrTimeout(
			SourceWithTimeout<Packet> comms, ExitCondition exitCondition, Target<Packet> target,
			long timeoutMillis)
			throws ITISCommsException
	{
		try
		{
			long until = System.currentTimeMillis() + timeoutMillis;
			// A timeout of zero or less means no deadline, and the blocking get() is used.
			if (timeoutMillis <= 0)
				until = Long.MAX_VALUE;
			// Handle normal repeating case
			do
			{
				long timeRemaining = until - System.currentTimeMillis();
				// At least 1 ms, because get(0) on CommsPacketSource would wait with no limit.
				if (timeRemaining < 1)
					timeRemaining = 1;

				Packet p;
				try
				{
					if (timeoutMillis <= 0)
					{
						p = comms.get();
					} else
					{
						p = comms.get(timeRemaining);
					}
				} catch (NoInstanceAvailableWithinTimeoutException e)
				{
					// A timeout inside get ends collection normally rather than by exception.
					return ExitCondition.ExitType.TIMEOUT;
				}

				target.put(p);
				// Always reset before checking exit condition
				p.data().position(0);
				ExitCondition.ExitType exitType = exitCondition.exitOn(p);
				if (exitType != ExitCondition.ExitType.CONTINUE)
					return exitType;
			} while (System.currentTimeMillis() < until);

			// while loop will exit on timeout in all other cases
			return ExitCondition.ExitType.TIMEOUT;
		} catch (ITISRuntimeLostPacketsException e)
		{
			throw new ITISLostPacketsException(e.getMessage(), e);
		} catch (ITISRuntimeCommsException e)
		{
			throw new ITISCommsException(e);
		}
	}

	/**
	 * Collect packets from source and send to targets, until timeout happens or exit condition is met
	 * @param comms
	 * @param exitCondition
	 * @param targets
	 * @param timeoutMillis
	 * @return exit type that was reached
	 * @throws ITISCommsException
	 */
	public static ExitCondition.ExitType collectPacketsUntilExitOrTimeout(SourceWithTimeout<Packet> comms,
			ExitCondition exitCondition, Map<Integer, Target<Packet>> targets,
			long timeoutMillis)
			throws ITISCommsException
	{
		try
		{
			long until = System.currentTimeMillis() + timeoutMillis;
			if (timeoutMillis <= 0)
				until = Long.MAX_VALUE;
			// Handle normal repeating case
			do
			{
				long timeRemaining = until - System.currentTimeMillis();
				if (timeRemaining < 1)
					timeRemaining = 1;

				Packet p;
				try
				{
					if (timeoutMillis <= 0)
					{
						p = comms.get();
					} else
					{
						p = comms.get(timeRemaining);
					}
				} catch (NoInstanceAvailableWithinTimeoutException e)
				{
					return ExitCondition.ExitType.TIMEOUT;
				}

				// Packets of types with no entry in targets are still passed to the exit
				// condition.
				Target<Packet> packetTarget = targets.get(p.type());
				if (packetTarget != null)
					packetTarget.put(p);
				// Always reset before checking exit condition
				p.data().position(0);
				ExitCondition.ExitType exitType = exitCondition.exitOn(p);
				if (exitType != ExitCondition.ExitType.CONTINUE)
					return exitType;
			} while (System.currentTimeMillis() < until);

			// while loop will exit on timeout in all other cases
			return ExitCondition.ExitType.TIMEOUT;
		} catch (ITISRuntimeLostPacketsException e)
		{
			throw new ITISLostPacketsException(e.getMessage(), e);
		} catch (ITISRuntimeCommsException e)
		{
			throw new ITISCommsException(e);
		}
	}
	
	/**
	 * Read packets from source into targets until exit condition is met
	 * @param source
	 * @param exitCondition
	 * @param targets
	 * @return exit condition that was met
	 * @throws ITISCommsException
	 */
	public static ExitCondition.ExitType collectPacketsUntilExit(Source<Packet> source,
			ExitCondition exitCondition, Map<Integer, Target<Packet>> targets)
			throws ITISCommsException
	{
		try
		{
			ExitCondition.ExitType exitType = ExitCondition.ExitType.CONTINUE;
			do
			{
				// With no timeout, this blocks for as long as the source does.
				Packet p = source.get();
				Target<Packet> packetTarget = targets.get(p.type());
				if (packetTarget != null)
					packetTarget.put(p);
				// Always reset before checking exit condition
				p.data().position(0);
				exitType = exitCondition.exitOn(p);
			} while (exitType == ExitCondition.ExitType.CONTINUE);
			return exitType;
		} catch (ITISRuntimeLostPacketsException e)
		{
			throw new ITISLostPacketsException(e.getMessage(), e);
		} catch (ITISRuntimeCommsException e)
		{
			throw new ITISCommsException(e);
		}
	}

}

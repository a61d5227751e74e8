package com.norratro.pcr.driver.real32.diagnostics;

/**
 * Utility methods to create lens
 */
public class DiagnosticsLenses
{
	/**
	 * Create a lens to see switch mode diagnostics info
	 * 
	 * @param channelIndex channel index
	 * @param dataIndex data index
	 * @return the lens
	 */
	public static final DiagnosticsLens switchModeChannel(final ChannelIndex channelIndex,
			final SwitchModeChannelDataIndex dataIndex)
	{
		// The lens evaluates on each call, so one lens can be reused across any number of
		// readings.
		return new DiagnosticsLens()
		{
			@Override
			public double value(DiagnosticsReading reading)
			{
				return reading.switchModeReading(channelIndex, dataIndex);
			}
		};
	}
	
	/**
	 * Create a lens to see global channel data
	 * 
	 * @param index global channel data index
	 * @return the lens
	 */
	public static final DiagnosticsLens globalChannel(
			final GlobalChannelDataIndex index)
	{
		// Same as switchModeChannel, but reads a global slot at its enum index.
		return new DiagnosticsLens()
		{
			@Override
			public double value(DiagnosticsReading reading)
			{
				return reading.globalReading(index);
			}
		};
	}
}

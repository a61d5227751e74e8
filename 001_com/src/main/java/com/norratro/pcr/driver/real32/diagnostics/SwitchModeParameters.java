/*
 * Collects per-channel parameter beans for a Switch Mode instrument and sends each one, in list
 * order, as its own message over an instrument connection. The static factories build six-channel
 * presets: peltier A, peltier B, lid, fan, current limit and supply, at indices 0 to 5. The
 * presets differ only in their PWM limits, current limits and slew values. The single-fixed
 * variant starts from the default preset and edits one channel in place. Because the channel list
 * is an editable property, callers can change it before calling sendToInstrument.
 */
package com.norratro.pcr.driver.real32.diagnostics;

import com.norratro.real32driver.Real32InstrumentConnection;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.collection.CList;
import org.tornetro.properties.Prop;
import org.tornetro.system.Props;

/** Parameters for a Switch Mode instrument */
public class SwitchModeParameters extends BeanDefault
{
	/**
	 * Multiplies amps into instrument units, so 1.5 A becomes 3072 and 2.5 A becomes 5120.
	 */
	private static final double AMPS_TO_INSTRUMENT = 2048;
	
	/**
	 * The list is registered as an editable property whose elements are
	 * SwitchModeChannelParameters beans.
	 */
	private final Prop<CList<SwitchModeChannelParameters>> channelParameters = editableList(
			SwitchModeChannelParameters.class, "channelParameters");
	
	public Prop<CList<SwitchModeChannelParameters>> channelParameters()
	{
		return channelParameters;
	}
	
	public void sendToInstrument(Real32InstrumentConnection instrument)
	{
		// The whole loop runs inside one acquire/release pair, and each channel's marshal takes
		// the same lock again while that channel is written.
		Props.acquire();
		try
		{
			for (SwitchModeChannelParameters channel : channelParameters.get())
			{
				// Each channel goes out as a separate payload, in the order it sits in the list,
				// not sorted by its channelIndex value.
				instrument.comms().write(channel);
			}
		}
		finally
		{
			Props.release();
		}
	}
	
	/** Set fixed PWMs */
	public static SwitchModeParameters stantzSilverBlock20100914FixedPWM(int pwmA, int pwmB, int pwmLid, int pwmSupply)
	{
		SwitchModeParameters params = new SwitchModeParameters();
		// Each channel gets the same value for both its PWM high and low limits, which pins its
		// PWM. The fan keeps +31500/-31500 and the supply channel stays all ones.
		params.channelParameters().get().add(new SwitchModeChannelParameters("peltier A", 0, 10000000, 5000, 1200, 14000, -12000, 5, -5, pwmA, pwmA, 0, 95000));
		params.channelParameters().get().add(new SwitchModeChannelParameters("peltier B", 1, 10000000, 5000, 1200, 14000, -12000, 5, -5, pwmB, pwmB, 0, 95000));
		params.channelParameters().get().add(new SwitchModeChannelParameters("lid",       2, 1000000, 1000, 10, 20000, -31500, 5, -5, pwmLid, pwmLid, 0, 0));
		params.channelParameters().get().add(new SwitchModeChannelParameters("fan",       3, 1, 10000, 1, 1, 1, 5, -5, 31500, -31500, 0, 0));
		params.channelParameters().get().add(new SwitchModeChannelParameters("current limit", 4, 10000000, 1, 1, 20000, -31500, 5, -5, pwmSupply, pwmSupply, 0, 48200));
		params.channelParameters().get().add(new SwitchModeChannelParameters("supply",    5, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0));
		return params;
	}
	
	/** Default parameters with the PWM of one channel fixed */
	public static SwitchModeParameters stantzSilverBlock20100914SingleFixedPWM(ChannelIndex channelIndex, int pwm)
	{
		SwitchModeParameters params = stantzSilverBlock20100914();
		// index() is used as a list position, which works because every preset adds its channels
		// in the order 0 to 5.
		SwitchModeChannelParameters channelParams = params.channelParameters.get().get(channelIndex.index());
		// Setting the low and high limits to the same pwm fixes that one channel's output; every
		// other channel keeps the default limits.
		channelParams.limitPwmLo().set(pwm);
		channelParams.limitPwmHi().set(pwm);
		
		return params;
	}
	
	/** Parameters for Stantz Silver Block device */
	public static SwitchModeParameters stantzSilverBlock20100914()
	{
		SwitchModeParameters params = new SwitchModeParameters();
		// The peltier and current-limit channels allow PWM from 32767 down to -31500, while the
		// lid and fan use ±31500.
		params.channelParameters().get().add(new SwitchModeChannelParameters("peltier A", 0, 10000000, 5000, 1200, 14000, -12000, 5, -5, 32767, -31500, 0, 95000));
		params.channelParameters().get().add(new SwitchModeChannelParameters("peltier B", 1, 10000000, 5000, 1200, 14000, -12000, 5, -5, 32767, -31500, 0, 95000));
		params.channelParameters().get().add(new SwitchModeChannelParameters("lid",       2, 1000000, 1000, 10, 20000, -31500, 5, -5, 31500, -31500, 0, 0));
		params.channelParameters().get().add(new SwitchModeChannelParameters("fan",       3, 1, 10000, 1, 1, 1, 5, -5, 31500, -31500, 0, 0));
		params.channelParameters().get().add(new SwitchModeChannelParameters("current limit", 4, 10000000, 1, 1, 20000, -31500, 5, -5, 32767, -31500, 0, 48200));
		params.channelParameters().get().add(new SwitchModeChannelParameters("supply",    5, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0));
		return params;
	}
	
	public static SwitchModeParameters stantzSilverBlock20100914FastCurrentTest(double targetCurrentAmps)
	{
		SwitchModeParameters params = new SwitchModeParameters();
		// The current limits are ±(target × 2048) truncated toward zero, so 2.5 A gives 5120 and
		// -5120, and very large targets saturate at the int range. The slew limits widen from 5/-5
		// to 200/-200.
		params.channelParameters().get().add(new SwitchModeChannelParameters("peltier A", 0, 10000000, 5000, 1200, 
				(int) (targetCurrentAmps * AMPS_TO_INSTRUMENT),
				-(int) (targetCurrentAmps * AMPS_TO_INSTRUMENT), 200, -200, 32767, -31500, 0, 95000));
		params.channelParameters().get().add(new SwitchModeChannelParameters("peltier B", 1, 10000000, 5000, 1200,
				(int) (targetCurrentAmps * AMPS_TO_INSTRUMENT),
				-(int) (targetCurrentAmps * AMPS_TO_INSTRUMENT), 200, -200, 32767, -31500, 0, 95000));
		params.channelParameters().get().add(new SwitchModeChannelParameters("lid",       2, 1000000, 1000, 10, 20000, -31500, 5, -5, 31500, -31500, 0, 0));
		params.channelParameters().get().add(new SwitchModeChannelParameters("fan",       3, 1, 10000, 1, 1, 1, 5, -5, 31500, -31500, 0, 0));
		params.channelParameters().get().add(new SwitchModeChannelParameters("current limit", 4, 10000000, 1, 1, 20000, -31500, 5, -5, 32767, -31500, 0, 48200));
		params.channelParameters().get().add(new SwitchModeChannelParameters("supply",    5, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0));
		return params;
	}
}

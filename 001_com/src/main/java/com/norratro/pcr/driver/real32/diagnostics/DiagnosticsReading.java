package com.norratro.pcr.driver.real32.diagnostics;

import com.norratro.communications.Packet;
import com.norratro.pcr.driver.impl.real.Real32Driver;

import java.nio.ByteBuffer;

import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;
import org.tornetro.vector.Vector;

/**
 * Reading from the instrument's diagnostics port.
 * 
 * Represented by a 90 sample vector of reals
 */
public class DiagnosticsReading extends Vector
{

	// Conceptually, each Diagnostics reading is a 90-sample vector of reals
	// i.e. getting readings is like evaluating at points, with the indices
	// elsewhere in this class referring to the various points.

	private final static int firstSwitchModeDataIndex = GlobalChannelDataIndex.values().length;
	private final static int switchModeChannelDataIndexCount = SwitchModeChannelDataIndex.values().length;
	private final static int switchModeChannelCount = ChannelIndex.values().length;
	/**
	 * 6 global slots plus 14 data slots for each of 6 channels gives 6 + 14 * 6 = 90 components.
	 */
	private final static int componentCount = firstSwitchModeDataIndex + switchModeChannelDataIndexCount * switchModeChannelCount;

	private final static double ZERO_32 = 0.00048828125;
	private final static double MINUS_32_32 = 0.0009765625;
	private final static double ZERO_16 = 0.000244140625;
	private final static double MINUS_16_16 = 0.00048828125;

	/**
	 * Create a reading from component values
	 * 
	 * @param components
	 */
	public DiagnosticsReading(double... components) {
		super(components);
	}

	/**
	 * Superclass constructor
	 * 
	 * @param components
	 */
	private DiagnosticsReading(Vec components) {
		super(components);
	}

	/**
	 * @return time the reading took place (s)
	 */
	public double time() {
		return val(GlobalChannelDataIndex.TIME.index());
	}

	/**
	 * @return temperature setpoint (degC)
	 */
	public double setpoint() {
		return val(GlobalChannelDataIndex.SETPOINT.index());
	}

	/**
	 * @return temperature ramp rate (degC / s)
	 */
	public double rampRate() {
		return val(GlobalChannelDataIndex.RAMP_RATE.index());
	}

	/**
	 * @return something to do with locked lid??
	 */
	public double lidLocked() {
		return val(GlobalChannelDataIndex.LID_LOCKED.index());
	}

	/**
	 * @return true if lid is open, false if closed
	 */
	public boolean lidOpen() {
		// Flags arrive as raw ints, so any value above 0.5, that is 1 or more, counts as true.
		if (val(GlobalChannelDataIndex.LID_OPEN.index()) > 0.5)
			return true;
		else
			return false;
	}

	/**
	 * @return true if lid is properly loaded, false if not
	 */
	public boolean lidLoaded() {
		if (val(GlobalChannelDataIndex.LID_LOADED.index()) > 0.5)
			return true;
		else
			return false;
	}

	/**
	 * Get reading for a switch mode channel
	 * 
	 * @param channelIndex channel index
	 * @param dataIndex data index
	 * 
	 * @return value of reading
	 */
	public double switchModeReading(ChannelIndex channelIndex,
			SwitchModeChannelDataIndex dataIndex) {
		// Channel blocks follow the globals; for PELTIER_B and T_FILTERED this is 6 + 14 * 1 + 8 =
		// 28.
		return val(firstSwitchModeDataIndex
				+ switchModeChannelDataIndexCount * channelIndex.index()
				+ dataIndex.index());
	}

	/**
	 * Get reading for a global channel
	 * 
	 * @param index data index
	 * 
	 * @return value of reading
	 */
	public double globalReading(GlobalChannelDataIndex index) {
		return val(index.index());
	}

	/**
	 * @return filtered temperature for A channel
	 */
	public double tempA() {
		return switchModeReading(ChannelIndex.PELTIER_A,
				SwitchModeChannelDataIndex.T_FILTERED);
	}

	/**
	 * @return filtered temperature for B channel
	 */
	public double tempB() {
		return switchModeReading(ChannelIndex.PELTIER_B,
				SwitchModeChannelDataIndex.T_FILTERED);
	}

	/**
	 * @return temperature of heatsink
	 */
	public double tempHeatsink() {
		return switchModeReading(ChannelIndex.HEATSINK,
				SwitchModeChannelDataIndex.T_FILTERED);
	}
	
	/**
	 * Create diagnostic reading from a packet
	 * 
	 * @param packet having packet type DIAGNOSTICS
	 * 
	 * @return reading marshalled from packet
	 */
	public static DiagnosticsReading createFromPacket(Packet packet) {
		int type = packet.type();

		// 9001 is the diagnostics packet type; any other packet is rejected before its data is
		// read.
		if (type != 9001) {
			throw new IllegalArgumentException("Invalid packet type " + type
					+ ", expected " + 9001);
		}

		// Reads consume the buffer from its current position in a fixed order, so field order here
		// must match the packet layout exactly.
		ByteBuffer data = packet.data();

		double readings[] = new double[componentCount];

		readings[GlobalChannelDataIndex.TIME.index()] = Real32Driver.instrumentTimeToSeconds(data.getInt());
		readings[GlobalChannelDataIndex.SETPOINT.index()] = Real32Driver.bentigradeToCelsius(data.getInt());
		readings[GlobalChannelDataIndex.RAMP_RATE.index()] = Real32Driver.instrumentRateToCelsiusPerSecond(data.getInt());
		readings[GlobalChannelDataIndex.LID_LOCKED.index()] = data.getInt(); // TODO what to do with this?
		readings[GlobalChannelDataIndex.LID_OPEN.index()] = data.getInt();
		readings[GlobalChannelDataIndex.LID_LOADED.index()] = data.getInt();

		// Skip three further values that are not used
		data.getInt();
		data.getInt();
		data.getInt();

		// Do SwitchMode Readings

		for (int i = 0; i < switchModeChannelCount; i++) {
			int offset = firstSwitchModeDataIndex + i
					* switchModeChannelDataIndexCount;

			// formats has one entry per ChannelIndex in index order; channels 0 and 1 use the 32
			// scaling, the rest the 16 scaling.
			SwitchModeChannelFormat format = formats[i];
			double[] factors = format.factors();

			// Get the ints, and store the reals (must be separate step!)
			for (int j = 0; j < switchModeChannelDataIndexCount; j++) {
				if (j == SwitchModeChannelDataIndex.P_ACTUAL.index()) {
					// Don't want to read power, since not received from
					// instrument, we work it out below
					readings[offset + j] = 1;
				} else {
					readings[offset + j] = data.getInt();
				}
			}
			// Scale them (must be separate step!)
			for (int j = 0; j < switchModeChannelDataIndexCount; j++) {
				// The placeholder for P_ACTUAL is scaled too, but it is overwritten just below.
				readings[offset + j] *= factors[j];
			}
			// Post-process readings:
			// Power is calculated quantity
			readings[offset
					+ SwitchModeChannelDataIndex.P_ACTUAL.index()] = readings[offset
					+ SwitchModeChannelDataIndex.V_ACTUAL.index()]
					* readings[offset
							+ SwitchModeChannelDataIndex.I_ACTUAL.index()];

		}

		return new DiagnosticsReading(readings);
	}

	/**
	 * @param startTime start time for new vector
	 * @return a reading which is like this one, but with time compared to
	 *         startTime
	 */
	public DiagnosticsReading fromTime(double startTime) {
		// Only the time component changes; for example a reading at 125 s with startTime 100 gives
		// 25 s.
		return new DiagnosticsReading(Vecs.changeComponent(this,
				GlobalChannelDataIndex.TIME.index(), time() - startTime));
	}

	/**
	 * Format for converting ints to reals in a particular switch mode channel
	 */
	private static class SwitchModeChannelFormat {

		private final double[] factors;

		public SwitchModeChannelFormat(double volt_divisor,
				double current_divisor) {

			// One factor per SwitchModeChannelDataIndex in index order, so the array length must
			// stay 14 and match that enum.
			factors = new double[] {
					volt_divisor, 
					current_divisor, 
					3.0517578125E-3, 
					1, 
					current_divisor, 
					volt_divisor / 16,
					current_divisor / 16, 
					Real32Driver.bentigradeToCelsius(1), 
					Real32Driver.bentigradeToCelsius(1) / 32, 
					Real32Driver.bentigradeToCelsius(1),
					1, 
					1, 
					1 / 32.0, 
					1 };
		}

		/**
		 * @return the factors needed to convert ints to reals
		 */
		public double[] factors() {
			return factors;
		}

	}

	/**
	 * Scale factor to convert in integer data in a switch mode channel to
	 * real
	 */
	private final static SwitchModeChannelFormat[] formats = {
			new SwitchModeChannelFormat(MINUS_32_32, ZERO_32), 
			new SwitchModeChannelFormat(MINUS_32_32, ZERO_32),
			new SwitchModeChannelFormat(MINUS_16_16, ZERO_16),
			new SwitchModeChannelFormat(MINUS_16_16, ZERO_16),
			new SwitchModeChannelFormat(MINUS_16_16, ZERO_16),
			new SwitchModeChannelFormat(MINUS_16_16, ZERO_16) };
}

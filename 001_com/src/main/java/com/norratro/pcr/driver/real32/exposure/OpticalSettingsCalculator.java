/*
 * Converts between an excitation time and an acquisition time, and produces the camera timing and
 * the light meter count for each. The camera register work is delegated to an
 * OpticalTimingCalculator. Acquisition time is the timing calculator's frame time plus a fixed
 * processing time. Excitation time and timing time differ by excitationTimeMultiplier. The light
 * meter count is excitation time divided by secondsPerCount, scaled down when fotonsPerCount /
 * secondsPerCount exceeds maximumFotonsPerSecond.
 */
package com.norratro.pcr.driver.real32.exposure;

import java.util.logging.Logger;

import org.tornetro.properties.change.Immutable;
import org.tornetro.util.GeneralUtils;

import com.norratro.pcr.driver.real32.exposure.OpticalTimingCalculator.OpticalTimingSettings;

public class OpticalSettingsCalculator {
	private static final Logger logger = GeneralUtils.logger(OpticalSettingsCalculator.class);
	private final double fotonsPerCount;
	private final double secondsPerCount;
	private final double maximumFotonsPerSecond;
	private final double excitationTimeMultiplier;
	private final double processingTime;
	private final OpticalTimingCalculator timingCalculator;

	/**
	 * Private, so instances come only from the factory method.
	 */
	private OpticalSettingsCalculator(double fotonsPerCount,
			double secondsPerCount, double maximumFotonsPerSecond,
			double excitationTimeMultiplier, double processingTime, OpticalTimingCalculator timingCalculator) {
		super();
		this.fotonsPerCount = fotonsPerCount;
		this.secondsPerCount = secondsPerCount;
		this.maximumFotonsPerSecond = maximumFotonsPerSecond;
		this.excitationTimeMultiplier = excitationTimeMultiplier;
		this.processingTime = processingTime;
		this.timingCalculator = timingCalculator;
	}

	public OpticalTimingCalculator timingCalculator() {
		return timingCalculator;
	}

	/**
	 * The timing calculator receives only the clock limits; the other camera constants are fixed
	 * inside OpticalTimingCalculator.createForVenkman01.
	 */
	public static OpticalSettingsCalculator createForVenkman01(
			double fotonsPerCount, double secondsPerCount, double maximumFotonsPerSecond,
			double excitationTimeMultiplier, double processingTime,
			double clockMinFrequency, double clockMaxFrequency) {
		return new OpticalSettingsCalculator(fotonsPerCount, secondsPerCount, maximumFotonsPerSecond,
				excitationTimeMultiplier, processingTime, OpticalTimingCalculator
						.createForVenkman01(clockMinFrequency, clockMaxFrequency));
	}

	/**
	 * Immutable result holding the count, the timing, the acquisition time and the excitation time
	 * it was derived from.
	 */
	public static class OpticalSettings implements Immutable {
		private final long lightMeterCount;
		private final OpticalTimingSettings timingSettings;
		private final double acquisitionTime;
		private final double usedExcitationTime;

		public OpticalSettings(long lightMeterCount,
				OpticalTimingSettings timingSettings, double acquisitionTime, double usedExcitationTime) {
			super();
			this.lightMeterCount = lightMeterCount;
			this.timingSettings = timingSettings;
			this.acquisitionTime = acquisitionTime;
			this.usedExcitationTime = usedExcitationTime;
		}

		public long lightMeterCount() {
			return lightMeterCount;
		}

		public double acquisitionTime() {
			return acquisitionTime;
		}

		public OpticalTimingSettings timingSettings() {
			return timingSettings;
		}

		@Override
		public String toString() {
			return "lightMeterCount = " + lightMeterCount + ", " + timingSettings;
		}

		public double usedExcitationTime() {
			return usedExcitationTime;
		}
	}

	/**
	 * Asks for timing with reachExposure true, so the timing time is met by the exposure span, and
	 * then reports the longer frameTime plus processing as the acquisition time.
	 */
	public OpticalSettings calculateFromUsedExcitationTime(double usedExcitationTime) {
		// Get timing using the excitationTime
		double timingTime = usedExcitationTime * excitationTimeMultiplier;
		
		OpticalTimingSettings settings = timingCalculator.calculate(timingTime, true);

		// Get the total frame time
		double acquisitionTime = settings.frameTime() + processingTime;

		// Check whether the maximum fotons per second has been breached
		double scaleFactor = 1;
		// For example, 0.01 s of excitation at 0.0001 s per count gives 100 counts.
		double lightMeterCount = usedExcitationTime / secondsPerCount;
		double fps = fotonsPerCount / secondsPerCount;
		// The rate depends only on constructor values, so either every call is scaled or none is.
		// For example, 10000 against a maximum of 5000 gives a factor of 0.5, turning 100 counts
		// into 50.
		if (fps > maximumFotonsPerSecond) {
			scaleFactor = maximumFotonsPerSecond / fps;
			lightMeterCount *= scaleFactor;
		}
		
		// The cast truncates toward zero, so 49.9 counts become 49.
		return new OpticalSettings((long) lightMeterCount, settings,
				acquisitionTime, usedExcitationTime);
	}

	/**
	 * Works the other way from calculateFromUsedExcitationTime: timing is solved for the whole
	 * frame (reachExposure false), and excitation is recovered from the exposure-only
	 * fullFrameTime. Requests above maximumAcquisitionTime are not clamped here; the timing
	 * calculator caps them in its MAXIMUM region.
	 */
	public OpticalSettings calculateFromAcquisitionTime(double acquisitionTime) {
		// Check lower limit
		if (acquisitionTime < minimumAcquisitionTime()) {
			logger.warning("Requested acquisitionTime " + acquisitionTime + "s less than minimum acquisition time " + minimumAcquisitionTime() + "s, so using minimum instead");
			// Raising the request to the minimum keeps the timing time at or above the shortest
			// frame the camera allows.
			acquisitionTime = minimumAcquisitionTime();
		}
		
		// Timing excludes processing time
		double timingTime = acquisitionTime - processingTime;
		
		OpticalTimingSettings settings = timingCalculator.calculate(timingTime, false);
		
		// De-adjust time to get actual total excitation time
		double usedExcitationTime = settings.fullFrameTime() / excitationTimeMultiplier;

		// Check whether the maximum fotons per second has been breached
		double scaleFactor = 1;
		double lightMeterCount = usedExcitationTime / secondsPerCount;
		double fps = fotonsPerCount / secondsPerCount;
		if (fps > maximumFotonsPerSecond) {
			scaleFactor = maximumFotonsPerSecond / fps;
			lightMeterCount *= scaleFactor;
		}
		
		// The returned acquisition time is the requested value (after clamping), not the frame
		// time of the chosen settings plus processing.
		return new OpticalSettings((long) lightMeterCount, settings,
				acquisitionTime, usedExcitationTime);
	}

	/**
	 * A zero time falls in the exposure region, where the computed setting drops below the minimum
	 * and is clamped. The result is the frame time at minimum exposure, minimum blanking and
	 * maximum clock, plus processing time.
	 */
	public double minimumAcquisitionTime() {
		return timingCalculator().calculate(0, true).frameTime() + processingTime;
	}

	/**
	 * Uses maximum exposure, maximum blanking and minimum clock, which is the slowest frame, plus
	 * processing time.
	 */
	public double maximumAcquisitionTime() {
		return timingCalculator.maximumFrameTimeInSeconds(false) + processingTime;
	}
}

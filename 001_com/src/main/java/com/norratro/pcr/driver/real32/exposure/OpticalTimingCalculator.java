/*
 * Chooses a camera exposure setting, horizontal blanking and clock frequency so that a frame lasts
 * a requested time. It lengthens the frame in stages, in order. The first stage lowers exposure at
 * maximum clock and minimum blanking. The next raises blanking at maximum exposure. The next
 * lowers the clock with both of those at maximum. Past that, every value stays at its slowest
 * limit. Frame length in clocks is (exposure + 1) rows, minus the window height when reachExposure
 * is set, times a row time of width + 244 + blanking - 19. The clock setting is the frequency as a
 * fraction of the input clock, scaled by 2^20.
 */
package com.norratro.pcr.driver.real32.exposure;

import java.util.logging.Logger;

import org.tornetro.properties.change.Immutable;
import org.tornetro.util.GeneralUtils;

public class OpticalTimingCalculator {
	/**
	 * A fixed-point scale of 2^20 used for the clock setting.
	 */
	private static final double twoToTwenty = 1024 * 1024;
	private static final Logger logger = GeneralUtils.logger(OpticalTimingCalculator.class);
	private final long cameraWindowWidth;
	private final long cameraWindowHeight;
	private final double clockMinFrequency;
	private final double clockMaxFrequency;
	private final double clockInputFrequency;
	private final long cameraMinExposureSetting;
	private final long cameraMaxExposureSetting;
	private final long cameraMinHorizontalBlanking;
	private final long cameraMaxHorizontalBlanking;

	/**
	 * Throws IllegalArgumentException when any min/max pair is reversed; equal bounds are
	 * accepted. The window size and the input frequency are not checked.
	 */
	public OpticalTimingCalculator(long cameraWindowWidth,
			long cameraWindowHeight, double clockMinFrequency, double clockMaxFrequency,
			double clockInputFrequency, long cameraMinExposureSetting, long cameraMaxExposureSetting,
			long cameraMinHorizontalBlanking, long cameraMaxHorizontalBlanking) {
		super();
		this.cameraWindowWidth = cameraWindowWidth;
		this.cameraWindowHeight = cameraWindowHeight;
		checkMinMax("Clock Frequency", clockMinFrequency, clockMaxFrequency);
		this.clockMinFrequency = clockMinFrequency;
		this.clockMaxFrequency = clockMaxFrequency;
		this.clockInputFrequency = clockInputFrequency;
		checkMinMax("Camera Exposure", cameraMinExposureSetting, cameraMaxExposureSetting);
		this.cameraMinExposureSetting = cameraMinExposureSetting;
		this.cameraMaxExposureSetting = cameraMaxExposureSetting;
		checkMinMax("Camera Horizontal Blanking", cameraMinHorizontalBlanking, cameraMaxHorizontalBlanking);
		this.cameraMinHorizontalBlanking = cameraMinHorizontalBlanking;
		this.cameraMaxHorizontalBlanking = cameraMaxHorizontalBlanking;
	}

	private static void checkMinMax(String name, double minimum, double maximum) {
		if (minimum > maximum) {
			throw new IllegalArgumentException(name + " minimum " + minimum
					+ " must be <= maximum " + maximum);
		}
	}

	/**
	 * The long overload compares the integer settings exactly, without converting them to double.
	 */
	private static void checkMinMax(String name, long minimum, long maximum) {
		if (minimum > maximum) {
			throw new IllegalArgumentException(name + " minimum " + minimum
					+ " must be <= maximum " + maximum);
		}
	}

	/**
	 * With these constants, the minimum exposure of 1100 on a 1024-row window leaves 1100 + 1 -
	 * 1024 = 77 rows in reachExposure mode.
	 */
	public static OpticalTimingCalculator createForVenkman01(
			double clockMinFrequency, double clockMaxFrequency) {
		return new OpticalTimingCalculator(1280, 1024, clockMinFrequency, clockMaxFrequency,
				12000000.0, 1100, 16383, 19, 2047);
	}

	/**
	 * Records which stage of calculate produced a result.
	 */
	public static enum OpticalTimingRegion {
		EXPOSURE_ADJUSTMENT,
		HBLANK_ADJUSTMENT,
		CLOCK_ADJUSTMENT,
		MAXIMUM;
	}

	/**
	 * frameTime counts all exposure + 1 rows, while fullFrameTime subtracts the window height, so
	 * fullFrameTime is the smaller of the two.
	 */
	public static class OpticalTimingSettings implements Immutable {
		private final double frameTime;
		private final double fullFrameTime;
		private final long clockSetting;
		private final long exposureSetting;
		private final long horizontalBlanking;
		private final OpticalTimingRegion region;

		public OpticalTimingSettings(long clockSetting, long exposureSetting,
				long horizontalBlanking, double frameTime, double fullFrameTime, OpticalTimingRegion region) {
			super();
			this.frameTime = frameTime;
			this.fullFrameTime = fullFrameTime;
			this.clockSetting = clockSetting;
			this.exposureSetting = exposureSetting;
			this.horizontalBlanking = horizontalBlanking;
			this.region = region;
		}

		public long clockSetting() {
			return clockSetting;
		}

		public long exposureSetting() {
			return exposureSetting;
		}

		public long horizontalBlanking() {
			return horizontalBlanking;
		}

		public double fullFrameTime() {
			return fullFrameTime;
		}

		public double frameTime() {
			return frameTime;
		}

		public OpticalTimingRegion region() {
			return region;
		}

		@Override
		public String toString() {
			return "clockSetting = " + clockSetting + ", exposureSetting = " + exposureSetting + ", horizontalBlanking = " + "" + horizontalBlanking + ", frame time(s) = " + frameTime + ", full frame exposure time(s) = " + fullFrameTime + ", region = " + region;
		}
	}

	/**
	 * Each stage starts from the slowest settings of the stages before it, so the regions follow
	 * one another without gaps. The three bound checks inside the stages guard against rounding.
	 */
	public OpticalTimingSettings calculate(double time, boolean reachExposure) {

		// See where this part of the calculation will take place
		long exposureSetting = cameraMaxExposureSetting;
		long horizontalBlanking = cameraMinHorizontalBlanking;
		double clockFrequency = clockMaxFrequency;
		// This threshold is the longest frame reachable by exposure alone, at blanking 19 and
		// maximum clock.
		if (time < frameTimeInSeconds(exposureSetting, horizontalBlanking, clockFrequency, reachExposure)) {
			// Exposure adjustment region
			exposureSetting = exposureSettingFor(time, horizontalBlanking, clockFrequency, reachExposure);
			
			// Bound the answer
			if (exposureSetting < cameraMinExposureSetting) {
				// A time of zero in reachExposure mode gives 0 - 1 + 1024 = 1023, which is below
				// 1100, so it is raised to 1100.
				exposureSetting = cameraMinExposureSetting;
			} else if (exposureSetting > cameraMaxExposureSetting) {
				logger.severe("Calculated exposure " + exposureSetting + " greater than max " + cameraMaxExposureSetting + ", should not occur. Using max instead.");
				exposureSetting = cameraMaxExposureSetting;
			}
			
			return settings(exposureSetting, horizontalBlanking, clockFrequency, OpticalTimingRegion.EXPOSURE_ADJUSTMENT);
		}
		horizontalBlanking = cameraMaxHorizontalBlanking;
		// Exposure is now fixed at its maximum, and the threshold uses maximum blanking.
		if (time < frameTimeInSeconds(exposureSetting, horizontalBlanking, clockFrequency, reachExposure)) {
			// Horizontal blanking adjustment region
			horizontalBlanking = hBlankSettingSettingFor(time, exposureSetting, clockFrequency, reachExposure);
			
			// Bound the answer
			if (horizontalBlanking < cameraMinHorizontalBlanking) {
				logger.severe("Calculated hblank " + horizontalBlanking + " less than min " + cameraMinHorizontalBlanking + ", should not occur. Using min instead.");
				horizontalBlanking = cameraMinHorizontalBlanking;
			} else if (horizontalBlanking > cameraMaxHorizontalBlanking) {
				logger.severe("Calculated hblank " + horizontalBlanking + " greater than max " + cameraMaxHorizontalBlanking + ", should not occur. Using max instead.");
				horizontalBlanking = cameraMaxHorizontalBlanking;
				
			}
			
			return settings(exposureSetting, horizontalBlanking, clockFrequency, OpticalTimingRegion.HBLANK_ADJUSTMENT);
		}
		// The clock region keeps exposure and blanking at their maxima, so frame time scales as 1
		// / frequency.
		clockFrequency = clockMinFrequency;
		double maxTime = frameTimeInSeconds(exposureSetting, horizontalBlanking, clockFrequency, reachExposure);
		if (time < maxTime) {
			// clock frequency adjustment region
			clockFrequency = clockFrequency * (maxTime / time);
			
			// Bound the answer
			if (clockFrequency < clockMinFrequency) {
				logger.severe("Calculated clock " + clockFrequency + " less than min " + clockMinFrequency + ", should not occur. Using min instead.");
				clockFrequency = clockMinFrequency;
			} else if (clockFrequency > clockMaxFrequency) {
				logger.severe("Calculated clock " + clockFrequency + " greater than max " + clockMaxFrequency + ", should not occur. Using max instead.");
				clockFrequency = clockMaxFrequency;
				
			}
			
			return settings(exposureSetting, horizontalBlanking, clockFrequency, OpticalTimingRegion.CLOCK_ADJUSTMENT);
		}
		// All speeds maximized
		
		return settings(exposureSetting, horizontalBlanking, clockFrequency, OpticalTimingRegion.MAXIMUM);
	}

	/**
	 * Both frame times are recomputed from the final integer settings, so they reflect any
	 * truncation and clamping.
	 */
	public OpticalTimingSettings settings(long exposureSetting,
			long horizontalBlanking, double clockFrequency, OpticalTimingRegion region) {
		return new OpticalTimingSettings(clockSettingForFrequency(clockFrequency), exposureSetting, horizontalBlanking,
				frameTimeInSeconds(exposureSetting, horizontalBlanking, clockFrequency, false),
				frameTimeInSeconds(exposureSetting, horizontalBlanking, clockFrequency, true), region);
	}

	public double minimumFrameTimeInSeconds(boolean reachExposure) {
		return frameTimeInSeconds(
				cameraMinExposureSetting,
				cameraMinHorizontalBlanking,
				clockMaxFrequency,
				reachExposure);
	}

	public double maximumFrameTimeInSeconds(boolean reachExposure) {
		return frameTimeInSeconds(
				cameraMaxExposureSetting,
				cameraMaxHorizontalBlanking,
				clockMinFrequency,
				reachExposure);
	}

	public double frameTimeInSeconds(long exposureSetting, long horizontalBlanking, double clockFrequency, boolean reachExposure) {
		// Converts the clock count to seconds at the given frequency.
		return (double) frameTimeInCameraClocks(exposureSetting, horizontalBlanking, clockFrequency, reachExposure) / clockFrequency;
	}

	/**
	 * For example, exposure 16383 and blanking 19 give a row time of 1524 clocks. That is 16384 ×
	 * 1524 = 24,969,216 clocks for a full frame, or 15360 × 1524 = 23,408,640 in reachExposure
	 * mode.
	 */
	public long frameTimeInCameraClocks(long exposureSetting, long horizontalBlanking, double clockFrequency, boolean reachExposure) {
		if (reachExposure) {
			return (exposureSetting + 1L - cameraWindowHeight) * rowTimeInClocks(horizontalBlanking);
		} else {
			return (exposureSetting + 1L) * rowTimeInClocks(horizontalBlanking);
		}
	}

	public long rowTimeInClocks(long horizontalBlanking) {
		// The + 244 and - 19 offsets mean that a blanking of 19 gives a row time of exactly width
		// + 244.
		return cameraWindowWidth + 244L + horizontalBlanking - 19L;
	}
	
	/**
	 * Inverts frameTimeInCameraClocks for exposure. Truncating the result keeps the frame no
	 * longer than time whenever the setting is non-negative.
	 */
	private long exposureSettingFor(double time, long horizontalBlanking, double clockFrequency, boolean reachExposure) {
		// See how many cycles exist in time
		double cycles = time * clockFrequency;
		
		double exposureSetting = 0;
		if (reachExposure) {
			exposureSetting = cycles / (double) rowTimeInClocks(horizontalBlanking) - 1 + (double) cameraWindowHeight;
		} else {
			exposureSetting = cycles / (double) rowTimeInClocks(horizontalBlanking) - 1;
		}
		
		return (long) exposureSetting;
	}
	
	/**
	 * Solves for the row time that fills time at the given exposure, then removes the width and
	 * the fixed offsets; truncation rounds the blanking down.
	 */
	private long hBlankSettingSettingFor(double time, long exposure, double clockFrequency, boolean reachExposure) {
		// See how many cycles exist in time
		double cycles = time * clockFrequency;
		
		double rowTime = 0;
		if (reachExposure) {
			rowTime = cycles / (exposure + 1 - cameraWindowHeight);
		} else {
			rowTime = cycles / (exposure + 1);
		}
		
		double hBlankSetting = rowTime - cameraWindowWidth - 244 + 19;
		
		return (long) hBlankSetting;
	}

	/**
	 * For example, 24 MHz from a 12 MHz input gives a factor of 2 and a setting of 2,097,152; the
	 * cast drops any fraction.
	 */
	public long clockSettingForFrequency(double frequency) {
		double factor = frequency / clockInputFrequency;
		// Multiply factor by 2^20
		return (long) (factor * twoToTwenty);
	}

	public double frequencyForClockSetting(long setting) {
		// The inverse of clockSettingForFrequency; a round trip can come back slightly low,
		// because the setting was truncated.
		double factor = (double) setting / twoToTwenty;
		return factor * clockInputFrequency;
	}
}

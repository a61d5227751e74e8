package com.norratro.pcr.analysis.fsodyecal.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.norratro.pcr.driver.impl.real.Real32Targets;

class DyeSpectrumCorrectionTest
{
	@Test
	void exponentialCorrectionRemovesTheBleachDipBeforeThePeak()
	{
		// a bleach dip up to channel 9 that decays slower from channel 5, the dye's peak at 20, and a
		// small dip in its tail at 32-33
		List<Double> spectrum = new ArrayList<>();
		for (int i = 0; i < 40; i++)
		{
			double dip = i < 5 ? -5 * Math.exp(-0.4 * i) : -5 * Math.exp(-2 - 0.2 * (i - 5));
			double y = i < 10 ? dip : 100 * Math.exp(-(i - 20) * (i - 20) / 18.0);
			spectrum.add(i == 32 || i == 33 ? -0.5 : y);
		}
		List<Double> corrected = DyeSpectrumCorrection.correct(spectrum, Real32Targets.SPECTRAL_WAVELENGTHS, null,
				TubeBleachCorrection.EXPONENTIAL);
		for (int i = 0; i < 10; i++)
			assertEquals(0, corrected.get(i), 0.01, "channel " + i);
	}
}

/*
 * Builds a synthetic 640 by 900 image of 16-bit little-endian pixels, hands it to a calibration
 * frame with two thresholds and to an OpticalCalibration with a region mask, then checks the
 * result count. Two emission positions are removed from the mask, and the test expects one result
 * per remaining position once progress reaches 1.
 */
package com.norratro.fso.opticalcalibration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.jupiter.api.Test;

import com.norratro.fso.mask.RegionMask;
import com.norratro.imaging.image.impl.BinaryImageDefault;

class OpticalCalibrationTest
{
	@Test
	void aMaskOfThirtyTwoPositionsGivesThirtyTwoResults() throws Exception
	{
		// every region sees peaks at channels 100 and 300
		ByteBuffer pixels = ByteBuffer.allocate(640 * 900 * 2).order(ByteOrder.LITTLE_ENDIAN);
		for (int y = 0; y < 900; y++)
			for (int x = 0; x < 640; x++)
			{
				// Each half of the image carries the same channel axis, so both halves show the
				// two peaks: y = 120 gives c = 100, and so does y = 540.
				int c = y < 440 ? y - 20 : y - 440;
				// A baseline of 100 plus two Gaussians at channels 100 and 300; at c = 100 the
				// value is about 1100, since the far peak adds almost nothing.
				pixels.putShort((short) (100 + 1000 * Math.exp(-(c - 100) * (c - 100) / 450.0) + 1000 * Math.exp(-(c - 300) * (c - 300) / 450.0)));
			}
		BinaryImageDefault image = new BinaryImageDefault(pixels, 640, 900);
		RegionMask mask = RegionMask.createMyGo01Mask();
		mask.emissionPositions().get().remove(33);
		mask.emissionPositions().get().remove(32);
		OpticalCalibrationFrame frame = new OpticalCalibrationFrame();
		frame.image().set(image);
		// The two threshold windows, 80 to 120 and 280 to 320, bracket the peaks at 100 and 300.
		frame.thresholds().get().add(new SpectralCalibrationThreshold("a", 80, 120, 0.2, 500, 1.0));
		frame.thresholds().get().add(new SpectralCalibrationThreshold("b", 280, 320, 0.2, 600, 1.0));
		OpticalCalibration calibration = new OpticalCalibration();
		calibration.frames().get().add(frame);
		calibration.mask().set(mask);
		calibration.image().set(image);
		// Polls every 100 ms, at most 100 times (about 10 s), until progress reaches 1.0; the
		// assertion runs either way.
		for (int i = 0; i < 100 && calibration.progress().get() < 1.0; i++)
			Thread.sleep(100);
		assertEquals(32, calibration.results().get().size());
	}
}

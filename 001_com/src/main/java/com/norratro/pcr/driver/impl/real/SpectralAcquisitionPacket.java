package com.norratro.pcr.driver.impl.real;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.logging.Logger;

import org.tornetro.util.GeneralUtils;

/**
 * Packet type received from hardware
 */
public class SpectralAcquisitionPacket
{
	private static final Logger logger = GeneralUtils.logger(SpectralAcquisitionPacket.class);
	
	double time;
	double temp;
	double setpoint;
	int acquisitionID;
	int wellID;
	int stage;
	double[] spectrum;
	boolean done;
	boolean ramp;
	private double timeEnd;
	private double timeStart;
	boolean lightCal;
	boolean hotpixelCalibration;
	boolean lightScan;
	boolean darkCal;
	double exposureTime;
	double tempA;
	double tempB;
	boolean partOfOversample;
	boolean saturated;
	boolean autoExposure;
	boolean laser;
	boolean noExcitation;
	boolean testPattern;
	boolean darkModulo;
	
	/**
	 * Reads one acquisition in the current layout; the fields must be read in this exact order.
	 * Unlike unmarshalFromV5 it has no leading time and temperature ints and does decode the
	 * darkModulo flag.
	 */
	public static SpectralAcquisitionPacket unmarshal(ByteBuffer bb)
	{
		SpectralAcquisitionPacket r = new SpectralAcquisitionPacket();

		int i__Setpoint = bb.getInt();
		r.setpoint = Real32Driver.bentigradeToCelsius(i__Setpoint);
		int i__TimeStart = bb.getInt();
		r.timeStart = Real32Driver.instrumentTimeToSeconds(i__TimeStart);
		int i__TimeEnd = bb.getInt();
		r.timeEnd = Real32Driver.instrumentTimeToSeconds(i__TimeEnd);
		long i__TACount = bb.getLong();
		long i__TBCount = bb.getLong();
		int i__TDivisor = bb.getInt();
		int i__ID = bb.getInt();
		r.acquisitionID = i__ID;
		int i__Stage = bb.getInt();
		r.stage = i__Stage;
		int i__Well = bb.getInt();
		r.wellID = i__Well;
		int i__SpectralFlags = bb.getInt();
		
		// Flag bits 0x10, 0x400, 0x2000 and 0x4000 are not decoded here.
		r.done = (i__SpectralFlags & 0x1) != 0;
		r.lightCal = (i__SpectralFlags & 0x2) != 0;
		r.darkCal = (i__SpectralFlags & 0x4) != 0;
		r.ramp = (i__SpectralFlags & 0x8) != 0;
		r.partOfOversample = (i__SpectralFlags & 0x20) != 0;
		r.saturated = (i__SpectralFlags & 0x40) != 0;
		r.hotpixelCalibration = (i__SpectralFlags & 0x80) != 0;
		r.lightScan = (i__SpectralFlags & 0x100) != 0;
		r.autoExposure = (i__SpectralFlags & 0x200) != 0;
		r.laser = (i__SpectralFlags & 0x800) != 0;
		r.noExcitation = (i__SpectralFlags & 0x1000) != 0;
		r.testPattern = (i__SpectralFlags & 0x8000) != 0;
		r.darkModulo = (i__SpectralFlags & 0x10000) != 0;
		
		// Derived from the hardware timestamps: start 10.0 s and end 10.2 s give an exposure time
		// of 0.2 s.
		r.exposureTime = r.timeEnd - r.timeStart;

		int specDataLen = spectrumLength(bb);  // Spectral data length

		r.spectrum = new double[specDataLen];

		for (int ii = 0; ii < r.spectrum.length; ii++)
		{
			// Each spectrum value is a signed 16-bit sample widened to double.
			r.spectrum[ii] = bb.getShort();
		}
		
		// Temperatures are transmitted as fixed point values with 5 decimal places
		double tA = (double) i__TACount / i__TDivisor / 100000;
		double tB = (double) i__TBCount / i__TDivisor / 100000;
		
		// A zero divisor produces infinity or NaN above. It is replaced by the setpoint for
		// every well.
		if (i__TDivisor == 0)
		{
			logger.warning("Got 0 temperature count - no readings during acquisition - using setpoint " + r.setpoint + " instead. " + i__TACount + ", " + i__TBCount);
			tA = r.setpoint;
			tB = r.setpoint;
		}
		r.temp = (tA + tB)/2;
		r.tempA = tA;
		r.tempB = tB;
		// The acquisition time is the midpoint of start and end.
		r.time = (r.timeStart + r.timeEnd) / 2;

		return r;
	}
	
	/**
	 * Column order must stay in step with header(). darkModulo is not written.
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder("" + time + "\t" + temp + "\t" + setpoint + "\t" + acquisitionID + "\t" + wellID + "\t" + stage);
		for (double val : spectrum)
		{
			sb.append( "\t" + val);
		}
		
		sb.append("\t" + done + "\t" + ramp + "\t" + timeEnd + "\t" + timeStart + "\t" + lightCal + "\t" + hotpixelCalibration
				+ "\t" + lightScan + "\t" + darkCal + "\t" + exposureTime + "\t" + tempA + "\t" + tempB + "\t" + partOfOversample + "\t" + saturated + "\t" + autoExposure
				+ "\t" + laser + "\t" + noExcitation + "\t" + testPattern);
		
		return sb.toString();
	}
	
	/**
	 * Emits one numbered column per spectrum value, so it matches only rows whose spectrum has the
	 * same length.
	 */
	public String header()
	{
		StringBuilder sb = new StringBuilder("time\ttemp\tsetpoint\tacquisitionID\twellID\tstage");
		int ix=0;
		for (double val : spectrum)
		{
			sb.append("\t" + ix);
			ix++;
		}
		sb.append("\tdone\tramp\ttimeEnd\ttimeStart\tlightCal\thotpixelCalibration"
				+ "\tlightScan\tdarkCal\texposureTime\ttempA\ttempB\tpartOfOversample\tsaturated\tautoExposure"
				+ "\tlaser\tnoExcitation\ttestPattern");
		return sb.toString();
	}

	/**
	 * Older layout with leading time and temperature fields. Both are overwritten at the end by
	 * the midpoint time and the averaged temperature counts.
	 */
	public static SpectralAcquisitionPacket unmarshalFromV5(ByteBuffer bb)
	{
		SpectralAcquisitionPacket r = new SpectralAcquisitionPacket();
		
		int i__Time = bb.getInt();
		r.time = Real32Driver.instrumentTimeToSeconds(i__Time);
		int i__Temp = bb.getInt();
		r.temp = Real32Driver.bentigradeToCelsius(i__Temp);
		int i__Setpoint = bb.getInt();
		r.setpoint = Real32Driver.bentigradeToCelsius(i__Setpoint);
		int i__TimeStart = bb.getInt();
		r.timeStart = Real32Driver.instrumentTimeToSeconds(i__TimeStart);
		int i__TimeEnd = bb.getInt();
		r.timeEnd = Real32Driver.instrumentTimeToSeconds(i__TimeEnd);
		long i__TACount = bb.getLong();
		long i__TBCount = bb.getLong();
		int i__TDivisor = bb.getInt();
		int i__ID = bb.getInt();
		r.acquisitionID = i__ID;
		int i__Stage = bb.getInt();
		r.stage = i__Stage;
		int i__Well = bb.getInt();
		r.wellID = i__Well;
		int i__SpectralFlags = bb.getInt();
		
		r.done = (i__SpectralFlags & 0x1) != 0;
		r.lightCal = (i__SpectralFlags & 0x2) != 0;
		r.darkCal = (i__SpectralFlags & 0x4) != 0;
		r.ramp = (i__SpectralFlags & 0x8) != 0;
		r.partOfOversample = (i__SpectralFlags & 0x20) != 0;
		r.saturated = (i__SpectralFlags & 0x40) != 0;
		r.hotpixelCalibration = (i__SpectralFlags & 0x80) != 0;
		r.lightScan = (i__SpectralFlags & 0x100) != 0;
		r.autoExposure = (i__SpectralFlags & 0x200) != 0;
		r.laser = (i__SpectralFlags & 0x800) != 0;
		r.noExcitation = (i__SpectralFlags & 0x1000) != 0;
		r.testPattern = (i__SpectralFlags & 0x8000) != 0;
		
		r.exposureTime = r.timeEnd - r.timeStart;
		
		int specDataLen = spectrumLength(bb);  // Spectral data length
		
		r.spectrum = new double[specDataLen];
		
		for (int ii = 0; ii < r.spectrum.length; ii++)
		{
			r.spectrum[ii] = bb.getShort();
		}
		
		// Temperatures are transmitted as fixed point values with 5 decimal places
		double tA = (double) i__TACount / i__TDivisor / 100000;
		double tB = (double) i__TBCount / i__TDivisor / 100000;
		
		if (i__TDivisor == 0)
		{
			logger.warning("Got 0 temperature count - no readings during acquisition - using setpoint " + r.setpoint + " instead. " + i__TACount + ", " + i__TBCount);
			tA = r.setpoint;
			tB = r.setpoint;
		}
		r.temp = (tA + tB)/2;
		r.tempA = tA;
		r.tempB = tB;
		r.time = (r.timeStart + r.timeEnd) / 2;
		
		return r;
	}


	/**
	 * Rejects a negative length or one larger than the remaining 2-byte samples, so the array
	 * allocation cannot exceed what the buffer holds.
	 */
	private static int spectrumLength(ByteBuffer bb)
	{
		int len = bb.getInt();
		if (len < 0 || len > bb.remaining() / 2)
		{
			throw new BufferUnderflowException();
		}
		return len;
	}

	public boolean done()
	{
		return done;
	}

	public boolean saturated()
	{
		return saturated;
	}

	/**
	 * Returns the internal array, so callers share and can change it.
	 */
	public double[] spectrum()
	{
		return spectrum;
	}

	public int wellID()
	{
		return wellID;
	}

	/**
	 * Hardware timestamp in seconds of beginning of acquisition
	 */
	public double getTimeStart()
	{
		return timeStart;
	}

	/**
	 * Hardware timestamp in seconds of end of acquisition
	 */
	public double getTimeEnd()
	{
		return timeEnd;
	}

	/**
	 * Whether this acquisition is for a calibration on the "light" calibration plate
	 */
	public boolean lightCalibration()
	{
		return lightCal;
	}
	
	/**
	 * Whether this acquisition is for a hot pixel calibration
	 */
	public boolean hotpixelCalibration()
	{
		return hotpixelCalibration;
	}
	
	/**
	 * Whether this acquisition is a light scan
	 */
	public boolean lightScan()
	{
		return lightScan;
	}
	
	/**
	 * Whether this acquisition is for a calibration on the "dark" position of the calibration plate
	 */
	public boolean darkCalibration()
	{
		return darkCal;
	}

	/**
	 * Whether this acquisition is for a "laser" calibration
	 */
	public boolean laser()
	{
		return laser;
	}

	/**
	 * Whether this acquisition is for a "no-excitation" calibration
	 */
	public boolean noExcitation()
	{
		return noExcitation;
	}

	/**
	 * Whether this acquisition is for a "test pattern"
	 */
	public boolean testPattern()
	{
		return testPattern;
	}

	/**
	 * @param from1 first packet, supplying all values other than the second part of the spectrum
	 * @param from2 second packet, supplying the second part of the spectrum
	 * @return combination of the original packets, with the spectrum of the second appended to that of the first
	 */
	public static SpectralAcquisitionPacket combine(SpectralAcquisitionPacket from1, SpectralAcquisitionPacket from2)
	{
		SpectralAcquisitionPacket r = new SpectralAcquisitionPacket();
		r.time = from1.time;
		r.temp = from1.temp;
		r.setpoint = from1.setpoint;
		r.acquisitionID = from1.acquisitionID;
		r.wellID = from1.wellID;
		r.stage = from1.stage;
		
		double[] newSpectrum = new double[from1.spectrum.length + from2.spectrum.length];
		for (int ii=0; ii<from1.spectrum.length; ii++)
		{
			newSpectrum[ii] = from1.spectrum[ii];
		}
		
		for (int jj=0; jj<from2.spectrum.length; jj++)
		{
			newSpectrum[jj + from1.spectrum.length] = from2.spectrum[jj];
		}
		r.spectrum = newSpectrum;
		
		r.done = from1.done;
		r.ramp = from1.ramp;
		r.timeEnd = from1.timeEnd;
		r.timeStart = from1.timeStart;
		r.lightCal = from1.lightCal;
		r.hotpixelCalibration = from1.hotpixelCalibration;
		r.lightScan = from1.lightScan;
		r.darkCal = from1.darkCal;
		r.exposureTime = from1.exposureTime;
		r.tempA = from1.tempA;
		r.tempB = from1.tempB;
		r.partOfOversample = from1.partOfOversample;
		r.saturated = from1.saturated;
		r.autoExposure = from1.autoExposure;
		r.laser = from1.laser;
		r.noExcitation = from1.noExcitation;
		r.testPattern = from1.testPattern;
		
		return r;
	}
}

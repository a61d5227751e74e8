package com.norratro.pcr.acquisition.fso.impl;

import com.norratro.fso.SpectralWavelengths;
import com.norratro.fso.impl.MPDFSpectralWavelengths;
import com.norratro.fso.impl.RGBSpectralWavelengths;
import com.norratro.pcr.acquisition.AcquisitionsChannel;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.collection.CList;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Immutable;
import org.tornetro.view.info.Named;

/**
 * Represents a Full Spectrum channel for deciding what part of a full spectrum to use 
 * when the full spectrum is to be reduced to a single number.
 * 
 */
public class FSOChannel extends BeanDefault implements Immutable, Named, AcquisitionsChannel
{
	/**
	 * Format for channel names
	 */
	private static final DecimalFormat format = new DecimalFormat("0");
	/**
	 * One decimal place for wavelengths in the RGB channel names.
	 */
	private static final DecimalFormat nmFormat = new DecimalFormat("0.0");

	/**
	 * User displayable name of this channel
	 */
	private final Prop<String> name;

	/**
	 * Minimum spectrum in channel
	 */
	private final int minSpectrum;

	/**
	 * Maximum spectrum in channel
	 */
	private final int maxSpectrum;
	
	@Override
	public boolean equals(Object o)
	{
		// Equality and hashCode use the name's current value and both bounds, so the name property
		// must not change while the channel is held in a hash collection.
		if (!(o instanceof FSOChannel))
		{
			return false;
		}
		FSOChannel channel = (FSOChannel) o;
		return (name().get().equals(channel.name().get())
				&& this.minSpectrum() == channel.minSpectrum()
				&& this.maxSpectrum() == channel.maxSpectrum());
	}

	@Override
	public int hashCode()
	{
		return name().get().hashCode() + 19 * minSpectrum() + 31 * maxSpectrum();
	}

	/**
	 * @param name name for this channel
	 * @param minSpectrum min spectrum in channel (inclusive)
	 * @param maxSpectrum max spectrum in channel (inclusive)
	 */
	public FSOChannel(String name, int minSpectrum, int maxSpectrum)
	{
		this.name = create("name", name);
		this.minSpectrum = minSpectrum;
		this.maxSpectrum = maxSpectrum;
	}
	
	/**
	 * Build channels spanning a spectrum.
	 * <p>
	 * Will stop when no more channels will fit.
	 * <p>
	 * If the wavelengths are actually an RGB device, then a unique set of three channels 
	 * will be returned.  This is better than providing no channels, as if channels were required 
	 * then this situation would be unhandled.  
	 * 
	 * @param wavelengths spectral wavelengths, to find out how many spectral readings are present
	 * @param spectraPerChannel number of spectral readings in a channel; can not be 0 or negative
	 * @return new instance of {@link List}
	 */
	public static List<FSOChannel> buildChannels(SpectralWavelengths wavelengths,
			int spectraPerChannel)
	{
		// RGB devices always get exactly three single-reading channels, 0, 1 and 2, whatever
		// spectraPerChannel is.
		if (wavelengths instanceof RGBSpectralWavelengths)
		{
			// Simply return channels for each color
			List<FSOChannel> result = new ArrayList<FSOChannel>();
			result.add(new FSOChannel("Red (" + nmFormat.format(
					wavelengths.indexToWavelength(0)) + "nm)", 0, 0));
			result.add(new FSOChannel("Green (" + nmFormat.format(
					wavelengths.indexToWavelength(1)) + "nm)", 1, 1));
			result.add(new FSOChannel("Blue (" + nmFormat.format(
					wavelengths.indexToWavelength(2)) + "nm)", 2, 2));
			return result;
		}
		else if (wavelengths instanceof MPDFSpectralWavelengths) {
			int counter = 0;
			MPDFSpectralWavelengths mpdfWavelengths = (MPDFSpectralWavelengths)wavelengths;
			System.out.println("Using MPDFSpectralWavelengths, " + mpdfWavelengths.size() + " channels");
			List<FSOChannel> result = new ArrayList<FSOChannel>();
			// Each named channel covers one reading, numbered in the order of the names.
			for (String channelName : mpdfWavelengths.channelNames().get()) {
				result.add(new FSOChannel(channelName, counter, counter));
				counter++;
			}
			
			return result;
		}
		else
		{
			List<FSOChannel> result = new ArrayList<FSOChannel>();
			int channelIndex = 0;
			// Channels cover whole blocks only; with 10 readings and 3 per channel this gives 0-2,
			// 3-5 and 6-8, dropping reading 9. If spectraPerChannel is 0 or negative, the loop
			// never ends.
			for (int minSpec = 0, maxSpec = minSpec + spectraPerChannel - 1;
					maxSpec < wavelengths.size(); minSpec += spectraPerChannel, maxSpec += spectraPerChannel, channelIndex++)
			{
				// Channel names are numbered from 1.
				String name = (channelIndex + 1) + ", "
						+ format.format(wavelengths.indexToWavelength(minSpec)) + " - "
						+ format.format(wavelengths.indexToWavelength(maxSpec)) + "nm";
				
				result.add(new FSOChannel(name, minSpec, maxSpec));
			}
			return result;
		}
	}

	/**
	 * @return name field
	 */
	@Override
	public Prop<String> name()
	{
		return name;
	}
	

	/**
	 * @return min spectrum
	 */
	public int minSpectrum()
	{
		return minSpectrum;
	}

	/**
	 * @return max spectrum
	 */
	public int maxSpectrum()
	{
		return maxSpectrum;
	}

	@Override
	public double extract(double[] spectrum)
	{
		if (spectrum.length==0) {
			return 0;
		}
		double sum = 0;
		int count = 0;
		// Bounds are clamped into the array, so a channel past the end averages only the last
		// reading, e.g. 5-7 on a 4-long spectrum uses reading 3.
		int min = Math.min(Math.max(0, minSpectrum), spectrum.length-1);
		// max is never below min, so the loop reads at least one value and count is at least 1
		// here.
		int max = Math.min(Math.max(min,maxSpectrum), spectrum.length-1);
		for (int i = min; i <= max; i++)
		{
			sum += spectrum[i];
			count++;
		}
		if (count == 0) {
			return 0;
		}
		return sum/count;
	}

	@Override
	public String toString()
	{
		return name().get();
	}
}

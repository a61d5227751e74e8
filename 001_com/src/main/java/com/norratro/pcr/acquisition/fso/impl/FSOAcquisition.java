/*
 * Holds one spectral reading: time, temperature, setpoint, a saturation flag and per-channel
 * intensities stored as floats. Double channel values are narrowed to float when stored and
 * widened back when read, so they keep only float precision. withChannels and scaleIntensity
 * return new instances, while both flatFieldCorrect overloads and matrixCorrect overwrite the
 * channel array in place. output and input write and read one fixed binary layout, so the two must
 * change together.
 */
package com.norratro.pcr.acquisition.fso.impl;

import Jama.Matrix;

import com.norratro.pcr.acquisition.SpectralAcquisition;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * One FSO acquisition
 * 
 *
 */
public class FSOAcquisition implements SpectralAcquisition {

	/**
	 * The reference is final, but the array contents are overwritten by the correction methods.
	 */
	private final float[] channels;
	private final double time;
	private final double temp;
	private final double setpoint;
	private final boolean saturated;

	public FSOAcquisition(double time, double temp, double setpoint, double[] channels) {
		this(time, temp, setpoint, channels, false);
	}
	
	public FSOAcquisition(double time, double temp, double setpoint, double[] channels, boolean saturated) {
		this.channels = toFloatArray(channels);
		this.time = time;
		this.temp = temp;
		this.setpoint = setpoint;
		this.saturated = saturated;
	}
	
	/**
	 * Each value is rounded to the nearest float, so for example 0.1 is stored as a float close to
	 * it rather than the exact double.
	 */
	private static final float[] toFloatArray(double[] arr) {
		float[] f = new float[arr.length];
		for (int i = 0; i < arr.length; i++) {
			f[i] = (float) arr[i];
		}
		return f;
	}

	private static final double[] toDoubleArray(float[] arr) {
		double[] d = new double[arr.length];
		for (int i = 0; i < arr.length; i++) {
			d[i] = arr[i];
		}
		return d;
	}
	/**
	 * Create with setpoint same as temp
	 * 
	 * @param time
	 * @param temp
	 * @param channels
	 */
	public FSOAcquisition(double time, double temp, double[] channels) {
		this(time, temp, temp, channels);
	}

	/**
	 * Time, temperature, setpoint and saturation are carried over unchanged; only the channels are
	 * replaced, after conversion to float.
	 */
	public FSOAcquisition withChannels(double[] channels) {
		return new FSOAcquisition(this.getTime(), this.getTemp(), this.getSetpoint(),
								  channels, this.getSaturated());
	}

	/**
	 * Create from float array of channels
	 * 
	 * @param time
	 * @param temp
	 * @param setpoint
	 * @param channels
	 * @param saturated
	 */
	public FSOAcquisition(double time, double temp, double setpoint, float[] channels, boolean saturated) {
		// The given array is stored without copying, so in-place corrections on this acquisition
		// also change that array.
		this.channels = channels;
		this.time = time;
		this.temp = temp;
		this.setpoint = setpoint;
		this.saturated = saturated;
	}
	
	/**
	 * The factor is narrowed to float before multiplying; e.g. factor 2 turns channels [1.5, 3]
	 * into [3, 6] in a new acquisition, leaving this one unchanged.
	 */
	public FSOAcquisition scaleIntensity(double factor) {
		float floatFactor = (float) factor;
		float[] newChannels = new float[channels.length];
		for (int i = 0; i < channels.length; i++) newChannels[i] = channels[i] * floatFactor;
		return new FSOAcquisition(this.time, this.temp, this.setpoint, newChannels, this.saturated);
	}

	@Override
	public double[] getChannels() {
		// A fresh double array is built on each call, so changing the result does not alter the
		// stored channels.
		return toDoubleArray(channels);
	}

	public void flatFieldCorrect(float factor) {
		for (int i = 0; i < channels.length; i++) {
			System.out.print(channels[i] + " * " + factor);
			channels[i] = channels[i] * factor;
			System.out.println(" = " + channels[i]);
		}
	}

	/**
	 * A single factor scales every channel, and a list as long as the channels scales each one by
	 * its own factor: [2] on [1, 3] gives [2, 6], and [2, 0.5] gives [2, 1.5]. Any other list size
	 * leaves the channels unchanged and only prints a message.
	 */
	public void flatFieldCorrect(List<Float> factor) {
		if (factor.size() == 1) {
			float c = (float) factor.get(0).floatValue();
			for (int i = 0; i < channels.length; i++) {
				channels[i] = channels[i] * (float) c;
			}
		} else if (factor.size() == channels.length) {
			for (int i = 0; i < channels.length; i++) {
				channels[i] = channels[i] * (float) factor.get(i).floatValue();
			}
		} else {
			System.out.println("Error in flatFieldCorrect : number of correction factors (" + factor.size() + ") is neither 1 nor equal to the number of channels (" + channels.length + ").");
		}
	}

	/**
	 * Channels form a 1×n row vector that is multiplied by the n×n matrix, so new channel i is the
	 * sum over j of channel j times m(j, i); e.g. the 2×2 matrix with rows [0, 1] and [1, 0] swaps
	 * two channels.
	 */
	public void matrixCorrect(Matrix m) {
		if (channels.length == m.getColumnDimension() && channels.length == m.getRowDimension()) {
			Matrix v = new Matrix(1, channels.length);
			for (int i = 0; i < channels.length; i++) {
				v.set(0, i, (double) channels[i]);
			}
			Matrix r = v.times(m);
			for (int i = 0; i < channels.length; i++) {
				System.out.print(channels[i] + " -> ");
				channels[i] = (float) r.get(0, i);
				System.out.print(channels[i] + ", ");
			}
			System.out.println();
		} else {
			throw new IllegalArgumentException("Matrix " + m + " cannot be applied to " + channels.length + " channels");
		}
	}

	@Override
	public double getTime() {
		return time;
	}

	@Override
	public double getTemp() {
		return temp;
	}

	@Override
	public double getSetpoint() {
		return setpoint;
	}

	@Override
	public boolean getSaturated() {
		return saturated;
	}

	/**
	 * Layout: time, temp and setpoint as doubles, the saturated flag, the channel count as an int,
	 * then that many floats.
	 */
	public synchronized void output(DataOutputStream stream) throws IOException {
		stream.writeDouble(time);
		stream.writeDouble(temp);
		stream.writeDouble(setpoint);
		stream.writeBoolean(saturated);
		stream.writeInt(channels.length);
		for (float c : channels) stream.writeFloat((float) c);
		stream.flush();
	}

	/**
	 * Fields are read in the same order that output writes them; floats widen to double here and
	 * narrow back exactly in the constructor.
	 */
	public static synchronized FSOAcquisition input(DataInputStream stream) throws IOException {
		double time = stream.readDouble();
		double temp = stream.readDouble();
		double setpoint = stream.readDouble();
		boolean saturated = stream.readBoolean();
		int chanCount = stream.readInt();
		double[] channels = new double[chanCount];
		for (int i = 0; i < chanCount; i++) {
			channels[i] = stream.readFloat();
		}
		return new FSOAcquisition(time, temp, setpoint, channels, saturated);
	}

	@Override
	public String toString() {
		return "FSOAcq. time " + time + ", temp " + temp + ", setpoint " + setpoint + ", saturated? " + saturated + " channels " + Arrays.toString(channels);
	}
}

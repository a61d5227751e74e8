/*
 * Pairs a run's acquisitions with its temperatures; ProjectAsPlaybackFileLoader builds one from
 * duplicated run data and hands it to the Real32 driver.
 */
package com.norratro.pcr.driver.impl.real;

import com.norratro.pcr.acquisition.fso.impl.FSOAcquisitions;
import com.norratro.pcr.temperature.Temperatures;

/**
 * Collected data for playback on a run
 *
 */
public class PlaybackData {
	private final FSOAcquisitions acquisitions;
	private final Temperatures temperatures;
	
	public PlaybackData(FSOAcquisitions acquisitions, Temperatures temperatures) {
		this.acquisitions = acquisitions;
		this.temperatures = temperatures;
	}

	public FSOAcquisitions getAcquisitions() {
		return acquisitions;
	}

	public Temperatures getTemperatures() {
		return temperatures;
	}
	
}

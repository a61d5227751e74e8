/*
 * Derives the graph's scatter series from a DiagnosticsStore property as a calculated list that is
 * bound to that property. Each recalculation reads the store's readings once and turns them into
 * three line series. Series 0 is the global setpoint, and series 1 and 2 are the actual
 * switch-mode temperatures of the two Peltier channels. Each point pairs a reading's time with one
 * value from that reading.
 */
package com.norratro.pcr.driver.real32.diagnostics.view;

import com.norratro.pcr.driver.real32.diagnostics.ChannelIndex;
import com.norratro.pcr.driver.real32.diagnostics.DiagnosticsReading;
import com.norratro.pcr.driver.real32.diagnostics.DiagnosticsStore;
import com.norratro.pcr.driver.real32.diagnostics.GlobalChannelDataIndex;
import com.norratro.pcr.driver.real32.diagnostics.SwitchModeChannelDataIndex;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import org.tornetro.collection.CList;
import org.tornetro.graph.scatter.ScatterData;
import org.tornetro.graph.scatter.ScatterDataDefault;
import org.tornetro.properties.Prop;
import org.tornetro.system.Props;
import org.tornetro.util.NoInstanceAvailableException;
import org.tornetro.util.Source;
import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

public class DiagnosticsStoreToSeriesCalculation {

	/**
	 * The returned property recomputes its list from the current store value; the ids given here
	 * are what the view's tooltip transformer keys on.
	 */
	public static Prop<CList<ScatterData>> calculationOn(
			final Prop<DiagnosticsStore> store) {

		// Create the property in which to store data and associate it with
		// model
		Prop<CList<ScatterData>> data = Props.calculatedListOn(
				ScatterData.class, "diagnosticsStoreScatterData", store)
				// The calculation
				.returning(new Source<List<ScatterData>>() {
					@Override
					public List<ScatterData> get() throws NoInstanceAvailableException {

						CList<DiagnosticsReading> rawList;
						// The capacity of 1 is only a starting size; three series are added
						// whenever a store is present.
						List<ScatterData> list = new ArrayList<ScatterData>(1);
						DiagnosticsStore theStore = store.get();
						// With no store, the result is an empty list rather than an exception.
						if (theStore == null) {
							return list;
						}
						rawList = theStore.readings().get();

						// Id 0, drawn in red, is the setpoint curve.
						list.add(ScatterDataDefault.line(0,
								curveFromChannel(rawList, GlobalChannelDataIndex.SETPOINT),
								Color.red));

						// Id 1, also drawn in red, is the actual temperature of Peltier A.
						list.add(ScatterDataDefault.line(
								1,
								curveFromChannel(rawList, ChannelIndex.PELTIER_A,
										SwitchModeChannelDataIndex.T_ACTUAL),
								Color.red));
						// Id 2, drawn in blue, is the actual temperature of Peltier B.
						list.add(ScatterDataDefault.line(
								2,
								curveFromChannel(rawList, ChannelIndex.PELTIER_B,
										SwitchModeChannelDataIndex.T_ACTUAL),
								Color.blue));

						return list;
					}
				});

		return data;
	}

	/**
	 * Builds one point per reading, in list order, from the reading's time and the given channel's
	 * switch-mode value; an empty list gives an empty curve.
	 */
	public static List<Vec> curveFromChannel(
			List<DiagnosticsReading> rawList, ChannelIndex channel, SwitchModeChannelDataIndex switchModeData) {

		// One point per reading: time against the channel value
		List<Vec> list = new ArrayList<Vec>(rawList.size());
		for (DiagnosticsReading reading : rawList) {
			list.add(Vecs.xy(reading.time(), reading.switchModeReading(channel, switchModeData)));
		}
		return list;
	}

	/**
	 * Works as the channel overload does, but takes the global value for each reading instead of a
	 * per-channel one.
	 */
	public static List<Vec> curveFromChannel(
			List<DiagnosticsReading> rawList, GlobalChannelDataIndex globalIndex) {

		// One point per reading: time against the global value
		List<Vec> list = new ArrayList<Vec>(rawList.size());
		for (DiagnosticsReading reading : rawList) {
			list.add(Vecs.xy(reading.time(), reading.globalReading(globalIndex)));
		}
		return list;
	}
}

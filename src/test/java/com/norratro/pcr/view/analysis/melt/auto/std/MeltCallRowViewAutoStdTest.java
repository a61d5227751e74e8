package com.norratro.pcr.view.analysis.melt.auto.std;

import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.tornetro.collection.impl.CListDefault;
import org.tornetro.graph.threshold.HThreshold;
import org.tornetro.graph.threshold.impl.HThresholdDefault;
import org.tornetro.system.Props;
import org.tornetro.vector.Vec;

import com.norratro.pcr.analysis.melt.auto.std.DetailedMeltPeak;
import com.norratro.pcr.analysis.melt.auto.std.MeltCallAutoStd;

class MeltCallRowViewAutoStdTest
{
	/** Two peak areas added after the analysis ran: its call has no thresholded peaks yet, and the dividers give one range */
	@Test
	void peakAreaColumnsBeyondTheDividersAreEmpty()
	{
		MeltCallRowViewAutoStd view = new MeltCallRowViewAutoStd(
				Props.editableList(HThreshold.class, "thresholds", new CListDefault<HThreshold>(Arrays.<HThreshold>asList(
						new HThresholdDefault("A", 70, 80, 0.5), new HThresholdDefault("B", 80, 90, 0.5)))),
				Props.editableList(Double.class, "dividers", new CListDefault<Double>(Arrays.asList(
						Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY))));
		// An empty call: every list is empty and every number is 0.
		MeltCallAutoStd call = new MeltCallAutoStd(Collections.<Vec>emptyList(), Collections.<Vec>emptyList(),
				Collections.<Vec>emptyList(), Collections.<DetailedMeltPeak>emptyList(), 0, 0, 0, 0, 0,
				new HashMap<>(), Collections.<DetailedMeltPeak>emptyList(), Collections.<HThreshold>emptyList());
		// the last column is of area B, for which the dividers hold no range
		assertNull(view.getColumn(call, view.getColumnCount() - 1));
	}
}

/*
 * Checks that ScatterGraphDataMapDefault.iterable flattens a map of series lists into one run of
 * series, here giving only the line stored under key 0.
 */
package org.tornetro.graph.generic.scatter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.tornetro.vector.Vecs;

class ScatterGraphDataMapDefaultTest
{
	@Test
	void iterationSkipsAnEmptyLastList()
	{
		ScatterData<Integer> line = ScatterDataDefault.line(0, Arrays.asList(Vecs.xy(1, 2), Vecs.xy(3, 4)), Color.red);
		TreeMap<Integer, List<ScatterData<Integer>>> map = new TreeMap<Integer, List<ScatterData<Integer>>>();
		map.put(0, Arrays.asList(line));
		// An empty list under the last key must end the iteration cleanly, with no extra element
		// and no failure.
		map.put(1, Collections.<ScatterData<Integer>>emptyList());
		List<ScatterData<Integer>> seen = new ArrayList<ScatterData<Integer>>();
		for (ScatterData<Integer> sd : ScatterGraphDataMapDefault.iterable(map))
		{
			seen.add(sd);
		}
		assertEquals(Arrays.asList(line), seen);
	}
}

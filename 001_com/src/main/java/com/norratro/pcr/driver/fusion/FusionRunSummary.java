/*
 * Combines the summaries of several runs into one DeviceSummary. Each property is a calculated
 * Prop built once in the constructor. Its calculation walks the shared runs list, reads each run's
 * current summary, and reduces one value across the runs by maximum, minimum, average, sum or, for
 * the name, joining. Every calculation declares all runs as its change sources. The accessors only
 * hand out these props, and the FHA method passes this object to the shared helper.
 */
package com.norratro.pcr.driver.fusion;

import com.norratro.pcr.device.DeviceSummary;
import com.norratro.pcr.device.impl.DeviceSummaryFHA;
import com.norratro.pcr.device.run.Run;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.calculation.Calculation;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Changeable;
import org.tornetro.system.Props;
import org.tornetro.transformer.PathStep;

class FusionRunSummary extends BeanDefault implements DeviceSummary {
	
	private final Prop<String> name;
	private final Prop<Double> initialTemperature;
	private final Prop<Double> maximumHeatingRate;
	private final Prop<Double> maximumCoolingRate;
	private final Prop<Integer> wellCount;
	private final Prop<Double> minimumHighCycleTime;
	private final Prop<Double> minimumLowCycleTime;
	private final Prop<Double> minimumCycleTotalTime;
	private final Prop<Double> minimumHoldTemperature;
	private final Prop<Double> maximumHoldTemperature;
	private final Prop<Double> minimumHoldTime;
	private final Prop<Double> minimumCyclingHoldTime;
	private final Prop<Double> maximumHoldTime;
	private final Prop<Double> minimumMidCycleTime;
	
	/** See {@link DeviceSummaryFHA} */
	private final Prop<Double> fhaMinimumNonAcquisitionHold;
	
	/** See {@link DeviceSummaryFHA} */
	private final Prop<Double> fhaMinimumTotalHold;
	
	/** See {@link DeviceSummaryFHA} */
	private final Prop<Double> fhaPreAcquisitionHoldFactor;
	
	/** See {@link DeviceSummaryFHA} */
	private final Prop<Double> fhaPreAcquisitionHoldMaximum;
	
	/**
	 * Delegates to the static DeviceSummaryFHA helper with this object, so the helper reads
	 * whatever it needs from the fused props here rather than from any single run.
	 */
	@Override
	public double fhaAcquisitionsSecondsFromHoldTime(Double totalHoldTime) {
		return DeviceSummaryFHA.fhaAcquisitionsSecondsFromHoldTime(this, totalHoldTime);
	}

	/**
	 * Builds a prop holding the largest value that the path step t extracts from each run's
	 * summary; for example, maximumHeatingRate values 3.0 and 4.5 yield 4.5.
	 */
	private static Prop<Double> max(String name, final List<Run> runs, final PathStep<DeviceSummary, Double> t) {
		return Props.calculated(Double.class, name, new Calculation<Double>() {
			@Override
			public Set<? extends Changeable> getSources() {
				// Built fresh from the captured runs list on each call rather than cached.
				Set<Changeable> changeables = new HashSet<Changeable>();
				changeables.addAll(runs);
				return changeables;
			}

			@Override
			public Double calculate() {
				// Starting at negative infinity lets the first run's value win; with no runs the
				// result stays negative infinity.
				Double maxVal = Double.NEGATIVE_INFINITY;
				for(Run r : runs) {
					// Each run's summary is read when the calculation runs, so the value follows
					// whichever summary the run holds at that moment.
					maxVal = Math.max(maxVal, t.transform(r.summary().get()).get());
				}
				return maxVal;
			}});
	}
	
	/**
	 * Mirror of max that keeps the smallest extracted value; for example, minimumHoldTime values
	 * 10 and 15 yield 10.
	 */
	private static Prop<Double> min(String name, final List<Run> runs, final PathStep<DeviceSummary, Double> t) {
		return Props.calculated(Double.class, name, new Calculation<Double>() {
			@Override
			public Set<? extends Changeable> getSources() {
				Set<Changeable> changeables = new HashSet<Changeable>();
				changeables.addAll(runs);
				return changeables;
			}

			@Override
			public Double calculate() {
				// Positive infinity is returned unchanged when runs is empty.
				Double minVal = Double.POSITIVE_INFINITY;
				for(Run r : runs) {
					minVal = Math.min(minVal, t.transform(r.summary().get()).get());
				}
				return minVal;
			}});
	}
	
	/**
	 * Arithmetic mean of the extracted values; initial temperatures 25 and 30 yield 27.5.
	 */
	private static Prop<Double> avg(String name, final List<Run> runs, final PathStep<DeviceSummary, Double> t) {
		return Props.calculated(Double.class, name, new Calculation<Double>() {
			@Override
			public Set<? extends Changeable> getSources() {
				Set<Changeable> changeables = new HashSet<Changeable>();
				changeables.addAll(runs);
				return changeables;
			}

			@Override
			public Double calculate() {
				Double sumVal = 0.0;
				for(Run r : runs) {
					sumVal += t.transform(r.summary().get()).get();
				}
				// With an empty runs list this is 0.0 / 0, which gives NaN rather than an
				// exception.
				return sumVal / runs.size();
			}});
	}
	
	/**
	 * The runs list is captured by reference in every calculation, not copied, so all props read
	 * the same list. The reduction for each property is fixed here. Rates and the hold-time and
	 * hold-temperature maximums take the max, while cycle times, hold minimums and most FHA values
	 * take the min. Initial temperature is averaged.
	 */
	public FusionRunSummary(final List<Run> runs) {
		name = Props.calculated(String.class, "name", new Calculation<String>() {

			@Override
			public Set<? extends Changeable> getSources() {
				Set<Changeable> changeables = new HashSet<Changeable>();
				changeables.addAll(runs);
				return changeables;
			}

			@Override
			public String calculate() {
				// Joins run names in list order, so runs A and B give "Run Fusion [A , B]" and no
				// runs give "Run Fusion []".
				String calcName = "Run Fusion [";
				Iterator<Run> i = runs.iterator();
				while(i.hasNext()) {
					Run r = i.next();
					calcName += r.summary().get().name().get();
					// The separator goes only between names, never after the last one.
					if(i.hasNext()) {
						calcName += " , ";
					}
				}
						
				calcName += "]";
				return calcName;
			}});
		
		initialTemperature = avg("initialTemperature", runs, toInitialTemperature);
		maximumHeatingRate = max("maximumHeatingRate", runs, toMaximumHeatingRate);
		maximumCoolingRate = max("maximumCoolingRate", runs, toMaximumCoolingRate);
		minimumMidCycleTime = min("minimumMidCycleTime", runs, toMinimumMidCycleTime);
		minimumLowCycleTime = min("minimumLowCycleTime", runs, toMinimumLowCycleTime);
		minimumHighCycleTime = min("minimumHighCycleTime", runs, toMinimumHighCycleTime);
		minimumHoldTime = min("minimumHoldTime", runs, toMinimumHoldTime);
		maximumHoldTime = max("maximumHoldTime", runs, toMaximumHoldTime);
		minimumHoldTemperature = min("minimumHoldTemperature", runs, toMinimumHoldTemperature);
		maximumHoldTemperature = max("maximumHoldTemperature", runs, toMaximumHoldTemperature);
		minimumCyclingHoldTime = min("minimumCyclingHoldTime", runs, toMinimumCyclingHoldTime);
		minimumCycleTotalTime = min("minimumCycleTotalTime", runs, toMinimumCycleTotalTime);
		fhaMinimumNonAcquisitionHold = min("fhaMinimumNonAcquisitionHold", runs, toFhaMinimumNonAcquisitionHold);
		fhaMinimumTotalHold = min("fhaMinimumTotalHold", runs, toFhaMinimumTotalHold);
		fhaPreAcquisitionHoldFactor = min("fhaPreAcquisitionHoldFactor", runs, toFhaPreAcquisitionHoldFactor);
		fhaPreAcquisitionHoldMaximum = max("fhaPreAcquisitionHoldMaximum", runs, toFhaPreAcquisitionHoldMaximum);
		
		// Well counts are added up across runs rather than reduced, so two 96-well runs report
		// 192.
		wellCount = Props.calculated(Integer.class, "wellCount", new Calculation<Integer>() {
			@Override
			public Set<? extends Changeable> getSources() {
				Set<Changeable> changeables = new HashSet<Changeable>();
				changeables.addAll(runs);
				return changeables;
			}

			@Override
			public Integer calculate() {
				Integer wells = 0;
				for(Run r : runs) {
					wells += r.summary().get().wellCount().get();
				}
				return wells;
			}});
	}

	/**
	 * Each accessor returns the single prop instance built in the constructor, so repeated calls
	 * hand out the same object.
	 */
	public Prop<String> name() {
		return name;
	}

	public Prop<Double> initialTemperature() {
		return initialTemperature;
	}

	public Prop<Double> maximumHeatingRate() {
		return maximumHeatingRate;
	}

	public Prop<Double> maximumCoolingRate() {
		return maximumCoolingRate;
	}

	public Prop<Integer> wellCount() {
		return wellCount;
	}

	public Prop<Double> minimumHighCycleTime() {
		return minimumHighCycleTime;
	}

	public Prop<Double> minimumLowCycleTime() {
		return minimumLowCycleTime;
	}

	public Prop<Double> minimumCycleTotalTime() {
		return minimumCycleTotalTime;
	}

	public Prop<Double> minimumHoldTemperature() {
		return minimumHoldTemperature;
	}

	public Prop<Double> maximumHoldTemperature() {
		return maximumHoldTemperature;
	}

	public Prop<Double> minimumHoldTime() {
		return minimumHoldTime;
	}

	public Prop<Double> minimumCyclingHoldTime() {
		return minimumCyclingHoldTime;
	}

	public Prop<Double> maximumHoldTime() {
		return maximumHoldTime;
	}

	public Prop<Double> minimumMidCycleTime() {
		return minimumMidCycleTime;
	}

	public Prop<Double> fhaMinimumNonAcquisitionHold() {
		return fhaMinimumNonAcquisitionHold;
	}

	public Prop<Double> fhaMinimumTotalHold() {
		return fhaMinimumTotalHold;
	}

	public Prop<Double> fhaPreAcquisitionHoldFactor() {
		return fhaPreAcquisitionHoldFactor;
	}

	public Prop<Double> fhaPreAcquisitionHoldMaximum() {
		return fhaPreAcquisitionHoldMaximum;
	}

}

package com.norratro.pcr.analysis;

import java.util.Comparator;

import org.tornetro.bean.Bean;
import org.tornetro.properties.Prop;
import org.tornetro.util.Source;
import org.tornetro.view.info.Described;
import org.tornetro.view.info.Illustrated;
import org.tornetro.view.info.Named;

/**
 * An {@link AnalysisSettingsFactory} is a {@link Source} of {@link AnalysisSettings} which all
 * have the same parameters and are set up in the same way. It contains meta-information about
 * the {@link AnalysisSettings}.
 * <p>
 * An {@link AnalysisSettingsFactory} instance also generates an {@link AnalysisCompatibility Compatibility}
 * for an {@link Experiment}.
 */
public interface AnalysisSettingsFactory extends Bean, Named, Described, Illustrated, Source<AnalysisSettings>, AnalysisCompatibilityPredictor {

	/**
	 * Default sorting mechanism which orders by {@link #priority()}, and secondly by name
	 */
	public static final Comparator<AnalysisSettingsFactory> COMPARATOR = new Comparator<AnalysisSettingsFactory>() {

		// Orders by ascending priority, then by name. A null priority or name throws, so both must
		// be set on every factory.
		@Override
		public int compare(AnalysisSettingsFactory o1, AnalysisSettingsFactory o2) {
			int result1 = o1.priority().get().compareTo(o2.priority().get());
			if (result1 != 0) {
				return result1;
			}
			return o1.name().get().compareTo(o2.name().get());
		}
		
	};
	
	/**
	 * A prioritization; lower numbers indicate
	 * that the {@link AnalysisSettingsFactory} should be placed earlier
	 * in any lists than {@link AnalysisSettingsFactory AnalysisSettingsFactories} with
	 * higher numbers.
	 * @return
	 */
	Prop<Integer> priority();
	
	/**
	 * The {@link AnalysisType} of this factory.
	 * @return
	 */
	Prop<AnalysisType> type();
	
}

package com.norratro.pcr.analysis;

import org.tornetro.bean.Bean;
import org.tornetro.collection.CList;
import org.tornetro.problem.Problem;
import org.tornetro.properties.Prop;
import org.tornetro.transformer.PathStep;
import org.tornetro.view.info.Created;
import org.tornetro.view.info.Described;
import org.tornetro.view.info.Illustrated;
import org.tornetro.view.info.Named;

/**
 * Results of an analysis of qPCR data.
 * <p>
 * There is a finite amount to which these results can be described in generic terms,
 * so this interface is correspondingly fairly sparse. It gives access to the state,
 * progress, problems and settings of the analysis. Other subclasses may provide
 * access to other result data.
 * <p>
 * In order to work, Analysis also implements {@link Bean}.
 */
public interface Analysis extends Illustrated, Named, Described, Bean, Created {
	
	/**
	 * Path step from an analysis to its problems list, for building property paths that follow
	 * whichever analysis is current.
	 */
	public static final PathStep<Analysis, CList<Problem>> toProblems = new PathStep<Analysis, CList<Problem>>() {

		@Override
		public Prop<CList<Problem>> transform(Analysis from) {
			return from.problems();
		}
		
	};
	
	/**
	 * Path step from an analysis to its state, so views can track the state of whichever analysis
	 * a path currently points at.
	 */
	public static final PathStep<Analysis, AnalysisState> toState = new PathStep<Analysis, AnalysisState>() {

		@Override
		public Prop<AnalysisState> transform(Analysis from) {
			return from.state();
		}
		
	};
	
	/**
	 * The state of this analysis
	 * 
	 * @return
	 */
	Prop<AnalysisState> state();
	
	/**
	 * The problems with this analysis.
	 * <p>
	 * If this list is empty, then there are no problems that the user
	 * should be notified about.
	 * 
	 * @return
	 */
	Prop<CList<Problem>> problems();
	
	/**
	 * The settings which are being used for this analysis
	 */
	Prop<AnalysisSettings> settings();
	
	/**
	 * Returns a {@link Prop} giving the current progress
	 * of this analysis, from 0 to 1.
	 * 
	 * @return
	 */
	Prop<Double> progress();
	
	/**
	 * Dispose of all resources associated with this analysis.
	 */
	void dispose();
	
}

package com.norratro.pcr.analysis;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A single part of an analysis pipeline, which produces a single final result
 * from pre-collected data supplied in a list.
 * 
 * @param <K> type of calls implemented by this call
 * @param <S> type of calls waiting to be analysed
 * @param <R> type of result returned by this call 
 * @param <T> finished class of calls produced by this call
 */
public interface ListAnalysis<K, S, R, T>
{
	
	/**
	 * Run an analysis on data supplied as a list
	 * @param call an instance of this class with all settings
	 * @param data data to analyse
	 * @param progress progress listener which can be updated during the analysis
	 * @param cancelled flag indicating that the analysis has been cancelled by user
	 * @return result of the analysis
	 */
	public ListAnalysisResult<R, T> analyse(K call, List<S> data, AnalysisProgressListener progress, AtomicBoolean cancelled);
	
	/**
	 * A listener which receives information regarding the progress of the analysis
	 */
	public interface AnalysisProgressListener
	{
		
		/**
		 * Progress update
		 * @param fraction progress in range 0.0 - 1.0
		 */
		public void progress(double fraction);
	
	}
	
}

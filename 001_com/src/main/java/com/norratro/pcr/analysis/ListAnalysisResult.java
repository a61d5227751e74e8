/*
 * Holds the outcome of a ListAnalysis: a single result, the produced calls, the problems found and
 * a success flag, all final and set in the constructor. The lists are stored and returned as
 * given, so changes made through getCalls or getProblems show in the result. Two factories build
 * the standard failure and cancellation outcomes.
 */
package com.norratro.pcr.analysis;

import java.util.LinkedList;
import java.util.List;

import org.tornetro.problem.Problem;
import org.tornetro.problem.impl.ProblemDefault;

/**
 * The result of running a {@link ListAnalysis}
 * 
 * @param <R> type of individual results in the analysis
 * @param <T> result wrapper type produced by the {@link ListAnalysis}
 */
public class ListAnalysisResult<R, T>
{

	private final R result;
	private final List<T> calls;
	private final List<Problem> problems;
	private final boolean successful;
	
	public ListAnalysisResult(R result, List<T> calls, List<Problem> problems, boolean successful)
	{
		super();
		this.result = result;
		this.calls = calls;
		this.problems = problems;
		this.successful = successful;
	}

	public List<T> getCalls()
	{
		return calls;
	}
	
	public List<Problem> getProblems()
	{
		return problems;
	}
	
	public boolean isSuccessful()
	{
		return successful;
	}
	
	public R getResult()
	{
		return result;
	}
	
	/**
	 * Failure: null result, empty calls, one ERROR problem built from summary and details, and
	 * successful false.
	 */
	public static final <R, T> ListAnalysisResult<R, T> failResult(String summary, String details)
	{
		List<Problem> problems = new LinkedList<Problem>();
		problems.add(new ProblemDefault(summary, details, Problem.ProblemSeverity.ERROR));
		ListAnalysisResult<R, T> result = new ListAnalysisResult<R, T>(null, new LinkedList<T>(), problems, false);
		return result;
	}
	
	/**
	 * Cancellation counts as successful but has a null result and one INFO problem titled
	 * "Analysis Cancelled", so callers must check the problems, not isSuccessful, to spot it.
	 */
	public static final <R, T> ListAnalysisResult<R, T> cancellationResult(String details)
	{
		List<Problem> problems = new LinkedList<Problem>();
		problems.add(new ProblemDefault("Analysis Cancelled", details, Problem.ProblemSeverity.INFO));
		ListAnalysisResult<R, T> result = new ListAnalysisResult<R, T>(null, new LinkedList<T>(), problems, true);
		return result;
	}
	
}

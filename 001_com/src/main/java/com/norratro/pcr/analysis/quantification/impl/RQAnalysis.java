package com.norratro.pcr.analysis.quantification.impl;

import com.norratro.maths.util.MathsUtils;
import com.norratro.pcr.analysis.cq.CQCall;
import com.norratro.pcr.analysis.quantification.Quantifier;
import com.norratro.pcr.wells.PCRTarget;
import com.norratro.pcr.wells.Sample;
import com.norratro.pcr.wells.SampleTarget;
import com.norratro.pcr.wells.SampleTargetResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.tornetro.vector.Vec;

/**
 * Utility for conducting the analysis for the RQ column in an ExperimentSampleTargetTable
 */
public class RQAnalysis {
	
	private static final Quantifier idealQuantifier = new EfficiencyQuantifier(2.0);
	
	/**
	 * Calculate dCq, ddCq and RQ values for a set of samples, using an
	 * ideal efficiency of 2 for every target.
	 * 
	 * If altering the Quantifier for a particular target, prefer to use
	 * {@link #calculateRQ(Map, List, List, Sample, Map)}
	 */
	public static RQResult calculateRQ(List<PCRTarget> targets, List<Sample> samples, Sample calibrator, Map<SampleTarget, List<CQCall>> cqCalls) {
		Map<PCRTarget, Quantifier> uncorrectedQuantifiers = new HashMap<PCRTarget, Quantifier>();
		
		for (PCRTarget t : targets) {
			uncorrectedQuantifiers.put(t, idealQuantifier);
		}
		
		return calculateRQ(uncorrectedQuantifiers, targets, samples, calibrator, cqCalls);
	}
	
	/**
	 * Calculate dCq, ddCq and RQ values for a set of samples.
	 * 
	 * Each target can have a different {@link Quantifier}, used to correct the Cq
	 * values of that target. Targets without a quantifier use an ideal efficiency of 2.
	 */
	public static RQResult calculateRQ(Map<PCRTarget, Quantifier> uncorrectedQuantifiers,
			List<PCRTarget> targets, List<Sample> samples, Sample calibrator, 
			Map<SampleTarget, List<CQCall>> cqCalls) {
		
		Map<SampleTarget, Result> dataTable = new HashMap<SampleTarget, Result>();
		Map<Sample, Result> referenceCqs = new HashMap<Sample, Result>();

		// deal with null/singular values
		for (Sample sample : samples) {
			for (PCRTarget target : targets) {
				dataTable.put(new SampleTarget(sample, target), new Result());
			}
		}

		for (Sample sample : samples) {
			referenceCqs.put(sample, new Result());
		}

		// The order matters because each step reads what the one before wrote. The reference Cq
		// needs the corrected Cqs, dCq needs the reference Cq, and ratio and ddCq both need dCq.
		calcCQColumn(uncorrectedQuantifiers, samples, targets, cqCalls, dataTable);
		calcRefTargetCQColumn(samples, targets, referenceCqs, dataTable);
		calcDCQColumn(samples, targets, cqCalls, referenceCqs, dataTable);
		calcRatioColumnFromDCQ(samples, targets, cqCalls, dataTable);
		calcDDCQColumn(samples, targets, cqCalls, dataTable, calibrator);

		List<SampleTargetResult> list = new ArrayList<SampleTargetResult>(samples.size() * targets.size());
		for (Sample sample : samples) {
			for (PCRTarget target : targets) {
				Result r = dataTable.get(new SampleTarget(sample, target));
				list.add(new SampleTargetResult(sample, target, r.cq, r.dcq, r.ddcq, 
						r.ratio, r.ratioMin, r.ratioMax, r.rq, r.rqMin, r.rqMax));
			}
		}

		// The flag only records that a calibrator was given. It can be true even when no RQ value
		// could be computed.
		return new RQResult(list, calibrator != null);
	}
	
	/**
	 * Stores the mean and standard deviation of the corrected CQ values
	 */
	private static void calcCQColumn(Map<PCRTarget, Quantifier> quantifierMap, List<Sample> samples,
			List<PCRTarget> targets, Map<SampleTarget, List<CQCall>> cqCalls,
			Map<SampleTarget, Result> dataTable) {
		
		for (Sample sample : samples) {
			for (PCRTarget target : targets) {
				SampleTarget st = new SampleTarget(sample, target);
				// A target missing from the map falls back to the ideal efficiency of 2.
				Quantifier uncorrectedQuantifier = quantifierMap.get(target);
				if (uncorrectedQuantifier == null) {
					uncorrectedQuantifier = idealQuantifier;
				}
				
				List<CQCall> calls = cqCalls.get(st);
				
				if (calls == null || calls.isEmpty()) {
					// no data - cq can never be found so leave as 'null'
					continue;
				}

				List<Double> allCQs = new ArrayList<Double>(calls.size());
				for (CQCall call : calls) {
					allCQs.add(uncorrectedQuantifier.correctedCQ(call));
				}

				dataTable.get(st).cq = MathsUtils.meanAndSD(allCQs);
			}
		}
	}

	private static void calcRefTargetCQColumn(List<Sample> samples, List<PCRTarget> targets, 
			Map<Sample, Result> referenceCqs, Map<SampleTarget, Result> dataTable) {
		for (Sample sample : samples) {
			List<Vec> cqs = new LinkedList<Vec>();
			for (PCRTarget target : targets) {
				if (target.reference().get()) {
					Result r = dataTable.get(new SampleTarget(sample, target));
					if (r.cq != null) {
						cqs.add(r.cq);
					}
				}
			}
			
			// if there are no cq's, then there is no ref gene data so cq is not available
			if (!cqs.isEmpty()) {
				// Needs at least one reference target with a Cq for this sample. Otherwise the
				// sample has no reference Cq, and none of its targets can get a dCq.
				referenceCqs.get(sample).cq = MathsUtils.geometricMeanWithErrors(cqs);
			}
		}
	}

	private static void calcDCQColumn(List<Sample> samples, List<PCRTarget> targets, 
			Map<SampleTarget, List<CQCall>> cqCalls, Map<Sample, Result> referenceCqs, 
			Map<SampleTarget, Result> dataTable) {
		for (Sample sample : samples) {
			for (PCRTarget target : targets) {
				// Reference targets never get a dCq, so their ratio, ddCq and RQ stay null.
				if (target.reference().get()) {
					continue; // skip reference genes
				}
				Result r = dataTable.get(new SampleTarget(sample, target));
				Result ref = referenceCqs.get(sample);
				Vec cq = r.cq;
				Vec refCq = ref.cq;
				if (cq != null && refCq != null) {
					r.dcq = MathsUtils.subtractErrors(cq, refCq);
				}
			}
		}
	}
	
	private static void calcDDCQColumn(List<Sample> samples, List<PCRTarget> targets, 
			Map<SampleTarget, List<CQCall>> cqCalls, Map<SampleTarget, Result> dataTable,
			Sample calibrator) {
		
		if (calibrator == null) {
			// cannot calculate ddCQ or RQ values without a calibrator
			return;
		}
		
		for (Sample sample : samples) {
			for (PCRTarget target : targets) {
				if (target.reference().get()) {
					continue; // skip reference genes
				}
				Result r = dataTable.get(new SampleTarget(sample, target));
				// If the calibrator is not one of the samples, calR is null and this target gets
				// no ddCq or RQ.
				Result calR = dataTable.get(new SampleTarget(calibrator, target));
				if (r == null || calR == null) {
					continue;
				}
				Vec dCq = r.dcq;
				Vec calDcq = calR.dcq;
				if (dCq != null && calDcq != null) {
					Vec ddcq = MathsUtils.subtractErrors(dCq, calDcq);
					r.ddcq = ddcq;
					// RQ is 2^-ddCq, and the bounds apply the ddCq error both ways. For example,
					// ddCq 1.0 ± 0.5 gives rq 0.5, rqMin 2^-1.5 ≈ 0.354 and rqMax 2^-0.5 ≈ 0.707.
					// Base 2 fits because calcCQColumn has already rescaled the Cqs to an
					// efficiency of 2.
					r.rq = Math.pow(2.0, -ddcq.x());
					r.rqMin = Math.pow(2.0, -(ddcq.x() + ddcq.y()));
					r.rqMax = Math.pow(2.0, -(ddcq.x() - ddcq.y()));
				}
			}
		}
	}
	
	private static void calcRatioColumnFromDCQ(List<Sample> samples, List<PCRTarget> targets, 
			Map<SampleTarget, List<CQCall>> cqCalls, Map<SampleTarget, Result> dataTable) {
		for (Sample sample : samples) {
			for (PCRTarget target : targets) {
				if (target.reference().get()) {
					continue; // skip reference genes
				}
				Result r = dataTable.get(new SampleTarget(sample, target));
				if (r != null) {
					Vec dcq = r.dcq;
					if (dcq != null) {
						// Same scheme as RQ, using dCq against the reference genes instead of
						// ddCq. For example, dCq 3 ± 0 gives a ratio of 0.125.
						r.ratio = Math.pow(2.0, -dcq.x());
						r.ratioMin = Math.pow(2.0, -(dcq.x() + dcq.y()));
						r.ratioMax = Math.pow(2.0, -(dcq.x() - dcq.y()));
					}
				}
			}
		}
	}
	
	private static class Result {		
		private Vec cq = null; 
		private Vec dcq = null;
		private Vec ddcq = null;
		private Double ratio = null;
		private Double ratioMin = null;
		private Double ratioMax = null;
		private Double rq = null;
		private Double rqMin = null;
		private Double rqMax = null;
	}
	
	/**
	 * Results for an RQ analysis.
	 */
	public static class RQResult {
		private final List<SampleTargetResult> sampleTargetResults;
		private final boolean rqCalculated;

		/**
		 * Create with flag indicating whether RQ was calculated
		 */
		public RQResult(List<SampleTargetResult> sampleTargetResults, boolean rqCalculated) {
			this.sampleTargetResults = sampleTargetResults;
			this.rqCalculated = rqCalculated;
		}

		/**
		 * @return the sampleTargetResults
		 */
		public List<SampleTargetResult> sampleTargetResults() {
			return sampleTargetResults;
		}

		/**
		 * @return the rqCalculated
		 */
		public boolean rqCalculated() {
			return rqCalculated;
		}
		
	}
}

package com.norratro.pcr.analysis.quantification.impl;

import com.norratro.pcr.analysis.cq.CQCall;
import com.norratro.pcr.analysis.quantification.AQCall;
import com.norratro.pcr.analysis.quantification.Quantifier;
import com.norratro.pcr.wells.PCRTarget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds absolute quantification calls from CQ calls, one target at a time.
 */
public class AQAnalysisUtils {
	
	/**
	 * Given some Quantifiers and CQCalls, produces all the AQCalls for the targets,
	 * in the normal manner. Any AQCalls that can not be calculated will be null.
	 */
	public static Map<PCRTarget, List<AQCall>> calculateAQ(
			Map<PCRTarget, Quantifier> quantifiers,
			List<PCRTarget> targets,
			Map<PCRTarget, List<CQCall>> callsByTarget) {
		//Create new result
		Map<PCRTarget, List<AQCall>> result = new HashMap<PCRTarget, List<AQCall>>();
	
		// Every listed target must be in callsByTarget; a missing entry throws
		// NullPointerException at targetCalls.size().
		for (PCRTarget target : targets) {
			Quantifier quantifier = quantifiers.get(target);
			List<CQCall> targetCalls = callsByTarget.get(target);
			
			//Add an AQCall for every CQCall
			List<AQCall> perTargetResult = new ArrayList<AQCall>(targetCalls.size());
			
			// The output keeps the position of each CQ call, so index i in the result matches
			// index i in the input and null marks a missing value.
			for (int i = 0; i < targetCalls.size(); i++) {
				CQCall cqCall = targetCalls.get(i);
				
				// A missing quantifier, a null call, or a quantifier that cannot quantify
				// absolutely all give null.
				if (quantifier != null && cqCall != null && quantifier.canAbsolutelyQuantify()) {
					// A negative call has no quantity and gives null rather than a value.
					if (cqCall.positive().get()) {
						double quantity = quantifier.quantity(cqCall);
						perTargetResult.add(new AQCallDefault(quantity));
					} else {
						perTargetResult.add(null);
					}
				} else {
					//Not possible to quantify/null CQCall
					perTargetResult.add(null);
				}
			}
			result.put(target, perTargetResult);
		}
		return result;
	}
	
}

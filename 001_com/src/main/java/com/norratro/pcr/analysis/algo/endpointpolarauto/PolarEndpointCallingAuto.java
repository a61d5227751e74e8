package com.norratro.pcr.analysis.algo.endpointpolarauto;

import com.norratro.maths.curve.CurveUtils;
import com.norratro.maths.interval.Interval;
import com.norratro.maths.interval.integer.IntegerIntervalDefault;
import com.norratro.pcr.analysis.endpointauto.EndpointCallAuto;
import com.norratro.pcr.analysis.endpointauto.EndpointResponseAuto;
import com.norratro.pcr.analysis.endpointauto.impl.CurvePairAuto;
import com.norratro.pcr.analysis.endpointauto.impl.EndpointCallDefaultAuto;
import com.norratro.pcr.analysis.endpointauto.impl.EndpointResponseDefaultAuto;

import java.util.List;

import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

/**
 * Endpoint calling algorithm.
 */
public class PolarEndpointCallingAuto {
        
    /**
     * A function to extract the endpoint response of dye 1 and dye 2 given a chemistry
     * 
     * @param curvePair CurvePairAuto 
     * @param baseline Interval chemistry
     * @param averageTail
     * @param toggleToCallRatio true to divide the tail mean by the baseline mean, false to subtract it
     * @return endpoint response
     */
    public static EndpointResponseAuto extractEndpointResponse(CurvePairAuto curvePair, Interval baseline, int averageTail, boolean toggleToCallRatio){
    	
    	// Each slot stays null when its dye curve is absent, so the response can carry one missing
    	// dye.
    	Double[] d = new Double[2];
    	
    	for (int i=0; i<2; i++){
    		List<Vec> curve = curvePair.getCurve(i);
    		if (curve!=null){
        		// The tail is the last averageTail points; for a 40-point curve and averageTail 5,
        		// tailStart is 35.
        		int tailStart = curve.size()-averageTail;
        		double tailMean = CurveUtils.findMeanInIndexInterval(curve, 1, new IntegerIntervalDefault(tailStart, averageTail));
        		double baseMean = CurveUtils.findMeanInIndexInterval(curve, 1, baseline);
        		// Ratio mode divides by the baseline mean, so a zero baseline mean gives an
        		// infinite or NaN response.
        		d[i] = (toggleToCallRatio)? tailMean/baseMean : tailMean-baseMean;
    		}
    		else
    			d[i] = null;
    	}
    	
    	EndpointResponseAuto fr = new EndpointResponseDefaultAuto(d[0], d[1]);
        
        return fr;
    }
    
    /**
     * Gets an endpoint response and tells the algo results.
     * The response should already be calculated and all should know how to extract it.
     * High-level calling parameters are supplied as arguments.
     * 
     * @param fl EndpointResponse
     * @param quadAngleLowDegrees the quadrant angle when dye1 call is bad. (should be slightly above 0)
     * @param quadAngleHighDegrees the quadrant angle when dye2 call is good. (should be slightly below 90)
     * @param minMag radius of concentric circle to deal with the noise
     * @param scale1 factor applied to the dye 1 response
     * @param scale2 factor applied to the dye 2 response
     * @return Algorithm results
     */
    public static EndpointCallAuto callEndpointResponse(EndpointResponseAuto fl, double quadAngleLowDegrees, double quadAngleHighDegrees, double minMag, double scale1, double scale2){
    	
    	// Both dyes must have a response; if either is missing no call is made and null is
    	// returned.
    	if ((fl.response1().get()!=null) && (fl.response2().get()!=null)){
    		
    		double[] d = new double[2];
    		
    		// Scaling comes before the polar conversion, so scale1 and scale2 shift the angle and
    		// magnitude; with responses 2 and 1 and scale2 2, the point moves from about 27 to 45
    		// degrees.
    		d[0] = fl.response1().get()*scale1;
    		d[1] = fl.response2().get()*scale2;
    		
    		//convert into angle and magnitude
    		Vec asVec = Vecs.xy(d);
    		Vec asPolar = Vecs.toPolar(asVec);
    		
    		double mag = asPolar.val(0);
    		double angleDegrees = Vecs.toDegrees(asPolar.val(1));
    		
    		boolean call1 = false;
    		boolean call2 = false;
    		
    		//test in which we are
    		if (mag>=minMag){
    			// Above the high angle only dye 2 is called; between the angles both are; at or
    			// below the low angle only dye 1.
    			if (angleDegrees>quadAngleHighDegrees)
    				call2 = true;
    			else if (angleDegrees>quadAngleLowDegrees){
    				call1 = true;
    				call2 = true;
    			}
    			else
    				call1 = true;	
    		}
    		
    		// The scaled responses are stored, not the raw ones, and both calls stay false below
    		// minMag.
    		EndpointCallAuto ac= new EndpointCallDefaultAuto(call1, call2, d[0], d[1]);
    		return ac;
    	}
    	else
    		return null;
    }

}

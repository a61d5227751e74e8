package com.norratro.pcr.analysis.algo.fp;

import com.norratro.maths.curve.CurveUtils;
import com.norratro.maths.curve.LinearRegression;
import com.norratro.pcr.PCR;
import com.norratro.pcr.analysis.AnalysisException;
import com.norratro.pcr.analysis.cq.CQCall;
import com.norratro.pcr.analysis.cq.impl.CQCallDefault;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

/**
 * CQ calling utilities
 */
public class CQUsingFitpoint {
		
	private static final Map<String, Double> EMPTY_PARAMETERS = new HashMap<String, Double>();
    public static final double MIN_ABS_GRADIENT = 1e-5;
	
    /**
     * Use the fitpoint algorithm for calling CQ
     * 
     * @param trace
     * @param threshold
     * @param pointCount
     * @param fitPoints 
     * @param lastCrossing 
     * @return
     * @throws AnalysisException
     */
    public static CQCall call(List<Vec> trace, double threshold, int pointCount, boolean fitPoints, boolean lastCrossing) throws AnalysisException {
    	
        // The result defaults to the negative value and stays negative when fitPoints is false.
        Double cq = PCR.CQ_FOR_NEGATIVE;
        
        // The threshold is log-transformed later, so it must be positive.
        if (threshold <= 0) {
            throw new AnalysisException("Threshold must be positive");
        }
        if (pointCount < 2) {
            throw new AnalysisException("Point count must be at least 2");
        }
        
        if(fitPoints){
        	//find where the trace crosses the threshold (first or last crossing)
        	int firstIndexGreaterThanThreshold=-1;
        	
    		// First-crossing mode takes the first point above the threshold, even at index 0.
    		if (!lastCrossing){
	        	for (int i=0; i<trace.size(); i++){
	        		if (trace.get(i).y()>threshold){
	        			firstIndexGreaterThanThreshold=i;
	        			break;
	        		}
	        	}
    		}
    		else{
    			// Last-crossing mode keeps overwriting the index, so the final upward crossing
    			// wins; a trace starting above the threshold with no later crossing counts as
    			// negative.
    			for (int i=0; i<trace.size()-1; i++){
	        		if ((trace.get(i+1).y()>threshold)&&(trace.get(i).y()<=threshold)){
	        			firstIndexGreaterThanThreshold=i+1;	//take the upper point
	        		}
	        	}
    		}
        	
        	//if doesn't exist, it is a negative
        	if (firstIndexGreaterThanThreshold==-1){
        		return new CQCallDefault(cq, 0., false, EMPTY_PARAMETERS, trace);
        	}
        	else{//otherwise, get pointCount points, log-transformed, and put them into list
        		      		
        		List<Vec> transform = new LinkedList<Vec>();
        		
        		// Points past the trace end are skipped, so fewer than pointCount may be fitted.
        		for (int i=firstIndexGreaterThanThreshold; i<firstIndexGreaterThanThreshold+pointCount; i++){
        			if (i<trace.size()){
        				Vec v = trace.get(i);
        				double x = v.x();
        				// The natural log gives NaN or negative infinity for y at or below zero;
        				// the chosen points are above a positive threshold.
        				double ln = Math.log(v.y());
        				Vec n = Vecs.xy(x, ln);
        				transform.add(n);
        			}
        		}
            	
        		//at least two points are needed to fit a line
	    		if (transform.size()<2)
	            	return new CQCallDefault(cq, 0., false, EMPTY_PARAMETERS, trace);
	            
	    		LinearRegression lr = CurveUtils.linearRegressionOf(transform);
	    		
	    		// A near-flat fit would put the threshold crossing far away or at infinity.
	    		if (Math.abs(lr.gradient())<MIN_ABS_GRADIENT)
	    			throw new AnalysisException("Regression gradient is too small");
	    		
		    	// Cq is the x where the fitted line reaches ln(threshold); with line y = 0.5x - 10
		    	// and ln(threshold) = 2, Cq is 24.
		    	double xIntercept = lr.xForY(Math.log(threshold));
		    	
		    	cq = xIntercept;
        	}
        }
        
        CQCall cqc = new CQCallDefault(cq, 0., fitPoints, EMPTY_PARAMETERS, trace);
        return cqc;
    }
}

package com.norratro.pcr.analysis.hrmauto.impl;

import com.norratro.pcr.analysis.hrmauto.HRMCall;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.collection.CList;
import org.tornetro.collection.CMap;
import org.tornetro.collection.impl.CListDefault;
import org.tornetro.collection.impl.CMapDefault;
import org.tornetro.properties.Prop;
import org.tornetro.vector.Vec;

/**
 * Default implementation of an HRMCall. Includes a name, a curve and any 
 * parameters. Curves are represented by a list of points of t, rfu values.
 *  
 */
public class HRMCallDefault extends BeanDefault implements HRMCall {
    
    private final Prop<CList<Vec>> curve;
    private final Prop<CList<Vec>> rawCurve;
    private final Prop<CList<Vec>> shiftedCurve;
    private final Prop<CList<Vec>> normalisedCurve;
    private final Prop<CList<Vec>> clusteredPoints;
    private final Prop<CMap<String, Double>> parameters;
    private final Prop<Double> temperatureShiftValue;
    private final Prop<Integer> classifier;
    private final Prop<Boolean> usedForMountBiasCorrection;    
    private final Prop<CList<Integer>> changePoints;
    
    /**
     * 
     * @param parameterMap
     *              A map of all the parameters required to produce the call.
     * @param rawCurveList
     *              A list of t, rfu coordinates that make up the raw curve of the call
     * @param normalisedCurveList
     *              A list of t, rfu coordinates that make up the normalised curve of the call
     * @param shiftedCurveList
     *              A list of t, rfu coordinates that make up the shifted curve of the call
     * @param curveList
     *              A list of t, rfu coordinates (residual difference) that make up the altered difference curve of the call
     * @param clusteredPointList
     *              A list of t, rfu coordinates that the genotype clusterer uses as input
     * @param temperatureShift
     *             The temperature shift value for this curve
     * @param usedForMountBiasCorrection 
     * 			Reflects whether one of the curves duplicates was used for 
     * 			calculating mount bias correction.
     */
    public HRMCallDefault(Map<String, Double> parameterMap,
    					  List<Vec> rawCurveList, 
    					  List<Vec> normalisedCurveList,
    					  List<Vec> shiftedCurveList,
    					  List<Vec> curveList, 
    					  List<Vec> clusteredPointList, 
    					  double temperatureShift,
    					  int classifier,
    					  boolean usedForMountBiasCorrection) {
    	// Delegates with an empty change point array, so changePoints is never null.
    	this(parameterMap, rawCurveList, normalisedCurveList, shiftedCurveList, curveList, 
    			clusteredPointList, temperatureShift, classifier, usedForMountBiasCorrection, new int[]{});
    }
    
    /**
     * 
     * @param parameterMap
     *              A map of all the parameters required to produce the call.
     * @param rawCurveList
     *              A list of t, rfu coordinates that make up the raw curve of the call
     * @param normalisedCurveList
     *              A list of t, rfu coordinates that make up the normalised curve of the call
     * @param shiftedCurveList
     *              A list of t, rfu coordinates that make up the shifted curve of the call
     * @param curveList
     *              A list of t, rfu coordinates (residual difference) that make up the altered difference curve of the call
     * @param clusteredPointList
     *              A list of t, rfu coordinates that the genotype clusterer uses as input
     * @param temperatureShift
     *             The temperature shift value for this curve
     * @param usedForMountBiasCorrection 
     * 			Reflects whether one of the curves duplicates was used for 
     * 			calculating mount bias correction.
     * @param changePointList
     * 			A list of points where the difference between pairs of normalised curves
     * 			likely represents a real difference.  
     */
    public HRMCallDefault(Map<String, Double> parameterMap,
			  List<Vec> rawCurveList, 
			  List<Vec> normalisedCurveList,
			  List<Vec> shiftedCurveList,
			  List<Vec> curveList, 
			  List<Vec> clusteredPointList, 
			  double temperatureShift,
			  int classifier,
			  boolean usedForMountBiasCorrection,
			  int[] changePointList) {
    	
    	// Each input map or list is wrapped by CListDefault or CMapDefault at construction; later
    	// changes go through the properties rather than the caller's collections.
    	this.parameters = createMap(String.class, Double.class, "parameters", CMapDefault.create(parameterMap));
    	// curve holds the residual difference curve, distinct from the raw, shifted and normalised
    	// curves below.
    	this.curve = createList(Vec.class, "curve", CListDefault.create(curveList));
    	this.rawCurve = createList(Vec.class, "rawCurve", CListDefault.create(rawCurveList));
    	this.shiftedCurve = createList(Vec.class, "shiftedCurve", CListDefault.create(shiftedCurveList));
    	this.normalisedCurve = createList(Vec.class, "normalisedCurve", CListDefault.create(normalisedCurveList));
    	this.clusteredPoints = createList(Vec.class, "clusteredPoints", CListDefault.create(clusteredPointList));
    	this.temperatureShiftValue = create("temperatureShiftValue", temperatureShift);
    	// Classifier and temperature shift are fixed at creation; only the collection contents are
    	// held in lists and maps.
    	this.classifier = create("classifier", classifier);
    	this.usedForMountBiasCorrection = create("usedForMountBiasCorrection", usedForMountBiasCorrection);
    	
    	// Box the change points into a list
    	CListDefault<Integer> cld = new CListDefault<Integer>(changePointList.length);
    	for (int i : changePointList) {
    		cld.add(i);
    	}
    	// changePointList must not be null, since its length is read before this point.
    	this.changePoints = createList(Integer.class, "changePoints", cld);
    }
    
    /**
     * Creates a HRMCallDefault with no curve and empty parameters.
     */
    public HRMCallDefault() {
       // Zero shift, classifier 0 and false are the placeholders for a call with no data.
       this(new HashMap<String, Double>(), new LinkedList<Vec>(),
    		new LinkedList<Vec>(), new LinkedList<Vec>(), 
    		new LinkedList<Vec>(), new LinkedList<Vec>(),
    		0d, 0, false, new int[]{});
    }
    
    @Override
    public Prop<CList<Vec>> curve() {
        return curve;
    }
    
    @Override
    public Prop<CList<Vec>> clusterPoints() {
    	return clusteredPoints;
    }

    @Override
    public Prop<CList<Integer>> changePoints()
    {
    	return changePoints;
    }

    @Override
    public Prop<CList<Vec>> rawCurve() {
        return rawCurve;
    }
    
    @Override
    public Prop<CList<Vec>> shiftedCurve() {
        return shiftedCurve;
    }
    
    @Override
    public Prop<CList<Vec>> normalisedCurve() {
        return normalisedCurve;
    }
    
    @Override
    public Prop<CMap<String, Double>> parameters() {
        return parameters;
    }

	@Override
	public Prop<Double> temperatureShiftValue() {
		return temperatureShiftValue;
	}

	@Override
	public Prop<Integer> classifier() {
		return classifier;
	}
	
	@Override
	public Prop<Boolean> usedForMountBiasCorrection() {
		return usedForMountBiasCorrection;
	}
}

package com.norratro.pcr.analysis.cq.impl;

import com.norratro.pcr.PCR;
import com.norratro.pcr.analysis.cq.CQCall;

import java.util.List;
import java.util.Map;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.collection.CList;
import org.tornetro.collection.CMap;
import org.tornetro.collection.impl.CListDefault;
import org.tornetro.collection.impl.CMapDefault;
import org.tornetro.io.Using;
import org.tornetro.properties.Prop;
import org.tornetro.vector.Vec;

/**
 * Default implementation of a {@link CQCall}
 *
 */
public class CQCallDefault extends BeanDefault
        implements CQCall {
    
    /**
     * {@link Prop} containing the cq value
     */
    private final Prop<Double> cq;
    @Override
    public Prop<Double> cq() {
        return cq;
    }

    /**
     * {@link Prop} containing the error in cq
     */
    private final Prop<Double> cqError;
    @Override
    public Prop<Double> cqError() {
        return cqError;
    }

    /**
     * {@link Prop} containing whether the call was positive or not
     */
    private final Prop<Boolean> positive;
    @Override
    public Prop<Boolean> positive() {
        return positive;
    }
    
    /**
     * {@link Prop} for whether this call is for an indeterminate well
     */
    private final Prop<Boolean> indeterminate;
    @Override
    public Prop<Boolean> indeterminate() {
        return indeterminate;
    }
    
    /**
     * {@link Prop} containing a {@link CMap} from {@link String} to {@link Double},
     * which contains the parameters for whatever analysis produced this result
     */
    private final Prop<CMap<String, Double>> parameters;
    @Override
    public Prop<CMap<String, Double>> parameters() {
        return parameters;
    }
    
    /**
     * {@link Prop} containing a {@link CList} of {@link Vec}s, that represent
     * a curve produced during the analysis. May be null if this is a default
     * call used e.g. when no amplification occurred.
     */
    private final Prop<CList<Vec>> curve;
    @Override
    public Prop<CList<Vec>> curve() {
        return curve;
    }
    
    /**
     * {@link Prop} containing a {@link CList} of {@link Vec}s, that represent
     * a fit curve produced during the analysis, produced from any primary
     * calculated curve.
     */
    private final Prop<CList<Vec>> fitCurve;
    @Override
    public Prop<CList<Vec>> fitCurve() {
        return fitCurve;
    }
    
    /**
     * Create
     * 
     * @param cq initial cq
     * @param cqError initial cqError
     * @param positive initial positive
     * @param parameters initial parameters
     * @param curve initial curve, or null if none
     */
    public CQCallDefault(final Double cq, final Double cqError, final boolean positive, 
            final Map<String, Double> parameters, final List<Vec> curve) {
        
        this(cq, cqError, positive, parameters, curve, null);
    }
    
    /**
     * Create
     * 
     * @param cq initial cq
     * @param cqError initial cqError
     * @param positive initial positive
     * @param parameters initial parameters
     * @param curve initial curve, or null if none
     * @param fitCurve initial fitCurve
     */
    @Using({"cq", "cqError", "positive", "parameters", "curve", "fitCurve"})
    public CQCallDefault(final Double cq, final Double cqError, 
            final boolean positive, final Map<String, Double> parameters,
            final List<Vec> curve, final List<Vec> fitCurve) {
        this(cq, cqError, positive, parameters, curve, fitCurve, false);
    }
    
    
    
    /**
     * Create
     * 
     * @param cq initial cq
     * @param cqError initial cqError
     * @param positive initial positive
     * @param parameters initial parameters
     * @param curve initial curve, or null if none
     * @param fitCurve initial fitCurve
     * @param indeterminate initial indeterminate
     */
    public CQCallDefault(final Double cq, final Double cqError, 
            final boolean positive, final Map<String, Double> parameters,
            final List<Vec> curve, final List<Vec> fitCurve,
            final boolean indeterminate) {
        // Each constructor argument becomes the initial value of a named Prop; the names match the
        // @Using list on the six-argument constructor.
        this.cq = create("cq", cq);
        this.cqError = create("cqError", cqError);        
        // Marked OMIT_FROM_TABLE_ROW_VIEW in the Prop's metadata; indeterminate is marked the same
        // way below.
        this.cqError.features().putMetadata("OMIT_FROM_TABLE_ROW_VIEW");        
        this.positive = create("positive", positive);
        // The incoming map is passed to CMapDefault.create rather than stored directly, so the
        // bean gets its own CMap.
        this.parameters = createMap(String.class, Double.class, "parameters", 
                CMapDefault.create(parameters));
        // A null curve stays null instead of becoming an empty list, so callers must check for
        // null before reading it.
        this.curve = createList(Vec.class, "curve", 
                curve == null ? null : CListDefault.create(curve));
        // fitCurve follows the same rule as curve: null in, null stored.
        this.fitCurve = createList(Vec.class, "fitCurve", 
                fitCurve == null ? null : CListDefault.create(fitCurve));
        this.indeterminate = create("indeterminate", indeterminate);
        this.indeterminate.features().putMetadata("OMIT_FROM_TABLE_ROW_VIEW");        
    }

    /**
     * Returns a new call and leaves this one unchanged. A negative call takes PCR.CQ_FOR_NEGATIVE
     * as its cq, and the original cq is kept only when the call is positive. Making a negative
     * call positive again therefore keeps CQ_FOR_NEGATIVE and does not restore the earlier value.
     */
    @Override
    public CQCall changePositive(final boolean newPositive) {
        return new CQCallDefault(
                newPositive ? cq.get() : PCR.CQ_FOR_NEGATIVE, 
                cqError.get(), 
                newPositive, 
                parameters.get(), 
                curve.get(),
                fitCurve.get(),
                indeterminate.get());
    }

    /**
     * Returns a new call with only cq replaced; positive is not recomputed, so it may not agree
     * with the new cq.
     */
    @Override
    public CQCall changeCq(final double newCq)
    {
        return new CQCallDefault(newCq, 
                cqError.get(), 
                positive.get(), 
                parameters.get(), 
                curve.get(),
                fitCurve.get(),
                indeterminate.get());
    }
    
    /**
     * Returns a new call with the given map as its parameters; this call's own parameters are left
     * unchanged.
     */
    @Override
    public CQCall changeParameters(Map<String, Double> parameters)
    {
        return new CQCallDefault(cq.get(), 
                cqError.get(), 
                positive.get(), 
                parameters, 
                curve.get(),
                fitCurve.get(),
                indeterminate.get());
    }
    
    /**
     * A call built with a null curve is printed as having 0 points in curve.
     */
    @Override
    public String toString() {
        return PCR.CQ_STRING + " Call, " + PCR.CQ_STRING + " = " + cq().get() + ", error = "
        	+ cqError().get() + ", " + (curve().get() == null ? 0 : curve().get().size()) + " points in curve";
    }
    
}

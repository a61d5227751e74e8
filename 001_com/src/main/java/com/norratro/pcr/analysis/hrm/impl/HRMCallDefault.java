package com.norratro.pcr.analysis.hrm.impl;

import com.norratro.pcr.analysis.hrm.HRMCall;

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
 * Default implementation of {@link HRMCall}
 */
public class HRMCallDefault extends BeanDefault implements HRMCall {

    /**
     * Curve points after processing the raw data curve
     */
    private final Prop<CList<Vec>> curve;

    /**
     * Curve points for the raw data
     */
    private final Prop<CList<Vec>> rawCurve;

    /**
     * Curve points shifted in temperature
     */
    private final Prop<CList<Vec>> shiftedCurve;

    /**
     * Curve points after normalisation
     */
    private final Prop<CList<Vec>> normalisedCurve;

    /**
     * Parameters from the curve fit
     */
    private final Prop<CMap<String, Double>> parameters;

    /**
     * Value used to shift temperatures to make curves match at reference
     */
    private final Prop<Double> temperatureShiftValue;

    /**
     * If true then there has been a positive intensity call. If false then there has been a negative.
     */
    private final Prop<Boolean> intensityCallPositive;

    /**
     * Create the state
     */
    public HRMCallDefault(Map<String, Double> details, List<Vec> ct, List<Vec> nC, List<Vec> sC, List<Vec> rT,
        double tSV) {
        // Defaults the intensity call to negative (false).
        this(details, ct, nC, sC, rT, tSV, false);
    }

    /**
     * Create the state
     */
    public HRMCallDefault(Map<String, Double> details, List<Vec> ct, List<Vec> nC, List<Vec> sC, List<Vec> rT,
        double tSV, boolean intCPos) {
        // Argument order matters here: curve comes from rT and rawCurve from ct, not in parameter
        // order.
        parameters = createMap(String.class, Double.class, "parameters", CMapDefault.create(details));
        curve = createList(Vec.class, "curve", CListDefault.create(rT));
        rawCurve = createList(Vec.class, "rawCurve", CListDefault.create(ct));
        shiftedCurve = createList(Vec.class, "shiftedCurve", CListDefault.create(sC));
        normalisedCurve = createList(Vec.class, "normalisedCurve", CListDefault.create(nC));
        temperatureShiftValue = create("temperatureShiftValue", tSV);
        intensityCallPositive = create("intensityCallPositive", intCPos);
    }

    /**
     * Empty default call
     */
    public HRMCallDefault() {
        // Empty lists and a shift of 0, so a call with no data still has non-null curves and
        // parameters.
        this(new HashMap<String, Double>(),
                new LinkedList<Vec>(), new LinkedList<Vec>(),
                new LinkedList<Vec>(), new LinkedList<Vec>(), 0d);
    }

    /* (non-Javadoc)
     * @see com.norratro.pcr.analysis.hrm.HRMCall#curve()
     */
    @Override
    public Prop<CList<Vec>> curve() {
        return curve;
    }

    @Override
    public Prop<CList<Vec>> rawCurve() {
        return rawCurve;
    }

    /**
     * @return the read only {@link #shiftedCurve}.
     */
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
    public Prop<Boolean> intensityCallPositive() {
        return intensityCallPositive;
    }

}

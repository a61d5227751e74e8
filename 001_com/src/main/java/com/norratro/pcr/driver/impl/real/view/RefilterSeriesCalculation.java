/*
 * Turns the refilter result held by a property into three plottable line series: dye spectrum,
 * filter spectrum and filter envelope. Each series is tagged with a negative identifier that
 * seriesName maps back to a label. getSources declares the result property as the only dependency,
 * and calculate reads that property each time it runs. If the property holds no result, the
 * returned list is empty.
 */
package com.norratro.pcr.driver.impl.real.view;

import com.norratro.pcr.driver.impl.real.FSODyeCalRefilterResult;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.tornetro.calculation.Calculation;
import org.tornetro.collection.impl.IdentityHashSet;
import org.tornetro.graph.scatter.ScatterData;
import org.tornetro.graph.scatter.ScatterDataDefault;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Changeable;

/**
 * Retrieves series from {@link FSODyeCalRefilterResult}
 * in a form that can be plotted
 */
public class RefilterSeriesCalculation implements Calculation<List<ScatterData>> {
    /** Things we depend on */
    private final Set<Changeable> sources;
    
    /** FSODyeCalRefilterResult to retrieve series from */
    private final Prop<FSODyeCalRefilterResult> result;
    
    /** Constants for series indexes */
    public static final int DYE_INDEX = -1;
    /**
     * These identifiers are given to the ScatterData series and are the values seriesName tests
     * for.
     */
    public static final int FILTER_INDEX = -2;
    public static final int FILTER_ENVELOPE_INDEX = -3;
    
    /** Line styles */
    private static final Stroke HEAVY_STROKE =
        new BasicStroke(2.0f);
    
    /**
     * Create the calculation, using the given refilter result
     */
    public RefilterSeriesCalculation(Prop<FSODyeCalRefilterResult> result) {
        this.result = result; 
        // An identity set keyed on the property object itself. It is wrapped unmodifiable so
        // callers of getSources cannot change the dependencies.
        Set<Changeable> temp = new IdentityHashSet<Changeable>();
        temp.add(result);
        sources = Collections.unmodifiableSet(temp);
    }

    @Override
    public Set<? extends Changeable> getSources() {
        return sources;
    }

    @Override
    public List<ScatterData> calculate() {
        List<ScatterData> ans = new LinkedList<ScatterData>();

        // A null result gives an empty list rather than null, so callers can iterate without a
        // check.
        FSODyeCalRefilterResult r = this.result.get();
        if (r != null) {
            // Each spectrum is copied into a new ArrayList through a raw Collection cast, so
            // element types are not checked here, and the series hold their own list, not the
            // result's collection.
            ScatterData dyeData = ScatterDataDefault.line(
                DYE_INDEX,            // identifier
                    new ArrayList((Collection) r.dyeSpectrum().get()),  // data
                    Color.black,  // color
                HEAVY_STROKE);
            
            ScatterData filterData = ScatterDataDefault.line(
                FILTER_INDEX,            // identifier
                    new ArrayList((Collection) r.filterSpectrum().get()),  // data
                    Color.blue,  // color
                HEAVY_STROKE);
            
            ScatterData filterEnvelopeData = ScatterDataDefault.line(
                FILTER_ENVELOPE_INDEX,            // identifier
                    new ArrayList((Collection) r.filterEnvelopeSpectrum().get()),  // data
                    Color.red,  // color
                HEAVY_STROKE);
            
            // The series are always added in the order dye, filter, envelope.
            ans.add(dyeData);
            ans.add(filterData);
            ans.add(filterEnvelopeData);
        }

        return ans;
    }

    /**
     * @param seriesIndex  series index to encode
     * @return             series name for seriesIndex
     */
    public static String seriesName(int seriesIndex) {
        // Any other index, including zero and positive values, gets an empty name.
        if (seriesIndex == DYE_INDEX) {
            return "Dye Spectrum";
        } else if (seriesIndex == FILTER_INDEX) {
            return "Filter Spectrum";
        } else if (seriesIndex == FILTER_ENVELOPE_INDEX) {
            return "Filter Envelope Spectrum";
        } else {
            return "";
        }
    }
}

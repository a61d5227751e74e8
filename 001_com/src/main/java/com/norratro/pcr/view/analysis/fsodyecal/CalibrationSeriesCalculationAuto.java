/*
 * Turns a dye calibration result into chart lines: a black dye spectrum line and, when
 * showDeviation is true, four thin deviation lines. Every series uses the shared DYE_INDEX id, and
 * seriesName maps the negative ids to display labels. The result, the wells and the deviation
 * switch are exposed through getSources as an identity-based set.
 */
package com.norratro.pcr.view.analysis.fsodyecal;

import com.norratro.pcr.analysis.fsodyecal.impl.FSODyeCalResultAuto;
import com.norratro.pcr.wells.Well;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.tornetro.calculation.Calculation;
import org.tornetro.collection.CList;
import org.tornetro.collection.impl.IdentityHashSet;
import org.tornetro.graph.scatter.ScatterData;
import org.tornetro.graph.scatter.ScatterDataDefault;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Changeable;
import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

public class CalibrationSeriesCalculationAuto implements Calculation<List<ScatterData>> {

    private final Set<Changeable> sources;
    private final Prop<FSODyeCalResultAuto> result;
    private final Prop<CList<Well>> wells;
    private final Prop<Boolean> showDeviation;

    // Constants used for the different spectrum series:
    // Use negative integers so there is no chance of conflicts with integers
    // used to id sample series
    public static final int DYE_INDEX = -1;
    /**
     * Negative ids cannot clash with well series, which use non-negative well positions.
     */
    public static final int FILTER_INDEX = -2;
    public static final int FILTER_ENVELOPE_INDEX = -3;
    
    private static final Stroke HEAVY_STROKE = new BasicStroke(2);
    private static final Stroke THIN_STROKE = new BasicStroke(1);
    /**
     * One-unit line with a 2-on, 3-off dash pattern and square caps.
     */
    private static final Stroke DASHED_STROKE = new BasicStroke(1, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 1, new float[]{2, 3}, 0);
    
    public CalibrationSeriesCalculationAuto(Prop<FSODyeCalResultAuto> result, Prop<CList<Well>> wells, Prop<Boolean> showDeviation) {
        this.result = result;
        this.wells = wells;
        this.showDeviation = showDeviation;
        
        // Membership is by reference, so each distinct property object is kept.
        Set<Changeable> tempSources = new IdentityHashSet<Changeable>();
        tempSources.add(result);
        tempSources.add(wells);
        tempSources.add(showDeviation);
        
        sources = Collections.unmodifiableSet(tempSources);
    }
    
    @Override
    public List<ScatterData> calculate() {
        List<ScatterData> scatters = new LinkedList<>();

        // The local copy means the result is read once for both the spectrum and the deviation
        // pass.
        FSODyeCalResultAuto result = this.result.get();
        
        // With no result there is nothing to draw, so an empty list is returned.
        if(result == null) {
            return scatters;
        }

        // Add dye spectrum
        scatters.add(ScatterDataDefault.line(DYE_INDEX, new ArrayList<>(result.dyeSpectrum().get()), Color.black, HEAVY_STROKE));
        
        // Add error bars (using lines, really)
        if(showDeviation.get()) {
            
            List<Vec> statPlusSDSeries = new LinkedList<>();
            List<Vec> statMinusSDSeries = new LinkedList<>();
            List<Vec> statMaxPSeries = new LinkedList<>();
            List<Vec> statMaxNSeries = new LinkedList<>();
            
            // The four iterators advance together, driven by the spectrum; each deviation list
            // needs at least as many values, or next() throws NoSuchElementException.
            Iterator<Vec> i = result.dyeSpectrum().get().iterator();
            Iterator<Double> sdI = result.standardDeviation().get().iterator();
            Iterator<Double> maxPI = result.maxDeviationP().get().iterator();
            Iterator<Double> maxNI = result.maxDeviationN().get().iterator();
            
            while(i.hasNext()) {
                Vec v = i.next();
                double sd = sdI.next();
                double maxp = maxPI.next();
                double maxn = maxNI.next();
                
                // Standard deviation is applied around the spectrum value, e.g. y 0.8 with sd 0.05
                // gives 0.85 and 0.75.
                statPlusSDSeries.add(Vecs.xy(v.x(), v.y() + sd));
                statMinusSDSeries.add(Vecs.xy(v.x(), v.y() - sd));
                // Max deviations are plotted as given, not added to the spectrum value.
                statMaxPSeries.add(Vecs.xy(v.x(), maxp));
                statMaxNSeries.add(Vecs.xy(v.x(), maxn));
            }

            // Green lines mark the plus and minus one standard deviation band, and red lines mark
            // the max deviations.
            scatters.add(ScatterDataDefault.line(DYE_INDEX, statPlusSDSeries, Color.green.darker(), THIN_STROKE));
            scatters.add(ScatterDataDefault.line(DYE_INDEX, statMinusSDSeries, Color.green.darker(), THIN_STROKE));
            scatters.add(ScatterDataDefault.line(DYE_INDEX, statMaxPSeries, Color.red.darker(), THIN_STROKE));
            scatters.add(ScatterDataDefault.line(DYE_INDEX, statMaxNSeries, Color.red.darker(), THIN_STROKE));
        }

        return scatters;
    }
    
    /*
    Returns the name of the series corresponding to the given index if that series is one of those 
    * created by this calculation, or an empty string otherwise.
    */
    static public String seriesName(int index) {
        // Any index other than the three constants, including well positions, gets the empty
        // string.
        if(index == DYE_INDEX) {
            return "Dye Spectrum";
        } else if(index == FILTER_INDEX) {
            return "Filter Spectrum";
        } else if(index == FILTER_ENVELOPE_INDEX) {
            return "Filter Envelope Spectrum";
        }
        return "";
    }

    @Override
    public Set<? extends Changeable> getSources() {
        // Returns the same unmodifiable set on every call.
        return sources;
    }

}

/*
 * Builds the line series for an amplification chart, one per well, from per-well fluorescence
 * readings. Each well's readings are plotted against 1-based cycle numbers and coloured with that
 * well's sample colour. Dye wells get a thicker line plus highlighted cycle windows. These windows
 * come from per-well begin/end indices when default cycles are used, or from the fixed cycle
 * settings otherwise. All the per-well lists are read at the same position i, so they must line up
 * well by well.
 */
package com.norratro.pcr.view.analysis.fsodyecal;

import com.norratro.pcr.analysis.fsodyecal.impl.FSODyeCalAnalysisSettingsAuto;
import com.norratro.pcr.analysis.fsodyecal.impl.FSODyeCalWellAuto;
import com.norratro.pcr.wells.Well;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;
import java.util.Collections;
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

class AmplificationSeriesAuto implements Calculation<List<ScatterData>> {
    /**
     * Holds the six property inputs in an identity-based set and is returned unchanged by
     * getSources.
     */
    private final Set<Changeable> sources;
    
    /**
     * Per-well readings: element i holds one value per cycle for the well at position i in wells
     * and calWells.
     */
    private Prop<CList<double[]>> dat;
    private Prop<CList<Integer>> beginIndex;
    private Prop<CList<Integer>> endIndex;
    private Prop<CList<FSODyeCalWellAuto>> calWells;
    private Prop<FSODyeCalAnalysisSettingsAuto> settings;
    private Prop<CList<Well>> wells;
    
    /**
     * Widths 1, 2 and 5: normal wells, dye wells and selected-window fills, and the wide halos
     * drawn under or around windows.
     */
    private static final Stroke DEFAULT_STROKE = new BasicStroke();
    private static final Stroke HEAVY_STROKE = new BasicStroke(2);
    private static final Stroke HEAVY_STROKE4 = new BasicStroke(5);
    
    static final float dash1[] = {10.0f};
    static final BasicStroke dashed = new BasicStroke(1.0f,
                                                  BasicStroke.CAP_BUTT,
                                                  BasicStroke.JOIN_MITER,
                                                  10.0f, dash1, 0.0f);
            
    
    public AmplificationSeriesAuto(Prop<CList<double[]>> dat, Prop<CList<Integer>> beginIndex, Prop<CList<Integer>> endIndex, Prop<CList<FSODyeCalWellAuto>> calWells, Prop<FSODyeCalAnalysisSettingsAuto> settings, Prop<CList<Well>> wells) {
        this.dat = dat;
        this.beginIndex = beginIndex;
        this.endIndex = endIndex;
        this.calWells = calWells;
        this.wells = wells;
        this.settings = settings;
        
        // Membership is by reference, so two distinct property objects are both kept even if they
        // compare equal.
        Set<Changeable> tempSources = new IdentityHashSet<Changeable>();
        tempSources.add(dat);
        tempSources.add(beginIndex);
        tempSources.add(endIndex);
        tempSources.add(calWells);
        tempSources.add(settings);
        tempSources.add(wells);
        
        sources = Collections.unmodifiableSet(tempSources);
    }
    
    @Override
    public List<ScatterData> calculate() {
        List<ScatterData> scatters = new LinkedList<ScatterData>();
        // Nothing to plot without data
        if(dat == null || dat.get() == null) return scatters;
        // Produces zero or more series per well, each tagged with the well's position i as its id.
        for (int i = 0; i < dat.get().size(); i++) {
            double[] ds = dat.get().get(i);
            
            // Starting from the infinities lets the first reading replace both bounds.
            double bg = Double.POSITIVE_INFINITY;
            double dye = Double.NEGATIVE_INFINITY;
            for (int c = 0; c < ds.length; c++) {
                bg = Math.min(bg, ds[c]);
                dye = Math.max(dye, ds[c]);
            }
            // With bg 0 and dye 1 the scaling (ds[c] - 0) / (1 - 0) leaves each reading as it is,
            // e.g. 0.37 stays 0.37.
            bg = 0; // Means that the data is raw for now.
            dye = 1;
            // At least handle these edge cases:
            if (Double.isInfinite(bg) || Double.isInfinite(dye) || bg == dye) continue;

            List<Vec> normalized = new LinkedList<Vec>();
            for (int c = 0; c < ds.length; c++) {
                // The x value is the cycle number counted from 1, so reading c = 0 is plotted at x
                // = 1.
                normalized.add(Vecs.xy(c + 1, (ds[c] - bg)/(dye - bg)));
            }
            // A well is plotted only when its sample colour and its dye flag are both present;
            // otherwise it contributes no series at all.
            if(wells != null && wells.get() != null && wells.get().get(i) != null && wells.get().get(i).sample() != null && wells.get().get(i).sample().get() != null && wells.get().get(i).sample().get().color() != null && wells.get().get(i).sample().get().color().get() != null && calWells != null && calWells.get() != null && calWells.get().get(i) != null && calWells.get().get(i).dye() != null && calWells.get().get(i).dye().get() != null) {
                // Add each normalized plot:
                scatters.add(ScatterDataDefault.line(i, normalized, wells.get().get(i).sample().get().color().get(), 
                (calWells.get().get(i).dye().get()) ? HEAVY_STROKE : DEFAULT_STROKE));
                // Add dye spectrum:
    
                if (calWells.get().get(i).dye().get()) {
                    // Default-cycle mode draws windows around the per-well begin and end indices;
                    // the other branch uses the global cycle settings.
                    if(settings.get().useDefaultCycles().get()) {
                        boolean waring = settings.get().warnings().get().get(i).warning().get();
                        int beginI = beginIndex.get().get(i);
                        int endI = endIndex.get().get(i);
    
                        // The windows at the unmodified indices are drawn first in translucent
                        // dark red to mark them as flagged.
                        if(waring) {
                            Color warningHalo = new Color(128, 0, 0, 128);
    
                            List<Vec> warningZoneBegin = new LinkedList<Vec>();
                            // Walks backwards and includes beginI itself, e.g. beginI = 3 gives
                            // cycles 3, 2, 1, 0, plotted at x = 4 down to 1.
                            for (int c = beginI; c >= Math.max(0, beginI - 5); c--) {
                                warningZoneBegin.add(Vecs.xy(c + 1, (ds[c] - bg)/(dye - bg)));
                            }
                            scatters.add(ScatterDataDefault.line(i, warningZoneBegin, warningHalo, HEAVY_STROKE4));
    
    
                            List<Vec> warningZoneEnd = new LinkedList<Vec>();
                            // Forward window of up to five readings clipped to the data, e.g. endI
                            // = 10 with 40 readings gives cycles 10 to 14.
                            for (int c = endI; c < Math.min(ds.length, endI + 5); c++) {
                                warningZoneEnd.add(Vecs.xy(c + 1, (ds[c] - bg)/(dye - bg)));
                            }
                            scatters.add(ScatterDataDefault.line(i, warningZoneEnd, warningHalo, HEAVY_STROKE4));
    
                            // From here the selected windows use the modified indices, so a warned
                            // well shows both its flagged and its replacement windows.
                            beginI = settings.get().warnings().get().get(i).bgIndexModified().get();
                            endI = settings.get().warnings().get().get(i).dyeIndexModified().get();
                        }
    
                        // The black halo and the sample-colour fill share the same points, giving
                        // a sample-coloured segment outlined in black.
                        Color okHalo = Color.black;
                        Color okFill = wells.get().get(i).sample().get().color().get();
    
                        List<Vec> selectedZoneBegin = new LinkedList<Vec>();
                        for (int c = beginI; c >= Math.max(0, beginI - 5); c--) {
                            selectedZoneBegin.add(Vecs.xy(c + 1, (ds[c] - bg)/(dye - bg)));
                        }
                        // The 5-wide halo is added before the 2-wide fill on the same points.
                        scatters.add(ScatterDataDefault.line(i, selectedZoneBegin, okHalo, HEAVY_STROKE4));
                        scatters.add(ScatterDataDefault.line(i, selectedZoneBegin, okFill, HEAVY_STROKE));
    
                        List<Vec> selectedZoneEnd = new LinkedList<Vec>();
                        for (int c = endI; c < Math.min(ds.length, endI + 5); c++) {
                            selectedZoneEnd.add(Vecs.xy(c + 1, (ds[c] - bg)/(dye - bg)));
                        }
                        scatters.add(ScatterDataDefault.line(i, selectedZoneEnd, okHalo, HEAVY_STROKE4));
                        scatters.add(ScatterDataDefault.line(i, selectedZoneEnd, okFill, HEAVY_STROKE));
                    } else {
                        // End of the background window, e.g. start 2 and count 3 give bgEnd 5.
                        int bgEnd = settings.get().bgCycleStart().get() + settings.get().bgCycleCount().get();
                        int dyeStart = settings.get().dyeCycleStart().get();
    
                        List<Vec> bg1 = new LinkedList<Vec>();
                        // Runs from bgEnd down to bgEnd minus the count, inclusive, so count 3
                        // from bgEnd 5 gives cycles 5, 4, 3, 2, which is four points.
                        for (int c = bgEnd; c >= Math.max(0, bgEnd - settings.get().bgCycleCount().get()); c--) {
                            bg1.add(Vecs.xy(c + 1, (ds[c] - bg)/(dye - bg)));
                        }
                        scatters.add(ScatterDataDefault.line(i, bg1, Color.red, HEAVY_STROKE4));
                        scatters.add(ScatterDataDefault.line(i, bg1, Color.yellow, HEAVY_STROKE));
    
    
                        List<Vec> dye1 = new LinkedList<Vec>();
                        // Takes the configured number of cycles from dyeStart, clipped to the
                        // data, e.g. start 20 and count 5 gives cycles 20 to 24.
                        for (int c = dyeStart; c < Math.min(ds.length, dyeStart + settings.get().dyeCycleCount().get()); c++) {
                            dye1.add(Vecs.xy(c + 1, (ds[c] - bg)/(dye - bg)));
                        }
                        scatters.add(ScatterDataDefault.line(i , dye1, Color.red, HEAVY_STROKE4));
                        scatters.add(ScatterDataDefault.line(i, dye1, Color.yellow, HEAVY_STROKE));
                    }
                }
            }
        }
        
        // Empty when dat or its value is null, or when no well passes the colour and dye-flag
        // check.
        return scatters;
    }
    
    @Override
    public Set<? extends Changeable> getSources() {
        return sources;
    }
}

/*
 * Builds the set of line series a scatter graph draws for the CQ calls' amplification curves.
 * calculate reads its input properties, chooses which dyes to show, then walks each dye's calls.
 * For each call it picks a color, optionally smooths the curve with a Savitsky-Golay filter,
 * optionally trims early cycles, and stores the line under an ID made of the call's position and
 * dye. The constructors fix the strokes and gather the inputs into the set returned by getSources.
 * One constructor takes a multi-selection of dyes and the other a single dye property; calculate
 * follows whichever one is non-null.
 */
package com.norratro.pcr.view.analysis.cq;

import com.norratro.maths.curve.SavitskyGolayFilter;
import com.norratro.pcr.PCR;
import com.norratro.pcr.analysis.cq.CQCall;
import com.norratro.pcr.analysis.cq.CQCallList;
import com.norratro.pcr.dye.Dye;
import com.norratro.pcr.view.PCRViewUtils;
import com.norratro.pcr.wells.PCRTarget;
import com.norratro.pcr.wells.Sample;
import com.norratro.pcr.wells.Well;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.NavigableMap;
import java.util.Set;

import org.tornetro.calculation.Calculation;
import org.tornetro.collection.CList;
import org.tornetro.collection.CMap;
import org.tornetro.collection.impl.IdentityHashSet;
import org.tornetro.graph.generic.GraphPainterUtils;
import org.tornetro.graph.generic.scatter.ScatterData;
import org.tornetro.graph.generic.scatter.ScatterDataDefault;
import org.tornetro.graph.generic.scatter.ScatterGraphDataMapDefault;
import org.tornetro.graph.generic.selection.HierarchyID;
import org.tornetro.graph.generic.selection.HierarchyIDDefault;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Changeable;
import org.tornetro.properties.list.selection.MultiSelectionReference;
import org.tornetro.vector.Vec;

public class CQCallSeriesCalculation implements Calculation<NavigableMap<HierarchyID<Dye>, List<ScatterData<HierarchyID<Dye>>>>> {
	private final Prop<ColorCQSeriesBy> colorBy;
	private final Prop<? extends CMap<Dye, CQCallList>> callMap;
	private final Prop<CList<Well>> wells;
	/**
	 * Set only by the first constructor and null otherwise, so in that case calculate falls
	 * through to singleSelecionDye.
	 */
	private final MultiSelectionReference<Dye> dye;
	/**
	 * Set only by the second constructor; the first constructor stores null here.
	 */
	private final Prop<Dye> singleSelecionDye;
	private final Prop<Boolean> allDyes;
	private final Prop<Vec> range;
	private final Prop<Boolean> performFiltering;
	private final Prop<Boolean> showEarlyCycles;
	/**
	 * Unmodifiable set of the input properties, built once in each constructor; a dye input is
	 * included only when it is non-null.
	 */
	private Set<Changeable> sources;
	private final Stroke dataStroke;
	private final Stroke earlyStroke;
	private final Stroke fitStroke;
	
	private static final int FILTER_DEGREE = 2;
	private static final int FILTER_NEIGHBOURS = 3;
	/**
	 * Smoothing filter shared by all instances, built from FILTER_NEIGHBOURS neighbours and a
	 * degree-two polynomial; it is used only when performFiltering is true.
	 */
	private static final SavitskyGolayFilter SAVITSKY_GOLAY_FILTER = new SavitskyGolayFilter(FILTER_NEIGHBOURS, FILTER_DEGREE, 1.0);
	
	private static final float DATA_WIDTH = 1f;	
	
	private static final double EARLY_ALPHA = .5;
	private static final double EARLY_GREYNESS = .5;
	private static final float EARLY_WIDTH = 1f;
	private static final boolean DISPLAY_SEPARATE_EARLY_CURVE = false;
	
	public CQCallSeriesCalculation(
			Prop<ColorCQSeriesBy> colorBy,
			Prop<? extends CMap<Dye, CQCallList>> callMap,
			Prop<CList<Well>> wells,
			MultiSelectionReference<Dye> dye,
			Prop<Boolean> allDyes,
			Prop<Vec> range,
			Prop<Boolean> performFiltering, boolean showEarlyDefault, 
			Prop<Boolean> showEarlyCycles) {
		super();
		// Fit curves are drawn 1.5 times as wide as data lines, with equal 5-unit dashes and gaps,
		// so they stand apart from the solid data lines.
		float[] dashesArray = { 5f };
		fitStroke = new BasicStroke(DATA_WIDTH * 1.5f, BasicStroke.CAP_BUTT,
				BasicStroke.JOIN_MITER, 10.0f, dashesArray, 0.0f);
		this.colorBy = colorBy;
		this.callMap = callMap;
		this.wells = wells;
		this.dye = dye;
		this.singleSelecionDye = null;
		this.allDyes = allDyes;
		this.range = range;
		this.performFiltering = performFiltering;
		this.showEarlyCycles = showEarlyCycles;
		// IdentityHashSet compares by reference, so each property object is listed once whatever
		// its equals method does.
		Set<Changeable> sources = new IdentityHashSet<Changeable>();
		sources.add(colorBy);
		sources.add(callMap);
		sources.add(wells);
		if (dye != null)
			sources.add(dye);
		sources.add(allDyes);
		sources.add(range);
		sources.add(performFiltering);
		sources.add(showEarlyCycles);
		this.sources = Collections.unmodifiableSet(sources);
		earlyStroke	= new BasicStroke(EARLY_WIDTH);
		dataStroke = new BasicStroke(DATA_WIDTH);
	}
	
	public CQCallSeriesCalculation(
			Prop<ColorCQSeriesBy> colorBy,
			Prop<? extends CMap<Dye, CQCallList>> callMap,
			Prop<CList<Well>> wells,
			Prop<Dye> singleSelecionDye,
			Prop<Boolean> allDyes,
			Prop<Vec> range,
			Prop<Boolean> performFiltering,
			Prop<Boolean> showEarlyCycles) {
		super();
		// This variant draws fit curves 3 units wide, with 2-unit dashes and 3-unit gaps.
		fitStroke = new BasicStroke(3, BasicStroke.CAP_BUTT,
				BasicStroke.JOIN_BEVEL, 0.0f, new float[]{2.0f, 3.0f}, 0.0f);
		this.colorBy = colorBy;
		this.callMap = callMap;
		this.wells = wells;
		this.dye = null;
		this.singleSelecionDye = singleSelecionDye;
		this.allDyes = allDyes;
		this.range = range;
		this.performFiltering = performFiltering;
		this.showEarlyCycles = showEarlyCycles;
		Set<Changeable> sources = new IdentityHashSet<Changeable>();
		sources.add(colorBy);
		sources.add(callMap);
		sources.add(wells);
		if (singleSelecionDye != null)
			sources.add(singleSelecionDye);
		sources.add(allDyes);
		sources.add(range);
		sources.add(performFiltering);
		sources.add(showEarlyCycles);
		
		this.sources = Collections.unmodifiableSet(sources);
		earlyStroke	= new BasicStroke(EARLY_WIDTH);
		dataStroke = new BasicStroke(DATA_WIDTH);
	}
	
	@Override
	public Set<? extends Changeable> getSources() {
		return sources;
	}

	@Override
	public NavigableMap<HierarchyID<Dye>, List<ScatterData<HierarchyID<Dye>>>> calculate() {
		
		// Most inputs are read once up front; colorBy, wells and range are read again for each
		// call inside the loop.
		MultiSelectionReference<Dye> ly_dye = dye;
		Boolean ly_allDyes = allDyes.get();
		CMap<Dye, CQCallList> ly_map = callMap.get();
		// performFiltering must hold a value here, because it is unboxed to a primitive.
		boolean ly_performFiltering = performFiltering.get();
		// Early cycles are shown unless a showEarlyCycles property exists and holds false.
		boolean ly_showEarlyCycles = true;
		if (showEarlyCycles != null) {
			Boolean show = showEarlyCycles.get();
			if (show != null) {
				ly_showEarlyCycles = show;
			}
		}
		
		ScatterGraphDataMapDefault<HierarchyID<Dye>> map = new ScatterGraphDataMapDefault<HierarchyID<Dye>>();
		
		// With no call map, the empty map is returned.
		if (ly_map != null) {
			// Counts dyes in iteration order and serves as the fallback color index when coloring
			// by target.
			int di = 0;
			
			// Precedence: if allDyes is true, every dye in the call map is shown; otherwise the
			// multi-selection's chosen indices are mapped to dyes; otherwise the single dye
			// property is used. A HashSet drops duplicates, but its iteration order is
			// unspecified, and so is the order of di.
			Set<Dye> showDyes = new HashSet<Dye>();
			if (ly_allDyes != null && ly_allDyes){
				showDyes.addAll(ly_map.keySet());
			} else if (ly_dye != null){
				if (ly_dye != null) {
					
					for (Integer i : ly_dye.selection().get()) {
						showDyes.add(ly_dye.value().get().get(i));
					}
				}
			} else if (singleSelecionDye != null){
				Dye dy = singleSelecionDye.get();
				showDyes.add(dy);
			}
			
			for (Dye dye : showDyes) {
				// A selected dye that is absent from the call map produces no series, though di
				// still advances.
				CQCallList list = ly_map.get(dye);
				
				if (list != null) {
					// Position of the call within the dye's list; it drives the default color, the
					// well lookup and the series ID.
					int i = 0;
					
					for (CQCall call : list) {
						
						if (call != null) {
							// The palette color for this position is the default, and it stays in
							// use when colorBy matches none of the branches below.
							Color color = GraphPainterUtils.defaultColor(i);
							
							// Choose the color the curve should be
							if (colorBy.get() == ColorCQSeriesBy.TARGET) {
								// Target coloring starts from a per-dye palette color. It switches
								// to the target's own color when the well at the same position as
								// this call maps this dye to a target.
								color = GraphPainterUtils.defaultColor(di);
								if (wells != null && wells.get() != null && wells.get().size() > i) {
									Well w = wells.get().get(i);
									if (w != null) {
										Prop<CMap<Dye, PCRTarget>> prop = w.dyeToTargets();
										if (prop != null && prop.get() != null &&
												prop.get().containsKey(dye)) {
											color = prop.get().get(dye).color().get();
										}
									}
								}
							} else if (colorBy.get() == ColorCQSeriesBy.CQ) {
								// Example: with range (15, 35) and a positive call at CQ 25, this
								// gives the hue halfway along CQCallStamp's scale.
								color = CQCallStamp.chooseColor(call, range.get());
							} else if (colorBy.get() == ColorCQSeriesBy.SAMPLE) {
								// Sample coloring looks up the well at the call's position; a well
								// without a sample gets the blank-well color.
								Sample sample = wells.get().get(i).sample().get();
								if (sample == null) {
									color = PCRViewUtils.blankWellColor();
								} else {
									color = sample.color().get();
								}
							} else if (colorBy.get() == ColorCQSeriesBy.POSNEG) {
								color = PCRViewUtils.cqCallColor(call.positive().get(), call.indeterminate().get());
							}
							
							final List<Vec> curve = call.curve().get();
							// Calls without a curve get no data series
							
							final int colorIndex = i;
							if (curve != null) {
								List<Vec> toUseDataList;
								if (ly_performFiltering) {
									// When filtering is on, the smoothed points replace the raw
									// ones; otherwise the raw points are copied into a new list.
									toUseDataList = SAVITSKY_GOLAY_FILTER.filterAndFillCurve(curve);
								} else {
									toUseDataList = new LinkedList<Vec>(curve);
								}
									
								// Series are keyed by call position and dye, so the same position
								// under two dyes gives two separate series.
								HierarchyID<Dye> hid = new HierarchyIDDefault<Dye>(colorIndex, dye);
								
								// Trimming happens only when early cycles are hidden and the
								// call's parameters carry an Early cycle count value.
								if (!ly_showEarlyCycles) {
									if (call.parameters().get().containsKey("Early cycle count")) {
										Double earlyPoint = call.parameters().get().get("Early cycle count");
										List<Vec> earlyList = new ArrayList<Vec>();
										// Example: with an early count of 3 and points at cycles 1
										// to 40, the points at 1, 2 and 3 fall below 3.2 and are
										// dropped, so the series starts at cycle 4.
										if (earlyPoint != null) {

											// Drop the leading early-cycle points, keeping at least two
											while (toUseDataList.size() > 2 && toUseDataList.get(0).x() < earlyPoint + .2) {
												earlyList.add(toUseDataList.get(0));
												// subList returns a view, so each step narrows the
												// window instead of removing from the underlying
												// list.
												toUseDataList = toUseDataList.subList(1, toUseDataList.size());
											}

											earlyList.add(toUseDataList.get(0));
										}
									}
								}

								map.put(hid, ScatterDataDefault.line(hid, toUseDataList, color, dataStroke));
							}
							
							if (PCR.godModeEnabled()) { // Display fit curve only in god mode
								// Reuses the data curve's color and hierarchy ID, drawn with the
								// dashed fit stroke.
								final List<Vec> fitCurve = call.fitCurve().get();

								if (fitCurve != null) {
									HierarchyID<Dye> hid = new HierarchyIDDefault<Dye>(colorIndex, dye);
									map.put(hid, ScatterDataDefault.line(hid, new LinkedList<Vec>(fitCurve), color, fitStroke));
								}
							}
						}
						// Incremented for null calls too, so positions stay aligned with the call
						// list and with the wells list.
						i++;
					}
				}
				// Advanced for every shown dye, including dyes with no calls.
				di++;
			}
		}
		
		return map;
	}

}

/*
 * MeltCallAuto holds one melt call: the differentiated, raw differentiated and raw curves, a
 * parameter map, the combined and automatic peak lists and the peak indices, each wrapped in a
 * bean property that the constructor builds from its arguments. meltPeaksString is a calculated
 * property whose value is derived from meltPeaks through peaksStringCalc.
 */
package com.norratro.pcr.analysis.melt.impl;

import com.norratro.pcr.analysis.melt.MeltCall;
import com.norratro.pcr.analysis.melt.MeltPeak;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.collection.CList;
import org.tornetro.collection.CMap;
import org.tornetro.collection.impl.CListDefault;
import org.tornetro.collection.impl.CMapDefault;
import org.tornetro.properties.Prop;
import org.tornetro.properties.calculated.impl.ListCalculation;
import org.tornetro.vector.Vec;

/**
 * Class implementation for the output of a {@link MeltCall}. 
 *
 */
public class MeltCallAuto extends BeanDefault implements MeltCall {
	
	private final Prop<CList<Vec>> differentiatedCurve;
	private final Prop<CList<Vec>> rawDifferentiatedCurve;
	private final Prop<CList<Vec>> rawCurve;
	
	private final Prop<CList<MeltPeak>> meltPeaks;
	private final Prop<CList<MeltPeak>> meltPeaksAuto;
	private final Prop<CMap<String, Double>> parameters;
	private final Prop<CList<int[]>> meltPeaksIndices;
	
	/**
	 * Shared by every instance. It formats each peak temperature to two decimal places, so 72.456
	 * becomes "72.46".
	 */
	private static final DecimalFormat format = new DecimalFormat("0.00");
	
	/**
	 * Uses a non-reflective calculation
	 */
	private final ListCalculation<Prop<CList<MeltPeak>>, String> peaksStringCalc = 
		new ListCalculation<Prop<CList<MeltPeak>>, String>(){
			@Override
			public String calculate(List<? extends Prop<CList<MeltPeak>>> inputs)
			{
				// The text is built from every peak in each input list. Peaks are joined with ",
				// ", and a null peak is written as "None". For example, peaks at 78.123 and null
				// give "78.12, None".
				StringBuffer sb=new StringBuffer();
				
				for(Prop<CList<MeltPeak>> list:inputs) {
					boolean first=true;
					for(MeltPeak peak:list.get()) {
						if(!first) {
							sb.append(", ");
						}
						sb.append((peak==null)?"None":format.format(peak.getTemperature()));
						first=false;
					}
				}
				
				return sb.toString();
			}
	};
	
	private final Prop<String> meltPeaksString;
	
	/**
	 * Constructs the single call
	 * 
	 * @param peaks auto and user melt peaks
	 * @param autoPeaks Programme calculated melt peaks
	 * @param parameters
	 */
	public MeltCallAuto(List<MeltPeak> peaks,
			List<MeltPeak> autoPeaks,
			Map<String, Double> parameters,
			List<Vec> differentialCurve,
			List<Vec> rawDifferentialCurve,
			List<Vec> rawCurve,
			List<int[]> indices) 
	{
		this.parameters = createMap(String.class, Double.class, "parameters", 
				CMapDefault.create(parameters));
		this.differentiatedCurve = createList(Vec.class, "differentiatedCurve", 
		CListDefault.create(differentialCurve));
		this.rawDifferentiatedCurve = createList(Vec.class, "rawDifferentiatedCurve",
				CListDefault.create(rawDifferentialCurve));
		this.rawCurve = createList(Vec.class, "rawCurve",CListDefault.create(rawCurve));
		this.meltPeaks = createList(MeltPeak.class, "meltPeaks", 
				CListDefault.create(peaks));
		this.meltPeaksAuto = createList(MeltPeak.class, "meltPeaksAuto", 
				CListDefault.create(autoPeaks));
		this.meltPeaksIndices = createList(int[].class, "meltPeaksIndices", CListDefault.create(indices));
		
		// This must run after meltPeaks is assigned because that property is the only input. The
		// string therefore follows the combined peaks, not meltPeaksAuto.
		this.meltPeaksString = listCalculated(String.class, 
				"meltPeaksString", peaksStringCalc, meltPeaks);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Prop<CList<Vec>> smoothDifferentiatedCurve() {
		return differentiatedCurve;
	}

	/**
	 * This returns the same property as smoothDifferentiatedCurve, so both views share the one
	 * differentiated curve.
	 */
	@Override
	public Prop<CList<Vec>> curve() {
		return this.differentiatedCurve;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Prop<CList<Vec>> rawDifferentiatedCurve() {
		return rawDifferentiatedCurve;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Prop<CList<Vec>> rawCurve() {
		return rawCurve;
	}
	
	@Override
	public Prop<CList<MeltPeak>> meltPeaksAuto() {
		return meltPeaksAuto;
	}
	
	public Prop<CList<int[]>> meltPeaksIndices() {
		return meltPeaksIndices;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Prop<CList<MeltPeak>> meltPeaks() {
		return this.meltPeaks;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Prop<CMap<String, Double>> parameters() {
		return parameters;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		// The count includes null entries in meltPeaks. Two entries give "Melt Call, 2 peaks.".
		return "Melt Call, " + this.meltPeaks().get().size() + " peaks.";
	}
	
	@Override
	public Prop<String> meltPeaksString() {
		return this.meltPeaksString;
	}
}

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
import org.tornetro.io.Using;
import org.tornetro.properties.Prop;
import org.tornetro.properties.calculated.impl.ListCalculation;
import org.tornetro.vector.Vec;

/**
 * Default implementation of {@link MeltCall}
 *
 */
public class MeltCallDefault extends BeanDefault implements MeltCall
{
	
	/**
	 * {@link Prop} for the curve of fluorescence vs. temperature
	 * for this melt call.  This is stored as a list of points, not simply
	 * y values.
	 */
	private final Prop<CList<Vec>> curve;
	
	/**
	 * {@link Prop} for the curve of fluorescence vs. temperature
	 * for this melt call. This is stored as a list of points, not simply
	 * y values.
	 * 
	 * This curve is the raw fluorescence signal.
	 */
	private final Prop<CList<Vec>> rawCurve;

	/**
	 * {@link Prop} for the list of detected {@link MeltPeak}s
	 * for this melt call
	 */
	private final Prop<CList<MeltPeak>> meltPeaks;
	
	/**
	 * {@link Prop} for the list of calculated parameters for this melt call
	 */
	private final Prop<CMap<String, Double>> parameters;
	
	//DecimalFormat for converting doubles to strings
	private static final DecimalFormat format = new DecimalFormat("0.00");  
			
	//Updates {@link #meltPeaksString} when {@link #meltPeaks} changes
	private final ListCalculation<Prop<CList<MeltPeak>>,String> peaksStringCalc =
		new ListCalculation<Prop<CList<MeltPeak>>,String>()
		{
			// Joins the temperatures of every peak in the list with ", ", two decimals each; a
			// null peak is written as "None". Peaks 71.234 and 84.5 give "71.23, 84.50"; an empty
			// list gives "".
			public String calculate(List<? extends Prop<CList<MeltPeak>>> values)
			{
				//Create a string representing all peaks each separated by a comma
				StringBuffer b = new StringBuffer();
				for (Prop<CList<MeltPeak>> cl : values)
				{
					// Reset for each source prop, so with more than one prop the strings are
					// joined with no separator between them; only one prop (meltPeaks) is passed
					// here.
					boolean first = true;
					for (MeltPeak peak : cl.get())
					{
						if (!first) b.append(", ");
						// DecimalFormat is not thread-safe and this instance is static, shared by
						// every MeltCallDefault.
						b.append(peak == null ? "None" : format.format(peak.getTemperature()));
						first = false;
					}
				}
				return b.toString();
			}
		};
	 /**
	 * {@link Prop} for a text list of peaks
	 */
	private final Prop<String> meltPeaksString;
	

	
	/**
	 * Names match the bean property names created below, so they must change together.
	 */
	@Using({"meltPeaks", "parameters", "curve", "rawCurve"})
	public MeltCallDefault(List<MeltPeak> meltPeaks, Map<String, Double> parameters, 
			List<Vec> curve, List<Vec> rawCurve)
	{
		// The given collections are wrapped into CMap/CList instances owned by this bean's props.
		this.parameters = createMap(String.class, Double.class, "parameters", CMapDefault.create(parameters));
		this.curve = createList(Vec.class, "curve", CListDefault.create(curve));
		this.rawCurve = createList(Vec.class, "rawCurve", CListDefault.create(rawCurve));

		// meltPeaks must be created before meltPeaksString, which takes it as its source and is
		// recalculated whenever it changes.
		this.meltPeaks = createList(MeltPeak.class, "meltPeaks", CListDefault.create(meltPeaks));
		this.meltPeaksString = listCalculated(String.class, "meltPeaksString", peaksStringCalc, this.meltPeaks);
	}

	public Prop<CList<Vec>> curve()
	{
		return curve;
	}
	
	public Prop<CList<Vec>> rawCurve()
	{
		return rawCurve;
	}

	/**
	 * @see com.norratro.pcr.analysis.melt.MeltCall#meltPeaks()
	 */
	public Prop<CList<MeltPeak>> meltPeaks()
	{
		return meltPeaks;
	}
	
	
	/**
	 * @see com.norratro.pcr.analysis.melt.MeltCall#parameters()
	 */
	public Prop<CMap<String, Double>> parameters()
	{
		return parameters;
	}
	
	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		// Counts list entries, including any null peaks.
		return "Melt Call, " + meltPeaks().get().size() + " peaks.";
	}

	/**
	 * @see com.norratro.pcr.analysis.melt.MeltCall#meltPeaksString()
	 */
	public Prop<String> meltPeaksString()
	{
		return meltPeaksString;
	}

	/**
	 * @see com.norratro.pcr.analysis.melt.MeltCall#meltPeaksAuto()
	 */
	public Prop<CList<MeltPeak>> meltPeaksAuto()
	{
		// Returns null, not an empty prop; callers must check for it.
		return null;
	}

	/**
	 * @see com.norratro.pcr.analysis.melt.MeltCall#smoothDifferentiatedCurve()
	 */
	public Prop<CList<Vec>> smoothDifferentiatedCurve()
	{
		// Both differentiated-curve accessors return the same curve prop as curve(); edits through
		// one are seen through the others.
		return curve;
	}

	/**
	 * @see com.norratro.pcr.analysis.melt.MeltCall#rawDifferentiatedCurve()
	 */
	public Prop<CList<Vec>> rawDifferentiatedCurve()
	{
		return curve;
	}
}

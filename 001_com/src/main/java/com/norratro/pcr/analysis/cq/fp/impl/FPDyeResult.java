package com.norratro.pcr.analysis.cq.fp.impl;

import com.norratro.pcr.analysis.IntensityThreshold;
import com.norratro.pcr.analysis.cq.CQDyeResult;

import java.text.DecimalFormat;
import java.text.Format;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.calculation.Calculation;
import org.tornetro.collection.CList;
import org.tornetro.collection.impl.CListCalculated;
import org.tornetro.collection.impl.IdentityHashSet;
import org.tornetro.graph.threshold.impl.CoordinateThresholdMover;
import org.tornetro.properties.Prop;
import org.tornetro.properties.list.ListProp;
import org.tornetro.transformer.PathStep;

/**
 * The overall results of FP Call analysis for one dye
 */
public class FPDyeResult extends BeanDefault implements CQDyeResult
{
	/**
	 * Two decimal places, so a threshold of 0.12345 is labelled "Auto Quant. 0.12".
	 */
	private static final Format format = new DecimalFormat("0.00");
	
	private final Prop<IntensityThreshold> quantThreshold;
	private final Prop<IntensityThreshold> positiveThreshold;
	
	private final CListCalculated<IntensityThreshold> thresholdList;
	
	/**
	 * Create
	 * 
	 * @param quantValue Value of the quant. threshold
	 * @param positiveValue Value of the positive threshold
	 */
	public FPDyeResult(double quantValue, double positiveValue)
	{
		super();

		// Labels embed the value at construction time; they do not follow later edits of the
		// threshold value.
		quantThreshold = create(IntensityThreshold.class, "quantThreshold", 
				new IntensityThreshold("Auto Quant. " + format.format(quantValue), quantValue));
		positiveThreshold = create(IntensityThreshold.class, "positiveThreshold", 
				new IntensityThreshold("Auto Positive " + format.format(positiveValue), positiveValue));

		// Don't allow thresholds for FPDyeResult to be edited
		quantThreshold.get().features().putMetadata(CoordinateThresholdMover.DO_NOT_EDIT);
		// Both thresholds are marked read-only because they are the automatically derived results
		// of one analysis, not user settings.
		positiveThreshold.get().features().putMetadata(CoordinateThresholdMover.DO_NOT_EDIT);
		
		// Must come after both thresholds are created, since the calculation captures them as
		// sources in its constructor.
		thresholdList = new CListCalculated<IntensityThreshold>(new ThresholdListCalculation());
		
		thresholds = createList(IntensityThreshold.class, "thresholds", thresholdList);
	}
	
	/** 
	 * Threshold for quantification (Cq calculation).
	 * 
	 * <br>
	 * This is specified as an absolute value for the threshold.
	 */
	public Prop<IntensityThreshold> quantThreshold()
	{
		return quantThreshold;
	}

	/**
	 * Threshold for positive call. If max. of curve is beyond
	 * this then it is deemed to be positive.
	 * <br>
	 * This is specified as an absolute value for the threshold.
	 */
	public Prop<IntensityThreshold> positiveThreshold(){
		return positiveThreshold;
	}

	/**
	 * Get a list of all the thresholds (for purpose of plotting)
	 */
	public Prop<CList<IntensityThreshold>> thresholds(){
		return thresholds;
	}
	/**
	 * Assigned in the constructor after thresholdList exists, as it wraps that calculated list.
	 */
	private final ListProp<IntensityThreshold> thresholds;
	
	
	
    /**
     * Always yields exactly two entries, quant first then positive, rebuilt whenever either source
     * prop changes.
     */
    private class ThresholdListCalculation implements Calculation<List<IntensityThreshold>>
	{
		private Set<Prop<?>> sourceProps;

		/**
		 * Create
		 */
		public ThresholdListCalculation()
		{
			// Identity set, so the two props count as distinct sources even if they compare equal.
			IdentityHashSet<Prop<?>> sourceHash = new IdentityHashSet<Prop<?>>();
			sourceHash.add(quantThreshold);
			sourceHash.add(positiveThreshold);
			
			sourceProps = Collections.unmodifiableSet(sourceHash);
		}

		@Override
		public List<IntensityThreshold> calculate()
		{
			List<IntensityThreshold> threshList = new LinkedList<IntensityThreshold>();
			threshList.add(quantThreshold.get());
			threshList.add(positiveThreshold.get());

			return threshList;
		}

		@Override
		public Set<Prop<?>> getSources()
		{
			return sourceProps;
		}

	}
	
	/**
	 * Path to thresholds
	 */
	public static final PathStep<FPDyeResult, CList<IntensityThreshold>> toThresholds =
		new PathStep<FPDyeResult, CList<IntensityThreshold>>()
	{	
		@Override
		public Prop<CList<IntensityThreshold>> transform(FPDyeResult start)
		{
			return start.thresholds();
		}		
		
	};
}

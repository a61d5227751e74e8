/*
 * Describes one melt call as a bean of properties: raw, normalised and shifted curves, the curve
 * inherited from HasCurve, cluster points, an integer classifier, a mount bias correction flag, a
 * temperature shift, named parameters and change point indices. Each static PathStep constant maps
 * an HRMCall to one of these properties, so other code can build property paths without writing
 * its own accessors.
 */
package com.norratro.pcr.analysis.hrmauto;

import org.tornetro.bean.Bean;
import org.tornetro.collection.CList;
import org.tornetro.collection.CMap;
import org.tornetro.curve.HasCurve;
import org.tornetro.properties.Prop;
import org.tornetro.transformer.PathStep;
import org.tornetro.vector.Vec;

public interface HRMCall extends Bean, HasCurve
{
	Prop<CList<Vec>> rawCurve();
	Prop<CList<Vec>> normalisedCurve();
	Prop<CList<Vec>> shiftedCurve();
	/**
	 * Redeclared from HasCurve with the list-of-Vec type.
	 */
	@Override
	Prop<CList<Vec>> curve();
	Prop<CList<Vec>> clusterPoints();
	
	Prop<Integer> classifier();
	
	Prop<Boolean> usedForMountBiasCorrection();
	
	Prop<Double> temperatureShiftValue();
	
	Prop<CMap<String, Double>> parameters();
	
	Prop<CList<Integer>> changePoints();
		
	/**
	 * Interface fields are implicitly public static final. Each anonymous step only returns the
	 * matching property of the source and creates nothing.
	 */
	static final PathStep<HRMCall, CList<Vec>> toRawCurve = 
		new PathStep<HRMCall, CList<Vec>>()
	{
		@Override
		public Prop<CList<Vec>> transform(HRMCall source)
		{
			return source.rawCurve();
		}
	};
	
	static final PathStep<HRMCall, Boolean> toUsedForMountBiasCorrection = 
		new PathStep<HRMCall, Boolean>()
	{
		@Override
		public Prop<Boolean> transform(HRMCall source)
		{
			return source.usedForMountBiasCorrection();
		}
	};
	
	static final PathStep<HRMCall, Integer> toClassifier = 
		new PathStep<HRMCall, Integer>()
	{
		@Override
		public Prop<Integer> transform(HRMCall source)
		{
			return source.classifier();
		}
	};
	
	static final PathStep<HRMCall, CList<Vec>> toCluster = 
		new PathStep<HRMCall, CList<Vec>>()
	{
		@Override
		public Prop<CList<Vec>> transform(HRMCall source)
		{
			return source.clusterPoints();
		}
	};
	
	static final PathStep<HRMCall, CList<Vec>> toNormalisedCurve = 
		new PathStep<HRMCall, CList<Vec>>()
	{
		@Override
		public Prop<CList<Vec>> transform(HRMCall source)
		{
			return source.normalisedCurve();
		}
	};
	
	static final PathStep<HRMCall, CList<Vec>> toShiftedCurve = 
		new PathStep<HRMCall, CList<Vec>>()
	{
		@Override
		public Prop<CList<Vec>> transform(HRMCall source)
		{
			return source.shiftedCurve();
		}
	};
	
	/**
	 * Goes through curve(), so it follows whatever curve the implementation exposes there.
	 */
	static final PathStep<HRMCall, CList<Vec>> toCurve = 
		new PathStep<HRMCall, CList<Vec>>()
	{
		@Override
		public Prop<CList<Vec>> transform(HRMCall source)
		{
			return source.curve();
		}
	};
	

}

package com.norratro.pcr.analysis.quantification.impl;

import com.norratro.pcr.view.analysis.cq.CallingViewMode;
import com.norratro.pcr.view.analysis.cq.ColorCQSeriesBy;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.collection.CSet;
import org.tornetro.properties.Prop;
import org.tornetro.transformer.PathStep;

/**
 * Transient settings for views on a quantification analysis.
 */
public class QAnalysisViewSettingsTransient extends BeanDefault {

	/**
	 * How to color C_q series on plot 1
	 */
	private final Prop<ColorCQSeriesBy> colorBy1 = 
		editable(ColorCQSeriesBy.class, "colorBy1", ColorCQSeriesBy.SAMPLE);
	
	/**
	 * How to color C_q series on plot 2
	 */
	private final Prop<ColorCQSeriesBy> colorBy2 = 
		editable(ColorCQSeriesBy.class, "colorBy2", ColorCQSeriesBy.SAMPLE);
	
	/**
	 * Display only certain dyes on plots
	 */
	private final Prop<CSet<Integer>> dye1 = editableSet(Integer.class, "dye1");
	/**
	 * Each of the two plots keeps its own dye, target, colour and calling mode props. The suffix 1
	 * means plot index 0 and the suffix 2 means plot index 1 in the indexed accessors below.
	 */
	private final Prop<CSet<Integer>> dye2 = editableSet(Integer.class, "dye2");
	
	/**
	 * Display only certain targets on plots
	 */
	private final Prop<CSet<Integer>> target1 = editableSet(Integer.class, "target1");
	/**
	 * Target filter sets hold Integer values rather than PCRTarget objects. Like the dye sets,
	 * they start empty.
	 */
	private final Prop<CSet<Integer>> target2 = editableSet(Integer.class, "target2");
	
	/**
	 * Type of view to show for calling
	 */
	private final Prop<CallingViewMode> callingViewMode1 =
		editable(CallingViewMode.class, "callingViewMode1", CallingViewMode.QUALITY_INTENSITY);
	/**
	 * Both plots start in QUALITY_INTENSITY mode. They can be changed independently of each other
	 * afterwards.
	 */
	private final Prop<CallingViewMode> callingViewMode2 =
		editable(CallingViewMode.class, "callingViewMode2", CallingViewMode.QUALITY_INTENSITY);
	
	/** 
	 * Display only certain dyes on plots
	 */
	public Prop<CSet<Integer>> dye1() {
		return dye1;
	}

	/**
	 * Display only certain dyes on plots
	 * @return
	 */
	public Prop<CSet<Integer>> dye2() {
		return dye2;
	}
	
	/**
	 * Display only certain targets on plots
	 * @return
	 */
	public Prop<CSet<Integer>> target1() {
		return target1;
	}

	/**
	 * Display only certain targets on plots
	 * @return
	 */
	public Prop<CSet<Integer>> target2() {
		return target2;
	}

	/**
	 * Type of view to show for calling
	 * @return
	 */
	public Prop<CallingViewMode> callingViewMode1() {
		return callingViewMode1;
	}
	
	/**
	 * Type of view to show for calling
	 * @return
	 */
	public Prop<CallingViewMode> callingViewMode2() {
		return callingViewMode2;
	}
	
	/**
	 * How to color C_q series on plot 1
	 */
	public Prop<ColorCQSeriesBy> colorBy1() {
		return colorBy1;
	}
	
	/**
	 * How to color C_q series on plot 2
	 */
	public Prop<ColorCQSeriesBy> colorBy2() {
		return colorBy2;
	}
	
	
	/****************************************************
	 * Indexed access
	 ****************************************************/
	
	public static final int size() {
		// This count must match the number of numbered prop pairs and the switch cases below.
		// Adding a third plot means updating all of them together.
		return 2;
	}
	
	/**
	 * How to color C_q series on plot i
	 */
	public static final PathStep<QAnalysisViewSettingsTransient, ColorCQSeriesBy> toColorBy(int i) {
		// Valid indices are 0 and 1, which correspond to size() of 2. Any other index returns null
		// rather than throwing, so callers must check the result.
		switch(i) {
		case 0: return toColorBy1;
		case 1: return toColorBy2;
		default: return null;
		}
	}
	
	/** 
	 * Display only certain dyes on plots
	 * @param i plot index
	 */
	public static final PathStep<QAnalysisViewSettingsTransient, CSet<Integer>> toDye(int i) {
		// Index 0 maps to dye1 and index 1 maps to dye2. Out of range indices give null.
		switch(i) {
		case 0: return toDye1;
		case 1: return toDye2;
		default: return null;
		}
	}
	
	/** 
	 * Display only certain targets on plots
	 * @param i plot index
	 */
	public static final PathStep<QAnalysisViewSettingsTransient, CSet<Integer>> toTarget(int i) {
		// Index 0 maps to target1 and index 1 maps to target2. Out of range indices give null.
		switch(i) {
		case 0: return toTarget1;
		case 1: return toTarget2;
		default: return null;
		}
	}
	
	/**
	 * Type of view to show for calling
	 * @param i plot index
	 */
	public static final PathStep<QAnalysisViewSettingsTransient, CallingViewMode> toCallingViewMode(int i) {
		// Index 0 maps to callingViewMode1 and index 1 maps to callingViewMode2. Out of range
		// indices give null.
		switch(i) {
		case 0: return toCallingViewMode1;
		case 1: return toCallingViewMode2;
		default: return null;
		}
	}

	/***********************************************
	 * Convenience PathSteps to go directly to props
	 **********************************************/
	
	public static final PathStep<QAnalysisViewSettingsTransient, CSet<Integer>> toDye1 =
		new PathStep<QAnalysisViewSettingsTransient, CSet<Integer>>() {
		@Override
		public Prop<CSet<Integer>> transform(QAnalysisViewSettingsTransient qavst) {
			return qavst.dye1();
		}
	};
	
	public static final PathStep<QAnalysisViewSettingsTransient, CSet<Integer>> toDye2 =
		new PathStep<QAnalysisViewSettingsTransient, CSet<Integer>>() {
		@Override
		public Prop<CSet<Integer>> transform(QAnalysisViewSettingsTransient qavst) {
			return qavst.dye2();
		}
	};
	
	public static final PathStep<QAnalysisViewSettingsTransient, CSet<Integer>> toTarget1 =
		new PathStep<QAnalysisViewSettingsTransient, CSet<Integer>>() {
		@Override
		public Prop<CSet<Integer>> transform(QAnalysisViewSettingsTransient qavst) {
			return qavst.target1();
		}
	};
	
	public static final PathStep<QAnalysisViewSettingsTransient, CSet<Integer>> toTarget2 =
		new PathStep<QAnalysisViewSettingsTransient, CSet<Integer>>() {
		@Override
		public Prop<CSet<Integer>> transform(QAnalysisViewSettingsTransient qavst) {
			return qavst.target2();
		}
	};
	
	public static final PathStep<QAnalysisViewSettingsTransient, ColorCQSeriesBy> toColorBy1 =
		new PathStep<QAnalysisViewSettingsTransient, ColorCQSeriesBy>() {
		@Override
		public Prop<ColorCQSeriesBy> transform(QAnalysisViewSettingsTransient qavst) {
			return qavst.colorBy1();
		}
	};
	
	public static final PathStep<QAnalysisViewSettingsTransient, ColorCQSeriesBy> toColorBy2 =
		new PathStep<QAnalysisViewSettingsTransient, ColorCQSeriesBy>() {
		@Override
		public Prop<ColorCQSeriesBy> transform(QAnalysisViewSettingsTransient qavst) {
			return qavst.colorBy2();
		}
	};
	
	public static final PathStep<QAnalysisViewSettingsTransient, CallingViewMode> toCallingViewMode1 =
		new PathStep<QAnalysisViewSettingsTransient, CallingViewMode>() {
		@Override
		public Prop<CallingViewMode> transform(QAnalysisViewSettingsTransient qavst) {
			return qavst.callingViewMode1();
		}
	};
	
	public static final PathStep<QAnalysisViewSettingsTransient, CallingViewMode> toCallingViewMode2 =
		new PathStep<QAnalysisViewSettingsTransient, CallingViewMode>() {
		@Override
		public Prop<CallingViewMode> transform(QAnalysisViewSettingsTransient qavst) {
			return qavst.callingViewMode2();
		}
	};
}

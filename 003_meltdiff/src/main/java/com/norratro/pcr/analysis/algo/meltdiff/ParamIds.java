package com.norratro.pcr.analysis.algo.meltdiff;

/**
 * Ids (1-based) of the parameters of GaussConstantEstimation, in the order of its fields.
 */
final class ParamIds {
	static int tailLevel;
	static int breakX;
	static int slope;
	static int leftBase;
	static int rightBase;
	static int leftAmplitude;
	static int rightAmplitude;
	static int leftWidth;
	static int rightWidth;

	/** Sets the ids */
	static void init() {
		// 1-based, in the field order of GaussConstantEstimation. breakX is shared by both sides.
		tailLevel = 1;
		breakX = 2;
		slope = 3;
		leftBase = 4;
		rightBase = 5;
		leftAmplitude = 6;
		rightAmplitude = 7;
		leftWidth = 8;
		rightWidth = 9;
	}

	/** Ids of the parameters of the left side of the peak, breakX included */
	static int[] leftIds() {
		// Called each time, so the ids are set even if nothing called init before.
		init();
		return new int[] {breakX, leftBase, leftAmplitude, leftWidth};
	}

	/** Ids of the parameters of the right side of the peak, breakX included */
	static int[] rightIds() {
		init();
		return new int[] {breakX, rightBase, rightAmplitude, rightWidth};
	}
}

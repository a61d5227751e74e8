/*
 * Builds, once at class load, the table GaussConstantEstimation uses to turn a parameter id into a
 * switch case code. Slot id-1 holds a code from 1 to 9, and 0 marks an unmapped id. Filled, the
 * table maps ids 1-9 to tailLevel, breakX, slope, leftBase, rightBase, leftAmplitude,
 * rightAmplitude, leftWidth and rightWidth.
 */
package com.norratro.pcr.analysis.algo.meltdiff;

final class ParamIndexMap {
	static final int paramIndex[];

	// Each id field is read so that a missing one only skips its entry.
	static {
		ParamIds.init();
		paramIndex = new int[9];
		// A caught NoSuchFieldError leaves its slot at 0, which getParam reads as 0.0 and setParam
		// reports as invalid.
		try {
			int id = ParamIds.leftAmplitude;
			paramIndex[5] = 1;
		} catch (NoSuchFieldError nosuchfielderror) {
		}
		try {
			int id = ParamIds.rightAmplitude;
			paramIndex[6] = 2;
		} catch (NoSuchFieldError nosuchfielderror1) {
		}
		try {
			int id = ParamIds.leftBase;
			paramIndex[3] = 3;
		} catch (NoSuchFieldError nosuchfielderror2) {
		}
		try {
			int id = ParamIds.rightBase;
			paramIndex[4] = 4;
		} catch (NoSuchFieldError nosuchfielderror3) {
		}
		try {
			int id = ParamIds.leftWidth;
			paramIndex[7] = 5;
		} catch (NoSuchFieldError nosuchfielderror4) {
		}
		try {
			int id = ParamIds.rightWidth;
			paramIndex[8] = 6;
		} catch (NoSuchFieldError nosuchfielderror5) {
		}
		try {
			int id = ParamIds.breakX;
			paramIndex[1] = 7;
		} catch (NoSuchFieldError nosuchfielderror6) {
		}
		try {
			int id = ParamIds.tailLevel;
			paramIndex[0] = 8;
		} catch (NoSuchFieldError nosuchfielderror7) {
		}
		try {
			int id = ParamIds.slope;
			paramIndex[2] = 9;
		} catch (NoSuchFieldError nosuchfielderror8) {
		}
	}

}

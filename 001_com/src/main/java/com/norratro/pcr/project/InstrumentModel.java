package com.norratro.pcr.project;

/** Identifies a supported instrument type and model. */
public class InstrumentModel {
    /** The Nano */
	public static final long NANO = 2305987129248L;
	/** The MyGo Pro */
	public static final long MYGO_PRO = 6129075631894L;
	/** The BAX System X5 */
	public static final long X5 = 5623897641298L;
	/** The MyGo Mini */
	public static final long MYGO_MINI = 6739852364374L;
	/** The Diatech EasyPGX */
	public static final long DIATECH = 7392659732865L;
	/** The Biotecon */
	public static final long BIOTECON = 7146598764987L;
	/** The R32 Alloy */
	public static final long R32_ALLOY = 4576912597613L;
	/** The R32 Silver */
	public static final long R32_SILVER = 1265368723487L;
	/** The Q32 */
	public static final long Q32 = 5894567923744L;
}

package com.norratro.pcr.driver.impl.real;

/**
 * Gain as set on the analog gain register of the MT9M001
 */
public enum MT9MGain {
	
	x1(0x08, 1.0),
	x2(0x10, 2.0),
	x4(0x20, 4.0),
	x8(0x60, 8.0),
	/**
	 * x15 is the one level whose register value is not a single bit, and its factor is 15 rather
	 * than the next power of two.
	 */
	x15(0x67, 15);
	
	private final int registerValue;
	private final double gainFactor;
	
	private MT9MGain(int registerValue, double gainFactor) {
		this.registerValue = registerValue;
		this.gainFactor = gainFactor;
	}
	
	/**
	 * @return the register value that corresponds to this gain
	 */
	public int registerValue() {
		return registerValue;
	}
	
	/**
	 * @return approximate overall gain
	 */
	public double gainFactor() {
		return gainFactor;
	}
	
	/**
	 * @param register
	 * @return the {@link MT9MGain} with the given register value, or null if
	 * the given register value is not a known {@link MT9MGain}
	 */
	public static MT9MGain fromRegister(Integer register) {
		// Unboxing a null register throws NullPointerException here rather than returning null.
		switch (register) {
			case 0x08:
				return x1;
			case 0x10:
				return x2;
			case 0x20:
				return x4;
			case 0x60:
				return x8;
			case 0x67:
				return x15;
			default:
				return null;
		}
	}

}

package org.tornetro.graph.threshold.impl;

import org.tornetro.graph.threshold.SignedEnum;
import org.tornetro.graph.threshold.SignedHThreshold;
import org.tornetro.properties.Prop;
import org.tornetro.properties.immutable.impl.PropImmutable;

/**
 * Default {@link SignedHThreshold}
 */
public class SignedHThresholdDefault extends HThresholdDefault implements SignedHThreshold {

	private final Prop<SignedEnum> sign;

	/** True if the threshold was set by hand, false if it was calculated */
	private final boolean manual;

	public SignedHThresholdDefault() {
		// By default the sign is ZERO and the threshold is marked as calculated.
		this("Threshold", 0.0, 1.0, 0.5, SignedEnum.ZERO);
	}

	public SignedHThresholdDefault(String name, double x1, double x2, double y, SignedEnum sign) {
		// Thresholds made through this constructor are always marked as calculated.
		this(name, x1, x2, y, sign, false);
	}

	/**
	 * @param manual true if the threshold was set by hand, false if it was
	 *            calculated
	 */
	public SignedHThresholdDefault(String name, double x1, double x2, double y, SignedEnum sign, boolean manual) {
		super(name, x1, x2, y);
		// sign is added as an editable prop beside those set up by HThresholdDefault.
		this.sign = addProp(PropImmutable.editable(SignedEnum.class, "sign", sign));
		// manual is a plain final field, not a prop, so it cannot change after construction.
		this.manual = manual;
	}

	@Override
	public Prop<SignedEnum> sign() {
		return sign;
	}

	@Override
	public boolean isManual() {
		return manual;
	}

}

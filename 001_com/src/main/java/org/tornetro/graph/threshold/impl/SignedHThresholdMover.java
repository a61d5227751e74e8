/*
 * Draws signed thresholds like HThresholdMover, but coloured by sign, and carries the sign through
 * copies. Every method casts its HThreshold to SignedHThreshold, so any other kind throws
 * ClassCastException.
 */
package org.tornetro.graph.threshold.impl;

import java.awt.Color;
import java.awt.Paint;

import org.tornetro.graph.threshold.HThreshold;
import org.tornetro.graph.threshold.SignedEnum;
import org.tornetro.graph.threshold.SignedHThreshold;

/**
 * {@link HThresholdMover} for {@link SignedHThreshold}s, drawn in the colour
 * of their sign (positive green, negative red), with their region shown
 */
public class SignedHThresholdMover extends HThresholdMover {

	private static final Paint POSITIVE = new Color(0, 150, 0);
	private static final Paint NEGATIVE = new Color(200, 0, 0);

	public SignedHThresholdMover() {
		super(true);
	}

	@Override
	protected Paint paintFor(HThreshold t) {
		SignedEnum sign = ((SignedHThreshold) t).sign().get();
		if (sign == SignedEnum.POSITIVE) {
			return POSITIVE;
		} else if (sign == SignedEnum.NEGATIVE) {
			return NEGATIVE;
		}
		// ZERO, or any other sign, falls back to the parent's paint.
		return super.paintFor(t);
	}

	@Override
	public void copy(HThreshold src, HThreshold dest) {
		// The parent copies the shared values first; the sign is then copied on top.
		super.copy(src, dest);
		((SignedHThreshold) dest).sign().set(((SignedHThreshold) src).sign().get());
	}

	@Override
	public HThreshold copy(HThreshold t) {
		// The five-argument constructor sets manual to false, whatever the source had.
		return new SignedHThresholdDefault(t.name().get(), t.x1().get(), t.x2().get(), t.y().get(),
				((SignedHThreshold) t).sign().get());
	}

}

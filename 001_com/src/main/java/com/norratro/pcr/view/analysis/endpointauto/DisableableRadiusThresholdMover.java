/*
 * Wraps the radius threshold mover so a shared boolean property can switch off interaction, while
 * the upper or lower choice is passed straight to the parent. The property is read on every call,
 * so toggling it takes effect at the next click, press or paint. While it is true, clicks never
 * select, presses return -1 rather than deferring to the parent, and painting ignores selection
 * and hover state.
 */
package com.norratro.pcr.view.analysis.endpointauto;

import java.awt.Graphics2D;
import java.awt.Rectangle;

import org.tornetro.graph.generic.DataSpaceTransform;
import org.tornetro.graph.threshold.RadiusThreshold;
import org.tornetro.graph.threshold.impl.RadiusThresholdMover;
import org.tornetro.properties.Prop;
import org.tornetro.vector.Vec;

/**
 * RadiusThresholdMover that can be disabled by a boolean property
 * 
 *
 */
class DisableableRadiusThresholdMover extends RadiusThresholdMover {
	
	/**
	 * Shared property read on every event; it is never replaced after construction.
	 */
	private Prop<Boolean> disabled;

	
	public DisableableRadiusThresholdMover(boolean upperThreshold, Prop<Boolean> disabled) {
		// The flag picks whether this mover handles the upper or the lower radius threshold.
		super(upperThreshold);
		this.disabled = disabled;
	}
	
	@Override
	public boolean clickWillSelect(RadiusThreshold t, DataSpaceTransform trans,
			int x, int y, Vec centreInZoomedData) {
		// Reads the property with no null check, so it is expected to hold a value whenever events
		// arrive.
		if(disabled.get()) {
			return false;
		}
		return super.clickWillSelect(t, trans, x, y, centreInZoomedData);
	}
	
	@Override
	public int pressWillStartDrag(RadiusThreshold t, DataSpaceTransform trans,
			int x, int y, Vec centreInZoomedData) {
		// No drag starts while disabled
		if(disabled.get()) {
			return -1;
		}
		return super.pressWillStartDrag(t, trans,  x, y, centreInZoomedData);
	}
	
	@Override
	public void paint(RadiusThreshold t, DataSpaceTransform trans,
			Graphics2D g, Rectangle screenRect, boolean selected,
			boolean hovered) {
		// Paint as neither selected nor hovered while disabled
		if(disabled.get()) {
			super.paint(t, trans, g, screenRect, false, false);
		} else {
			super.paint(t, trans, g, screenRect, selected, hovered);
		}
	}

	
	

}

/*
 * Wraps the angle threshold mover so a shared boolean property can switch off interaction. The
 * property is read on each call, so changing it takes effect on the next click, press or repaint
 * without rebuilding the mover. While it is true, clicks never select, presses return -1 instead
 * of the parent's drag result, and painting drops selection and hover highlighting.
 */
package com.norratro.pcr.view.analysis.endpointauto;

import java.awt.Graphics2D;
import java.awt.Rectangle;

import org.tornetro.graph.generic.DataSpaceTransform;
import org.tornetro.graph.threshold.AngleThreshold;
import org.tornetro.graph.threshold.impl.AngleThresholdMover;
import org.tornetro.properties.Prop;
import org.tornetro.vector.Vec;

/**
 * AngleThresholdMover that can be disabled by a boolean property
 * 
 *
 */
class DisableableAngleThresholdMover extends AngleThresholdMover {
	
	/**
	 * Shared property read on every event; it is never replaced after construction.
	 */
	private Prop<Boolean> disabled;

	
	public DisableableAngleThresholdMover(Prop<Boolean> disabled) {
		this.disabled = disabled;
	}
	
	@Override
	public boolean clickWillSelect(AngleThreshold t, DataSpaceTransform trans,
			int x, int y, Vec centreInZoomedData) {
		// Reads the property with no null check, so it is expected to hold a value here.
		if(disabled.get()) {
			return false;
		}
		return super.clickWillSelect(t, trans, x, y, centreInZoomedData);
	}
	
	@Override
	public int pressWillStartDrag(AngleThreshold t, DataSpaceTransform trans,
			int x, int y, Vec centreInZoomedData) {
		// No drag starts while disabled
		if(disabled.get()) {
			return -1;
		}
		return super.pressWillStartDrag(t, trans,  x, y, centreInZoomedData);
	}
	
	@Override
	public void paint(AngleThreshold t, DataSpaceTransform trans,
			Graphics2D g, Rectangle screenRect, boolean selected,
			boolean hovered) {
		// Paint as neither selected nor hovered while disabled
		if(disabled != null && disabled.get() != null && disabled.get()) {
			super.paint(t, trans, g, screenRect, false, false);
		} else {
			super.paint(t, trans, g, screenRect, selected, hovered);
		}
	}

	
	

}

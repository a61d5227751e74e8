package com.norratro.pcr.view.profile;

import com.norratro.pcr.profile.PhaseType;

import org.tornetro.properties.change.Immutable;

/**
 * Helper to do the 'painting' of the Acquisition selector to the specific Acquisition Stage table.
 * 
 */
public interface AcquisitionPainter extends Immutable {

	/**
	 * A command should be selectable for the given 
	 * row and column of the executed commands display table.
	 * 
	 * @param row
	 * @param phase 
	 * @param cycleNumber 
	 * @return true if the selector should be drawn
	 */
	public abstract boolean shouldDraw(int row, PhaseType phase, int cycleNumber);

	/**
	 * @param rowIndex 
	 * @param phase 
	 * @param cycleNumber 
	 * @return the index that would be selected, were a command exists at row and column
	 */
	public abstract int selectionIndex(int rowIndex, PhaseType phase, int cycleNumber);

}

package com.norratro.pcr.wells;

import com.norratro.pcr.dye.Dye;

import java.util.HashSet;
import java.util.Set;

import javax.swing.JOptionPane;

import org.tornetro.collection.CList;
import org.tornetro.collection.CMap;
import org.tornetro.properties.Prop;
import org.tornetro.util.StringUtilities;
import org.tornetro.view.table.impl.BeanRowValueProcessor;

/**
 * Processes dyes for a target, to check that they don't clash with dyes in other (previously set)
 * targets in the same well (or wells).
 * <p>
 * If a clash is detected, a warning dialog will be shown, and an IllegalArgumentException
 * will be thrown (thus shutting off further progress)
 */
public class TargetDyeValueProcessor implements BeanRowValueProcessor<PCRTarget, Dye> {
		
	/**
	 * The wells to check for conflicts
	 */
	private final Prop<? extends CList<? extends Well>> wells;

	/**
	 * Create a processor that checks for conflicts in the given wells
	 * 
	 * @param wells
	 */
	public TargetDyeValueProcessor(Prop<? extends CList<? extends Well>> wells) {
		this.wells = wells;
	}

	@Override
	public Dye process(PCRTarget target, Dye newDye) throws IllegalArgumentException {
		
		// Check if dyes clash
		int i = 0;
		// Sets so each clashing target and well is reported once even if found repeatedly.
		Set<PCRTarget> clashingTargets = new HashSet<PCRTarget>();
		Set<Integer> clashingWellsOneBased = new HashSet<Integer>();
		// i counts every well in list order, including ones without the target, so reported
		// numbers are 1-based list positions.
		for (Well well : wells.get()) {
			Set<PCRTarget> targetsInWell = well.targets().get().keySet();
			if (targetsInWell.contains(target)) {
				// The target is part of the well
				for (PCRTarget wellTarget : targetsInWell) {
					// The target's own current dye is skipped, so reselecting its own dye never
					// clashes.
					if (!wellTarget.equals(target)) { // Don't worry about intersection with our self
						Dye currentDye = wellTarget.dye().get();
						if (currentDye.equals(newDye)) {
							// We have a clash: record it
							clashingTargets.add(wellTarget);
							clashingWellsOneBased.add(i+1);
						}
					}
				}
			}
			i++;
		}
		
		// If no clashing wells/targets, then accept
		if (clashingWellsOneBased.isEmpty() && clashingTargets.isEmpty()) {
			return newDye;
		} else {
			// Both lists are shortened by iterateToString with the given limits so a large clash
			// keeps the dialog readable.
			String errorString = "Can't change to new dye '" + newDye + 
					"' - " +  
					"\nit is already used by target(s):" +
					"\n" + StringUtilities.iterateToString(clashingTargets, ", ", false, 60, 4) +
					"\nin well(s):" +
					"\n" + StringUtilities.iterateToString(clashingWellsOneBased, ", ", false, 60, 4);
			// The dialog is modal and shown before throwing, so the user sees the reason while the
			// exception stops the edit.
			JOptionPane.showMessageDialog(null, errorString, "Cannot change dye", JOptionPane.WARNING_MESSAGE);
			throw new IllegalArgumentException(errorString);
		}	
	}

}

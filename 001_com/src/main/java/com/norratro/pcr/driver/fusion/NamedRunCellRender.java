package com.norratro.pcr.driver.fusion;

import com.norratro.pcr.experiment.impl.NamedRun;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Draws a NamedRun entry as its illustration icon, with its toString text as the tooltip.
 */
public class NamedRunCellRender extends JLabel implements ListCellRenderer {

	public NamedRunCellRender() {
		setOpaque(true);
	}

	/*
	 * This is the only method defined by ListCellRenderer. We just reconfigure
	 * the JLabel each time we're called.
	 */
	public JComponent getListCellRendererComponent(JList list, Object value, // value
																				// to
																				// display
			int index, // cell index
			boolean isSelected, // is the cell selected
			boolean cellHasFocus) // the list and the cell have the focus
	{

		if (isSelected) {
			// A 3-pixel border in the background colour keeps cells the same size whether selected
			// or not.
			setBorder(BorderFactory.createLineBorder(list.getSelectionBackground(), 3));
			setBackground(list.getSelectionBackground());
		} else {
			setBorder(BorderFactory.createLineBorder(Color.white, 3));
			setBackground(Color.white);
		}
		
		// Every value has to be a NamedRun whose illustration is an Icon, or the casts throw.
		setIcon((Icon) ((NamedRun)value).illustration().get());
		setToolTipText(value.toString());

		return this;
	}
}

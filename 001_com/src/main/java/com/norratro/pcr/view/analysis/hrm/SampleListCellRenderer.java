package com.norratro.pcr.view.analysis.hrm;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

/**
 * Cell renderer to prepend row numbers to sample names
 * 
 */
public class SampleListCellRenderer extends DefaultListCellRenderer {

	/**
	 * @see javax.swing.DefaultListCellRenderer#getListCellRendererComponent(javax.swing.JList, java.lang.Object, int, boolean, boolean)
	 */
	@Override
	public Component getListCellRendererComponent(
			JList list_, Object value_, int index_, boolean selected_, boolean hasFocus_) {

		JLabel label = (JLabel)super.getListCellRendererComponent(list_, value_, index_, selected_, hasFocus_);
		// Rows are numbered from 1; index 0 is shown as "1 - ". A negative index gets no prefix.
		label.setText((index_ >= 0 ? (index_ + 1) + " - " : "") + label.getText());
		return label;
	}
}

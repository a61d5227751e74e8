package com.norratro.pcr.view.analysis.hrmauto;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

/**
 * A list cell renderer that shows the ID
 * of the item as well as the string
 *
 */
public class SampleListCellRenderer extends DefaultListCellRenderer
{
    @Override
    public Component getListCellRendererComponent( JList list,
                                                   Object value, int index, boolean isSelected, boolean cellHasFocus)
    {
        JLabel components = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

        // Prefixes a 1-based position, e.g. index 0 shows "1 - name"; a negative index, as in a
        // combo box's display area, adds no prefix.
        components.setText((index >= 0 ? (index + 1) + " - " : "") + components.getText());

        return components;
    }
}

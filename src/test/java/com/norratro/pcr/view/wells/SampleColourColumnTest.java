/*
 * Builds the Samples table from an editable list holding one red sample, an editable selection set
 * and SampleColumnLayout, then renders cell (0, 0) without showing the table in a window.
 */
package com.norratro.pcr.view.wells;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.JTable;

import org.junit.jupiter.api.Test;
import org.tornetro.collection.CSet;
import org.tornetro.properties.Prop;
import org.tornetro.properties.list.ListProp;
import org.tornetro.system.Props;
import org.tornetro.view.table.impl.BeanRowView;
import org.tornetro.view.table.impl.ListTableModel;
import org.tornetro.view.table.impl.MultiSelectionListTableView;

import com.norratro.pcr.wells.Sample;

/**
 * The Samples page's table shows a sample's colour as a swatch, not as the colour's text.
 */
public class SampleColourColumnTest {

	@Test
	public void colourColumnShowsSwatch() {
		ListProp<Sample> samples = Props.editableList(Sample.class, "samples");
		samples.get().add(new Sample(Color.red, "Sample 1", null));
		Prop<CSet<Integer>> selection = Props.editableSet(Integer.class, "selection");
		// The table component is taken straight from the view, with a new blank Sample given to
		// the row view.
		JTable table = new MultiSelectionListTableView<Sample>(new ListTableModel<Sample>(samples,
			new BeanRowView<Sample>(new Sample())), selection, new SampleColumnLayout()).getComponent();
		// prepareRenderer runs the column's renderer on the cell value as JTable does when
		// painting; the cast expects that renderer to be a JLabel, whose text must be empty and
		// whose icon must be set.
		JLabel cell = (JLabel) table.prepareRenderer(table.getCellRenderer(0, 0), 0, 0);
		assertEquals("", cell.getText());
		assertNotNull(cell.getIcon());
	}
}

/*
 * Checks that in a save dialog, switching to a file filter that rejects the selected file keeps
 * the file's base name, with the rejected extension removed, rather than clearing the selection.
 */
package org.tornetro.io.view;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import javax.swing.JFileChooser;

import org.junit.jupiter.api.Test;
import org.tornetro.io.filetypes.impl.FileTypeDefault;
import org.tornetro.io.filetypes.impl.FileTypeFilter;

public class JFileChooserImprovedTest {

	@Test
	public void saveNameSurvivesAFilterThatRejectsIt() {
		JFileChooserImproved chooser = new JFileChooserImproved();
		chooser.setDialogType(JFileChooser.SAVE_DIALOG);
		FileTypeFilter ppf = new FileTypeFilter(new FileTypeDefault(FileTypeDefault.ext("Project", ".ppf")));
		FileTypeFilter csv = new FileTypeFilter(new FileTypeDefault(FileTypeDefault.ext("Table", ".csv")));
		chooser.setFileFilter(ppf);
		chooser.setSelectedFile(new File(chooser.getCurrentDirectory(), "run.ppf"));

		// The csv filter does not accept "run.ppf", so the chooser is expected to keep "run"
		// instead of dropping the name.
		chooser.setFileFilter(csv);

		assertEquals("run", chooser.getSelectedFile().getName());
	}
}

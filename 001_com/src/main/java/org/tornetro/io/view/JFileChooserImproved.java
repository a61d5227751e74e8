package org.tornetro.io.view;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JFileChooser;

import org.tornetro.util.Source;

/**
 * A {@link JFileChooser} that keeps the file name chosen in a save dialog when the user picks a
 * file filter that does not accept it (which clears the selection), without its old extension.
 */
public class JFileChooserImproved extends JFileChooser {

	private File lastSelected = null;

	public JFileChooserImproved() {
		addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				// Null values are ignored, so lastSelected keeps the name that a filter change has
				// just cleared.
				if (SELECTED_FILE_CHANGED_PROPERTY.equals(e.getPropertyName()) && e.getNewValue() != null) {
					lastSelected = (File) e.getNewValue();
				} else if (FILE_FILTER_CHANGED_PROPERTY.equals(e.getPropertyName())
						&& getDialogType() == SAVE_DIALOG && getSelectedFile() == null && lastSelected != null) {
					String name = lastSelected.getName();
					// Requiring dot > 0 keeps names starting with a dot whole, e.g. ".profile",
					// while "data.csv" becomes "data".
					int dot = name.lastIndexOf('.');
					setSelectedFile(new File(getCurrentDirectory(), dot > 0 ? name.substring(0, dot) : name));
				}
			}
		});
	}

	/**
	 * @return a source giving a new chooser each time
	 */
	public static Source<JFileChooser> source() {
		return new Source<JFileChooser>() {
			public JFileChooser get() {
				return new JFileChooserImproved();
			}
		};
	}
}

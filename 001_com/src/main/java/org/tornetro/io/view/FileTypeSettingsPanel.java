package org.tornetro.io.view;

import javax.swing.JComponent;
import javax.swing.JFileChooser;

/**
 * Settings shown in a file chooser beside the files of one type.
 */
public interface FileTypeSettingsPanel {

	/**
	 * @param chooser the chooser the panel is shown in
	 */
	void setJFileChooser(JFileChooser chooser);

	/**
	 * Called each time before the chooser is shown
	 */
	void init();

	/**
	 * @return the component showing the settings
	 */
	JComponent getFileTypeSettingsPanel();

	/**
	 * @return title of the panel, e.g. the extension of the file type
	 */
	String getFileTypeSettingsPanelTitle();
}

package org.tornetro.io.view;

/**
 * A {@link FileTypeSettingsPanel} showing only a description of the file type, for types without
 * settings.
 */
public class DefaultTextOnlyFileTypeSettingsPanel extends DefaultFileTypeSettingsPanel {

	/**
	 * @param title title of the panel
	 * @param description description of the file type
	 */
	public DefaultTextOnlyFileTypeSettingsPanel(String title, String description) {
		// This passes no views, so the panel shows only the description.
		super(title, description);
	}
}

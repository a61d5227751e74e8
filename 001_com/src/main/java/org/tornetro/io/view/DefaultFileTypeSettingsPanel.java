package org.tornetro.io.view;

import java.awt.BorderLayout;
import java.util.Collections;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.tornetro.view.JView;

/**
 * A {@link FileTypeSettingsPanel} showing a description of the file type above the components of
 * some views.
 */
public class DefaultFileTypeSettingsPanel implements FileTypeSettingsPanel {

	private final String title;
	private final String description;
	private final List<? extends JView> views;
	/**
	 * The panel is built on first request and then reused, so later changes to the views list are
	 * not shown.
	 */
	private JComponent panel = null;

	/**
	 * @param title title of the panel
	 * @param description description of the file type
	 */
	public DefaultFileTypeSettingsPanel(String title, String description) {
		// An empty list of views leaves the settings area empty below the description.
		this(title, description, Collections.<JView>emptyList());
	}

	/**
	 * @param title title of the panel
	 * @param description description of the file type
	 * @param views views of the settings, shown below the description
	 */
	public DefaultFileTypeSettingsPanel(String title, String description, List<? extends JView> views) {
		this.title = title;
		this.description = description;
		this.views = views;
	}

	@Override
	public void setJFileChooser(JFileChooser chooser) {
	}

	@Override
	public void init() {
	}

	@Override
	public JComponent getFileTypeSettingsPanel() {
		if (panel == null) {
			panel = new JPanel(new BorderLayout());
			// The description is wrapped in html so the label renders markup in it and wraps it.
			panel.add(new JLabel("<html>" + description + "</html>"), BorderLayout.NORTH);
			JPanel settings = new JPanel();
			// Views are stacked top to bottom in list order.
			settings.setLayout(new BoxLayout(settings, BoxLayout.Y_AXIS));
			for (JView view : views) {
				settings.add(view.getComponent());
			}
			panel.add(settings, BorderLayout.CENTER);
		}
		return panel;
	}

	@Override
	public String getFileTypeSettingsPanelTitle() {
		return title;
	}
}

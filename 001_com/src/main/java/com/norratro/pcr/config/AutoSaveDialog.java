/*
 * Builds a modal settings window, and a reusable view, that tie the auto-save flag, the
 * show-dialog flag and the auto-save directory of a referenced GeneralConfig to on-screen editors.
 * The directory string feeds a calculated error message. That message feeds a calculated boolean
 * and the text of the path label, so an edit to the path reaches the widgets through both
 * calculations. makeView lays out a label, the path display and a browse button, and writes the
 * chosen directory back into the path prop. The constructor gathers every sub-view into one
 * CompositeView, which getView also exposes so the form can be embedded elsewhere.
 */
package com.norratro.pcr.config;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.tornetro.calculation.Calculation;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Changeable;
import org.tornetro.reference.Reference;
import org.tornetro.system.Props;
import org.tornetro.util.PropUtils;
import org.tornetro.view.JView;
import org.tornetro.view.impl.CompositeView;
import org.tornetro.view.impl.LabelView;
import org.tornetro.view.primitive.impl.BooleanPropCheckboxEditor;

public class AutoSaveDialog extends JDialog
{
	
	/**
	 * Composite of the directory row and both checkboxes, built once in the constructor;
	 * GeneralConfigPluginViewFactory embeds it without showing the window.
	 */
	private final JView view;
	
	public JView getView()
	{
		return view;
	}
	
	public AutoSaveDialog(final Reference<GeneralConfig> config, boolean showOk)
	{
		super();
		List<JView> subviews = new LinkedList<JView>();
		// Each of the three props follows the reference to one GeneralConfig field through the
		// PathSteps declared in GeneralConfig.
		final Prop<Boolean> autoSave = Props.editableFromRef(Boolean.class, config).to(GeneralConfig.toAutoSave);
		final Prop<Boolean> showAutoSaveDialog = Props.editableFromRef(Boolean.class, config).to(GeneralConfig.toShowAutoSaveDialog);
		final Prop<String> autoSaveDirectory = Props.editableFromRef(String.class, config).to(GeneralConfig.toAutoSaveDirectory); 
		// Yields an empty string when the directory is usable and a localised message otherwise;
		// autoSaveDirectory is its only declared source.
		final Prop<String> isValidDirectoryString = Props.calculated(String.class, "isValidDirectoryString", new Calculation<String>()
		{

			@Override
			public Set<? extends Changeable> getSources()
			{
				Set<Changeable> changeables = new HashSet<Changeable>();
				changeables.add(autoSaveDirectory);
				return changeables;
			}

			@Override
			public String calculate()
			{
				// The null or empty case returns first, before a File is built from the path.
				if (autoSaveDirectory.get() == null || autoSaveDirectory.get().isEmpty())
				{
					return Messages.getString("AutoSaveDialog.nothing_selected"); //$NON-NLS-1$
				}
				final File file = new File(autoSaveDirectory.get());
				// Computing the value has a side effect: a missing directory, with any missing
				// parents, is created by mkdirs before the checks go on.
				if (!file.exists())
				{
					file.mkdirs();
				}
				// Checked again because mkdirs can fail; a path that still does not exist yields
				// the cannot-create message.
				if (!file.exists())
				{
					return Messages.getString("AutoSaveDialog.directory_does_not_exist_cannot_create"); //$NON-NLS-1$
				}
				// Example: a path that names an existing regular file skips mkdirs, passes the
				// exists check and stops here.
				if (!file.isDirectory())
				{
					return Messages.getString("AutoSaveDialog.selected_file_not_directory"); //$NON-NLS-1$
				}
				// The empty string is the no-problem value that makeView and isValidDirectory test
				// with isEmpty.
				return ""; //$NON-NLS-1$
			}

		});
		
		String title;
		String label;
		String buttonLabel;
		title = PropUtils.localisedName
				(GeneralConfig.class, "defaultAutosaveDirectoryDialogTitle");
		label = PropUtils.localisedName
				(GeneralConfig.class, "defaultAutosaveDirectory") + Messages.getString("AutoSaveDialog.colon"); //$NON-NLS-1$ //$NON-NLS-2$
		buttonLabel = Messages.getString("AutoSaveDialog.browse"); //$NON-NLS-1$
		
		// config.value() is passed as the Prop<GeneralConfig> that the browse button reads to pick
		// its starting folder.
		JView autoSaveFileView = makeView(config.value(), autoSaveDirectory,
				isValidDirectoryString,
				label,
				title, buttonLabel);
		
		subviews.add(autoSaveFileView);
		
		JPanel content = new JPanel(new BorderLayout());
		JPanel labels = new JPanel(new BorderLayout());
		labels.add(new JLabel(Messages.getString("AutoSaveDialog.please_select_save_directory_and_warning")), BorderLayout.NORTH); //$NON-NLS-1$
		labels.add(autoSaveFileView.getComponent(), BorderLayout.CENTER);
		content.add(labels, BorderLayout.NORTH);
		
		// True when isValidDirectoryString is non-empty, that is when the directory check reported
		// a problem; it goes to the auto-save checkbox editor as its third argument.
		final Prop<Boolean> isValidDirectory = Props.calculatedBoolean("isValidDirectory", new Calculation<Boolean>() { //$NON-NLS-1$

			@Override
			public Set<? extends Changeable> getSources()
			{
				Set<Changeable> changeables = new HashSet<Changeable>();
				changeables.add(isValidDirectoryString);
				return changeables;
			}

			@Override
			public Boolean calculate()
			{
				return !isValidDirectoryString.get().isEmpty();
			}
			
		});
		
		BooleanPropCheckboxEditor autoSaveBox = BooleanPropCheckboxEditor.create
			(autoSave, Props.create("autoSaveName", Messages.getString("AutoSaveDialog.auto_save_on_completion")), isValidDirectory); //$NON-NLS-1$ //$NON-NLS-2$
		BooleanPropCheckboxEditor showAutoSaveBox = BooleanPropCheckboxEditor.create
				(showAutoSaveDialog, Props.create("showAutoSaveName", Messages.getString("AutoSaveDialog.do_not_show_dialog_on_run_start"))); //$NON-NLS-1$ //$NON-NLS-2$
		
		subviews.add(autoSaveBox);
		subviews.add(showAutoSaveBox);
		
		// Three rows, with an empty label as a spacer above the two checkboxes.
		JPanel boxes = new JPanel(new GridLayout(3, 1));
		boxes.add(new JLabel());
		boxes.add(autoSaveBox.getComponent());
		boxes.add(showAutoSaveBox.getComponent());
		
		content.add(boxes, BorderLayout.CENTER);
		
		JPanel buttons = new JPanel();
		JButton ok = new JButton(Messages.getString("AutoSaveDialog.ok")); //$NON-NLS-1$
		
		// When showOk is false the button is still created and wired but not added, so the button
		// panel stays empty; GeneralConfigPluginViewFactory builds the dialog this way.
		if (showOk)
		{
			buttons.add(ok);
		}
		
		content.add(buttons, BorderLayout.SOUTH);
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		
		view = new CompositeView<JView>(subviews, content, true);
		
		this.setModal(true);
		this.setTitle(Messages.getString("AutoSaveDialog.auto_save_settings_title")); //$NON-NLS-1$
		
		this.getContentPane().setLayout(new BorderLayout());
		this.getContentPane().add(view.getComponent());
		
		// pack must run before centring so that getWidth and getHeight hold the packed size; a 400
		// by 300 dialog on a 1920 by 1080 screen lands at (760, 390).
		pack();
		
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		
		this.setLocation((screen.width-this.getWidth())/2, (screen.height-this.getHeight())/2);
		
		this.setResizable(false);
		
		// Hiding and then disposing the window ends the modal wait of any setVisible(true) call.
		ok.addActionListener
		(new ActionListener()
		{

			@Override
			public void actionPerformed(ActionEvent e)
			{
				AutoSaveDialog.this.setVisible(false);
				AutoSaveDialog.this.dispose();
			}
			
		});
	}
	
	/**
	 * Standalone form with the OK button shown.
	 */
	public AutoSaveDialog(final Reference<GeneralConfig> config)
	{
		this(config, true);
	}
	
	/**
	 * Builds a one-row form: a label, a text label that shows either errString or path, and a
	 * browse button. errString must not be null, since viewString calls isEmpty on it.
	 */
	public static JView makeView(final Prop<GeneralConfig> config, final Prop<String> path, final Prop<String> errString, final String label, 
			final String title, final String buttonLabel)
	{
		
		List<JView> subviews = new LinkedList<JView>();
		
		final Prop<String> viewString = Props.calculatedString("viewString", new Calculation<String>() { //$NON-NLS-1$

			@Override
			public Set<? extends Changeable> getSources()
			{
				Set<Changeable> changeables = new HashSet<Changeable>();
				changeables.add(errString);
				changeables.add(path);
				return changeables;
			}

			@Override
			public String calculate()
			{
				// Example: with an empty path, errString holds the nothing-selected message, and
				// the label shows that message in place of the path.
				if (!errString.get().isEmpty())
				{
					return errString.get();
				} else
				{
					return path.get();
				}
			}
			
		});
		
		final LabelView pathView = new LabelView(viewString);
				
		subviews.add(pathView);
		
		// One chooser per view, limited to directories and reused on every click.
		final JFileChooser chooser = new JFileChooser();
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setDialogTitle(title);
		JButton selectFile = new JButton(new AbstractAction(buttonLabel) 
		{
			
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				// The starting folder comes from the config's pathAsFile for the current path;
				// only an approved choice sets path, so cancelling leaves it as it was.
				chooser.setCurrentDirectory(config.get().pathAsFile(path.get()));
				if (chooser.showSaveDialog(pathView.getComponent()) == JFileChooser.APPROVE_OPTION)
				{
					path.set(chooser.getSelectedFile().getAbsolutePath());
				}
			}
		});
		
		// Five columns: a right-aligned label, a 3dlu gap, a path display at least 100dlu wide
		// that takes any extra width, a gap, then the button.
		DefaultFormBuilder autosaveBuilder = new DefaultFormBuilder(
				new FormLayout("right:pref, 3dlu, fill:100dlu:grow, 3dlu, pref", //$NON-NLS-1$
						"pref")); //$NON-NLS-1$
		
		CellConstraints cc = new CellConstraints();
		autosaveBuilder.addLabel(label, cc.xy(1, 1));
		autosaveBuilder.add(pathView.getComponent(), cc.xy(3, 1));
		autosaveBuilder.add(selectFile, cc.xy(5, 1));
		
		return new CompositeView<JView>(subviews, autosaveBuilder.getPanel(), true);
	}
	
}

/*
 * Creates the editing views for general settings. The plugin-level view reuses AutoSaveDialog's
 * composite, built with the OK button hidden, and wraps it in a titled group pane. The two
 * Prop-based variants each build a directory row. One binds a label straight to a path prop. The
 * other lets the user pick a named purpose from the config's directory map, then shows and edits
 * the directory stored under that key. Each method gathers its sub-views into a CompositeView with
 * the panel it lays out.
 */
package com.norratro.pcr.config;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionEvent;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;

import org.tornetro.calculation.Calculation;
import org.tornetro.collection.CMap;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Changeable;
import org.tornetro.reference.Reference;
import org.tornetro.reference.impl.ReferenceDefault;
import org.tornetro.system.Props;
import org.tornetro.util.ViewUtils;
import org.tornetro.view.JView;
import org.tornetro.view.combo.impl.ListComboView;
import org.tornetro.view.impl.CompositeView;
import org.tornetro.view.impl.LabelView;

public class GeneralConfigPluginViewFactory
{
	
	/**
	 * Follows the plugin reference to its config prop and wraps that prop in a fresh reference for
	 * AutoSaveDialog. Only the dialog's view is used; the window itself is not made visible here.
	 */
	public static JView makeView(final Reference<? extends GeneralConfigPlugin> plugin)
	{
		List<JView> subviews = new LinkedList<JView>();
		Prop<GeneralConfig> generalConfig = Props.fromRef(GeneralConfig.class, plugin).
			to(GeneralConfigPlugin.toGeneralConfig);
		AutoSaveDialog autoSaveDialog = new AutoSaveDialog(ReferenceDefault.create(generalConfig), false);
		
		JPanel content = new JPanel();
		
		content.add(autoSaveDialog.getView().getComponent());
		
		JPanel grouped = ViewUtils.groupPane(Messages.getString("GeneralConfigPluginViewFactory.general_config_auto_saving"), content); //$NON-NLS-1$
		
		subviews.add(autoSaveDialog.getView());
		
		JView view = new CompositeView<JView>(subviews, grouped, true);
		return view;
	}
	
	/**
	 * Same five-column row as AutoSaveDialog.makeView, except the label shows path directly, with
	 * no error text in between.
	 */
	public static JView makeView(final Prop<GeneralConfig> config, final Prop<String> path,
			final String label, final String title, String buttonText)
	{
		List<JView> subviews = new LinkedList<JView>();
		
		final LabelView pathView = new LabelView(path);
				
		subviews.add(pathView);
		
		final JFileChooser chooser = new JFileChooser();
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setDialogTitle(title);
		JButton selectFile = new JButton(new AbstractAction(buttonText) 
		{
			
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				// Only an approved choice writes to path; cancelling leaves it untouched.
				chooser.setCurrentDirectory(config.get().pathAsFile(path.get()));
				if (chooser.showSaveDialog(pathView.getComponent()) == JFileChooser.APPROVE_OPTION)
				{
					path.set(chooser.getSelectedFile().getAbsolutePath());
				}
			}
		});
		
		DefaultFormBuilder autosaveBuilder = new DefaultFormBuilder(
				new FormLayout("right:pref, 3dlu, fill:100dlu:grow, 3dlu, pref", //$NON-NLS-1$
						"pref")); //$NON-NLS-1$
		
		CellConstraints cc = new CellConstraints();
		autosaveBuilder.addLabel(label, cc.xy(1, 1));
		autosaveBuilder.add(pathView.getComponent(), cc.xy(3, 1));
		autosaveBuilder.add(selectFile, cc.xy(5, 1));
		
		return new CompositeView<JView>(subviews, autosaveBuilder.getPanel(), true);
	}
	
	/**
	 * Row with a purpose combo, a colon, the directory stored for the selected purpose, and a
	 * button that replaces that directory.
	 */
	public static JView makeView(final Prop<GeneralConfig> config)
	{
		List<JView> subviews = new LinkedList<JView>(); 
		// The list holds one StringBean per key of the config's directories map, and the config
		// prop is its only declared source.
		final ListComboView purposes = ListComboView.create
			(Props.calculatedList(StringBean.class, "purposes", new Calculation<List<StringBean>>() { //$NON-NLS-1$

			@Override
			public Set<? extends Changeable> getSources()
			{
				Set<Changeable> changeables = new HashSet<Changeable>();
				changeables.add(config);
				return changeables;
			}

			@Override
			public List<StringBean> calculate()
			{
				//make purposes view
				List<StringBean> purposes = new LinkedList<StringBean>();
				int index = 0;
				// Entries follow the iteration order of the map's keySet.
				for (String purpose : config.get().directories().get().keySet())
				{
					purposes.add(new StringBean(purpose));
					index++;
				}
				return purposes;

			}

		}), StringBean.class, true, true);
		
		// The combo's selection drives the path below; a StringBean's toString returns its key.
		final Prop<StringBean> selection = purposes.getReference().selection();
		
		subviews.add(purposes);
		
		// Example: if the map holds docs mapped to /tmp/docs and docs is selected, path yields
		// /tmp/docs.
		final Prop<String> path = Props.calculatedString("path", new Calculation<String>() { //$NON-NLS-1$

			@Override
			public Set<? extends Changeable> getSources()
			{
				Set<Changeable> changeables = new HashSet<Changeable>();
				changeables.add(selection);
				changeables.add(config);
				return changeables;
			}

			@Override
			public String calculate()
			{
				// Yields null when nothing is selected; an unknown key yields null.
				if (selection.get() == null) return null;
				return config.get().directories().get().get(selection.get().toString());
			}
			
		});
		
		final LabelView pathView = new LabelView(path);
		
		subviews.add(pathView);
		
		final JFileChooser chooser = new JFileChooser();
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setDialogTitle(Messages.getString("GeneralConfigPluginViewFactory.select_directory")); //$NON-NLS-1$
		JButton selectFile = new JButton(new AbstractAction(Messages.getString("GeneralConfigPluginViewFactory.select_directory")) //$NON-NLS-1$
				{
					
					@Override
					public void actionPerformed(ActionEvent e) 
					{
						// pathAsFile receives null here when nothing is selected.
						chooser.setCurrentDirectory(config.get().pathAsFile(path.get()));
						if (chooser.showSaveDialog(pathView.getComponent()) == JFileChooser.APPROVE_OPTION)
						{
							// The path prop is calculated, so the directories map is updated instead.
							if (selection.get() != null) config.get().directories().get().put(selection.get().toString(), chooser.getSelectedFile().getAbsolutePath());
						}
					}
		});
		
		// Seven columns: combo, gap, colon label, gap, a path display at least 100dlu wide that
		// takes any extra width, gap, button.
		DefaultFormBuilder mainBuilder = new DefaultFormBuilder(
				new FormLayout("right:pref, 3dlu,pref,3dlu, fill:100dlu:grow, 3dlu, pref", //$NON-NLS-1$
						"pref")); //$NON-NLS-1$
		
		CellConstraints cc = new CellConstraints();
		mainBuilder.add(purposes.getComponent(), cc.xy(1, 1));
		mainBuilder.addLabel(Messages.getString("GeneralConfigPluginViewFactory.colon"), cc.xy(3, 1)); //$NON-NLS-1$
		mainBuilder.add(pathView.getComponent(), cc.xy(5, 1));
		mainBuilder.add(selectFile, cc.xy(7, 1));
		
		return new CompositeView<JView>(subviews, mainBuilder.getPanel(), true);
	}
}

package com.norratro.pcr.view.profile;

import com.norratro.pcr.PCR;
import com.norratro.pcr.profile.ThermalStage;
import com.norratro.pcr.profile.impl.MeltPhase;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Dimension;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.tornetro.properties.Prop;
import org.tornetro.properties.path.impl.PathPropBuilder;
import org.tornetro.reference.Reference;
import org.tornetro.system.Props;
import org.tornetro.util.PropUtils;
import org.tornetro.util.Source;
import org.tornetro.util.ViewUtils;
import org.tornetro.view.JView;
import org.tornetro.view.Views;
import org.tornetro.view.bean.impl.BeanEditor;
import org.tornetro.view.bean.impl.PropViewFactory;
import org.tornetro.view.bean.impl.PropViewFactoryEditable;
import org.tornetro.view.impl.CompositeView;
import org.tornetro.view.info.Lockable;

/**
 * Builds the editor for a melt phase: a name field above editors for its initial and final stages,
 * wrapped in a scroll pane inside a titled group. All three sub-views share one locked prop, so
 * locking the profile locks every field at once.
 */
public class MeltPhaseViewFactory {

	/**
	 * Default view factory
	 */
	private static final PropViewFactory VIEW_FACTORY = new PropViewFactoryEditable();

	
	/**
	 * Make a view for a melt phase
	 * @param ref The melt phase to view
	 * @param lastStageBeforePhase The stage before the phase
	 * @return The composite view
	 */
	public static JView makeView(
			Reference<? extends MeltPhase> ref,
			Source<ThermalStage> lastStageBeforePhase) {
		// All the component views which will make up this composite view
		List<JView> views = new LinkedList<JView>();
		
		// Prop denoting whether this profile is locked
		Prop<Boolean> lockedProp = PCR.settings().canEditProfile() ?
				Props.fromRef(Boolean.class, ref).to(Lockable.toLocked)
				: Props.create("profileLocked", true);
		
		
		// Initial stage view
		Reference<ThermalStage> initialRef = PathPropBuilder.fromRef(ThermalStage.class, ref)
				.toRef(MeltPhase.toInitialStage);
		// The stage editor follows the path from the phase to its initial stage, so it keeps
		// showing the right stage if the referenced phase is replaced.
		BeanEditor initialEditor = BeanEditor.create(initialRef, lockedProp);
		views.add(initialEditor);
		
		// Final stage view
		Reference<ThermalStage> finalRef = PathPropBuilder.fromRef(ThermalStage.class, ref)
				.toRef(MeltPhase.toFinalStage);
		// Uses the same lockedProp as the initial stage editor, so both stages lock and unlock
		// together.
		BeanEditor finalEditor = BeanEditor.create(finalRef, lockedProp);
		views.add(finalEditor);
		
		// Main area under which comes the name, initial and final stage
		// Basic view of the melt phase object
		JView mainView = VIEW_FACTORY.viewFor(ref, MeltPhase.NAME, lockedProp);
		// Every sub-view goes into the views list handed to the CompositeView, so the composite
		// owns all three.
		views.add(mainView);
		
		
		// Build the layout
		FormLayout layout = new FormLayout(Views.getViewSystem().getStandard3ColumnDefinition(),
				"pref, 7dlu, pref, 3dlu, pref, 7dlu, pref, 3dlu, pref, 7dlu, ");
		
		// Make and fill in the panel
		DefaultFormBuilder main = new DefaultFormBuilder(layout);
		// Row order here must match the row spec above: name, gap, separator, small gap, initial
		// editor, gap, separator, small gap, final editor.
		main.append(PropUtils.localisedName(MeltPhase.class, "name") + ":");
		main.append(mainView.getComponent());
		main.nextRow();
		main.appendSeparator(Messages.getString("MeltPhaseViewFactory.initial_stage"));
		main.nextRow();
		// The editor spans 3 columns, covering both the label column and the field column of the
		// 3-column definition.
		main.append(initialEditor.getComponent(), 3);
		main.nextRow();
		main.appendSeparator(Messages.getString("MeltPhaseViewFactory.final_stage"));
		main.nextRow();
		main.append(finalEditor.getComponent(), 3);
		main.nextRow();
		
		// Get the final panel
		JPanel mainPanel = main.getPanel();
		
		JScrollPane scroller = new JScrollPane(mainPanel);
		// Horizontal scrolling is turned off so the form is squeezed to the width of the pane and
		// only scrolls up and down.
		scroller.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		// Sets a minimum size so that a containing layout cannot shrink the pane to nothing.
		scroller.setMinimumSize(new Dimension(100, 100));
		scroller.setBorder(null);
		
		// The final false is passed straight to CompositeView, with the same value as in the
		// profile view.
		CompositeView<MeltPhase> melt = new CompositeView<MeltPhase>(views, ViewUtils.groupPane(
				Messages
				.getString("MeltPhaseViewFactory.melting"), scroller), false);
		
		// Package these altogether into a view
		return melt;
	}


	
}

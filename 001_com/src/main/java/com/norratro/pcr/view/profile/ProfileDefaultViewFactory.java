/*
 * Builds Swing views for profiles: an editable list of phases, a read-only list of constant
 * profiles, and a composite view pairing the phase list with a view of the selected phase.
 * makeView also registers, once per profile table ID, a report view whose two lists both follow
 * the profile of a placeholder Experiment prop. That report view shows the phases table or the
 * constant-profiles table depending on whether the current profile is constant.
 */
package com.norratro.pcr.view.profile;

import com.norratro.pcr.PCR;
import com.norratro.pcr.experiment.Experiment;
import com.norratro.pcr.profile.Phase;
import com.norratro.pcr.profile.Profile;
import com.norratro.pcr.profile.impl.ProfileDefault;
import com.norratro.pcr.project.report.ReportSettings;
import com.norratro.pcr.project.report.ReportView;
import com.norratro.pcr.project.report.ReportViewDefault;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.tornetro.calculation.Calculation;
import org.tornetro.collection.CList;
import org.tornetro.io.tables.TableExportHintsDefault;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Changeable;
import org.tornetro.properties.list.selection.impl.ListAndSelectionAndValueReferenceDefault;
import org.tornetro.properties.path.impl.PathPropBuilder;
import org.tornetro.reference.Reference;
import org.tornetro.reference.impl.ReferenceDefault;
import org.tornetro.system.Props;
import org.tornetro.ui.impl.IconAndHTMLCellRenderer;
import org.tornetro.util.NoInstanceAvailableException;
import org.tornetro.util.Source;
import org.tornetro.util.ViewUtils;
import org.tornetro.view.JView;
import org.tornetro.view.impl.CompositeView;
import org.tornetro.view.info.Lockable;
import org.tornetro.view.list.impl.ListEditView;
import org.tornetro.view.table.impl.TableRowViewDirect;

/**
 * Creates views for Profiles
 *
 */
public class ProfileDefaultViewFactory {
	
	/**
	 * Reaches the phase list through Profile.toPhasesSafe and wraps it with a selection, so the
	 * list view and anything bound to its selection share one list.
	 */
	public static ListEditView<Phase> makePhasesView(Reference<? extends Profile> ref) {
		Reference<? extends List<Phase>> phases = PathPropBuilder.listFromRef(Phase.class, ref)
				.toRef(Profile.toPhasesSafe);
		ListAndSelectionAndValueReferenceDefault<Phase> phasesAndSelected = new ListAndSelectionAndValueReferenceDefault<Phase>(Phase.class,
				phases.value());
		TableRowViewDirect<Phase> view = new TableRowViewDirect<Phase>(Phase.class, "");

		ListEditView<Phase> list;
		// With editing allowed, the lock follows the profile's own Lockable state; otherwise the
		// list gets a lock that is always true.
		if(PCR.settings().canEditProfile()) {
			Prop<Boolean> lockedProp = Props.fromRef(Boolean.class, ref).to(Lockable.toLocked);
			list = ListEditView.createWithListSource(
				phasesAndSelected, Phase.class, view, PCR.makePhaseSource(), false, lockedProp);
		} else {
			Prop<Boolean> lockedProp = Props.create("profileLocked", true);
			list = ListEditView.createWithListSource(
					phasesAndSelected, Phase.class, view, PCR.makePhaseSource(), false, lockedProp, false);
		}
		list.removeHeader();
		list.setDefaultRenderer(Phase.class, new IconAndHTMLCellRenderer(PhaseRenderer.get()));
		// Leaves room for the 48-pixel-high plotted icons from PhaseRenderer.get() in each row.
		list.setRowHeight(64);
		return list;
	}
	
	/**
	 * The list is recomputed from ref's current profile; a null reference value or null profile
	 * gives an empty list, and the view is always locked with no source of new items.
	 */
	public static ListEditView<Profile> makeConstantProfilesView(final Reference<? extends Profile> ref) {
		final Reference<List<Profile>> profiles = 
			ReferenceDefault.create(Props.calculatedListOn(Profile.class, "profiles", ref)
			.returning(new Source<List<Profile>>() {
				@Override
				public List<Profile> get() throws NoInstanceAvailableException {
					List<Profile> profiles = new LinkedList<Profile>();
					if(ref.value() != null && ref.value().get() != null) {
						profiles.addAll(ref.value().get().getUniqueConstantProfiles());
					}
					return profiles;
				}}));
		
		ListAndSelectionAndValueReferenceDefault<Profile> profilesAndSelected = new ListAndSelectionAndValueReferenceDefault<Profile>(Profile.class,
				profiles.value());
		TableRowViewDirect<Profile> view = new TableRowViewDirect<Profile>(Profile.class, "");

		ListEditView<Profile> list;
		Prop<Boolean> lockedProp = Props.create("profileLocked", true);
		list = ListEditView.createWithListSource(
			profilesAndSelected, Profile.class, view, null, false, lockedProp);

		list.removeHeader();
		return list;
	}
	
	/**
	 * Registers a report view for these objects
	 * if an equivalent report view has not been registered
	 * already.
	 */
	public static void registerProfileReportView() {

		// ID 
		String tableID = ReportSettings.PROFILE_TABLE_ID.name().get();

		// Registration happens only if nothing is registered yet for this table ID, so repeated
		// makeView calls add one report view at most.
		if(PCR.getReportView(Profile.class, tableID) == null) {
			/* This is being used for PROFILE reports and does not 'know'
			 * anything so the Experiment here is just a placeholder
			 */
			final Map<String, Prop<?>> props = new TreeMap<String, Prop<?>>();
			// Starts as null; the calculations below read it back from the props map under the key
			// "Experiment", and that map is handed to the report view.
			final Prop<Experiment> ref = Props.<Experiment>editable(Experiment.class, "Experiment", null);
			props.put("Experiment", ref);
		    
			// New plugin PropList for state name which also acts as 
			// a filter
			final Prop<String> state = Props.editable("state", "");
			// Recalculated when the Experiment changes, but it always holds a single empty string,
			// so "" is the only state offered.
			final Prop<CList<String>> statesProp = 
				Props.calculatedList(String.class, "states",
					new Calculation<List<String>>(){
						@Override
						public Set<? extends Changeable> getSources() {
							HashSet<Changeable> sources = new HashSet<Changeable>();
							sources.add(props.get("Experiment"));
							return sources;
						}
						@Override
						public List<String> calculate() {
							List<String> states = new LinkedList<String>();
							states.add("");
							return states;
						}
					});
			
			// Reference which gets the appropriate profile to use
			// for milieu
			final Prop<Profile> profileFromState = Props.calculated(Profile.class,
					"profileFromState", new Calculation<Profile>() {

				// Recalculated on a change of the Experiment or the state; calculate() returns the
				// experiment's profile, or null when the experiment, its profile prop or its
				// profile is null.
				@Override
				public Set<? extends Changeable> getSources() {
					HashSet<Changeable> sources = new HashSet<Changeable>();
					sources.add(props.get("Experiment"));
					sources.add(state);
					return sources;
				}

				@Override
				public Profile calculate() {
					// Return null if nothing has been set yet
					if(props.get("Experiment").get() == null)
						return null;
					// Otherwise return the profile back
					else {
						Experiment cur = (Experiment)props.get("Experiment").get();
						if(cur.profile() != null && cur.profile().get() != null)
							return cur.profile().get();
						else
							return null;
					}
				} });
			
			// Both lists follow profileFromState, so they switch whenever the experiment's profile
			// changes.
			ListEditView<Phase> phasesView = makePhasesView(ReferenceDefault.create(profileFromState));
			
			ListEditView<Profile> constantsView = makeConstantProfilesView(ReferenceDefault.create(profileFromState));
			
			// Table exports from this report leave out icons and headers.
			TableExportHintsDefault hints = new TableExportHintsDefault(false);
			hints.drawIcons().set(false);
			hints.drawHeaders().set(false);
			
			// New view for profile
			ReportView report = new ReportViewDefault<String>(
				props,
				phasesView,
				state,
				statesProp,
				ReportView.ReportViewType.TABLE,
				Messages.getString("ProfileDefaultViewFactory.profile_is_not_filtered"),
				hints) { //$NON-NLS-1$
				
				@Override
				public JView getNormalView() {
					
					// Null when there is no profile; a constant profile shows the phases table,
					// any other profile shows the constant-profiles table.
					if(profileFromState.get() == null)
						return null;
					else {
						if(profileFromState.get().isConstantProfile())
							return phasesView.getTableView();
						else
							return constantsView.getTableView();
					}
				}
				
				@Override
				public JComponent getComponent() {
					// A null view gives a null component rather than throwing.
					JView view = getNormalView();
					if(view == null)
						return null;
					else
						return view.getComponent();
				}
				
			};
			
			// Then register using duplicated ID string
			PCR.registerReportView(Profile.class, tableID, report);
		}
	}
	
	/**
	 * Creates a view for the given Profile
	 * @param ref The ProfileDefault to view
	 * @return The composite view
	 */
	public static JView makeView(Reference<? extends ProfileDefault> ref) {
		
		// The views for subcategories
		List<JView> views = new LinkedList<JView>();
		
		
		// List of phases in the profile
		ListEditView<Phase> phasesList = makePhasesView(ref);
		// Adding the list to views lets the composite view include it alongside the selected-phase
		// view.
		views.add(phasesList);
		JPanel phases = ViewUtils.groupPane(Messages.getString("ProfileDefaultViewFactory.programs"), phasesList.getComponent()); //$NON-NLS-1$
		
		// View for selected phase
		JView phaseContent = PCR.makeFlexibleView(phasesList.referenceToSelected());
		// Follows the list's selection, so choosing another phase replaces the content shown here.
		views.add(phaseContent);
		
		// Build the layout
		FormLayout layout = new FormLayout(
				"fill:default:grow, 7dlu, 400px",
				"fill:100dlu:grow");
		
		// Make and fill in the panel
		DefaultFormBuilder main = new DefaultFormBuilder(layout);
		// The phases group goes in the growing left column and the selected-phase view in the
		// fixed 400-pixel column, with the 7dlu gap between them.
		main.append(phases);
		main.append(phaseContent.getComponent());
		
		// Get the final panel
		JPanel mainPanel = main.getPanel();
		
		// Add some space around the panel
		ViewUtils.outerise(mainPanel);
		
		// Ensures the report view has been registered
		registerProfileReportView();
		
		// Package these altogether into a view
		return new CompositeView<ProfileDefault>(views, mainPanel, false);
	}
	
}

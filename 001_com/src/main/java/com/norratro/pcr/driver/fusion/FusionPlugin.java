/*
 * Registers the fused-data driver with the workspace. It exposes the plugin's metadata as props.
 * In load() it installs view sources for fused projects, profiles and runs, an optional zip
 * project loader, and short class-name aliases. The project summary builds a Compatibility table
 * from the unique constant profiles of the fused experiment. It groups their phases by type,
 * checks that each profile has the same number of phases of each type, and has every pair of
 * profiles assess those phases against each other. The profile view puts a profile list beside
 * Programs/Details cards, and ProfileView's tasks keep a graph selection in step with the list
 * selection; init, unload and applySettings do nothing.
 */
package com.norratro.pcr.driver.fusion;

import com.norratro.fso.SpectralDeviceRunSettings;
import com.norratro.pcr.PCR;
import com.norratro.pcr.device.DeviceRunSettings;
import com.norratro.pcr.device.DeviceSummary;
import com.norratro.pcr.device.run.Run;
import com.norratro.pcr.experiment.Experiment;
import com.norratro.pcr.icons.PCRIcons;
import com.norratro.pcr.profile.AbstractPhase;
import com.norratro.pcr.profile.Phase;
import com.norratro.pcr.profile.PhaseType;
import com.norratro.pcr.profile.Profile;
import com.norratro.pcr.project.Project;
import com.norratro.pcr.view.profile.ProfileDefaultViewFactory;
import com.norratro.pcr.view.project.ProjectDefaultSummaryViewFactory;
import com.norratro.pcr.view.sample.CardComponent;
import com.norratro.pcr.view.sample.CardsBuilder;
import com.norratro.pcr.view.sample.CardsBuilderComponent;
import com.norratro.plugin.NamedAndIllustrated;
import com.norratro.plugin.Plugin;
import com.norratro.plugin.WorkspaceRegistryDefault;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.joda.time.DateTime;
import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.collection.CCollection;
import org.tornetro.concurrency.CancellableResponse;
import org.tornetro.problem.Problem;
import org.tornetro.problem.impl.ProblemDefault;
import org.tornetro.properties.Prop;
import org.tornetro.properties.list.selection.ListAndSelectionAndValueReference;
import org.tornetro.properties.path.impl.PathPropBuilder;
import org.tornetro.reference.Reference;
import org.tornetro.reference.impl.ReferenceDefault;
import org.tornetro.system.Props;
import org.tornetro.task.Task;
import org.tornetro.task.impl.BuildTask;
import org.tornetro.task.impl.SynchronousTaskExecutor;
import org.tornetro.task.impl.TaskExecutor;
import org.tornetro.ui.IconFactory;
import org.tornetro.ui.impl.ImmutableIcon;
import org.tornetro.util.NoInstanceAvailableException;
import org.tornetro.util.PropUtils;
import org.tornetro.util.Source;
import org.tornetro.util.ViewUtils;
import org.tornetro.view.JView;
import org.tornetro.view.JViewSource;
import org.tornetro.view.JViewWithSelectionSource;
import org.tornetro.view.View;
import org.tornetro.view.bean.impl.PropViewFactoryEditable;
import org.tornetro.view.impl.CompositeView;
import org.tornetro.view.impl.LabelView;
import org.tornetro.view.info.Created;
import org.tornetro.view.info.Named;
import org.tornetro.view.list.impl.ListEditView;
import org.tornetro.view.primitive.impl.StringTextFieldEditor;
import org.tornetro.view.table.impl.ListTableView;

public class FusionPlugin extends BeanDefault implements Plugin
{

    /**
     * Used both as the plugin's name and inside the description built in the constructor.
     */
    private static String INSTRUMENT_TYPE_NAME = "Fused data";
    
    public static String instrumentTypeName()
    {
        return INSTRUMENT_TYPE_NAME;
    }

    /**
     * Plugin identity; also passed to PCR.revisionOfProject, so the version prop is looked up
     * under the same key.
     */
    private static final String ID = "plugin-itis-driver-fusion";

    private final Prop<String> id;
    
    /**
     * Taken from FusionDriver, so the plugin and the driver show the same icon.
     */
    static final ImmutableIcon iconRaw = FusionDriver.fusionDriverIcon;

    private final Prop<Integer> version;

    private final Prop<String> author;

    private final Prop<String> description;

    private final Prop<ImmutableIcon> icon;

    private final Prop<String> name;

    private final Prop<NamedAndIllustrated> type;

    /**
     * Editable flags that start at false and are exposed through the two accessors below.
     */
    private final Prop<Boolean> nameCompareIgnoreCase = editable("nameCompareIgnoreCase", false);
    private final Prop<Boolean> nameCompareIgnoreSpace = editable("nameCompareIgnoreSpace", false);
    
    public Prop<Boolean> nameCompareIgnoreCase()
    {
        return nameCompareIgnoreCase;
    }

    public Prop<Boolean> nameCompareIgnoreSpace()
    {
        return nameCompareIgnoreSpace;
    }

    /**
     * Set to false with create rather than editable; init and applySettings have no settings to
     * act on.
     */
    private final Prop<Boolean> hasUserSettings = create("hasUserSettings", false);

    @Override
    public Prop<Boolean> hasUserSettings()
    {
        return hasUserSettings;
    }

    public FusionPlugin()
    {
        // Each metadata value is wrapped in a named prop on this bean, and callers read it through
        // the accessors rather than the fields.
        author = create("author", "Example Labs");
        description = create("description", "Support for running a " + instrumentTypeName() + " instrument.");
        icon = create(ImmutableIcon.class, "icon", iconRaw);
        name = create("name", instrumentTypeName());
        type = create(NamedAndIllustrated.class, "type", Plugin.TYPE_DRIVER);
        id = create("id", ID);
        // The revision is looked up through PCR.revisionOfProject with this class and the plugin
        // ID rather than written as a constant.
        version = create("version", PCR.revisionOfProject(FusionPlugin.class, ID));
    }

    /**
     * Unique ID for this plugin
     */
    @Override
    public Prop<String> id()
    {
        return id;
    }

    /**
     * SCM revision of this plugin's project
     */
    @Override
    public Prop<Integer> version()
    {
        return version;
    }

    @Override
    public Prop<String> author()
    {
        return author;
    }

    @Override
    public Prop<String> description()
    {
        return description;
    }

    @Override
    public Prop<ImmutableIcon> icon()
    {
        return icon;
    }

    @Override
    public Prop<String> name()
    {
        return name;
    }

    @Override
    public Prop<NamedAndIllustrated> type()
    {
        return type;
    }

    /**
     * Builds the editor for a fused profile: a fixed 400px left column listing the unique constant
     * profiles, and a growing right column with two cards, Programs (phases of the selected
     * profile) and Details (the selected phase). Every sub-view goes into subViews so the returned
     * ProfileView owns them. listSelection is the graph's selection set, which ProfileView ties to
     * the profile list's selected index.
     */
    private static JView makeProfileView(final Reference<? extends FusionProfile> model, final Prop<? extends CCollection<Integer>> listSelection)
    {
        List<View> subViews = new LinkedList<View>();

        // Basic summary:
        
        // List of constant profiles:
        final ListEditView allProfilesView = ProfileDefaultViewFactory.makeConstantProfilesView(model);
        // The profile list also feeds the phases view, so it has to be built before it.
        subViews.add(allProfilesView);

        // View of selected profile by phases:
        final ListEditView phasesView = ProfileDefaultViewFactory.makePhasesView(ReferenceDefault.create(allProfilesView.getReference().selectedValue()));
        // phasesView is bound to the selected value of the profile list, so choosing another
        // profile changes the phases shown.
        subViews.add(phasesView);
        JPanel summaryPanel = ViewUtils.groupPane("Profiles", allProfilesView.getComponent());
        
        // Detailed view of selected subprofile
        final JView phaseBreakdown = PCR.makeFlexibleView(phasesView.referenceToSelected());
        // The details view follows whichever phase is selected in phasesView, giving the
        // drill-down from profile to phase.
        subViews.add(phaseBreakdown);
        List<CardComponent> choices = new LinkedList<CardComponent>();
        choices.add(new CardComponent(phasesView.getComponent(), "Programs"));
        choices.add(new CardComponent(phaseBreakdown.getComponent(), "Details"));
        CardsBuilderComponent cardsPanel = CardsBuilder.build(choices);

        // Two columns (a fixed 400px one for the profile group, a 7dlu gap, and a growing column
        // for the cards) in a single row that grows from 100dlu.
        final FormLayout formLayout = new FormLayout("400px, 7dlu, fill:default:grow", "fill:100dlu:grow");
        final DefaultFormBuilder builder = new DefaultFormBuilder(formLayout);
        builder.append(summaryPanel);
        builder.append(cardsPanel);
        final JPanel outerPanel = builder.getPanel();

        ViewUtils.outerise(outerPanel);
        
        // Called on every build of this view, not only once at load.
        ProfileDefaultViewFactory.registerProfileReportView();

        // The graph selection, the list's selected index and the list reference itself are handed
        // to ProfileView, which wires them together.
        return new ProfileView(subViews, outerPanel, false, listSelection, ReferenceDefault.create(allProfilesView.getReference().selection()), allProfilesView.getReference());
    }
    
    
    /**
     * Sets up synchronization between list and graph selections in the
     * ProfileView.
     */
    static class ProfileView extends CompositeView<JComponent>
    {
        /**
         * Kept in fields so each executor stays referenced for as long as the view.
         */
        private final SynchronousTaskExecutor graphSelectionSync;
        private final SynchronousTaskExecutor listSelectionSync;
        private final TaskExecutor profileSelectionSync;

        public ProfileView(List<View> subViews, JComponent component, boolean isLocallyEditable, 
                final Prop<? extends CCollection<Integer>> selectionInGraph,
                final Reference<Integer> selectionInList,
                final ListAndSelectionAndValueReference<Profile> profileSelection)
        {
            super(subViews, component, isLocallyEditable);
            // Graph to list: when the graph selection is non-empty, its first element in iteration
            // order is copied to the list, so with several graph items only one of them drives the
            // list.
            Task t1 = BuildTask.on(selectionInGraph).withResponse(new CancellableResponse()
            {
                @Override
                public void respond(AtomicBoolean cancelled)
                {
                    if (selectionInGraph.get() != null && !selectionInGraph.get().isEmpty())
                    {
                        // Only deal with selection count of 1
                        // to pull selection in list.
                        Integer singleSelectionInGraph = selectionInGraph.get().iterator().next();
                        // Skips the write when the list already holds that index, so an unchanged
                        // selection is not set again.
                        if (!singleSelectionInGraph.equals(selectionInList.value().get()))
                        {
                            selectionInList.value().set(singleSelectionInGraph);
                        }
                    }
                    // If the selection becomes empty then make the selection
                    // of the item in the list.
                    else
                    {
                        // When the graph selection is emptied while the list still has a selected
                        // row, that row's index is put back into the graph set. Example: list at
                        // 2, graph cleared, graph becomes {2}.
                        if(selectionInGraph.get() != null && selectionInGraph.get().isEmpty() && selectionInList.value() != null && selectionInList.value().get() != null)
                        {
                            selectionInGraph.get().add(selectionInList.value().get());
                        }
                    }
                }   
            });
            graphSelectionSync = new SynchronousTaskExecutor(t1);

            // List to graph: the list's index is added to the graph set only when it is missing;
            // existing graph entries are never removed here.
            Task t2 = BuildTask.on(selectionInList).withResponse(new CancellableResponse()
            {
                @Override
                public void respond(AtomicBoolean cancelled)
                {
                    if (selectionInList.value() != null && selectionInList.value().get() != null)
                    {
                        // Only deal with selection count of 1
                        // to pull selection in graph.
                        Integer singleSelectionInList = selectionInList.value().get();
                        if (selectionInGraph.get() != null && !selectionInGraph.get().contains(singleSelectionInList))
                        {
                            selectionInGraph.get().add(singleSelectionInList);
                        }
                    }
                }
            });
            listSelectionSync = new SynchronousTaskExecutor(t2);
            
            // Whenever the profile list changes, a non-empty list with no selected value gets
            // index 0 selected, so the Programs and Details cards have a profile to show.
            Task t3 = BuildTask.on(profileSelection).withResponse(new CancellableResponse()
            {
                @Override
                public void respond(AtomicBoolean cancelled)
                {
                    // If the profile list is not empty but nothing is selected,
                    // put the selection to the first element.
                    if(profileSelection.value().get() != null && !profileSelection.value().get().isEmpty() && profileSelection.selectedValue().get() == null)
                    {
                        profileSelection.selection().set(0);
                    }
                }
            });
            // Unlike the two selection tasks, this one runs on a plain TaskExecutor.
            profileSelectionSync = new TaskExecutor(t3);
        }
    }
    
    @Override
    public void load(WorkspaceRegistryDefault registry)
    {
        // Fused projects take their main view from FusionProjectViewFactory.
        registry.registerView(FusionProject.class, FusionProjectViewFactory.source());
        
        // Profile views come in two forms: with a selection set from the caller, or, when none is
        // given, with a fresh editable set of integers named "selection".
        registry.registerView(FusionProfile.class, new JViewWithSelectionSource<FusionProfile>() 
        {
            @Override
            public JView get(Reference<? extends FusionProfile> model, Prop<? extends CCollection<Integer>> selection)
            {
                return makeProfileView(model, selection);
            }

            @Override
            public JView get(Reference<? extends FusionProfile> model)
            {
                return get(model, Props.editableSet(Integer.class, "selection"));
            }
            
        });
        
        // Project summary with three cards: Notes (project name, run name, run ID, creation time
        // and HTML notes), Compatibility (the phase table) and Experiment report.
        registry.registerProjectSummaryView(FusionProject.class, new JViewSource<FusionProject>()
        {
            public JView get(final Reference<? extends FusionProject> model)
            {
                List<View> subViews = new LinkedList<View>();

                
                StringTextFieldEditor summaryNotesView = StringTextFieldEditor.createHTML(model, Project.NOTES);
                subViews.add(summaryNotesView);
                
                JComponent summaryComponent = summaryNotesView.getComponent();
                // Preferred size of 100x100; the notes sit inside a JScrollPane in the growing
                // last row of the form below.
                summaryComponent.setPreferredSize(new Dimension(100, 100));
                
                ImmutableIcon.fromImage(PCRIcons.getImage(IconFactory.IconSize.MEDIUM, "analysis", "spectrum"));

                // The table's rows are a calculated list over the project model. Each phase type
                // gets an AbstractPhase row labelled Compatible, Incompatible or Cannot assess
                // compatibility, followed by that type's problems. A final Spectra message is
                // added when the run lacks spectral settings.
                ListTableView phasesTable = PhaseAndProblemTableRowView.makeTable(ReferenceDefault.create(Props.calculatedListOn(Object.class, "phases", model).returning(new Source<List<Object>>()
                {
                    
                    @Override
                    public List<Object> get() throws NoInstanceAvailableException
                    {
                        List<Object> ret = new LinkedList<Object>();
                        
                        // A missing model or experiment, or no profile, yields an empty list, so
                        // the table shows no rows, not even the Spectra row.
                        if(model != null && model.value() != null && model.value().get() != null)
                        {
                            if(model.value().get().experiment() != null && model.value().get().experiment().get() != null)
                            {
                                // Profile of the fused experiment
                                Prop<Profile> profileProp = model.value().get().experiment().get().profile();
    
                                if(profileProp == null || profileProp.get() == null)
                                {
                                    // No profile selected!
                                    return new LinkedList<Object>();
                                }
    
                                // A sorted set, so each phase type is listed once, in the type's
                                // ordering, whichever profile it came from; HOLD phases are left
                                // out of the report.
                                Set<PhaseType> phaseTypesInProfile = new TreeSet<PhaseType>();
                                
                                // Find all the phase types that are present across the whole profile.
                                Set<Profile> profileList = profileProp.get().getUniqueConstantProfiles();
                                // Profiles come from getUniqueConstantProfiles, so profiles that
                                // compare equal count once.
                                for(Iterator<Profile> iter = profileList.iterator(); iter.hasNext();)
                                {
                                    Profile candidateProfile = iter.next();
                                    for(Phase aPhase : candidateProfile.phases().get())
                                    {
                                        if(aPhase.phaseType() != PhaseType.HOLD)
                                        {
                                            phaseTypesInProfile.add(aPhase.phaseType());
                                        }
                                    }
                                }
                                
                                for(PhaseType aPhaseType : phaseTypesInProfile)
                                {
                                    String whatTheRuleHas = null;
                                    List<Problem> phaseProblems = new LinkedList<Problem>();
                                    
                                    // For each phase of that type, build the list of phases.
                                    List<List<Phase>> phaseLists = new LinkedList<List<Phase>>();

                                    // Builds one list per unique profile, in the set's iteration
                                    // order. Each list holds that profile's phases of the current
                                    // type in their original order; a profile without this type
                                    // contributes an empty list.
                                    for(Iterator<Profile> iter = profileList.iterator(); iter.hasNext();)
                                    {
                                        Profile candidateProfile = iter.next();
                                        List<Phase> aList = new LinkedList<Phase>();
                                        
                                        for(Phase aPhase : candidateProfile.phases().get())
                                        {
                                            if(aPhase.phaseType() != aPhaseType)
                                            {
                                                continue;
                                            }
                                            
                                            aList.add(aPhase);
                                        }
                                        
                                        phaseLists.add(aList);
                                    }

                                    // Check that the number of phases in all these profiles is the same.
                                    boolean sizesMatch = true;
                                    int nPhases = 0;

                                    // The type was found in at least one profile, so an empty
                                    // first list means the counts differ. Example: P1 has no phase
                                    // of type T and P2 has one, so the first list has size 0 and T
                                    // is marked Incompatible with a warning.
                                    if(phaseLists.get(0).size() <= 0)
                                    {
                                        sizesMatch = false;
                                        whatTheRuleHas = "Incompatible"; 
                                        phaseProblems.add(new ProblemDefault("Number of " + AbstractPhase.nameFor(aPhaseType) + " phases not constant.", "Data Fusion", Problem.ProblemSeverity.WARNING));
                                    }
                                    else
                                    {
                                        // Otherwise the first profile's count is the reference
                                        // every other list must equal; the first mismatch adds one
                                        // warning and ends the check.
                                        nPhases = phaseLists.get(0).size();
                                    }
                                    
                                    
                                    if(sizesMatch)
                                    {
                                        for(List<Phase> aProfile : phaseLists)
                                        {
                                            if(aProfile.size() != nPhases)
                                            {
                                                whatTheRuleHas = "Incompatible"; 
                                                phaseProblems.add(new ProblemDefault("Number of " + AbstractPhase.nameFor(aPhaseType) + " phases not constant.", "Data Fusion", Problem.ProblemSeverity.WARNING));
                                                sizesMatch = false;
                                                break;
                                            }
                                        }
                                    }
                                    
                                    
                                    // If the sizes match, we carry on.
                                    if(sizesMatch)
                                    {    
                                        // Iterate over the lists, checking the phase compatibility:
                                        for(List<Phase> upstreamProfile : phaseLists)
                                        {
                                            // Every ordered pair of distinct lists is visited, so
                                            // each two profiles are compared both ways, phase by
                                            // phase at the same position. Sizes were checked equal
                                            // above, so downIter has a next element whenever
                                            // upIter does.
                                            for(List<Phase> downstreamProfile : phaseLists)
                                            {
                                                // Identity check: each list was built as a separate
                                                // object, so this skips only the list itself.
                                                if(upstreamProfile == downstreamProfile)
                                                {
                                                    // Don't compare a profile with itself
                                                    continue;
                                                }
                                                
                                                Iterator<Phase> upIter = upstreamProfile.iterator();
                                                Iterator<Phase> downIter = downstreamProfile.iterator();
                                                
                                                while(upIter.hasNext())
                                                {
                                                    Phase highPhase = upIter.next();
                                                    Phase lowPhase = downIter.next();
                                                    if(!highPhase.assessesCompatibility())
                                                    {
                                                        // The label keeps the last value written across all
                                                        // pairs, so a later pair can replace what an earlier
                                                        // pair set.
                                                        whatTheRuleHas = "Cannot assess compatibility";
                                                    }
                                                    // Any non-empty result marks the type Incompatible
                                                    // and appends its problems, once per ordered pair.
                                                    List<Problem> whatsThePhaseGot = highPhase.assessCompatibility(lowPhase);
                                                    if(whatsThePhaseGot.size() > 0)
                                                    {
                                                        // Add these to the problems to be sent back
                                                        phaseProblems.addAll(whatsThePhaseGot);
                                                        
                                                        whatTheRuleHas = "Incompatible";
                                                    }                                            
                                                }
                                            }
                                        }
                                    }
                                    
                                    // Neither a problem nor an unassessable phase was found for
                                    // this type.
                                    if(whatTheRuleHas == null)
                                    {
                                        whatTheRuleHas = "Compatible";
                                    }
                                    
                                    AbstractPhase aNewPhase = new AbstractPhase(aPhaseType, whatTheRuleHas);
                                    
                                    ret.add(aNewPhase);
                                    // The type's summary row comes first and its problems follow,
                                    // so the table groups them.
                                    ret.addAll(phaseProblems);
                                }
                                
                                // Add a compatibility report about spectral data.
                                DeviceRunSettings rawSettings = model.value().get().experiment().get().run().get().settings().get();
                                
                                // Spectral data is only reported as fusable when the run's
                                // settings are SpectralDeviceRunSettings; anything else, including
                                // null settings, adds an Incompatible Spectra row with a drawn
                                // icon.
                                if(!(rawSettings instanceof SpectralDeviceRunSettings) )
                                {
                                    CompatibilityMessage aNewPhase = new CompatibilityMessage("Spectra", "Incompatible<br>Fused spectral data unavailable.", 
                                            new Icon()
                                            {
                                                @Override
                                        public void paintIcon(Component c, Graphics g,
                                                int x, int y)
                                        {
                                            // Drawing is done at the icon's origin and translated
                                            // back at the end, leaving the caller's Graphics
                                            // origin as it was.
                                            g.translate(x, y);
                                            // Start with white
                                            g.setColor(Color.white);
                                            g.fillRect(0, 0, getIconWidth(), getIconHeight());
                                            // Now draw something in black
                                            g.setColor(Color.black);
                                            // One line segment per pixel column across the width,
                                            // mapping the column to 0..3 on the x axis and drawing
                                            // upward from a baseline three quarters of the way
                                            // down.
                                            for (int i = 0; i < this.getIconWidth(); i++)
                                            {
                                                double x1 = i / (double) this.getIconWidth() * 3;
                                                double x2 = (i + 1) / (double) this.getIconWidth() * 3;
                                                g.drawLine(i,
                                                    (this.getIconHeight() * 3 / 4) - (int) (Math.exp(-x1 * x1)
                                                        * x1 * this.getIconHeight()),
                                                    i + 1,
                                                    (this.getIconHeight() * 3 / 4) - (int) (Math.exp(-x1 * x2)
                                                        * x2 * this.getIconHeight()));
                                            }
                
                                            // Now draw in a frame
                                            g.setColor(Color.gray);
                                            // The gray frame is drawn last, so it sits over the
                                            // white fill and the curve.
                                            g.drawRect(0, 0, getIconWidth(), getIconHeight());
                                            g.translate(-x, -y);
                                        }
                
                                        // Fixed 48x48 size; paintIcon reads these for the fill,
                                        // the curve and the frame.
                                        public int getIconWidth()
                                        {
                                            return 48;
                                        }
                
                                        public int getIconHeight()
                                        {
                                            return 48;
                                        }
                                    });
                                    
                                    ret.add(aNewPhase);
                                                        
                                }
                                
                            }
                        }
                        
                        return ret;
                    }

                    
                })), 64);
                subViews.add(phasesTable);
                
                
                // Scroll bars appear only when the compatibility table outgrows its card.
                final JScrollPane scrollPane = new JScrollPane(phasesTable.getComponent(), JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

                // Right-aligned labels beside a growing field column. Four label rows are spaced
                // 3dlu apart, then come a 7dlu gap, the notes separator and a final row that grows
                // to hold the notes editor.
                FormLayout builderLayoutName = new FormLayout("right:pref, 3dlu, fill:10dlu:grow", "pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 7dlu, pref, 3dlu, fill:10dlu:grow");
                final DefaultFormBuilder bName = new DefaultFormBuilder(builderLayoutName);
                
                PropViewFactoryEditable stringViewFactoryEditable = new PropViewFactoryEditable();
                JView n = stringViewFactoryEditable.viewFor(model, Project.NAME);
                subViews.add(n);
                
                // The run name is read through the path project, experiment, run, summary, name;
                // the run ID below uses the same path as far as the run.
                Reference<String> expName = PathPropBuilder.fromRef(String.class, model).via(Project.toExperiment).via(Experiment.toRun).via(Run.toSummary).toRef(Named.toName);
                LabelView expNameView = new LabelView(expName);
                subViews.add(expNameView);

                Reference<String> expId = PathPropBuilder.fromRef(String.class, model).via(Project.toExperiment).via(Experiment.toRun).toRef(Run.toId);
                LabelView expIdView = new LabelView(expId);
                subViews.add(expIdView);
                
                Reference<DateTime> projectCreationTime = PathPropBuilder.fromRef(DateTime.class, model).toRef(Created.toCreationTime);
                
                LabelView creationTime = new LabelView(projectCreationTime);
                subViews.add(creationTime);

                // Labels use the localised property names of the owning classes, each followed by
                // a colon.
                bName.append(PropUtils.localisedName(Project.class, "name")+":");
                bName.append(n.getComponent());
                bName.nextRow();
                
                bName.append(PropUtils.localisedName(DeviceSummary.class, "name")+":");
                bName.append(expNameView.getComponent());
                bName.nextRow();
                
                bName.append(PropUtils.localisedName(Run.class, "id")+":");
                bName.append(expIdView.getComponent());
                bName.nextRow();
                
                bName.append(PropUtils.localisedName(Project.class, "creationTime")+":");
                bName.append(creationTime.getComponent());
                bName.nextRow();
                
                bName.appendSeparator(PropUtils.localisedName(Project.class, "notes")+":");
                bName.nextRow();
                
                // The notes editor spans all three columns of the last, growing row.
                bName.append(new JScrollPane(summaryComponent), 3);

                
                List<CardComponent> choices = new ArrayList<CardComponent>();
                choices.add(new CardComponent(bName.getPanel(), "Notes"));
                choices.add(new CardComponent(scrollPane, "Compatibility"));
                
                /*
                 * Add view of experiment report settings
                 */
                JView reportView = ProjectDefaultSummaryViewFactory.makeReportSettingsView(model);
                subViews.add(reportView);
                JComponent reportComponent = reportView.getComponent();
                choices.add(new CardComponent(reportComponent, "Experiment report"));
                
                
                CardsBuilderComponent cardsPanel = CardsBuilder.build(choices);
                
                // The returned composite owns every sub-view collected above.
                return new CompositeView<JComponent>(subViews, cardsPanel, false);
            }
            
        });


        // Use this to control the display of 'run' information in the project window....
        registry.registerView(FusionRunDefault.class, new JViewSource<FusionRunDefault>()
        {
            // The run view is an empty outer panel with no sub-views.
            public JView get(Reference<? extends FusionRunDefault> modelRef)
            {
                List<View> subViews = new LinkedList<View>();

                JPanel summariesPanel = new JPanel();
                ViewUtils.outerise(summariesPanel);

                return new CompositeView<JComponent>(subViews, summariesPanel, false);
            }
            
        });
        
        // The zip loader is registered only when the PCR settings allow loading as zip.
        if (PCR.settings().canLoadAsZip())
        {
            /*
             * Register loader
             */
            registry.registerLoader(new ZipProjectLoader());
        }

        // Alias class names
        registry.alias("FusionProject", FusionProject.class);

        // These aliases, with FusionProject above, let the registry resolve each short name to its
        // class.
        registry.alias("FusionExperiment", FusionExperiment.class);
        registry.alias("FusionRunDefault", FusionRunDefault.class);
        registry.alias("FusionProjectList", FusionProjectList.class);

        registry.alias("FusionProfile", FusionProfile.class);
    }
    
    /**
     * Plug-in has been loaded, now initialise user settings
     */
    @Override
    public void init(WorkspaceRegistryDefault registry)
    {
    }
    
    /**
     * Clear memory and undo any "constructor"-time actions. No other plugins may now find this
     * plugin, and references to it internally should be nulled (except in "Prop" classes)
     */
    @Override
    public void unload()
    {
    }

    /**
     * Empty, like init and unload; the plugin has no user settings to apply.
     */
    @Override
    public void applySettings()
    {
    }

}

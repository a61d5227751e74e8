/*
 * Builds the Swing view of a potato project. makeView derives references from the project to its
 * experiment, run, sample data, dyes, layout and analyses, and builds one sub-view per tab. Each
 * sub-view is placed in a Cards panel under a tab name constant. makeChooser adds a vertical
 * column of tab buttons plus an analysis list that switch which card is visible. Every sub-view
 * created, including the analysis list buttons, is collected into one list. That list backs the
 * returned CompositeView, so makeChooser must run before the CompositeView is constructed.
 */
package com.norratro.pcr.potato.view;

import com.norratro.pattern.Layout;
import com.norratro.pcr.PCR;
import com.norratro.pcr.analysis.Analysis;
import com.norratro.pcr.device.run.Run;
import com.norratro.pcr.dye.Dye;
import com.norratro.pcr.experiment.Experiment;
import com.norratro.pcr.icons.PCRIcons;
import com.norratro.pcr.project.Project;
import com.norratro.pcr.view.PCRViewUtils;
import com.norratro.pcr.view.analysis.AnalysisRenderer;
import com.norratro.pcr.view.analysis.AnalysisViewFactory;
import com.norratro.pcr.view.experiment.ExperimentProfileViewFactory;
import com.norratro.pcr.view.experiment.ProjectNotificationAndControlViewFactory;
import com.norratro.pcr.view.run.ExperimentRunViewFactory;
import com.norratro.pcr.wells.SampleData;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.LinkedList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

import org.tornetro.collection.CCollection;
import org.tornetro.properties.Prop;
import org.tornetro.properties.list.selection.ListAndSelectionAndValueReference;
import org.tornetro.properties.list.selection.impl.ListAndSelectionAndValueReferenceDefault;
import org.tornetro.properties.path.impl.PathPropBuilder;
import org.tornetro.reference.Reference;
import org.tornetro.reference.impl.ReferenceDefault;
import org.tornetro.ui.IconFactory;
import org.tornetro.ui.impl.Cards;
import org.tornetro.ui.impl.IconAndHTMLCellRenderer;
import org.tornetro.ui.impl.JTabBorder;
import org.tornetro.ui.impl.JTabButton;
import org.tornetro.ui.impl.PaneBottom;
import org.tornetro.util.Source;
import org.tornetro.util.Target;
import org.tornetro.util.ViewUtils;
import org.tornetro.view.JView;
import org.tornetro.view.JViewSource;
import org.tornetro.view.View;
import org.tornetro.view.Views;
import org.tornetro.view.bean.impl.PropViewFactory;
import org.tornetro.view.bean.impl.PropViewFactoryEditable;
import org.tornetro.view.impl.CompositeView;
import org.tornetro.view.list.impl.ListButtonsViewFactory;
import org.tornetro.view.table.impl.InsertionOrderIterableSet;
import org.tornetro.view.table.impl.SingleSelectionListTableView;
import org.tornetro.view.table.impl.TableRowViewDirect;

/**
 * Create a view of a Project
 */
public class PotatoProjectViewFactory {
    /**
     * Each tab name is used both as the key a card is registered under in makeView and as the
     * label and show() key of its button in makeTabButton, so the two always match.
     */
    private static final String PROJECT = PCRViewUtils.tabExperiment;
    private static final String PROFILE = PCRViewUtils.tabProfile;
    private static final String DATA = PCRViewUtils.tabData;
    private static final String SAMPLES = PCRViewUtils.tabSamples;
    private static final String ANALYSIS = PCRViewUtils.tabAnalysis;
    private static final String SETTINGS = PCRViewUtils.tabRunSettings;

    private static final Icon PROJECT_ICON = Views.getIconFactory().getIcon(IconFactory.IconSize.SMALL, "devices",
            "drive-removable-media");
    private static final Icon PROFILE_ICON = PCRIcons.getIcon(IconFactory.IconSize.SMALL, "pcr", "profile");
    private static final Icon DATA_ICON = PCRIcons.getIcon(IconFactory.IconSize.SMALL, "pcr", "data");
    private static final Icon SAMPLES_ICON = PCRIcons.getIcon(IconFactory.IconSize.SMALL, "pcr", "samples");
    private static final Icon ANALYSIS_ICON = Views.getIconFactory().getIcon(IconFactory.IconSize.SMALL, "apps",
            "utilities-system-monitor");
    private static final Icon SETTINGS_ICON = Views.getIconFactory()
            .getIcon(IconFactory.IconSize.SMALL, "categories", "preferences-system");


    private static final PropViewFactory VIEW_FACTORY = new PropViewFactoryEditable();

    /**
     * Shared JViewSource that hands every reference straight to makeView, so each get() call
     * builds a new, independent view.
     */
    private static final JViewSource<Project> SOURCE = new JViewSource<Project>() {
        public JView get(Reference<? extends Project> ref) {
            return makeView(ref);
        }
    };

    public static final JViewSource<Project> source() {
        return SOURCE;
    }

    /**
     * Make view of the given potato project
     * 
     * @param project
     *            Project to view
     * @return View of the project
     */
    public static JView makeView(Reference<? extends Project> project) {

        // Collects every sub-view built here and in makeChooser; the list is handed to the
        // CompositeView returned at the end.
        List<View> childViews = new LinkedList<View>();

        // Show summary and data of first experiment
        Reference<Experiment> experiment = PathPropBuilder.fromRef(Experiment.class, project)
                .toRef(Project.toExperiment);
        Reference<Run> run = PathPropBuilder.fromRef(Run.class, project).via(Project.toExperiment)
                .toRef(Experiment.toRun);

        // Well selection shared with the samples view; the collection is tagged with the metadata
        // string "Do not undo".
        Prop selectedIndices = InsertionOrderIterableSet
                .makeProp("wellIndices");
        ((CCollection) selectedIndices.get()).features().putMetadata("Do not undo");

        Cards cards = new Cards();
        childViews.add(cards);

        JView projectView = PCR.makeProjectSummaryFlexibleView(project);
        childViews.add(projectView);
        cards.addComponent(PROJECT, projectView.getComponent());
        // The settings card is registered only when run settings are enabled; makeChooser checks
        // the same setting before placing the settings button, so card and button appear together.
        if (PCR.settings().showRunSettings()) {
            JView settingsView = PCR.makeFlexibleView(run);
            childViews.add(settingsView);
            // Applies ViewUtils.outerise to the settings component before it goes into the cards.
            ViewUtils.outerise(settingsView.getComponent());
            cards.addComponent(SETTINGS, settingsView.getComponent());
        }
        JView profileView = ExperimentProfileViewFactory.makeView(experiment);
        childViews.add(profileView);
        cards.addComponent(PROFILE, profileView.getComponent());

        // Show data of first experiment
        JView dataView = ExperimentRunViewFactory.makeView(experiment);
        childViews.add(dataView);
        cards.addComponent(DATA, dataView.getComponent());

        // Show samples of first experiment
        Reference<SampleData> sampleData = PathPropBuilder.fromRef(SampleData.class, project)
                .via(Project.toExperiment).toRef(Experiment.toSampleData);

        // Dyes and layout follow the longer path project → experiment → run, unlike the sample
        // data, which stops at the experiment.
        Prop dyes = PathPropBuilder.listFromRef(Dye.class, project)
                .via(Project.toExperiment).via(Experiment.toRun).to(Run.toAvailableDyes);

        Reference<Layout> layout = PathPropBuilder.fromRef(Layout.class, project).via(Project.toExperiment)
                .via(Experiment.toRun).toRef(Run.toLayout);

        JView samplesView = PCR.makeSampleDataFlexibleView(sampleData, dyes,
                selectedIndices, layout, -1);
        childViews.add(samplesView);
        cards.addComponent(SAMPLES, samplesView.getComponent());

        // Show analysis of first experiment
        Reference analysisList = PathPropBuilder.listFromRef(Analysis.class, project).
                toRef(Project.toAnalyses);
        // Wraps the project's analysis list in a list-plus-selection model; the table below and
        // the analysis card both read the same selection.
        ListAndSelectionAndValueReference<Analysis> analysisListSelection =
                new ListAndSelectionAndValueReferenceDefault<Analysis>(Analysis.class, analysisList.value());
        TableRowViewDirect<Analysis> rowView = new TableRowViewDirect<Analysis>(Analysis.class, "");
        SingleSelectionListTableView list = new SingleSelectionListTableView<>(
                analysisListSelection, rowView);
        // The list has no header and uses 80-pixel rows so that each row can hold an
        // AnalysisRenderer icon and HTML entry.
        list.removeHeader();
        list.setDefaultRenderer(Analysis.class, new IconAndHTMLCellRenderer(AnalysisRenderer.get()));
        list.setRowHeight(80);

        // The analysis card is bound to the selected value of the list selection, so choosing a
        // row in the table changes which analysis this card shows.
        JView analysisView = AnalysisViewFactory.makeView(ReferenceDefault.create(analysisListSelection
                .selectedValue()));
        childViews.add(analysisView);
        cards.addComponent(ANALYSIS, analysisView.getComponent());

        
        // Show controls for project
        JView projectNotificationAndControlView = ProjectNotificationAndControlViewFactory.makeView(project);
        childViews.add(projectNotificationAndControlView);

        // One column and three rows: the cards take the growing row, then a 7dlu gap, then the
        // notification and control view at its preferred height.
        FormLayout layoutForm = new FormLayout("fill:pref:grow", "fill:pref:grow, 7dlu, pref");
        DefaultFormBuilder builder = new DefaultFormBuilder(layoutForm);
        builder.setDefaultDialogBorder();
        builder.append(cards.getComponent());
        builder.nextRow();
        builder.append(projectNotificationAndControlView.getComponent());
        JPanel contentPanel = builder.getPanel();

        ViewUtils.outerise(contentPanel);

        JPanel outer = new JPanel(new BorderLayout());
        // Outer border with a width of 2 and its highlight alpha set to zero; the panel is made
        // non-opaque.
        JTabBorder jTabBorder = new JTabBorder(2);
        jTabBorder.setHighlightAlpha(0x00);
        outer.setBorder(jTabBorder);
        outer.setOpaque(false);
        outer.add(contentPanel);

        // New analyses come from PCR.makeAnalysisSource for the experiment. The delete target
        // disposes each analysis it receives. Passing childViews lets makeChooser add its list
        // buttons view before the CompositeView is built.
        JComponent chooser = makeChooser(cards, childViews, list, analysisListSelection, PCR.makeAnalysisSource(experiment),
                new Target<Analysis>() {
                    public void put(Analysis value) {
                        value.dispose();
                    }
                });
        chooser.setOpaque(false);

        // The chooser sits at its preferred width with no gap, and the card content fills the
        // remaining growing column.
        FormLayout totalLayoutForm = new FormLayout("pref, 0dlu, fill:pref:grow", "fill:pref:grow");
        DefaultFormBuilder totalBuilder = new DefaultFormBuilder(totalLayoutForm);
        totalBuilder.append(chooser);
        totalBuilder.append(outer);
        JPanel totalContent = totalBuilder.getPanel();
        totalContent.setOpaque(false);

        return new CompositeView<JComponent>(childViews, totalContent, false);
    }


    /**
     * Make tab button for card panel
     * 
     * @param tab
     *            Name of tab
     * @param group
     *            Button group to use
     * @param cards
     *            Card panel controlled
     */
    private static JTabButton makeTabButton(final String tab, Icon icon, ButtonGroup group, final Cards cards) {
        // Uses the default 13 by 13 margins; only the analysis button asks for a narrower
        // horizontal margin.
        return makeTabButton(tab, icon, group, cards, 13, 13);
    }

    private static JTabButton makeTabButton(final String tab, Icon icon, ButtonGroup group, final Cards cards,
            int xMargin, int yMargin) {
        // The tab string is both the visible label and the key passed to cards.show, so it must
        // equal the key the card was registered under.
        JTabButton button = new JTabButton(tab, icon, xMargin, yMargin);
        button.setHighlightAlpha(0x00);
        button.setFont(button.getFont().deriveFont(Font.BOLD));
        button.setHorizontalAlignment(SwingConstants.LEFT);
        // Adding the button to the shared ButtonGroup keeps at most one tab button selected at a
        // time.
        group.add(button);
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cards.show(tab);
            }
        });
        return button;
    }

    /**
     * Make vertical button chooser which chooses between tabs
     * 
     * @param cards
     *            Card panel choosing between
     * @return Button chooser
     */
    private static JComponent makeChooser(final Cards cards, List<View> childViews, JView list,
                                          ListAndSelectionAndValueReference<Analysis> selection, Source<Analysis> create, Target<Analysis> delete
    ) {
        // Every button, including settings, is created and joins the group. The settings button is
        // placed in the layout only when run settings are shown.
        ButtonGroup group = new ButtonGroup();
        final JTabButton projectButton = makeTabButton(PROJECT, PROJECT_ICON, group, cards);
        final JTabButton settingsButton = makeTabButton(SETTINGS, SETTINGS_ICON, group, cards);
        final JTabButton profileButton = makeTabButton(PROFILE, PROFILE_ICON, group, cards);
        final JTabButton dataButton = makeTabButton(DATA, DATA_ICON, group, cards);
        final JTabButton samplesButton = makeTabButton(SAMPLES, SAMPLES_ICON, group, cards);
        final JTabButton analysisButton = makeTabButton(ANALYSIS, ANALYSIS_ICON, group, cards, 5, 13);



        // A click anywhere on the analysis list switches to the analysis card and marks its
        // button. Without this the card could change through the list while a different button
        // still looked selected.
        list.getComponent().addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                cards.show(ANALYSIS);
                analysisButton.setSelected(true);
            }
        });

        // The buttons view is always added to childViews, but its component is placed only when
        // analyses may be added, removed or reordered.
        JView buttons = ListButtonsViewFactory.makeView(selection, create, delete, false);
        childViews.add(buttons);
        // There are two row specs: with editing allowed, there are extra rows for a 3dlu gap, the
        // buttons and a 5dlu bottom gap. Otherwise the spec ends at the growing list row.
        FormLayout layout = new FormLayout("fill:10dlu:grow",
                PCR.settings().canAddRemoveReorderAnalyses() ? "pref, 3dlu, fill:pref:grow, 3dlu, pref, 5dlu"
                        : "pref, 3dlu, fill:pref:grow");
        JScrollPane scrollPane = new JScrollPane(list.getComponent());
        // A tiny preferred size stops the list's contents from widening or lengthening the
        // chooser; the growing column and row give it its real size.
        scrollPane.setPreferredSize(new Dimension(10, 10));
        DefaultFormBuilder builder = new DefaultFormBuilder(layout);
        builder.append(new JLabel()); // Spacing row
        builder.nextRow();
        builder.append(scrollPane);
        if (PCR.settings().canAddRemoveReorderAnalyses()) {
            builder.nextRow();
            builder.append(buttons.getComponent());
        }
        JPanel contents = builder.getPanel();
        contents.setOpaque(false);

        JPanel outer = new JPanel(new BorderLayout());
        outer.setBorder(new PaneBottom(0, false, false));
        outer.add(contents);

        // Default to the project tab
        cards.show(PROJECT);
        projectButton.setSelected(true);

        // Fixed 200px column. There is one pref row for the spacing label and each placed button,
        // with 3dlu gaps between them, a 0dlu gap, then a growing row for the analysis pane. The
        // settings variant has one more pref and gap pair, for 7 pref rows against 6.
        FormLayout layoutForm = new FormLayout(
                "200px",
                PCR.settings().showRunSettings() ? "pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 0dlu, fill:pref:grow, 3dlu" : "pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 0dlu, fill:pref:grow, 3dlu");
        DefaultFormBuilder chooserBuilder = new DefaultFormBuilder(layoutForm);
        chooserBuilder.append(new JLabel()); // Spacing row
        chooserBuilder.nextRow();
        chooserBuilder.append(projectButton);
        chooserBuilder.nextRow();
        if (PCR.settings().showRunSettings()) {
            chooserBuilder.append(settingsButton);
            chooserBuilder.nextRow();
        }
        chooserBuilder.append(profileButton);
        chooserBuilder.nextRow();
        chooserBuilder.append(dataButton);
        chooserBuilder.nextRow();
        chooserBuilder.append(samplesButton);
        chooserBuilder.nextRow();
        chooserBuilder.append(analysisButton);
        chooserBuilder.nextRow();
        // The analysis list pane goes last, into the growing row, so it takes all height left
        // below the buttons.
        chooserBuilder.append(outer);

        return chooserBuilder.getPanel();
    }

}

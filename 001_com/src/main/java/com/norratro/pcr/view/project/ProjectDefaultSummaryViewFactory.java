/*
 * Builds the Swing views that show a project: a two-card panel with an experiment summary form and
 * a report-settings editor. makeView assembles read-only labels bound through property paths from
 * the project to its experiment, run and profile, then asks makeReportSettingsView for the second
 * card. The report-settings view derives a chain of calculated properties from the selected row of
 * an included-items table; those properties drive the editors and the hiding views beside the
 * table. Both builders collect every sub-view in a list handed to a CompositeView together with
 * the root panel, so any view created here must be added to that list. Buttons for exporting the
 * report and for saving or loading report settings read the project from the reference only when
 * pressed.
 */
package com.norratro.pcr.view.project;

import com.norratro.pattern.Layout;
import com.norratro.pattern.Pattern;
import com.norratro.pcr.PCR;
import com.norratro.pcr.analysis.Analysis;
import com.norratro.pcr.config.GeneralConfig;
import com.norratro.pcr.device.DeviceRunSettings;
import com.norratro.pcr.device.DeviceSummary;
import com.norratro.pcr.device.run.Run;
import com.norratro.pcr.device.run.RunState;
import com.norratro.pcr.experiment.Experiment;
import com.norratro.pcr.profile.Profile;
import com.norratro.pcr.project.Project;
import com.norratro.pcr.project.report.ReportItemSettings;
import com.norratro.pcr.project.report.ReportItemSettings.ColumnSize;
import com.norratro.pcr.project.report.ReportSaver;
import com.norratro.pcr.project.report.ReportSaverLaTeX;
import com.norratro.pcr.project.report.ReportSettings;
import com.norratro.pcr.project.report.ReportSettings.IdAndSettings;
import com.norratro.pcr.project.report.ReportSettings.PageSize;
import com.norratro.pcr.project.report.ReportView;
import com.norratro.pcr.project.report.ReportView.ReportViewType;
import com.norratro.pcr.view.sample.CardComponent;
import com.norratro.pcr.view.sample.CardsBuilder;
import com.norratro.pcr.view.sample.CardsBuilderComponent;
import com.norratro.pcr.view.sample.WellStamp;
import com.norratro.pcr.wells.SampleData;
import com.norratro.pcr.wells.Well;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableModel;

import org.joda.time.DateTime;
import org.tornetro.calculation.Calculation;
import org.tornetro.collection.CList;
import org.tornetro.collection.CSet;
import org.tornetro.collection.impl.CListDefault;
import org.tornetro.io.filetypes.FileLoader;
import org.tornetro.io.filetypes.FileSaver;
import org.tornetro.io.view.OpenToTargetAction;
import org.tornetro.io.view.SaveAsFromSourceAction;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Changeable;
import org.tornetro.properties.path.impl.PathPropBuilder;
import org.tornetro.reference.Reference;
import org.tornetro.reference.impl.ReferenceDefault;
import org.tornetro.system.Props;
import org.tornetro.util.NoInstanceAvailableException;
import org.tornetro.util.PropUtils;
import org.tornetro.util.Source;
import org.tornetro.util.Target;
import org.tornetro.util.ViewUtils;
import org.tornetro.view.JView;
import org.tornetro.view.JViewSource;
import org.tornetro.view.View;
import org.tornetro.view.bean.impl.PropViewFactory;
import org.tornetro.view.bean.impl.PropViewFactoryEditable;
import org.tornetro.view.combo.impl.ListComboView;
import org.tornetro.view.impl.CompositeView;
import org.tornetro.view.impl.DateTimeRenderer;
import org.tornetro.view.impl.HidingView;
import org.tornetro.view.impl.SelectableLabelView;
import org.tornetro.view.info.Completed;
import org.tornetro.view.info.Created;
import org.tornetro.view.info.Described;
import org.tornetro.view.info.Named;
import org.tornetro.view.info.Started;
import org.tornetro.view.primitive.impl.BooleanPropCheckboxEditor;
import org.tornetro.view.primitive.impl.NumberPropSpinnerEditor;
import org.tornetro.view.primitive.impl.StringPropTextFieldEditor;
import org.tornetro.view.primitive.impl.StringTextFieldEditor;
import org.tornetro.view.table.TableRowView;
import org.tornetro.view.table.TableRowViewListener;
import org.tornetro.view.table.columns.ColumnInfo;
import org.tornetro.view.table.columns.ColumnLayout;
import org.tornetro.view.table.columns.impl.ColumnInfoDefault;
import org.tornetro.view.table.impl.SingleSelectionListTableView;

/**
 * Factory for building the standard summary view of a {@link Project}
 */
public class ProjectDefaultSummaryViewFactory
{
	/**
	 * View factory for various views, editable
	 */
	private static final PropViewFactory VIEW_FACTORY = new PropViewFactoryEditable();

	/**
	 * Static instance of the {@link JViewSource}
	 */
	private static final JViewSource<Project> SOURCE = new JViewSource<Project>()
	{
		// Delegates to makeView, so each call builds a fresh view for the given reference rather
		// than reusing an earlier one.
		@Override
		public JView get(Reference<? extends Project> model)
		{
			return makeView(model);
		}
	};

	/**
	 * Get {@link JViewSource} for this factory.
	 * <p>
	 * The returned instance is a singleton, and can be safely compared to other
	 * returned instances with ==. 
	 * 
	 * @return factory
	 */
	public static final JViewSource<Project> source()
	{
		// Always returns the single static SOURCE field, which is why identity comparison between
		// returned instances holds.
		return SOURCE;
	}

	/**
	 * Build a summary view of the given project
	 * 
	 * @param model to view
	 * @return view
	 */
	public static JView makeView(Reference<? extends Project> model)
	{
		// Every view built below is added here so the CompositeView returned at the end holds all
		// of them together with the panel.
		List<View> subviews = new LinkedList<View>();
		
		// Project name
		JView nameView = VIEW_FACTORY.viewFor(model, Project.NAME);	
		// Each label below reaches its value through a PathPropBuilder chain starting at the
		// project reference, so the shown value follows whatever the chain currently resolves to.
		subviews.add(nameView);
		
		// run name
		Reference<String> runNameRef = PathPropBuilder.fromRef(String.class, model)
				.via(Project.toExperiment).via(Experiment.toRun).via(Run.toSummary).toRef(Named.toName);
		// Path is project, experiment, run, run summary, then name; it goes one step deeper than
		// the run id and variant paths, which read straight from the run.
		SelectableLabelView runNameView = new SelectableLabelView(runNameRef);
		subviews.add(runNameView);

		// Run id
		Reference<String> runIdRef = PathPropBuilder.fromRef(String.class, model)
				.via(Project.toExperiment).via(Experiment.toRun).toRef(Run.toId);
		// Reads the id directly from the run without passing through the run summary.
		SelectableLabelView runIdView = new SelectableLabelView(runIdRef);
		subviews.add(runIdView);
		
		// Run variant
		Reference<String> runVarRef = PathPropBuilder.fromRef(String.class, model)
				.via(Project.toExperiment).via(Experiment.toRun).toRef(Run.toVariant);
		// Same path as the run id, ending at the run's variant.
		SelectableLabelView runVarView = new SelectableLabelView(runVarRef);
		subviews.add(runVarView);

		// Project creation time
		Reference<DateTime> creationTimeRef = PathPropBuilder.fromRef(DateTime.class, model)
				.toRef(Created.toCreationTime);
		// The creation time is read from the project itself, with no via step, unlike the run
		// times below.
		SelectableLabelView creationTime = new SelectableLabelView(creationTimeRef);
		subviews.add(creationTime);
		
		// Run state
		Reference<RunState> runStateRef = PathPropBuilder.fromRef(RunState.class, model)
				.via(Project.toExperiment).via(Experiment.toRun).toRef(Run.toState);
		// Run state comes from the same project, experiment, run path as the id.
		SelectableLabelView runStateView = new SelectableLabelView(runStateRef);
		subviews.add(runStateView);
		
		// Run start time
		Reference<DateTime> runStartTimeRef = PathPropBuilder.fromRef(DateTime.class, model)
				.via(Project.toExperiment).via(Experiment.toRun).toRef(Started.toStartTime);
		// Start time uses the Started accessor on the run.
		SelectableLabelView runStartTime = new SelectableLabelView(runStartTimeRef);
		subviews.add(runStartTime);

		// Run completion time
		Reference<DateTime> completionTimeRef = PathPropBuilder.fromRef(DateTime.class, model)
				.via(Project.toExperiment).via(Experiment.toRun).toRef(Completed.toCompletionTime);
		// Completion time uses the Completed accessor on the run.
		SelectableLabelView completionTime = new SelectableLabelView(completionTimeRef);
		subviews.add(completionTime);
		
		// Run description
		Reference<String> runDescRef = PathPropBuilder.fromRef(String.class, model)
				.via(Project.toExperiment).via(Experiment.toRun).via(Run.toSettings).toRef(Described.toDescription);
		// The run description is taken from the run's settings object, not from the run itself.
		SelectableLabelView runDesc = new SelectableLabelView(runDescRef);
		subviews.add(runDesc);
		
		// Profile description
		Reference<String> profDescRef = PathPropBuilder.fromRef(String.class, model)
				.via(Project.toExperiment).via(Experiment.toProfile).toRef(Described.toDescription);
		// The profile description branches off the experiment to its profile rather than to its
		// run.
		SelectableLabelView profileDesc = new SelectableLabelView(profDescRef);
		subviews.add(profileDesc);
		
		// Listing of the project's analyses
		final Prop<CList<Analysis>> analyses =
				Props.listFromRef(Analysis.class, model).to(Project.toAnalyses);
		// Calculated from the analyses list prop, so the listing text is recomputed when that list
		// changes.
		Prop<String> analysesListing = Props.calculated(String.class, "analysesListing", analyses).
				returning(new Source<String>()
		{
			@Override
			public String get() throws NoInstanceAvailableException
			{
				// A null or empty analyses list yields the localized no-analyses message instead
				// of an empty HTML string.
				CList<Analysis> runAnalyses = analyses.get();
				if (runAnalyses==null || runAnalyses.isEmpty())
				{
					return Messages.getString("ProjectDefaultSummaryViewFactory.no_analyses");
				}
				else
				{
					// The first flag suppresses the leading separator: for analyses A and B the
					// text is the opening tag, the A entry, a comma and space, the B entry, then
					// the closing tag.
					boolean first = true;
					StringBuilder listing = new StringBuilder("<html>");
					for (Analysis analysis: runAnalyses)
					{
						// Each entry is the analysis name, the localized created text, the
						// creation time formatted with the default date-time formatter, then a
						// closing tag.
						listing.append((first ? "" : ", ") 
								+ analysis.name().get()
								+ Messages.getString("ProjectDefaultSummaryViewFactory.created")
								+ DateTimeRenderer.defaultDateTimeFormatter().print(analysis.creationTime().get()) + "</i>");
						first = false;
					}
					// Closing the html wrapper lets the label render the listing as HTML.
					listing.append("</html>");
							
					// Returned as a single string; the label view shows it as one line of markup.
					return listing.toString();
				}
			}
		});
		// A selectable label, like the others above, so the listing text can be selected.
		SelectableLabelView analysesListingView = new SelectableLabelView(analysesListing);
		subviews.add(analysesListingView);
		
		// Notes text field (full width)
		JView notesView = StringTextFieldEditor.create(model, Project.NOTES, true);
		// Created with the true flag; the existing comment marks this as the full-width notes
		// field.
		subviews.add(notesView);

		// Three columns: right-aligned label, gap, growing field. Rows start with a pref row for
		// the name, then nine 15dlu rows separated by 3dlu gaps for the run and profile fields, a
		// top-aligned 35dlu row for the analyses listing, a 7dlu gap, a 15dlu separator row, a gap
		// and a growing row for notes; adding or moving a field means changing this spec and the
		// append order together.
		FormLayout layout = new FormLayout("right:pref, 3dlu, fill:10dlu:grow",
				"pref, 3dlu, 15dlu, 3dlu, 15dlu, 3dlu, 15dlu, 3dlu, 15dlu, 3dlu, 15dlu, 3dlu, 15dlu, 3dlu, 15dlu, 3dlu, 15dlu, 3dlu, 15dlu, 3dlu, top:35dlu, "
				+ "7dlu, 15dlu, 3dlu, fill:10dlu:grow");
		// The appends below must follow the row order of the layout spec, one label and component
		// pair per row.
		DefaultFormBuilder builder = new DefaultFormBuilder(layout);
		// Built apart from the other labels so it can carry a 4-pixel top inset, lining it up with
		// the top-aligned analyses row.
		JLabel analysesListLabel = new JLabel(PropUtils.localisedName(Project.class, "analyses") + ":");
		analysesListLabel.setBorder(new EmptyBorder(4, 0, 0, 0));
		// The label texts come from the localized property names of several classes, not only
		// Project.
		builder.append(PropUtils.localisedName(Project.class, "name") + ":");
		builder.append(nameView.getComponent());
		builder.nextRow();
		builder.append(PropUtils.localisedName(DeviceSummary.class, "name") + ":");
		builder.append(runNameView.getComponent());
		builder.nextRow();
		builder.append(PropUtils.localisedName(Run.class, "id") + ":");
		builder.append(runIdView.getComponent());
		builder.nextRow();
		builder.append(PropUtils.localisedName(Run.class, "variant") + ":");
		builder.append(runVarView.getComponent());
		builder.nextRow();
		builder.append(PropUtils.localisedName(Project.class, "creationTime") + ":");
		builder.append(creationTime.getComponent());
		builder.nextRow();
		builder.append(PropUtils.localisedName(Run.class, "runState") + ":");
		builder.append(runStateView.getComponent());
		builder.nextRow();
		builder.append(PropUtils.localisedName(Run.class, "startTime") + ":");
		builder.append(runStartTime.getComponent());
		builder.nextRow();
		builder.append(PropUtils.localisedName(Run.class, "completionTime") + ":");
		builder.append(completionTime.getComponent());
		builder.nextRow();
		builder.append(PropUtils.localisedName(DeviceRunSettings.class, "description") + ":");
		builder.append(runDesc.getComponent());
		builder.nextRow();
		builder.append(PropUtils.localisedName(Profile.class, "description") + ":");
		builder.append(profileDesc.getComponent());
		builder.nextRow();
		// Uses the pre-built label with its top inset instead of a plain string.
		builder.append(analysesListLabel);
		builder.append(analysesListingView.getComponent());
		builder.nextRow();
		// The separator carries the localized notes title and takes the place of a label for the
		// notes row.
		builder.appendSeparator(PropUtils.localisedName(Project.class, "notes") + ":");
		builder.nextRow();
		// The notes editor spans all three columns of the layout.
		builder.append(notesView.getComponent(), 3);

		// Each CardComponent pairs a panel with a localized title; CardsBuilder turns the list
		// into one switching component.
		List<CardComponent> cards = new LinkedList<CardComponent>();
		// The first card is the form panel just built.
		cards.add(new CardComponent(builder.getPanel(), Messages.getString("ProjectDefaultSummaryViewFactory.experiment_summary")));
		
		
		// The report-settings view is registered as a sub-view too, so the composite also holds it
		// and its own sub-views.
		JView reportSettingsView = makeReportSettingsView(model);	
		subviews.add(reportSettingsView);
		// Its component becomes the second card.
		cards.add(new CardComponent(reportSettingsView.getComponent(), Messages.getString("ProjectDefaultSummaryViewFactory.experiment_report")));
		
				
		// The cards are built only after both CardComponents have been added.
		CardsBuilderComponent cardsComponent = CardsBuilder.build(cards);
		
		
		
		// A BorderLayout panel wraps the cards component.
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(cardsComponent);
		
		//Put a broader border around the whole component
		ViewUtils.outerise(panel);

		// The composite owns the collected sub-views together with the root panel.
		return new CompositeView<Project>(subviews, panel, false);
	}
	
	
	/**
	 * Build the report settings view of a project.
	 * 
	 * @param model project to view
	 * @return view
	 */
	public static final JView makeReportSettingsView(
			Reference<? extends Project> model)
	{

		// Every editor, combo, table, pattern and hiding view created in this method is collected
		// here for the returned composite.
		List<View> subviews = new LinkedList<View>();	
		
		// Two constant boolean props passed as the second argument of the spinner editors: the
		// manual page dimensions and the border get locked, while the derived page width and
		// height get lockedTrue.
		final Prop<Boolean> locked = Props.create("locked", false);
		final Prop<Boolean> lockedTrue = Props.create("lockedTrue", true);	
		
		
		/**
		 * userName of the report settings of the project.
		 */
		Prop<String> userName = PathPropBuilder.editableFromRef(String.class, model)
				.via(Project.toReportSettings)
				.to(ReportSettings.toUserName);
		/**
		 * pageWidthManual of the report settings of the project.
		 */
		Prop<Integer> pageWidthManual = PathPropBuilder.editableFromRef(Integer.class, model)
				.via(Project.toReportSettings)
				.to(ReportSettings.toPageWidthManual);		
		/**
		 * pageBorder of the report settings of the project.
		 */
		Prop<Integer> pageBorder = PathPropBuilder.editableFromRef(Integer.class, model)
				.via(Project.toReportSettings)
				.to(ReportSettings.toPageBorder);
		/**
		 * pageHeightManual of the report settings of the project.
		 */
		Prop<Integer> pageHeightManual = PathPropBuilder.editableFromRef(Integer.class, model)
				.via(Project.toReportSettings)
				.to(ReportSettings.toPageHeightManual);
		/**
		 * pageWidth of the report settings of the project.
		 */
		Prop<Integer> pageWidth = PathPropBuilder.editableFromRef(Integer.class, model)
				.via(Project.toReportSettings)
				.to(ReportSettings.toPageWidth);
		/**
		 * pageHeight of the report settings of the project.
		 */
		Prop<Integer> pageHeight = PathPropBuilder.editableFromRef(Integer.class, model)
				.via(Project.toReportSettings)
				.to(ReportSettings.toPageHeight);

		// The set of selected wells in the report settings; the well pattern below is bound to it.
		Prop<CSet<Integer>> selectedWellSet = PathPropBuilder.editableSetFromRef(Integer.class, model)
				.via(Project.toReportSettings)
				.to(ReportSettings.toSelectedWellSet);

		// Bound to the export-only-selected checkbox on the wells card.
		Prop<Boolean> exportOnlySelected = PathPropBuilder.editableFromRef(Boolean.class, model)
				.via(Project.toReportSettings)
				.to(ReportSettings.toExportOnlySelected);
		
		// Read-only path to the run's layout, used together with the well list to draw the well
		// pattern.
		Reference<Layout> layoutRef = PathPropBuilder.fromRef(Layout.class, model)
				.via(Project.toExperiment).via(Experiment.toRun).toRef(Run.toLayout);
		
		
		// The wells come from the experiment's sample data rather than from the run.
		Reference<CList<Well>> wellsRef = PathPropBuilder.listFromRef(Well.class, model)
				.via(Project.toExperiment).via(Experiment.toSampleData).toRef(SampleData.toWells);
		
		
		
		/**
		 * pageSize of the report settings of the project.
		 */
		Prop<PageSize> pageSize = PathPropBuilder.editableFromRef(PageSize.class, model)
				.via(Project.toReportSettings)
				.to(ReportSettings.toPageSize);
		
		
		
		// The combo's choices are fixed to A4 and LETTER; the chosen value is written into the
		// pageSize prop.
		Prop<CList<PageSize>> pageSizes = Props.createList(PageSize.class, "pageSizes", new CListDefault<PageSize>(Arrays.asList(PageSize.A4, PageSize.LETTER)));
		ListComboView<PageSize> combo1 = ListComboView.create(PageSize.class, pageSizes, pageSize);
		subviews.add(combo1);
		
		
		

		// Rows of the included-items table; each row pairs an item id with its settings.
		Prop<CList<IdAndSettings>> otherIncludedItems = PathPropBuilder.editableListFromRef(IdAndSettings.class, model)
				.via(Project.toReportSettings)
				.to(ReportSettings.toOtherIncludedItems);
		
		// The project's analyses, used later to resolve the report view of the selected item.
		Prop<CList<Analysis>> analyses =
				PathPropBuilder.listFromRef(Analysis.class, model).to(Project.toAnalyses);


		// Editor for the report user name, placed across the top row of the form.
		StringPropTextFieldEditor nameEditor1 = StringPropTextFieldEditor.create(userName, false);
		subviews.add(nameEditor1);
		
		// The manual width and height spinners share the locked prop.
		NumberPropSpinnerEditor<Integer> nameEditor2 = NumberPropSpinnerEditor.createInteger(pageWidthManual, locked);
		subviews.add(nameEditor2);
		NumberPropSpinnerEditor<Integer> nameEditor3 = NumberPropSpinnerEditor.createInteger(pageHeightManual, locked);
		subviews.add(nameEditor3);
		
		// Spinners for the derived page width and height share the lockedTrue prop.
		NumberPropSpinnerEditor<Integer> nameEditor4 = NumberPropSpinnerEditor.createInteger(pageWidth, lockedTrue);
		// The subviews list receives nameEditor2 here as well.
		subviews.add(nameEditor2);
		NumberPropSpinnerEditor<Integer> nameEditor5 = NumberPropSpinnerEditor.createInteger(pageHeight, lockedTrue);
		subviews.add(nameEditor3);
		
		// The page border spinner uses the locked prop like the manual dimensions.
		NumberPropSpinnerEditor<Integer> nameEditor6 = NumberPropSpinnerEditor.createInteger(pageBorder, locked);
		subviews.add(nameEditor6);
		
		// Fifteen columns hold four label and field groups separated by 3dlu gaps; content rows
		// are 1, 3, 5 and 7, the even rows being gaps.
		FormLayout layout = new FormLayout("right:pref, 3dlu, fill:10dlu:grow, 3dlu,right:pref,3dlu, fill:10dlu:grow, 3dlu,right:pref,3dlu, fill:10dlu:grow, 3dlu,right:pref,3dlu, fill:10dlu:grow",
				"pref, 3dlu, pref, 3dlu, pref, 3dlu, pref");
		final DefaultFormBuilder builder = new DefaultFormBuilder(layout);
		// The same CellConstraints object is reused for the item-details form further down.
		CellConstraints cc = new CellConstraints();
		
		builder.add(new JLabel(Messages.getString("ProjectDefaultSummaryViewFactory.user_name")), cc.xy(1,1));
		// The user name field spans 13 columns, from column 3 to column 15, the last column of the
		// layout.
		builder.add(nameEditor1.getComponent(), cc.xyw(3,1,13));
		
		builder.add(new JLabel(Messages.getString("ProjectDefaultSummaryViewFactory.page_size")), cc.xy(1,3));
		// The page size combo occupies only the first field column of row 3.
		builder.add(combo1.getComponent(), cc.xy(3,3));
		
		// The form goes north; the cards go in the centre when editing is allowed and the button
		// row goes south.
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(builder.getPanel(), BorderLayout.NORTH);
		
		// Table of included items with single selection; its selected row feeds every calculated
		// prop below.
		SingleSelectionListTableView<IdAndSettings> table = SingleSelectionListTableView.create(
				IdAndSettings.class,
				otherIncludedItems,
				new TableRowView<IdAndSettings>()
				{
				
					@Override
					public int getColumnCount()
					{
						// Three columns: analysis string, item name and include flag.
						return 3;
					}
					@Override
					public boolean isEditable(IdAndSettings object, int columnIndex)
					{
						// Only the include column is editable.
						return columnIndex==2;
					}
					@Override
					public Class<?> getColumnClass(int columnIndex)
					{
						// The include column is typed Boolean; any other index falls back to
						// String.
						switch (columnIndex) {
							case 0:
								return String.class;
							case 1:
								return String.class;	
							case 2:
								return Boolean.class;
							default:
								return String.class;
						}
					}
					@Override
					public String getColumnName(int columnIndex)
					{
						// Headers are localized; an unknown index gives an empty header.
						switch (columnIndex) {
							case 0:
								return Messages.getString("ProjectDefaultSummaryViewFactory.column_analysis");
							case 1:
								return Messages.getString("ProjectDefaultSummaryViewFactory.column_name");
							case 2:
								return Messages.getString("ProjectDefaultSummaryViewFactory.column_include");
							default:
								return "";
						}
					}
					@Override
					public Object getColumn(IdAndSettings object, int columnIndex)
					{
						// Columns 0 and 1 read through the item's id; column 2 reads the include
						// flag from its settings.
						switch (columnIndex) {
							case 0:
								return object.id.get().analysisString();
							case 1:
								return object.id.get().name().get();
							case 2:
								return object.settings.get().includeInReport().get();
							default:
								return "";
						}
					}

					@Override
					public void setColumn(IdAndSettings object, int columnIndex, Object value)
					{
						// The value argument is not used: any edit of column 2 flips the stored
						// flag, so true becomes false and false becomes true.
						if (columnIndex==2)
						{
							//Toggle inclusion in the report
							object.settings.get().includeInReport().set(!object.settings.get().includeInReport().get());
						
						}
					}
					// Listeners are not kept, so this row view sends no change notices to the
					// table.
					@Override
					public void addListener(TableRowViewListener listener)
					{
					}
					@Override
					public void removeListener(TableRowViewListener listener)
					{
					}
					// Nothing to release, since no listeners or resources are held.
					@Override
					public void dispose()
					{
					}
				}
				,
				new ColumnLayout()
				{
					@Override
					public Iterable<ColumnInfo> layout(TableModel model)
					{
						// The first two columns share the same width figures; the include column
						// uses 70 for all three values.
						List<ColumnInfo> infos = new LinkedList<ColumnInfo>();
						//Set column widths
						infos.add(new ColumnInfoDefault(0, 100, 100, 1000));
						infos.add(new ColumnInfoDefault(1, 100, 100, 1000));
						infos.add(new ColumnInfoDefault(2, 70, 70, 70));
						
						return infos;
					}
				}
		);
		// The table is registered so the composite holds it too.
		subviews.add(table);
		
		// Selection of the table; each of the calculated props below lists it among its sources.
		final Prop<IdAndSettings> selectedItemID = table.getModel().selectedValue();

		
		// Resolves to the settings of the selected row, or null when there is no selection or the
		// row has no settings; editors bound through this reference follow the selection.
		ReferenceDefault<ReportItemSettings> selectedItemRef = ReferenceDefault.create(Props.calculated(ReportItemSettings.class, "selectedItemSettings", selectedItemID).returning(new Source<ReportItemSettings>()
		{
			@Override
			public ReportItemSettings get() throws NoInstanceAvailableException
			{
				if (selectedItemID != null && selectedItemID.get() != null
						&& selectedItemID.get().settings != null)
					return selectedItemID.get().settings.get();
				else
					return null;
			}
		}));
		
		
		// Column size of the selected item's settings, edited through the combo below.
		Prop<ColumnSize> stateGraphWidth = PathPropBuilder.editableFromRef(ColumnSize.class, selectedItemRef)
				.to(ReportItemSettings.toColumnSize);
		
		
		// The only column-size choices offered are ONE and TWO.
		Prop<CList<ColumnSize>> multiStateGraphWidths = Props.createList(ColumnSize.class, "multiStateGraphWidths",
				new CListDefault<ColumnSize>(Arrays.asList(ColumnSize.ONE, ColumnSize.TWO)));
		// Passed false as a fourth argument, unlike the page-size combo.
		ListComboView<ColumnSize> combo2 = ListComboView.create(
				ColumnSize.class, multiStateGraphWidths, stateGraphWidth, false);
		subviews.add(combo2);
		
		
		
		// Include flag of the selected item's settings, the same flag the table's third column
		// toggles.
		Prop<Boolean> toIncludeInReport = PathPropBuilder.editableFromRef(Boolean.class, selectedItemRef)
				.to(ReportItemSettings.toIncludeInReport);
		
		// Label text for the include checkbox: two localized parts around the selected item's
		// name; null when there is no selection or no id.
		Prop<String> selectedItemIncludeNameProp = Props.calculated(String.class, "selectedItemIncludeName", selectedItemID)
				.returning(new Source<String>()
		{
			@Override
			public String get() throws NoInstanceAvailableException
			{

				if (selectedItemID != null && selectedItemID.get() != null
						&& selectedItemID.get().id != null
						&& selectedItemID.get().id.get() != null )
					
					return Messages.getString("ProjectDefaultSummaryViewFactory.include_in_report_message1")
					+ selectedItemID.get().id.get().name().get()
					+ Messages.getString("ProjectDefaultSummaryViewFactory.include_in_report_message2");
				else
					return null;
			}
	
		});
		
		
		// Editable title of the selected item, shown in the title field.
		Prop<String> selectedItemName = PathPropBuilder.editableFromRef(String.class, selectedItemRef)
				.to(ReportItemSettings.toName);
		

		
		
		// The checkbox label changes with the selection because its text prop is calculated.
		BooleanPropCheckboxEditor checkboxEditor1 = BooleanPropCheckboxEditor.create(toIncludeInReport,
				selectedItemIncludeNameProp);
		subviews.add(checkboxEditor1);
		
		// Title editor placed in row 4 of the details form.
		StringPropTextFieldEditor nameEditor7 = StringPropTextFieldEditor.create(selectedItemName, false);
		subviews.add(nameEditor7);
		
		// Redistribute-wide-tables checkbox with a constant localized label.
		BooleanPropCheckboxEditor checkboxEditor2 =
			BooleanPropCheckboxEditor.create(PathPropBuilder.editableFromRef(Boolean.class,
					selectedItemRef).to(ReportItemSettings.toRedistributeWideTables),
					Props.create("selectedItemRedistributeName", Messages.getString("ProjectDefaultSummaryViewFactory.distribute_wide_tables_vertically")));
		subviews.add(checkboxEditor2);

		// Depends on the selection and the project; it is true when any step from the selection to
		// the project's analyses is null, or when no report view is found, and otherwise true only
		// when that view has no plate renderer.
		final Prop<Boolean> exportableAsPlate = Props.calculatedBoolean(
				"exportableAsPlate", new Calculation<Boolean>() {

							@Override
							public Set<? extends Changeable> getSources() {
								Set<Changeable> result = new HashSet<Changeable>();
								result.add(selectedItemID);
								// The project reference itself is a source, so a change of project
								// also triggers recalculation.
								result.add(model);
								return result;
							}

							@Override
							public Boolean calculate() {

								if (selectedItemID == null)
									return true;
								if (selectedItemID.get() == null)
									return true;
								if (model == null)
									return true;		
								if ( model.value() == null)
									return true;
								if ( model.value().get() == null)
									return true;
								if ( model.value().get().analyses() == null)
									return true;
								
								// Resolves the selected item's report view against the current
								// project's analyses.
								ReportView<?> value = selectedItemID.get().id
										.get().getView(model.value().get()
												.analyses().get());
								if (value != null)
								{
									return value.plateRenderer() == null;
								}
								else
								{
									return true;
								}
							}
						});
		
		// The export-as-plate checkbox takes exportableAsPlate as its third argument.
		BooleanPropCheckboxEditor checkboxEditor3 =
				BooleanPropCheckboxEditor.create(PathPropBuilder.editableFromRef(Boolean.class,
						selectedItemRef).to(ReportItemSettings.toExportAsPlate),
						Props.create("selectedItemAsPlateName", Messages.getString("ProjectDefaultSummaryViewFactory.export_as_plate")), 
						exportableAsPlate);
			subviews.add(checkboxEditor3);
			
			
			
			
			
			// Recalculated when the selection changes; null when any step down to the item id is
			// missing, otherwise the report view the id resolves to among the analyses.
			Prop<ReportView<?>> selectedReportView = Props.calculated(ReportView.class,
					"selectedReportView", new Calculation<ReportView<?>>() {

						@Override
						public Set<? extends Changeable> getSources() {
							Set<Changeable> result = new HashSet<Changeable>();
							result.add(selectedItemID);
							return result;
						}

						@Override
						public ReportView<?> calculate() {

							if (selectedItemID == null)
								return null;
							if (selectedItemID.get() == null)
								return null;
							if (selectedItemID.get().id == null)
								return null;
							if (selectedItemID.get().id.get() == null)
								return null;
							
							return selectedItemID.get().id.get()
									.getView(analyses.get());
						
						}
					});
			
			// True for the profile-graph id, or when the selected item's report view has the GRAPH
			// type; false with no selection.
			final Prop<Boolean> isGraph = Props.calculatedBoolean("isGraph",
					new Calculation<Boolean>() {

						@Override
						public Set<? extends Changeable> getSources() {
							Set<Changeable> result = new HashSet<Changeable>();
							result.add(selectedReportView);
							result.add(selectedItemID);
							return result;
						}

						@Override
						public Boolean calculate() {

							if (selectedItemID != null
									&& selectedItemID.get() != null
									&& selectedItemID.get().id != null
									&& selectedItemID.get().id.get() != null) {
								// The profile-graph id is checked first, so it counts as a graph
								// without looking up a report view.
								if (selectedItemID.get().id.get().equals(
										ReportSettings.PROFILE_GRAPH_ID)) {
									return true;
								} else if (selectedReportView != null
										&& selectedReportView.get() != null) {
									if (selectedReportView.get() != null) {
										return ReportViewType.GRAPH
												.equals(selectedReportView
														.get().getType());
									} else {
										return false;
									}
								} else {
									return false;
								}
							} else {
								return false;
							}
						}
					});
			
			// True for the samples and profile-table ids, or when the report view has the TABLE
			// type; false with no selection.
			final Prop<Boolean> isTable = Props.calculatedBoolean("isTable",
					new Calculation<Boolean>() {

						@Override
						public Set<? extends Changeable> getSources() {
							Set<Changeable> result = new HashSet<Changeable>();
							result.add(selectedReportView);
							result.add(selectedItemID);
							return result;
						}

						@Override
						public Boolean calculate() {

							if (selectedItemID != null
									&& selectedItemID.get() != null
									&& selectedItemID.get().id != null
									&& selectedItemID.get().id.get() != null) {
								// Both fixed table ids are matched before any report view is
								// looked up.
								if (selectedItemID.get().id.get().equals(
										ReportSettings.SAMPLES_ID)) {
									return true;
								} else if (selectedItemID.get().id.get()
										.equals(ReportSettings.PROFILE_TABLE_ID)) {
									return true;
								} else if (selectedReportView != null
										&& selectedReportView.get() != null) {
									if (selectedReportView.get() != null) {
										return ReportViewType.TABLE
												.equals(selectedReportView
														.get().getType());
									} else {
										return false;
									}
								} else {
									return false;
								}
							} else {
								return false;
							}
						}
					});
			
			
			/**
			 * True if a {@link ReportView} with multiple state is available and
			 * represents a graph view
			 */
			Prop<Boolean> isMultiStateGraph = Props.calculatedBoolean(
					"isMultiStateGraph",
					new Calculation<Boolean>() {

						// Listing isGraph as a source lets this prop recalculate when isGraph
						// does.
						@Override
						public Set<? extends Changeable> getSources() {
							Set<Changeable> result = new HashSet<Changeable>();
							result.add(selectedReportView);
							result.add(isGraph);
							return result;
						}

						// True only when a report view exists, its states are non-null and isGraph
						// is true; a table view, or a graph without states, gives false.
						@Override
						public Boolean calculate() {

							if (selectedReportView != null
									&& selectedReportView.get() != null) {
								if (selectedReportView.get() != null) {
									return selectedReportView.get().states() != null
											&& isGraph.get();
								} else {
									return false;
								}
							} else {
								return false;
							}
						}
					});
			
			// Five columns with 3dlu margins on both sides; content rows are the even rows 2 to
			// 12, the odd rows being gaps.
			FormLayout tableLayout = new FormLayout("3dlu,right:pref, 3dlu, fill:10dlu:grow,3dlu",
					"3dlu,pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref");
			final DefaultFormBuilder tableBuilder = new DefaultFormBuilder(tableLayout);
			
			
			
			// An empty label keeps the label column filled beside the include checkbox.
			tableBuilder.add(new JLabel(""), cc.xy(2,2));
			tableBuilder.add(checkboxEditor1.getComponent(), cc.xy(4,2));
			
			tableBuilder.add(new JLabel(Messages.getString("ProjectDefaultSummaryViewFactory.title")), cc.xy(2,4));
			tableBuilder.add(nameEditor7.getComponent(), cc.xy(4,4));
			
			
			// Cells (2,6) and (4,6) each receive two hiding views, one driven by isTable and one
			// by isMultiStateGraph, so what shows there depends on which of those props is true.
			tableBuilder.add(mhv("", subviews ,isTable), cc.xy(2,6));
			tableBuilder.add(mhv(Messages.getString("ProjectDefaultSummaryViewFactory.columns"), subviews, isMultiStateGraph), cc.xy(2,6));
			tableBuilder.add(mhv(Messages.getString("ProjectDefaultSummaryViewFactory.large_tables_multiple_pages_notice"), subviews, isTable), cc.xy(4,6));
			// The column-size combo is wrapped in a hiding view so it follows isMultiStateGraph.
			tableBuilder.add(
					mhv(combo2.getComponent(), subviews, isMultiStateGraph), cc.xy(4,6));
			// A further isTable-driven empty label occupies row 8.
			tableBuilder.add(mhv("", subviews, isTable), cc.xy(2,8));
			
			// The details form scrolls on its own, apart from the table.
			JScrollPane rightArea = new JScrollPane(tableBuilder.getPanel());
			JScrollPane component = new JScrollPane(table.getComponent());
			
			// A one-row, two-column grid puts the table on the left and the details on the right.
			JPanel leftArea = new JPanel(new GridLayout(1,2));
			leftArea.add(component);
			leftArea.add(rightArea);
			
			List<CardComponent> cards = new LinkedList<CardComponent>();
			// First card: included tables and graphs.
			cards.add(new CardComponent(leftArea, Messages.getString("ProjectDefaultSummaryViewFactory.included_tables_and_graphs")));
			
			

			// BorderLayout with 5-pixel gaps: the explanation and checkbox go north, the well
			// pattern in the centre.
			JPanel wellPanel = new JPanel(new BorderLayout(5, 5));
			// The pattern is built from the run layout, the well stamp, the experiment's wells and
			// the editable selected-well set of the report settings.
			Pattern pattern = new Pattern<Well>(
					layoutRef,
					WellStamp.get(),
					wellsRef,
					selectedWellSet);
			pattern.enableTooltips();
			subviews.add(pattern);
			
			
			// Two rows with 5-pixel gaps: the explanation label above the checkbox.
			JPanel buttonPanelAlt = new JPanel(new GridLayout(2,1,5,5));
			JLabel jl = new JLabel(Messages.getString("ProjectDefaultSummaryViewFactory.select_well_subset_explanation"));
			buttonPanelAlt.add(jl);
			

			
			
			// Checkbox for the export-only-selected setting, with a constant localized label.
			BooleanPropCheckboxEditor checkboxEditor8 = BooleanPropCheckboxEditor.create(exportOnlySelected, Props.create("exportOnlySelectedName", Messages.getString("ProjectDefaultSummaryViewFactory.export_only_selected_wells")));
			subviews.add(checkboxEditor8);
			
			
			buttonPanelAlt.add(checkboxEditor8.getComponent());
			
			wellPanel.add(buttonPanelAlt, BorderLayout.NORTH);
			wellPanel.add(pattern.getComponent(), BorderLayout.CENTER);		
			
			
			// Second card: included wells.
			cards.add(new CardComponent(wellPanel, Messages.getString("ProjectDefaultSummaryViewFactory.included_wells")));
			
			// The cards are placed only when the settings allow editing; the views above are still
			// built and registered either way.
			if (PCR.settings().canEditReportSettings())
				panel.add(CardsBuilder.build(cards), BorderLayout.CENTER);
		
		
			
			
			
			
			
		// The export button offers three savers: one ReportSaver and two ReportSaverLaTeX built
		// with true and with false.
		List<FileSaver<Project>> subsources = new LinkedList<FileSaver<Project>>();
		subsources.add(new ReportSaver());

		ReportSaverLaTeX rs = new ReportSaverLaTeX(true);
		subsources.add(rs);
		
		rs = new ReportSaverLaTeX(false);
		subsources.add(rs);
		
		
		
		// Single saver for the report settings themselves.
		List<FileSaver<ReportSettings>> settingsSources = new LinkedList<FileSaver<ReportSettings>>();
		settingsSources.add(ReportSettings.fileSaver());
		
	
		
		// Single loader for report settings, used by the load button.
		List<FileLoader<ReportSettings>> settingsLoaders = new LinkedList<FileLoader<ReportSettings>>();
		settingsLoaders.add(ReportSettings.fileLoader());
		

		// The default directory for all three file dialogs comes from the general config's default
		// project directory.
		GeneralConfig generalConfig = PCR.getGeneralConfig().get();
		File defaultDirectory = generalConfig.pathAsFile(generalConfig
				.defaultProjectDirectory().get());
		
		
		JPanel buttonPanel = new JPanel();

		// The source reads the project from the reference when the action runs, so the export uses
		// the current project.
		JButton exportReportButton = new JButton(new SaveAsFromSourceAction(subsources, new Source<Project>() {
					@Override
					public Project get()
							throws NoInstanceAvailableException {
						return model.value().get();
					}
				},
				Messages.getString("ProjectDefaultSummaryViewFactory.export_report_button"),
				null,
				Messages.getString("ProjectDefaultSummaryViewFactory.export_report_description"),
				-1,
				defaultDirectory, PCR
						.getPathTracking(), false));
		buttonPanel.add(exportReportButton);

		// The save button is added only when the settings permit saving report settings.
		if (PCR.settings().canSaveReportSettings())
		{
			JButton saveSettingsButton = new JButton(
					new SaveAsFromSourceAction(
							settingsSources,
							new Source<ReportSettings>() {
								@Override
								public ReportSettings get()
										throws NoInstanceAvailableException {
									// Saves the report settings of the project current at the time
									// of the action.
									return model.value().get()
											.reportSettings().get();
								}
							},
							Messages.getString("ProjectDefaultSummaryViewFactory.save_settings_button"),
							null,
							Messages.getString("ProjectDefaultSummaryViewFactory.save_settings_description"),
							-1, defaultDirectory, PCR
									.getPathTracking(), false));
			buttonPanel.add(saveSettingsButton);
		}

		// The load button is added only when the settings permit loading report settings.
		if (PCR.settings().canLoadReportSettings())
		{
			JButton loadSettingsButton = new JButton(new OpenToTargetAction(
					settingsLoaders,
					new Target<ReportSettings>() {
						@Override
						public void put(final ReportSettings instance) {
							
							// A TreeSet keeps the missing analysis names sorted and free of
							// duplicates.
							Set<String> missing = new TreeSet<String>();
							
							// Each loaded item is checked against the current project's analyses.
							for (int i=0; i<instance.otherIncludedItems().get().size(); i++)
							{
								IdAndSettings item = instance.otherIncludedItems().get().get(i);
								
								// Items whose analysis string is exactly Experiment are not looked
								// up.
								if (!item.id.get().analysisString().equals("Experiment"))
								{
									
									Analysis a = item.id.get().getAnalysis(model.value().get().analyses().get());
									
									// A null result means the loaded settings name an analysis the
									// current project lacks.
									if (a==null)
									{
										missing.add(item.id.get().analysisString());
									}
								}
							
							}
							
							// With any name missing, the warning and the apply step are deferred
							// to the event thread together; the settings are applied after the
							// modal dialog is closed.
							if (missing.size()>0)
							{
								SwingUtilities.invokeLater(new Runnable()
								{
									// Copies the missing set into a field of the runnable.
									final Set<String> missing2 = missing;
									
									@Override
									public void run() {
										String mess = Messages.getString("ProjectDefaultSummaryViewFactory.missing_analyses_message1");
										
										
										
										// For missing names A and B the message is the first
										// localized part followed by a newline, dash and space
										// before each name, then the second part.
										for (String s: missing2)
										{
											mess=mess+"\n- "+s;
										}
										
										JOptionPane.showMessageDialog(null, mess+Messages.getString("ProjectDefaultSummaryViewFactory.missing_analyses_message2"), Messages.getString("ProjectDefaultSummaryViewFactory.missing_analyses_title"), JOptionPane.WARNING_MESSAGE);
										// The included items are first updated against the current
										// analyses, then the settings replace the project's report
										// settings.
										instance.updateIncludedItems(model.value().get().analyses().get());
										model.value().get().reportSettings()
										.set(instance);
					
										
									}});
		    					
							}
							else
							{
								// With nothing missing, the same update and replacement run at
								// once, without a dialog.
								instance.updateIncludedItems(model.value().get().analyses().get());
								model.value().get().reportSettings()
								.set(instance);
		    					
							}	
						
							
						}
					},
					Messages.getString("ProjectDefaultSummaryViewFactory.load_settings_button"),
					null,
					Messages.getString("ProjectDefaultSummaryViewFactory.load_settings_description"),
					-1,
					defaultDirectory,
					PCR.getPathTracking(), false));
			buttonPanel.add(loadSettingsButton);
		}
		
		// The button row sits at the bottom, below the form and the cards.
		panel.add(buttonPanel, BorderLayout.SOUTH);
		
		

		// The composite owns every sub-view registered above together with the root panel.
		return new CompositeView<Project>(subviews, panel, false);
	}
	
	
	/**
	 * Wraps a label holding the given text in a HidingView driven by the given boolean prop,
	 * registers it in subviews and returns its component; callers pass isTable as well as
	 * isMultiStateGraph.
	 */
	private static final JComponent mhv(
			String error,
			List<View> subviews,
			Prop<Boolean> isMultiStateGraph) {
		HidingView splitHider = new HidingView(isMultiStateGraph,
				true, new JLabel(error));
		subviews.add(splitHider);
		
		return splitHider.getComponent();
	}
	
	/**
	 * Same as the text overload but wraps an existing component, used for the column-size combo.
	 */
	private static final JComponent mhv(JComponent comp,
			List<View> subviews,
			Prop<Boolean> isMultiStateGraph) {
		HidingView splitHider = new HidingView(isMultiStateGraph,
				true, comp);
		subviews.add(splitHider);
		
		return splitHider.getComponent();
	}
	
}

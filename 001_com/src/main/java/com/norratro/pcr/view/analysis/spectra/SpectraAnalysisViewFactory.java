/*
 * Assembles the spectral analysis screen for a referenced SpectraAnalysis. Path props from the
 * analysis through its experiment and run supply the layout, well count, wells, profile,
 * acquisitions and settings. Local props hold the well and phase selections, the acquisition
 * index, the display flags and the normalisation choices. All of these feed a
 * SpectralSeriesCalculation, whose output drives a scatter graph with position, sample and
 * acquisition tooltips. Card panels beside the graph (wells as a table, programs, wells as a
 * plate, and a temperature export card in god mode) edit the selections. The editors and views are
 * returned in a CompositeView around a split pane.
 */
package com.norratro.pcr.view.analysis.spectra;

import com.norratro.pattern.Layout;
import com.norratro.pattern.Pattern;
import com.norratro.pcr.PCR;
import com.norratro.pcr.acquisition.Acquisitions;
import com.norratro.pcr.acquisition.fso.impl.FSOAcquisitionsTextExporter;
import com.norratro.pcr.analysis.spectra.impl.CenteredIntervalBean;
import com.norratro.pcr.analysis.spectra.impl.SpectraAnalysis;
import com.norratro.pcr.analysis.spectra.impl.SpectralNormalisationMode;
import com.norratro.pcr.config.GeneralConfig;
import com.norratro.pcr.device.DeviceRunSettings;
import com.norratro.pcr.device.DeviceSummary;
import com.norratro.pcr.device.run.Run;
import com.norratro.pcr.dye.Dye;
import com.norratro.pcr.experiment.Experiment;
import com.norratro.pcr.profile.AbstractPhase;
import com.norratro.pcr.profile.Phase;
import com.norratro.pcr.profile.PhaseType;
import com.norratro.pcr.profile.Profile;
import com.norratro.pcr.view.profile.PhaseRenderer;
import com.norratro.pcr.view.sample.CardComponent;
import com.norratro.pcr.view.sample.CardsBuilder;
import com.norratro.pcr.view.sample.CardsBuilderComponent;
import com.norratro.pcr.view.sample.WellStamp;
import com.norratro.pcr.view.wells.SampleDataDefaultViewFactory;
import com.norratro.pcr.wells.SampleData;
import com.norratro.pcr.wells.Well;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

import org.tornetro.collection.CList;
import org.tornetro.collection.CSet;
import org.tornetro.graph.GraphSettings;
import org.tornetro.graph.TextRenderer;
import org.tornetro.graph.TooltipHelp;
import org.tornetro.graph.generic.axis.Axis;
import org.tornetro.graph.axis.AxisStyler;
import org.tornetro.graph.scatter.ScatterData;
import org.tornetro.graph.scatter.ScatterGraphActions;
import org.tornetro.graph.scatter.ScatterGraphDataSourceDefault;
import org.tornetro.graph.scatter.ScatterGraphTooltipRenderer;
import org.tornetro.graph.scatter.ScatterGraphView;
import org.tornetro.io.view.SaveAsFromSourceAction;
import org.tornetro.name.PropName;
import org.tornetro.properties.Prop;
import org.tornetro.properties.calculated.impl.BuildCalculation;
import org.tornetro.properties.calculated.impl.CalculatedProp;
import org.tornetro.properties.immutable.impl.PropImmutable;
import org.tornetro.properties.path.impl.PathPropBuilder;
import org.tornetro.properties.set.SetProp;
import org.tornetro.properties.set.impl.SetPropEnforcedSelection;
import org.tornetro.reference.Reference;
import org.tornetro.system.Props;
import org.tornetro.transformer.Transformer;
import org.tornetro.ui.impl.IconAndHTMLCellRenderer;
import org.tornetro.util.NoInstanceAvailableException;
import org.tornetro.util.Pair;
import org.tornetro.util.Source;
import org.tornetro.util.ViewUtils;
import org.tornetro.view.JView;
import org.tornetro.view.JViewSource;
import org.tornetro.view.impl.CompositeView;
import org.tornetro.view.impl.LabelView;
import org.tornetro.view.primitive.impl.BooleanPropCheckboxEditor;
import org.tornetro.view.primitive.impl.NumberPropSpinnerEditor;
import org.tornetro.view.table.impl.ListTableModel;
import org.tornetro.view.table.impl.MultiSelectionListTableView;
import org.tornetro.view.table.impl.TableRowViewDirect;

/**
 * Holds no state apart from SOURCE, so each makeView call builds its own independent set of props
 * and views.
 */
public class SpectraAnalysisViewFactory
{
	/**
	 * Singleton source instance
	 */
	private static final JViewSource<SpectraAnalysis> SOURCE = new JViewSource<SpectraAnalysis>() {

		// Delegates to makeView, so every request builds a fresh view for the given reference.
		@Override
		public JView get(Reference<? extends SpectraAnalysis> ref)
		{
			return makeView(ref);
		}
	};
	
	/**
	 * Get the source of SpectraAnalysisView
	 * @return the source
	 */
	public final static JViewSource<SpectraAnalysis> source()
	{
		return SOURCE;
	}
	
	/**
	 * Make a view corresponding to a reference to a SpectraAnalysis
	 * @param ref the reference
	 * @return the new view
	 */
	@SuppressWarnings("unchecked")
	public static JView makeView(final Reference<? extends SpectraAnalysis> ref)
	{
		// In case we want to add more than one view component, make a list to hold them
		List<JView> viewsToAdd = new LinkedList<JView>();
	
		// layout, wellCount and wells are shared by the phase calculation, the well table, the
		// plate view and the tooltip text below.
		Reference<Layout> layout = PathPropBuilder.fromRef(Layout.class, ref)
				.via(SpectraAnalysis.toExperiment)
				.via(Experiment.toRun)
				.toRef(Run.toLayout);
		
		Prop<Integer> wellCount = PathPropBuilder.fromRef(Integer.class, ref)
				.via(SpectraAnalysis.toExperiment)
				.via(Experiment.toRun)
				.via(Run.toSummary)
				.to(DeviceSummary.toWellCount);
		
		Reference<CList<Well>> wells = PathPropBuilder.listFromRef(Well.class, ref)
				.via(SpectraAnalysis.toExperiment)
				.via(Experiment.toSampleData)
				.toRef(SampleData.toWells);
		
		// Well selection
		final SetProp<Integer> wellSelection = SetPropEnforcedSelection.create(
				"wellIndices", wells.value(), SetPropEnforcedSelection.EmptySelectionResponse.SELECT_FIRST);
		
		// The well selection is built from wells.value() read once at this point, whereas
		// phaseSelection below is given the phases prop itself.
		wellSelection.get().features().putMetadata("Do not undo");
		
		// Declared final because the phase calculation's anonymous Source reads it.
		final Prop<Profile> profile = Props.fromRef(
				Profile.class, ref)
				.via(SpectraAnalysis.toExperiment)
				.to(Experiment.toProfile);

		
		// Recalculated on profile, wellCount and layout. It yields one placeholder phase for each
		// distinct non-hold, non-special phase type found across all wells' profiles.
		Prop<CList<Phase>> phases = Props.calculatedListOn(
				Phase.class,
				"phases", profile, wellCount, layout).returning(new Source<List<Phase>>()
				{

					@Override
					public List<Phase> get() throws NoInstanceAvailableException
					{
						// When there is no profile value, the Programs table shows no rows.
						if (profile == null || profile.get() == null)
						{
							return new LinkedList<Phase>();
						}
						
						List<Phase> toList = new LinkedList<Phase>();
						
						// We want to keep track of the types we have seen, and keep them in order
						Map<PhaseType, Phase> typeMap = new TreeMap<PhaseType, Phase>();
						
						// Asks the profile for each well's own profile, so a phase type used by
						// only some wells still appears. For example, if well 0 has types A and B
						// and well 1 has type C, the result is A, B, C.
						for (int i = 0; i < wellCount.get(); i++)
						{
							Profile wP = profile.get().getProfileForWell(i);
							for (Phase p : wP.phases().get())
							{
								// Ignore holds and specials
								if (p.phaseType() != PhaseType.HOLD
										&& p.phaseType() != PhaseType.SPECIAL)
								{
									// Only the first phase met for each type is kept, and later
									// duplicates are ignored.
									if (!typeMap.containsKey(p.phaseType()))
									{
										typeMap.put(p.phaseType(), p);
									}
								}
							}
						}
						
						// TreeMap iteration gives the phases in PhaseType's natural ordering, not
						// in the order they were met.
						for (Phase p : typeMap.values())
						{
							// Each row is a new AbstractPhase that carries only the type, not the
							// well's own phase object.
							toList.add(new AbstractPhase(p.phaseType()));
						}
						
						return toList;
					}
		});
		
		
		// Phase table
		final TableRowViewDirect<Phase> typeTable = new TableRowViewDirect<Phase>(Phase.class, "Phase");
		
		// The model and phaseSelection both index into the same phases prop, so row positions and
		// selected indices refer to the same list.
		ListTableModel<Phase> phaseTableModel = new ListTableModel<Phase>(phases, typeTable);

		final SetProp<Integer> phaseSelection = SetPropEnforcedSelection.create(
				"phaseIndices", phases, SetPropEnforcedSelection.EmptySelectionResponse.SELECT_ALL);
		phaseSelection.get().features().putMetadata("Do not undo");

		MultiSelectionListTableView phaseView = new  MultiSelectionListTableView(
				phaseTableModel,
				phaseSelection);
		viewsToAdd.add(phaseView);

		// Dropping the header leaves only the rendered phase rows inside the scroll pane.
		phaseView.getComponent().setTableHeader(null);
		JScrollPane swatchPanel = new JScrollPane(phaseView.getComponent());
		
		
		phaseView.setDefaultRenderer(Phase.class,
				  new IconAndHTMLCellRenderer(PhaseRenderer.getSimple()));
		// Rows are 64 pixels tall, which gives room for the phase drawing made by PhaseRenderer.
		phaseView.setRowHeight(64);
		
		
		// Build shared sample table
		MultiSelectionListTableView wellTableView = SampleDataDefaultViewFactory.makeWellTable(
				layout, wellCount, wells, wellSelection,
				PathPropBuilder.listFromRef(Dye.class, ref)
					.via(SpectraAnalysis.toExperiment)
					.via(Experiment.toSampleData)
					.to(SampleData.toDyes));
		// The dyes path is built inline for the table and is not kept anywhere else.
		viewsToAdd.add(wellTableView);
		
		JScrollPane wellTablePanel = new JScrollPane(wellTableView.getComponent());
		
		
		// And as plate
		
		Pattern<Well> wellPatternView = new Pattern<Well>(
				layout, WellStamp.get(), wells, wellSelection);
		wellPatternView.enableTooltips();
		
		JPanel wellPatternPanel = new JPanel();
		wellPatternPanel.setLayout(new BorderLayout());
		// The plate keeps its preferred width on the west side, and the target key takes the
		// remaining centre space.
		wellPatternPanel.add(wellPatternView.getComponent(), BorderLayout.WEST);
		wellPatternPanel.add(WellStamp.makeTargetKey(), BorderLayout.CENTER);
		
		// The pattern is registered as a view, while its wrapping panel is what goes into the
		// card.
		viewsToAdd.add(wellPatternView);
		
		// CardsBuilderComponent
		
		
		List<CardComponent> cards = new ArrayList<CardComponent>();
		// The cards are listed in this order: table, programs, plate, and then the temperature
		// card when it is present.
		cards.add((new CardComponent(
				wellTablePanel, "Wells as Table")));
		cards.add((new CardComponent(
				swatchPanel, "Programs")));
		cards.add((new CardComponent(
				wellPatternPanel, "Samples as Plate")));
		
	
		// Only allow Temperature Calibration in GOD mode
		
		if (PCR.godModeEnabled())
		{
			
			JPanel temperatureLayout = new JPanel();
			// Each button in this card runs the analysis's temperatureCal into a chosen file. The
			// two buttons differ only in the wavelength bounds.
			temperatureLayout.add(new JButton(new AbstractAction("Export temperature data (580-600nm)")
			{
	
				@Override
				public void actionPerformed(ActionEvent e)
				{
					JFileChooser fc = new JFileChooser();
		            fc.setDialogTitle("Choose file to export");
					
		            // With a null parent, the dialog is not tied to this panel's window.
		            int returnVal = fc.showSaveDialog(null);
		            
		            if (returnVal == JFileChooser.APPROVE_OPTION)
		            {
		            	File file = fc.getSelectedFile();
		            
		            	try {
		            		// The fixed arguments are min 580, max 600, startT 90.0, stopT 5.0,
		            		// step 10.0 and iso 10.
		            		double min = 580;
		            		double max = 600;
		            		double startT = 90.0;
		            		double stopT = 5.0;
		            		double step = 10.0;
		            		int iso = 10;
		               		
		            		// The analysis is read through ref at click time, not when the view
		            		// was built.
		            		ref.value().get().temperatureCal(min, max, startT, stopT, step, iso, file);
		            	} catch (IOException IOEx) {
		            		// Only an IOException is reported in this dialog. Anything else thrown
		            		// by temperatureCal leaves the action handler.
		            		JOptionPane.showMessageDialog(null,
		            				"Cannot export results:\n" + IOEx.getMessage(),
		            				"Export error",
		            				JOptionPane.ERROR_MESSAGE);
		            	}
		            }
		        	
				}}));
			temperatureLayout.add(new JButton(new AbstractAction("Export temperature data (Real16 Green - 540-560nm)")
			{
	
				@Override
				public void actionPerformed(ActionEvent e)
				{
					JFileChooser fc = new JFileChooser();
		            fc.setDialogTitle("Choose file to export");
					
		            int returnVal = fc.showSaveDialog(null);
		            
		            if (returnVal == JFileChooser.APPROVE_OPTION)
		            {
		            	File file = fc.getSelectedFile();
		            
		            	try {
		            		// Same arguments as the first button except for the band, which is 540
		            		// to 560.
		            		double min = 540;
		            		double max = 560;
		            		double startT = 90.0;
		            		double stopT = 5.0;
		            		double step = 10.0;
		            		int iso = 10;
		               		
		            		ref.value().get().temperatureCal(min, max, startT, stopT, step, iso, file);
		            	} catch (IOException IOEx) {
		            		JOptionPane.showMessageDialog(null,
		            				"Cannot export results:\n" + IOEx.getMessage(),
		            				"Export error",
		            				JOptionPane.ERROR_MESSAGE);
		            	}
		            }
		        	
				}}));
	
	
			// This card is added only in this branch, so without god mode there are three cards.
			cards.add((new CardComponent(
					temperatureLayout, "Temperature Cal.")));
		
		}
	
	
	


		// Built after the optional card has been appended, so the list is complete at this point.
		CardsBuilderComponent cardsComponent = CardsBuilder.build(cards);
		
		
		// Acquisition Index selection
		final Prop<Integer> acquisitionIndex =
				Props.ranged("selectedAcquisitionIndex", 0, 0, 100000);
		
		// Boolean determines whether we show all data or just one acquisition
		final Prop<Boolean> allAcquisitionsAreFixed =
				Props.editable("allAcquisitionIndices", true);
		
		// Supplies the label text for the all-acquisitions checkbox.
		final Prop<String> allAquisionIndicesString = 
				Props.create("allAcquisitionIndicesString",
						"Display all acquisitions");
		
		// Boolean determines whether we are performing filtering of any sort
		// at all
		
		final Prop<Boolean> performFiltering =
				Props.create("performFiltering", true);
		
		// Boolean determines whether we wish to subtract background
		final Prop<Boolean> subtractBg =
				Props.editable("subtractBg", true);
		
		// Supplies the label text for the background-subtraction checkbox.
		final Prop<String> subtractBgString =
				Props.create("subtractBgString", "Subtract background");
		
		
		// Normalisation mode selection
		
		final Prop<SpectralNormalisationMode> normMode =
				Props.create(SpectralNormalisationMode.class, "normMode",
						SpectralNormalisationMode.NONE);
		
		// Normalisation channels
		
		final Prop<CenteredIntervalBean> norm1 =
				Props.create(CenteredIntervalBean.class, "norm1",
						new CenteredIntervalBean(560.0, 20.0));
		
		// norm1 and norm2 start from the beans (560.0, 20.0) and (650.0, 20.0), and normMode
		// starts at NONE.
		final Prop<CenteredIntervalBean> norm2 =
				Props.create(CenteredIntervalBean.class, "norm2",
						new CenteredIntervalBean(650.0, 20.0));
		
		// Add tick box for all acquisitions
		
		BooleanPropCheckboxEditor allAcquisitionsChooser = BooleanPropCheckboxEditor.create(
				allAcquisitionsAreFixed,
				allAquisionIndicesString);
		// The checkbox both edits allAcquisitionsAreFixed and gates the index spinner created
		// below.
		viewsToAdd.add(allAcquisitionsChooser);
		
		// Add tick box for subtraction of background
		
		BooleanPropCheckboxEditor subtractBgEditor = BooleanPropCheckboxEditor.create(
				subtractBg,
				subtractBgString);
		viewsToAdd.add(subtractBgEditor);
	
	
	

		// Default export directory

		
		GeneralConfig gen = PCR.getGeneralConfig().get();
		
		// The default export directory is resolved once, when the view is built.
		java.io.File directory = gen.pathAsFile(gen.defaultExportDirectory().get());
		
		
		// Acquisition exporter
		
		List<FSOAcquisitionsTextExporter> exporterList = new ArrayList<FSOAcquisitionsTextExporter>(1);
		// A single text exporter is offered by the save action.
		exporterList.add(new FSOAcquisitionsTextExporter());
		
		// The experiment is read lazily through ref each time the export action asks for it.
		Source<Experiment> experiment = new Source<Experiment>() {

			@Override
			public Experiment get() throws NoInstanceAvailableException
			{
				return ref.value().get().experiment().get();
			}
		};
		
		// Button for export
		final SaveAsFromSourceAction acquisitionExportAction = new SaveAsFromSourceAction
		(exporterList, 
				experiment, 
				"Export All Spectral Data",
                SaveAsFromSourceAction.defaultIcon(),
                "Export All Spectral Data to Tab delimited CSV file", 
                Integer.valueOf(-1),
                directory,
                null,
                false);
        // The export button is placed in the control row but is not registered in viewsToAdd.
        JButton exportButton = new JButton(acquisitionExportAction);

		
		// NumberPropSpinnerEditor for current cycle
		
		NumberPropSpinnerEditor<Integer> spectralIndexEditor =
				NumberPropSpinnerEditor.createOneBasedDisplayInteger(acquisitionIndex, allAcquisitionsAreFixed);		
		// The spinner edits the zero-based acquisitionIndex and also receives
		// allAcquisitionsAreFixed. The label beside it adds one, so the count it shows matches a
		// one-based display.
		viewsToAdd.add(spectralIndexEditor);
			
		
		Prop<Acquisitions> acquisitions = Props.fromRef(
				Acquisitions.class, ref)
				.via(SpectraAnalysis.toExperiment)
				.via(Experiment.toRun)
				.to(Run.toAcquisitions);
		
		// Run settings are passed to the calculation along with the acquisitions.
		Prop<DeviceRunSettings> settings = Props.fromRef(
				DeviceRunSettings.class, ref)
				.via(SpectraAnalysis.toExperiment)
				.via(Experiment.toRun)
				.to(Run.toSettings);

		
		// Calculation
		SpectralSeriesCalculation spectralSeriesCalculation = new SpectralSeriesCalculation(
				Integer.MAX_VALUE,
				acquisitions, profile, wellCount, wells.value(), wellSelection,
				phaseSelection, acquisitionIndex, allAcquisitionsAreFixed, settings,
				performFiltering, normMode, norm1, norm2,
				subtractBg, phases);
		
		// Derived by the calculation from the same inputs. A negative value means there is no
		// acquisition for the current selection.
		Prop<Integer> highestAcqI = spectralSeriesCalculation.highestValidAcquisitionIndex();
		
		
		final Prop<String> highestAcqS =
				new CalculatedProp<String>(
						PropName.create(String.class, "highestAcqS"),
						BuildCalculation.on(highestAcqI).returning(
								new Source<String>() {
	
									@Override
									public String get()
											throws NoInstanceAvailableException
									{
										// For example, highestAcqI -1 shows the "no data" message,
										// while highestAcqI 41 shows "of 42".
										if (highestAcqI.get() < 0)
										{
											return "<html>(no data for<br>the selected program)</html>";
										}
										else
										{
											return "<html>of " + (highestAcqI.get() + 1) + "</html>";
										}
									}
							
								}));
		
		
		
		// The label recalculates from highestAcqS whenever highestAcqI changes.
		LabelView numberOfAcquisitionsView = new LabelView(highestAcqS);
		viewsToAdd.add(numberOfAcquisitionsView);
		
		// Scatter graph
		GraphSettings graphSettings = new GraphSettings(wellSelection);
		graphSettings.quality().set(true);
		graphSettings.nullData().set("No data available.");
		
		graphSettings.xStyle().get().axisTitle().set("Wavelength (nm)");
		graphSettings.yStyle().get().axisTitle().set("Intensity");
		
		// Both axes get padding of 0.05 beyond the data range.
		graphSettings.xAxis().get().setPadding(0.05);
		graphSettings.yAxis().get().setPadding(0.05);
		
		// The graph source reads its series from spectralSeriesCalculation through these settings.
		ScatterGraphDataSourceDefault graphSource = new ScatterGraphDataSourceDefault(
				graphSettings, spectralSeriesCalculation);
		
		ScatterGraphView graph = new ScatterGraphView(graphSource, true);
		// Zoom selection and, on the next line, saving are enabled on the same source and graph
		// pair.
		ScatterGraphActions.enableZoomSelect(graphSource, graph);
		
		PCR.enableSave(graphSource, graph);
		
		
		viewsToAdd.add(graph);
		
		// Layout
		
		FormLayout layout1 = new FormLayout(
				"fill:0dlu:grow, right:pref, 3dlu, 60dlu, 3dlu, 40dlu, 3dlu, pref, 3dlu, pref",
				"pref"
				);
		
		// Column 1 is a growing filler that pushes the controls to the right. The label, spinner,
		// count, checkbox pair and export button sit in columns 2, 4, 6, 8 and 10, separated by
		// 3dlu gaps.
		DefaultFormBuilder builder1 = new DefaultFormBuilder(layout1);
		CellConstraints cc1 = new CellConstraints();
		
		
		builder1.addLabel("Display Acquisition Index:", cc1.xy(2, 1));
		builder1.add(spectralIndexEditor.getComponent(), cc1.xy(4, 1));
		builder1.add(numberOfAcquisitionsView.getComponent(), cc1.xy(6, 1));
		
		
		JPanel pp = new JPanel();
		// Stacks the two checkboxes vertically so they share the single column-8 cell.
		pp.setLayout(new java.awt.GridLayout(2, 1));
		pp.add(allAcquisitionsChooser.getComponent());
		pp.add(subtractBgEditor.getComponent());
		
		builder1.add(pp, cc1.xy(8, 1));
		
		builder1.add(exportButton, cc1.xy(10, 1));

		
		JPanel controlPane1 = builder1.getPanel();

		
		// Graph
		
		FormLayout layout2 = new FormLayout(
				"fill:pref:grow",
				"fill:pref:grow, 7dlu, pref");
		
		DefaultFormBuilder builder2 = new DefaultFormBuilder(layout2);
		CellConstraints cc2 = new CellConstraints();
		// The graph fills the growing first row, and the control row sits below it after the 7dlu
		// gap in row 2.
		builder2.add(graph.getComponent(), cc2.xy(1,1));
		builder2.add(controlPane1, cc2.xy(1,3));
		
		JPanel graphPane = builder2.getPanel();
		
		// Tooltips showing position, sample and acquisition on mouseover
				
		Transformer<ScatterData, Pair<Integer, Integer>> dataToWell =
				new Transformer<ScatterData, Pair<Integer, Integer>>()
		{
			@Override
			public Pair<Integer, Integer> transform(ScatterData in)
			{
				// Series that are not SpectraScatterData keep a null acquisition index, which the
				// tooltip shows as blank.
				Integer index = null;
				if (in instanceof SpectraScatterData)
				{
					SpectraScatterData specData = (SpectraScatterData) in;
					index = specData.getAcquisitionIndex();
				}
				
				// The series id becomes the pair's first value and is used below as the well index
				// for the position and sample names.
				return new Pair<Integer, Integer>(in.id(), index);
			}
			
		};
		
		Transformer<Pair<Integer, Integer>, Iterable<Object>> lineHelp =
			new Transformer<Pair<Integer, Integer>, Iterable<Object>>()
		{

			@Override
			public Iterable<Object> transform(Pair<Integer, Integer> in)
			{
				List<Object> out = new ArrayList<Object>();
				// Position and sample names are looked up from the current layout and wells values
				// each time a tooltip is built.
				out.add(PCR.positionName(in.a(), layout.value(), wellCount));
				out.add(PCR.sampleName(in.a(), wells.value()));
				
				if (in.b() == null)
				{
					out.add("");
				}
				else
				{
					// Shown one-based, so index 4 is displayed as "5".
					out.add("" + (in.b() + 1));
				}
				
				return out;
			}
		};
		
		// The three headers line up with the three entries that lineHelp adds for each tooltip.
		List<String> headers = Arrays.asList("Position", "Sample", "Acquisition");
		
		TextRenderer<Pair<Integer, Integer>> textRenderer =
				TooltipHelp.renderer(headers, lineHelp);
		
		// Chains dataToWell into textRenderer, so each hovered series is first reduced to a (well,
		// acquisition) pair.
		TextRenderer<ScatterData> dataRenderer =
				TooltipHelp.transform(dataToWell, textRenderer);
		
		ScatterGraphTooltipRenderer tooltipRenderer = new ScatterGraphTooltipRenderer(dataRenderer, graphSettings);
		
		ScatterGraphActions.enableTooltips(graph, graphSource, tooltipRenderer);
		
		
		
		
		// The grouped graph pane goes in the first pane and the cards in the second, with 0.4
		// passed as the split value.
		JSplitPane mainPane = ViewUtils.make2Panes(
				ViewUtils.groupPane("Spectral Graph", graphPane),
				cardsComponent,
				PCR.splitPanesEnabled(), 0.4);
		
		
		
		// The graph, tables, pattern, checkboxes, spinner and label are passed as views together
		// with the split pane.
		return new CompositeView<>(viewsToAdd, mainPane, false);
	}


}

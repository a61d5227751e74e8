package com.norratro.pcr.view.run;

import com.norratro.pattern.Layout;
import com.norratro.pattern.Pattern;
import com.norratro.pcr.PCR;
import com.norratro.pcr.acquisition.Acquisition;
import com.norratro.pcr.acquisition.AcquisitionIndex;
import com.norratro.pcr.acquisition.Acquisitions;
import com.norratro.pcr.device.DeviceSummary;
import com.norratro.pcr.device.run.Run;
import com.norratro.pcr.device.run.RunState;
import com.norratro.pcr.dye.Dye;
import com.norratro.pcr.experiment.Experiment;
import com.norratro.pcr.profile.Phase;
import com.norratro.pcr.profile.PhaseType;
import com.norratro.pcr.profile.Profile;
import com.norratro.pcr.profile.Stage;
import com.norratro.pcr.profile.StageState;
import com.norratro.pcr.temperature.Temperatures;
import com.norratro.pcr.view.PCRViewUtils;
import com.norratro.pcr.view.acquisition.AcquisitionsGraphViewFactory;
import com.norratro.pcr.view.sample.CardComponent;
import com.norratro.pcr.view.sample.CardsBuilder;
import com.norratro.pcr.view.sample.CardsBuilderComponent;
import com.norratro.pcr.view.sample.WellStamp;
import com.norratro.pcr.view.temperature.TemperaturesViewFactory;
import com.norratro.pcr.view.wells.SampleDataDefaultViewFactory;
import com.norratro.pcr.wells.Sample;
import com.norratro.pcr.wells.SampleData;
import com.norratro.pcr.wells.Well;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

import org.tornetro.bean.Bean;
import org.tornetro.calculation.Calculation;
import org.tornetro.collection.CList;
import org.tornetro.collection.impl.CListCalculated;
import org.tornetro.graph.generic.selection.HierarchySelectionSet;
import org.tornetro.io.filetypes.impl.FileTypeFilter;
import org.tornetro.io.filetypes.impl.FileTypes;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Changeable;
import org.tornetro.properties.list.selection.impl.MultiSelectionReferenceDefault;
import org.tornetro.properties.path.impl.PathPropBuilder;
import org.tornetro.properties.set.SetProp;
import org.tornetro.properties.set.impl.SetPropEnforcedSelection;
import org.tornetro.reference.Reference;
import org.tornetro.system.Props;
import org.tornetro.ui.impl.IconAndHTMLCellRenderer;
import org.tornetro.ui.impl.TextAreaCellEditor;
import org.tornetro.ui.table.ColumnCompositeTableModel;
import org.tornetro.util.NoInstanceAvailableException;
import org.tornetro.util.Source;
import org.tornetro.util.ViewUtils;
import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;
import org.tornetro.view.JView;
import org.tornetro.view.JViewSource;
import org.tornetro.view.impl.CompositeView;
import org.tornetro.view.info.impl.NotableRenderer;
import org.tornetro.view.primitive.impl.BooleanPropCheckboxEditor;
import org.tornetro.view.table.columns.ColumnInfo;
import org.tornetro.view.table.columns.ColumnLayout;
import org.tornetro.view.table.columns.impl.ColumnInfoDefault;
import org.tornetro.view.table.impl.BeanRowView;
import org.tornetro.view.table.impl.ListTableModel;
import org.tornetro.view.table.impl.MultiSelectionListTableView;
import org.tornetro.view.table.impl.TableRowViewDirect;

/**
 * Factory giving {@link JView}s to {@link Experiment}s.
 *
 */
public class ExperimentRunViewFactory {

	/**
	 * Whether dye channels are enabled
	 */
	public static final boolean enableDyeChannels = true;
	
	/**
	 * Source of views for an {@link Experiment}
	 */
	private static final JViewSource<Experiment> SOURCE = new JViewSource<Experiment>() {
		@Override
		public JView get(Reference<? extends Experiment> exp) {
			return makeView(exp);
		}
	};

	/**
	 * Get the {@link JViewSource} for this type
	 * @return source
	 */
	public final static JViewSource<Experiment> source() {
		return SOURCE;
	}
	
	/**
	 * Put a bit of space around a component
	 * @param base
	 * @return view with border
	 */
	private static JPanel smallBorder(JComponent base) {
		JPanel p = new JPanel(new BorderLayout());
		p.setBorder(new EmptyBorder(2, 2, 7, 2));
		p.add(base, BorderLayout.CENTER);
		return p;
	}

	/**
	 * Get the actual view
	 * @param experimentRef
	 * @return view
	 */
	public static JView makeView(final Reference<? extends Experiment> experimentRef) {

		// Decide whether to show physical channels and dye channels by default
		boolean showPhysicalChannelsDefault = true;
		boolean showDyeChannelsDefault = false;
		if (!PCR.settings().displayRealChannelsInDataTab()) {
			showPhysicalChannelsDefault = false;
			showDyeChannelsDefault = true;
		}
		
		final Prop<Boolean> showPhysicalChannels = Props.editable("showPhysicalChannels", showPhysicalChannelsDefault);
		final Prop<Boolean> showDyeChannels = Props.editable("showDyeChannels", showDyeChannelsDefault);
		List<JView> ridList = new LinkedList<JView>();

		// Temperatures
		Reference<? extends Temperatures> tRef = PathPropBuilder.fromRef(Temperatures.class, experimentRef)
				.via(Experiment.toRun)
				.toRef(Run.toTemperatures);
		JView temperaturesView = TemperaturesViewFactory.source().get(tRef);
		ridList.add(temperaturesView);

		// Layout
		Reference<Layout> layout = PathPropBuilder.fromRef(Layout.class, experimentRef)
				.via(Experiment.toRun)
				.toRef(Run.toLayout);
		
		// Wells
		final Reference<CList<Well>> wells = 
				PathPropBuilder.listFromRef(Well.class, experimentRef)
				.via(Experiment.toSampleData)
				.toRef(SampleData.toWells);
		
		// Channels by index
		final Prop<? extends CList<Bean>> physicalChannels = 
				(PathPropBuilder.listFromRef(Bean.class, experimentRef))
				.via(Experiment.toRun)
				.via(Run.toAcquisitions)
				.to(Acquisitions.toChannels);
		
		// Dyes
		final Prop<? extends CList<Dye>> dyeChannels = 
				(PathPropBuilder.listFromRef(Dye.class, experimentRef))
				.via(Experiment.toSampleData)
				.to(SampleData.toDyes);

		// A combined channel list that reflects both real and dye channels, depending on what is visible
		final Prop<CList<Bean>> channels = Props.<Bean>calculatedListOn(Bean.class, "channels", physicalChannels, dyeChannels, showPhysicalChannels, showDyeChannels)
				.returning(new Source<List<Bean>>() {

					@Override
					public List<Bean> get() throws NoInstanceAvailableException {
						List<Bean> ret = new LinkedList<Bean>();
						// Shows physical channels if selected, OR if dye showing is turned off
						if (showPhysicalChannels.get() || !showDyeChannels.get()) {
							if (physicalChannels.get() != null) {
								ret.addAll(physicalChannels.get());
							}
						}
						// Show dyes if showing dyes selected and dyes set
						if (showDyeChannels.get() && dyeChannels.get() != null) {
							ret.addAll(dyeChannels.get());
						}
						return ret;
					}
				});
				
		final SetProp<Integer> channelIndices = 
				SetPropEnforcedSelection.create("channelIndices", channels, SetPropEnforcedSelection.EmptySelectionResponse.SELECT_FIRST);
		// Allow changes to selection to be not undoable
		channelIndices.get().features().putMetadata("Do not undo");

		// Channel view
		TableRowViewDirect<Bean> rowView = 
			new TableRowViewDirect<Bean>(Bean.class, Messages.getString("ExperimentRunViewFactory.channels")); //$NON-NLS-1$
		MultiSelectionListTableView<Bean> chanView = 
			MultiSelectionListTableView.create(new MultiSelectionReferenceDefault<Bean>(channels, channelIndices), rowView);
		chanView.setDefaultRenderer(Bean.class, new DefaultTableCellRenderer());
		chanView.removeHeader();
		ridList.add(chanView);
		
		// Limit height
		JScrollPane chanViewScroll = new JScrollPane(chanView.getComponent());
		
		// Well count - default size plate
		Prop<Integer> wellCount = 
			PathPropBuilder.fromRef(Integer.class, experimentRef)
				.via(Experiment.toRun)
				.via(Run.toSummary)
				.to(DeviceSummary.toWellCount);

		// Selected Wells
		final Prop<HierarchySelectionSet<String>> wellIndices = 
			Props.create(HierarchySelectionSet.class, "wellIndices", new HierarchySelectionSet<String>()); //$NON-NLS-1$
		// Allow changes to selection to be not undoable
		wellIndices.get().features().putMetadata("Do not undo");
		
		// Well list model
			BeanRowView<Well> wellRowView = new BeanRowView<Well>(new Well());
		ListTableModel<Well> wellsModel = 
			new ListTableModel<Well>(wells, wellRowView, true, Messages.getString("ExperimentRunViewFactory.number_symbol_hash"), 1); //$NON-NLS-1$
		// Well position model
		ListTableModel<?> positionModel = PCRViewUtils.buildPositionModel(layout, wellCount);
		
		// Well saturation
		final Prop<Acquisitions> acquisitions = 
				Props.fromRef(Acquisitions.class, experimentRef).via(Experiment.toRun).to(Run.toAcquisitions);
		final Prop<Profile> profile = Props.fromRef(Profile.class, experimentRef).to(Experiment.toProfile);
		
		// If the acquisitions set OR well count changes, then want this list to change to reflect saturation
		Calculation wellSaturationCalculation = Props.calculationOn(acquisitions, wells)
			.returning(new Source<List<Boolean>>() {

				@Override
				public List<Boolean> get() throws NoInstanceAvailableException {
					// With no well list the saturation column is empty; the same happens when the
					// acquisitions report no saturated set, so the column has either no rows or
					// exactly one row per well.
					if (wells.value().get() == null) {
						return new LinkedList<Boolean>();
					}
					int wellCount = wells.value().get().size();
					List<Boolean> ret = new ArrayList<Boolean>(wellCount);

					/*
					 * We only need to consider wells with saturated acquisitions
					 */
					Acquisitions currentAcquisitions = acquisitions.get();
					if (currentAcquisitions == null) {
						return new LinkedList<Boolean>();
					}
					Set<Integer> saturatedWells = currentAcquisitions.saturatedWellIndices();
					if (saturatedWells == null) {
						return new LinkedList<Boolean>();
					}
					// For well that has saturated acquisitions
					for (int i = 0; i < wellCount; ++i) {
						// Entry i is true when well i has a saturated acquisition; for 3 wells
						// with saturated set {1} the list is false, true, false.
						ret.add(saturatedWells.contains(i));
					}

					return ret;
				}
			});
		// Set up a calculated list
		CListCalculated<Boolean> wellSaturationList = 
			new CListCalculated<Boolean>(wellSaturationCalculation);
		final Prop<CList<Boolean>> wellSaturation = 
			Props.createList(Boolean.class, "wellSaturation", wellSaturationList); //$NON-NLS-1$
		
		ListTableModel<Boolean> saturationModel = 
			new ListTableModel<Boolean>(wellSaturation, 
				new TableRowViewDirect<Boolean>(Boolean.class, Messages.getString("ExperimentRunViewFactory.saturated"))); //$NON-NLS-1$
		
		// Combined model
		List<ListTableModel<?>> tables = new ArrayList<ListTableModel<?>>(2);
		tables.add(positionModel);
		tables.add(wellsModel);
		tables.add(saturationModel);
		// Columns come from the models in the order added, position, well, then saturation, and
		// SampleColumnLayout below relies on that giving exactly 5 columns.
		ColumnCompositeTableModel wellTable = new ColumnCompositeTableModel(tables);
		
		// Well list form
		MultiSelectionListTableView<Well> wellListTable = new MultiSelectionListTableView<Well>(wellTable, wellIndices, new SampleColumnLayout());
		SampleDataDefaultViewFactory.setRenderersForWells(wellListTable);
		ridList.add(wellListTable);
				
		// Limit height
		JScrollPane wellListTableScroll = new JScrollPane(wellListTable.getComponent());

		// Well plate
		final Pattern wellPattern = 
			new Pattern<Well>(layout, WellStamp.get(), wells, wellIndices);
		// Add well plate to rid list
		ridList.add(wellPattern);
		wellPattern.enableTooltips();
		
		FormLayout plateLayout = new FormLayout(
				"pref, 7dlu, fill:50dlu:grow",
				"fill:pref:grow");
		DefaultFormBuilder mainPlateBuilder = new DefaultFormBuilder(plateLayout);
		CellConstraints plateConstraints = new CellConstraints();
		mainPlateBuilder.add(wellPattern.getComponent(), plateConstraints.xy(1, 1));
		mainPlateBuilder.add(WellStamp.makeTargetKey(), plateConstraints.xy(3, 1));
		JPanel platePanel = mainPlateBuilder.getPanel();
		
		/*
		 * Stick wells and their pattern together
		 */
		List<CardComponent> cardList = new ArrayList<CardComponent>();
		cardList.add(new CardComponent(wellListTableScroll, Messages.getString("ExperimentRunViewFactory.wells_as_list"))); //$NON-NLS-1$
		cardList.add(new CardComponent(platePanel, Messages.getString("ExperimentRunViewFactory.wells_as_plate"))); //$NON-NLS-1$
		final CardsBuilderComponent cc = CardsBuilder.build(cardList);
		
		// Acquisitions graph
		Reference<Acquisitions> rSet = 
			PathPropBuilder.fromRef(Acquisitions.class, experimentRef)
				.via(Experiment.toRun)
				.toRef(Run.toAcquisitions);
		final Prop<Boolean> backgroundOffset = Props.editable("backgroundOffset", true);

		// Calculate when a run is running. To allow it to update as the value changes later.
		Prop<Boolean> runIsRunning = Props.calculatedBoolean("runIsRunning", new Calculation<Boolean>() {

			@Override
			public Set<? extends Changeable> getSources() {
				Set<Reference<? extends Changeable>> ret = new HashSet<Reference<? extends Changeable>>();
				ret.add(experimentRef);
				return ret;
			}

			@Override
			public Boolean calculate() {
				Experiment exp = experimentRef.value().get();
				if (exp == null) {
					// Default to false if no experiment
					return false;
				}
				Run r = exp.run().get();
				if (r == null) {
					// Default to false if no run
					return false;
				}
				// Check whether the state is running
				return RunState.DURING_EXECUTION.equals(r.state().get());
			}
		});

		// Both graph views share the well and channel selections, so choosing wells or channels in
		// one view is reflected in the other; the only difference is the by-time flag.
		JView byAcquisitionView = 
			AcquisitionsGraphViewFactory.makeView(
				rSet.value(), wellIndices, channels, channelIndices, wells.value(), false, profile, backgroundOffset, layout.value(), wellCount, runIsRunning);
		JView byTimeView = 
			AcquisitionsGraphViewFactory.makeView(
				rSet.value(), wellIndices, channels, channelIndices, wells.value(), true, profile, backgroundOffset, layout.value(), wellCount, runIsRunning);
		ridList.add(byAcquisitionView);
		ridList.add(byTimeView);
		
		// Graph cards
		List<CardComponent> graphCardList = new ArrayList<CardComponent>();
		graphCardList.add(new CardComponent(smallBorder(byTimeView.getComponent()), Messages.getString("ExperimentRunViewFactory.intensity_vs_time"))); //$NON-NLS-1$
		graphCardList.add(new CardComponent(smallBorder(byAcquisitionView.getComponent()), Messages.getString("ExperimentRunViewFactory.intensity_vs_acquisition"))); //$NON-NLS-1$
		final CardsBuilderComponent graphCards = CardsBuilder.build(graphCardList, null, null, 0);

		FormLayout topLayout = new FormLayout(
				"fill:100dlu:grow, 7dlu, fill:100dlu:grow",
				"fill:pref:grow");
		DefaultFormBuilder topBuilder = new DefaultFormBuilder(topLayout);
		JPanel temperaturePanel = ViewUtils.groupPane(Messages.getString("ExperimentRunViewFactory.temperature_data"), smallBorder(temperaturesView.getComponent()), 0);

		topBuilder.add(temperaturePanel, plateConstraints.xy(1, 1));
		topBuilder.add(graphCards, plateConstraints.xy(3, 1));
		
		JPanel top = topBuilder.getPanel();
		ViewUtils.outerise(top);
		
		FormLayout bottomLayout = new FormLayout(
				"175px, 7dlu, fill:100dlu:grow",
				"fill:50dlu:grow");
		DefaultFormBuilder bottomBuilder = new DefaultFormBuilder(bottomLayout);
		
		// Add controls for channels
		JPanel channelPanel = new JPanel(new BorderLayout());
		// The checkboxes exist only when real channels are displayed; otherwise the defaults above
		// fix the list to dye channels with no way to switch.
		if (PCR.settings().displayRealChannelsInDataTab()) {
			BooleanPropCheckboxEditor showPhysicalChannelsCheckbox = 
				BooleanPropCheckboxEditor.create(showPhysicalChannels, Props.create("showPhysicalChannelsName", Messages.getString("ExperimentRunViewFactory.real_channels"))); //$NON-NLS-2$
			BooleanPropCheckboxEditor showDyeChannelsCheckbox = 
					BooleanPropCheckboxEditor.create(showDyeChannels, Props.create("showDyeChannelsName", Messages.getString("ExperimentRunViewFactory.dye_channels"))); //$NON-NLS-2$
			ridList.add(showPhysicalChannelsCheckbox);
			ridList.add(showDyeChannelsCheckbox);
			JPanel cpCheckBoxPanel = new JPanel(new GridLayout(2, 1));
			cpCheckBoxPanel.add(showPhysicalChannelsCheckbox.getComponent());
			cpCheckBoxPanel.add(showDyeChannelsCheckbox.getComponent());
			channelPanel.add(cpCheckBoxPanel,BorderLayout.NORTH);
		}
		channelPanel.add(chanViewScroll, BorderLayout.CENTER);
		
		if (PCR.settings().canExportDyeChannels()) {
			JButton exportButton = new JButton(Messages.getString("ExperimentRunViewFactory.export_dye_channels")); //$NON-NLS-1$
			channelPanel.add(exportButton, BorderLayout.SOUTH);
			// Allow saving dyes for external use
			exportButton.addActionListener(new ActionListener() {
	
				@Override
				public void actionPerformed(ActionEvent event) {
					JFileChooser chooser = new JFileChooser();
					chooser.setCurrentDirectory(PCR.getPathTracking()
							.getDirectory("general export and import")); //$NON-NLS-1$
					chooser.addChoosableFileFilter(new FileTypeFilter(FileTypes
							.csv()));
					chooser.setAcceptAllFileFilterUsed(false);
					int answer = chooser.showSaveDialog(null);
					if (answer == JFileChooser.APPROVE_OPTION) {
						File f = chooser.getSelectedFile();
						f = FileTypes.csv().enforceNaming(f);
						if (f.exists()) {
							answer = JOptionPane
									.showConfirmDialog(
											null,
											Messages.getString("ExperimentRunViewFactory.overwrite_file_query_message"), Messages.getString("ExperimentRunViewFactory.overwrite_file_query_title"), JOptionPane.YES_NO_OPTION); //$NON-NLS-1$ //$NON-NLS-2$
							// Only an explicit yes allows the write; closing the dialog stops it.
							if (answer != JOptionPane.YES_OPTION)
								return;
						}
						// Get the data for all dye channels, with the well index of each series
						Map<Dye, List<Integer>> cycleWellIndices = new HashMap<Dye, List<Integer>>();
						Map<Dye, List<Integer>> meltWellIndices = new HashMap<Dye, List<Integer>>();
						Map<Dye, List<List<Vec>>> cycleChannelData = calculate(
								acquisitions.get(), dyeChannels.get(), wells
										.value().get(), profile.get(),
								XAxisEnum.ACQUISITION_INDEX, PhaseType.CYCLE, cycleWellIndices);
						Map<Dye, List<List<Vec>>> meltChannelData = calculate(
								acquisitions.get(), dyeChannels.get(), wells
										.value().get(), profile.get(),
								XAxisEnum.TEMPERATURE, PhaseType.MELT, meltWellIndices);
						BufferedWriter out = null;
						try {
							/*
							 * Output file
							 */
							out = new BufferedWriter(
									new OutputStreamWriter(
											new FileOutputStream(f)));
							out.write("Dye\tPhase\tWell index\tX\tY\n"); //$NON-NLS-1$
	
							/*
							 * Write cycle data for all channels
							 */
							int wellCount = 0;
							// For each dye
							for (Map.Entry<Dye, List<List<Vec>>> d : cycleChannelData
									.entrySet()) {
								wellCount = 0;
								// For each well
								for (List<Vec> w : d.getValue()) {
									// For each point in the well
									for (Vec p : w) {
										out.write(d.getKey().name().get() + "\t" //$NON-NLS-1$
												+ "CYCLE" + "\t" + String.valueOf(cycleWellIndices.get(d.getKey()).get(wellCount)) + "\t" //$NON-NLS-1$ //$NON-NLS-2$
												+ p.x() + "\t" + p.y() + "\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
									}
									wellCount++;
								}
							}
							
							/*
							 * Write melting data for all channels
							 */
							// For each dye
							for (Map.Entry<Dye, List<List<Vec>>> d : meltChannelData
									.entrySet()) {
								wellCount = 0;
								// For each well
								for (List<Vec> w : d.getValue()) {
									// For each point in the well
									for (Vec p : w) {
										out.write(d.getKey().name().get() + "\t" //$NON-NLS-1$
												+ "MELT" + "\t" + String.valueOf(meltWellIndices.get(d.getKey()).get(wellCount)) + "\t" //$NON-NLS-1$ //$NON-NLS-2$
												+ p.x() + "\t" + p.y() + "\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
									}
									wellCount++;
								}
							}
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							// If the stream could not be opened, out is still null and close
							// throws; the empty catch absorbs that along with any close failure.
							try {out.close();} catch(Exception e) {}
						}
					}
				}
			});
		}
		
		bottomBuilder.add(ViewUtils.groupPane(Messages.getString("ExperimentRunViewFactory.selected_channels"), channelPanel), plateConstraints.xy(1, 1)); //$NON-NLS-1$
		bottomBuilder.add(cc, plateConstraints.xy(3, 1));
		JPanel bottom = bottomBuilder.getPanel();
		ViewUtils.outerise(bottom);

		// The form built from this layout is not what is returned; the split pane built from the
		// same panels is the view's component.
		FormLayout mainLayout = new FormLayout(
				"fill:100dlu:grow",
				"fill:220px:grow(0.7), 7dlu, fill:300px:grow(0.3)");
		DefaultFormBuilder builder = new DefaultFormBuilder(mainLayout);
		builder.append(top);
		builder.nextRow();
		builder.append(bottom);

		JSplitPane mainSplit = ViewUtils.make3Panes(temperaturePanel, graphCards, bottom, PCR.splitPanesEnabled(), 0.5, 0.4);
		return new CompositeView(ridList, mainSplit, false);
	}

	/**
	 * Define which graph should be drawn
	 */
	enum XAxisEnum {
		TIME,
		TEMPERATURE,
		TEMPERATURE_SETPOINT,
		ACQUISITION_INDEX
	}
	
	/**
	 * Get data points for dye channels
	 * @param acquisitions set of acquisitions
	 * @param dyeChannels list of dyes representing channels
	 * @param wells list of wells
	 * @param profile thermal profile
	 * @param xAxisSelection used to define what data should be used as the x axis
	 * @param phaseType the type of data to use
	 * @param wellIndices filled with the well index of each returned list of points, for each dye channel
	 * @return list of well data points for each dye channel
	 */
	public static Map<Dye, List<List<Vec>>> calculate(Acquisitions acquisitions, CList<Dye> dyeChannels, CList<Well> wells, Profile profile, XAxisEnum xAxisSelection, PhaseType phaseType, Map<Dye, List<Integer>> wellIndices) {
		// Data to be output
		Map<Dye, List<List<Vec>>> dyeData = new HashMap<Dye, List<List<Vec>>>();
		
		// Any null input gives an empty map rather than an exception, so the export writes only
		// the header line.
		if ((dyeChannels == null) || (wells == null) || (acquisitions == null) || (profile == null))
			return dyeData;
		
		// Get the data for each channel and each well
		int wellCount = wells.size();
		int phaseCount = 0;
		// The loop below keeps one entry in acquisitionIndices per profile phase, in phase order,
		// so the second pass can look them up by phase index; phases of another type get an empty
		// list rather than being skipped, which keeps the positions aligned.
		List<Phase> phases = new ArrayList<Phase>(profile.phases().get());
		// For each dye channel
		for (Dye d : dyeChannels) {
			int wellIndex = 0;
			// For each well
			while (wellIndex < wellCount) {
				Color color = Color.black;
				Sample sample = wells.get(wellIndex).sample().get();
				if (sample != null) {
					color = sample.color().get();
				}
				
				// Create an ordered set of acquisitions for this sample and channel
				List<List<AcquisitionIndex>> acquisitionIndices = new ArrayList<List<AcquisitionIndex>>();
				// Props.acquire and the matching release in the finally block bracket every read
				// of the profile, stages and acquisitions in the first pass, so the lock is
				// released even if a read throws.
				Props.acquire();
				try {
					phaseCount = 0;
					while (phaseCount < phases.size()) {
						Phase phase = phases.get(phaseCount);
						List<AcquisitionIndex> phaseIndices = null;
						if (phase.phaseType().equals(phaseType)) {
							phaseIndices = new ArrayList<AcquisitionIndex>();
							List<Vec> cyclingIndexes = new ArrayList<Vec>();
							int stageCount = 0;
							CList<Stage> stages = phase.stages().get();
							while (stageCount < stages.size()) {
								Stage stage = stages.get(stageCount);
								// Each stage adds two indices, RAMP then HOLD, so a phase with 3
								// stages yields 6 indices and the ramp acquisitions of a stage
								// come before its hold acquisitions in the output.
								AcquisitionIndex ra = new AcquisitionIndex(wellIndex, phaseCount, stageCount, StageState.RAMP);
								AcquisitionIndex ca = new AcquisitionIndex(wellIndex, phaseCount, stageCount, StageState.HOLD);
								// Need to add all acquisitions
								phaseIndices.add(ra);
								phaseIndices.add(ca);
								// If this stage has a cycling acquisition then store it
								if (stage.annotations().get().containsKey("CYCLING_ACQUISITION")) {
									Iterator<Acquisition> i = null;
									// Since d is declared as Dye, this test holds for every
									// non-null dye, so the channelContents branch runs only if d
									// is null.
									if (d instanceof Dye) {
										// Just give the components of the dye required
										Set<Dye> dyes = wells.get(wellIndex).dyeToAssignments().get().keySet();
										// A well with no assignment for this dye gets no
										// acquisitions here, so i stays null and nothing is added
										// for it.
										if (dyes.contains(d)) {
											i = acquisitions.contents(d, dyes, ca).iterator();
										}
									} else {
										i = acquisitions.channelContents(d, ca).iterator();
									}
									if (i != null && i.hasNext()) {
										Acquisition a = i.next();
										cyclingIndexes.add(Vecs.vec(a.getLevel()));
									}
								}
								stageCount ++;
							}
							acquisitionIndices.add(phaseIndices);
						}
						else {
							acquisitionIndices.add(new ArrayList<AcquisitionIndex>());
						}
						phaseCount ++;
					}
				} finally {
					Props.release();
				}
				
				// Add the data to the data set; step through the phases
				int xAxisCount = 1;
				phaseCount = 0;
				while (phaseCount < phases.size()) {
					List<Vec> pList = new LinkedList<Vec>();
					// Step through the acquisitions in this phase
					List<AcquisitionIndex> indices = acquisitionIndices.get(phaseCount);
					double vol = 0;
					for (AcquisitionIndex index : indices) {
						// Just give the components of the dye required
						Iterable<Acquisition> it = null;
						if (d instanceof Dye) {
							Set<Dye> dyes = wells.get(wellIndex).dyeToAssignments().get().keySet();
							if (dyes.contains(d)) {
								it = acquisitions.contents(d, dyes, index);
							}
						} else {
							it = acquisitions.channelContents(d, index);
						}
						if (it != null) {
							for (Acquisition a : it) {
								Vec p = null;
								switch (xAxisSelection) {
								case ACQUISITION_INDEX: {
									p = Vecs.vec(xAxisCount, a.getLevel());
									break;
								}
								case TEMPERATURE: {
									p = Vecs.vec(a.getTemperature(), a.getLevel());
									break;
								}
								case TEMPERATURE_SETPOINT: {
									p = Vecs.vec(a.getSetpoint(), a.getLevel());
									break;
								}
								case TIME: {
									p = Vecs.vec(a.getTime(), a.getLevel());
									break;
								}
								default: {
									p = Vecs.vec(xAxisCount, a.getLevel());
								}
								}
		
								pList.add(p);
								xAxisCount++;
							}
						}
					}
					// Only add plot if there is a complete set of data for the well
					if (pList.size() > 1) {
						if (!dyeData.containsKey(d)) {
							dyeData.put(d, new LinkedList<List<Vec>>());
							wellIndices.put(d, new ArrayList<Integer>());
						}
						dyeData.get(d).add(pList);
						wellIndices.get(d).add(wellIndex);
					}
					phaseCount++;
				}
				wellIndex++;
			}
		}
		return dyeData;
	}
	
	/**
	 * Controls the layout of the sample data
	 */
	private static class SampleColumnLayout implements ColumnLayout {

		@Override
		public Iterable<ColumnInfo> layout(TableModel tm) {
			// This layout handles only the 5-column well table built above; any other column count
			// gets no column settings.
			if (tm.getColumnCount() != 5) {
				// Don't know how to lay this out
				return new LinkedList<ColumnInfo>();
			}
			LinkedList<ColumnInfo> ret = new LinkedList<ColumnInfo>();
			ret.add(new ColumnInfoDefault(0, 60, 60, 60));
			// The index column is included only when enabled, so column 1 is otherwise left
			// without settings here.
			if (PCR.showIndexColumn()) {
				ret.add(new ColumnInfoDefault(1, 40, 40, 60));
			}
			ret.add(new ColumnInfoDefault(2, 45, new TextAreaCellEditor(Messages.getString("ExperimentRunViewFactory.edit_well_notes")), new IconAndHTMLCellRenderer(NotableRenderer.get(false)))); //$NON-NLS-1$
			ret.add(new ColumnInfoDefault(3, 100, 0, 10000));
			ret.add(new ColumnInfoDefault(4, 80, 80, 60));
			
			return ret;
		}
	}
}

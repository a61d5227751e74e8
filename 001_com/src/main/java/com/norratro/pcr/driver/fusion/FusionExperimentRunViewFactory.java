/*
 * Builds the Swing data tab for an experiment's run, where a fusion run can combine several
 * sub-runs. makeView derives live properties from the experiment reference: temperatures per
 * sub-run, a channel list mixing physical and dye channels, per-well tables, a plate pattern, two
 * intensity graphs, and a button that exports dye data to a file through calculate. One well
 * selection property is shared by the wells table, the plate pattern and both graphs.
 * TemperatureGraphSelectionSet turns that well selection into sub-run indices for the temperature
 * graph. Every sub-view is collected into a FusionDataView, which is returned as the single view.
 */
package com.norratro.pcr.driver.fusion;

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
import com.norratro.pcr.project.Project;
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
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableModel;

import org.tornetro.bean.Bean;
import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.calculation.Calculation;
import org.tornetro.collection.CList;
import org.tornetro.collection.CMap;
import org.tornetro.collection.CSet;
import org.tornetro.collection.impl.CListCalculated;
import org.tornetro.graph.generic.selection.HierarchySelectionSet;
import org.tornetro.graph.generic.selection.IntegerSelectionSet;
import org.tornetro.graph.generic.selection.SelectionSet;
import org.tornetro.io.filetypes.impl.FileTypeFilter;
import org.tornetro.io.filetypes.impl.FileTypes;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Changeable;
import org.tornetro.properties.list.selection.MultiSelectionReference;
import org.tornetro.properties.list.selection.impl.MultiSelectionReferenceDefault;
import org.tornetro.properties.path.impl.PathPropBuilder;
import org.tornetro.properties.set.SetProp;
import org.tornetro.properties.set.impl.SetPropEnforcedSelection;
import org.tornetro.reference.Reference;
import org.tornetro.system.Props;
import org.tornetro.transformer.Transformer;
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
import org.tornetro.view.View;
import org.tornetro.view.impl.CompositeView;
import org.tornetro.view.info.impl.NotableRenderer;
import org.tornetro.view.primitive.impl.BooleanPropCheckboxEditor;
import org.tornetro.view.table.columns.ColumnInfo;
import org.tornetro.view.table.columns.ColumnLayout;
import org.tornetro.view.table.columns.impl.ColumnInfoDefault;
import org.tornetro.view.table.impl.BeanRowView;
import org.tornetro.view.table.impl.ListTableModel;
import org.tornetro.view.table.impl.MapRowView;
import org.tornetro.view.table.impl.MultiSelectionListTableView;
import org.tornetro.view.table.impl.TableRowViewDirect;

/**
 * Static-only factory. Views are built by makeView, either directly or through the shared SOURCE.
 */
public class FusionExperimentRunViewFactory {
	public static final boolean enableDyeChannels = true;
	/** Shared Source. */
	private static final JViewSource<Experiment> SOURCE = new JViewSource<Experiment>() {
		@Override
		public JView get(Reference<? extends Experiment> ref) {
			// Each request builds a new, independent view for the given reference, so nothing is
			// shared between views made by this source.
			return makeView(ref);
		}
	};

	/**
	 * @return A source that will make views for the given model
	 */
	public static final JViewSource<Experiment> source() {
		// Returns the same SOURCE instance on every call.
		return SOURCE;
	}

	/**
	 * Puts the component in the CENTER of a BorderLayout panel with an empty border of 2 pixels at
	 * the top, left and right and 7 at the bottom, so the component fills the padded area.
	 */
	private static JPanel smallBorder(JComponent component) {
		JPanel ret = new JPanel(new BorderLayout());
		ret.setBorder(new EmptyBorder(2, 2, 7, 2));
		ret.add(component, BorderLayout.CENTER);
		return ret;
	}

	/**
	 * Builds every part of the view against the given experiment reference. Most values are
	 * derived properties whose sources include that reference, so the view follows changes to the
	 * experiment, its run and its sample data without being rebuilt.
	 */
	public static JView makeView(
			final Reference<? extends Experiment> model) {

		boolean physicalChannelsShown = true;
		boolean dyeChannelsShown = false;
		// The defaults depend on the same setting that later decides whether the checkboxes are
		// shown. When the setting is off, only dye channels are shown and the user has no checkbox
		// to change that.
		if(!PCR.settings().displayRealChannelsInDataTab()) {
			physicalChannelsShown = false;
			dyeChannelsShown = true;
		}
		final Prop<Boolean> showPhysicalChannels = Props.editable("showPhysicalChannels", physicalChannelsShown);
		final Prop<Boolean> showDyeChannels = Props.editable("showDyeChannels", dyeChannelsShown);

		// Collects each view that is created here so that FusionDataView receives all of them
		// together. A view that is left out of this list is not passed to the composite.
		List<View> subViews = new LinkedList<View>();

		// The one well selection shared by the wells table, the plate pattern, both intensity
		// graphs and, through TemperatureGraphSelectionSet, the temperature graph.
		final Prop<HierarchySelectionSet<String>> selection = Props.create(
				HierarchySelectionSet.class, "selection", new HierarchySelectionSet<String>());
		// Tags the selection with the "Do not undo" metadata entry, the same tag that is later put
		// on the channel index set.
		selection.get().features().putMetadata("Do not undo");

		// Display data for sub-runs. Its only use here is in the cell renderer of the channel
		// table.
		final Prop subRunDisplayData = FusionProjectTools
				.makeDisplayDataForSubRuns(32, model);

		// The temperatures list declares the model as its only source, so it is recalculated when
		// the experiment reference changes. Its selection is the run-index view of the shared well
		// selection.
		final JView temperaturesView = TemperaturesViewFactory.makeView(
				Props.calculatedList(Temperatures.class, "allTemperatures",
						new Calculation<List<Temperatures>>() {
					@Override
					public Set<? extends Changeable> getSources() {
						HashSet<Reference<?>> ret = new HashSet<Reference<?>>();
						ret.add(model);
						return ret;
					}

					@Override
					public List<Temperatures> calculate() {
						// Any missing link from the reference down to the run gives an empty list
						// instead of an exception.
						if (model == null || model.value() == null || model.value().get() == null
								|| model.value().get().run() == null || model.value().get().run().get() == null) {
							// empty list when there is no run
							return new LinkedList<Temperatures>();
						}

						Run run = model.value().get().run().get();
						// For a fusion run there is one Temperatures entry per sub-run, in runs()
						// order. That order matches the run indices used by
						// TemperatureGraphSelectionSet. Any other run gives a one-element list.
						if (run instanceof FusionRunDefault) {
							List<Temperatures> temperatures = new LinkedList<Temperatures>();
							for (Run subRun : ((FusionRunDefault) run).runs().get()) {
								temperatures.add(subRun.temperatures().get());
							}
							return temperatures;
						} else {
							List<Temperatures> temperatures = new LinkedList<Temperatures>();
							temperatures.add(run.temperatures().get());
							return temperatures;
						}
					}
				}), Props.create(SelectionSet.class, "temperatureGraphSelection",
						new TemperatureGraphSelectionSet(selection, model)));
		subViews.add(temperaturesView);
		
		// Path properties follow experiment → run → layout, and experiment → sample data → wells.
		// They resolve to nothing when a link along the path is missing.
		final Reference<Layout> layoutRef = PathPropBuilder
				.fromRef(Layout.class, model)
				.via(Experiment.toRun)
				.toRef(Run.toLayout);
		
		final Reference<CList<Well>> wells = PathPropBuilder
				.listFromRef(Well.class, model)
				.via(Experiment.toSampleData)
				.toRef(SampleData.toWells);
		
		// Physical channels come from the run's acquisitions. Dye channels come from the
		// experiment's sample data.
		final Prop<CList<Bean>> physicalChannels =
				PathPropBuilder
				.listFromRef(Bean.class, model)
				.via(Experiment.toRun)
				.via(Run.toAcquisitions)
				.to(Acquisitions.toChannels);
		
		final Prop<CList<Dye>> dyeChannels =
				PathPropBuilder
				.listFromRef(Dye.class, model)
				.via(Experiment.toSampleData)
				.to(SampleData.toDyes);

		// True only for a fusion run in which at least one FusionChannelBean belongs to a
		// different number of projects than the run has. For example, a run with 3 projects and a
		// channel found in 2 of them gives true. The flag adds the "from run" column to the
		// channel table.
		final Prop<Boolean> devicesGiveDifferentChannels = Props.calculatedBoolean("devicesGiveDifferentChannels", new Calculation<Boolean>() {
			@Override
			public Set<? extends Changeable> getSources() {
				HashSet<Changeable> sources = new HashSet<Changeable>();
				sources.add(physicalChannels);
				sources.add(model);
				return sources;
			}

			@Override
			public Boolean calculate() {
				boolean ret = false;
				// A missing experiment or run gives false, as in runIsRunning.
				Experiment experiment = model.value().get();
				if (experiment == null) {
					return false;
				}
				// A null run fails the instanceof test, so the result stays false.
				Run run = experiment.run().get();

				if (run instanceof FusionRunDefault) {
					int n = ((FusionRunDefault) run).projectList().get().size();

					for (Bean channel : physicalChannels.get()) {
						if (channel instanceof FusionChannelBean) {
							int nChannels = ((FusionChannelBean) channel).projects().size();

							if (n != nChannels) {
								ret = true;
							}
						}
					}
				}

				return ret;
			}
		});

		// True only while the run state equals DURING_EXECUTION. Both intensity graphs receive
		// this property.
		final Prop<Boolean> runIsRunning = Props.calculatedBoolean("runIsRunning", new Calculation<Boolean>() {
			@Override
			public Set<? extends Changeable> getSources() {
				HashSet<Reference<?>> sources = new HashSet<Reference<?>>();
				sources.add(model);
				return sources;
			}

			@Override
			public Boolean calculate() {
				Experiment experiment = model.value().get();
				if (experiment == null) {
					return false;
				}
				Run run = experiment.run().get();
				if (run == null) {
					return false;
				}
				return RunState.DURING_EXECUTION.equals(run.state().get());
			}
		});

		// Physical channels are included when they are shown or when dye channels are hidden, so
		// unticking both boxes still gives the physical list and not an empty one. With both boxes
		// ticked, physical channels come first and dye channels follow, which determines the
		// indices in channelIndices.
		final Prop<CList<Bean>> channels = Props.calculatedListOn(Bean.class, "channels",
				physicalChannels, dyeChannels, showPhysicalChannels, showDyeChannels).returning(new Source<List<Bean>>() {
					@Override
					public List<Bean> get()
							throws NoInstanceAvailableException {
						List<Bean> allChannels = new LinkedList<Bean>();
						if(showPhysicalChannels.get() || !showDyeChannels.get()) {
							if(physicalChannels.get() != null) {
								allChannels.addAll(physicalChannels.get());
							}
						}
						if(showDyeChannels.get() && dyeChannels.get() != null) {
							allChannels.addAll(dyeChannels.get());
						}
						return allChannels;
					}
		});

		// A set of indices into channels, created with the SELECT_FIRST empty-selection response.
		// Together with channels it defines which channels the intensity graphs show.
		final SetProp channelIndices = SetPropEnforcedSelection.create(
				"channelIndices",
				channels,
				SetPropEnforcedSelection.EmptySelectionResponse.SELECT_FIRST);
		((CSet<?>) channelIndices.get()).features().putMetadata("Do not undo");

		// The two localised strings serve both as column names and as keys in each row map. The
		// key list and the row maps must use the same strings, or cells come out empty.
		final String CHANNELSTRING = Messages.
				getString("FusionExperimentRunViewFactory.channel");
		final String FROMRUNSTRING = Messages.
				getString("FusionExperimentRunViewFactory.from_run");
		// Each bean becomes one row. The calculated list gives the column names, and the
		// transformer gives a map from each column name to that row's cell value.
		MapRowView<String, Object, Bean> channelRowView = new MapRowView<String, Object, Bean>(Object.class,
				Props.calculatedList(String.class, "channelKeyNames", new Calculation<List<String>>() {
			@Override
			public Set<? extends Changeable> getSources() {
				HashSet<Changeable> sources = new HashSet<Changeable>();
				sources.add(channels);
				sources.add(devicesGiveDifferentChannels);
				return sources;
			}

			@Override
			public List<String> calculate() {
				// no columns when there are no channels
				if (channels == null || channels.get() == null || channels.get().size() == 0
						|| channels.get().get(0) == null) {
					// No channels, or a null first channel, gives no columns at all.
					return new LinkedList<String>();
				} else {
					// extra "from run" column for multi-run experiments
					if(devicesGiveDifferentChannels.get()) {
						LinkedList<String> strings = new LinkedList<String>();
						strings.add(CHANNELSTRING);
						strings.add(FROMRUNSTRING);
						return strings;
					} else {
						LinkedList<String> strings = new LinkedList<String>();
						strings.add(CHANNELSTRING);
						return strings;
					}
				}
			}
		}),	new Transformer<Bean, Map<String, Object>>() {
			@Override
			public Map<String, Object> transform(Bean item) {
				// extra "from run" column for multi-run experiments
				if(devicesGiveDifferentChannels.get() && item instanceof FusionChannelBean) {
					Map<String, Object> itemMap = new TreeMap<String, Object>();
					// This branch casts the item and the run to fusion types. It relies on
					// devicesGiveDifferentChannels being true only for a FusionRunDefault.
					itemMap.put(CHANNELSTRING, ((FusionChannelBean)item).channelWithinRun().toString());
					// One Boolean per project, in projectList order, each telling whether this
					// channel came from that project. For example, projects [A, B, C] and a
					// channel found in A and C give [true, false, true].
					List<Boolean> listOfWhichRuns = new LinkedList<Boolean>();
					for(Project project : ((FusionRunDefault) model.value().get().run().get()).projectList().get()) {
						boolean fromThisRun = ((FusionChannelBean)item).projects().contains(project);
						listOfWhichRuns.add(fromThisRun);
					}
					itemMap.put(FROMRUNSTRING, listOfWhichRuns);
					return itemMap;
				} else {
					Map<String, Object> itemMap = new TreeMap<String, Object>();
					// Beans that are not fusion channels, such as dyes, show their toString text.
					if(item instanceof FusionChannelBean) {
						itemMap.put(CHANNELSTRING, ((FusionChannelBean)item).channelWithinRun().toString());
					} else {
						itemMap.put(CHANNELSTRING, item.toString());
					}
					return itemMap;
				}
			}
		});

		// Pairs the channel list with channelIndices, so the table selection and the index set
		// stay the same selection.
		MultiSelectionReference<Bean> channelSelection =
				new MultiSelectionReferenceDefault<Bean>(channels, channelIndices);

		// The column layout always lists columns 0 and 1 with the same sizing, whether or not the
		// "from run" column is present.
		MultiSelectionListTableView listView = new MultiSelectionListTableView(
				new ListTableModel<Bean>(channelSelection, channelRowView, false, "", 0),
				channelSelection.selection(),
				new ColumnLayout() {
					@Override
					public Iterable<ColumnInfo> layout(TableModel tableModel) {
						LinkedList<ColumnInfo> infos = new LinkedList<ColumnInfo>();
						infos.add(new ColumnInfoDefault(0, 150, 150, 200));
						infos.add(new ColumnInfoDefault(1, 150, 150, 200));
						return infos;
					}
				}, true, true);
		// Object cells, which include the Boolean list of the "from run" column, are drawn by a
		// renderer that receives the sub-run display data.
		listView.setDefaultRenderer(Object.class, new BooleanListTableCellRenderer(subRunDisplayData));
		listView.setRowHeight(34);

		subViews.add(listView);

		// The channel table gets scroll bars as needed. It sits in the centre of the channel
		// panel, between the checkboxes and the export button.
		JScrollPane scrollPane = new JScrollPane(listView.getComponent(),
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

		// Reactions
		final Prop<Integer> wellCount = PathPropBuilder
				.fromRef(Integer.class, model)
				.via(Experiment.toRun)
				.via(Run.toSummary)
				.to(DeviceSummary.toWellCount);

		// Define the table model to be used for the wells data
		BeanRowView<Well> rowViewWell = new BeanRowView<Well>(new Well());
		// Columns are built from the properties of a template Well bean, with one row per well in
		// the wells list.
		ListTableModel<Well> tmWell = new ListTableModel<Well>(
				wells,
				rowViewWell,
				true, Messages.
					getString("FusionExperimentRunViewFactory.number_hash"), 1);

		// Position column derived from the layout and the well count.
		ListTableModel<?> tmPosition = PCRViewUtils.buildPositionModel(layoutRef, wellCount);

		// Acquisitions and profile are read through the experiment, so they follow a change of run
		// or profile.
		Prop<Acquisitions> acquisitions =
				Props.fromRef(Acquisitions.class, model).via(Experiment.toRun).to(Run.toAcquisitions);
		Prop<Profile> profile = Props.fromRef(Profile.class, model).to(Experiment.toProfile);

		// One Boolean per well: true when that well's index is in the acquisitions' saturated set.
		// For example, 4 wells with saturated indices {1, 3} give [false, true, false, true]. A
		// missing wells list, missing acquisitions or a null set all give an empty list.
		Calculation<List<Boolean>> wellSaturationCalc =
		Props.calculationOn(acquisitions, wells).returning(new Source<List<Boolean>>() {

			@Override
			public List<Boolean> get() throws NoInstanceAvailableException {
				if (wells.value().get() == null) {
					return new LinkedList<Boolean>();
				}
				int wellCount = wells.value().get().size();
				List<Boolean> ret = new ArrayList<Boolean>(wellCount);
				Set<Integer> setOfWells = acquisitions.get() == null ? null : acquisitions.get().saturatedWellIndices();
				if (setOfWells == null) {
					return new LinkedList<Boolean>();
				}
				for (int i = 0; i < wellCount; i++) {
					ret.add(setOfWells.contains(i));
				}
				return ret;
			}

		});

		// The calculation is wrapped in a calculated list and a property so that the table model
		// can observe it.
		CListCalculated<Boolean> saturationList = new CListCalculated<Boolean>(wellSaturationCalc);
		Prop<CList<Boolean>> wellSaturation =
				Props.createList(Boolean.class, "wellSaturation", saturationList);

		//the model for the saturation column is defined here
		ListTableModel<Boolean> saturatedWells = new ListTableModel<Boolean>(wellSaturation, new TableRowViewDirect<Boolean>(Boolean.class, Messages.
						getString("FusionExperimentRunViewFactory.saturated")));

		// The three models are joined column by column in the order position, well, saturation.
		// SampleColumnLayout returns its layout only when the joined model has exactly 5 columns.
		List<TableModel> tableModels = new ArrayList<TableModel>(2);
		tableModels.add(tmPosition);
		tableModels.add(tmWell);
		tableModels.add(saturatedWells);
		ColumnCompositeTableModel colComp = new ColumnCompositeTableModel(tableModels);
		// The wells table uses the shared selection, so selecting rows here also changes the
		// pattern and the graphs.
		MultiSelectionListTableView wellsTableView = new MultiSelectionListTableView(
				colComp,
				selection,
				new SampleColumnLayout());

		SampleDataDefaultViewFactory.setRenderersForWells(wellsTableView);

		subViews.add(wellsTableView);
		JScrollPane wellScrollPane = new JScrollPane(wellsTableView.getComponent());

		WellStamp stamp = WellStamp.get();

		// The plate pattern draws wells with the stamp at the positions from the layout, over the
		// same wells list and selection as the table.
		Pattern sampleStamp =
				new Pattern<Well>(
						layoutRef,
						stamp,
						wells,
						selection);

		subViews.add(sampleStamp);
		sampleStamp.enableTooltips();

		// The pattern column takes its preferred width, then comes a 7dlu gap, then the colour key
		// column, which grows from 50dlu.
		FormLayout centerLayout = new FormLayout(
				"pref, 7dlu, fill:50dlu:grow" ,
				"fill:pref:grow");

		DefaultFormBuilder templateBuilder = new DefaultFormBuilder(centerLayout);
		CellConstraints cc = new CellConstraints();

		templateBuilder.add(sampleStamp.getComponent(), cc.xy(1, 1));

		Component colorKey = WellStamp.makeTargetKey();
		templateBuilder.add(colorKey, cc.xy(3, 1));

		JPanel panel = templateBuilder.getPanel();

		// Two cards show the same wells: as a list and as a plate.
		List<CardComponent> wellCards = new ArrayList<CardComponent>();
		wellCards.add(new CardComponent(wellScrollPane, Messages.
				getString("FusionExperimentRunViewFactory.wells_as_list")));
		wellCards.add(new CardComponent(panel, Messages.
				getString("FusionExperimentRunViewFactory.wells_as_plate")));

		CardsBuilderComponent wellViewWell = CardsBuilder.build(wellCards);

		final Reference<Acquisitions> acqs = PathPropBuilder
				.fromRef(Acquisitions.class, model)
				.via(Experiment.toRun)
				.toRef(Run.toAcquisitions);

		// A single editable flag, starting true, shared by both graphs.
		Prop<Boolean> backgroundOffset = Props.editable("backgroundOffset", true);

		// The two graphs differ only in the sixth argument: false for the card labelled intensity
		// versus acquisition, true for the card labelled intensity versus time.
		JView intensityViewAcquisition = AcquisitionsGraphViewFactory.makeView(
				acqs.value(), selection, channels, channelIndices, wells.value(), false, profile, backgroundOffset,
				layoutRef.value(), wellCount, runIsRunning);
		subViews.add(intensityViewAcquisition);


		JView intensityViewTime = AcquisitionsGraphViewFactory.makeView(
				acqs.value(), selection, channels, channelIndices, wells.value(), true, profile, backgroundOffset,
				layoutRef.value(), wellCount, runIsRunning);
		subViews.add(intensityViewTime);

		// The time card is added before the acquisition card.
		List<CardComponent> samGraphCards = new ArrayList<CardComponent>();
		samGraphCards.add(new CardComponent(
				smallBorder(intensityViewTime.getComponent()), Messages.
				getString("FusionExperimentRunViewFactory.intensity_vs_time")));
		samGraphCards.add(new CardComponent(
				smallBorder(intensityViewAcquisition.getComponent()), Messages.
				getString("FusionExperimentRunViewFactory.intensity_vs_acquisition")));

		CardsBuilderComponent samGraphViews = CardsBuilder.build(samGraphCards, null, null, 0);

		// Top area: two equally growing columns of at least 100dlu, for temperatures and
		// intensity.
		FormLayout topLayout = new FormLayout(
				"fill:100dlu:grow, 7dlu, fill:100dlu:grow" ,
				"fill:pref:grow");

		DefaultFormBuilder topBuilder = new DefaultFormBuilder(topLayout);

		JPanel graphPanel = ViewUtils.groupPane(Messages.
				getString("FusionExperimentRunViewFactory.temperature_data"),
				smallBorder(temperaturesView.getComponent()), 0);
		topBuilder.add(graphPanel, cc.xy(1, 1));

		CardsBuilderComponent samSelect = samGraphViews;
		topBuilder.add(samSelect, cc.xy(3, 1));

		ViewUtils.outerise(topBuilder.getPanel());

		// Bottom area: a fixed 200-pixel column for channels, a gap, then the growing wells
		// column.
		FormLayout bottomLayout = new FormLayout(
				"200px, 7dlu, fill:100dlu:grow" ,
				"fill:50dlu:grow");

		DefaultFormBuilder bottomBuilder = new DefaultFormBuilder(bottomLayout);

		JPanel checkboxPanel = new JPanel(new BorderLayout());
		// The channel checkboxes are built and shown only when the setting lets real channels
		// appear in the data tab.
		if(PCR.settings().displayRealChannelsInDataTab()) {
			BooleanPropCheckboxEditor physicalChannelEditor =
					BooleanPropCheckboxEditor.create(showPhysicalChannels, Props.create("showPhysicalChannelsName", Messages.
							getString("FusionExperimentRunViewFactory.real_channels")));
	
			BooleanPropCheckboxEditor dyeChannelEditor =
					BooleanPropCheckboxEditor.create(showDyeChannels, Props.create("showDyeChannelsName", Messages.
							getString("FusionExperimentRunViewFactory.dye_channels")));
	
			//views for the listeners
			subViews.add(physicalChannelEditor);
			subViews.add(dyeChannelEditor);
	
			// checkboxes for real/dye channels
			JPanel checkboxButtonPanel = new JPanel(new GridLayout(2,1));
			checkboxButtonPanel.add(physicalChannelEditor.getComponent());
			checkboxButtonPanel.add(dyeChannelEditor.getComponent());
			checkboxPanel.add(checkboxButtonPanel, BorderLayout.NORTH);
		}
		// The channel table goes in the centre, so it takes whatever height the checkboxes and the
		// button leave free.
		checkboxPanel.add(scrollPane, BorderLayout.CENTER);

		// export dye channels button
		final JButton exportBtn = new JButton(Messages.
				getString("FusionExperimentRunViewFactory.export_dye_channels"));
		checkboxPanel.add(exportBtn, BorderLayout.SOUTH);
		// Export flow: the user picks a CSV target, confirms any overwrite, and then cycle and
		// melt data for each dye are calculated and written as tab-separated rows.
		exportBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser saveDialog = new JFileChooser();
				// The chooser starts in the directory tracked under the general export and import
				// key and offers only the CSV filter.
				saveDialog.setCurrentDirectory(
					PCR.getPathTracking().getDirectory("general export and import"));
				saveDialog.addChoosableFileFilter(new FileTypeFilter(FileTypes.csv()));
				saveDialog.setAcceptAllFileFilterUsed(false);
				int result = saveDialog.showSaveDialog(null);
				if (result == JFileChooser.APPROVE_OPTION) {
					// The chosen file goes through the CSV type's enforceNaming before the
					// existence check, so the overwrite question concerns the file that is
					// actually written.
					File targetFile = FileTypes.csv().enforceNaming(saveDialog.getSelectedFile());
					if (targetFile.exists()) {
						int res = JOptionPane.showConfirmDialog(
							null,
							Messages.
							getString("FusionExperimentRunViewFactory.query_overwrite_existing_file"),
							Messages.
							getString("FusionExperimentRunViewFactory.file_exists"),
							JOptionPane.YES_NO_OPTION);
						// Only an explicit yes allows the write; closing the dialog stops it.
						if (res != JOptionPane.YES_OPTION) {
							return;
						}
					}
					// calculate fills these maps with the real well index of each exported series,
					// for each dye.
					Map<Dye, List<Integer>> cycleWellIndices = new HashMap<Dye, List<Integer>>();
					Map<Dye, List<Integer>> meltWellIndices = new HashMap<Dye, List<Integer>>();
					// Cycle data uses the running acquisition index as X. Melt data uses the
					// measured temperature.
					Map<Dye, List<List<Vec>>> cycleDataToExport = calculate(acquisitions.get(), dyeChannels.get(), wells.value().get(), profile.get(), XAxisEnum.ACQUISITION_INDEX, PhaseType.CYCLE, cycleWellIndices);
					Map<Dye, List<List<Vec>>> meltDataToExport = calculate(acquisitions.get(), dyeChannels.get(), wells.value().get(), profile.get(), XAxisEnum.TEMPERATURE, PhaseType.MELT, meltWellIndices);
					Writer wellOutputStream = null;
					try {
						// OutputStreamWriter without a charset uses the platform default encoding.
						wellOutputStream = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(targetFile)));
						// One header row, then one row per point: dye name, phase, well index, X
						// and Y, separated by tabs.
						wellOutputStream.write("Dye\tPhase\tWell index\tX\tY\n");
						for(Map.Entry<Dye, List<List<Vec>>> entry : cycleDataToExport.entrySet()) {
							// calculate skips wells with fewer than two points, so the real well
							// index of each kept series is written, not its position.
							int wellIndex = 0;
							for(List<Vec> points : entry.getValue()) {
								for(Vec point : points) {
									// The well index comes from the parallel list. For example,
									// cycleWellIndices [0, 2] for a dye means its second series is
									// written as well 2.
									wellOutputStream.write(entry.getKey().name().get() + "\tCYCLE\t" + cycleWellIndices.get(entry.getKey()).get(wellIndex) + "\t" + point.x() + "\t" + point.y() + "\n");
								}
								wellIndex++;
							}
						}
						// All melt rows follow all cycle rows. Within each block, rows appear in
						// the iteration order of the HashMap.
						for(Map.Entry<Dye, List<List<Vec>>> entry : meltDataToExport.entrySet()) {
							int wellIndex = 0;
							for(List<Vec> points : entry.getValue()) {
								for(Vec point : points) {
									wellOutputStream.write(entry.getKey().name().get() + "\tMELT\t" + meltWellIndices.get(entry.getKey()).get(wellIndex) + "\t" + point.x() + "\t" + point.y() + "\n");
								}
								wellIndex++;
							}
						}
					} catch (IOException e1) {
						// A write failure is printed to the error stream, and the dialog closes
						// without a message to the user.
						e1.printStackTrace();
					} finally {
						try {
							// Any exception from close is ignored, including the one thrown when
							// the writer was never created.
							wellOutputStream.close();
				        } catch (Exception e2) { 
				        	
				        }
					}
				}
			}
		});

		bottomBuilder.add(ViewUtils.groupPane(
				Messages.											
				getString("FusionExperimentRunViewFactory.selected_channels"), checkboxPanel), cc.xy(1, 1));
		bottomBuilder.add(wellViewWell, cc.xy(3, 1));

		JPanel bottom = bottomBuilder.getPanel();

		ViewUtils.outerise(bottom);

		// The temperature panel, the intensity cards and the bottom panel become the three panes
		// of the returned component.
		JSplitPane split = ViewUtils.make3Panes(
				graphPanel, samSelect, bottom, PCR.splitPanesEnabled(), 0.5, 0.4);
		// The composite receives every collected sub-view together with the split pane as its
		// component.
		return new FusionDataView(subViews, split, false);
	}

	/**
	 * Thin subclass that passes its arguments straight to CompositeView.
	 */
	static class FusionDataView extends
	CompositeView<JComponent> {
		public FusionDataView (List<View> subViews, JComponent component, boolean notableByDefault) {
			super(subViews, component, notableByDefault);
		}
	}

	/** Layout for well table */
	private static class SampleColumnLayout implements ColumnLayout {
		@Override
		public Iterable<ColumnInfo> layout(TableModel tableModel) {
			// Applies only to the joined wells model with exactly 5 columns. Any other count gives
			// an empty layout.
			if (tableModel.getColumnCount() != 5) {
				return new LinkedList<ColumnInfo>();
			}
			LinkedList<ColumnInfo> info = new LinkedList<ColumnInfo>();
			info.add(new ColumnInfoDefault(0, 60, 60, 60));
			// Column 1 gets an entry only when the index column setting is on.
			if (PCR.showIndexColumn()) {
				info.add(new ColumnInfoDefault(1, 40, 40, 60));
			}
			// flag Column
			info.add(new ColumnInfoDefault(2, 45,
					new TextAreaCellEditor(Messages.										
							getString("FusionExperimentRunViewFactory.edit_well_notes")),
							new IconAndHTMLCellRenderer(NotableRenderer.get(false))));
			// Column 2 is the flag column; it uses a notes editor and an icon renderer. Column 3
			// can stretch from 0 to 10000.
			info.add(new ColumnInfoDefault(3, 100, 0, 10000));
			info.add(new ColumnInfoDefault(4, 80, 80, 60));
			return info;
		}
	}

	/*
	 * Selection of sub-run indices, backed by the selected wells of each sub-run
	 */
	static class TemperatureGraphSelectionSet extends BeanDefault
	implements SelectionSet<Integer> {
		/** Reference to the property containing the selected wells */
		private final Prop<HierarchySelectionSet<String>> indicesProp;
		/**
		 * The experiment whose run's sub-runs define the mapping. Sub-run k covers the well
		 * indices from the sum of the well counts of sub-runs 0 to k-1, up to but not including
		 * that sum plus its own count. For example, sub-runs with 96 and 48 wells cover wells 0–95
		 * and 96–143.
		 */
		final Reference<? extends Experiment> model;

		public TemperatureGraphSelectionSet(
				Prop<HierarchySelectionSet<String>> indices,
				Reference<? extends Experiment> model) {
			// The shared well selection is registered as a property of this bean, and indicesProp
			// holds the registered property.
			indicesProp = this.addProp(indices);
			this.model = model;
		}

		@Override
		public int size() {
			// Counts the sub-runs that have at least one selected well. The inner loop stops at
			// the first selected well it finds. Anything other than a fusion run gives 0.
			int size = 0;
			Props.acquire();
			try {
				int cumulative = 0;
				if (model != null && model.value() != null && model.value().get() != null
						&& model.value().get().run() != null && model.value().get().run().get() != null) {
					Run run = model.value().get().run().get();
					if (run instanceof FusionRunDefault) {
						for (Run subRun : ((FusionRunDefault) run).runs().get()) {
							int wellCount = subRun.summary().get().wellCount().get();
							for(int i = 0; i<wellCount; i++) {
								if(indicesProp.get().contains(cumulative+i)) {
									size++;
									break;
								}
							}
							cumulative += wellCount;
						}
					}
				}
			} finally {
				Props.release();
			}
			return size;
		}

		@Override
		public boolean isEmpty() {
			return size()==0;
		}

		@Override
		public boolean contains(Object o) {
			// Only Integer run indices can be contained.
			if(!(o instanceof Integer)) {
				return false;
			}
			boolean contained = false;
			Props.acquire();
			try {
				int cumulative = 0;
				if (model != null && model.value() != null && model.value().get() != null
						&& model.value().get().run() != null && model.value().get().run().get() != null) {
					Run run = model.value().get().run().get();
					if (run instanceof FusionRunDefault) {
						int runIndex = 0;
						for (Run subRun : ((FusionRunDefault) run).runs().get()) {
							int wellCount = subRun.summary().get().wellCount().get();
							// runIndex is boxed to Integer, so only an Integer equal to it
							// matches. An index past the last sub-run gives false.
							if(o.equals(runIndex)) {
								for(int i = 0; i<wellCount; i++) {
									if(indicesProp.get().contains(cumulative+i)) {
										contained = true;
										break;
									}
								}
								break;
							}
							cumulative += wellCount;
							runIndex++;
						}
					}
				}
			} finally {
				Props.release();
			}
			return contained;
		}

		@Override
		public Iterator<Integer> iterator() {
			return this.selectionIterable().iterator();
		}

		@Override
		public Object[] toArray() {
			throw new UnsupportedOperationException();
		}

		@Override
		public <T> T[] toArray(T[] a) {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean add(Integer e) {
			// Selects every well of the given sub-run in the shared well selection. For example,
			// with 96- and 48-well sub-runs, add(1) selects wells 96 to 143. The result is
			// whatever addAll on the well selection reports.
			boolean selected = false;
			Props.acquire();
			try {
				int cumulative = 0;
				if (model != null && model.value() != null && model.value().get() != null
						&& model.value().get().run() != null && model.value().get().run().get() != null) {
					Run run = model.value().get().run().get();
					if (run instanceof FusionRunDefault) {
						int runIndex = 0;
						for (Run subRun : ((FusionRunDefault) run).runs().get()) {
							int wellCount = subRun.summary().get().wellCount().get();
							if(e.equals(runIndex)) {
								Set<Integer> wellIndices = new TreeSet<Integer>();
								for(int i = 0; i<wellCount; i++) {
									wellIndices.add(cumulative+i);
								}
								selected = indicesProp.get().addAll(wellIndices);
								break;
							}
							cumulative += wellCount;
							runIndex++;
						}
					}
				}
			} finally {
				Props.release();
			}
			return selected;
		}

		@Override
		public boolean remove(Object o) {
			// Deselects the whole well range of the sub-run. It returns true whenever the sub-run
			// exists, even if none of its wells were selected.
			boolean changed = false;
			Props.acquire();
			try {
				int cumulative = 0;
				if (model != null && model.value() != null && model.value().get() != null
						&& model.value().get().run() != null && model.value().get().run().get() != null) {
					Run run = model.value().get().run().get();
					if (run instanceof FusionRunDefault) {
						int runIndex = 0;
						for (Run subRun : ((FusionRunDefault) run).runs().get()) {
							int wellCount = subRun.summary().get().wellCount().get();
							if(o.equals(runIndex)) {
								Set<Integer> wellIndices = new TreeSet<Integer>();
								for(int i = 0; i<wellCount; i++) {
									wellIndices.add(cumulative+i);
								}
								indicesProp.get().removeAll(wellIndices);
								changed = true;
								break;
							}
							cumulative += wellCount;
							runIndex++;
						}
					}
				}
			} finally {
				Props.release();
			}
			return changed;
		}

		@Override
		public boolean containsAll(Collection<?> c) {
			// Calls contains for every element, without stopping early. An empty collection gives
			// true.
			boolean result = true;
			for (Object o : c) {
				result &= contains(o);
			}
			return result;
		}

		@Override
		public boolean addAll(Collection<? extends Integer> coll) {
			// Holds the Props lock across all the adds, and each add also acquires it while it
			// runs.
			Props.acquire();
			boolean changed = false;
			try {
				for (Integer e : coll) {
					changed |= add(e);
				}
			} finally {
				Props.release();
			}
			return changed;
		}

		@Override
		public boolean retainAll(Collection<?> c) {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean removeAll(Collection<?> c) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void clear() {
			// Empties the entire shared well selection, which also clears the wells table and the
			// plate pattern.
			indicesProp.get().clear();
		}

		@Override
		public void replace(Iterable<Integer> newSelection) {
			// Under one lock, clears the well selection and then selects the wells of each given
			// sub-run. Unknown run indices add nothing.
			Props.acquire();
			try {
				// Clear first, then add each
				clear();
				for(Integer e : newSelection) {
					add(e);
				}
			} finally {
				Props.release();
			}
		}

		@Override
		public boolean isSelectable(Integer object) {
			// Accepts any non-negative index, without checking it against the number of sub-runs.
			return object >= 0;
		}

		@Override
		public SelectionSet<Integer> makeNewEmptySet() {
			// The new set is a plain integer set and is not linked to the well selection.
			return new IntegerSelectionSet();
		}

		@Override
		public void selectionAdd(Integer selectTarget,
				NavigableSet<Integer> potentialSelection) {
			// The potential selection is ignored. These selection methods delegate to the Set
			// methods above.
			add(selectTarget);
		}

		@Override
		public void selectionAddAll(SelectionSet<Integer> selectTargets,
				NavigableSet<Integer> potentialSelection) {
			addAll(selectTargets);
		}

		@Override
		public void selectionReplace(SelectionSet<Integer> selectTargets,
				NavigableSet<Integer> potentialSelection) {
			replace(selectTargets);
		}

		@Override
		public void selectionClear() {
			clear();
		}

		@Override
		public boolean selectionContains(Integer object) {
			return contains(object);
		}

		@Override
		public Iterable<Integer> selectionIterable() {
			// Gives the indices of sub-runs with at least one selected well, in ascending order.
			// It is a list built at call time, so later selection changes do not show in it.
			List<Integer> selection = new LinkedList<Integer>();
			Props.acquire();
			try {
				int cumulative = 0;
				int selectedRunIndex = 0;
				if (model != null && model.value() != null && model.value().get() != null
						&& model.value().get().run() != null && model.value().get().run().get() != null) {
					Run run = model.value().get().run().get();
					if (run instanceof FusionRunDefault) {
						for (Run subRun : ((FusionRunDefault) run).runs().get()) {
							int wellCount = subRun.summary().get().wellCount().get();
							for(int i = 0; i<wellCount; i++) {
								if(indicesProp.get().contains(cumulative+i)) {
									selection.add(selectedRunIndex);
									break;
								}
							}
							cumulative += wellCount;
							selectedRunIndex++;
						}
					}
				}
			} finally {
				Props.release();
			}
			return selection;
		}

		@Override
		public Iterable<Integer> getMatchesFromSet(Integer selectTarget,
				NavigableSet<Integer> potentialSelection) {
			// Returns the target alone if the potential selection holds it, otherwise nothing.
			List<Integer> matches = new LinkedList<Integer>();
			if(potentialSelection.contains(selectTarget)) {
				matches.add(selectTarget);
			}
			return matches;
		}
	}

	/**
	 * Choice of X value in calculate. The export uses ACQUISITION_INDEX for cycle data and
	 * TEMPERATURE for melt data.
	 */
	enum XAxisEnum {
		TIME, TEMPERATURE, TEMPERATURE_SETPOINT, ACQUISITION_INDEX
	}

	/**
	 * Builds, for each dye, one list of (x, level) points per well for phases of the desired type.
	 * The x value is chosen by xAxisValues. Returns an empty map if any input is null; a dye with
	 * no well holding two or more points has no key. wellIndices is filled with the well index of
	 * each returned list, for each dye.
	 */
	public static Map<Dye, List<List<Vec>>> calculate(Acquisitions ownerAcquisitions, CList<Dye> dyes, CList<Well> wells, Profile profile, XAxisEnum xAxisValues, PhaseType desiredPhase, Map<Dye, List<Integer>> wellIndices) {
		Map<Dye, List<List<Vec>>> ret = new HashMap<Dye, List<List<Vec>>>();
		// Missing inputs give an empty map, and wellIndices is then left untouched.
		if (dyes == null || wells == null || ownerAcquisitions == null || profile == null)
			return ret;

		int count = wells.size();

		// The phases are copied into a new list, and that list drives both passes for every well.
		List<Phase> freePhases = new ArrayList<Phase>(profile.phases().get());

		for (Dye dye : dyes) {
			for (int i = 0; i < count; i++) {
				Color tempColor = Color.black;
				Sample cSample = wells.get(i).sample().get();
				if (cSample != null) {
					tempColor = cSample.color().get();
				}
				// One entry per phase, parallel to freePhases, so entry p belongs to phase p.
				// Phases of other types get an empty list and yield no points.
				List<List<AcquisitionIndex>> allIndices = new ArrayList<List<AcquisitionIndex>>();

				Props.acquire();
				try {
					int phaseIndex = 0;
					for (Phase ph : freePhases) {
						if (!ph.phaseType().equals(desiredPhase)) {
							allIndices.add(new ArrayList<AcquisitionIndex>());
						} else {
							List<AcquisitionIndex> oneSetOfIndices = new ArrayList<AcquisitionIndex>();
							List<Vec> contents = new ArrayList<Vec>();

							int stageIndex = 0;
							for (Stage stage : ph.stages().get()) {
								// Each stage adds a RAMP index and then a HOLD index, so within a
								// stage the ramp acquisitions come before the hold acquisitions.
								AcquisitionIndex cycleIndex_Ramp = new AcquisitionIndex(i, phaseIndex, stageIndex, StageState.RAMP);
								AcquisitionIndex cycleIndex_Hold = new AcquisitionIndex(i, phaseIndex, stageIndex, StageState.HOLD);
								oneSetOfIndices.add(cycleIndex_Ramp);
								oneSetOfIndices.add(cycleIndex_Hold);

								if (stage.annotations().get().containsKey("CYCLING_ACQUISITION")) {

									Set<Dye> dyesAssigned = null;
									Iterator<Acquisition> it = null;
									if (dye instanceof Dye) {
										dyesAssigned = wells.get(i).dyeToAssignments().get().keySet();
										if (dyesAssigned.contains(dye))
											it = ownerAcquisitions.contents(dye, dyesAssigned, cycleIndex_Hold).iterator();
									} else {
										it = ownerAcquisitions.channelContents(dye, cycleIndex_Hold).iterator();
									}


									if (it != null && it.hasNext()) {
										Acquisition endAcquisition = it.next();
										contents.add(Vecs.vec(endAcquisition.getLevel()));
									}
								}

								stageIndex++;
							}
							allIndices.add(oneSetOfIndices);
						}
						phaseIndex++;
					}

				}
				finally {
					Props.release();
				}

				// Starts at 1 for each dye and well pair and keeps counting across phases. For
				// example, 3 points in the first matching phase get X values 1 to 3, and the next
				// matching phase continues at 4.
				int acquisitionIndex = 1;
				for (int p = 0; p < freePhases.size(); p++) {
					List<Vec> points = new LinkedList<Vec>();
					List<AcquisitionIndex> currentPhasesIndices = allIndices.get(p);
					double oldTemp = 0;
					for (AcquisitionIndex index : currentPhasesIndices) {
						Iterable<Acquisition> it = null;
						if (dye instanceof Dye) {
							// Acquisitions are read only when the dye is assigned to this well.
							// Otherwise the index is skipped.
							Set<Dye> dyesAssigned = wells.get(i).dyeToAssignments().get().keySet();
							if (dyesAssigned.contains(dye))
								it = ownerAcquisitions.contents(dye, dyesAssigned, index);
						} else {
							it = ownerAcquisitions.channelContents(dye, index);
						}
						if (it == null)
							continue;

						for (Acquisition acquisition : it) {
							double fi;
							Vec newVec = null;
							switch (xAxisValues) {
							case ACQUISITION_INDEX:
								fi = acquisitionIndex;
								// The acquisition index is used as an integer X. TIME, TEMPERATURE
								// and TEMPERATURE_SETPOINT use the acquisition's double value.
								newVec = Vecs.vec((int)fi, acquisition.getLevel());
								break;
							case TIME:
								fi = acquisition.getTime();
								newVec = Vecs.vec(fi, acquisition.getLevel());
								break;

							case TEMPERATURE:
								fi = acquisition.getTemperature();
								oldTemp = fi;
								newVec = Vecs.vec(fi, acquisition.getLevel());
								break;

							case TEMPERATURE_SETPOINT:
								fi = acquisition.getSetpoint();
								newVec = Vecs.vec(fi, acquisition.getLevel());
								break;

							default:
								fi = acquisitionIndex;
								newVec = Vecs.vec((int)fi, acquisition.getLevel());
								break;

							}
							points.add(newVec);
							acquisitionIndex++;
						}
					}
					// A series is kept only with at least two points, so a single acquisition
					// never shows up as a curve. Wells with no curve add no entry, so a list's
					// position is not the well index; wellIndices holds that.
					if(points.size() > 1) {
						// Both maps gain an entry for the dye together, and each kept series adds
						// exactly one well index. As a result the two lists for a dye always have
						// the same length, which the export relies on. A well with two matching
						// phases appears twice.
						if(!ret.containsKey(dye)) {
							ret.put(dye, new LinkedList<List<Vec>>());
							wellIndices.put(dye, new ArrayList<Integer>());
						}
						ret.get(dye).add(points);
						wellIndices.get(dye).add(i);
					}
				}
			}

		}
		return ret;
	}
}

package com.norratro.pcr;

import com.norratro.pattern.Layout;
import com.norratro.pattern.Position;
import com.norratro.pcr.acquisition.AcquisitionMode;
import com.norratro.pcr.acquisition.AcquisitionQuality;
import com.norratro.pcr.acquisition.DyeBrightness;
import com.norratro.pcr.acquisition.impl.AcquisitionsDefault;
import com.norratro.pcr.acquisition.impl.AcquisitionsDefaultIO;
import com.norratro.pcr.analysis.Analysis;
import com.norratro.pcr.analysis.AnalysisCompatibility;
import com.norratro.pcr.analysis.AnalysisExclusion;
import com.norratro.pcr.analysis.AnalysisExclusionDefault;
import com.norratro.pcr.analysis.AnalysisExclusionList;
import com.norratro.pcr.analysis.AnalysisReferenceSelection;
import com.norratro.pcr.analysis.AnalysisSelectionList;
import com.norratro.pcr.analysis.AnalysisSettingsFactory;
import com.norratro.pcr.analysis.CurveCorrectionMode;
import com.norratro.pcr.analysis.IntensityThreshold;
import com.norratro.pcr.config.AutoSaveDialog;
import com.norratro.pcr.config.GeneralConfig;
import com.norratro.pcr.config.impl.GeneralConfigDefault;
import com.norratro.pcr.device.impl.DeviceSummaryDefault;
import com.norratro.pcr.device.impl.DeviceSummaryExtended;
import com.norratro.pcr.device.impl.DeviceSummaryFHA;
import com.norratro.pcr.device.run.Run;
import com.norratro.pcr.device.run.RunState;
import com.norratro.pcr.device.run.RunStateException;
import com.norratro.pcr.driver.Driver;
import com.norratro.pcr.driver.Drivers;
import com.norratro.pcr.driver.DriversDefault;
import com.norratro.pcr.dye.Dye;
import com.norratro.pcr.dye.DyeCalSpec;
import com.norratro.pcr.dye.DyeInstrumentType;
import com.norratro.pcr.dye.DyeScope;
import com.norratro.pcr.dye.DyeSource;
import com.norratro.pcr.dye.impl.DyeDefault;
import com.norratro.pcr.experiment.Experiment;
import com.norratro.pcr.experiment.impl.ExperimentDefault;
import com.norratro.pcr.notification.impl.AbortNotification;
import com.norratro.pcr.notification.impl.ConnectionNotification;
import com.norratro.pcr.notification.impl.ErrorNotification;
import com.norratro.pcr.notification.impl.FirmWareNotification;
import com.norratro.pcr.notification.impl.NotificationDefault;
import com.norratro.pcr.notification.impl.NotificationsDefault;
import com.norratro.pcr.notification.impl.PreheatingTemperatureNotification;
import com.norratro.pcr.notification.impl.SessionEndedNotification;
import com.norratro.pcr.notification.impl.StageStartedNotification;
import com.norratro.pcr.notification.impl.TemperatureNotification;
import com.norratro.pcr.profile.Phase;
import com.norratro.pcr.profile.StageState;
import com.norratro.pcr.profile.ThermalStage;
import com.norratro.pcr.profile.cycling.impl.CyclingPlateAcquisitionMode;
import com.norratro.pcr.profile.cycling.impl.CyclingPlatePhase;
import com.norratro.pcr.profile.cycling.impl.CyclingPlateSegment;
import com.norratro.pcr.profile.impl.CyclingPhase;
import com.norratro.pcr.profile.impl.HoldPhase;
import com.norratro.pcr.profile.impl.IsothermalPhase;
import com.norratro.pcr.profile.impl.LidOpenPhase;
import com.norratro.pcr.profile.impl.MeltPhase;
import com.norratro.pcr.profile.impl.ProfileDefault;
import com.norratro.pcr.profile.impl.RepeatedStagePhase;
import com.norratro.pcr.profile.impl.SteppingMeltPhase;
import com.norratro.pcr.profile.impl.ThermalStageA;
import com.norratro.pcr.profile.impl.ThermalStageDefault;
import com.norratro.pcr.profile.impl.ThermalStageUnlimited;
import com.norratro.pcr.profile.touchdown.impl.TouchdownPhase;
import com.norratro.pcr.project.Project;
import com.norratro.pcr.project.impl.ProjectDefault;
import com.norratro.pcr.project.report.CQTableAsPlateRenderer;
import com.norratro.pcr.project.report.ReportItemID;
import com.norratro.pcr.project.report.ReportItemSettings;
import com.norratro.pcr.project.report.ReportSettings;
import com.norratro.pcr.project.report.ReportView;
import com.norratro.pcr.project.report.ReportViewDefault;
import com.norratro.pcr.rdml.RDMLProjectSaver;
import com.norratro.pcr.rdml.ZipProjectSaver;
import com.norratro.pcr.temperature.SteinhartParameters;
import com.norratro.pcr.temperature.impl.TemperaturesDefault;
import com.norratro.pcr.temperature.impl.TemperaturesDefaultIO;
import com.norratro.pcr.view.FlexibleViewBuilder;
import com.norratro.pcr.view.profile.CyclingPhaseViewFactory;
import com.norratro.pcr.view.profile.CyclingPlatePhaseViewFactory;
import com.norratro.pcr.view.profile.HoldPhaseViewFactory;
import com.norratro.pcr.view.profile.IsothermalPhaseViewFactory;
import com.norratro.pcr.view.profile.LidOpenPhaseViewFactory;
import com.norratro.pcr.view.profile.MeltPhaseViewFactory;
import com.norratro.pcr.view.profile.PhaseRenderer;
import com.norratro.pcr.view.profile.ProfileDefaultViewFactory;
import com.norratro.pcr.view.profile.RepeatedStagePhaseViewFactory;
import com.norratro.pcr.view.profile.touchdown.TouchdownPhaseViewFactory;
import com.norratro.pcr.view.project.ProjectDefaultSummaryViewFactory;
import com.norratro.pcr.view.sample.SampleDataViewSourceSource;
import com.norratro.pcr.view.wells.SampleDataDefaultViewFactory;
import com.norratro.pcr.view.wells.TextIcon;
import com.norratro.pcr.wells.CqAndTmTAControl;
import com.norratro.pcr.wells.ExternalCopyNumberControl;
import com.norratro.pcr.wells.ExternalNegativeControl;
import com.norratro.pcr.wells.ExternalPositiveControl;
import com.norratro.pcr.wells.ExtractionControl;
import com.norratro.pcr.wells.InternalCopyNumberControl;
import com.norratro.pcr.wells.PCRTarget;
import com.norratro.pcr.wells.PositiveInternalControl;
import com.norratro.pcr.wells.Sample;
import com.norratro.pcr.wells.SampleData;
import com.norratro.pcr.wells.SampleDataDefault;
import com.norratro.pcr.wells.TAControlPeak;
import com.norratro.pcr.wells.TargetAssignment;
import com.norratro.pcr.wells.TargetType;
import com.norratro.pcr.wells.Well;
import com.norratro.pcr.workspace.Workspace;
import com.norratro.pcr.workspace.impl.WorkspaceDefault;
import com.norratro.plugin.Plugin;
import com.norratro.plugin.WorkspaceRegistryDefault;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.tornetro.bean.Bean;
import org.tornetro.calculation.Calculation;
import org.tornetro.collection.CCollection;
import org.tornetro.collection.CList;
import org.tornetro.collection.CMap;
import org.tornetro.collection.impl.CListDefault;
import org.tornetro.collection.impl.CSetDefault;
import org.tornetro.concurrency.impl.DaemonThreadFactory;
import org.tornetro.graph.category.CategoryGraphActions;
import org.tornetro.graph.category.CategoryGraphView;
import org.tornetro.graph.category.CategorySelect;
import org.tornetro.graph.category.CategorySource;
import org.tornetro.graph.category.CategoryStyle;
import org.tornetro.graph.scatter.ScatterGraphActions;
import org.tornetro.graph.scatter.ScatterGraphDataSource;
import org.tornetro.graph.scatter.ScatterGraphView;
import org.tornetro.graph.threshold.impl.AngleThresholdDefault;
import org.tornetro.graph.threshold.impl.CoordinateThresholdDefault;
import org.tornetro.graph.threshold.impl.HThresholdDefault;
import org.tornetro.graph.threshold.impl.RadiusThresholdDefault;
import org.tornetro.io.DataTransformAndFilter;
import org.tornetro.io.HasAssociatedFile;
import org.tornetro.io.IOSystem;
import org.tornetro.io.Versions;
import org.tornetro.io.filetypes.FileLoader;
import org.tornetro.io.filetypes.FileSaver;
import org.tornetro.io.filetypes.FileType;
import org.tornetro.io.filetypes.impl.FileTypeDefault;
import org.tornetro.io.filetypes.impl.IOFileSaver;
import org.tornetro.io.impl.VersionsDefault;
import org.tornetro.io.tables.TableExportHintsJoined;
import org.tornetro.io.tables.TableExportSaver;
import org.tornetro.io.tables.TableExportSaverPDF;
import org.tornetro.io.view.DefaultFileTypeSettingsPanel;
import org.tornetro.io.view.PathTracking;
import org.tornetro.io.view.SaveAsFromSourceAction;
import org.tornetro.name.PropName;
import org.tornetro.problem.Problem;
import org.tornetro.problem.impl.IgnorableProblem;
import org.tornetro.problem.impl.NumberProblem;
import org.tornetro.problem.impl.ProblemDefault;
import org.tornetro.properties.Prop;
import org.tornetro.properties.calculated.impl.BuildCalculation;
import org.tornetro.properties.calculated.impl.CalculatedProp;
import org.tornetro.properties.change.Immutable;
import org.tornetro.properties.list.impl.ListPropDefault;
import org.tornetro.properties.set.impl.SetPropEnforcedSelection;
import org.tornetro.reference.Reference;
import org.tornetro.reference.impl.ReferenceDefault;
import org.tornetro.system.Props;
import org.tornetro.transformer.Transformer;
import org.tornetro.ui.IconAndHTMLRenderer;
import org.tornetro.ui.IconFactory;
import org.tornetro.ui.impl.FormattedNumberCellRenderer;
import org.tornetro.ui.impl.IconAndHTMLCellRenderer;
import org.tornetro.ui.table.LocalizedCSVTabulatorTarget;
import org.tornetro.ui.table.TableExportTransferHandler;
import org.tornetro.ui.table.TableExporter;
import org.tornetro.ui.table.ValueExporter;
import org.tornetro.util.FileUtils;
import org.tornetro.util.GeneralUtils;
import org.tornetro.util.IconAndHTMLRendererDefault;
import org.tornetro.util.ListClassifier;
import org.tornetro.util.ListMultiSelectionSource;
import org.tornetro.util.ManualRange;
import org.tornetro.util.NoInstanceAvailableException;
import org.tornetro.util.Source;
import org.tornetro.util.TabbedListSelectionSource;
import org.tornetro.util.Target;
import org.tornetro.util.ViewUtils;
import org.tornetro.vector.Vecs;
import org.tornetro.vector.Vector;
import org.tornetro.view.JView;
import org.tornetro.view.JViewSource;
import org.tornetro.view.Views;
import org.tornetro.view.impl.DateTimeRenderer;
import org.tornetro.view.impl.FlexibleView;
import org.tornetro.view.info.Severity;
import org.tornetro.view.table.TableRowView;
import org.tornetro.view.table.TableRowViewListener;
import org.tornetro.view.table.columns.ColumnInfo;
import org.tornetro.view.table.columns.ColumnLayout;
import org.tornetro.view.table.columns.impl.ColumnInfoDefault;
import org.tornetro.view.table.impl.MultiSelectionListTableView;
import org.tornetro.view.table.impl.TableRowViewDirect;

/**
 * This class acts as a repository 'central' for the PCR side of Pecan.
 * 
 *  Other PCR system classes are all in the com.norratro.pcr 
 *  package and sub packages thereof.
 */
@SuppressWarnings("nls")
public class PCR {

	private static final Logger logger = GeneralUtils.logger(PCR.class);

	// ********************************************
	// HOUSE KEEPING and top level interface
	// ********************************************

	/**
	 * The size of the icon for the FusionDetail 
	 */
	public static final int RUN_FUSION_ICON_SIZE_LARGE = 64;
	
	/**
	 * The size of the icon for the Fusion icons small
	 */
	public static final int RUN_FUSION_ICON_SIZE_SMALL = 32;
	
	/**
	 * The colour used to show secondary temperature data
	 */
	public static final Color SECONDARY_TEMPERATURE_COLOR = Color.GRAY;

	/**
	 * The height of the phase row in the profile table
	 */
	public static final int PHASE_ROW_HEIGHT = 64;
	
	/**
	 * Colour used for temperature
	 */
	public static final Color TEMPERATURE_COLOR = Color.black;

	/**
	 * Colour used for set-point
	 */
	public static final Color SETPOINT_COLOR = Color.green.darker();

	/**
	 * Colour used for acquisition
	 */
	public static final Color ACQUISITION_COLOR = Color.orange;
	/**
	 * Height of the samples panel
	 */
	public static final String SAMPLES_HEIGHT = "fill:400px";

	/**
	 * Priorities of the analysis classes
	 */
	public static final int QUANTIFICATION_CLASS_PRIORITY = 1000;
	public static final int TM_CLASS_PRIORITY = 2000;
	public static final int ENDPOINT_CLASS_GENOTYPING_PRIORITY = 3000;
	public static final int HRM_CLASS_PRIORITY = 4000;
	public static final int SPECTROMETER_CLASS_PRIORITY = 5000;
	public static final int CALIBRATION_CLASS_PRIORITY = 10000;

	/**
	 * Priorities of the project file types
	 */
	public static final int PROJECT_FILE_PRIORITY = 0;
	public static final int PROJECT_AS_TEMPLATE_FILE_PRIORITY = 1;
	public static final int USB_PROJECT_FILE_PRIORITY = 2;

	/**
	 * Report views, by source class and then by view ID
	 */
	private static final Map<Class<?>, Map<String, ReportView<?>>> REPORTVIEWS;

	/**
	 * Dye channel counts for the instrument types
	 */
	public static final int REAL32_DYE_CHANNEL_COUNT = 121;
	public static final int PEANUT_DYE_CHANNEL_COUNT = 3;

	/**
	 * Fixed format with three decimal places, and a renderer using it
	 */
	public static final DecimalFormat threeDPFixedFormat = new DecimalFormat("0.000");
	public static final FormattedNumberCellRenderer threeDPFixedRenderer =
			new FormattedNumberCellRenderer(true, threeDPFixedFormat, true);

	/**
	 * Pool of 4 daemon threads to run analyses on
	 */
	private static final ExecutorService ANALYSIS_EXECUTOR_SERVICE =
			Executors.newFixedThreadPool(4, new DaemonThreadFactory(Executors.defaultThreadFactory(), 4));

	private static PCRSettings settings = new PCRSettings();

	private static boolean godModeEnabled = false;

	private static boolean pfExtensionsEnabled = false;

	private static boolean mpdfModeEnabled = false;

	private static boolean splitPanesEnabled = true;

	private static boolean showIndexColumn = false;

	public static final Source<ThermalStage> CYCLING_STAGE_SOURCE = ThermalStageUnlimited.STAGE_SOURCE;

	public static final Source<ThermalStage> NON_CYCLING_STAGE_SOURCE = ThermalStageUnlimited.STAGE_SOURCE;

	/**
	 * Single instance to track save paths
	 */
	private static PathTracking PATH_TRACKING;

	private static final IOSystem IO;
	
	/**
	 * Lookup for drivers
	 */
	private static Drivers DRIVERS = null;
	
	/**
	 * The {@link FileLoader} implementations registered by the plugins
	 */
	private static List<FileLoader<Iterable<Project>>> LOADERS;
	
	/**
	 * General config
	 */
	private static Prop<GeneralConfig> GENERAL_CONFIG = null;
	
	/**
	 * All the analyses available
	 */
	private static final List<AnalysisSettingsFactory> ANALYSES;
	
	/**
	 * List of available phases
	 */
	private static List<Phase> PHASES;
	
	/**
	 * List of plugins
	 */
	private static final List<Plugin> plugins;
	
	/**
	 * Directory in which app configurations and logs live
	 */
	private static final File configurationDirectory = new File(
			System.getProperty("user.home"), ".pecan");
	
	/**
	 * The string containing "Cq" string. This value is used in several places, hence made it constant.
	 */
	public static final String CQ_STRING = Messages.getString("PCR.cq");

	/**
	 * Value to be reported when Cq cannot be computed.
	 */
	public static final Double CQ_FOR_NEGATIVE = null;

	/**
	 * Default empty selection response for analysis well results
	 */
	public static final SetPropEnforcedSelection.EmptySelectionResponse DEFAULT_ANALYSIS_WELL_SELECTION =
		SetPropEnforcedSelection.EmptySelectionResponse.SELECT_ALL;
	
	/**
	 * Whether to use "infuriating" close, read from the system property
	 * com.norratro.pcr.PCR.infuriatingClose (true if not set)
	 */
	public static final boolean INFURIATING_CLOSE = defaultInfuriatingClose();
	
	/**
	 * A lock for plugin versions
	 */
	private static Object pluginVersionsLock = new Object();
	
	/**
	 * The plugin versions, lazily initialised
	 */
	private static Versions pluginVersions;
	
	static {
		
		// Load the plugins, and apply/load/init them
		
		// This is a list of the Analyses registered by the plugins
		ArrayList<AnalysisSettingsFactory> analyses = new ArrayList<AnalysisSettingsFactory>();

		// Initialise the views for running
		VIEWBUILDER = PCR.makeViews();

		// Initialise the views for project summary
		PROJECT_SUMMARY_VIEWBUILDER = PCR.makeProjectSummaryViews();

		// Initialise IO system
		IO = PCR.makeIOSystem();

		// Set up sample data sources
		SAMPLEDATASOURCESOURCES = PCR.makeSampleDataSourceSources();
		
		// Initialise a loader
		ServiceLoader<Plugin> serviceLoader =
				ServiceLoader.load(Plugin.class);
		
		logger.fine("Loading plugins:");
		LinkedList<Driver> driverList = new LinkedList<Driver>();
		LinkedList<Phase> phaseList = new LinkedList<Phase>();
		
		LOADERS = new LinkedList<FileLoader<Iterable<Project>>>();
		
		// Make sure the configuration directory exists
		if (!PCR.configurationDirectory.exists()) {
			PCR.configurationDirectory.mkdir();
		}
		
		// List of tables and graphs that can be exported as a part report
		REPORTVIEWS = new HashMap<Class<?>, Map<String, ReportView<?>>>();
		
		// The registry hands plugins the very same mutable lists (analyses, drivers, phases,
		// loaders); anything a plugin adds here is what the frozen copies further down contain.
		WorkspaceRegistryDefault reg =
				new WorkspaceRegistryDefault(
						1, PCR.IO, PCR.VIEWBUILDER, PCR.SAMPLEDATASOURCESOURCES, PCR.PROJECT_SUMMARY_VIEWBUILDER,
								analyses, driverList, phaseList, LOADERS, PCR.configurationDirectory);
		// Plugins are collected into a list on the first pass so that the later passes see the
		// same instances in the same order; iterating the ServiceLoader again would create fresh
		// instances.
		List<Plugin> pluginList = new LinkedList<Plugin>();
		// Pass 1: settings
		for (Plugin p : serviceLoader) {
			pluginList.add(p);
			logger.fine("\tApplied settings from plugin: " + p.name().get() + " (" + p.author().get() + ")");
			// Every plugin applies its settings before any plugin loads, so settings from all
			// plugins are in place when the first load pass runs.
			p.applySettings();
		}
		// Pass 2: load
		for (Plugin p : pluginList) {
			logger.fine("\tLoaded plugin: " + p.name().get() + " (" + p.author().get() + ")");
			// All plugins are loaded before any is initialised, so init code can rely on
			// registrations made by every other plugin's load.
			p.load(reg);
		}
		// Pass 3: init
		for (Plugin p : pluginList) {
			logger.fine("\tInitialised plugin: " + p.name().get() + " (" + p.author().get() + ")");
			p.init(reg);
		}
		
		// Keep the plugins in an unmodifiable list
		plugins = Collections.unmodifiableList(new ArrayList<Plugin>(pluginList));
		
		// Establish shutdown hook to unload plugins
		logger.fine("Loaded and initialised all plugins.");
		// The shutdown hook unloads plugins in the same order they were loaded; it reads the
		// unmodifiable list, so it sees exactly the plugins that completed all three passes.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				for (Plugin p : plugins) {
					logger.fine("\tUnloaded plugin: " + p.name().get() + " (" + p.author().get() + ")");
					p.unload();
				}
			}
		});
		
		// Close the analyses list
		Collections.sort(analyses, AnalysisSettingsFactory.COMPARATOR);
		ANALYSES = Collections.unmodifiableList(analyses);
		
		// Set the drivers
		DRIVERS = new DriversDefault(driverList);
		
		// Set the list of phases
		PHASES = Collections.unmodifiableList(phaseList);
		
		// Set the general config
		GENERAL_CONFIG = reg.generalConfig();
		
		// Set the path tracking
		PATH_TRACKING = reg.pathTracking();
		
		// Set the list of loaders
		LOADERS = Collections.unmodifiableList(
				new ArrayList<FileLoader<Iterable<Project>>>(LOADERS));
		
		// If no plugin supplied a general config, a default is created and path tracking is reset
		// too, even if a plugin did register one, so the two always come from the same source.
		if (GENERAL_CONFIG == null) {
			logger.severe("No GeneralConfig registered, using default");
			GENERAL_CONFIG = Props.create(GeneralConfig.class, "generalConfig", new GeneralConfigDefault());
			PATH_TRACKING = new PathTracking();
		}
 
	}
	
	/**
	 * Get the report view
	 * @param clazz Class of source
	 * @param id ID of view
	 * @return the view specified
	 */
	public static ReportView<?> getReportView(Class<?> clazz, String id) {
		// This call has no effect; lookup below uses only the exact class, so views registered for
		// a superclass are not found.
		clazz.getSuperclass();
		
		//Check if given class is registered to reportviews
		if(!REPORTVIEWS.containsKey(clazz))
			return null;
		
		//Check if given class has view with given ID
		if(!REPORTVIEWS.get(clazz).containsKey(id))
			return null;
		
		return REPORTVIEWS.get(clazz).get(id);
	}
	
	/**
	 * Get all the registered views for a certain class.
	 * @param c The class for which to get the views
	 * @return The map of IDs to report views
	 */
	public static Map<String, ReportView<?>> getReportViews(Class<?> c)
	{
		// Returns null rather than an empty map when nothing is registered for the class; callers
		// must check for null.
		if(!REPORTVIEWS.containsKey(c))
			return null;
		return Collections.unmodifiableMap(REPORTVIEWS.get(c));
	}
	
	/**
	 * Register report view
	 * 
	 * Note: Should only be called on the swing thread
	 * 
	 * @param clazz Class of source
	 * @param id ID of view
	 * @param view The view to register.
	 */
	public static void registerReportView(Class<?> clazz, String id, ReportView<?> view) {
		// This only prints a warning; registration still goes ahead off the Swing thread, and the
		// backing HashMap is not synchronised.
		if(!SwingUtilities.isEventDispatchThread()){
			System.out.println("PCR.registerReportView should be called from the Swing thread");
		}
		// Each class gets a TreeMap, so view IDs are kept in sorted order; registering an existing
		// ID replaces the earlier view.
		if(!REPORTVIEWS.containsKey(clazz))
			REPORTVIEWS.put(clazz, new TreeMap<String, ReportView<?>>());
		
		REPORTVIEWS.get(clazz).put(id, view);
	}

	/**
	 * Factory for Problem, takes into account whether ignoring problems is permitted
	 * 
	 * @param string short description of problem
	 * @param string2 long description of problem
	 * @param severi problem severity
	 * @param ignored property to store whether problem should be ignored
	 * @return the Problem
	 */
	public static Problem ignorableProblem(String string, String string2, Problem.ProblemSeverity severi, Prop<Boolean> ignored) {
		return ignorableProblem(string, string2, severi, ignored, Messages.getString("PCR.ignore_this"));
	}
	
	/**
	 * Factory for Problem, takes into account whether ignoring problems is permitted
	 * 
	 * @param string short description of problem
	 * @param string2 long description of problem
	 * @param severi problem severity
	 * @param ignored property to store whether problem should be ignored
	 * @param ignoreText text to show next to ignore checkbox
	 * @return the Problem
	 */
	public static Problem ignorableProblem(String string, String string2,
			Problem.ProblemSeverity severi, Prop<Boolean> ignored, String ignoreText) {
		// When ignoring is not permitted, the ignored property and ignore text are dropped and a
		// plain problem is returned.
		if (settings().canIgnoreProblem()) {
			return new IgnorableProblem(string, string2, severi, ignored, ignoreText);
		} else {
			return new ProblemDefault(string, string2, severi);
		}
	}

	/**
	 * Factory for Problem, takes into account whether number editing is permitted
	 * 
	 * @param string short description of problem
	 * @param string2 long description of problem
	 * @param severi problem severity
	 * @param value value to set when editing
	 * @param minimum minimum value
	 * @param maximum maximum value
	 * @return the Problem
	 */
	public static Problem numberProblem(String string, String string2,
			Problem.ProblemSeverity severi, Prop<? extends Number> value,
			Prop<? extends Number> minimum, Prop<? extends Number> maximum) {
		// When editing is not permitted, value and range are dropped and a plain, non-editable
		// problem is returned.
		if (settings().canEditNumberProblems()) {
			return new NumberProblem(string, string2, severi, value, minimum, maximum);
		} else {
			return new ProblemDefault(string, string2, severi);
		}
	}

	/**
	 * Factory for Problem, takes into account whether number editing is permitted
	 * 
	 * @param string short description of problem
	 * @param string2 long description of problem
	 * @param severi problem severity
	 * @param value value to set when editing
	 * @param minimum minimum value
	 * @param maximum maximum value
	 * @param hint hint to help user enter number
	 * @return the Problem
	 */
	public static Problem numberProblem(String string, String string2,
			Problem.ProblemSeverity severi, Prop<? extends Number> value,
			Prop<? extends Number> minimum, Prop<? extends Number> maximum,
			String hint) {
		// Same rule as the overload above; the hint is also dropped when editing is not permitted.
		if (settings().canEditNumberProblems()) {
			return new NumberProblem(string, string2, severi, value, minimum, maximum, hint);
		} else {
			return new ProblemDefault(string, string2, severi);
		}
	}
	
	// ------------------------------------------------------------------------
	// USEFUL CLASSES AND METHODS
	// ------------------------------------------------------------------------
	
	/**
	 * Get an {@link ExecutorService} to run analysis on
	 * @return The {@link ExecutorService}
	 */
	public static final ExecutorService getAnalysisExecutorService() {
		return ANALYSIS_EXECUTOR_SERVICE;
	}
	
	/**
	 * Get the IOSystem used by the PCR system
	 * 
	 * @return The IOSystem used by the PCR system
	 */
	public static final IOSystem getIOSystem() {
		return IO;
	}

	/**
	 * Get the path tracking used by the PCR system
	 * 
	 * @return The path tracking used by the PCR system
	 */
	public static final PathTracking getPathTracking() {
		return PATH_TRACKING;
	}

	/**
	 * Single place to register custom views
	 * 
	 * Note that this should be called on the swing thread
	 * (although this is not currently enforced)
	 */
	private static final FlexibleViewBuilder VIEWBUILDER;
	
	/**
	 * Single place to register custom views for project summary
	 */
	private static final FlexibleViewBuilder PROJECT_SUMMARY_VIEWBUILDER;

	/**
	 * Passes to the shared {@link FlexibleViewBuilder}, to create views
	 * with custom settings and allow lazy initialisation
	 * <p>
	 * {@link CyclingPhase}/{@link MeltPhase} check the settings
	 * for {@link PCR#CYCLING_STAGE_SOURCE} and {@link PCR#NON_CYCLING_STAGE_SOURCE}
	 * and set up appropriately
	 * <p>
	 * No selection object is attached to this view
	 * <p>
	 * Note that views should be created on the SwingThread
	 * (although this is not currently enforced)
	 * 
	 * @param reference The reference to wrap in a view, or the object itself
	 * @param titled Whether to place a title on the view
	 * @param title The text to use for the title, plus plain text detail
	 * @return The facade
	 */
	public static final FlexibleView makeFlexibleView(Reference<? extends Object> reference, boolean titled, String title) {
		return VIEWBUILDER.create(reference, titled, title);
	}

	/**
	 * Passes to the shared {@link FlexibleViewBuilder}, to create views
	 * with custom settings and allow lazy initialisation
	 * <p>
	 * {@link CyclingPhase}/{@link MeltPhase} check the settings
	 * for {@link PCR#CYCLING_STAGE_SOURCE} and {@link PCR#NON_CYCLING_STAGE_SOURCE}
	 * and set up appropriately
	 * <p>
	 * No selection object is attached to this view, and an object-specific default title is used
	 * <p>
	 * Note that views should be created on the SwingThread
	 * (although this is not currently enforced)
	 * 
	 * @param reference The reference to wrap in a view, or the object itself
	 * @return The facade
	 */
	public static final FlexibleView makeFlexibleView(Reference<? extends Object> reference) {
		return VIEWBUILDER.create(reference, true, "");
	}

	/**
	 * Passes to the shared {@link FlexibleViewBuilder}, to create views
	 * with custom settings and allow lazy initialisation
	 * <p>
	 * {@link CyclingPhase}/{@link MeltPhase} check the settings
	 * for {@link PCR#CYCLING_STAGE_SOURCE} and {@link PCR#NON_CYCLING_STAGE_SOURCE}
	 * and set up appropriately
	 * <p>
	 * Selection is enabled for components that support it, using the given
	 * selection object (when it is not null).
	 * An object-specific default title is used
	 * <p>
	 * Note that views should be created on the SwingThread
	 * (although this is not currently enforced)
	 * 
	 * @param reference The reference to wrap in a view, or the object itself
	 * @param selection Prop containing selection, or null if selection should be disabled
	 * @return The facade
	 */
	public static final FlexibleView makeFlexibleView(Reference<? extends Object> reference,
			Prop<? extends CCollection<Integer>> selection) {
		return VIEWBUILDER.create(reference, true, "", selection);
	}

	/**
	 * Passes to the shared {@link FlexibleViewBuilder}, to create views
	 * with custom settings and allow lazy initialisation
	 * <p>
	 * {@link CyclingPhase}/{@link MeltPhase} check the settings
	 * for {@link PCR#CYCLING_STAGE_SOURCE} and {@link PCR#NON_CYCLING_STAGE_SOURCE}
	 * and set up appropriately
	 * <p>
	 * No selection object is attached to this view
	 * <p>
	 * Note that views should be created on the SwingThread
	 * (although this is not currently enforced)
	 * 
	 * @param reference The reference to wrap in a view, or the object itself
	 * @param overviewView Extra JView to display above the object's default view, or null if not required
	 * @return The facade
	 */
	public static final FlexibleView makeFlexibleView(Reference<? extends Object> reference, JView overviewView) {
		return VIEWBUILDER.create(reference, true, overviewView);
	}

	
	/**
	 * Passes to the shared {@link FlexibleViewBuilder}, to create views
	 * with custom settings and allow lazy initialisation
	 * <p>
	 * {@link CyclingPhase}/{@link MeltPhase} check the settings
	 * for {@link PCR#CYCLING_STAGE_SOURCE} and {@link PCR#NON_CYCLING_STAGE_SOURCE}
	 * and set up appropriately
	 * <p>
	 * No selection object is attached to this view
	 * <p>
	 * Note that views should be created on the SwingThread
	 * (although this is not currently enforced)
	 * 
	 * @param reference The reference to wrap in a view, or the object itself
	 * @param title The text to use for the title, plus plain text detail
	 * @return The facade
	 */
	public static final FlexibleView makeFlexibleView(Reference<? extends Object> reference,
			String title) {
		return VIEWBUILDER.create(reference, true, title);
	}
	
	/**
	 * Passes to the shared {@link FlexibleViewBuilder}, to create views
	 * with custom settings and allow lazy initialisation
	 * <p>
	 * {@link CyclingPhase}/{@link MeltPhase} check the settings
	 * for {@link PCR#CYCLING_STAGE_SOURCE} and {@link PCR#NON_CYCLING_STAGE_SOURCE}
	 * and set up appropriately
	 * <p>
	 * No selection object is attached to this view
	 * <p>
	 * Note that views should be created on the SwingThread
	 * (although this is not currently enforced)
	 * 
	 * @param reference The reference to wrap in a view, or the object itself
	 * @param titled Whether to place a title on the view
	 * @param title The text to use for the title, plus plain text detail
	 * @return The facade
	 */
	public static final FlexibleView makeProjectSummaryFlexibleView(Reference<? extends Object> reference, boolean titled, String title) {
		return PROJECT_SUMMARY_VIEWBUILDER.create(reference, titled, title);
	}

	/**
	 * Passes to the shared {@link FlexibleViewBuilder}, to create views
	 * with custom settings and allow lazy initialisation
	 * <p>
	 * {@link CyclingPhase}/{@link MeltPhase} check the settings
	 * for {@link PCR#CYCLING_STAGE_SOURCE} and {@link PCR#NON_CYCLING_STAGE_SOURCE}
	 * and set up appropriately
	 * <p>
	 * No selection object is attached to this view, and an object-specific default title is used
	 * <p>
	 * Note that views should be created on the SwingThread
	 * (although this is not currently enforced)
	 * 
	 * @param reference The reference to wrap in a view, or the object itself
	 * @return The facade
	 */
	public static final FlexibleView makeProjectSummaryFlexibleView(Reference<? extends Object> reference) {
		return PROJECT_SUMMARY_VIEWBUILDER.create(reference, true, "");
	}

	/**
	 * Passes to the shared {@link FlexibleViewBuilder}, to create views
	 * with custom settings and allow lazy initialisation
	 * <p>
	 * {@link CyclingPhase}/{@link MeltPhase} check the settings
	 * for {@link PCR#CYCLING_STAGE_SOURCE} and {@link PCR#NON_CYCLING_STAGE_SOURCE}
	 * and set up appropriately
	 * <p>
	 * No selection object is attached to this view
	 * <p>
	 * Note that views should be created on the SwingThread
	 * (although this is not currently enforced)
	 * 
	 * @param reference The reference to wrap in a view, or the object itself
	 * @param overviewView Extra JView to display above the object's default view, or null if not required
	 * @return The facade
	 */
	public static final FlexibleView makeProjectSummaryFlexibleView(Reference<? extends Object> reference, JView overviewView) {
		return PROJECT_SUMMARY_VIEWBUILDER.create(reference, true, overviewView);
	}

	/**
	 * Passes to the shared {@link FlexibleViewBuilder}, to create views
	 * with custom settings and allow lazy initialisation
	 * <p>
	 * {@link CyclingPhase}/{@link MeltPhase} check the settings
	 * for {@link PCR#CYCLING_STAGE_SOURCE} and {@link PCR#NON_CYCLING_STAGE_SOURCE}
	 * and set up appropriately
	 * <p>
	 * No selection object is attached to this view
	 * <p>
	 * Note that views should be created on the SwingThread
	 * (although this is not currently enforced)
	 * 
	 * @param reference The reference to wrap in a view, or the object itself
	 * @param title The text to use for the title, plus plain text detail
	 * @return The facade
	 */
	public static final FlexibleView makeProjectSummaryFlexibleView(Reference<? extends Object> reference,
			String title) {
		return PROJECT_SUMMARY_VIEWBUILDER.create(reference, true, title);
	}
	
	// ------------------------------------------------------------------------
	// INFORMATION FOR SAMPLE TABLE VIEWS
	// ------------------------------------------------------------------------

	/**
	 * List of {@link SampleDataViewSourceSource}s
	 */
	private static final List<SampleDataViewSourceSource<? extends SampleData>> SAMPLEDATASOURCESOURCES;

	/**
	 * Gets a flexible view for the {@code SampleData} object in the given
	 * reference
	 * 
	 * @param reference The reference to wrap in a view, or the object itself
	 * @param dyes The dyes
	 * @param wellIndices The selected well indices
	 * @param layout The layout
	 * @param wellCount The number of wells
	 * @return The facade
	 */
	public static final FlexibleView makeSampleDataFlexibleView(Reference<? extends Object> reference,
			Prop<CList<Dye>> dyes, Prop<? extends CCollection<Integer>> wellIndices,
			Reference<Layout> layout, int wellCount
			) {
		// A new builder is created each time, so views registered
		// elsewhere are not used here.
		
		FlexibleViewBuilder lvb = new FlexibleViewBuilder();
		for (SampleDataViewSourceSource<? extends SampleData> sdvss
				: SAMPLEDATASOURCESOURCES) {
			// The raw casts pair each source with its own sample data class; the generic wildcard
			// would not let the two be matched without them.
			@SuppressWarnings({ "unchecked", "rawtypes" })
			Class<SampleData> cs = (Class)sdvss.getSampleDataClass();
			@SuppressWarnings({ "unchecked", "rawtypes" })
			SampleDataViewSourceSource<SampleData> csdvss =
					(SampleDataViewSourceSource)sdvss;
			lvb.register(cs, csdvss.getViewSource(dyes, wellIndices, layout, wellCount));
		}
		return lvb.create(reference, false, Messages.getString("PCR.unknown_sample_data_type"));
	}

	/**
	 * @return the standard message to be shown in various places when no
	 * analysis is available
	 */
	public static final String standardAnalysisEmptyDataMessage() {
		return Messages.getString("PCR.please_wait_for_experiment_and_analysis_to_complete");
	}

	
	// --------------------------------------------------------------------
	// ABOUT PCR SETTINGS
	// --------------------------------------------------------------------

	/**
	 * @return The {@link PCRSettings} in use
	 */
	public static PCRSettings settings() {
		return settings;
	}

	/**
	 * @return whether the god mode is enabled
	 */
	public static boolean godModeEnabled() {
		return godModeEnabled;
	}

	/**
	 * Set the PCR system to enter god mode
	 */
	public static void enableGodMode() {
		PCR.godModeEnabled = true;
	}

	/**
	 * @return whether the PF extensions are enabled
	 */
	public static boolean pfExtensionsEnabled() {
		return pfExtensionsEnabled;
	}

	/**
	 * Set the PCR system to enable PF style extensions.
	 */
	public static void enablePFExtensions() {
		PCR.pfExtensionsEnabled = true;
	}

	/**
	 * @return whether the mpdf mode is enabled
	 */
	public static boolean mpdfModeEnabled() {
		return mpdfModeEnabled;
	}

	/**
	 * Set the PCR system to enable MPDF MODE.
	 */
	public static void enableMPDFMode() {
		PCR.mpdfModeEnabled = true;
	}
	
	/**
	 * @return whether splitting panes with a divider is enabled when the user needs to see details and a table.
	 *         Alternative is to show in tabs.
	 */
	public static boolean splitPanesEnabled() {
		return splitPanesEnabled;
	}

	public static boolean showIndexColumn() {
		return showIndexColumn;
	}
	
	
	// --------------------------------------------------------------------
	// PCR ABSTRACT MODEL FACTORIES THAT HAVE A 1-1 TIE BETWEEN 
	// CONCRETE IMPLEMENTATIONS AND THE SYSTEM STATE
	// --------------------------------------------------------------------

	/**
	 * @param cycling
	 *            whether stage is cycling (not used)
	 * @param temperature
	 * @param rate
	 * @param hold
	 * @return a new stage with given properties
	 */
	public static final ThermalStage thermalStage(boolean cycling, double temperature,
			double rate, double hold) {
		// The cycling flag is ignored here; cycling and non-cycling stages are both the unlimited
		// type.
		return new ThermalStageUnlimited(temperature, rate, hold);
	}

	/**
	 * @param cycling
	 *            whether stage is cycling
	 * @return a new stage with given properties
	 */
	public static final ThermalStage thermalStage(boolean cycling) {
		// Default stage: 50 for temperature, 3 for rate and 10 for hold, in the units the stage
		// uses.
		return PCR.thermalStage(cycling, 50., 3., 10.);
	}

	/**
	 * Creates an updated version of a ThermalStage, appropriate for use in the
	 * current situation, based on the previous version. This is needed as the
	 * PCR system state may change between the old and new stage. The cycling
	 * status cannot be inferred from the old or replaced stage as this is not
	 * always correct.
	 * <p>
	 * Note that it is acceptable to simply return the oldStage if no change is
	 * needed for the current PCR system
	 * 
	 * @param oldStage The old stage
	 * @param cycling Whether the new stage should be a cycling stage
	 * @param effects The list of effects, which can be updated
	 * @return The stage to use instead of the old stage
	 */
	public static final ThermalStage updateThermalStage(
			ThermalStage oldStage, boolean cycling, Set<ProjectUpdateEffect> effects) {
		// Always builds a new stage copying temperature, rate and hold; the effects set is never
		// changed here.
		return PCR.thermalStage(cycling,
				oldStage.temperature().get(), oldStage.rate().get(), oldStage.hold().get());

	}

	private static boolean defaultInfuriatingClose() {
		String prop =
			System.getProperty("com.norratro.pcr.PCR.infuriatingClose");
		// An unset property means true; any set value other than "true" (case ignored) means
		// false.
		if (prop == null) {
			// Default to infuriating close
			return true;
		} else {
			return Boolean.parseBoolean(prop);
		}
	}
	
	/**
	 * Get the revision of a project in which it is held
	 * @param projectClass The project class
	 * @param name The project name
	 * @return The revision, or -1 if this cannot be determined
	 */
	public static int revisionOfProject(Class<?> projectClass, String name) {
		// Read the revision property from the project's revision resource
		InputStream is = projectClass.getResourceAsStream("/com/norratro/build/revisions/"+name+".properties");
		// A missing resource, an unreadable file and a missing or non-numeric "revision" property
		// all give -1.
		if (is == null) {
			logger.fine("No property resource for revision of project " + name + "" +
					"(loaded using " + projectClass + ")");
			return -1;
		} else {
			Properties props = new Properties();
			try {
				props.load(is);
				String prop = props.getProperty("revision");
				try {
					return Integer.parseInt(prop);
				} catch (NumberFormatException e) {
					logger.fine("Can't parse property '" + prop + "' for revision of project " + name + "" +
							"(loaded using " + projectClass + ")");
					return -1;
				}
			} catch (IOException e) {
				logger.fine("Can't load properties for revision of project " + name + "" +
						"(loaded using " + projectClass + ")");
				return -1;
			}
		}
	}

	/**
	 * Convenience method to get the name of the sample in a CList with given
	 * index, returns "" if null or index out of bounds
	 * 
	 * @param wellIndex
	 * @param samplesProp
	 * @return name, or ""
	 */
	public static String sampleName(Integer wellIndex, Prop<CList<Well>> samplesProp) {
		Sample sample = sample(wellIndex, samplesProp);
		return sample == null ? "" : sample.toString();
	}

	/**
	 * Convenience method to get the sample in a CList with given
	 * index, returns null if null or index out of bounds
	 * 
	 * @param wellIndex
	 * @param samplesProp
	 * @return the sample, or null
	 */
	public static Sample sample(Integer wellIndex, Prop<CList<Well>> samplesProp) {
		// The copy is made before the null check, so a null list inside the prop is not caught by
		// the test below.
		List<Well> samples = new ArrayList<Well>(samplesProp.get());
		if (wellIndex == null || samples == null) return null;
		// Negative or too large indices give null instead of an exception.
		if (wellIndex < 0 || wellIndex >= samples.size()) return null;
		Well well = samples.get(wellIndex);
		if (well == null) return null;
		return well.sample().get();
	}

	/**
	 * Convenience method to get the name of the position in a layout for given
	 * index, returns "" if not available
	 * 
	 * @param wellIndex
	 * @param layoutProp
	 * @param wellCountProp
	 * @return name, or ""
	 */
	public static String positionName(Integer wellIndex, Prop<Layout> layoutProp, Prop<Integer> wellCountProp) {
		Position pos = position(wellIndex, layoutProp, wellCountProp);
		return pos == null ? "" : pos.toString();
	}

	/**
	 * Convenience method to get the position in a layout for given
	 * index, returns null if not available
	 * 
	 * @param wellIndex
	 * @param layoutProp
	 * @param wellCountProp
	 * @return the position, or null
	 */
	public static Position position(Integer wellIndex, Prop<Layout> layoutProp, Prop<Integer> wellCountProp) {
		if (wellIndex == null) return null;
		Layout layout = layoutProp.get();
		Integer wellCount = wellCountProp.get();
		// The second test checks the prop itself, not its value, so a null well count can reach
		// the layout call.
		if (layout == null || wellCountProp == null) return null;
		return layout.position(wellIndex, wellCount);
	}

	// --------------------------------------------------------------------
	// REGISTRY TO USE AS THE SINGLE POSSIBLE POINT OF DISCOVERY
	// --------------------------------------------------------------------

	/**
	 * @return the drivers
	 */
	public static final Drivers getDrivers() {
		return DRIVERS;
	}

	// Non constructible
	private PCR() {
	}

	// --------------------------------------------------------------------
	// PRIVATE FACTORY METHODS FOR INITIALISING STATIC AGENTS
	// --------------------------------------------------------------------

	/**
	 * Makes the top level IOSystem for the base PCR system
	 * 
	 * @return An IO system for use by the base PCR system
	 */
	private static final IOSystem makeIOSystem() {
		IOSystem ios = new IOSystem();

		// Custom converters
		ios.registerConverter(AcquisitionsDefaultIO.converter());
		ios.registerConverter(TemperaturesDefaultIO.converter());

		// Aliases for alternative PCR-relevant implementation types
		// so that they are restored as the same type that was serialised
		ios.alias("HoldPhase", HoldPhase.class);
		ios.alias("ThermalStage", ThermalStageDefault.class);
		ios.alias("ThermalStageA", ThermalStageA.class);
		ios.alias("ThermalStageUnlimited", ThermalStageUnlimited.class);
		
		ios.alias("CyclingPhase", CyclingPhase.class);
		ios.alias("MeltPhase", MeltPhase.class);
		ios.alias("TouchdownPhase", TouchdownPhase.class);
		ios.alias("CyclingPlatePhase", CyclingPlatePhase.class);
		ios.alias("CyclingPlateSegment", CyclingPlateSegment.class);
		ios.alias("CyclingPlateAcquisitionMode", CyclingPlateAcquisitionMode.class);
		ios.alias("IsothermalPhase", IsothermalPhase.class);
		ios.alias("SteppingMeltPhase", SteppingMeltPhase.class);
		ios.alias("LidOpenPhase", LidOpenPhase.class);
		ios.alias("RepeatedStagePhase", RepeatedStagePhase.class);
		ios.alias("AcquisitionMode", AcquisitionMode.class);
		ios.alias("Project", ProjectDefault.class);
		ios.alias("Experiment", ExperimentDefault.class);
		ios.alias("Profile", ProfileDefault.class);
		ios.alias("SampleData", SampleDataDefault.class);
		ios.alias("Sample", Sample.class);
		ios.alias("Target", PCRTarget.class);
		ios.alias("Well", Well.class);
		ios.alias("Dye", DyeDefault.class);
		ios.alias("Notifications", NotificationsDefault.class);
		ios.alias("Temperatures", TemperaturesDefault.class);
		ios.alias("RunState", RunState.class);
		ios.alias("DeviceSummary", DeviceSummaryDefault.class);
		ios.alias("DeviceSummaryExtended", DeviceSummaryExtended.class);
		ios.alias("DeviceSummaryFHA", DeviceSummaryFHA.class);
		ios.alias("IntensityThreshold", IntensityThreshold.class);
		ios.alias("TargetAssignment", TargetAssignment.class);
		ios.alias("TargetType", TargetType.class);
		// Notifications are aliased under both their full class name and their short name, so
		// files written with either form still load.
		ios.alias("com.norratro.pcr.notification.impl.SessionEndedNotification", SessionEndedNotification.class);
		ios.alias("com.norratro.pcr.notification.impl.StageStartedNotification", StageStartedNotification.class);
		ios.alias("com.norratro.pcr.notification.impl.TemperatureNotification", TemperatureNotification.class);
		ios.alias("com.norratro.pcr.notification.impl.ErrorNotification", ErrorNotification.class);
		ios.alias("com.norratro.pcr.notification.impl.ErrorNotification.Type", ErrorNotification.Type.class);
		ios.alias("com.norratro.pcr.notification.impl.AbortNotification", AbortNotification.class);
		ios.alias("com.norratro.pcr.notification.impl.ConnectionNotification", ConnectionNotification.class);
		ios.alias("com.norratro.pcr.notification.impl.FirmWareNotification", FirmWareNotification.class);
		ios.alias("com.norratro.pcr.notification.impl.PreheatingTemperatureNotification", PreheatingTemperatureNotification.class);
		// The following lines can't be removed because of backwards compatibility
		ios.alias("Notification", NotificationDefault.class);
		ios.alias("SessionEndedNotification", SessionEndedNotification.class);
		ios.alias("StageStartedNotification", StageStartedNotification.class);
		ios.alias("TemperatureNotification", TemperatureNotification.class);
		ios.alias("ErrorNotification", ErrorNotification.class);
		ios.alias("ErrorNotificationType", ErrorNotification.Type.class);
		ios.alias("AbortNotification", AbortNotification.class);
		ios.alias("ConnectionNotification", ConnectionNotification.class);
		ios.alias("FirmWareNotification", FirmWareNotification.class);
		ios.alias("PreheatingTemperatureNotification", PreheatingTemperatureNotification.class);
		ios.alias("Severity", Severity.class);
		ios.alias("StageState", StageState.class);
		ios.alias("DyeBrightness", DyeBrightness.class);
		ios.alias("AcquisitionQuality", AcquisitionQuality.class);
		ios.alias("Acquisitions", AcquisitionsDefault.class);
		ios.alias("AnalysisExclusionList", AnalysisExclusionList.class);
		ios.alias("AnalysisExclusion", AnalysisExclusionDefault.class);
		ios.alias("AnalysisSelectionList", AnalysisSelectionList.class);
		ios.alias("AnalysisReferenceSelection", AnalysisReferenceSelection.class);
		ios.alias("Vector", Vector.class);
		ios.alias("DyeCalSpec", DyeCalSpec.class);
		ios.alias("DyeSource", DyeSource.class);
		ios.alias("DyeInstrumentType", DyeInstrumentType.class);
		ios.alias("DyeScope", DyeScope.class);
		ios.alias("ManualRange", ManualRange.class);
		ios.alias("AngleThreshold", AngleThresholdDefault.class);
		ios.alias("RadiusThreshold", RadiusThresholdDefault.class);
		ios.alias("HThreshold", HThresholdDefault.class);
		ios.alias("CoordinateThresholdDefault", CoordinateThresholdDefault.class);
		ios.alias("SteinhartParameters", SteinhartParameters.class);
		ios.alias("com.norratro.pcr.project.report.ReportSettings.PageSize", ReportSettings.PageSize.class);
		ios.alias("com.norratro.pcr.project.report.ReportSettings.IdAndSettings", ReportSettings.IdAndSettings.class);
		ios.alias("ReportSettings", ReportSettings.class);
		ios.alias("IdAndSettings", ReportSettings.IdAndSettings.class);
		ios.alias("ReportItemID", ReportItemID.class);
		
		ios.alias("TableExportHintsJoined", TableExportHintsJoined.class);
		ios.alias("CQTableAsPlateRenderer", CQTableAsPlateRenderer.class);

		ios.alias("PageSize", ReportSettings.PageSize.class);
		ios.alias("ReportItemSettings", ReportItemSettings.class);
		ios.alias("com.norratro.pcr.project.report.ReportItemSettings.ColumnSize", ReportItemSettings.ColumnSize.class);
		ios.alias("ColumnSize", ReportItemSettings.ColumnSize.class);
		// Backwards compatibility for control wells
		ios.alias("PositiveInternalControl", PositiveInternalControl.class);
		ios.alias("ExtractionControl", ExtractionControl.class);
		ios.alias("InternalCopyNumberControl", InternalCopyNumberControl.class);
		ios.alias("ExternalCopyNumberControl", ExternalCopyNumberControl.class);
		ios.alias("ExternalPositiveControl", ExternalPositiveControl.class);
		ios.alias("ExternalNegativeControl", ExternalNegativeControl.class);
		ios.alias("CqAndTmTAControl", CqAndTmTAControl.class);
		ios.alias("TextIcon", TextIcon.class);
		ios.alias("TAControlPeak", TAControlPeak.class);
		ios.alias("CurveCorrectionMode", CurveCorrectionMode.class);
		
		// Vectors also serialise themselves
		Vecs.initIO(ios);

		return ios;

	}

	/**
	 * Makes the {@link FlexibleViewBuilder} to register the PCR system-specific
	 * {@code JViews}
	 * 
	 * @return A viewbuilder registered with views specific to this PCR system
	 */
	private static final FlexibleViewBuilder makeViews() {
		FlexibleViewBuilder lvb = new FlexibleViewBuilder();

		// Register individual specializations of JViewSource
		// which construct views according to ambient PCR system properties

		lvb.register(CyclingPhase.class, new JViewSource<CyclingPhase>() {

			public JView get(Reference<? extends CyclingPhase> reference) {

				// Cycling and repeated-stage and touchdown views use the cycling stage source;
				// melt uses the non-cycling one. Both are currently the same unlimited source.
				return CyclingPhaseViewFactory.makeView(reference, CYCLING_STAGE_SOURCE);

			}

		});

		lvb.register(MeltPhase.class, new JViewSource<MeltPhase>() {

			public JView get(Reference<? extends MeltPhase> reference) {

				return MeltPhaseViewFactory.makeView(reference, NON_CYCLING_STAGE_SOURCE);

			}

		});

		lvb.register(HoldPhase.class, new JViewSource<HoldPhase>() {

			public JView get(Reference<? extends HoldPhase> reference) {

				return HoldPhaseViewFactory.makeView(reference);

			}

		});
		
		lvb.register(LidOpenPhase.class, new JViewSource<LidOpenPhase>() {

			public JView get(Reference<? extends LidOpenPhase> reference) {

				return LidOpenPhaseViewFactory.makeView(reference);

			}

		});

		lvb.register(CyclingPlatePhase.class, new JViewSource<CyclingPlatePhase>() {

			public JView get(Reference<? extends CyclingPlatePhase> reference) {

				return CyclingPlatePhaseViewFactory.makeView(reference, CyclingPlateSegment.SOURCE);

			}

		});

		lvb.register(RepeatedStagePhase.class, new JViewSource<RepeatedStagePhase>() {
			
			public JView get(Reference<? extends RepeatedStagePhase> reference) {

				return RepeatedStagePhaseViewFactory.makeView(reference, CYCLING_STAGE_SOURCE);

			}

		});

		lvb.register(TouchdownPhase.class, new JViewSource<TouchdownPhase>() {

			public JView get(Reference<? extends TouchdownPhase> reference) {

				return TouchdownPhaseViewFactory.makeView(reference, CYCLING_STAGE_SOURCE);

			}

		});

		lvb.register(ProfileDefault.class, new JViewSource<ProfileDefault>() {

			public JView get(Reference<? extends ProfileDefault> reference) {

				return ProfileDefaultViewFactory.makeView(reference);

			}

		});

        lvb.register(IsothermalPhase.class, new JViewSource<IsothermalPhase>() {

            @Override
            public JView get(Reference<? extends IsothermalPhase> reference) {

                return IsothermalPhaseViewFactory.makeView(reference);

            }

        });

		return lvb;

	}

	/**
	 * Makes the {@link FlexibleViewBuilder} for project summary view purpose registering the only needed {@code JView}
	 * 
	 * @return A viewbuilder registered with views specific to this PCR system
	 */
	private static final FlexibleViewBuilder makeProjectSummaryViews() {
		
		FlexibleViewBuilder lvb = new FlexibleViewBuilder();
		
		// Register individual specializations of JViewSource
		// which construct views according to ambient PCR system properties
		
		lvb.register(ProjectDefault.class, new JViewSource<ProjectDefault>() {

			public JView get(Reference<? extends ProjectDefault> reference) {

				return ProjectDefaultSummaryViewFactory.makeView(reference);

			}

		});
		
		return lvb;

	}

	/**
	 * Make list of sample data view source sources, and register the
	 * samples table report view
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static final List<SampleDataViewSourceSource<? extends SampleData>> makeSampleDataSourceSources() {
		List l = new ArrayList();
		l.add(SampleDataDefaultViewFactory.SOURCE_SOURCE);

		// register sample table view with Report views.
		// The view registered here is used as the default when creating view list
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (getReportView(SampleData.class, "Samples table") == null) {
					// The props are stand-alone editable placeholders; the report view fills them
					// in, and the table is built on these same props.
					Map<String, Prop<? extends Object>> props = new TreeMap<String, Prop<? extends Object>>();
					props.put("layout", Props.editable(Layout.class, "layout", (Immutable) null));
					props.put("wellCount", Props.editable("wellCount", 0));
					props.put("wells", Props.editableList(Well.class, "wells"));
					props.put("dyes", Props.editableList(Dye.class, "dyes"));
					MultiSelectionListTableView table = SampleDataDefaultViewFactory.makeWellTable(
						ReferenceDefault.create((Prop) props.get("layout")),
						(Prop) props.get("wellCount"), ReferenceDefault.create((Prop) props.get("wells")),
						Props.editableSet(Integer.class, "wellIndices", new CSetDefault()),
						(Prop) props.get("dyes"));
					registerReportView(SampleData.class, "Samples table",
						new ReportViewDefault<>(props, table, ReportView.ReportViewType.TABLE,
								Messages.getString("PCR.position_abbreviation")));
				}
			}
		});
		return l;
	}

	/**
	 * @return the fixed list of registered analyses
	 */
	public static final List<AnalysisSettingsFactory> registeredAnalyses() {
		// Returns a fresh mutable copy on each call, so callers can change it without affecting
		// ANALYSES.
		return new ArrayList<AnalysisSettingsFactory>(ANALYSES);
	}

	/**
	 * @return The list of plugins that are loaded
	 */
	public static final List<Plugin> plugins() {
		return plugins;
	}
	
	/**
	 * @return the directory in which app configurations and logs live
	 */
	public static final File configurationDirectory() {
		return configurationDirectory;
	}
	
	/**
	 * @return the {@link Versions} for all the plugins
	 */
	public static Versions getPluginVersions() {
		// Built once under the lock from each plugin's ID and version; a later duplicate ID
		// overwrites an earlier one.
		synchronized (pluginVersionsLock) {
			if (pluginVersions == null) {
				Map<String, Integer> versions = new HashMap<String, Integer>();
				for (Plugin p : plugins) {
					versions.put(p.id().get(), p.version().get());
				}
				pluginVersions = new VersionsDefault(versions);
			}
		}
		return pluginVersions;
	}
	
	/**
	 * The {@link FileType} for PCR projects
	 */
	public static final FileType FILE_TYPE_PPF =
			new FileTypeDefault(
					FileTypeDefault.ext(Messages.getString("PCR.experiment_file_type_description"), ".ppf")
					);
	
	/**
	 * The {@link FileType} for PCR experiment templates
	 */
	public static final FileType FILE_TYPE_PTF =
			new FileTypeDefault(
					FileTypeDefault.ext(Messages.getString("PCR.experiment_template_file_type_description"), ".ptf")
					);
	
	/**
	 * A plain {@link Project} {@link Transformer}
	 */
	private static final Transformer<Project, Map<String, String>> projectMetadataTransformer =
			new Transformer<Project, Map<String, String>>(){
				public Map<String, String> transform(Project from) {
					Map<String, String> metadata = new HashMap<String, String>();
					metadata.put("name", from.name().get());
					// Assumes the project has an experiment with a run; metadata is only built for
					// such projects.
					Run exp = from.experiment().get().run().get();
					metadata.put("instrumentId", exp.id().get());
					metadata.put("softwareVersion", userVersionNumberString(false));
					metadata.put("instrumentModel", exp.modelId().get());
					metadata.put("lastSaved", DateTimeRenderer.defaultDateTimeFormatter().print(new DateTime()));
					return metadata;
				}
		};

	/**
	 * This saver is built in a static initialiser after the plugin block, so plugin versions and
	 * the IO system are already set. Saving as a project file always clears the template flag.
	 */
	private static final FileSaver<Project> FILE_SAVER_PPF = new IOFileSaver<Project>(getIOSystem(),
		FILE_TYPE_PPF, getPluginVersions(), projectMetadataTransformer, new Target<Project>(){
			public void put(Project value) {
				value.isTemplate().set(false);
			}
		}
	);

	/**
	 * A {@link ZipProjectSaver} which allows saving to files.
	 */
	private static final FileSaver<Project> FILE_SAVER_ZIP = new ZipProjectSaver();

	/**
	 * A {@link RDMLProjectSaver} which allows saving to files.
	 */
	private static final FileSaver<Project> FILE_SAVER_RDML = new RDMLProjectSaver();
	
	/**
	 * A {@link FileSaver} for project templates
	 */
	private static final FileSaver<Project> FILE_SAVER_PTF = new IOFileSaver<Project>(getIOSystem(),
    	FILE_TYPE_PTF, getPluginVersions(), projectMetadataTransformer, null,
    	
    	new DataTransformAndFilter<Project>() {
                    @Override
                    public void apply(Project data) throws IOException {
                    	// convert the run to a template
                    	try {
							// Conversion failures are printed and ignored, so the project is still
							// marked and saved as a template.
							data.experiment().get().run().get().convertToTemplate();
						} catch (UnsupportedOperationException e) {
							e.printStackTrace();
						} catch (RunStateException e) {
							e.printStackTrace();
						}
                        // Mark the project as a template
                        data.isTemplate().set(true);
                        // All updating on load needs to get run on template load
                        data.updateOnLoad(new HashSet<ProjectUpdateEffect>());
                        
                        // A template can only be exported if its targets use
                        // permitted dyes (when a list of permitted dyes is set)
                        List<Dye> permittedDyes = PCR.settings().permittedDyesForPTF();
                        // A null or empty permitted list means any dye is allowed.
                        if(permittedDyes!=null && !permittedDyes.isEmpty()){
                        CList<PCRTarget> targets = data.experiment().get().sampleData().get().targets().get();
                        for (PCRTarget pcrTarget : targets) {
                            Dye dye = pcrTarget.dye().get();
                            if (!permittedDyes.contains(dye)){
                                // Throwing IOException here aborts the template save with the
                                // message shown to the user.
                                throw new IOException("Template cannot be exported.\n"
                                        + "A target uses " + dye.name().get() + ", only the following dyes are supported for templates:\n"
                                        + GeneralUtils.iterateToString(permittedDyes));
                            }
                        }
                        }
                        
                        // Filter out analyses of the following types from
                        // templates, depending on the PCRSettings:
                        // SpectraAnalysis
                        // FSODyeCalAnalysis
                        // FSODyeCalAnalysisAuto
                        List<Analysis> analyses = new ArrayList<Analysis>(data.analyses().get());
						// Filtering is done on a copy and then written back in one replace, so the
						// project's own list is not changed mid-iteration.
						for (Iterator<Analysis> itr = analyses.iterator(); itr.hasNext(); ) {
							Analysis analysis = itr.next();
                    		String classname = analysis.getClass().getName();
                            // Matching is by substring of the class name; the second test already
                            // covers classes ending in "Auto".
                            if (PCR.settings().stripSpectraViewAnalysesFromPTF() &&
                            		classname.contains("SpectraAnalysis")) {
                                itr.remove();
                            } else if (PCR.settings().stripDyeCalibrationAnalysesFromPTF() &&
                                (classname.contains("FSODyeCalAnalysis") || classname.contains("FSODyeCalAnalysisAuto"))) {
                                itr.remove();
                            }
                        }
						data.analyses().get().replace(analyses);
                        
                    }
                }
    	);

    private static String userVersionNumberString;
    private static String userVersionNumberBriefString;
	
	static {
		// The resource is read twice, once for each form; both use the same fallback of
		// "INTERNAL".
		userVersionNumberString = readAppVersion();
		userVersionNumberBriefString = briefAppVersion(readAppVersion());
	}

	/**
	 * @return the {@link FileSaver} for PCR projects
	 */
	public static final FileSaver<Project> fileSaver() {
		return FILE_SAVER_PPF;
	}

	/**
	 * @return the {@link FileSaver}s for PCR projects permitted by the settings
	 */
	public static final List<FileSaver<Project>> fileSavers() {
		// The project file saver is always first; the others follow in a fixed order when their
		// settings permit.
		List<FileSaver<Project>> savers = new ArrayList<FileSaver<Project>>();
		savers.add(FILE_SAVER_PPF);
		if (settings().canSaveProjectAsRDML()) {
			savers.add(FILE_SAVER_RDML);
		}
		if (settings().canSaveProjectAsZip()) {
			savers.add(FILE_SAVER_ZIP);
		}
		if (settings().canSaveProjectAsPTF()) {
			savers.add(FILE_SAVER_PTF);
		}
		return Collections.unmodifiableList(savers);
	}

	public static Prop<GeneralConfig> getGeneralConfig() {
		return GENERAL_CONFIG;
	}
	
	/**
	 * @param experiment Reference to experiment to choose analysis for
	 * @return Source for an analysis matching the compatibility of the given experiment
	 */
	public static Source<Analysis> makeAnalysisSource(final Reference<Experiment> experiment) {
		
		// The factory list is copied, so the selection shows the analyses as they stood when this
		// source was made.
		CListDefault<AnalysisSettingsFactory> analyses = CListDefault.create(ANALYSES);
		
		ListPropDefault<AnalysisSettingsFactory> afProp =
				ListPropDefault.create(AnalysisSettingsFactory.class, "factories", analyses);
		
		// Fall back to plain letters if the font cannot display the tick and cross
		final JPanel otherComponentPanel = new JPanel(new GridLayout(1, 3));
		final Font componentFont = otherComponentPanel.getFont();
		// Example: a font without the heavy check mark shows "v" instead, and without the heavy
		// cross shows "x".
		final char applicable = componentFont.canDisplay('\u2714') ? '\u2714' : 'v';
		final char notApplicable = componentFont.canDisplay('\u2718') ? '\u2718' : 'x';
		otherComponentPanel.add(
				new JLabel(Messages.getString("PCR.applicable1") + applicable + Messages.getString("PCR.applicable2")));
		otherComponentPanel.add(new JLabel(
				Messages.getString("PCR.not_applicable1") + notApplicable + Messages.getString("PCR.not_applicable2")));
		otherComponentPanel.add(new JLabel(Messages.getString("PCR.applicability_in_doubt1") + '?'
				+ Messages.getString("PCR.applicability_in_doubt2")));

		final TabbedListSelectionSource<AnalysisSettingsFactory> selection =
				new TabbedListSelectionSource<AnalysisSettingsFactory>(
						null,
						Messages.getString("PCR.select_analysis_type"),
						afProp, AnalysisSettingsFactory.class,
						new TableRowView<AnalysisSettingsFactory>(){

							@Override
							public int getColumnCount() {
								return 2;
							}

							@Override
							public boolean isEditable(
									AnalysisSettingsFactory target, int column) {
								return false;
							}

							@Override
							public Class<?> getColumnClass(int column) {
								if (column == 0) {
									return AnalysisSettingsFactory.class;
								} else {
									return AnalysisCompatibility.class;
								}
							}

							@Override
							public String getColumnName(int column) {
								if (column == 0) {
									return Messages.getString("PCR.analysis");
								} else {
									return Messages.getString("PCR.applicability");
								}
							}

							@Override
							public Object getColumn(AnalysisSettingsFactory target,
									int column) {
								if (column == 0) {
									return target;
								} else {
									// The compatibility is asked of the experiment current at
									// render time, so the column follows later changes to the
									// reference.
									return target.getAnalysisCompatibility(experiment.value().get());
								}
							}

							@Override
							public void setColumn(AnalysisSettingsFactory target,
									int column, Object value) {
								// Ignored
							}

							@Override
							public void addListener(
									TableRowViewListener listener) {
								// Ignored
							}

							@Override
							public void removeListener(
									TableRowViewListener listener) {
								// Ignored
							}

							@Override
							public void dispose() {
								// Ignored
							}
				}, false, otherComponentPanel,
					new ListClassifier<AnalysisSettingsFactory>() {
						
						@Override
						public int classifier(AnalysisSettingsFactory object) {
							// DEPRECATED gives -1, which matches neither of the two tabs; any
							// other unknown type goes to the automatic tab.
							switch (object.type().get()) {
							case AUTOMATIC:
								return 0;
							case MANUAL:
								return 1;
							case DEPRECATED:
								return -1;
							default:
								return 0;
							}
						}

						@Override
						public int nClassifiers() {
							return 2;
						}

						@Override
						public String classifierName(int classifierIndex) {
							switch (classifierIndex) {
							case 0:
								return Messages.getString("PCR.automatic");
							case 1:
								return Messages.getString("PCR.manual");
							default:
								return "";
							}
						}

						@Override
						public Icon classifierIcon(int classifierIndex) {
							return null;
						}
					},
					new ColumnLayout() {
						
						@Override
						public Iterable<ColumnInfo> layout(TableModel model) {
							List<ColumnInfo> info = new LinkedList<ColumnInfo>();
							// Column 0 starts at 450 wide and can grow to 4000; column 1 is fixed
							// at 25.
							info.add(new ColumnInfoDefault(0, 450, 450, 4000));
							info.add(new ColumnInfoDefault(1, 25, 25, 25));
							return info;
						}
					});
		selection.setDefaultRenderer(AnalysisSettingsFactory.class,
				new IconAndHTMLCellRenderer(new IconAndHTMLRendererDefault()));
		selection.setDefaultRenderer(AnalysisCompatibility.class,
				new IconAndHTMLCellRenderer(new IconAndHTMLRenderer() {

					@Override
					public boolean canRender(Object value) {
						return value instanceof AnalysisCompatibility;
					}

					@Override
					public Icon getIcon(Object value) {
						return null;
					}

					@Override
					public String getHTML(Object value) {
						// The first renderer uses dark colours and the second bright ones,
						// presumably for normal and selected rows.
						switch ((AnalysisCompatibility)value) {
						case COMPATIBLE:
							// Dark green
							return "<font color=#00A000>" + applicable + "</font>";
						case IN_DOUBT:
							return "<b>?</b>";
						case INCOMPATIBLE:
							// Dark red
							return "<font color=#A00000>" + notApplicable + "</font>";
						case UNKNOWN:
							return "";
						default:
							return "";
						}
					}
				}, new IconAndHTMLRenderer() {
					
					@Override
					public boolean canRender(Object value) {
						return value instanceof AnalysisCompatibility;
					}

					@Override
					public Icon getIcon(Object value) {
						return null;
					}

					@Override
					public String getHTML(Object value) {
						switch ((AnalysisCompatibility) value) {
						case COMPATIBLE:
							// Green
							return "<font color=#00FF00>" + applicable + "</font>";
						case INCOMPATIBLE:
							// Red
							return "<font color=#FF0000>" + notApplicable + "</font>";
						case IN_DOUBT:
							return "<b>?</b>";
						case UNKNOWN:
							return "";
						default:
							return "";
						}
					}
				}));
		
		selection.setRowHeight(ViewUtils.iconAndTwoLinesRowHeight());
		selection.setPreferredSize(new Dimension (550, 400));
		
		final TabbedListSelectionSource<AnalysisSettingsFactory> fselection = selection; 
		
		return new Source<Analysis>(){

			@Override
			public Analysis get() throws NoInstanceAvailableException {
				Experiment exp = experiment.value().get();
				if (exp == null) {
					throw new NoInstanceAvailableException(Messages.getString("PCR.no_experiment_loaded"));
				}
				// Throws if no experiment is loaded; the analysis is made for the experiment
				// current at the time of the call.
				return fselection.get().get().makeAnalysis(exp);
			}};
				
		
	}

	public static Source<List<Phase>> makePhaseSource() {
		
		CListDefault<Phase> phases = CListDefault.create(PHASES);
		Prop<CList<Phase>> phasesProp = Props.createList(Phase.class, "phases", phases);
		TableRowViewDirect<Phase> tableRowView = new TableRowViewDirect<Phase>(Phase.class, "");
		
		final ListMultiSelectionSource<Phase> selection =
				new ListMultiSelectionSource<Phase>(null,
						Messages.getString("PCR.choose_predefined_program"), phasesProp, Phase.class, tableRowView, false);
		selection.setDefaultRenderer(Phase.class, new IconAndHTMLCellRenderer(PhaseRenderer.get()));

		selection.setRowHeight(PHASE_ROW_HEIGHT);
		selection.setPreferredSize(new Dimension (550, 450));

		
		final ListMultiSelectionSource<Phase> fselection = selection; 
		
		return new Source<List<Phase>>(){

			@Override
			public List<Phase> get() throws NoInstanceAvailableException {
				List<Phase> phases = fselection.get();
				List<Phase> clonephases = new ArrayList<Phase>();
				for (Phase p : phases) {
					// Each chosen phase is duplicated through the IO system so callers never get
					// the shared instances from PHASES.
					Phase clonep = PCR.getIOSystem().duplicate(p);
					clonephases.add(clonep);
				}
				return clonephases;
				
			}};
		
	}
	
	public static final Prop<Driver> driverLookupProp(final String driverTypeName) {
		final Prop<CMap<String, Driver>> driversList = PCR.getDrivers().driversByType();
		// The calculated prop recomputes whenever the drivers map changes; it gives null when no
		// driver has that type name.
		Calculation calc = BuildCalculation.on(driversList).returning(new Source<Driver>() { 
			public Driver get() throws NoInstanceAvailableException { 
				return driversList.get().get(driverTypeName);
			}});
		return new CalculatedProp<Driver>(PropName.create(Driver.class, "driver"), calc);
	}

	public static final Driver driverByType(String driverTypeName) {
		Driver driver = PCR.getDrivers().driversByType().get().get(driverTypeName);
		return driver;
	}

	public static List<FileLoader<Iterable<Project>>> fileLoaders() {
		return LOADERS;
	}
	
	/**
	 * Save data for a graph.
	 * 
	 * <p>
	 * This only enables saving if the PCR settings for permit graph save are
	 * set to true
	 * 
	 * <p>
	 * Note that this must be called on the Swing thread for dynamic files to be
	 * saved properly.
	 * 
	 * @param dataSource The {@link ScatterGraphDataSource} that defines the
	 * 			data in a graph.
	 * @param view The {@link ScatterGraphView} which is the view on the graph
	 * 			itself from which the data is to be saved
	 */
	public static void enableSave(ScatterGraphDataSource dataSource,
			ScatterGraphView view) {
		if (settings().canSaveGraphs()) {
			GeneralConfig gc = getGeneralConfig().get();
			ScatterGraphActions.enableSave(dataSource, view,
					gc.pathAsFile(gc.defaultExportDirectory().get()),
					getPathTracking());
		}
	}
	
	/**
	 * Save data for a graph.
	 * 
	 * <p>
	 * This only enables saving if the PCR settings for permit graph save are
	 * set to true
	 * 
	 * <p>
	 * Note that this must be called on the Swing thread for dynamic files to be
	 * saved properly.
	 * 
	 * @param dataSource The {@link ScatterGraphDataSource} that defines the
	 * 			data in a graph.
	 * @param view The {@link ScatterGraphView} which is the view on the graph
	 * 			itself from which the data is to be saved
	 */
	public static <T extends Comparable<T>> void enableSave(org.tornetro.graph.generic.scatter.ScatterGraphDataSource<T> dataSource,
			org.tornetro.graph.generic.scatter.ScatterGraphView<T> view) {
		if (settings().canSaveGraphs()) {
			GeneralConfig gc = getGeneralConfig().get();
			org.tornetro.graph.generic.scatter.ScatterGraphActions.enableSave(dataSource, view,
					gc.pathAsFile(gc.defaultExportDirectory().get()),
					getPathTracking());
		}
	}

	/**
	 * Store a graph with associated additional information to a file.
	 * 
	 * <p>
	 * This only enables saving if the PCR settings for permit graph save are
	 * set to true
	 * 
	 * <p>
	 * Note that this should be called on the Swing thread for dynamic files to
	 * be saved properly.
	 * 
	 * @param dataSourceProp The {@link Prop} which contains the
	 *        {@link CategorySource} that defines the data in a graph. This may
	 *        be dynamically changed when the {@link CategorySource} changes.
	 * @param view
	 *            The {@link CategoryGraphView} which is the view on the graph
	 *            itself from which the data is to be saved
	 * @param selectionProp
	 *            The {@link Prop} which contains the {@link CategorySelect}
	 * @param primaryStyle
	 *            The {@link CategoryStyle} for the primary data
	 * @param secondaryStyle
	 *            The {@link CategoryStyle} for the secondary data
	 * @param defaultDirectory
	 *            initial directory to save files in
	 */
	public static void enableSave(Prop<CategorySource> dataSourceProp,
			CategoryGraphView view, Prop<CategorySelect> selectionProp,
			CategoryStyle primaryStyle, CategoryStyle secondaryStyle,
			File defaultDirectory) {
		if (settings().canSaveGraphs()) {
			CategoryGraphActions.enableSave(dataSourceProp, view,
					selectionProp, primaryStyle, secondaryStyle,
					defaultDirectory);
		}
	}
	
	/**
	 * An export button, including record of the {@link TableExporter} chosen
	 * to implement it. This is useful when multiple export buttons are in
	 * use, to establish which of them was used.
	 */
	@SuppressWarnings("serial")
	public static class ExportButton extends JButton {

		private final TableExporter exporter;
		
		/**
		 * Constructor
		 * @param action Chained {@link Action}
		 * @param exporter The exporter
		 */
		public ExportButton(Action action, TableExporter exporter) {
			super(action);
			this.exporter = exporter;
		}

		/**
		 * @return The {@link TableExporter} used whenever an export occurs
		 */
		public TableExporter getExporter() {
			return exporter;
		}
	}
	
	/**
	 * Create a button that can used to save tables of data
	 * 
	 * @param dataSource
	 *            JTable to save data from
	 * @param defaultDirectory
	 *            initial directory to save files in
	 * @param valueExporters The value exporters
	 * @return a button that can be shown in a frame or dialog
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static ExportButton exportButtonFor(final JTable dataSource, final File defaultDirectory,
			final ValueExporter... valueExporters) {
	
		// The reference wraps a throwaway prop; it only exists to supply the bean the save action
		// expects.
		final ReferenceDefault bean = ReferenceDefault.create(Props.create("Bob", "Bob"));
		
		List exports = new LinkedList();
		
		TableExportSaver<JTable> standardExport =
			new TableExportSaver<JTable>(dataSource, valueExporters);
		
		exports.add(standardExport);
		
		Locale systemLocale = PCR.getSystemLocale();
		
		TableExportSaver<JTable> localisedExport = null;
		// The localised export is only offered when a system locale has been set and the setting
		// allows it; when preferred it goes first and so becomes the default.
		if (systemLocale != null && PCR.settings().enableLocalisedCSVTableExport()) {
			localisedExport =
					new TableExportSaver<JTable>(dataSource, systemLocale, valueExporters);
			if (PCR.settings().preferLocalisedCSVTableExport()) {
				exports.add(0, localisedExport);
			} else {
				exports.add(localisedExport);
			}
		}
		
		TableExportSaverPDF<JTable> pdfExport = new TableExportSaverPDF<JTable>(dataSource);
		exports.add(pdfExport);
		
		Map filePanels = new HashMap();
		filePanels.put(standardExport.getFileType(), new DefaultFileTypeSettingsPanel(".csv", Messages.getString("PCR.export_csv_file_type_description"))); //$NON-NLS-2$
		if (localisedExport!=null) {	
			filePanels.put(
				localisedExport.getFileType(),
				new DefaultFileTypeSettingsPanel(".csv (l)", //$NON-NLS-1$
					Messages.getString("PCR.export_localised_csv_file_type_description1") +
					systemLocale +
					Messages.getString("PCR.export_localised_csv_file_type_description2") +
					LocalizedCSVTabulatorTarget.getCSVSeparator(systemLocale) +
					Messages.getString("PCR.export_localised_csv_file_type_description3") +
					LocalizedCSVTabulatorTarget.getDecimalSeparator(systemLocale) +
					Messages.getString("PCR.export_localised_csv_file_type_description4")));
		}
		filePanels.put(pdfExport.getFileType(), new DefaultFileTypeSettingsPanel(".pdf", Messages.getString("PCR.export_pdf_file_type_description")));
	
		SaveAsFromSourceAction action = SaveAsFromSourceAction.createExport(
				exports,
				new Source<Bean>() {
	
					@Override
					public Bean get() throws NoInstanceAvailableException {
						return (Bean) bean;
					}
				},
				defaultDirectory, null, false,
				filePanels);
	
		action.setPathtrackingKey("Table export"); //$NON-NLS-1$
		// The button remembers the standard exporter, so copying uses the plain format even when
		// the localised one is preferred for saving.
		return new ExportButton(action, standardExport.getExporter());
	}

	/**
	 * Create a button that can used to save tables of data and enable copying
	 * 
	 * @param table
	 *            JTable to save data from
	 * @param exporters The value exporters
	 * @return The button
	 */
	public static ExportButton exportButtonAndCopyKeysFor(final JTable table, final ValueExporter... exporters) {
		GeneralConfig config = getGeneralConfig().get();
		File dir = config.pathAsFile(config.defaultExportDirectory().get());
		ExportButton button = exportButtonFor(table, dir, exporters);
		TableExportTransferHandler.createAndAttach(table, button.getExporter());
		return button;
	}

	public static Handler enableLogging(
			String appName,
			int appLogLimit, int appLogCount,
			int jmdnsLogLimit, int jmdnsLogCount,
			Class<?>...loggedClasses
			) throws SecurityException, IOException {
		
		System.out.println("Enabled logging...");
		
		Handler fileHandler = null;
		String separator = "/";
		Logger mainLogger = Logger.getLogger("");
		
		// Remove the handlers
		for (Handler handler : mainLogger.getHandlers()) {
			// Every existing root handler is removed before new ones are added, so messages are
			// not printed twice.
			mainLogger.removeHandler(handler);
		}
		
		// Set log levels
		Logger.getLogger("").setLevel(Level.WARNING);
		for (Class<?> cls : loggedClasses) {
			Logger.getLogger(cls.getCanonicalName()).setLevel(Level.FINEST);
		}
		
		Logger jmdnsLogger = Logger.getLogger("javax.jmdns");
		// jmdns messages go only to their own file handler, not to the console or main log.
		jmdnsLogger.setUseParentHandlers(false);

		ConsoleHandler conHandler = new ConsoleHandler();
		conHandler.setLevel(Level.ALL);
		Logger.getLogger("").addHandler(conHandler);

		try {
			// Files are named after the app, inside the configuration directory, rotating at the
			// given size limit and count.
			fileHandler = new FileHandler(
					configurationDirectory().getCanonicalPath()
					+ separator + appName + "-log",
					appLogLimit, appLogCount);
			fileHandler.setLevel(Level.ALL);
			Logger.getLogger("").addHandler(fileHandler);

			LogRecord record = new LogRecord(Level.INFO,
					"Pecan starting.");
			fileHandler.publish(record);
		} catch (Exception e) {
			// Should handle as otherwise if there is a problem we can't tell
			// the end user
			conHandler.publish(
					new LogRecord(Level.WARNING,
							"Could not create main file handler, could be file or lock problem: "
									+ e.getMessage()));
			e.printStackTrace();
		}

		try {
			jmdnsLogger.addHandler(new FileHandler(
					configurationDirectory().getCanonicalPath()
					+ separator + appName + "-jmdns-log",
					jmdnsLogLimit, jmdnsLogCount));
		} catch (Exception e) {
			// Should handle as otherwise if there is a problem we can't tell
			// the end user
			conHandler.publish(
					new LogRecord(Level.WARNING,
							"Could not create jmdns file handler, could be file or lock problem."));

		}
		
		// The main file handler is returned when it was created; otherwise the console handler.
		if (fileHandler != null) {
			return fileHandler;
		} else {
			return conHandler;
		}
	}
	
	private static String readAppVersion() {
		String SVN_REV_PROPERTY_NAME = "appversion";

		// read the version property from the bundled appversion resource
		InputStream is = PCR.class
				.getResourceAsStream("/com/norratro/build/appversion/appversion.properties");
		if (is == null) {
			return "INTERNAL";
		}

		Properties props = new Properties();
		try {
			props.load(is);
			String prop = props.getProperty(SVN_REV_PROPERTY_NAME);
			return prop == null ? "INTERNAL" : prop;
		} catch (IOException e) {
			logger.fine("Can't load properties for appversion");
			return "INTERNAL";
		}

	}
	
	/**
	 * app version string without its last dot-separated part
	 */
	private static String briefAppVersion(String readAppVersion) {
		int lastDotIndex = readAppVersion.lastIndexOf(".");
		// Example: "1.2.3" gives "1.2"; "123" or ".5" are returned unchanged because the dot index
		// is not above 0.
		if (lastDotIndex > 0) {
			return readAppVersion.substring(0, lastDotIndex);
		} else {
			return readAppVersion;
		}
	}

	/**
	 * @return appversion string.
	 * @param briefVersion
	 */
	public static synchronized String userVersionNumberString(boolean briefVersion) {
		return briefVersion
				? PCR.userVersionNumberBriefString
				: PCR.userVersionNumberString;
	}
	
	/**
	 * Saves the project from an experiment
	 * 
	 * @param experiment The experiment to save the project for
	 * @param saveDirectory directory to save in
	 * @param saveName Name to use in the saved file
	 * @throws IOException If there is a problem saving
	 */
	public static void saveExperimentsProject(Experiment experiment, File saveDirectory, String saveName) throws IOException {
		DateTime now = new DateTime();
    	// Timestamp has minute precision, so two saves of the same name within one minute write to
    	// the same file.
    	DateTimeFormatter formatter = DateTimeFormat.forPattern("YYYY-MM-dd HH-mm");
    	File nextFile = new File(saveDirectory,saveName+"-"+now.toString(formatter));
		File filePPF = fileSaver().getFileType().enforceNaming(nextFile);
		Workspace ws;
		// Only the read of the field is locked; the workspace must have been registered first, or
		// this throws on null.
		synchronized (REGISTERED_WORKSPACE_LOCK) {
			ws = REGISTERED_WORKSPACE;
		}
		// The project list is copied while holding the props lock, then iterated without it, so
		// saving does not run under the lock.
		Props.acquire();
		List<Project> projects;
		try {
			projects = new ArrayList<Project>(ws.projects().get());
		} finally {
			Props.release();
		}
		for (Project project : projects) {
			if (project.experiment().get().equals(experiment)) {
				saveProjectOfSavedRun(project, filePPF);
				if (PCR.getPathTracking()!=null) {
					PCR.getPathTracking().put(project, filePPF, HasAssociatedFile.AssociationLocus.SAVE);
				}
				// Only the first project for the experiment is saved.
				return;
			}
		}
	}
	
	/**
	 * Convenience method to usefully update the settings of all matchin projects
	 * to the current settings
	 * @param updateSettings Transformer which returns true on {@link Project}s which
	 * 		are to have their settings updated (e.g. experiments which should not get new settings
	 * 		may return false)
	 * @return The {@link Project} that used to contain the experiment, in case another save is needed
	 * 			or null if no such {@link Project} exists
	 * @throws IOException If anything went wrong when saving
	 */
	public static Project saveMatchingProjectWithUpdatedSettings(final Transformer<Project, Boolean> updateSettings)
			throws IOException {
		return saveMatchingProject(updateSettings, new Transformer<String, String>(){

            @Override
            public String transform(String from) {
                return Messages.getString("PCR.legacy_settings_prefix") + from;
            }}, false);
	}

  
	
	/**
	 * Saves the first matching project using the current settings,
	 * with an optional changed name.
	 * 
	 * @param shouldUpdate {@link Transformer} which returns true on the {@link Project} to save
	 * @param changeName {@link Transformer} method to change the name of the old
	 * 		project for the purposes of saving (can be null)
	 * @param asCopy Whether to save as a copy
	 * @return The {@link Project} that used to contain the experiment, in case another save is needed
	 * 			or null if no such {@link Project} exists
	 * @throws IOException If anything went wrong when saving
	 */
	public static Project saveMatchingProject(Transformer<Project, Boolean> shouldUpdate,
			Transformer<String, String> changeName, boolean asCopy) throws IOException {
		Workspace ws;
		synchronized (REGISTERED_WORKSPACE_LOCK) {
			ws = REGISTERED_WORKSPACE;
		}
		GeneralConfig s = PCR.getGeneralConfig().get();
		File fileDir = s.pathAsFile(s.defaultProjectDirectory().get());
		PathTracking pr = PCR.getPathTracking();
		List<FileSaver<Project>> saversList = new LinkedList<FileSaver<Project>>();
		saversList.addAll(PCR.fileSavers());
		Props.acquire();
		List<Project> projects;
		try {
			projects = new ArrayList<Project>(ws.projects().get());
		} finally {
			Props.release();
		}
		for (final Project project : projects) {
			// Only the first project accepted by the transformer is saved and returned.
			if (shouldUpdate.transform(project)) {
				// Save the matching project
				SaveAsFromSourceAction.create(saversList,
						new Source<Project>(){

							@Override
							public Project get()
									throws NoInstanceAvailableException {
								return project;
							}}, fileDir, pr, false, changeName, asCopy).save();
				return project;
			}
		}
		return null;
	}
	
	/**
	 * Gets the project for the given experiment
	 * 
	 * @param experiment experiment
	 * @return the project, or null if none
	 */
	public static Project getProjectForExperiment(Experiment experiment) {
		Workspace ws;
		synchronized (REGISTERED_WORKSPACE_LOCK) {
			ws = REGISTERED_WORKSPACE;
		}
		Props.acquire();
		List<Project> projects;
		try {
			projects = new ArrayList<Project>(ws.projects().get());
		} finally {
			Props.release();
		}
		for (Project project : projects) {
			if (project.experiment().get().equals(experiment)) {
				return project;
			}
		}
		return null;
	}

	/**
	 * Autosaves the first project which uses the given run
	 * 
	 * @param run
	 * @param autoSaveDirectory
	 * @throws IOException If anything went wrong when saving
	 */
	public static void autoSaveRunsProject(Run run, File autoSaveDirectory)
			throws IOException {
		
		Workspace ws;
		synchronized (REGISTERED_WORKSPACE_LOCK) {
			ws = REGISTERED_WORKSPACE;
		}
		Props.acquire();
		List<Project> projects;
		try {
			projects = new ArrayList<Project>(ws.projects().get());
		} finally {
			Props.release();
		}
		for (final Project project : projects) {
			if (project.experiment().get().run().get().equals(run)) {

				String projectName = project.name().get();
				projectName = FileUtils.sanitiseFileName(projectName);
				
				File nextFile = new File(autoSaveDirectory,projectName);
				File filePPF = fileSaver().getFileType().enforceNaming(nextFile);
				int count = 2;
				// Example: with "Run.ppf" present, tries "Run (2).ppf", then "Run (3).ppf", until
				// a free name is found.
				while (filePPF.exists()) {
					nextFile = new File(
							autoSaveDirectory,
						FileUtils.sanitiseFileName(projectName + " (" + count +")"));
					filePPF = fileSaver().getFileType().enforceNaming(nextFile);
					count++;
				}
				
				saveProjectOfSavedRun(project, filePPF);

				// Marks the run as auto-saved only after the save succeeded.
				project.experiment().get().run().get().putAdditionalData("Auto save", Boolean.class, true);
				
				return;
			}
		}
	}
	
	/**
	 * Saves a run's project
	 * 
	 * @param run
	 * @param saveDirectory
	 * @param saveName
	 * @throws IOException If anything went wrong when saving
	 */
	public static void saveRunsProject(Run run, File saveDirectory, String saveName) throws IOException {

		DateTime now = new DateTime();
    	DateTimeFormatter formatter = DateTimeFormat.forPattern(
    			"YYYY-MM-dd HH-mm");
		File filePPF = fileSaver().getFileType().enforceNaming(new File(
				saveDirectory, FileUtils.sanitiseFileName(saveName + "-"
    					+ now.toString(formatter))));
		Workspace ws;
		synchronized (REGISTERED_WORKSPACE_LOCK) {
			ws = REGISTERED_WORKSPACE;
		}
		Props.acquire();
		List<Project> projects;
		try {
			projects = new ArrayList<Project>(ws.projects().get());
		} finally {
			Props.release();
		}
		for (Project project : projects) {
			if (project.experiment().get().run().get().equals(run)) {
				saveProjectOfSavedRun(project, filePPF);
				if (PCR.getPathTracking()!=null) {
					PCR.getPathTracking().put(project, filePPF, HasAssociatedFile.AssociationLocus.SAVE);
				}
				return;
			}
		}
	}
	
	/**
	 * Saves the project with its run's not-saved flag cleared, so the file records the run as
	 * saved; the flag is put back if the save throws.
	 */
	private static void saveProjectOfSavedRun(Project project, File filePPF) throws IOException {
		Prop<Boolean> runAndNotSaved = project.experiment().get().run().get().runAndNotSaved();
		boolean notSaved = runAndNotSaved.get();
		runAndNotSaved.set(false);
		try {
			fileSaver().save(project, filePPF);
		} catch (IOException e) {
			runAndNotSaved.set(notSaved);
			throw e;
		}
	}

	private static Workspace REGISTERED_WORKSPACE;
	
	private static Object REGISTERED_WORKSPACE_LOCK = new Object();
	
	/**
	 * @param w Workspace to register so that the PCR system can save it.
	 */
	public static void registerWorkspace(WorkspaceDefault w) {
		synchronized (REGISTERED_WORKSPACE_LOCK) {
			REGISTERED_WORKSPACE = w;
		}
	}

	/**
	 * Prepare for a run to be started.
	 * Shows the auto save dialog depending on the general config. This
	 * works on the Swing thread, waiting for it if called from another thread
	 */
	public static void prepareForRun() {
		if (SwingUtilities.isEventDispatchThread()) {
			// The dialog is shown when the config flag is false.
			if (!getGeneralConfig().get().showAutoSaveDialog().get()) {
				new AutoSaveDialog(
					ReferenceDefault.create(PCR.getGeneralConfig())
						).setVisible(true);
			}
		} else {
			try {
				SwingUtilities.invokeAndWait(new Runnable(){

					@Override
					public void run() {
						if (!getGeneralConfig().get().showAutoSaveDialog().get()) {
							new AutoSaveDialog(
								ReferenceDefault.create(PCR.getGeneralConfig())
									).setVisible(true);
						}
					}});
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Defines a locale to control defaults for standard formats.
	 */
	static private Locale defaultLocale = null;
	
	/**
	 * Set the default locale.
	 * @param defaultLocale
	 */
	public static void setDefaultLocale(Locale defaultLocale) {
		PCR.defaultLocale = defaultLocale;
	}
	
	/**
	 * @return The default locale to control defaults for standard formats
	 */
	public static Locale getDefaultLocale() {
		return defaultLocale;
	}
	
	/**
	 * Defines a locale to control defaults for system formats.
	 */
	static private Locale systemLocale = null;
	
	/**
	 * Set the system locale.
	 * @param systemLocale
	 */
	public static void setSystemLocale(Locale systemLocale) {
		PCR.systemLocale = systemLocale;
	}
	
	/**
	 * @return The system locale to control defaults for system formats
	 */
	public static Locale getSystemLocale() {
		return systemLocale;
	}

	/**
	 * Prompts user to save legacy settings project.
	 */
	public static Project promptAndSaveForSettingsUpdate(Transformer<Project, Boolean> shouldUpdate) {
		int result = JOptionPane.showConfirmDialog(
				null,
				Messages.getString("PCR.update_settings_warning1")+Messages.getString("PCR.update_settings_warning2")+Messages.getString("PCR.update_settings_warning3")+Messages.getString("PCR.update_settings_warning4")+Messages.getString("PCR.update_settings_warning5")+Messages.getString("PCR.update_settings_warning6")+Messages.getString("PCR.update_settings_warning7")+Messages.getString("PCR.update_settings_warning8")+Messages.getString("PCR.update_settings_warning9"),
				Messages.getString("PCR.update_settings_warning_title"),
				JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE
				);
		
		// YES_OPTION and OK_OPTION share the same value, so "Yes" proceeds to save.
		if (result == JOptionPane.OK_OPTION) {
			try {
				return PCR.saveMatchingProjectWithUpdatedSettings(shouldUpdate);
			} catch (IOException io) {
				JOptionPane.showMessageDialog(null,
						Messages.getString("PCR.failed_to_save_copy_with_legacy_settings1")
						+Messages.getString("PCR.failed_to_save_copy_with_legacy_settings2")
						+Messages.getString("PCR.failed_to_save_copy_with_legacy_settings3"));
				return null;
			}	
		} else {
			return null;
		}
	}
	
	/**
	 * Icon for use in include button
	 */
	private static final Icon includeIcon =
		Views.getIconFactory().getIcon(IconFactory.IconSize.SMALL, "actions", "list-add");
	
	/**
	 * Icon for use in exclude button
	 */
	private static final Icon excludeIcon =
		Views.getIconFactory().getIcon(IconFactory.IconSize.SMALL, "actions", "list-remove");
	
	/**
	 * Creates a {@link JButton} which can be used to set exclusion for a selection.
	 * <p>
	 * When pushed, the button attempts to set the {@link AnalysisExclusion#excluded()}
	 * property of all selected indices to true (if inclusion is false) or false (if inclusion is true)
	 * 
	 * @param selection the selection
	 * @param exclusions All the exclusions for the experiment
	 * @param inclusion If true then this means if a sample is selected it should be included. (positive) Else exclude it (negative)
	 * @return The button
	 */
	public static JButton exclusionBySelectionButton(final Prop<? extends CCollection<Integer>> selection,
			final Prop<CList<AnalysisExclusion>> exclusions, boolean inclusion) {
		
		
		final boolean including = inclusion;
		
		AbstractAction action = new AbstractAction( including ?
				Messages.getString("PCR.include_selection") : Messages.getString("PCR.exclude_selection"),including ? includeIcon : excludeIcon ) {

			@Override
			public void actionPerformed(ActionEvent evt) {
				if (exclusions == null) return;
				Props.acquire();
				try {
					CList<AnalysisExclusion> exc = exclusions.get();
					CCollection<Integer> sel = selection.get();
					
					if (exc == null || sel == null) return;
					
					for (Integer i : sel) {
						// Null entries and null exclusions are skipped; an index outside the
						// exclusion list is not checked here.
						if (i == null) continue;
						AnalysisExclusion ex = exc.get(i);
						if (ex == null) continue;
						// Only changed values are set, to avoid firing change events for wells
						// already in the requested state.
						if (ex.excluded().get() != !including) {
							ex.excluded().set(!including);
						}
					}
				} finally {
					Props.release();
				}
				
			}};
		return new JButton(action);
	}

    /**
     * Get the string to be displayed when dyes from the same group are in the same well
     * @return the error message
     */
    public static String dyesFromSameGroupError(){
        return "Dyes from the same group are in the same well, or dye has invalid calibration.";
    }

}

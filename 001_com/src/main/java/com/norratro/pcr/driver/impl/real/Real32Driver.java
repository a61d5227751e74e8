/*
 * Drives Real32 qPCR instruments. It finds networked instruments through a single shared NeroConf
 * service-discovery instance, which is guarded by neroConfLock. It keeps the registered
 * instruments and available dyes in a persistent-data property. It lets the user choose or
 * register an instrument through Swing dialogs, either by discovery or by a typed serial that maps
 * to a link-local address. It turns a profile and run settings into optics and per-stage payloads,
 * deriving acquisition times from a camera frame-timing model. It also sends firmware over the
 * network or as a USB upgrade file, moves files to and from the instrument, and checks and
 * rescales dye calibrations.
 */
package com.norratro.pcr.driver.impl.real;

import com.norratro.communications.FileWriteRequest;
import com.norratro.communications.ITISNetworkComms;
import com.norratro.communications.ITISNetworkConnectionException;
import com.norratro.communications.Payload;
import com.norratro.communications.view.FileWritingResult;
import com.norratro.communications.view.ITISNetworkCommsDialog;
import com.norratro.fso.FSODyeCalibration;
import com.norratro.maths.util.CRC16;
import com.norratro.neroconf.NeroConf;
import com.norratro.pcr.PCR;
import com.norratro.pcr.acquisition.AcquisitionMode;
import com.norratro.pcr.acquisition.AcquisitionQuality;
import com.norratro.pcr.acquisition.DyeBrightness;
import com.norratro.pcr.acquisition.impl.AcquisitionRequestDefault;
import com.norratro.pcr.device.DeviceSummary;
import com.norratro.pcr.device.impl.DeviceSummaryFHA;
import com.norratro.pcr.device.run.Run;
import com.norratro.pcr.device.run.RunState;
import com.norratro.pcr.driver.Instrument;
import com.norratro.pcr.driver.ProjectDriver;
import com.norratro.pcr.driver.impl.real.view.Real32InstrumentIconAndHTMLRenderer;
import com.norratro.pcr.driver.impl.real.view.Real32InstrumentOneLineRenderer;
import com.norratro.pcr.driver.real32.dna.NanoDNA;
import com.norratro.pcr.dye.Dye;
import com.norratro.pcr.dye.DyeCalSpec;
import com.norratro.pcr.dye.DyeInstrumentType;
import com.norratro.pcr.dye.DyeSource;
import com.norratro.pcr.dye.impl.DyeDefault;
import com.norratro.pcr.experiment.impl.ExperimentDefault;
import com.norratro.pcr.icons.PCRIcons;
import com.norratro.pcr.profile.Phase;
import com.norratro.pcr.profile.Profile;
import com.norratro.pcr.profile.Stage;
import com.norratro.pcr.profile.impl.StageDefault;
import com.norratro.pcr.project.Project;
import com.norratro.pcr.project.ProjectFilter;
import com.norratro.pcr.project.impl.ProjectDefault;
import com.norratro.pcr.project.impl.Segment;
import com.norratro.pcr.project.impl.SegmentedPPF;
import com.norratro.pcr.view.project.PTFSource;
import com.norratro.real32.firmware.FirmwareVersion;
import com.norratro.real32driver.DyeCollector;
import com.norratro.real32driver.Real32Instrument;
import com.norratro.real32driver.Real32InstrumentConnection;
import com.norratro.real32driver.Real32InstrumentDyes;
import com.norratro.real32driver.Real32InstrumentType;
import com.norratro.real32driver.Real32InstrumentTypeProjectFilter;
import com.norratro.real32driver.Real32Plugin;

import java.awt.Frame;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.collection.CList;
import org.tornetro.io.filetypes.FileLoader;
import org.tornetro.io.filetypes.FileType;
import org.tornetro.io.filetypes.impl.FileTypeDefault;
import org.tornetro.properties.Prop;
import org.tornetro.system.Props;
import org.tornetro.transformer.Transformer;
import org.tornetro.ui.IconFactory;
import org.tornetro.ui.impl.IconAndHTMLCellRenderer;
import org.tornetro.ui.impl.ImmutableIcon;
import org.tornetro.util.FileUtils;
import org.tornetro.util.GeneralUtils;
import org.tornetro.util.ListSelectionSource;
import org.tornetro.util.NoInstanceAvailableException;
import org.tornetro.util.Pair;
import org.tornetro.util.SemVer;
import org.tornetro.util.Source;
import org.tornetro.util.StringUtilities;
import org.tornetro.util.ViewUtils;
import org.tornetro.view.table.impl.TableRowViewDirect;

/**
 * Most helpers are static and share static state (discovery, required instrument type, required
 * IMI, template folder), so every driver instance sees the same settings.
 */
public class Real32Driver extends BeanDefault implements ProjectDriver {

	/**
	 * Filled only through addDefaultFactorySpecifiedDye. While it is empty, factorySpecifiedDyes
	 * falls back to its built-in list instead.
	 */
	private static List<Dye> defaultFactorySpecifiedDyes = new ArrayList<Dye>();
	
	/**
	 * Lower bound in seconds for a stage hold after profileToStagePayloads subtracts the full-hold
	 * acquisition time.
	 */
	public static double MIN_HOLD_SECONDS = 0.01;
	
	/**
	 * Holds the template source that PTFSource.getProject reads and may fill when new projects are
	 * built from templates.
	 */
	private static AtomicReference<PTFSource> templateSource = new AtomicReference<PTFSource>(null);	
	/**
	 * Passed with the template folder name so that template projects are filtered to Real32
	 * instrument types.
	 */
	private static ProjectFilter templateProjectFilter = new Real32InstrumentTypeProjectFilter();
	
	public static final String BINARY_IMAGE_ADDITIONAL_DATA_KEY = "BINARY_IMAGE_ADDITIONAL_DATA_KEY";
	public static final String DIAGNOSTICS_ADDITIONAL_DATA_KEY = "DIAGNOSTICS_ADDITIONAL_DATA_KEY";
	public static final String KEITHLEY_ADDITIONAL_DATA_KEY = "CALIBRATION_TEMPERATURES_ADDITIONAL_DATA_KEY";
	public static final String TEMPERATURES_NANO_ADDITIONAL_DATA_KEY = "TEMPERATURES_NANO_ADDITIONAL_DATA_KEY";
	public static final String NANO_DNA_ADDITIONAL_DATA_KEY = "NANO_DNA_ADDITIONAL_DATA_KEY";
	
	/**
	 * Bounds for the camera clock in continuousAcquisitionTimeForUsedExcitationTime. The maximum
	 * is the starting clock, and the minimum is the floor when a long frame forces the clock down.
	 */
	private static final int MIN_CAMERA_CLOCK_HZ = 6000000;
	private static final int MAX_CAMERA_CLOCK_HZ = 12000000;
	
	/**
	 * The three firmware timeouts are handed unchanged to
	 * ITISNetworkCommsDialog.dialogWhileFileWriting by sendFirmware, as total, start and progress
	 * limits.
	 */
	protected static final long FIRMWARE_TOTAL_TIMEOUT = 240000; // 4 minute timeout
	protected static final long FIRMWARE_START_TIMEOUT = 30000;
	protected static final long FIRMWARE_PROGRESS_TIMEOUT = 240000;
	
	/**
	 * Destination path on the instrument that sendFirmware writes the firmware image to.
	 */
	public static final String FIRMWARE_LOCATION = "/dev/mtdblock1";
	
	/**
	 * Lets the instrument and dye lists be built with
	 * Props.editableListFrom(...).via(toPersistentData), so they read and write through whatever
	 * Real32PersistentData the driver's persistentData property currently holds.
	 */
	public static final Transformer<Real32Driver,Prop<Real32PersistentData>> toPersistentData = new Transformer<Real32Driver, Prop<Real32PersistentData>>() {
		@Override
		public Prop<Real32PersistentData> transform(Real32Driver source) {			
			return source.persistentData();
		}		
	};
		
	/**
	 * Name given to every instrument created by discovery or by serial entry, until the user
	 * renames it.
	 */
	private static final String DEFAULT_NEW_INSTRUMENT_NAME = Real32Plugin.instrumentTypeName();
	
	/**
	 * Logger
	 */
	private static final Logger logger = GeneralUtils.logger(Real32Driver.class);
	
	/**
	 * Location of firmware resource.
	 */
	private static final String FIRMWARE_RESOURCE = "/com/norratro/real32/firmware/real32_uImage";
	
	/**
	 * Service type used to discover ITIS devices on the network.
	 */
	private static final String ITIS_DEVICE_SERVICE_TYPE = "_itis-device._tcp.local.";	
	
	/**
	 * NeroConf instance used for Real32 connectivity.
	 * <p>
	 * Only access this object under the protection of neroConfLock
	 */
	private static NeroConf neroConf;
	
	/**
	 * Lock used to synchronise access to neroConf
	 */
	private static Object neroConfLock = new Object();
	
	/**
	 * Mappings between dye brightness and data acquisition presets.
	 */
	private static EnumMap<DyeBrightness, Real32AcquisitionPreset> dyeBrightnessToPreset, dyeBrightnessToPresetDichroicFilter, dyeBrightnessToPresetRSO;
	
	/**
	 * Target seconds for one single acquisition at each quality. The oversample methods divide
	 * this by a preset's per-acquisition time.
	 */
	private static EnumMap<AcquisitionQuality, Double> acquisitionQualityToSingleAcquisitionTime;
	
	static {
		// Standard-filter excitation times in seconds. Bright and normal are short, and faint is
		// 1.99 s, the same as the faint time in the other two families.
		double brightTime = 0.08;
		double normalTime = 0.25;
		double faintTime = 1.99;
		
		// Each per-acquisition time comes from the camera frame model, so a change to
		// continuousAcquisitionTimeForUsedExcitationTime also changes these presets and every
		// oversample count that depends on them.
		double brightAcquisitionTime = continuousAcquisitionTimeForUsedExcitationTime(brightTime);
		double normalAcquisitionTime = continuousAcquisitionTimeForUsedExcitationTime(normalTime);
		double faintAcquisitionTime = continuousAcquisitionTimeForUsedExcitationTime(faintTime);
		
		Real32AcquisitionPreset brightPreset = new Real32AcquisitionPreset(brightTime, brightAcquisitionTime, DyeBrightness.BRIGHT);
		Real32AcquisitionPreset normalPreset = new Real32AcquisitionPreset(normalTime, normalAcquisitionTime, DyeBrightness.NORMAL);
		Real32AcquisitionPreset faintPreset = new Real32AcquisitionPreset(faintTime, faintAcquisitionTime, DyeBrightness.FAINT);
		
		// Dichroic-filter family: half the standard bright and normal times, with the same faint
		// time.
		double brightDichroicTime = 0.04;
		double normalDichroicTime = 0.125;
		double faintDichroicTime = 1.99;
		
		double brightDichroicAcquisitionTime = continuousAcquisitionTimeForUsedExcitationTime(brightDichroicTime);
		double normalDichroicAcquisitionTime = continuousAcquisitionTimeForUsedExcitationTime(normalDichroicTime);
		double faintDichroicAcquisitionTime = continuousAcquisitionTimeForUsedExcitationTime(faintDichroicTime);
		
		Real32AcquisitionPreset brightDichroicPreset = new Real32AcquisitionPreset(brightDichroicTime, brightDichroicAcquisitionTime, DyeBrightness.BRIGHT);
		Real32AcquisitionPreset normalDichroicPreset = new Real32AcquisitionPreset(normalDichroicTime, normalDichroicAcquisitionTime, DyeBrightness.NORMAL);
		Real32AcquisitionPreset faintDichroicPreset = new Real32AcquisitionPreset(faintDichroicTime, faintDichroicAcquisitionTime, DyeBrightness.FAINT);
				
		// RSO family: the same bright time as the dichroic family, but a longer normal time of 0.4
		// s.
		double brightRsoTime = 0.04;
		double normalRsoTime = 0.4;
		double faintRsoTime = 1.99;
		
		double brightRsoAcquisitionTime = continuousAcquisitionTimeForUsedExcitationTime(brightRsoTime);
		double normalRsoAcquisitionTime = continuousAcquisitionTimeForUsedExcitationTime(normalRsoTime);
		double faintRsoAcquisitionTime = continuousAcquisitionTimeForUsedExcitationTime(faintRsoTime);
		
		Real32AcquisitionPreset brightRsoPreset = new Real32AcquisitionPreset(brightRsoTime, brightRsoAcquisitionTime, DyeBrightness.BRIGHT);
		Real32AcquisitionPreset normalRsoPreset = new Real32AcquisitionPreset(normalRsoTime, normalRsoAcquisitionTime, DyeBrightness.NORMAL);
		Real32AcquisitionPreset faintRsoPreset = new Real32AcquisitionPreset(faintRsoTime, faintRsoAcquisitionTime, DyeBrightness.FAINT);
		
		
		// Collapses the nine listed brightness levels into three presets. The four brightest
		// levels use the bright preset, NORMAL and QUITE_FAINT use the normal preset, and the
		// three faintest use the faint preset. The two maps below repeat the same grouping.
		dyeBrightnessToPresetRSO = new EnumMap<DyeBrightness, Real32AcquisitionPreset>(DyeBrightness.class);
		dyeBrightnessToPresetRSO.put(DyeBrightness.BRIGHTEST, brightRsoPreset);
		dyeBrightnessToPresetRSO.put(DyeBrightness.VERY_BRIGHT, brightRsoPreset);
		dyeBrightnessToPresetRSO.put(DyeBrightness.BRIGHT, brightRsoPreset);
		dyeBrightnessToPresetRSO.put(DyeBrightness.QUITE_BRIGHT, brightRsoPreset);
		dyeBrightnessToPresetRSO.put(DyeBrightness.NORMAL, normalRsoPreset);
		dyeBrightnessToPresetRSO.put(DyeBrightness.QUITE_FAINT, normalRsoPreset);
		dyeBrightnessToPresetRSO.put(DyeBrightness.FAINT, faintRsoPreset);
		dyeBrightnessToPresetRSO.put(DyeBrightness.VERY_FAINT, faintRsoPreset);
		dyeBrightnessToPresetRSO.put(DyeBrightness.FAINTEST, faintRsoPreset);
	
		// Same grouping as the RSO map, read by oversampleForDichroicFilter and
		// excitationTimeForDyeBrightnessDichroicFilter.
		dyeBrightnessToPresetDichroicFilter = new EnumMap<DyeBrightness, Real32AcquisitionPreset>(DyeBrightness.class);
		dyeBrightnessToPresetDichroicFilter.put(DyeBrightness.BRIGHTEST, brightDichroicPreset);
		dyeBrightnessToPresetDichroicFilter.put(DyeBrightness.VERY_BRIGHT, brightDichroicPreset);
		dyeBrightnessToPresetDichroicFilter.put(DyeBrightness.BRIGHT, brightDichroicPreset);
		dyeBrightnessToPresetDichroicFilter.put(DyeBrightness.QUITE_BRIGHT, brightDichroicPreset);
		dyeBrightnessToPresetDichroicFilter.put(DyeBrightness.NORMAL, normalDichroicPreset);
		dyeBrightnessToPresetDichroicFilter.put(DyeBrightness.QUITE_FAINT, normalDichroicPreset);
		dyeBrightnessToPresetDichroicFilter.put(DyeBrightness.FAINT, faintDichroicPreset);
		dyeBrightnessToPresetDichroicFilter.put(DyeBrightness.VERY_FAINT, faintDichroicPreset);
		dyeBrightnessToPresetDichroicFilter.put(DyeBrightness.FAINTEST, faintDichroicPreset);
		
		// The default family, read through presetForDyeBrightness by oversampleFor and
		// excitationTimeForDyeBrightness.
		dyeBrightnessToPreset = new EnumMap<DyeBrightness, Real32AcquisitionPreset>(DyeBrightness.class);
		dyeBrightnessToPreset.put(DyeBrightness.BRIGHTEST, brightPreset);
		dyeBrightnessToPreset.put(DyeBrightness.VERY_BRIGHT, brightPreset);
		dyeBrightnessToPreset.put(DyeBrightness.BRIGHT, brightPreset);
		dyeBrightnessToPreset.put(DyeBrightness.QUITE_BRIGHT, brightPreset);
		dyeBrightnessToPreset.put(DyeBrightness.NORMAL, normalPreset);
		dyeBrightnessToPreset.put(DyeBrightness.QUITE_FAINT, normalPreset);
		dyeBrightnessToPreset.put(DyeBrightness.FAINT, faintPreset);
		dyeBrightnessToPreset.put(DyeBrightness.VERY_FAINT, faintPreset);
		dyeBrightnessToPreset.put(DyeBrightness.FAINTEST, faintPreset);
		
		// Quality levels get 40, 20 and 10 s at the top, then 5 s for the three middle levels, and
		// 1 s for the three speed levels. For example, NORMAL and QUITE_HIGH_SPEED give identical
		// oversample counts.
		acquisitionQualityToSingleAcquisitionTime = new EnumMap<AcquisitionQuality, Double>(AcquisitionQuality.class);
		acquisitionQualityToSingleAcquisitionTime.put(AcquisitionQuality.HIGHEST_QUALITY, 40.0);
		acquisitionQualityToSingleAcquisitionTime.put(AcquisitionQuality.VERY_HIGH_QUALITY, 20.0);
		acquisitionQualityToSingleAcquisitionTime.put(AcquisitionQuality.HIGH_QUALITY, 10.0);
		acquisitionQualityToSingleAcquisitionTime.put(AcquisitionQuality.QUITE_HIGH_QUALITY, 5.0);
		acquisitionQualityToSingleAcquisitionTime.put(AcquisitionQuality.NORMAL, 5.0);
		acquisitionQualityToSingleAcquisitionTime.put(AcquisitionQuality.QUITE_HIGH_SPEED, 5.0);
		acquisitionQualityToSingleAcquisitionTime.put(AcquisitionQuality.HIGH_SPEED, 1.0);
		acquisitionQualityToSingleAcquisitionTime.put(AcquisitionQuality.VERY_HIGH_SPEED, 1.0);
		acquisitionQualityToSingleAcquisitionTime.put(AcquisitionQuality.HIGHEST_SPEED, 1.0);
	}
	
	/**
	 * Default processing time.
	 */
	protected static final double DEFAULT_PROCESSING_TIME = 0.16666666666666669;
	
	/**
	 * Equal to MAX_CAMERA_CLOCK_HZ, expressed as a double.
	 */
	public static final double DEFAULT_FIXED_CLOCK_FREQUENCY = 12000000.0;
	
	/**
	 * Hot-pixel settings are public constants grouped as time, count threshold and sensor gain.
	 */
	public static final double HOTPIXEL_TIME = 10.0;
	public static final int HOTPIXEL_THRESHOLD = 300;
	public static final MT9MGain HOTPIXEL_GAIN = MT9MGain.x4;
	
	/**
	 * Positive infinity, so no finite photon rate exceeds this default.
	 */
	public static final double DEFAULT_MAX_FOTONS_PER_SECOND = Double.POSITIVE_INFINITY;
	
	public static final double DEFAULT_EXCITATION_TIME_USAGE_FACTOR = 0.9;
	
	/**
	 * Default constructor. Constructs PersistentData and
	 * delegates to the main constructor.
	 */
	public Real32Driver() {
		// Starts from an empty persistent store, so the registered instrument list begins empty.
		// The factory dyes are merged in by the main constructor.
		this(new Real32PersistentData());
	}
	
	/**
	 * Construct a driver with the given persistent data store, starting
	 * instrument discovery and dye collection.
	 * 
	 * @param persistentData
	 */
	public Real32Driver(Real32PersistentData persistentData) {
		//Start instrument discovery
		try {
			// Discovery is created at most once per JVM, under the lock, by whichever driver is
			// constructed first. Later drivers and the static lookups (updateHostForInstrument,
			// visibleInstrumentIds) reuse the same instance.
			synchronized(neroConfLock) {
				if(neroConf == null) {
					neroConf = new NeroConf();
					neroConf.addServiceType(ITIS_DEVICE_SERVICE_TYPE);
					neroConf.start();
				}
			}
		} catch(IOException e) {
			// A discovery start failure is only printed. Construction continues, so the driver
			// still works for USB and manually entered instruments.
			e.printStackTrace();
		}
				
		
		// The name and typeName properties must exist before the list properties that follow are
		// registered on this bean.
		name = create("name", Real32Plugin.instrumentTypeName());
		typeName = create("typeName", TYPE_NAME);
		// Setup persistent data
		this.persistentData = editable(Real32PersistentData.class, "persistentData", persistentData);
		
		// Use persistent data to create mutable list of instruments 
		instruments = addProp(Props.editableListFrom(Real32Instrument.class, this)
				.via(toPersistentData).to(Real32PersistentData.toInstruments));
		
		// Add USB pseudo-instrument to list of instruments
		instrumentsIncludingUSB = calculatedListOn(Real32Instrument.class, "instrumentsIncludingUSB", instruments).
				returning(new Source<List<Real32Instrument>>(){
					// Recomputed from the registered instruments, which are the dependency passed
					// to calculatedListOn.
					@Override
					public List<Real32Instrument> get()
							throws NoInstanceAvailableException {
						CList<Real32Instrument> theseInstruments = instruments.get();
						List<Real32Instrument> toReturn = new ArrayList<Real32Instrument>(theseInstruments.size() + 1);
						toReturn.addAll(theseInstruments);
						// The shared USB pseudo-instrument is always appended last, so the chooser
						// offers it after every registered instrument. It is never stored in
						// persistent data. The size + 1 capacity makes room for it.
						toReturn.add(usbInstrument);
						return toReturn;
					}});
		
		// Use persistent data to create mutable list of available dyes
		availableDyes = addProp(Props.editableListFrom(Dye.class, this)
						.via(toPersistentData).to(Real32PersistentData.toAvailableDyes));
		
		description = create("description", Real32Plugin.instrumentTypeName() + " Instrument");
		
		//Put in a source to choose instruments
		ListSelectionSource <Real32Instrument> instrumentListSource = 
				new ListSelectionSource <Real32Instrument> (
						null, "Choose instrument", instrumentsIncludingUSB, Real32Instrument.class, 
						new TableRowViewDirect <Real32Instrument> (Real32Instrument.class, "Instruments" ), false);
		// Registered instruments are drawn with icon and two-line HTML cells, and the row height
		// is set to match those two lines.
		instrumentListSource.setDefaultRenderer(
				Real32Instrument.class, 
				new IconAndHTMLCellRenderer(Real32InstrumentIconAndHTMLRenderer.get()));
		instrumentListSource.setRowHeight(ViewUtils.iconAndTwoLinesRowHeight());
	
		// Chooses from the registered instruments, or if there are none, offers
		// to register a network instrument or to run using USB
		instrumentSource = new Source<Real32Instrument>() {
			@Override
			public Real32Instrument get() throws NoInstanceAvailableException {
				// With no registered network instrument, the list chooser is skipped and a
				// two-button dialog is shown instead.
				if (instruments().get().isEmpty()) {
					String runUsb = "Run using USB";
					int choice = JOptionPane.showOptionDialog(null,
							"There are no registered network instruments.\n" +
							"Would you like to add one, or run using USB?",
							"No Registered Network Instruments",					
							JOptionPane.YES_NO_OPTION,
							JOptionPane.QUESTION_MESSAGE,
							null,
							new Object[] { "Add network instrument", runUsb },
							runUsb);
					// Choice 0 is "Add network instrument". A newly chosen instrument is added to
					// the persisted list before it is returned, so the next call finds a
					// registered instrument. A null result throws instead.
					if (choice == 0) {
						Real32Instrument toReturn = chooseNewNetworkedInstrument();
						if (toReturn != null) {
							instruments.get().add(toReturn);
						} else {
							throw new NoInstanceAvailableException("No instrument registered, and user failed to register a new one");
						}
						return toReturn;
					} else if (choice == 1) {
						// Choice 1 is "Run using USB". Any other value, such as the -1 returned
						// when the dialog is closed, throws below.
						return usbInstrument;
					} else {
						throw new NoInstanceAvailableException("User closed USB/Network dialog");
					}						
				} else {
					// Otherwise the chooser lists registered instruments plus the USB entry. A
					// cancelled chooser surfaces as its own NoInstanceAvailableException.
					return instrumentListSource.get();
				}
			}
		};
		
		// Medium icon used as the driver's illustration.
		illustration = create("illustration", ImmutableIcon.fromImage(PCRIcons.getImage(IconFactory.IconSize.MEDIUM, "instrument", "mygo")));
		
		System.out.println("Getting factory specified dyes for driver..."); 
		List<Dye> factoryDyes = factorySpecifiedDyes();
		System.out.println("Factory specified dyes for driver: " + factoryDyes);
		// Merges factory dyes into the persisted list. A dye is appended only when contains()
		// finds no equal entry, and the list is replaced only if at least one dye was added, so an
		// unchanged store is not rewritten.
		boolean changed = false;
		List<Dye> theseDyes = new ArrayList<Dye>(persistentData.availableDyes().get());
		for (Dye newDye : factoryDyes) {
			if (!theseDyes.contains(newDye)) {
				theseDyes.add(newDye);
				changed = true;
			}
		}
		if (changed) {
			persistentData.availableDyes().get().replace(theseDyes);
		}
		
		// Dye collection starts last, once the instruments property it reads has been built.
		dyeCollector = new DyeCollector(instruments());
		dyeCollector.start();
	}

	/**
	 * In template mode, the project comes from the shared template source and may be null.
	 * Otherwise a fresh project wraps a new Real32 run. A required IMI, when set, is stamped on
	 * whichever project results.
	 */
	@Override
	public Project createProject() {
		Project project;
		if (PCR.settings().createNewProjectsFromTemplates()) {
			project = PTFSource.getProject(templateSource, templateFolderName(), templateProjectFilter);
		} else {
			project = new ProjectDefault(ExperimentDefault.create(createRun()));
		}
		Long imi = requiredIMI();
		if (imi != null && project != null) {
			project.imi().set(imi);
		}
		return project;
	}

	/**
	 * Marks this driver as controlling real hardware.
	 */
	@Override
	public boolean isPhysicalInstrumentDriver() {
		return true;
	}

	/**
	 * Performs no USB preparation and always reports false.
	 */
	@Override
	public boolean prepareUSBInstrument(Instrument instrument) {
		return false;
	}

	/**
	 * Linear search of registered instruments by exact id. Returns the first match, or null. id
	 * must not be null.
	 */
	public Real32Instrument instrumentFromId(String id) {
		for (Real32Instrument i : instruments.get()) {
			if (id.equals(i.id().get())) {
				return i;
			}
		}
		return null;
	}
	
	/**
	 * Copies the discovered network address onto the instrument whose id matches a device's "id"
	 * text record. The host is written only when it differs, to avoid a property change that would
	 * alter nothing. Nothing happens if discovery never started or no device matches.
	 */
	public static void updateHostForInstrument(Real32Instrument instrument) {
		synchronized(neroConfLock) {
			if(neroConf != null) {
				String id = instrument.id().get();
				// Stops at the first matching device, so duplicate ids resolve to whichever one
				// discovery lists first.
				for(NeroConf.DeviceInfo d : neroConf.getDeviceInfos(ITIS_DEVICE_SERVICE_TYPE)) {
					if(id.equals(d.getTextMap().get("id"))) {
						logger.fine("Found id " + id + " at " + d.getAddress());
						if(instrument.host().get() == null || !instrument.host().get().equals(d.getAddress())) {
							instrument.host().set(d.getAddress());
						}
						return;
					}
				}
				logger.fine("No instrument found for id " + id);
			}
		}
	}
	
	/**
	 * Posts the whole interaction to the Swing event thread and returns at once. Callers cannot
	 * learn whether the file was written.
	 */
	public static void chooseAndWriteUSBUpdate() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Directory-only chooser: the upgrade file is written at the root of the chosen
				// drive as LCNanoUSBUpgrade.upg.
				JFileChooser chooser = new JFileChooser();
				chooser.setDialogTitle("Choose root directory of USB drive");
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				
				if (chooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
					try {
						writeUSBFirmwareUpdateFile(new File(chooser.getSelectedFile(), "LCNanoUSBUpgrade.upg"));
						JOptionPane.showMessageDialog(
								null, 
								"Upgrade file written to USB drive.\n Please insert into LC Nano to be upgraded. \n" +
								"Instrument lights will display purple to indicate upgrade is in progress.\n" +
								" When upgrade is complete, lights will change back to normal.\n" +
								"At this point please disconnect and reconnect instrument power then continue as normal.",
								"Complete", 
								JOptionPane.INFORMATION_MESSAGE);
					} catch(IOException ioException) {
						// Any IOException from building or saving the upgrade file ends up in this
						// error dialog. The exception is not propagated.
						JOptionPane.showMessageDialog(
								null, 
								"Cannot write to USB drive:\n" + ioException.getMessage());
					}
				}
			}
		});
	}
	
	/**
	 * Sends an update stream to an instrument over the given comms, after asking
	 * the user to confirm, running on the Swing EDT.
	 * <p>
	 * Will open firmware update dialog as owned by the given window.
	 * 
	 * @param comms
	 * @param dataInputStream
	 * @param owner 
	 */
	public static void updateFirmware(final ITISNetworkComms comms, final InputStream dataInputStream,
		final Frame owner) {
		
		// The sequence is prompt, request LEDs, send image, close-and-reboot, then report the
		// result. It runs on the event thread, inline if already there, otherwise through
		// invokeAndWait, so the caller blocks until the user has dismissed the result.
		try {
			Runnable r = new Runnable(){
				@Override
				public void run() {

					// Find out if we have a rebooting instrument
					boolean rebooting = comms.supportsReboot();
					// Both capabilities are read before anything is sent. They decide the prompt
					// text and whether the result dialog says the instrument reboots by itself.
					boolean supportsLEDs = comms.supportsLEDsForFirmwareDownload();

					// On cancel, close comms and return
					if (!promptUserToStartFirmwareUpdate(owner, rebooting, supportsLEDs)) {
						// On cancel the connection is closed without a reboot request, and nothing
						// is sent.
						comms.close();
						return;
					}

					// LEDs are requested only after the user confirms, so a cancelled update
					// leaves the instrument display unchanged.
					comms.requestLEDsForFirmwareDownload();
					
					//Send the firmware
					FileWritingResult result = sendFirmware(comms, dataInputStream, owner);

					// Close and reboot if needed
					comms.closeAndReboot();

					//Show the result
					showUpdateFirmwareResult(owner, result, rebooting, supportsLEDs);
					
				}};
			// invokeAndWait must not be called on the event thread itself, so the runnable is
			// executed directly there.
			if (SwingUtilities.isEventDispatchThread()) {
				r.run();
			} else {
				SwingUtilities.invokeAndWait(r);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} 
 	}
	
	/**
	 * Shows a dialog forcing the user to choose whether to update firmware,
	 * or cancel now.
	 * 
	 * @param frame
	 * @param rebooting whether instrument is rebooting
	 * @param supportsLEDs whether instrument supports LEDs
	 * @return true if user has selected ok, i.e. wants to continue, false if cancelled.
	 */
	public static boolean promptUserToStartFirmwareUpdate(Frame frame, boolean rebooting, boolean supportsLEDs) {
		// Cancel is the default button. The method returns true only for index 0; a closed dialog
		// (-1) counts as cancel.
		String[] options = new String[] {
				"Update firmware",
				"Cancel"
		};
		// The purple-display sentence is added only when the instrument supports firmware-download
		// LEDs.
		return JOptionPane.showOptionDialog(null, 
				"The instrument needs to be updated to a new\n" +
				"version. Before updating, make sure that the\n" +
				"instrument is securely connected to power and\n" +
				"network connections. When the update procedure\n" +
				"is started, it cannot be interrupted.\n" +
				"Power and network must be left connected throughout\n" +
				"the update.\n" + (supportsLEDs?"The instrument will display purple while updating\n":"")+ 
				"Do you want to update firmware now, or cancel the update?", 
				"Update firmware?",
				JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.WARNING_MESSAGE,
				null, options, options[1]) == 0;
	}
	
	/**
	 * Opens a modal dialog to send an update stream to the instrument over the given comms.
	 * <p>
	 * Will open firmware update dialog as owned by the given window.
	 * 
	 * @param comms
	 * @param is
	 * @param owner
	 * @return the result of writing the firmware
	 */
	public static FileWritingResult sendFirmware(
		ITISNetworkComms comms, InputStream is,
		java.awt.Frame owner) {
		
		//Begin write file & monitor progress until complete or error. 
		return ITISNetworkCommsDialog.dialogWhileFileWriting(
				comms, is, -1, FIRMWARE_LOCATION, FIRMWARE_TOTAL_TIMEOUT, FIRMWARE_START_TIMEOUT, 
				FIRMWARE_PROGRESS_TIMEOUT, "Sending new firmware to instrument", 
				"<html><b>Do <i>NOT</i> disconnect or power off instrument</b><br/>" +
				"If instrument is disconnected, reconnect it as soon as possible.</html>", 
				owner, true
		) ;
	}
	
	/**
	 * Success text depends on rebooting: a rebooting instrument needs no power cycle, any other
	 * does. Failure text includes the result's toString.
	 */
	public static void showUpdateFirmwareResult(Frame frame, FileWritingResult fileWritingResult, boolean rebooting, boolean supportsLEDs) {
		if (fileWritingResult == FileWritingResult.SUCCESS) {
			JOptionPane.showMessageDialog(frame, 
					"Updating firmware succeeded.\n" + (rebooting? ("Instrument will now reboot, and can then be used as normal."):
					("Please disconnect and reconnect instrument power,\n" +
					"then continue as normal.\n")), 
					"Firmware Update Succeeded",
					JOptionPane.INFORMATION_MESSAGE);
			
		} else {
			JOptionPane.showMessageDialog(frame, 
					"Updating firmware failed, due to\n" +
					fileWritingResult.toString() + ".\n" + 
					"Please disconnect and reconnect instrument power,\n" +
					"then check instrument is connected to the network.\n" + 
					"Restart this software and try firmware upgrade procedure again.\n" +
					"If this fails, please contact technical support.", 
					"Firmware Update Failed",
					JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Builds a two-segment upgrade file: "upgrade_version", holding the current firmware version
	 * as one little-endian int, followed by "upgrade_image", holding a temporary copy of the
	 * bundled firmware. The segments keep the order they were added in.
	 */
	public static void writeUSBFirmwareUpdateFile(File location) throws IOException {
		int version = firmwareVersion();
		// The version segment is staged in a temp file deleted at JVM exit. It is created even
		// when the firmware resource later turns out to be missing.
		File verFile = File.createTempFile("VERTEMP", ".ver");
		verFile.deleteOnExit();
		FileOutputStream out = new FileOutputStream(verFile);
		try {
		    FileChannel fileChannel = out.getChannel();
		    // A 128-byte buffer is given to SegmentedPPF.writeInt. The little-endian order set
		    // here determines the byte order of the written version.
		    ByteBuffer bb = ByteBuffer.allocate(128);
		    bb.order(ByteOrder.LITTLE_ENDIAN);
		    SegmentedPPF.writeInt(bb, fileChannel, version);
		} finally {
			out.close();
		}
		// A missing bundled firmware resource becomes an IOException, which
		// chooseAndWriteUSBUpdate reports to the user.
		InputStream in = Real32Driver.firmwareStream();
		if (in == null) {
			throw new IOException("Firmware is not available.");
		}
		File mtdFile = FileUtils.tempFileFromInputStream(in);
		
		List<Segment> theSegments = new ArrayList<Segment>();
		theSegments.add(new Segment("upgrade_version", verFile));
		theSegments.add(new Segment("upgrade_image", mtdFile));
		SegmentedPPF theSequence = new SegmentedPPF(theSegments);

		// dispose runs even if saving fails, so the segmented sequence is released on both paths.
		try {
			theSequence.saveToFile(location);
		} finally {
			theSequence.dispose();
		}
	}
	
	/**
	 * Returns a Set containing the ID text-records of all visible Real32 instruments.
	 * 
	 * @return
	 */
	public static Set<String> visibleInstrumentIds() {
		// Takes a snapshot under the discovery lock. Each call returns a new mutable set, which
		// callers such as filterByType modify freely.
		synchronized(Real32Driver.neroConfLock) {
			if(Real32Driver.neroConf != null) {
				List<NeroConf.DeviceInfo> devices = Real32Driver.neroConf.getDeviceInfos(Real32Driver.ITIS_DEVICE_SERVICE_TYPE);
				Set<String> ids = new HashSet<String>();
				for(NeroConf.DeviceInfo d : devices) {
					final String id = d.getTextMap().get("id");
					// Devices that advertise the service without an "id" text record are skipped.
					if (id != null) {
						ids.add(id);
					}
				}
				return ids;				
			}
		}
		// An empty set when discovery never started, the same as when no device is visible.
		return new HashSet<String>();		
	}
	
	/**
	 * Decides whether a stage is the point where the instrument auto-scans exposure. With
	 * optimizeMelt on, a PRE_MELT_HOLD stage qualifies only if it acquires nothing. Otherwise an
	 * AUTO_SCAN stage qualifies only with ramp NONE and hold SINGLE. When optimizeMelt is off, a
	 * PRE_MELT_HOLD stage falls through to the AUTO_SCAN test.
	 */
	private static final boolean triggersAutoAcquisition(Stage stage, boolean optimizeMelt) {
		AcquisitionMode holdMode = stage.acquisitionRequest().get().holdMode().get();
		AcquisitionMode rampMode = stage.acquisitionRequest().get().rampMode().get();
		if (optimizeMelt && stage.annotations().get().containsKey("PRE_MELT_HOLD")) {
			//A pre-melt hold with no acquisitions of its own triggers the auto scan
			if ( rampMode == AcquisitionMode.NONE && holdMode == AcquisitionMode.NONE) {
				return true;
			} else {
				logger.warning("Saw acquisitions during a pre-melt hold - ramp: " + rampMode + ", hold: " + holdMode);
				return false;
			}
		} else if (stage.annotations().get().containsKey("AUTO_SCAN")) {
			//Explicit auto-scan stage, with a single acquisition on hold
			if ( rampMode == AcquisitionMode.NONE && holdMode == AcquisitionMode.SINGLE) {
				// For example, an AUTO_SCAN stage with ramp NONE and hold SINGLE returns true
				// here. The same stage with ramp SINGLE is logged and rejected.
				return true;
			} else {
				logger.warning("Saw unexpected modes during an auto scan - ramp: " + rampMode + ", hold: " + holdMode);
				return false;
			}
		} else {
			// Stages with neither annotation never trigger an auto scan.
			return false;
		}
	}
	
	/**
	 * Builds one StagePayload per stage, in phase order. A first pass collects auto-scan facts. If
	 * no stage triggers an auto scan, a synthetic AUTO_SCAN stage is appended. A second pass then
	 * encodes each stage's temperature, signed rate, hold and flags. The profile itself is not
	 * modified.
	 */
	public static final List<StagePayload> profileToStagePayloads(Profile profile, boolean optimizeMelt, boolean noExcitation, boolean fullImages, boolean fha, double singleAcquisitionSeconds) {
		List<StagePayload> toReturn = new ArrayList<StagePayload>();
		// The first stage's ramp direction is measured from 30 °C. A first stage at 25 °C
		// therefore gets a negative rate, and one at 95 °C a positive rate.
		double lastTemperature = 30.0;
		
		int stageCounter = 0;
		boolean weAutoAcquired = false;
		boolean someoneTriggersAutoAcquisition = false;
		boolean someoneSaysPreMeltHold = false, someoneSaysCyclingAcquisition = false;
		// 1000 acts as "none seen yet". The flags beside each minimum say whether it was ever set.
		double lowestPreMeltTemp = 1000.0, lowestCyclingTemp = 1000.0;
		
		// First pass: flattens the phases and records any auto-scan trigger and the lowest
		// PRE_MELT_HOLD and CYCLING_ACQUISITION temperatures.
		List<Stage> stages = new ArrayList<Stage>();
		for (Phase phase : profile.phases().get()) {
			for (Stage stage : phase.stages()) {
				stages.add(stage);
				if (triggersAutoAcquisition(stage, optimizeMelt)) {
					someoneTriggersAutoAcquisition = true;
				} 
				double t = stage.temperature().get();
				if (stage.annotations().get().containsKey("PRE_MELT_HOLD")) {
					someoneSaysPreMeltHold = true;
					if (t < lowestPreMeltTemp) {
						lowestPreMeltTemp = t;
					}
				}
				if (stage.annotations().get().containsKey("CYCLING_ACQUISITION")) {
					someoneSaysCyclingAcquisition = true;
					if (t < lowestCyclingTemp) {
						lowestCyclingTemp = t;
					}
				}
			}
		}
		System.out.println("Auto acquisition - will trigger already? " + someoneTriggersAutoAcquisition + ", lowest pre-melt " 
				+ (someoneSaysPreMeltHold?("" + lowestPreMeltTemp):"none") + ", lowest cycling " + (someoneSaysCyclingAcquisition?("" + lowestCyclingTemp):"none")); 

		// Because of this block, every payload list ends up with at least one auto-scan stage.
		if (!someoneTriggersAutoAcquisition) {
			// The synthetic stage defaults to 55 °C. A pre-melt minimum overrides that, and a
			// cycling minimum overrides both. For example, pre-melt 65 °C and cycling stages at 60
			// and 58 °C give 58 °C.
			double autoScanTemperature = 55.0;
			if (someoneSaysPreMeltHold) {
				autoScanTemperature = lowestPreMeltTemp;
			}
			if (someoneSaysCyclingAcquisition) {
				autoScanTemperature = lowestCyclingTemp;
			}
			// The AUTO_SCAN annotation, together with ramp NONE and hold SINGLE, makes
			// triggersAutoAcquisition accept this stage in the second pass.
			Map<String, String> annotations = new HashMap<String, String>();
			annotations.put("AUTO_SCAN", "TRUE");
			// Appended after every profile stage, so it is encoded last and any earlier
			// MELT_ACQUISITIONS stage has not yet seen an auto acquisition.
			stages.add(new StageDefault(autoScanTemperature, Real32Driver.AUTO_STAGE_RATE, 
					1.0, new AcquisitionRequestDefault(AcquisitionMode.NONE, AcquisitionMode.SINGLE), annotations));
			System.out.println("Added auto stage, temp " + autoScanTemperature);
		}
		
		// Second pass over the profile stages plus any synthetic stage.
		for (Stage stage : stages) {
			double temperature = stage.temperature().get();
	
			//The rate is negative when ramping down from the previous stage's temperature
			int sign = 1;			
			// Only a strictly lower target ramps down. An equal temperature keeps a positive rate.
			if (temperature < lastTemperature) {				
				sign = -1;
			}
			double celsiusPerSecond = stage.rate().get();
			// The first stage's rate is capped at 2.0 °C/s. For example, a first stage asking for
			// 4.0 is sent as 2.0.
			if (stageCounter == 0 && celsiusPerSecond > 2.0) {
				celsiusPerSecond = 2.0;
			}
			// For example, 1.5 °C/s ramping down becomes 150000 × -1 = -150000.
			int rate = celsiusPerSecondToInstrumentRate(celsiusPerSecond) * sign;
			// Converted with truncation toward zero through the Real32Targets factor.
			int bentigrade = celsiusToBentigrade(temperature);
			AcquisitionMode holdMode = stage.acquisitionRequest().get().holdMode().get();
			AcquisitionMode rampMode = stage.acquisitionRequest().get().rampMode().get();
			boolean cyclingAcquisition = stage.annotations().get().containsKey("CYCLING_ACQUISITION");
			
			//Different payload here for FHA
			double hold = stage.hold().get();
			// With full-hold acquisitions, a cycling stage with a single hold acquisition has the
			// acquisition time taken out of its hold. For example, hold 10 s and acquisition 4 s
			// gives 6 s, while hold 3 s gives -1 s, which is clamped to 0.01 s.
			if (fha && cyclingAcquisition && holdMode == AcquisitionMode.SINGLE) {
				System.out.println("Adapting stage for FHA, holdSeconds " + hold + ", singleAcquisitionSeconds " + singleAcquisitionSeconds + "...");
				//The acquisition time is taken out of the hold
				hold -= singleAcquisitionSeconds;
				if (hold < Real32Driver.MIN_HOLD_SECONDS) {
					hold = Real32Driver.MIN_HOLD_SECONDS;
				}
				System.out.println("...Adapted stage for FHA, holdSeconds now " + hold);
			}
			// Also truncated toward zero, so holds shorter than one instrument tick become 0.
			int holdTime = secondsToInstrumentTime(hold);
			
			// The hold mode's ordinal sits in the low 16 bits and the ramp mode's ordinal from bit
			// 16 upward. For example, hold ordinal 1 and ramp ordinal 2 give 0x20001.
			int flags = holdMode.ordinal() |  (rampMode.ordinal() << 16); 
			
			// An auto-scan stage replaces the whole flag word with 3, discarding the mode
			// ordinals, and marks later melt stages as eligible for auto exposure.
			if (triggersAutoAcquisition(stage, optimizeMelt)) {
				flags = Real32Driver.AUTOSCAN_ON_HOLD_ACQUISITION_VALUE; 
				weAutoAcquired = true;
			} else {			
				// Melt stages get the auto-exposure-on-ramp bit only when optimizeMelt is on and
				// an auto-scan stage has already been encoded earlier in this loop.
				if (stage.annotations().get().containsKey("MELT_ACQUISITIONS") && optimizeMelt) {
					if (weAutoAcquired) {
						flags = flags | Real32Driver.USE_AUTO_EXPOSURE_ON_RAMP_BIT;
					} else {
						logger.warning("Saw melt acquisitions BEFORE auto exposure has been scanned, not expected");
					}
				}
			}
			
			// The debug bits are OR'd in only when god mode is enabled and the matching setting is
			// on.
			if (PCR.godModeEnabled() && noExcitation) {
				flags = flags | Real32Driver.NO_EXCITATION_ON_HOLD_BIT;
			}
			
			if (PCR.godModeEnabled() && fullImages) {
				flags = flags | Real32Driver.FULL_IMAGE_BIT;
				System.out.println("Set full image bit");
			}
			
			// A parseable GENERAL_PURPOSE_ACTION index replaces every earlier flag with the action
			// bit OR the index. For example, "2" gives 0x40000002. An unparseable value is printed
			// and leaves the flags unchanged.
			if (stage.annotations().get().containsKey("GENERAL_PURPOSE_ACTION")) {
				String pinIndexString = stage.annotations().get().get("GENERAL_PURPOSE_ACTION");				
				try {
					int pinIndex = Integer.parseInt(pinIndexString);
					flags = Real32Driver.USE_GENERAL_PURPOSE_ACTION_BIT | pinIndex;
				} catch (NumberFormatException e) {
					System.out.println("Unparseable general purpose action index '" + pinIndexString + "'");
				}
			}
			
			// Stage numbers run from 0 without gaps and include the synthetic stage. The
			// temperature is recorded for the next stage's ramp direction.
			toReturn.add(new StagePayload(stageCounter++, bentigrade, rate, holdTime, flags));				
			lastTemperature = stage.temperature().get();
		}

		// The list is never empty, because the auto-scan stage guarantees at least one entry.
		return toReturn;
	}

	//
	// Properties
	//
	
	private final Prop<String> name;
	/**
	 * Identifies the driver type. It is set from TYPE_NAME, the class's canonical name, which
	 * pcrInstance also uses for lookup.
	 */
	private final Prop <String> typeName;
	/**
	 * Backed by persistent data through toPersistentData. Edits go into the current
	 * Real32PersistentData.
	 */
	private final Prop <CList <Dye>> availableDyes;	
	/**
	 * Picks an instrument, or offers registration or USB when none is registered. chooseInstrument
	 * runs it on the event thread.
	 */
	private final Source <Real32Instrument> instrumentSource;	
	/**
	 * Registered network instruments only, persisted. The USB pseudo-instrument is never stored
	 * here.
	 */
	private final Prop <CList <Real32Instrument>> instruments;
	/**
	 * Calculated from the registered list with usbInstrument appended. Read-only in practice,
	 * since it is rebuilt from instruments.
	 */
	private final Prop <CList <Real32Instrument>> instrumentsIncludingUSB;
	private final Prop<String> description;
	private final Prop<ImmutableIcon> illustration;
	/**
	 * Whichever store this holds is what the instrument and dye lists read and write through.
	 */
	private final Prop<Real32PersistentData> persistentData;	
	/**
	 * Started at the end of construction with the registered instruments.
	 */
	private final DyeCollector dyeCollector;
	
	/**
	 * Returns the persisted list. Adding to it registers an instrument permanently.
	 */
	public Prop<CList<Real32Instrument>> instruments() {
		return instruments;
	}

	@Override
	public Prop <String> typeName() {
		return typeName;
	}

	@Override
	public Prop <String> name() {
		return name;
	}
	
	/**
	 * An icon sized image illustrating this driver.
	 * <p>
	 * E.g. for an instrument this could be a picture of it.
	 * @return 
	 */
	@Override
	public Prop<ImmutableIcon> illustration() {
		return illustration;
	}
	
	@Override
	public Prop<CList <Dye>> availableDyes() {
		return availableDyes;
	}
	
	/**
	 * Creates a summary for this instrument.
	 */
	public static final DeviceSummary makeSummary() {
		// Builds a new summary on each call from the plugin's cooling and heating rates, name and
		// minimum hold temperature, plus fixed values including 32 wells. createRun uses it for
		// every new run.
		return new DeviceSummaryFHA(
				30d, 
				Real32Plugin.instrumentMaxCoolingRate(), 
				Real32Plugin.instrumentMaxHeatingRate(), 
				Real32Plugin.instrumentTypeName(),
				32, //Wells 
				0d,
				0d,
				0d,
				Real32Plugin.instrumentMinHoldTemperature(),
				99.0,
				0d,
				10d,
				36000d,
				0d,
				3.0,
				17.0,
				0.2,
				10.0
			);
	}
	
	/**
	 * Each run gets its own newly built device summary.
	 */
	@Override
	public Run createRun() {
		return Real32Run.create(makeSummary());
	}
	
	/**
	 * Asks the user to choose an instrument, on the Swing EDT.
	 * 
	 * @return the chosen instrument, or null if none was chosen
	 */
	@Override
	public Real32Instrument chooseInstrument() {
		// The chooser may open dialogs, so it always runs on the event thread, inline if already
		// there. The AtomicReference carries the result back to the calling thread.
		try {
			final AtomicReference<Real32Instrument> selectedInstrument = new AtomicReference<Real32Instrument>();
			if (SwingUtilities.isEventDispatchThread()) {
			    selectedInstrument.set(instrumentSource.get());
			} else {
				SwingUtilities.invokeAndWait(new Runnable(){
					@Override
					public void run() {
						selectedInstrument.set(instrumentSource.get());
					}});
			}
			// May still be null if the source returned nothing.
			return selectedInstrument.get();
		} catch (NoInstanceAvailableException e) {
			// Cancelling, closing the dialog, interruption and a failure inside the runnable all
			// collapse to a null return.
			return null;
		} catch (InterruptedException e) {
			return null;
		} catch (InvocationTargetException e) {
			return null;
		}
	}
	
	/**
	 * Accepts a single serial or a bracketed, comma-separated list. Every token must pass, so
	 * "[ABCDE-12345, 12345]" fails as soon as one token is rejected. An empty string has no tokens
	 * and returns true.
	 */
	public static boolean isSerialTypeAcceptable(String serialText) {
		System.out.println("Validating serial " + serialText);
		// At most one leading "[" and one trailing "]" are removed, each independently.
		if (serialText.startsWith("[")) {
			serialText = serialText.substring(1);
		}
		if (serialText.endsWith("]")) {
			serialText = serialText.substring(0, serialText.length() - 1);
		}
		StringTokenizer st = new StringTokenizer(serialText, ",");
		boolean allGood = true;
		while (st.hasMoreTokens()) {				
			String singleSerialText = st.nextToken().trim();
			// Each token is validated with dialogs enabled, so one bad list can show several error
			// dialogs.
			boolean foundValidSerial = isSerialTypeAcceptable(singleSerialText, new LinkedList<String>(), true);				
			System.out.println("\t Validating serial token " + singleSerialText + " : " + foundValidSerial);
			allGood &= foundValidSerial;
		}
		return allGood;
	}
	
	/**
	 * With no required type set, anything is accepted, even null. Otherwise only a valid ten-digit
	 * hex serial whose extracted type equals the required type passes. Five-digit numeric serials
	 * always fail here.
	 */
	public static boolean isSerialTypeAcceptable(String serialText, List<String> messages, boolean showDialog) {
		// The required type is global static state, shared by every driver and caller.
		Real32InstrumentType forcedType = requiredInstrumentType();
		if (forcedType == null) {
			return true;
		}
		if (serialText == null) {
			return false;
		}
		ValidatedSerial validated = validateSerial(serialText, messages, showDialog);
		if (validated == null) {
			return false;
		}
		// For example, "ABCDE-12345" canonicalises to a ten-digit hex serial and is then checked
		// by type. "12345" is numeric and rejected.
		if (validated.getFormat() == SerialFormat.TEN_DIGIT_HEX_RANDOM) {
			if (Real32InstrumentType.extractType(validated.getNumeric()) == forcedType) {
				return true;
			}
		} else {
			//Not random
			return false;
		}
		
		return false;
	}
	
	/**
	 * Keeps the ids that pass the type check. Validation messages from every rejected id
	 * accumulate in messages.
	 */
	private Set<String> filterByType(Set<String> serialTexts, List<String> messages, boolean showErrors) {
		Set<String> toReturn = new HashSet<String>();
		for (String serialText : serialTexts) {
			if (isSerialTypeAcceptable(serialText, messages, showErrors)) {
				toReturn.add(serialText);
			}
		}
		return toReturn;
	}

	/**
	 * Creates a new instrument object for every visible id of an acceptable type, including ids
	 * already registered, and asks each one to locate itself. The order follows the hash set's
	 * iteration and is not stable.
	 */
	public List<Real32Instrument> getNetworkedInstruments() {
		
		//Get IDs visible as a Set
		Set<String> instrumentIds = new HashSet<String>();
		// Copied into a separate set so that filtering never touches the snapshot's own set.
		instrumentIds.addAll(visibleInstrumentIds());
		
		// Dialogs are enabled, so unparsable ids found on the network can pop up errors during
		// discovery.
		instrumentIds = filterByType(instrumentIds, new LinkedList<String>(), true);
		List<Real32Instrument> newInstruments = new LinkedList<Real32Instrument>();
		for(String id : instrumentIds) {
			Real32Instrument i = new Real32Instrument(id);
			i.name().set(Real32Driver.DEFAULT_NEW_INSTRUMENT_NAME);
			i.findYourSelf();
			newInstruments.add(i);
		}
		return newInstruments;
	}
	
	/**
	 * Offers only visible instruments that are not registered yet, plus an entry to register by
	 * serial. When none are found, manual entry is offered directly. The returned instrument is
	 * not added to the registered list; the caller does that.
	 */
	public Real32Instrument chooseNewNetworkedInstrument() {
		//Get IDs visible as a Set
		Set<String> instrumentIds = new HashSet<String>();
		instrumentIds.addAll(visibleInstrumentIds());
		// Remove any instruments already in the list of registered instruments
		for(Real32Instrument i : instruments.get()) {
			// Removal is by id string, so a registered instrument whose id matches a visible one
			// is hidden from the offer.
			instrumentIds.remove(i.id().get());
		}
		
		instrumentIds = filterByType(instrumentIds, new LinkedList<String>(), true);
		
		// A temporary list property that lives only as long as this chooser.
		Prop<CList<Real32Instrument>> newInstruments = Props.editableList(Real32Instrument.class, "newInstruments");
		for(String id : instrumentIds) {
			Real32Instrument i = new Real32Instrument(id);
			i.name().set(DEFAULT_NEW_INSTRUMENT_NAME);
			i.findYourSelf();
			newInstruments.get().add(i);
		}
		
		// Nothing new was found on the network, so serial entry is the only route left apart from
		// cancelling.
		if(newInstruments.get().isEmpty()) {
			if(JOptionPane.showConfirmDialog(null, 
					"Make sure your instrument is connected to the local network,\n" +
					"switched on, and not displaying any errors.\n\n" +
					"Would you like to add a new instrument manually, \n" +
					"using its serial number?",
					"No new instruments found.",
					JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE) 
					== JOptionPane.YES_OPTION) {
				return promptNewInstrument();
			} else {
				return null;
			}
		} else {
			//Put in a dummy element to allow adding a new instrument by serial
			Real32Instrument dummy = new Real32Instrument("");
			// The pseudo-entry has an empty id and a label as its name. It is recognised later by
			// identity, not by id.
			dummy.name().set("Create new instrument using serial number.");
			newInstruments.get().add(dummy);
						
			//Source to choose from the found instruments
			ListSelectionSource <Real32Instrument> instrumentListSource = 
					new ListSelectionSource <Real32Instrument> (
							null, "Choose instrument", newInstruments, Real32Instrument.class, 
							new TableRowViewDirect <Real32Instrument> (Real32Instrument.class, "Instruments" ), false);
			// One-line cells, unlike the two-line cells used for the registered list.
			instrumentListSource.setDefaultRenderer(
					Real32Instrument.class, 
					new IconAndHTMLCellRenderer(Real32InstrumentOneLineRenderer.get()));

			try {
				Real32Instrument i = instrumentListSource.get();
				// Reference comparison: picking the pseudo-entry opens the serial prompt instead
				// of returning it.
				if (i == dummy) {
					//Create a new instrument
					return promptNewInstrument();
				}
				return i;
			} catch (NoInstanceAvailableException e) {
				return null;
			}
		}
	}	
	
	/**
	 * Same flow as chooseNewNetworkedInstrument, but registered ids are merged in rather than
	 * removed. Every entry is a new instrument object built from its id, not the registered object
	 * itself.
	 */
	public Real32Instrument chooseAnyNetworkedOrRegisteredInstrument() {
		//Get IDs visible as a Set
		Set<String> instrumentIds = new HashSet<String>();
		instrumentIds.addAll(visibleInstrumentIds());
		// Include any instruments already in the list of registered instruments
		for(Real32Instrument i : instruments.get()) {
			// Registered ids still go through the type filter below, so under a required type a
			// registered instrument of another type is not offered.
			instrumentIds.add(i.id().get());
		}
		
		instrumentIds = filterByType(instrumentIds, new LinkedList<String>(), true);
		
		Prop<CList<Real32Instrument>> newInstruments = Props.editableList(Real32Instrument.class, "newInstruments");
		for(String id : instrumentIds) {
			// Each found id gets a new object with the default name, even when a registered
			// instrument with that id has a custom name.
			Real32Instrument i = new Real32Instrument(id);
			i.name().set(DEFAULT_NEW_INSTRUMENT_NAME);
			i.findYourSelf();
			newInstruments.get().add(i);
		}
		
		if(newInstruments.get().isEmpty()) {
			if(JOptionPane.showConfirmDialog(null, 
					"Make sure your instrument is connected to the local network,\n" +
					"switched on, and not displaying any errors.\n\n" +
					"Would you like to add a new instrument manually, \n" +
					"using its serial number?",
					"No new instruments found.",
					JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE) 
					== JOptionPane.YES_OPTION) {
				return promptNewInstrument();
			} else {
				return null;
			}
		} else {
			//Put in a dummy element to allow adding a new instrument by serial
			Real32Instrument dummy = new Real32Instrument("");
			dummy.name().set("Create new instrument using serial number.");
			newInstruments.get().add(dummy);
						
			//Source to choose from the found instruments
			ListSelectionSource <Real32Instrument> instrumentListSource = 
					new ListSelectionSource <Real32Instrument> (
							null, "Choose instrument", newInstruments, Real32Instrument.class, 
							new TableRowViewDirect <Real32Instrument> (Real32Instrument.class, "Instruments" ), false);
			instrumentListSource.setDefaultRenderer(
					Real32Instrument.class, 
					new IconAndHTMLCellRenderer(Real32InstrumentOneLineRenderer.get()));

			try {
				Real32Instrument i = instrumentListSource.get();
				if (i == dummy) {
					//Create a new instrument
					return promptNewInstrument();
				}
				return i;
			} catch (NoInstanceAvailableException e) {
				return null;
			}
		}
	}

    /**
     * Global settings are held in atomic references so that any thread reads the latest value. The
     * IMI flags start false, and the required type and IMI start unset (null).
     */
    private static final AtomicReference<Real32InstrumentType> _requiredInstrumentType = new AtomicReference<Real32InstrumentType>(null);
    private static final AtomicReference<Long> _requiredIMI = new AtomicReference<Long>(null);
    private static final AtomicReference<Boolean> _checkIMIOnLoad = new AtomicReference<Boolean>(false);
    private static final AtomicReference<Boolean> _updateIMIOnLoad = new AtomicReference<Boolean>(false);
    
    /**
     * Fetches the application's registered driver of this type. The cast assumes the registry maps
     * TYPE_NAME to a Real32Driver.
     */
    public final static Real32Driver pcrInstance() {
    	return (Real32Driver) PCR.driverByType(Real32Driver.TYPE_NAME);
    }
    
    /**
     * Get the instrument matching the ID of the given Run, or null if none matches.
     * 
     * @param run
     * @return
     */
    public static final Real32Instrument instrumentFromRun(Run run) {
    		// The run's id is compared with each registered instrument's id. The loop does not
    		// stop early, so with duplicate ids the last match wins. Returns null when none
    		// matches.
    		final String id = run.id().get();
    		final Real32Driver driver = Real32Driver.pcrInstance();
    		final CList<Real32Instrument> instruments = (CList<Real32Instrument>) driver.instruments().get();
    		Real32Instrument toReturn = null;
    		// Only registered instruments are searched, so a run from the USB pseudo-instrument
    		// never matches here.
    		for (Real32Instrument candidate : instruments) {
    			if (candidate.id().get().equals(id)) {
    				toReturn = candidate;
    			}
    		}
    		return toReturn;
    }

    public static final Real32Instrument instrumentFromRunOrUserChoice(Run run) {
    	Real32Instrument toReturn = instrumentFromRun(run);
    	// Falls back to the interactive chooser, which can still return null.
    	if (toReturn == null) {
    		toReturn = Real32Driver.pcrInstance().chooseInstrument();
    	}
    	return toReturn;
    }

    /**
     * Sends a set of files to /lib/firmware/ on the given instrument.
     * <p>
     * If expectedId is not null, the instrument's DNA is checked against it first,
     * and an IOException is thrown if it cannot be read or does not match.
     * An IOException is also thrown if any file cannot be sent.
     * 
     * @throws IOException 
     */
    public static final void sendFilesToInstrumentLibFirmware(
    		Real32Instrument instrument, 
    		Map<String,File> files, NanoDNA expectedId) throws IOException, ITISNetworkConnectionException {   	
    	
		// Opens a connection that disconnects on version mismatch, optionally confirms the
		// instrument's DNA, then writes each file to /lib/firmware/<key> with a 10 s wait per
		// file. The first failed write aborts the rest. Files are sent in the map's iteration
		// order.
		Real32InstrumentConnection connection = null;
		ITISNetworkComms comms = null;
		try {							
			// 10000 is the connection timeout, in the same unit as the other 10000 waits here.
			connection = instrument.openComms(Real32Instrument.VersionMismatchResponse.DISCONNECT, 10000, -1, true);
			comms = connection.comms();

			// A null expectedId skips the identity check completely.
			if (expectedId != null) {
				NanoDNA instrumentId = connection.getDNA(10000);
				if (instrumentId == null) {
					throw new IOException("Could not retrieve instrument DNA");
				}
				if (!instrumentId.equals(expectedId)) {
					throw new IOException("Instrument DNA is " + instrumentId.dna().get() + " but expected " + expectedId.dna().get());
				}
			}
			
			for (Map.Entry<String,File> entry : files.entrySet()) {
				String fileName = entry.getKey();
				// The map key becomes the file name on the instrument; the value is the local file
				// to send.
				FileWriteRequest success = comms.waitForFileWrite(entry.getValue(), "/lib/firmware/" + fileName, 10000);
				if (success.state() != FileWriteRequest.RequestState.SUCCEEDED) {
					throw new IOException("Could not send '/lib/firmware/" + fileName + "'");
				}
			}
		} finally {
	        // Only the comms handle is closed. If opening the connection threw, comms is still
	        // null and nothing is closed.
	        if (comms != null) {
	        	comms.close();
	        }		
		}   	
    }

    /**
     * Same connection and DNA check as sendFilesToInstrumentLibFirmware, then a single checked
     * read of the named file, returned as a local File.
     */
    public static final File retrieveFileFromInstrumentLibFirmware(
    		Real32Instrument instrument, 
    		String filename,
    		NanoDNA expectedId) throws IOException, ITISNetworkConnectionException {
    	
		Real32InstrumentConnection connection = null;
		ITISNetworkComms comms = null;
		try {							
			// The connection is opened with the same mismatch handling and timeouts as for
			// sending.
			connection = instrument.openComms(Real32Instrument.VersionMismatchResponse.DISCONNECT, 10000, -1, true);
			comms = connection.comms();

			if (expectedId != null) {
				NanoDNA instrumentId = connection.getDNA(10000);
				if (instrumentId == null) {
					throw new IOException("Could not retrieve instrument DNA");
				}
				if (!instrumentId.equals(expectedId)) {
					throw new IOException("Instrument DNA is " + instrumentId.dna().get() + " but expected " + expectedId.dna().get());
				}
			}
			
			// The filename is passed to the read exactly as given.
			File toReturn = comms.waitForFileReadAndCheck(filename, 10000);
			return toReturn;
		} finally {
	        if (comms != null) {
	        	comms.close();
	        }		
		}   	
    }

    /**
     * Prefers the well-ordering file stored on the instrument when a DNA is known. Otherwise, or
     * after a read error, it loads fso_well_ordering.fwo from the local calibration directory.
     * Only a failure to load that file is thrown.
     */
    public static final FSOWellOrdering retrieveOrLoadWellOrdering(NanoDNA dna, Real32Instrument instrument, File instrumentCalibrationDirectory) throws IOException {
    	//Load from instrument    	
    	File wellOrderingFile = null;
    	// With a null dna the instrument is not contacted, and the local file is used directly.
    	try {
    		if (dna != null) {
    			wellOrderingFile = retrieveFileFromInstrumentLibFirmware(instrument, "fso_well_ordering.fwo", dna);
    		}
    	} catch (IOException e) {
    		// Both failure types are only shown to the user. The code then falls through to the
    		// local file.
    		JOptionPane.showMessageDialog(null, "Cannot read FSO Well Ordering file from instrument, will use calibration dir.\n" + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
    	} catch (ITISNetworkConnectionException e) {
    		JOptionPane.showMessageDialog(null, "Cannot read FSO Well Ordering file from instrument, will use calibration dir.\n" + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
    	}
    	
    	//Fall back to file from disk.
    	if (wellOrderingFile == null) {
    		// The fallback is tried even if the directory does not contain the file. The load
    		// below then reports it.
    		wellOrderingFile = new File(instrumentCalibrationDirectory, "fso_well_ordering.fwo");
    	}
    	
    	FSOWellOrdering wellOrdering = null;
    	try {
    		wellOrdering = FSOWellOrdering.loadFromFile(wellOrderingFile);
    	} catch (IOException e) {
    		JOptionPane.showMessageDialog(null, "Cannot open FSO Well Ordering file '" + wellOrderingFile + "'", "Error", JOptionPane.ERROR_MESSAGE);
    		// The dialog is shown first, then a new IOException naming the file is thrown to the
    		// caller.
    		throw new IOException("Can't load well ordering from " + wellOrderingFile);
    	}	
    	
    	return wellOrdering;
    }    
    
    /**
     * A utility method to send files into the /lib/firmware directory
     * of a user-chosen instrument, without checking the instrument's DNA.
     * 
     * @param files map of filenames to file objects, to send to the instrument
     * @return false if no instrument was chosen, true if the files were sent
     * @throws IOException 
     */
    public static final boolean sendFilesToChosenInstrumentLibFirmware(Map<String,File> files) throws IOException, ITISNetworkConnectionException {
    	// A null DNA disables the identity check in sendFilesToInstrumentLibFirmware.
    	return sendFilesToChosenInstrumentLibFirmware(files, null);
    }
    
    /**
     * Returns false only when no instrument was chosen. Failures while sending propagate as
     * exceptions.
     */
    public static final boolean sendFilesToChosenInstrumentLibFirmware(Map<String,File> files, NanoDNA expectedId) throws IOException, ITISNetworkConnectionException {
    	Real32Instrument instrument = Real32Driver.pcrInstance().chooseInstrument();
		if (instrument == null) {
			return false;
		}
		Real32Driver.sendFilesToInstrumentLibFirmware(instrument, files, expectedId);
		return true;
    }

    /**
     * Immutable result of validateSerial: the canonical text, its parsed value and which of the
     * two formats it matched.
     */
    public static final class ValidatedSerial {
    	private final String canonical;    	
    	private final long numeric;
    	private final SerialFormat format;
		public ValidatedSerial(String canonical, long numeric, SerialFormat format) {
			this.canonical = canonical;
			this.numeric = numeric;
			this.format = format;
		}
		public String getCanonical() {
			return canonical;
		}
		public long getNumeric() {
			return numeric;
		}
		public SerialFormat getFormat() {
			return format;
		}
		/**
		 * Five-digit serials never carry the CRC. Only hex serials are checked with CRC16's
		 * five-byte serial test.
		 */
		public boolean isCRC16ed() {
			if (format != SerialFormat.TEN_DIGIT_HEX_RANDOM) {
				return false;
			}
			return CRC16.isNumeric5byteSerialCRC16ed(numeric);
		}    	
    }
    
    /**
     * The two serial shapes validateSerial accepts, told apart purely by canonical length (10 or
     * 5).
     */
    public static enum SerialFormat {
    	TEN_DIGIT_HEX_RANDOM,
    	FIVE_DIGIT_NUMERIC;
    }
    
    /**
     * Validates a serial, showing a dialog if it is invalid.
     * 
     * @param serialText
     * @return the validated serial if serialText is valid, otherwise null
     */
    public static final ValidatedSerial validateSerial(String serialText) {
    	// Convenience form: shows dialogs and discards the collected messages.
    	return validateSerial(serialText, new LinkedList<String>(), true);
    }
    
    public static final ValidatedSerial validateSerial(String serialText, List<String> messages, boolean showDialog) { 
    	// Canonical form has no whitespace, hyphens or underscores and is upper-cased. For
    	// example, " abcde-12345 " becomes "ABCDE12345".
    	String canonical = StringUtilities.stripWhiteSpace(serialText).replaceAll("-","").replaceAll("_","").toUpperCase();
    	// Exactly five characters are parsed as decimal, so "01234" becomes 1234 and keeps its
    	// zero only in the canonical text.
    	if (canonical.length() == 5) {
    		try {
    			long numeric = Long.parseLong(canonical);
    			return new ValidatedSerial(canonical, numeric, SerialFormat.FIVE_DIGIT_NUMERIC);
    		} catch (NumberFormatException e) {
    			String message = "Numeric serial must consist of 5 numeric digits, \n" +
    				"including leading zeros.";
    			messages.add(message);
    			if (showDialog) {
    				JOptionPane.showMessageDialog(null, message, "Invalid serial", JOptionPane.ERROR_MESSAGE);
    			}
    			return null;
    		}
    	} else if (canonical.length() == 10) {
    		try {
    			// Exactly ten characters are parsed as hexadecimal. Ten hex digits need at most 40
    			// bits, so the value always fits in a long.
    			long numeric = Long.parseLong(canonical, 16);
    			return new ValidatedSerial(canonical, numeric, SerialFormat.TEN_DIGIT_HEX_RANDOM);
    		} catch (NumberFormatException e) {
    			String message = "Instrument serial numbers consist of 10 digits, \n" + 
        			"as two groups of 5, for example:\n" + 
        			"ABCDE-12345\n" +
        			"The serial number is printed on the underside of\n" +
        			"your instrument.";
    			messages.add(message);
        		if (showDialog) {
    				JOptionPane.showMessageDialog(null, message, "Invalid serial", JOptionPane.ERROR_MESSAGE);
        		}
        		return null;
    		}
    	} else {
    		// Any other length fails. The message is added even when showDialog is false, so
    		// silent callers can report it.
    		messages.add("Instrument serial numbers consist of 10 digits, \n" + 
    			"as two groups of 5, for example:\n" + 
    			"ABCDE-12345\n" +
    			"The serial number is printed on the underside\n" +
    			"of your instrument.");
        	if (showDialog) {
        		JOptionPane.showMessageDialog(null,
        			"Instrument serial numbers consist of 10 digits, \n" + 
        			"as two groups of 5, for example:\n" + 
        			"ABCDE-12345\n" +
        			"The serial number is printed on the underside\n" +
        			"of your instrument.",
        			"Invalid serial", JOptionPane.ERROR_MESSAGE);
        	}
        	return null;					
		}
    }
    
    /**
     * Prompts user for instrument serial, and creates an instrument for this driver
     * with its host set to the link-local address derived from the serial.
     */
    private Real32Instrument promptNewInstrument() {
		// Returns null if the user cancels, types an invalid serial or types one of the wrong
		// type. The new instrument is not registered here.
		String serialText = JOptionPane.showInputDialog(
				null, 
				"Input instrument serial number:", 
				"New instrument serial number", 
				JOptionPane.QUESTION_MESSAGE);
		
		if(serialText == null) {
			return null;
		}
		
		// Validation runs first so that its format error dialog is the one the user sees.
		// isSerialTypeAcceptable validates again internally.
		ValidatedSerial validated = Real32Driver.validateSerial(serialText, new LinkedList<String>(), true);
		if (validated == null) {
			return null;
		}
		
		if (!isSerialTypeAcceptable(serialText, new LinkedList<String>(), true)) {
			return null;
		}
		
		// The canonical serial becomes the instrument id, so "abcde-12345" and "ABCDE12345"
		// produce the same instrument id.
		Real32Instrument toReturn = new Real32Instrument(validated.getCanonical());
		toReturn.name().set(DEFAULT_NEW_INSTRUMENT_NAME);
		try {
			// The host starts as the link-local address computed from the serial, before any
			// discovery update.
			toReturn.host().set(linkLocalAddress(validated.getNumeric()));
		} catch(NumberFormatException e) {
			//Leave host unset
		}
		return toReturn;
	}
    
    /**
     * Non-interactive form: no dialogs, and the reasons for any failure are returned in the pair's
     * message list, with a null instrument.
     */
    public Pair<Real32Instrument, List<String>> promptNewInstrument(String serialText) { 
    	List<String> messages = new LinkedList<String>();
		if (serialText == null) {
			messages.add("ID is null");
			return new Pair<Real32Instrument, List<String>>(null, messages);
		}
    	
		ValidatedSerial validated = Real32Driver.validateSerial(serialText, messages, false);
		if (validated == null) {
			return new Pair<Real32Instrument, List<String>>(null, messages);
		}
		
		if (!isSerialTypeAcceptable(serialText, messages, false)) {
			// A type rejection after successful validation adds no message of its own, so a
			// generic one is supplied.
			if (messages.size() == 0) {
				messages.add("Serial type not acceptable");
			}
			return new Pair<Real32Instrument, List<String>>(null, messages);
		}
		
		Real32Instrument toReturn = new Real32Instrument(validated.getCanonical());
		toReturn.name().set(DEFAULT_NEW_INSTRUMENT_NAME);
		try {
			toReturn.host().set(linkLocalAddress(validated.getNumeric()));
		} catch(NumberFormatException e) {
			//Leave host unset
		}
		// On success the message list may be empty.
		return new Pair<Real32Instrument, List<String>>(toReturn, messages);
	}
    
    /**
     * Returns the link local (169.254.x.y) address for the Real32 instrument
     * with the given serial.
     * 
     * @param numeric
     * @return
     */
    public static final String linkLocalAddress(long numeric) {
    	// Adds a fixed offset to the serial and splits the low 16 bits into two octets. lastOctet
    	// holds the third octet and otherOctet the fourth. For example, serial 0x1234 gives base
    	// 0x6A34, which is 169.254.106.52.
    	final long SERIAL_OFFSET = 0x5800l;
		//Add the offset to the serial, then swap any disallowed octets for nearby values
		long base = SERIAL_OFFSET + numeric;
		// Both octets come from modulo 256, so higher bits of large serials are dropped, and two
		// serials that differ only there share an address.
		int lastOctet = (int)((base /256l) % 256l) ;
		int otherOctet = (int)(base % 256l);
		// Base 0x5801, which is serial 1, would give 169.254.88.1. The third octet is moved to 89,
		// giving 169.254.89.1.
		if (lastOctet == 0x58 && otherOctet == 0x01) {
			lastOctet = 0x59;
		}
		//Avoid reserved octet values
		if (lastOctet == 0xFF) {
			// A third octet of 255 becomes 254. The fourth octet maps 255 to 254 and 0 to 1, so
			// the results stay within 1..254.
			lastOctet = 0xFE; //254
		}
		if (otherOctet == 0xFF) {
			otherOctet = 0xFE;
		}
		if (otherOctet == 0x00) {
			otherOctet = 0x01;
		}
		// Built as a dotted string. The address is not checked for reachability.
		return "169.254." + lastOctet + "." + otherOctet;			
    }
  

    /**
     * Retrieve a stream to the firmware image.
     * 
     * @return
     */
    public static InputStream firmwareStream() {
    	// Null when the image is not bundled on the classpath. The caller owns and must close the
    	// stream.
    	return Real32Driver.class.getResourceAsStream(FIRMWARE_RESOURCE);
    }
    
    /**
     * Get the size of the firmware, or -1 if error.
     * @return
     */
    public static int firmwareStreamSize() {
    	// Counts bytes by reading the whole resource one byte at a time. Returns -1 if the
    	// resource is missing or reading fails. The stream is closed in every case.
    	InputStream is = firmwareStream();
    	try {
	    	if (is == null) return -1;
	    	int count=0;
	    	// Each call reads the full image again, so the cost grows with firmware size.
	    	while (is.read() != -1) {
	    		count++;
	    	}
	    	return count;
    	} catch (IOException e) {
    		// A read error returns -1 instead of a partial count.
    		return -1;
    	} finally {
    		if (is != null) {
    			try {
					is.close();
				} catch (IOException e) { 
					//ignore errors
				}
    		}
    	}
    }	
    
	public Prop<Real32PersistentData> persistentData() {
		return persistentData;
	}
	
	/**
	 * Retrieve firmware version
	 * @return the firmware version
	 */
	public static synchronized int firmwareVersion() {
		// Synchronized on the class, so concurrent callers are serialised.
		return FirmwareVersion.version();
	}

	/**
	 * The root is taken from a system property or defaults to ~/Calibrations/, and a subdirectory
	 * named after the DNA is made under it. The property value must end with a path separator,
	 * because the DNA is appended by string concatenation.
	 */
	public static File ensureInstrumentCalibrationDirectory(NanoDNA id) throws IOException {		
		String calibrationDirectoryPathString = System.getProperty("com.norratro.pcr.driver.peanut.calibrationDir");
		if (calibrationDirectoryPathString == null) {
			calibrationDirectoryPathString = System.getProperty("user.home") + "/Calibrations/";
		}
		File calibrationDirectory = new File(calibrationDirectoryPathString);
		// If calibration directory does not exist, create it
		if(!calibrationDirectory.exists()) {
			// mkdir creates only one level, so a root whose parent is missing is not created. That
			// case is then caught by the isDirectory check below.
			calibrationDirectory.mkdir();
		}
		// If calibration directory is not a directory, throw exception
		if(!calibrationDirectory.isDirectory()) {
			throw new IOException("There is a file at '" + calibrationDirectory + "' - this should be a directory, to be used for storing calibration data.");
		}
   		
		// For example, root "/data/cal/" and DNA "X1" give "/data/cal/X1/".
		File toReturn = new File(calibrationDirectoryPathString + id.dna().get() + "/");
		if(!toReturn.exists()) {
			toReturn.mkdir();
		}
		// If instrument sub-directory is not a directory, throw exception
		if(!toReturn.isDirectory()) {
			throw new IOException("There is a file at '" + toReturn + "' - this should be a directory, to be used for storing calibration data for this instrument.");
		}
		return toReturn;
	}


	/**
	 * Uses the standard per-instrument directory when the DNA is known and it can be created.
	 * Otherwise it asks the user to pick one. Returns null if the user cancels the picker.
	 */
	public static File createOrPromptForCalibrationDirectory(NanoDNA id) {
		File instrumentCalibrationDirectory = null;
		// A null id skips the standard directory and goes straight to the picker.
		if (id != null){			
			try {
				// An IOException is shown in a confirm dialog whose answer is ignored, and the
				// picker follows.
				instrumentCalibrationDirectory = ensureInstrumentCalibrationDirectory(id);
		    } catch(IOException ioException) {
			    //Failed to create directory, so now prompt for one to write to
		    	JOptionPane.showConfirmDialog(null, "Cannot create calibration directory to save data:" + ioException.getMessage());
		    }
		}
		if(instrumentCalibrationDirectory == null) {
			JFileChooser fileChooser = new JFileChooser();
			fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			fileChooser.setDialogTitle("Choose alternative calibration directory");
		    // The chosen directory is returned as picked. It is not checked or created.
		    if (fileChooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) {
		    	//Failed to get a good directory, so give up.
		    	instrumentCalibrationDirectory=null;
		    } else {
		    	instrumentCalibrationDirectory = fileChooser.getSelectedFile();
		    }    	
		}
		return instrumentCalibrationDirectory;
	}
	
	/**
	 * Transfer new available dyes into availableDyes
	 * 
	 * @param dyes
	 */
	public void dyesObserved(Collection<Dye> dyes) {
		// The global property lock is held for the whole read-modify-write, so that concurrent
		// observers do not add the same dye twice.
		Props.acquire();
		try {
			// The TreeSet both drops duplicates within the batch and adds new dyes in sorted
			// order. This requires Dye to be Comparable.
			SortedSet<Dye> newDyes = new TreeSet<Dye>();
			newDyes.addAll(dyes);
			newDyes.removeAll(availableDyes.get());
			if (!newDyes.isEmpty()) {
				// Only dyes not already present are appended, and nothing is written when the
				// batch adds nothing.
				availableDyes.get().addAll(newDyes);
			}
		} finally {
			Props.release();
		}
	}
	
	@Override
	public Prop<String> description() {
		return description;
	}
	
	/**
	 * Asks the collector started in the constructor to collect now, rather than on its own
	 * schedule.
	 */
	public void collectDyesNow() {
		dyeCollector.collectNow();
	}
	
	/**
	 * Convert a temperature rate from the Celsius / second used for profiles
	 * to the format used for the instrument payload.
	 * 
	 * @param celsiusPerSecond
	 * @return
	 */
	public static int celsiusPerSecondToInstrumentRate(double celsiusPerSecond) {
		// Profile °C/s becomes an integer in units of 1e-5 °C/s, truncated toward zero. For
		// example, 2.0 becomes 200000 and 0.000019 becomes 1.
		return (int)(celsiusPerSecond * 100000);
	}
	
	/**
	 * Inverse of the above: 150000 gives 1.5 °C/s.
	 */
	public static double instrumentRateToCelsiusPerSecond(int instrumentRate) {
		return instrumentRate / (double)100000;		
	}
	
	/**
	 * Truncates toward zero, so a round trip through bentigradeToCelsius can come back slightly
	 * lower.
	 */
	public static int celsiusToBentigrade(double celsiusTemperature) {
		return (int)(celsiusTemperature * Real32Targets.CELSIUS_TO_BENTIGRADE);
	}
	
	/**
	 * Floating division by the same factor, so no precision is lost in this direction.
	 */
	public static double bentigradeToCelsius(int bentigrade) {
		return bentigrade / Real32Targets.CELSIUS_TO_BENTIGRADE;
	}
	
	/**
	 * Convert a time in seconds to the format used by the instrument payload.
	 * 
	 * @param seconds
	 * @return
	 */
	public static int secondsToInstrumentTime(double seconds) {
		// Truncating conversion used for holds, excitation times and the camera frame model.
		return (int)(seconds * Real32Targets.SECONDS_TO_INSTRUMENT);
	}
	
	/**
	 * Inverse of secondsToInstrumentTime, without rounding.
	 */
	public static double instrumentTimeToSeconds(int instrumentTime) {
		return instrumentTime / Real32Targets.SECONDS_TO_INSTRUMENT;
	}
	
	/**
	 * Default-filter preset. Null for a brightness level missing from the map.
	 */
	public static Real32AcquisitionPreset presetForDyeBrightness(DyeBrightness dyeBrightness) {
		return dyeBrightnessToPreset.get(dyeBrightness);
	}
	
	/**
	 * Oversamples are round(target single-acquisition time / preset per-acquisition time) minus
	 * one, with a floor of one. For example, NORMAL quality (5 s) with a 0.3 s preset gives
	 * round(16.67) - 1 = 16, while HIGH_SPEED (1 s) with a 0.74 s preset gives round(1.35) - 1 =
	 * 0, raised to 1.
	 */
	public static int oversampleFor(DyeBrightness dyeBrightness, AcquisitionQuality quality) {
		// Math.round of the ratio is cast to int before the subtraction, so fractions below .5 are
		// dropped.
		int oversamples = (int) Math.round(
				 acquisitionQualityToSingleAcquisitionTime.get(quality) / presetForDyeBrightness(dyeBrightness).acquisitionTime().get()
			) - 1;
		if (oversamples < 1) {
			oversamples = 1;
		} 
		return oversamples;
	}
	

	/**
	 * Same formula, using the dichroic-filter presets.
	 */
	public static int oversampleForDichroicFilter(DyeBrightness dyeBrightness, AcquisitionQuality quality) {
		int oversamples = (int) Math.round(
				 acquisitionQualityToSingleAcquisitionTime.get(quality) / dyeBrightnessToPresetDichroicFilter.get(dyeBrightness).acquisitionTime().get()
			) - 1;
		if (oversamples < 1) {
			oversamples = 1;
		} 
		return oversamples;
	}
	
	/**
	 * Same formula, using the RSO presets.
	 */
	public static int oversampleForRSO(DyeBrightness dyeBrightness, AcquisitionQuality quality) {
		int oversamples = (int) Math.round(
				 acquisitionQualityToSingleAcquisitionTime.get(quality) / dyeBrightnessToPresetRSO.get(dyeBrightness).acquisitionTime().get()
			) - 1;
		if (oversamples < 1) {
			oversamples = 1;
		} 
		return oversamples;
	}
	
	/**
	 * The excitation time of the default-filter preset for this brightness.
	 */
	public static Double excitationTimeForDyeBrightness(DyeBrightness dyeBrightness) {
		return presetForDyeBrightness(dyeBrightness).excitationTime().get();
	}

	/**
	 * Dichroic-filter excitation time, read from that family's map.
	 */
	public static Double excitationTimeForDyeBrightnessDichroicFilter(DyeBrightness dyeBrightness) {
		return dyeBrightnessToPresetDichroicFilter.get(dyeBrightness).excitationTime().get();
	}
	
	/**
	 * RSO excitation time, read from that family's map.
	 */
	public static Double excitationTimeForDyeBrightnessRSO(DyeBrightness dyeBrightness) {
		return dyeBrightnessToPresetRSO.get(dyeBrightness).excitationTime().get();
	}
	
	/**
	 * Time required for the given number of continuous acquisitions
	 * at the given excitation time.
	 * 
	 * @param excitationTime excitation time in seconds
	 * @param acquisitionCount number of acquisitions
	 * @return the time required, in seconds
	 */
	public static final double singleAcquisitionTimeForUsedExcitationTimeRememberWarmup(double excitationTime, int acquisitionCount) {
		// Per-acquisition time from the frame model times the count. For example, with 0.13 s per
		// frame and 5 acquisitions, the result is about 0.65 s.
		return continuousAcquisitionTimeForUsedExcitationTime(excitationTime) * acquisitionCount;
	}
	
	/**
	 * Builds the optics payloads first, because they fix the real single-acquisition time. That
	 * time then shortens full-hold stage holds in profileToStagePayloads.
	 */
	public static final Real32OpticsAndStagePayloads opticsAndStagePayloads(
			Profile profile, Real32RunSettings runSettings, DeviceSummary dryRunSummary
			) {
		// The total hold time comes from the profile and may be null, in which case the run
		// settings' estimate is kept.
		Double holdTotal = profile.findFHATotalHoldTime();
		boolean fha = runSettings.useFullHoldAcquisitionsValue();
		// The estimate is taken for the state before execution.
		double singleAcquisitionTime = runSettings.expectedSingleAcquisitionTime(RunState.BEFORE_EXECUTION);
		//With full hold acquisitions, the acquisition time is derived from the total hold
		if (fha && holdTotal != null) {
			// With full-hold acquisitions and a known hold total, the dry-run summary converts the
			// hold total into acquisition seconds.
			singleAcquisitionTime = dryRunSummary.fhaAcquisitionsSecondsFromHoldTime(holdTotal);
		}
		// The dark modulo and full-hold flag are passed through, so the payloads can fit
		// acquisitions into the available time.
		Real32OpticsPayloads opticsPayloads = runSettings.toPayloads(runSettings.darkModulo().get(), fha, singleAcquisitionTime);		
		List<Payload> optics = opticsPayloads.getPayloads();
		double singleAcquisitionSeconds = opticsPayloads.getSingleAcquisitionSeconds();		
		// The stage list receives the actual seconds returned by the optics payloads, not the
		// estimate computed above.
		List<StagePayload> stages = profileToStagePayloads(profile, runSettings.toOptimiseMeltAcquisitions(), runSettings.noExcitation().get(), runSettings.fullImages().get(), fha, singleAcquisitionSeconds);
		return new Real32OpticsAndStagePayloads(optics, stages);
	}
	
	/**
	 * Returns three payloads, in order: excitation time, gain and hold acquisition count. It also
	 * returns the seconds that count really takes. With a dark modulo one extra acquisition is
	 * counted, and without full-hold acquisitions the count follows the oversample setting.
	 */
	public static final Real32OpticsPayloads toPayloads(double excitationTime, int oversamples, MT9MGain gain, int darkModulo, boolean fha, double singleAcquisitionSeconds) {
		List<Payload> payloads = new ArrayList<Payload>();
		// Any positive dark modulo adds one acquisition to the count.
		int additional = darkModulo > 0 ? 1 : 0;
		int acquisitionCount = oversamples + additional;
		System.out.println("toPayloads: settings indicate excitation time " + excitationTime + ", acquisition count " + acquisitionCount
				+ " from oversamples " + oversamples + " plus additional " + additional);
		// Seconds per acquisition for this excitation time, from the camera frame model.
		double continuousAcquisitionTime = continuousAcquisitionTimeForUsedExcitationTime(excitationTime);
		// Full-hold mode ignores oversamples and fits as many acquisitions as whole frames fit.
		// For example, 4.2 s at 0.5 s per frame gives 8 frames: with dark frames the count is 8
		// (minimum 2), without it is 7 (minimum 1).
		if (fha) {
			//Fit as many acquisitions as possible into the available time
			int fittingAcquisitions = (int) (singleAcquisitionSeconds / continuousAcquisitionTime);
			if (darkModulo > 0) {
				acquisitionCount = fittingAcquisitions;
				if (acquisitionCount < 2) {
					acquisitionCount = 2;
				}
			} else {
				// Without dark frames, one fitting frame is left out of the count; it is still
				// charged in the time below.
				acquisitionCount = fittingAcquisitions - 1;
				if (acquisitionCount < 1) {
					acquisitionCount = 1;
				}
			}
			System.out.println("toPayloads: using FHA so modified acquisition count to " + acquisitionCount);
		}
		// Excitation time is sent in instrument ticks, truncated by secondsToInstrumentTime.
		payloads.add(Real32Payloads.opticsUsedExcitationTime(secondsToInstrumentTime(excitationTime)));
		payloads.add(Real32Payloads.opticsNormalGain(gain));
		payloads.add(new SetHoldAcquisitionCountPayload(acquisitionCount));
		double actualSingleAcquisitionSeconds;
		// Time is charged for count frames with dark frames and for count + 1 frames without. In
		// the example above both give 4.0 s. Outside full-hold mode, 5 oversamples give 6 frames
		// in either case.
		if (darkModulo > 0) {
			actualSingleAcquisitionSeconds = continuousAcquisitionTime * acquisitionCount;
		} else {
			actualSingleAcquisitionSeconds = continuousAcquisitionTime * (acquisitionCount + 1);
		}
		System.out.println("toPayloads: actualSingleAcquisitionSeconds " + actualSingleAcquisitionSeconds);
		return new Real32OpticsPayloads(payloads, actualSingleAcquisitionSeconds);
	}
	
	/**
	 * Calculates the time taken per acquisition when acquiring continuously
	 * with the given excitation time, from the camera frame timing. If the
	 * frame would be too long, the extra clocks and then the camera clock
	 * are adjusted to fit.
	 * 
	 * @param excitationTimeSeconds excitation time in seconds
	 * @return time per acquisition, in seconds
	 */
	public static final double continuousAcquisitionTimeForUsedExcitationTime(double excitationTimeSeconds) {
		// Camera frame model at the 12 MHz maximum clock. Lines grow with excitation until the
		// frame reaches 16383 lines. Then the extra clocks per line grow up to 2047, and after
		// that the clock is lowered, but not below 6 MHz. The result is (extra clocks + 1505) ×
		// (lines + 1) / clock, in seconds.
		int instrumentTime = secondsToInstrumentTime(excitationTimeSeconds);
		// 19 extra clocks per line is the starting value. It changes only when the line count is
		// clamped.
		int extraClocks = 19;
		int clockHz = MAX_CAMERA_CLOCK_HZ;
		// Clock ticks per instrument tick, rounded to nearest. At 12 MHz this is (12000000 + 8192)
		// / 16384 = 732.
		int clocksPerInstrumentTick = (clockHz + 8192) / 16384;
		// Shifting has lower precedence than + and *, so this is (t × 141 + 127) >> 7, which
		// equals ceil(t × 141 / 128) for non-negative t.
		int scaledTime = instrumentTime * 141 + 127 >> 7;
		// For example, a scaled time of 10000 gives 1023 + 732 × 10000 / 1525 = 1023 + 4800 = 5823
		// lines.
		int frameLines = 1023 + clocksPerInstrumentTick * scaledTime / (1506 + extraClocks);
		// At least 1023 lines are always used. A zero excitation gives 1524 × 1024 / 12e6 ≈ 0.130
		// s, the shortest possible result.
		if (frameLines > 16383) {
			frameLines = 16383;
			// Clamped frames spread the time over extra clocks per line, computed against 16383 -
			// 1024 = 15359 usable lines.
			extraClocks = scaledTime * clocksPerInstrumentTick / (frameLines - 1024) - 1506;
			if (extraClocks > 2047) {
				extraClocks = 2047;
				// Integer division happens before the multiplication by 16384, so the lowered
				// clock is a multiple of 16384.
				clockHz = (frameLines - 1024) * (extraClocks + 1506) / scaledTime * 16384;
				if (clockHz < MIN_CAMERA_CLOCK_HZ) {
					clockHz = MIN_CAMERA_CLOCK_HZ;
				}
			}
		}
		// The 5823-line example gives (19 + 1505) × 5824 / 12000000 ≈ 0.740 s per acquisition.
		return (double) ((extraClocks + 1505) * (frameLines + 1)) / clockHz;
	}
	
	/**
	 * Prints excitation times from half the given value up to just under ten times it, in
	 * half-value steps, each beside its per-acquisition time from the frame model.
	 */
	public static void printUET(double excitationSeconds) {
		for (double uet = excitationSeconds/2.0; uet < excitationSeconds*10.0; uet += excitationSeconds/2.0) {
			System.out.println("" + uet + "\t" + continuousAcquisitionTimeForUsedExcitationTime(uet));
		}
	}
	
	/**
	 * Prints the frame-model table for 0.01, 0.1 and 1.0 s excitations.
	 */
	public static void main(String[] args) {
		printUET(0.01);
		printUET(0.1);
		printUET(1.0);
	}
	
	/**
	 * Replaces any cached data for the same run. The log line assumes loadedData and its
	 * temperature contents are not null.
	 */
	public void putPlaybackData(Real32Run real32Run, PlaybackData loadedData) {
		System.out.println("Caching data for Real32Run - " + loadedData.getTemperatures().contents().size() + " temperature readings cached");
		playbackCache.put(real32Run, loadedData);
	}

	/**
	 * Null when the run has no cached data or its entry has already gone.
	 */
	public PlaybackData getPlaybackData(Real32Run real32Run) {
		return playbackCache.get(real32Run);
	}
	
	/**
	 * Explicit removal. Entries also disappear once the run itself is collected.
	 */
	public void removePlaybackData(Real32Run real32Run) {
		playbackCache.remove(real32Run);
	}
	
	/**
	 * Cache from runs to their playback data. Runs are held weakly,
	 * so entries go when their runs are collected.
	 */
	private final WeakHashMap<Real32Run, PlaybackData> playbackCache = new WeakHashMap<Real32Run, PlaybackData>();	
	
	/**
	 * Both loaders are built during class initialisation from PCR's IO system, so that system must
	 * be available before this class is first used.
	 */
	private static final FileType FILE_TYPE_PLAYBACK = new FileTypeDefault(FileTypeDefault.ext("Experiment File as Demo", ".ppf"));	
	/**
	 * Loads .ppf experiment files for playback, using the "Experiment File as Demo" type.
	 */
	private final static ProjectAsPlaybackFileLoader FILE_LOADER_PLAYBACK = new ProjectAsPlaybackFileLoader(PCR.getIOSystem(), FILE_TYPE_PLAYBACK);
	
	public static FileLoader<Iterable<Project>> fileLoaderPlayback() {
		return FILE_LOADER_PLAYBACK;
	}
	
	/**
	 * A second .ppf type, with its own loader that respectralises the loaded project.
	 */
	private static final FileType FILE_TYPE_RESPECTRALISATION = new FileTypeDefault(FileTypeDefault.ext("Experiment File RESPECTRALISE!", ".ppf"));	
	private final static NLSPredictingProjectRespectralisationFileLoader FILE_LOADER_RESPECTRALISATION = new NLSPredictingProjectRespectralisationFileLoader(PCR.getIOSystem(), FILE_TYPE_RESPECTRALISATION);
	
	public static FileLoader<Iterable<Project>> fileLoaderRespectralisation() {
		return FILE_LOADER_RESPECTRALISATION;
	}
	
	/**
	 * Same text as the annotation key tested in triggersAutoAcquisition and added to the synthetic
	 * auto-scan stage.
	 */
	public static final String AUTO_SCAN = "AUTO_SCAN";

	/**
	 * One shared USB pseudo-instrument is appended to every driver's chooser list and returned for
	 * the USB choice.
	 */
	private final static Real32Instrument usbInstrument = Real32Instrument.makeUsb();
	
	/**
	 * True for wells whose index divided by 8 is 1 or 3, which is wells 8–15 and 24–31 of the 32.
	 * For example, well 10 gives 1 (true) and well 20 gives 2 (false).
	 */
	public static boolean wellInTopRegion(int well) {
		return (well/8) == 1 || (well/8) == 3;
	}
	
	/**
	 * Check that newDyeCalibration can safely be added over-top oldDyeCalibration in the
	 * context of the given instrument type, offering error dialogues as necessary.
	 * 
	 * @param oldDyeCalibration Can be null if there is no existing calibration
	 * @param newDyeCalibration
	 * @param allowOverwrite
	 * @param instrumentType Can be null to perform less checking
	 * @return
	 */
	public static boolean checkAddOrReplaceDyeCalibration(FSODyeCalibration oldDyeCalibration, FSODyeCalibration newDyeCalibration, boolean allowOverwrite, DyeInstrumentType instrumentType) {
		// Checks run in this order: instrument type (only when one is given), spectrum length,
		// then, when an old calibration exists, dye identity and factory protection. Each
		// rejection shows its own dialog and returns false.
		DyeInstrumentType newType = ((DyeCalSpec)(newDyeCalibration.spec().get())).instrumentType();
		if (instrumentType != null && newType != instrumentType) {
			JOptionPane.showMessageDialog(
					null, 
					"The new dye (type " + newType + ") is not of the appropriate type (" + instrumentType + ") for this instrument, and so cannot be used.", 
					"Cannot replace dye", 
					JOptionPane.INFORMATION_MESSAGE);
			return false;
		}
		
		// The spectrum must have exactly DYE_CHANNEL_COUNT (121) points.
		if (newDyeCalibration.spectrum().get().size() != Real32Driver.DYE_CHANNEL_COUNT) {
			JOptionPane.showMessageDialog(
					null, 
					"The new dye is not appropriate for this instrument, and so cannot be used.", 
					"Cannot replace dye", 
					JOptionPane.INFORMATION_MESSAGE);
			return false;
		}
		
		// With nothing to replace, passing the type and length checks is enough.
		if (oldDyeCalibration == null) {
			return true;
		}

		
		// Dye equality uses Dye.equals, so only a calibration of the same dye can replace another.
		if (!oldDyeCalibration.dye().get().equals(newDyeCalibration.dye().get())) {
			JOptionPane.showMessageDialog(
					null, 
					"The existing dye '" + oldDyeCalibration.dye().get().name().get() + "' does not match new dye '" + newDyeCalibration.dye().get().name().get() + "'.", 
					"Cannot replace dye", 
					JOptionPane.INFORMATION_MESSAGE);
			return false;			
		}
		
		// Factory-calibrated dyes can be replaced only in god mode.
		if (oldDyeCalibration.spec().get().source() == DyeSource.FACTORY_CALIBRATED && ! PCR.godModeEnabled()) {
			JOptionPane.showMessageDialog(
					null, 
					"The existing dye is factory calibrated, and so cannot be replaced.", 
					"Cannot replace dye", 
					JOptionPane.INFORMATION_MESSAGE);
			return false;
		}
		
		return true;
	}
	
	/**
	 * A factory calibration can be deleted only in god mode or when the settings allow deleting
	 * and renaming factory dyes.
	 */
	public static boolean checkDeleteDyeCalibration(FSODyeCalibration dyeCalibration, boolean allowDelete) {
		if (dyeCalibration.spec().get().source() == DyeSource.FACTORY_CALIBRATED && ! PCR.godModeEnabled() && ! PCR.settings().canRenameAndDeleteFactoryDyes()) {
			JOptionPane.showMessageDialog(
					null, 
					"The existing dye is a factory calibration, and so cannot be deleted", 
					"Cannot delete dye", 
					JOptionPane.INFORMATION_MESSAGE);
			return false;
		}
		return true;
	}
	
	public static boolean checkRenameDyeCalibration(FSODyeCalibration oldDyeCalibration, boolean allowOverwrite) {
		// The name is checked against the exact factory names, with no standardisation, so "SYBR
		// Green I" matches but "SYBR GREEN I" does not.
		String oldName = ((Dye)(oldDyeCalibration.dye().get())).name().get();
		// Blocks renaming a dye whose name is a factory default, even when it was not factory
		// calibrated, unless god mode or the setting allows it.
		if (factorySpecifiedDyeNames().contains(oldName) && ! PCR.godModeEnabled() && ! PCR.settings().canRenameAndDeleteFactoryDyes()) {
			JOptionPane.showMessageDialog(
					null, 
					"The existing dye is a default calibration, and so cannot be renamed", 
					"Cannot rename dye", 
					JOptionPane.INFORMATION_MESSAGE);
			return false;
		}
		// Separately blocks renaming any factory-calibrated dye, whatever its name, under the same
		// exemptions.
		if (oldDyeCalibration.spec().get().source() == DyeSource.FACTORY_CALIBRATED && ! PCR.godModeEnabled() && ! PCR.settings().canRenameAndDeleteFactoryDyes()) {
			JOptionPane.showMessageDialog(
					null, 
					"The existing dye is a factory calibration, and so cannot be renamed", 
					"Cannot rename dye", 
					JOptionPane.INFORMATION_MESSAGE);
			return false;
		}
		return true;
	}
	

	/**
	 * All factory-specified dyes, falling back to a built-in list if none have been added.
	 *
	 * @return
	 */
	public static List<Dye> factorySpecifiedDyes() {
		// Returns a new list on each call, so callers may modify it without affecting the
		// registered defaults.
		List<Dye> defaultDyes = new ArrayList<Dye>();

		defaultDyes.addAll(Real32Driver.defaultFactorySpecifiedDyes);
		// The built-in list is used only while nothing has been registered. A single registered
		// dye replaces it completely.
		if (defaultDyes.isEmpty()) {
			System.out.println("defaultDyes empty, adding backup defaults");
			defaultDyes.add(new DyeDefault("SYBR Green I", "SYBR Green I", "SYBR Green I", 490.0, 520.0));
			defaultDyes.add(new DyeDefault("ResoLight", "ResoLight", "ResoLight", 500.0, 520.0));
			defaultDyes.add(new DyeDefault("FAM", "FAM", "FAM", 500.0, 520.0));
			defaultDyes.add(new DyeDefault("VIC", "VIC", "VIC", 530.0, 550.0));
			defaultDyes.add(new DyeDefault("HEX", "HEX", "HEX", 530.0, 550.0));
			defaultDyes.add(new DyeDefault("Yellow 555", "Yellow 555", "Yellow 555", 530.0, 555.0));
			defaultDyes.add(new DyeDefault("Red 610", "Red 610", "Red 610", 570.0, 610.0));
			defaultDyes.add(new DyeDefault("TexasRed", "TexasRed", "TexasRed", 580.0, 600.0));
			defaultDyes.add(new DyeDefault("Cy5", "Cy5", "Cy5", 650.0, 670.0));
			defaultDyes.add(makeDye("JOE", 548));
			defaultDyes.add(makeDye("P650", 650.0));
			defaultDyes.add(makeDye("CAL 635", 635));
			defaultDyes.add(makeDye("Q570", 570));
			defaultDyes.add(makeDye("Q705", 705));
			defaultDyes.add(makeDye("CAL 560", 560));
			defaultDyes.add(makeDye("CAL 610", 610));
			defaultDyes.add(makeDye("TAMRA", 580));
			defaultDyes.add(makeDye("ROX", 602.0));
			defaultDyes.add(makeDye("TET", 536.0));
			defaultDyes.add(makeDye("CAL 590", 590.0));
			defaultDyes.add(makeDye("Q670", 670));
			defaultDyes.add(makeDye("CAL 540", 540.0));
			defaultDyes.add(makeDye("LC Green", 520.0));
			defaultDyes.add(makeDye("SYTO 9", 520));
			defaultDyes.add(makeDye("Cy5.5", 694));
		}
		return defaultDyes;
	}
	
	/**
	 * Dyes built here leave the first wavelength as NaN and set only the peak-intensity
	 * wavelength.
	 */
	private static DyeDefault makeDye(String dyeName, double maxIntensityWavelength) {
		return new DyeDefault(dyeName, dyeName, dyeName, Double.NaN, maxIntensityWavelength);
	}
	
	/**
	 * Appends to the shared static list without synchronisation and without a duplicate check.
	 */
	public static void addDefaultFactorySpecifiedDye(Dye dye){
		defaultFactorySpecifiedDyes.add(dye);
	}
    
    /**
     * Calling it forces class initialisation, which runs the static blocks and field initialisers,
     * and then prints the registered defaults.
     */
    public static void staticInitialise() {
    	System.out.println("Default factory-specified dyes: " + defaultFactorySpecifiedDyes);
    }

    /**
     * Linear fit of log10 expected intensity against peak wavelength, used
     * for dyes without a known factory intensity.
     */
    private static double wavelengthToLog10IntensityGradient = -0.01896;
    /**
     * Expected intensity is 10^(9.71891 - 0.01896 × λ). For example, λ = 520 nm gives 10^-0.140 ≈
     * 0.72, and λ = 650 nm gives 10^-2.605 ≈ 0.0025.
     */
    private static double wavelengthToLog10IntensityOffset = 9.71891;
    /**
     * Used by updateDyeCalibration for dyes missing from the factory intensity table.
     */
    public static double unknownDyeWavelengthToExpectedIntensity(double wavelength) {
    	return Math.pow(10.0, wavelengthToLog10IntensityOffset + wavelength*wavelengthToLog10IntensityGradient);
    }

    /**
     * Removes only space characters and upper-cases, so "CAL 635" becomes "CAL635". Other
     * whitespace is kept.
     */
    public static String standardiseDyeName(String name) {
		String standardName = name.replace(" ", "").toUpperCase();
		return standardName;
    }
    
    /**
     * Keys are standardised before lookup, so "SYBR Green" (SYBRGREEN) and "SYBR Green I"
     * (SYBRGREENI) stay separate entries that share one value. If two names standardised to the
     * same key, the later put would win.
     */
    private static Map<String, Double> makeFactorySpecifiedDyeIntensities() {
    	Map<String, Double> intensities = new HashMap<String, Double>();
    	intensities.put("SYBR Green I", 1.4593516669391);
    	intensities.put("SYBR Green", 1.4593516669391);
    	
    	intensities.put("ResoLight", 2.2991483027115);
    	intensities.put("FAM", 0.7139630613);
    	intensities.put("VIC", 0.2825367663739);
    	intensities.put("HEX", 0.2107201879);
    	intensities.put("JOE", 0.1501650276);

    	intensities.put("P650", 0.000912827956800);
    	intensities.put("CAL 635", 0.005796633046);
    	intensities.put("Q570", 0.0150709105);
    	intensities.put("Q705", 0.0002656145507);
    	intensities.put("CAL 560", 0.1776073721);
    	intensities.put("CAL 610", 0.02338584235);
    	intensities.put("TAMRA", 0.02928891695);
    	intensities.put("ROX", 0.02747353809);
    	intensities.put("TET", 0.3041902236);
    	intensities.put("CAL 590", 0.01246218475);
    	intensities.put("Q670", 0.00149330179);
    	intensities.put("CAL 540", 0.4222010373);

    	intensities.put("Yellow 555", 0.2107201879);
    	intensities.put("Red 610", 0.02747353809);
    	intensities.put("TexasRed", 0.02747353809);
    	intensities.put("Cy5", 0.00149330179);

    	// Copied under standardised names so that updateDyeCalibration can match names regardless
    	// of spaces and case.
    	Map<String, Double> standardisedIntensities = new HashMap<String, Double>();
    	for (Map.Entry<String, Double> entry : intensities.entrySet()) {
    		String standardisedName = standardiseDyeName(entry.getKey());
    		standardisedIntensities.put(standardisedName, entry.getValue());
    	}
    	// Wrapped as unmodifiable, so callers cannot change the intensity table through the map.
    	return Collections.unmodifiableMap(standardisedIntensities);
    }
    /**
     * Built once during class initialisation. The field itself is public and not final.
     */
    public static Map<String, Double> factorySpecifiedDyeIntensities = makeFactorySpecifiedDyeIntensities();
    
    /**
     * Rescales calibrations older than spec 3.4.0 by the dye's expected intensity and stamps the
     * current 100 nM spec version on them. Newer calibrations come back as the same object,
     * unchanged.
     */
    public static FSODyeCalibration updateDyeCalibration(FSODyeCalibration dyeCalibration) {
    	DyeCalSpec oldSpec = dyeCalibration.spec().get();

    	// An unparseable version gives null, which fails the test below, so such calibrations are
    	// treated as old and rescaled.
    	SemVer version = SemVer.parseFrom(oldSpec.version());
    	String dyeName = dyeCalibration.dye().get().name().get();;
    	
    	if (version != null && version.compareTo(DyeCalSpec.SEMVER_3_4_0_INTENSITY_NORMALISED_TYPICAL_SPECTRUM) >= 0)
		{
			// version is >= 3.4.0 so no update required
			System.out.println("Scaling: For dye name '" + dyeName + "' version is " + version + " so no update required.");
    		return dyeCalibration;
    	}
			
    	// The intensity is looked up by standardised dye name. For example, "Cal 635" finds the
    	// CAL635 entry, 0.005796633046.
    	Double intensity = factorySpecifiedDyeIntensities.get(standardiseDyeName(dyeName));
		// For unknown dyes, the calibration's peak index is converted to a wavelength and passed
		// through the log-linear fit instead.
		if (intensity == null) {
    		int peakIndex = dyeCalibration.peakIndex();
    		double wavelength = Real32Targets.SPECTRAL_WAVELENGTHS.indexToWavelength(peakIndex);
    		intensity = unknownDyeWavelengthToExpectedIntensity(wavelength);
			System.out.println("Scaling: For dye name '" + dyeName + "' we have no known factory scaling factor, so we are using " + intensity + " based on peak wavelength of " + wavelength);
    	} else {
			System.out.println("Scaling: Found dye name '" + dyeName + "' as '" + standardiseDyeName(dyeName) + "', scaling factor " + intensity);
    	}

    	// rescale produces the calibration that is returned. The input's spec is read before and
    	// reused for the new version stamp.
    	FSODyeCalibration toReturn = dyeCalibration.rescale(intensity);
		toReturn.setSpec(oldSpec.to100nMCurrentVersion());
		return toReturn;
    }
    
    /**
     * One-to-one, order-preserving mapping. Calibrations that are already current come through as
     * the same objects.
     */
    public static List<FSODyeCalibration> updateDyeCalibrations(List<FSODyeCalibration> dyeCalibrations) {
    	List<FSODyeCalibration> toReturn = new ArrayList<FSODyeCalibration>(dyeCalibrations.size());
    	for (FSODyeCalibration d : dyeCalibrations) {
    		toReturn.add(updateDyeCalibration(d));
    	}
    	return toReturn;
    }    

    /**
     * Reads and updates dye calibrations from the given dyes file.
     * 
     * @param dyesFile
     * @return
     * @throws IOException
     */
    public static List<FSODyeCalibration> readAndUpdateDyeCalibrations(File dyesFile) throws IOException {
    	// The file is read as an instrument-dyes document, and every calibration in it is upgraded
    	// before it is returned.
    	List<FSODyeCalibration> dyeCalibrations = PCR.getIOSystem().read(dyesFile, Real32InstrumentDyes.class).dyeCalibrations().get();    	
    	List<FSODyeCalibration> updatedDyeCalibrations = updateDyeCalibrations(dyeCalibrations);    	
    	return updatedDyeCalibrations;
    }
    
	/**
	 * Names exactly as given on the factory dyes, unstandardised. This includes the built-in
	 * fallback when nothing is registered.
	 */
	public static Set<String> factorySpecifiedDyeNames() {		
		List<Dye> factoryDyes = factorySpecifiedDyes();
		Set<String> names = new HashSet<String>();
		for (Dye dye : factoryDyes) {
			names.add(dye.name().get());
		}
		return names;
	}

	/**
	 * Null means no required type, in which case isSerialTypeAcceptable accepts every serial.
	 */
	public static Real32InstrumentType requiredInstrumentType() {
		return _requiredInstrumentType.get();
	}
	
	/**
	 * Changes the serial filter for every later discovery, chooser and serial prompt.
	 */
	public static void setRequiredInstrumentType(Real32InstrumentType instrumentType) {
		_requiredInstrumentType.set(instrumentType);
	}
	
	/**
	 * When set, createProject stamps this IMI on every project it creates.
	 */
	public static Long requiredIMI() {
		return _requiredIMI.get();
	}
	
	/**
	 * Passing null turns off the IMI stamping in createProject.
	 */
	public static void setRequiredIMI(Long requiredIMI) {
		_requiredIMI.set(requiredIMI);
	}
	
	/**
	 * Boxed Boolean, initially false. A setter may store null.
	 */
	public static Boolean checkIMIOnLoad() {
		return _checkIMIOnLoad.get();
	}
	
	public static void setCheckIMIOnLoad(Boolean checkIMIOnLoad) {
		_checkIMIOnLoad.set(checkIMIOnLoad);
	}
	
	public static Boolean updateIMIOnLoad() {
		return _updateIMIOnLoad.get();
	}
	
	public static void setUpdateIMIOnLoad(Boolean updateIMIOnLoad) {
		_updateIMIOnLoad.set(updateIMIOnLoad);
	}

	/**
	 * Heating and cooling limits in °C/s. The heating limit is the higher of the two.
	 */
	public static final double MAX_HEATING_RATE = 5.0;
	public static final double MAX_COOLING_RATE = 4.0;
	
	/**
	 * Constant true.
	 */
	public static final boolean ALWAYS_RUN_AUTO_SCAN = true;
	
	/**
	 * Key used by pcrInstance to look this driver up, and the initial value of the typeName
	 * property.
	 */
	public static final String TYPE_NAME = Real32Driver.class.getCanonicalName();
	
	/**
	 * The folder createProject passes to PTFSource when building projects from templates. It
	 * defaults to "Real32".
	 */
	private static final AtomicReference<String> _templateFolderName = new AtomicReference<String>("Real32");
	public static String templateFolderName() {
		return _templateFolderName.get();
	}
	
	/**
	 * Affects every driver, since the folder name is static.
	 */
	public static void setTemplateFolderName(String instrumentTypeName) {
		_templateFolderName.set(instrumentTypeName);
	}
	
	
	
	private static final boolean DEBUG = true;

	
	/**
	 * 1048576 × 16 = 16777216, which is 2^24.
	 */
	public static final double LIGHT_SCAN_GOAL_MULTIPLIER = 1048576 * 16.0;
	
	public static final MT9MGain GAIN = MT9MGain.x2;
	
	/**
	 * Hardware version codes step by 256: 0, 256, 512, 768.
	 */
	public static final int PROTOTYPE_HARDWARE_VERSION = 0;
	public static final int SCHOTT_GLASS_HARDWARE_VERSION = 256;
	public static final int DICHROIC_FILTER_HARDWARE_VERSION = 512;
	public static final int RSO_HARDWARE_VERSION = 768;
	
	/**
	 * Required spectrum length in checkAddOrReplaceDyeCalibration.
	 */
	public static final int DYE_CHANNEL_COUNT = 121;
    
	protected static final double FLAT_FIELD_CORRECTION_FACTOR_V0 = 0.140625;
	
	
	/**
	 * Stage flag bits for profileToStagePayloads: 0x200 is bit 9 and 0x2000 is bit 13. Both stay
	 * clear of the hold-mode ordinal unless that ordinal exceeds 511.
	 */
	private static int NO_EXCITATION_ON_HOLD_BIT = 0x200;
	private static int FULL_IMAGE_BIT = 0x2000;
	/**
	 * Bit 24 falls inside the field where the ramp-mode ordinal is shifted. It stays separate only
	 * while that ordinal is below 256.
	 */
	private static int USE_AUTO_EXPOSURE_ON_RAMP_BIT = 0x1000000;
	/**
	 * Bit 30 is combined with a pin index in the low bits, and replaces every other flag for that
	 * stage.
	 */
	private static int USE_GENERAL_PURPOSE_ACTION_BIT = 0x40000000;

	/**
	 * Rate passed, together with the auto-scan temperature, when profileToStagePayloads builds the
	 * synthetic AUTO_SCAN stage. It is public and not final.
	 */
	public static double AUTO_STAGE_RATE = 2.0;
	
	/**
	 * Hold mode value which indicates an auto acquisition trigger
	 */
	private static final int AUTOSCAN_ON_HOLD_ACQUISITION_VALUE = 3;
}

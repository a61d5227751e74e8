/*
 * Registers this driver's views, converters and type aliases in a workspace registry, builds or
 * restores a Real32Driver from a persistent data file in the workspace directory, and writes that
 * driver's persistent data back on unload. Static getters lazily read the instrument name, USB
 * trigger file name and thermal limits from a resource bundle named after this class, and fall
 * back to built-in defaults. The registry calls load to register types and init to set
 * persistentDataFile and the driver. unload uses both, so it relies on init having run first.
 */
package com.norratro.real32driver;

import com.norratro.fso.mask.RegionMask;
import com.norratro.fso.opticalcalibration.SpectralCalibrationDataIO;
import com.norratro.imaging.image.impl.BinaryImageDefault;
import com.norratro.imaging.image.impl.BinaryImageDefaultIO;
import com.norratro.pcr.PCR;
import com.norratro.pcr.driver.impl.real.AdvancedOpticsSettings;
import com.norratro.pcr.driver.impl.real.BinaryImageIndex;
import com.norratro.pcr.driver.impl.real.BinaryImages;
import com.norratro.pcr.driver.impl.real.MT9MGain;
import com.norratro.pcr.driver.impl.real.Real32AcquisitionPreset;
import com.norratro.pcr.driver.impl.real.Real32Driver;
import com.norratro.pcr.driver.impl.real.Real32InstrumentConfiguration;
import com.norratro.pcr.driver.impl.real.Real32OpticsHardwareVariant;
import com.norratro.pcr.driver.impl.real.Real32PersistentData;
import com.norratro.pcr.driver.impl.real.Real32Run;
import com.norratro.pcr.driver.impl.real.Real32RunSettings;
import com.norratro.pcr.driver.impl.real.SimpleOpticsSettings;
import com.norratro.pcr.driver.impl.real.view.Real32PluginViewFactory;
import com.norratro.pcr.driver.impl.real.view.Real32RunSettingsViewFactory;
import com.norratro.pcr.driver.nano.temperature.TemperaturesNano;
import com.norratro.pcr.driver.nano.temperature.TemperaturesNanoIO;
import com.norratro.pcr.driver.real32.diagnostics.DiagnosticsStore;
import com.norratro.pcr.driver.real32.diagnostics.io.DiagnosticsReadingIO;
import com.norratro.pcr.driver.real32.diagnostics.io.DiagnosticsStoreIO;
import com.norratro.pcr.driver.real32.dna.NanoDNA;
import com.norratro.pcr.driver.real32.keithley.KeithleyReadingsIO;
import com.norratro.pcr.icons.PCRIcons;
import com.norratro.plugin.NamedAndIllustrated;
import com.norratro.plugin.Plugin;
import com.norratro.plugin.WorkspaceRegistryDefault;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.tornetro.bean.Bean;
import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.properties.Prop;
import org.tornetro.reference.Reference;
import org.tornetro.transformer.Transformer;
import org.tornetro.ui.IconFactory;
import org.tornetro.ui.impl.ImmutableIcon;
import org.tornetro.util.GeneralUtils;
import org.tornetro.view.JView;
import org.tornetro.view.JViewSource;

/**
 * Plugin for running myGo.
 * <p>
 * Main entry point for accessing the myGo driver.
 *
 */
public class Real32Plugin extends BeanDefault implements Plugin {

	/**
	 * Each lazily loaded value has its own lock, except that ratesLock is shared by the heating
	 * rate, cooling rate and minimum hold temperature getters, so those three cannot load at the
	 * same time.
	 */
	private static Object nameLock = new Object();
	private static Object usbTriggerFilenameLock = new Object();
	private static Object ratesLock = new Object();
	/** The instrument type name, read lazily from the resource bundle
	 */
	private static String INSTRUMENT_TYPE_NAME = null;
	/** The name of the USB trigger file
	 */
	private static String USB_TRIGGER_FILENAME = null;
	/** The maximum heating rate */
	private static Double INSTRUMENT_MAX_HEATING_RATE = null;
	/** The maximum cooling rate */
	private static Double INSTRUMENT_MAX_COOLING_RATE = null;
	/** The minimum hold temperature */
	private static Double INSTRUMENT_MIN_HOLD_TEMPERATURE = null;

	//Defaults:
	private static double INSTRUMENT_DEFAULT_MAX_HEATING_RATE = 5;
	/**
	 * These defaults are used when a key is missing from the bundle or its text does not parse as
	 * a number.
	 */
	private static double INSTRUMENT_DEFAULT_MAX_COOLING_RATE = 4;
	private static Double INSTRUMENT_DEFAULT_MIN_HOLD_TEMPERATURE = 37.0;

	/** Plugin ID */
	private static final String ID = "plugin-itis-driver-nano";
	/** Unique ID for the plugin */
	private final Prop<String> id;

	/** Persistent data file name we can see from the outside.*/
	private static String real32DriverPersistentDataFileName = "mygo.drv";

	private static final Logger logger = GeneralUtils.logger(Real32Plugin.class);

	/**
	 * Primary instrument type name.
	 *
	 * @return Name of primary instrument type supported by this plugin
	 */
	public static String instrumentTypeName() {
		// The field is filled at most once under the lock. A fallback value is cached as well, so
		// the warning is logged only on the first call and the bundle is not asked again.
		synchronized (nameLock) {
			if (INSTRUMENT_TYPE_NAME == null) {
				try	{
					// ResourceBundle.getBundle looks up the bundle by this class's canonical name.
					// It throws MissingResourceException when the whole bundle is absent, and
					// getString throws it when only the key is absent, so both cases reach the
					// same fallback.
					INSTRUMENT_TYPE_NAME = ResourceBundle.getBundle(Real32Plugin.class.getCanonicalName()).getString("instrument.type.name");
				}
				catch (MissingResourceException mre) {
					logger.warning("No instrument.type.name found");
					INSTRUMENT_TYPE_NAME = "Example PCR Instrument";
				}
			}
		}

		return INSTRUMENT_TYPE_NAME;
	}

	/**
	 * Name of the USB trigger file.
	 *
	 * @return Name of USB trigger file
	 */
	public static String usbTriggerFilename() {
		synchronized (usbTriggerFilenameLock) {
			if (USB_TRIGGER_FILENAME == null) {
				try	{
					// Same lazy pattern as instrumentTypeName, with a different key and a default
					// file name.
					USB_TRIGGER_FILENAME = ResourceBundle.getBundle(Real32Plugin.class.getCanonicalName()).getString("instrument.usb.trigger.filename");
				}
				catch (MissingResourceException mre) {
					logger.warning("No instrument.usb.trigger.filename found");
					USB_TRIGGER_FILENAME = "USBRun.ppf";
				}
			}
		}

		return USB_TRIGGER_FILENAME;
	}

	/**
	 * Maximum heating rate in degrees centigrade per second
	 *
	 * @return Maximum heating rate in degrees centigrade per second
	 */
	public static double instrumentMaxHeatingRate() {
		synchronized (ratesLock) {
			if (INSTRUMENT_MAX_HEATING_RATE == null) {
				try	{
					// The bundle text is parsed as a double, so a value of "6.5" yields 6.5, while
					// text such as "fast" raises NumberFormatException and the default is used
					// instead.
					INSTRUMENT_MAX_HEATING_RATE = Double.parseDouble(ResourceBundle.getBundle(Real32Plugin.class.getCanonicalName()).getString("instrument.max.heating.rate"));
				}
				catch (MissingResourceException mre) {
					logger.warning("No instrument.max.heating.rate found");
					// The primitive default 5 is autoboxed into the Double field, which is what
					// marks the value as loaded.
					INSTRUMENT_MAX_HEATING_RATE = INSTRUMENT_DEFAULT_MAX_HEATING_RATE;
				}
				catch (NumberFormatException nfe) {
					logger.warning("Invalid instrument.max.heating.rate found");
					INSTRUMENT_MAX_HEATING_RATE = INSTRUMENT_DEFAULT_MAX_HEATING_RATE;
				}
			}
		}

		// The cached Double is unboxed to the primitive return type.
		return INSTRUMENT_MAX_HEATING_RATE;
	}

	/**
	 * Maximum cooling rate in degrees centigrade per second
	 *
	 * @return Maximum cooling rate in degrees centigrade per second
	 */
	public static double instrumentMaxCoolingRate() {
		// Uses ratesLock, shared with the heating rate and minimum hold temperature getters.
		synchronized (ratesLock) {
			if (INSTRUMENT_MAX_COOLING_RATE == null) {
				try	{
					INSTRUMENT_MAX_COOLING_RATE = Double.parseDouble(ResourceBundle.getBundle(Real32Plugin.class.getCanonicalName()).getString("instrument.max.cooling.rate"));
				}
				catch (MissingResourceException mre) {
					logger.warning("No instrument.max.cooling.rate found");
					INSTRUMENT_MAX_COOLING_RATE = INSTRUMENT_DEFAULT_MAX_COOLING_RATE;
				}
				catch (NumberFormatException nfe) {
					logger.warning("Invalid instrument.max.cooling.rate found");
					INSTRUMENT_MAX_COOLING_RATE = INSTRUMENT_DEFAULT_MAX_COOLING_RATE;
				}
			}
		}

		return INSTRUMENT_MAX_COOLING_RATE;
	}

	/**
	 * Minimum hold temperature for stability in degrees centigrade
	 *
	 * @return Minimum hold temperature for stability in degrees centigrade
	 */
	public static double instrumentMinHoldTemperature() {
		synchronized (ratesLock) {
			if (INSTRUMENT_MIN_HOLD_TEMPERATURE == null) {
				try	{
					// A missing key or unparseable text falls back to 37.0 degrees.
					INSTRUMENT_MIN_HOLD_TEMPERATURE = Double.parseDouble(ResourceBundle.getBundle(Real32Plugin.class.getCanonicalName()).getString("instrument.min.hold.temperature"));
				}
				catch (MissingResourceException mre) {
					logger.warning("No instrument.min.hold.temperature found");
					INSTRUMENT_MIN_HOLD_TEMPERATURE = INSTRUMENT_DEFAULT_MIN_HOLD_TEMPERATURE;
				}
				catch (NumberFormatException nfe) {
					logger.warning("Invalid instrument.min.hold.temperature found");
					INSTRUMENT_MIN_HOLD_TEMPERATURE = INSTRUMENT_DEFAULT_MIN_HOLD_TEMPERATURE;
				}
			}
		}

		return INSTRUMENT_MIN_HOLD_TEMPERATURE;
	}

	/**
	 * Sets the real32DriverPersistentDataFileName from the outside.
	 * @param real32DriverPersistentDataFileName
	 */
	public static void setReal32DriverPersistentDataFileName(String real32DriverPersistentDataFileName) {
		// The name is static and is read only when init builds persistentDataFile, so a change
		// affects every later init but not a file that has already been resolved.
		Real32Plugin.real32DriverPersistentDataFileName = real32DriverPersistentDataFileName;
	}


	/**
	 * The icon image is loaded once, when the class is initialised, and every instance shares it
	 * as its default icon.
	 */
	final static ImmutableIcon iconRaw =
			ImmutableIcon.fromImage(
					PCRIcons.getImage(IconFactory.IconSize.MEDIUM, "instrument", "mygo")
					);
	/** Real driver */
	private final Prop<Real32Driver> driver;

	/**
	 * Set by init from the registry directory and read by unload. It stays null until init runs.
	 */
	private File persistentDataFile;

	/** Version */
	private final Prop<Integer> version;
	/** Author */
	private final Prop<String> author;
	/** Description */
	private final Prop<String> description;
	/** Icon image */
	private final Prop<ImmutableIcon> icon;
	/** Name given to plugin
	 *  */
	private final Prop<String> name;
	/** The type of the plugin, in this case, this will be a driver.
	 *
	 * */
	private final Prop<NamedAndIllustrated> type;

	/**
	 * Does this plugin have user settings (always true). 
	 * */
	private final Prop<Boolean> hasUserSettings = create("hasUserSettings", true);

	@Override
	public Prop<Boolean> hasUserSettings() {
		return hasUserSettings;
	}

	/** Transformer onto driver */
	public static final Transformer<Real32Plugin, Prop<Real32Driver>> toDriver = 
			new Transformer<Real32Plugin, Prop<Real32Driver>>() {
		@Override
		public Prop<Real32Driver> transform(Real32Plugin source) {
			// Returns the driver property itself rather than its value, so the caller sees
			// whatever driver init later assigns.
			return source.driver;
		}
	};

	/** 
	 * Constructor 
	 */
	public Real32Plugin() {
		// The driver is the only property created with editable, and it starts as null until init
		// assigns a driver.
		driver = editable(Real32Driver.class, "driver", null);
		author = create("author", "Example Labs");
		// The description and name both call instrumentTypeName, so constructing the first plugin
		// triggers the bundle lookup for the type name.
		description = create("description", "Support for running a " + instrumentTypeName() + " instrument.");
		icon = create(ImmutableIcon.class, "icon", iconRaw);
		name = create("name", instrumentTypeName());
		type = create(NamedAndIllustrated.class, "type", TYPE_DRIVER); 
		id = create("id", ID);
		// The version number comes from the project revision looked up for this plugin's ID.
		version = create("version", PCR.revisionOfProject(Real32Plugin.class, ID));
		
	}

	@Override
	public Prop<String> id() {
		return id;
	}

	@Override
	public Prop<Integer> version() {
		return version;
	}

	@Override
	public Prop<String> author() {
		return author;
	}

	@Override
	public Prop<String> description() {
		return description;
	}

	@Override
	public Prop<ImmutableIcon> icon() {
		return icon;
	}

	@Override
	public Prop<String> name() {
		return name;
	}

	@Override
	public Prop<NamedAndIllustrated> type() {
		return type;
	}

	public Prop<Real32Driver>driver() {
		return driver;
	}

	@Override
	public void load(WorkspaceRegistryDefault reg) {

		// The driver's static setup runs before any views, converters or aliases are registered.
		Real32Driver.staticInitialise();

		reg.process(RegionMask.class);

		// Settings views for runs are produced by Real32RunSettingsViewFactory from a reference to
		// the run.
		reg.registerView(Real32Run.class, new JViewSource<Real32Run>() {
			@Override
			public JView get(Reference<? extends Real32Run> source) {
				return Real32RunSettingsViewFactory.makeView(source);
			}
		});

		// Use the plugin view factory for the plugin itself. 
		reg.registerView(Real32Plugin.class, new JViewSource<Real32Plugin>() {
			@Override
			public JView get(Reference<? extends Real32Plugin> source) {
				return Real32PluginViewFactory.makeView(source);
			}
		});

		reg.registerConverter(BinaryImageDefaultIO.converter());
		reg.registerConverter(TemperaturesNanoIO.converter());
		reg.registerConverter(SpectralCalibrationDataIO.converter());
		// This is the only converter registered with an extra argument, 0. The others use the
		// single-argument form.
		reg.registerConverter(DiagnosticsReadingIO.converter(), 0);
		reg.registerConverter(DiagnosticsStoreIO.converter());
		reg.registerConverter(KeithleyReadingsIO.converter());

		// Here we are hardcoding the classes for the drivers. 
		// THESE SHOULD CHANGE IF THE DRIVER CHANGES!!
		reg.alias("MyGo32Run", Real32Run.class);
		// Each alias binds a short string name to a class in the registry. Changing a string
		// changes the name the registry associates with that class.
		reg.alias("MyGo32Gain", MT9MGain.class);
		reg.alias("MyGo32RunSettings", Real32RunSettings.class);
		reg.alias("MyGo32PersistentData", Real32PersistentData.class);
		reg.alias("MyGo32Instrument", Real32Instrument.class);
		reg.alias("MyGo32AcquisitionPreset", Real32AcquisitionPreset.class);
		reg.alias("MyGo32SimpleOpticsSettings", SimpleOpticsSettings.class);
		reg.alias("MyGo32AdvancedOpticsSettings", AdvancedOpticsSettings.class);
		reg.alias("BinaryImageIndex", BinaryImageIndex.class);
		reg.alias("BinaryImageDefault", BinaryImageDefault.class);
		reg.alias("DiagnosticsStore", DiagnosticsStore.class);
		reg.alias("NanoDNA", NanoDNA.class);
		reg.alias("BinaryImages", BinaryImages.class);
		reg.alias("NanoTemperatures", TemperaturesNano.class);
		reg.alias("Real32OpticsHardwareVariant", Real32OpticsHardwareVariant.class);
		// This alias uses the fully qualified class name as its string, unlike the short names
		// around it.
		reg.alias("com.norratro.real32driver.Real32InstrumentDyes", Real32InstrumentDyes.class);
		reg.alias("Real32InstrumentConfiguration", Real32InstrumentConfiguration.class);

	}

	@Override
	public void init(WorkspaceRegistryDefault wrd) {
		// The persistent data file sits directly in the workspace registry's directory.
		File dir = wrd.dir();
		persistentDataFile = new File(dir, real32DriverPersistentDataFileName); 

		// When no file exists yet, reading is skipped and the driver stays null for the fallback
		// below.
		if (persistentDataFile.exists()) {
			try {
				// The file's content is cast to Real32PersistentData. Only IOException is caught
				// here; it is printed, and the driver is left null.
				Real32PersistentData data = (Real32PersistentData) PCR.getIOSystem().read(persistentDataFile);
				driver.set(new Real32Driver(data));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Fall back to a fresh driver if no persistent data could be loaded
		if (driver.get() == null) {
			// Reached when the file was absent or could not be read, so the registry always
			// receives a non-null driver.
			driver.set(new Real32Driver());	
		}

		// Whichever driver was assigned, restored or fresh, is the one registered with the
		// workspace.
		wrd.registerDriver(driver.get());
	}
	
	

	@Override
	public void unload() {
		try {
			//Save the driver data.
			logger.finest("Unloading Real32 driver");
			// The data is first written to a temporary file and only then copied over
			// persistentDataFile, so the existing file is not touched if serialising the data
			// fails.
			File tempFile = File.createTempFile("temporaryDriverFile", ".ins");
			logger.finest("Making new file at " + tempFile);
			// The driver's current persistent data is written with the PCR IO system, the same
			// system init uses to read it back.
			PCR.getIOSystem().write(driver.get().persistentData().get(), new FileOutputStream(tempFile));
			logger.finest("Written new file at " + tempFile + ", copying to " + persistentDataFile);
			// The copy replaces the workspace's persistent file with the newly written content.
			GeneralUtils.copyFile(tempFile, persistentDataFile);
			logger.finest("Copied " + tempFile + " to " + persistentDataFile + ", deleting temp file");
			// The temporary file is removed once the copy has completed.
			tempFile.delete();
			logger.finest("Deleted");
		} catch (IOException e) {
			// Probably failed to access files. We failed to save anything. 
			logger.log(Level.SEVERE, "Failed to save driver data", e);
		}
	}

	/**
	 * Required by Plugin. Nothing happens here, so settings changes are not pushed to the driver
	 * through this call.
	 */
	@Override
	public void applySettings() {
		// Nothing to be done here, at the moment. 
	}
	
}

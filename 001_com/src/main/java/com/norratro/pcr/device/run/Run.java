package com.norratro.pcr.device.run;

import com.norratro.pattern.Layout;
import com.norratro.pcr.ProjectUpdateEffect;
import com.norratro.pcr.acquisition.Acquisitions;
import com.norratro.pcr.device.DeviceRunSettings;
import com.norratro.pcr.device.DeviceSummary;
import com.norratro.pcr.driver.Instrument;
import com.norratro.pcr.dye.Dye;
import com.norratro.pcr.dye.DyeInstrumentType;
import com.norratro.pcr.notification.Notifications;
import com.norratro.pcr.profile.Profile;
import com.norratro.pcr.project.Project;
import com.norratro.pcr.project.impl.SegmentedPPF;
import com.norratro.pcr.temperature.Temperatures;

import java.io.IOException;
import java.util.Set;

import org.tornetro.bean.Bean;
import org.tornetro.collection.CList;
import org.tornetro.collection.CMap;
import org.tornetro.properties.Prop;
import org.tornetro.transformer.PathStep;
import org.tornetro.view.info.Completed;
import org.tornetro.view.info.Started;

/**
 * A single run of a device and all of the information
 * required to plan and execute it, as well as all of the
 * data it generated.  Also includes a {@link Temperatures} object
 * though the degree to which this is used may vary from system to system.
 * 
 */
public interface Run extends Bean, Started, Completed
{
    /**
     * Summary of the device, including some information that is available
     * aside from the run itself - i.e. number of wells 
     */
    public Prop<DeviceSummary> summary();
    
    /**
     * Settings for this instance of the device run
     */
    public Prop<DeviceRunSettings> settings();
    
    /**
     * All of the data that has been generated in this run,
     * for all the various channels and components
     */
    public Prop<Acquisitions> acquisitions();
    
    /**
     * All of the temperature-related data in this run,
     * including temperature trace samples and setpoints
     */
    public Prop<Temperatures> temperatures();
    
    /**
     * All of the notifications generated during the run,
     * including errors and warnings
     */
    public Prop<Notifications> notifications();
    
    /**
     * The current running and execution state of the run.
     * This indicates whether it has yet to be run, is currently
     * being run, or has been completed.
     */
    public Prop<RunState> state();

    /**
     * Will be set to true if the run is in the
     * {@link RunState#AFTER_EXECUTION} state and
     * has not been saved since it was executed
     */
    public Prop<Boolean> runAndNotSaved();
    
    /**
     * Map which can be used to store additional data items by clients,
     * instead of storing them directly in the run.  These data items
     * should be storable by value (the map will probably be cloned
     * in some cases) and may also need to be serialized to a file.
     */
    public Prop<CMap<String, Object>> additionalData();
    
    /**
     * Get a value from the {@link #additionalData()}, with type-checking,
     * or null if no value for this key
     * @param key - key
     * @param clazz - type that value is expected to be an instance of
     */
    public <T> T getAdditionalData(String key, Class<T> clazz);
    
    /**
     * Add an item to {@link #additionalData()} - it will overwrite any existing item with the same key
     * @param key - key
     * @param clazz - type of the value to put, used for validation
     * @param value - value
     */
    public <T> void putAdditionalData(String key, Class<T> clazz, T value);
    
    /**
     * Some measure of the run progress.  This is intended to be 
     * between 0 and 1, and may also be an estimate calculated by
     * dividing the current acquisition number by the expected acquisition
     * count.  
     */
    public Prop<Double> runProgress();
    
    /**
     * Instrument type used when choosing dyes for this run.
     */
    public DyeInstrumentType getDyeInstrumentType();
    
    /**
     * Get the {@link Profile} that describes the layout
     * of the run, if this is not part of the settings
     */
    public Prop<Profile> profile();

    /**
     * Loads the Run from an offline source.
     * @param p progress of the loading
     * @param profile profile object which is used in the loading procedure
     * @param data offline source
     * @throws IOException if the source cannot be read
     */
    public void loadOffline(Prop<Double> p, Profile profile, SegmentedPPF data) throws IOException;
    
    /**
     * Estimate of the remaining time until the run is completed, in seconds.
     */
    public Prop<Double> approxSecondsRemaining();
    
    /**
     * If the run is single-phase and single-stage, this returns the expected
     * time (in milliseconds) required for each acquisition.  If the run is not
     * single-phase and single-stage it will be -1 (since it is not easy to calculate). 
     */
    public Prop<Double> expectedSingleAcquisitionTime();
    
    /**
     * If the run is single-phase and contains a single stage that is
     * continuously acquiring data, this will tell you the expected time in 
     * milliseconds between acquisitions.  If the run is not this type, 
     * this will be -1 since it is not easy to calculate.
     */
    public Prop<Double> expectedContinuousAcquisitionInterval();
    
    /**
     * List of dyes available for each well in this run
     * (this could depend on the layout)
     */
    public Prop<CList<Dye>> availableDyes();
    
    /**
     * Determine whether a dye is available in this well for this run.  
     * @param dye - dye
     * @param wellIndex - index of well starting at 0
     */
    public boolean dyeAvailableForWell(Dye dye, int wellIndex);
    
    /**
     * Start the run on the provided instrument.
     * @param project - this project, for storing results etc.
     * @param instrument - instrument to run on
     */
    public void start(Project project, Instrument instrument) throws RunStateException;
    
    /**
     * Abort the run
     */
    public void abort() throws RunStateException;
    
    /**
     * The {@link Layout} associated with the run.
     */
    public Prop<Layout> layout();
    
    /**
     * Convert it to a template.
     */
    public void convertToTemplate() throws RunStateException, UnsupportedOperationException;   

    /**
     * Unique id of the run
     */
    public Prop<String> id();

    /**
     * Variant of the run. This property is
     * an arbitrary variation of the model ID which
     * allows to differ e.g. same FusionRuns by variant!
     */
    public Prop<String> variant();

    /**
     * Model id of this run.
     */
    public Prop<String> modelId();

    /**
     * Releases the resources of the run; when the flag is true the call waits until disposal has
     * finished before returning.
     */
    public void dispose(boolean waitUntilDisposed);

    /**
     * Update this run using a set of {@link ProjectUpdateEffect}s.
     * @param effects - effects
     */
    public void updateOnLoad(Set<ProjectUpdateEffect> effects);

    /**
     * Experimental Runs can have subruns. E.g. FusionRuns
     * have always his subruns (i.e. a set of identical subRuns)
     * @return subruns
     */
    public Prop<CList<Run>> subRuns();
    
    /**
     * The static path steps below each map a run to one of its properties. Views use them to
     * follow that property through a changing reference to a run, rather than holding a single
     * property instance.
     */
    public static final PathStep<Run, Temperatures> toTemperatures =
            new PathStep<Run, Temperatures>()
    {
        public Prop<Temperatures> transform(Run from)
        {
            return from.temperatures();
        }
    };
    
    /**
     * Path step to the acquisitions, which are fused across instruments for a fusion run.
     */
    public static final PathStep<Run, Acquisitions> toAcquisitions =
            new PathStep<Run, Acquisitions>()
    {
        public Prop<Acquisitions> transform(Run from)
        {
            return from.acquisitions();
        }
    };
    
    /**
     * Path step to the additional data map, for views that show client-stored items.
     */
    public static final PathStep<Run, CMap<String, Object>> toAdditionalData =
            new PathStep<Run, CMap<String, Object>>()
    {
        public Prop<CMap<String, Object>> transform(Run from)
        {
            return from.additionalData();
        }
    };
    
    public static final PathStep<Run, DeviceSummary> toSummary =
            new PathStep<Run, DeviceSummary>()
    {
        public Prop<DeviceSummary> transform(Run from)
        {
            return from.summary();
        }
    };
    
    public static final PathStep<Run, DeviceRunSettings> toSettings =
            new PathStep<Run, DeviceRunSettings>()
    {
        public Prop<DeviceRunSettings> transform(Run from)
        {
            return from.settings();
        }
    };
    
    public static final PathStep<Run, Notifications> toNotifications =
            new PathStep<Run, Notifications>()
    {
        public Prop<Notifications> transform(Run from)
        {
            return from.notifications();
        }
    };
    
    public static final PathStep<Run, RunState> toState =
            new PathStep<Run, RunState>()
    {
        public Prop<RunState> transform(Run from)
        {
            return from.state();
        }
    };
    
    public static final PathStep<Run, Layout> toLayout =
        new PathStep<Run, Layout>()
    {
        public Prop<Layout> transform(Run from)
        {
            return from.layout();
        }
    };
    
    public static final PathStep<Run, CList<Dye>> toAvailableDyes =
            new PathStep<Run, CList<Dye>>()
    {
        public Prop<CList<Dye>> transform(Run from)
        {
            return from.availableDyes();
        }
    };
    
    /**
     * Path step to the progress value, which is intended to lie between 0 and 1.
     */
    public static final PathStep<Run, Double> toRunProgress = 
        new PathStep<Run, Double>() {

            @Override
            public Prop<Double> transform(Run from) {
                return from.runProgress();
            }
        };

        /**
         * Path step to the estimate of remaining time, in seconds.
         */
        public static final PathStep<Run, Double> toApproxSecondsRemaining =
        new PathStep<Run, Double>() {

            @Override
            public Prop<Double> transform(Run from) {
                return from.approxSecondsRemaining();
            }
        };

        /**
         * Path step to the unique id of the run.
         */
        public static final PathStep<Run, String> toId =
        new PathStep<Run, String>() {
            
            @Override
            public Prop<String> transform(Run from) {
                return from.id();
            }
        };
        
        /**
         * Path step to the variant, which together with the model id tells apart runs of the same
         * model.
         */
        public static final PathStep<Run, String> toVariant =
        new PathStep<Run, String>() {
            
            @Override
            public Prop<String> transform(Run from) {
                return from.variant();
            }
        };

}

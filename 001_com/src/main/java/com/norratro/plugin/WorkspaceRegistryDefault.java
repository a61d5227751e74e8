/*
 * Collects what plugins register: analyses, drivers, phases, project loaders and sample data view
 * sources are appended to lists supplied by the caller, views go to the two view builders, and
 * serialisation aliases, converters and single-value readers or writers are forwarded to the IO
 * system. The general config and path tracking are single slots that start null and are filled by
 * one registration each. The registry only stores or forwards; no method reads back from the
 * lists.
 */
package com.norratro.plugin;

import com.norratro.pcr.analysis.AnalysisSettingsFactory;
import com.norratro.pcr.config.GeneralConfig;
import com.norratro.pcr.driver.Driver;
import com.norratro.pcr.profile.Phase;
import com.norratro.pcr.project.Project;
import com.norratro.pcr.view.FlexibleViewBuilder;
import com.norratro.pcr.view.sample.SampleDataViewSourceSource;
import com.norratro.pcr.wells.SampleData;

import java.io.File;
import java.util.List;
import java.util.logging.Logger;

import org.tornetro.io.IOSystem;
import org.tornetro.io.filetypes.FileLoader;
import org.tornetro.io.rw.ReaderWriter;
import org.tornetro.io.rw.common.SingleValueReader;
import org.tornetro.io.rw.common.SingleValueWriter;
import org.tornetro.io.view.PathTracking;
import org.tornetro.properties.Prop;
import org.tornetro.util.GeneralUtils;
import org.tornetro.view.JViewSource;

public class WorkspaceRegistryDefault {
    private static final Logger logger = GeneralUtils
            .logger(WorkspaceRegistryDefault.class);
    private final int coreVersion;
    private final IOSystem io;
    private final File dir;
    private final FlexibleViewBuilder views;
    private final FlexibleViewBuilder projectSummaryViews;
    private final List<AnalysisSettingsFactory> analyses;
    private final List<Driver> drivers;
    private final List<Phase> phases;
    private final List<FileLoader<Iterable<Project>>> loaders;
    private Prop<GeneralConfig> generalConfig;
    private PathTracking pathTracking;
    private final List<SampleDataViewSourceSource<? extends SampleData>> sampleDataSourceSources;

    /**
     * The lists are kept by reference, not copied, so they must be mutable and the caller sees
     * every later registration in them.
     */
    public WorkspaceRegistryDefault(
            int coreVersion,
            IOSystem io,
            FlexibleViewBuilder views,
            List<SampleDataViewSourceSource<? extends SampleData>> sampleDataSourceSources,
            FlexibleViewBuilder projectSummaryViews,
            List<AnalysisSettingsFactory> analyses, List<Driver> drivers,
            List<Phase> phases, List<FileLoader<Iterable<Project>>> loaders, File dir) {
        this.dir = dir;
        this.coreVersion = coreVersion;
        this.io = io;
        this.views = views;
        this.analyses = analyses;
        this.drivers = drivers;
        this.phases = phases;
        this.loaders = loaders;
        this.sampleDataSourceSources = sampleDataSourceSources;
        this.projectSummaryViews = projectSummaryViews;
    }

    /**
     * Returns the directory passed in at construction; nothing here creates or checks it.
     */
    public File dir() {
        return this.dir;
    }

    /**
     * The core version given by the host, distinct from each plugin's own version property.
     */
    public int version() {
        return coreVersion;
    }

    /**
     * No duplicate check: registering the same factory twice adds it twice.
     */
    public void registerAnalysis(AnalysisSettingsFactory analysis) {
        analyses.add(analysis);
    }

    public void registerDriver(Driver d) {
        drivers.add(d);
    }

    public void registerPhase(Phase p) {
        phases.add(p);
    }

    public void alias(String alias, Class<?> clazz) {
        io.alias(alias, clazz);
    }

    public void process(Class<?>... classes) {
        io.process(classes);
    }

    /**
     * Forwards to the IO system's converter registration with an explicit version; the overload
     * below omits it.
     */
    public void registerConverter(ReaderWriter p, int version) {
        io.registerConverter(p, version);
    }

    public void registerConverter(ReaderWriter p) {
        io.registerConverter(p);
    }

    @SuppressWarnings("rawtypes")
    public void registerSingleValueReader(Class<?> clazz, SingleValueReader r) {
        io.registerSingleValueReader(clazz, r);
    }

    @SuppressWarnings("rawtypes")
    public void registerSingleValueWriter(Class<?> clazz, SingleValueWriter w) {
        io.registerSingleValueWriter(clazz, w);
    }

    public void registerLoader(FileLoader<Iterable<Project>> loader) {
        this.loaders.add(loader);
    }

    /**
     * The source accepts T or any supertype, so a source written for a general type can serve a
     * more specific key class.
     */
    public <T extends Object> void registerView(Class<T> key,
                                                JViewSource<? super T> value) {
        views.register(key, value);
    }

    public <T> void registerProjectSummaryView(Class<T> key,
                                               JViewSource<? super T> source) {
        projectSummaryViews.register(key, source);
    }

    public <T extends SampleData> void registerSampleDataSourceSource(
            SampleDataViewSourceSource<T> source) {
        sampleDataSourceSources.add(source);
    }

    /**
     * A second registration is logged as severe but still replaces the first, so the last one
     * wins.
     */
    public void registerGeneralConfig(Prop<GeneralConfig> configProp) {
        if (generalConfig != null) {
            logger.severe("More than one GeneralConfig registered");
        }
        generalConfig = configProp;
    }

    public void registerPathTracking(PathTracking tracker) {
        if (pathTracking != null) {
            logger.severe("More than one pathTracking registered");
        }
        pathTracking = tracker;
    }

    /**
     * Returns null until registerGeneralConfig has been called.
     */
    public Prop<GeneralConfig> generalConfig() {
        return generalConfig;
    }

    /**
     * Returns null until registerPathTracking has been called.
     */
    public PathTracking pathTracking() {
        return pathTracking;
    }
}

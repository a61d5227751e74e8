/*
 * Builds AnalysisSettings instances and answers compatibility questions for one kind of analysis.
 * The name, description, illustration, priority, type and predictor are created once in the
 * constructor and never reassigned. Each get() call reflectively creates a new instance of the
 * settings class and, if an adjuster was given, returns whatever the adjuster makes of it.
 * getAnalysisCompatibility forwards to the predictor delegate and reports UNKNOWN when there is
 * none. The constructors differ only in which of type, predictor and adjuster they accept; omitted
 * ones default to MANUAL, null and null.
 */
package com.norratro.pcr.analysis;

import com.norratro.pcr.experiment.Experiment;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Changeable;
import org.tornetro.properties.change.Immutable;
import org.tornetro.ui.impl.ImmutableIcon;
import org.tornetro.util.NoInstanceAvailableException;

/**
 * Default implementation of {@link AnalysisSettingsFactory}. Provides constructors for
 * making {@link AnalysisSettingsFactory} objects from plain arguments. New settings are
 * created by instantiating the given {@link AnalysisSettings} class, optionally
 * passing them through an {@link AnalysisSettingsAdjuster}.
 */
public class AnalysisSettingsFactoryDefault extends BeanDefault implements
		AnalysisSettingsFactory, Immutable {
	
	/**
	 * Property values fixed at construction through create.
	 */
	private final Prop<String> name;
	private final Prop<String> description;
	private final Prop<ImmutableIcon> illustration;
	private final Prop<Integer> priority;
	private final Prop<AnalysisType> type;
	/**
	 * May hold null, in which case compatibility is reported as UNKNOWN.
	 */
	private final Prop<AnalysisCompatibilityPredictor> compatibilityPredictorDelegate;
	
	/**
	 * get() instantiates this class through its no-argument constructor, so that constructor must
	 * be accessible.
	 */
	private final Class<? extends AnalysisSettings> analysisSettingsClass;
	
	/**
	 * Optional post-processing step for each new settings object; null means settings are returned
	 * exactly as instantiated.
	 */
	private final AnalysisSettingsAdjuster adjuster;
	
	/**
	 * Uses MANUAL as the type and sets no predictor and no adjuster, so getAnalysisCompatibility
	 * will return UNKNOWN.
	 */
	public AnalysisSettingsFactoryDefault(String theName, String theDescription, ImmutableIcon theIllustration, int thePriority, Class<? extends AnalysisSettings> theAnalysisSettingsClass) {
		name = create("name", theName);
		description = create("description", theDescription);
		illustration = create("illustration", theIllustration);
		priority = create("priority", thePriority);
		analysisSettingsClass = theAnalysisSettingsClass;
		type = create(AnalysisType.class, "type", AnalysisType.MANUAL);
		// The cast makes the call resolve to the create overload whose value parameter is a
		// Changeable, so the delegate property starts out empty.
		compatibilityPredictorDelegate = create(AnalysisCompatibilityPredictor.class, "compatibilityPredictorDelegate", (Changeable) null);
		adjuster = null;
	}
	
	/**
	 * Same as the first constructor, but each new settings object is passed through the given
	 * adjuster.
	 */
	public AnalysisSettingsFactoryDefault(String theName,
			String theDescription, ImmutableIcon theIllustration,
			int thePriority,
			Class<? extends AnalysisSettings> theAnalysisSettingsClass,
			AnalysisSettingsAdjuster adjuster) {
		name = create("name", theName);
		description = create("description", theDescription);
		illustration = create("illustration", theIllustration);
		priority = create("priority", thePriority);
		analysisSettingsClass = theAnalysisSettingsClass;
		type = create(AnalysisType.class, "type", AnalysisType.MANUAL);
		compatibilityPredictorDelegate = create(AnalysisCompatibilityPredictor.class, "compatibilityPredictorDelegate", (Changeable) null);
		this.adjuster = adjuster;
	}
	
	/**
	 * Takes an explicit type; no predictor or adjuster is set.
	 */
	public AnalysisSettingsFactoryDefault(String theName, String theDescription, ImmutableIcon theIllustration, int thePriority, Class<? extends AnalysisSettings> theAnalysisSettingsClass, AnalysisType type) {
		name = create("name", theName);
		description = create("description", theDescription);
		illustration = create("illustration", theIllustration);
		priority = create("priority", thePriority);
		analysisSettingsClass = theAnalysisSettingsClass;
		this.type = create(AnalysisType.class, "type", type);
		compatibilityPredictorDelegate = create(AnalysisCompatibilityPredictor.class, "compatibilityPredictorDelegate", (Changeable) null);
		adjuster = null;
	}
	
	/**
	 * Takes an explicit type and a predictor; the predictor may be null, which gives UNKNOWN
	 * compatibility.
	 */
	public AnalysisSettingsFactoryDefault(String theName, String theDescription, ImmutableIcon theIllustration, int thePriority, Class<? extends AnalysisSettings> theAnalysisSettingsClass, AnalysisType type, AnalysisCompatibilityPredictor compatibilityPredictorDelegate) {
		name = create("name", theName);
		description = create("description", theDescription);
		illustration = create("illustration", theIllustration);
		priority = create("priority", thePriority);
		analysisSettingsClass = theAnalysisSettingsClass;
		this.type = create(AnalysisType.class, "type", type);
		this.compatibilityPredictorDelegate = create(AnalysisCompatibilityPredictor.class, "compatibilityPredictorDelegate",
				compatibilityPredictorDelegate);
		adjuster = null;
	}
	
	/**
	 * Sets every option, including the adjuster applied in get().
	 */
	public AnalysisSettingsFactoryDefault(String theName, String theDescription, ImmutableIcon theIllustration, int thePriority, Class<? extends AnalysisSettings> theAnalysisSettingsClass, AnalysisType type, AnalysisCompatibilityPredictor compatibilityPredictorDelegate, AnalysisSettingsAdjuster adjuster) {
		name = create("name", theName);
		description = create("description", theDescription);
		illustration = create("illustration", theIllustration);
		priority = create("priority", thePriority);
		analysisSettingsClass = theAnalysisSettingsClass;
		this.type = create(AnalysisType.class, "type", type);
		this.compatibilityPredictorDelegate = create(AnalysisCompatibilityPredictor.class, "compatibilityPredictorDelegate",
				compatibilityPredictorDelegate);
		this.adjuster = adjuster;
	}
	
	@Override
	public Prop<String> name() {
		return name;
	}
	
	@Override
	public Prop<String> description() {
		return description;
	}
	
	@Override
	public Prop<ImmutableIcon> illustration() {
		return illustration;
	}
	
	@Override
	public Prop<Integer> priority() {
		return priority;
	}
	
	/**
	 * A fresh instance is made on every call, so callers never share settings objects unless an
	 * adjuster returns a shared one. Reflective instantiation or access failures are rethrown as
	 * NoInstanceAvailableException, with the original exception kept as the cause.
	 */
	@Override
	public AnalysisSettings get() throws NoInstanceAvailableException {
		try {
			AnalysisSettings toReturn = analysisSettingsClass.newInstance();
			if (adjuster != null) {
				toReturn = adjuster.adjustSettings(toReturn);
			}
			return toReturn;
		} catch (InstantiationException e) {
			throw new NoInstanceAvailableException("Cannot create analysis settings instance", e);
		} catch (IllegalAccessException e) {
			throw new NoInstanceAvailableException("Cannot create analysis settings instance", e);
		}
	}
	
	@Override
	public Prop<AnalysisType> type() {
		return type;
	}
	
	/**
	 * For example, a factory built with the five-argument constructor has no delegate and
	 * therefore answers UNKNOWN for every experiment.
	 */
	@Override
	public AnalysisCompatibility getAnalysisCompatibility(Experiment experiment) {
		if (compatibilityPredictorDelegate.get() == null) {
			return AnalysisCompatibility.UNKNOWN;
		}
		return compatibilityPredictorDelegate.get().getAnalysisCompatibility(experiment);
	}

}

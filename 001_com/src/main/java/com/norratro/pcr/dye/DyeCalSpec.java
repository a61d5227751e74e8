package com.norratro.pcr.dye;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.util.SemVer;

/**
 * 
 * A dye may be combined with specific analysis settings to describe a dye
 * calibration specification, i.e. the attributes of the thing being measuring
 * which properties of the dye depend upon.
 * 
 */
public class DyeCalSpec extends BeanDefault {

	/**
	 * Version 3.4.0, at which the typical spectrum became intensity normalised.
	 */
	public static final SemVer SEMVER_3_4_0_INTENSITY_NORMALISED_TYPICAL_SPECTRUM = new SemVer(3, 4,
			0);
	public static final String VER_3_4_0_INTENSITY_NORMALISED_TYPICAL_SPECTRUM =
			SEMVER_3_4_0_INTENSITY_NORMALISED_TYPICAL_SPECTRUM.toString();

	// Syntax is SEMVER, e.g. 2.0.0
	public static final SemVer SEMVER_CURRENT = SEMVER_3_4_0_INTENSITY_NORMALISED_TYPICAL_SPECTRUM;
	public static final String VER_CURRENT = SEMVER_CURRENT.toString();

	/**
	 * These labels are both written by toString and read back by parse, so renaming one breaks
	 * parsing of text already saved.
	 */
	public static final String SOURCE = "Source";
	private final DyeSource source;

	public static final String INSTRUMENT_TYPE = "Instrument type";
	private final DyeInstrumentType instrumentType;

	public static final String SCOPE = "Scope";
	private final DyeScope scope;

	public static final String INSTRUMENT_ID = "Instrument id";
	private final String instrumentId;

	public static final String DATE = "Date";
	private final DateTime date;

	public static final String VERSION = "Version";
	private final String version;

	/** In nM */
	public static final String CONCENTRATION = "Concentration";
	private final Double concentration;

	public static final String ADJUSTMENT = "Adjustment";
	/** Adjustment to concentration in nM */
	private final Double adjustment;

	public static final String AMP_FACTOR = "Amplification factor";
	/**
	 * Correction factor applied for amplification
	 */
	private final Double ampFactor;

	/**
	 * Instances are immutable; the static helpers below build modified copies instead of mutating.
	 * Any argument may be null.
	 */
	public DyeCalSpec(final DyeSource source, final DyeInstrumentType instrumentType,
			final DyeScope scope, final String instrumentId, final DateTime date,
			final String version, final Double concentration, final Double adjustment,
			final Double ampFactor) {
		this.source = source;
		this.instrumentType = instrumentType;
		this.scope = scope;
		this.instrumentId = instrumentId;
		this.date = date;
		this.version = version;
		this.concentration = concentration;
		this.adjustment = adjustment;
		this.ampFactor = ampFactor;
	}

	/**
	 * Get a copy of this DyeCalSpec with the current version, 100nM concentration and an
	 * adjustment of 1.
	 * 
	 * @return
	 */
	public DyeCalSpec to100nMCurrentVersion() {
		// Concentration and adjustment are replaced (100 and 1), while source, scope, date and
		// ampFactor are carried over unchanged.
		return new DyeCalSpec(this.source, this.instrumentType, this.scope, this.instrumentId,
				this.date, VER_CURRENT, 100d, 1d, this.ampFactor);
	}

	/**
	 * Modify the type on an instance.
	 * 
	 * @param spec
	 * @param type
	 * @return
	 */
	public static DyeCalSpec changeType(final DyeCalSpec spec, final DyeInstrumentType type) {
		return new DyeCalSpec(spec.source, type, spec.scope, spec.instrumentId, spec.date,
				spec.version, spec.concentration, spec.adjustment, spec.ampFactor);
	}

	/**
	 * Clear the instrument id on an instance.
	 * 
	 * @param spec
	 * @return
	 */
	public static DyeCalSpec clearInstrumentId(final DyeCalSpec spec) {
		return new DyeCalSpec(spec.source, spec.instrumentType, spec.scope, null, spec.date,
				spec.version, spec.concentration, spec.adjustment, spec.ampFactor);
	}

	/**
	 * Make a universal factory version of this spec data.
	 * 
	 * @param spec
	 * @return
	 */
	public static DyeCalSpec universalFactory(final DyeCalSpec spec) {
		// Sets the source to factory and the scope to universal, and drops the instrument id,
		// since a universal spec is tied to no single instrument.
		return new DyeCalSpec(DyeSource.FACTORY_CALIBRATED, spec.instrumentType,
				DyeScope.UNIVERSAL, null, spec.date, spec.version, spec.concentration,
				spec.adjustment, spec.ampFactor);
	}

	/**
	 * Modify the instrument id on an instance.
	 * 
	 * @param spec
	 * @param instrumentId
	 * @return
	 */
	public static DyeCalSpec changeInstrumentId(final DyeCalSpec spec, final String instrumentId) {
		return new DyeCalSpec(spec.source, spec.instrumentType, spec.scope, instrumentId, spec.date,
				spec.version, spec.concentration, spec.adjustment, spec.ampFactor);
	}

	public DyeSource source() {
		return this.source;
	}

	public DyeInstrumentType instrumentType() {
		return this.instrumentType;
	}

	public DyeScope scope() {
		return this.scope;
	}

	public String instrumentId() {
		return this.instrumentId;
	}

	public DateTime date() {
		return this.date;
	}

	/**
	 * the version
	 *
	 * @return the version
	 */
	public String version() {
		return this.version;
	}

	/**
	 * the concentration
	 * 
	 * @return concentration
	 */
	public Double concentration() {
		return this.concentration;
	}

	/**
	 * the adjustment
	 * 
	 * @return adjustment
	 */
	public Double adjustment() {
		return this.adjustment;
	}

	/**
	 * the ampFactor
	 * 
	 * @return ampFactor
	 */
	public Double ampFactor() {
		return this.ampFactor;
	}

	/**
	 * Writes dates such as 2000-01-02T03:04:05Z with no milliseconds; parse reads them back
	 * through the DateTime constructor.
	 */
	private static final DateTimeFormatter dateFormatter = ISODateTimeFormat.dateTimeNoMillis();

	private static void append(final StringBuilder builder, final String label, final String value) {
		builder.append(label);
		builder.append(": ");
		builder.append(value);
		builder.append("\n");
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		// Null fields are left out entirely, so parse sees a missing key and gives null again.
		if (source() != null) {
			// Uses name() rather than toString(), because the enums override toString with display
			// names that valueOf could not parse.
			append(builder, SOURCE, source().name());
		}

		if (instrumentType() != null) {
			append(builder, INSTRUMENT_TYPE, instrumentType().name());
		}

		if (scope() != null) {
			append(builder, SCOPE, scope().name());
		}

		if (instrumentId() != null) {
			append(builder, INSTRUMENT_ID, instrumentId());
		}

		if (date() != null) {
			append(builder, DATE, date().toString(dateFormatter));
		}

		if (version() != null) {
			append(builder, VERSION, version());
		}

		if (concentration() != null) {
			append(builder, CONCENTRATION, concentration().toString());
		}

		if (adjustment() != null) {
			append(builder, ADJUSTMENT, adjustment().toString());
		}

		if (ampFactor() != null) {
			append(builder, AMP_FACTOR, ampFactor().toString());
		}

		return builder.toString();
	}

	/**
	 * Get the type which a given spectrum size corresponds to.
	 * 
	 * @param spectrumSize
	 * @return a type, or null if it can't be determined
	 */
	public static DyeInstrumentType typeFromSpectrumSize(final int spectrumSize) {
		// 121 points is read as a POTATO spectrum and 3 as PEANUT; any other size gives null.
		if (spectrumSize == 121) {
			return DyeInstrumentType.POTATO;
		}
		if (spectrumSize == 3) {
			return DyeInstrumentType.PEANUT;
		}
		return null;
	}

	/**
	 * Parse dye calibration spec text
	 * <p>
	 * Lines must be like [KEY]: Value.
	 * 
	 * @param text
	 * @param spectrumSize used to get the instrument type when it can't be parsed from the text
	 * @return a dyeCalSpec; values that can't be parsed are null
	 */
	public static DyeCalSpec parse(final String text, final Integer spectrumSize) {
		// Blank lines vanish, since runs of CR and LF are split as one separator.
		final String[] split = text.split("[\\r\\n]+");

		final Map<String, String> map = new HashMap<String, String>();
		for (final String s : split) {

			// Find the first colon
			final int indexColon = s.indexOf(":");
			// A colon at position 0 means an empty key, so the line is skipped; only the first
			// colon splits the line, so values may contain colons, such as the times in dates.
			if (indexColon > 0) {
				final String before = s.substring(0, indexColon);
				final String after = s.substring(indexColon + 1, s.length());

				// Note that we check that after is at least 2 chars long with
				// a space, i.e. there will be something to assign since we will
				// trim
				if (after.length() > 1 && after.charAt(0) == ' ') {
					map.put(before.trim(), after.trim());
				}
			}

		}

		DyeSource source = null;
		try {
			// A missing key passes null to valueOf, which throws, and so it ends in null just like
			// an unknown name does.
			source = DyeSource.valueOf(map.get(SOURCE));
		} catch (final Exception e1) {
			// Ignore, which will result in null
		}

		DyeInstrumentType instrumentType = null;
		try {
			instrumentType = DyeInstrumentType.valueOf(map.get(INSTRUMENT_TYPE));
		} catch (final Exception e) {
			// Ignore, which will result in null
		}

		if (instrumentType == null && spectrumSize != null) {
			// Text-based parsing takes priority; a null spectrumSize leaves the type null.
			instrumentType = typeFromSpectrumSize(spectrumSize);
		}

		DyeScope scope = null;
		try {
			scope = DyeScope.valueOf(map.get(SCOPE));
		} catch (final Exception e) {
			// Ignore, which will result in null
		}

		final String instrumentId = map.get(INSTRUMENT_ID);

		DateTime date = null;
		if (map.get(DATE) != null) {
			try {
				date = new DateTime(map.get(DATE));
			} catch (final Exception e) {
				// Ignore, which will result in null
			}
		}

		String version = null;
		version = map.get(VERSION);

		Double concentration = null;
		try {
			// A missing value makes parseDouble throw, leaving null, just as non-numeric text
			// does.
			concentration = Double.parseDouble(map.get(CONCENTRATION));
		} catch (final Exception e) {
			// Ignore, null will result
		}

		Double adjustment = null;
		try {
			adjustment = Double.parseDouble(map.get(ADJUSTMENT));
		} catch (final Exception e) {
			// Ignore, null will result
		}

		Double ampFactor = null;
		try {
			ampFactor = Double.parseDouble(map.get(AMP_FACTOR));
		} catch (final Exception e) {
			// Ignore, null will result
		}

		return new DyeCalSpec(source, instrumentType, scope, instrumentId, date, version,
				concentration, adjustment, ampFactor);

	}

}

package com.norratro.keithley;

import org.tornetro.properties.change.Immutable;

/**
 * Reading from a Keithley DVM. Immutable
 */
public class Reading implements Immutable {

    /**
     * Type of value reported
     */
    public enum Type {

        /**
         * Constant names double as the unit suffixes matched in the instrument's value tokens.
         */
        VDC,
        VAC,
        ADC,
        AAC,
        OHM,
        OHM4W,
        /**
         * For OVERFLOW readings the value is NaN, as set by the parser.
         */
        OVERFLOW,
        TEMPERATURE,
        NOT_SPECIFIED;
    }
    /**
     * May be any constant; the parser never produces TEMPERATURE or NOT_SPECIFIED itself.
     */
    private final Reading.Type type;
    private final double value;
    private final double time;
    private final int index;

    /**
     * Create from values
     *
     * @param type
     * @param value
     * @param time
     * @param index
     */
    public Reading(Reading.Type type, double value, double time, int index) {
        this.type = type;
        this.value = value;
        this.time = time;
        this.index = index;
    }

    /**
     * See {@link Type}
     *
     * @return
     */
    public Reading.Type getType() {
        return type;
    }

    /**
     * Value of reading
     *
     * @return
     */
    public double getValue() {
        return value;
    }

    /**
     * Clock time that reading taken
     *
     * @return
     */
    public double getTime() {
        return time;
    }

    /**
     * Index of reading
     *
     * @return
     */
    public int getIndex() {
        return index;
    }

    /**
     * Text underlying reading
     *
     * @return
     */
    @Override
    public String toString() {
        // The value is omitted for overflow because it holds no measurement.
        if (type == Reading.Type.OVERFLOW) {
            return index + ": " + type.name() + " @ " + time + "s";
        }
        return index + ": " + value + type.name() + " @ " + time + "s";
    }
}

package com.norratro.pcr.analysis.spectra.impl;

import com.norratro.maths.interval.Interval;

import org.tornetro.bean.Bean;

/**Bean version of an {@link Interval}.
 * Can be converted to an immutable {@link Interval}, though not mutable 'in place'.
 */
public interface IntervalBean extends Bean {
    /**
     * Returns an immutable snapshot, so later edits to the bean do not change it.
     */
    Interval toInterval();
}

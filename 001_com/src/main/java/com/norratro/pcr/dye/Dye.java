package com.norratro.pcr.dye;

import org.tornetro.bean.Bean;
import org.tornetro.properties.Prop;
import org.tornetro.view.info.Described;
import org.tornetro.view.info.Named;

/**
 * 
 * Represents the essential details of a dye. A Dye is not a spectrum, and
 * therefore has attributes such as name etc
 * 
 */
public interface Dye extends Bean, Named, Described, Comparable<Dye> {

    Prop<String> name();

    Prop<String> description();

    /**
     * Grouping of the dye; no format is enforced here.
     */
    Prop<String> family();

    /**
     * Wavelength-like peaks as Doubles; may be used for ordering or display.
     */
    Prop<Double> dominantExcitation();

    Prop<Double> dominantEmission();

}

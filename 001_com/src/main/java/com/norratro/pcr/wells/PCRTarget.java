/*
 * A PCR target is a bean with four editable props: name, dye, color and reference flag. Targets
 * are ordered by dye, then name, then reference flag, then color, but equality and hashing use
 * identity. Two targets that compare as 0 therefore stay distinct in sets and maps.
 */
package com.norratro.pcr.wells;

import com.norratro.pcr.dye.Dye;

import java.awt.Color;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.properties.Prop;
import org.tornetro.view.info.Colored;
import org.tornetro.view.info.Named;

/**
 * Target against which the samples are being tested
 * 
 */
public class PCRTarget extends BeanDefault implements Named, Colored, Comparable<PCRTarget> {
	
	private final Prop<String> name;

	private final Prop<Dye> dye;

	private final Prop<Color> color;

	private final Prop<Boolean> reference;
	

	
	@Override
	public int compareTo(PCRTarget other) {
		// Needs non-null dye, name and reference on both targets, since each prop value is
		// dereferenced directly.
		int val = dye.get().compareTo(other.dye.get());
		if (val != 0) return val;
		val = name.get().compareTo(other.name.get());
		if (val != 0) return val;
		val = reference.get().compareTo(other.reference.get());
		if (val != 0) return val;
		// Compares the packed ARGB values as signed ints, so opaque colors are negative (Color.RED
		// gives -65536). Explicit comparison avoids the overflow a subtraction could cause.
		int thisInt = color.get().getRGB();
		int whatInt = other.color.get().getRGB();
		if (thisInt < whatInt) {
			return -1;
		}
		if (thisInt > whatInt) {
			return 1;
		}
		return 0;
	}

	public PCRTarget(Dye dye) {
    // Defaults to red, "Target 1" and a non-reference target.
    this(dye, Color.RED, "Target 1", false);
  }
	
	public PCRTarget(Dye dye, Color color, String name, boolean reference) {
    this.color = editable("color", color);
    this.name = editable("name", name);
    this.dye = editable(Dye.class, "dye", dye);
    this.reference = editable("reference", reference);
  }

  /**
   * Create with no dye and the default name and color
   */
	public PCRTarget() {
	  this(null);
	}

	@Override
	public Prop<String> name() {
		return name;
	}

	@Override
	public Prop<Color> color() {
		return color;
	}

	public Prop<Dye> dye() {
		return dye;
	}

	public Prop<Boolean> reference() {
		return reference;
	}

  @Override
  public String toString() {
    return name().get();
  }
  
  /**
   * Identity equality
   */
  @Override
  public final boolean equals(Object o) {
  	return this == o;
  }
  
  /**
   * Identity hash code
   */
  @Override
  public final int hashCode() {
  	return System.identityHashCode(this);
  }

  public static PCRTarget make(String name, Dye dye, Color color, boolean isReference) {
    return new PCRTarget(dye, color, name, isReference);
  }
}

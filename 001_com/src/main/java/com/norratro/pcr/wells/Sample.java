/*
 * A sample is a bean with editable color, name and note props. Equality and hashing are by
 * identity, so samples with equal names are still distinct. A shared ValueExporter pulls the name
 * and note from each sample through two transformers, for columns headed "Name" and "Note".
 */
package com.norratro.pcr.wells;

import java.awt.Color;
import java.util.Arrays;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.properties.Prop;
import org.tornetro.transformer.Transformer;
import org.tornetro.ui.table.ValueExporter;
import org.tornetro.view.info.Colored;
import org.tornetro.view.info.Named;
import org.tornetro.view.info.Notable;

/**
 * A sample that is loaded, tested against one or more {@link PCRTarget}s in one or more wells, etc.
 * 
 */
public class Sample extends BeanDefault implements Named, Colored, Notable {
	
	/**
	 * True if this was just added by the user.
	 */
	public boolean justAddedByUser = false;

	private final Prop<Color> color;

	private final Prop<String> name, note;
	
	/**
	 * This is a mutable static, so reassigning it changes the color of every sample created later
	 * by the no-argument constructor.
	 */
	public static Color defaultColor = new Color(16639);
	
	/**
	 * Uses the current defaultColor, the name "Sample 1" and no note.
	 */
	public Sample() {
		this(defaultColor,
			"Sample 1", null);
	}
	
  public Sample(Color color, String name, String note) {
	  this.color = editable("color", color);
    this.name = editable("name", name);
    this.note = editable("note", note);
  }
  

	@Override
	public Prop<String> name() {
		return name;
	}
	
	@Override
	public Prop<Color> color() {
		return color;
	}

  @Override
  public Prop<String> note() {
    return note;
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

  public static Sample make(String name, Color color) {
    return make(name, color, null);
  }
  
  public static Sample make(String name, Color color, String note) {
    return new Sample(color, name, note);
  }

  /**
   * The cast means any input that is not a Sample throws ClassCastException.
   */
  static final Transformer<Object, String> NAME_TRANSFORMER =
    new Transformer<Object, String>() {

    @Override
    public String transform(Object input) {
      return ((Sample)input).name().get();
    }
    
  };

  static final Transformer<Object, String> NOTE_TRANSFORMER =
    new Transformer<Object, String>() {

    @Override
    public String transform(Object input) {
      return ((Sample)input).note().get();
    }
    
  };

	/**
	 * Transformers and headers are paired by position: the first transformer fills "Name" and the
	 * second fills "Note".
	 */
	private static final ValueExporter EXPORTER =
		new ValueExporter(
			Sample.class,
			Arrays.asList(NAME_TRANSFORMER, NOTE_TRANSFORMER),
			"Name", "Note"
		);
	
	/**
	 * Returns the single shared exporter instead of building a new one on each call.
	 */
	public static ValueExporter exporter() {
	  return EXPORTER;
	}
}

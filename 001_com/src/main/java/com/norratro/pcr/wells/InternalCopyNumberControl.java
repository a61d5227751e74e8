/*
 * Defines a built-in control named "Internal copy number control", with a light-green "ICC" text
 * icon and the STANDARD target type.
 */
package com.norratro.pcr.wells;

import com.norratro.pcr.view.wells.TextIcon;

import java.awt.Color;
import java.util.LinkedList;

/**
 * Built-in internal copy number control, which behaves like a standard
 * 
 */
public class InternalCopyNumberControl extends CqAndTmTAControl {

  public InternalCopyNumberControl() {
    super("Internal copy number control", new TextIcon("ICC", new Color(200, 255, 200), Color.black), TargetType.STANDARD, 0,
        0, 0.0, 0.0, new LinkedList<TAControlPeak>(), "This behaves like \"Standard\".");
  }

  /**
   * Always false, which marks this control as built in rather than custom.
   */
  @Override
  public boolean isCustomControl() {
    return false;
  }

}

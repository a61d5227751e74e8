/*
 * Defines a built-in control named "Positive internal control", with a light-green "IC" text icon
 * and the UNKNOWN target type.
 */
package com.norratro.pcr.wells;

import com.norratro.pcr.view.wells.TextIcon;

import java.awt.Color;
import java.util.LinkedList;

/**
 * Built-in positive internal control, which should amplify
 * 
 */
public class PositiveInternalControl extends CqAndTmTAControl {

  public PositiveInternalControl() {
    super("Positive internal control", new TextIcon("IC", new Color(200, 255, 200), Color.black), TargetType.UNKNOWN, 0, 0,
        0.0, 0.0, new LinkedList<TAControlPeak>(),
        "This behaves like \"Unknown\". Cq analyses will check that it amplifies, and display a warning otherwise.");
  }

  /**
   * Always false, which marks this control as built in rather than custom.
   */
  @Override
  public boolean isCustomControl() {
    return false;
  }
}

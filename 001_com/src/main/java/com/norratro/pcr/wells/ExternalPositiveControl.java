/*
 * Defines a built-in control named "External positive control", with a light-green "EPC" text icon
 * and the UNKNOWN target type.
 */
package com.norratro.pcr.wells;

import com.norratro.pcr.view.wells.TextIcon;

import java.awt.Color;
import java.util.LinkedList;

/**
 * Built-in external positive control, which should amplify
 * 
 */
public class ExternalPositiveControl extends CqAndTmTAControl {

  public ExternalPositiveControl() {
    super("External positive control", new TextIcon("EPC", new Color(200, 255, 200), Color.black), TargetType.UNKNOWN, 0, 0,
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

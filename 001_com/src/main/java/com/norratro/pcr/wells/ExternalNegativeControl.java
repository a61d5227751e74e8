/*
 * Defines a built-in control named "External negative control", with a light-green "ENC" text icon
 * and the NEGATIVE target type.
 */
package com.norratro.pcr.wells;

import com.norratro.pcr.view.wells.TextIcon;

import java.awt.Color;
import java.util.LinkedList;

/**
 * Built-in external negative control, which should not amplify
 * 
 */
public class ExternalNegativeControl extends CqAndTmTAControl {

  public ExternalNegativeControl() {
    super("External negative control", new TextIcon("ENC", new Color(200, 255, 200), Color.black), TargetType.NEGATIVE, 0,
        1, 0.0, 0.0, new LinkedList<TAControlPeak>(),
        "This behaves like \"Negative\". Cq analyses will check that it does not amplify, and display a warning otherwise.");
  }

  /**
   * Always false, which marks this control as built in rather than custom.
   */
  @Override
  public boolean isCustomControl() {
    return false;
  }

}

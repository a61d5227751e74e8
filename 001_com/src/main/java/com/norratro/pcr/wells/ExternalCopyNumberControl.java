/*
 * Defines a built-in control named "External copy number control", with a light-green "ECC" text
 * icon and the STANDARD target type.
 */
package com.norratro.pcr.wells;

import com.norratro.pcr.view.wells.TextIcon;

import java.awt.Color;
import java.util.LinkedList;

/**
 * Built-in external copy number control, which behaves like a standard
 * 
 */
public class ExternalCopyNumberControl extends CqAndTmTAControl {

  public ExternalCopyNumberControl() {
    super("External copy number control", new TextIcon("ECC", new Color(200, 255, 200), Color.black), TargetType.STANDARD, 1,
        0, 0.0, 0.0, new LinkedList<TAControlPeak>(), "This behaves like \"Standard\"");
  }

  /**
   * Always false, which marks this control as built in rather than custom.
   */
  @Override
  public boolean isCustomControl() {
    return false;
  }

}

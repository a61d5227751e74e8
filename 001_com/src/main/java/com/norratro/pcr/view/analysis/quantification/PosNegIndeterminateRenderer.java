/*
 * Renders PosNegIndeterminate values as an icon plus HTML. A definite result shows a tick or
 * untick icon with no text, and an indeterminate one shows a bold question mark with no icon.
 */
package com.norratro.pcr.view.analysis.quantification;

import javax.swing.Icon;

import org.tornetro.ui.IconAndHTMLRenderer;
import org.tornetro.ui.IconFactory;
import org.tornetro.view.Views;

/**
 * Renders a tick icon for a positive PosNegIndeterminate, an untick icon for a negative one,
 * and a question mark for indeterminate
 *
 */
public class PosNegIndeterminateRenderer implements IconAndHTMLRenderer {
  private static final Icon tick = 
    Views.getIconFactory().getIcon(IconFactory.IconSize.SMALL, "tornetro", "tick");
  private static final Icon untick = 
    Views.getIconFactory().getIcon(IconFactory.IconSize.SMALL, "tornetro", "untick");
  
  /**
   * Shared instance; the renderer keeps no per-instance state beyond the two static icons.
   */
  public static PosNegIndeterminateRenderer instance = new PosNegIndeterminateRenderer();

  public boolean canRender(Object item) {
    return item instanceof PosNegIndeterminate;
  }

  public String getHTML(Object item) {
    if (item instanceof PosNegIndeterminate) {
      PosNegIndeterminate posNegIndeterminate = (PosNegIndeterminate)item;
      if (posNegIndeterminate.isIndeterminate()) {
        return "<b>?</b>";
      }
      else {
        // Definite results get empty text because the icon alone carries the outcome.
        return "";
      }
    }
    else if (item == null) {
      return "";
    }
    else {
      // Other non-null objects fall back to toString, even though canRender reports false for
      // them.
      return item.toString();
    }
  }

  public Icon getIcon(Object item) {
    if (item instanceof PosNegIndeterminate) {
      PosNegIndeterminate posNegIndeterminate = (PosNegIndeterminate)item;
      if (posNegIndeterminate.isIndeterminate()) {
        return null;
      }
      else {
        return posNegIndeterminate.isPositive() ? tick : untick;
      }
    }
    else {
      return null;
    }
  }

}

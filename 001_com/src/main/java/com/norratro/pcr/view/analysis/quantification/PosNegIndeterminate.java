package com.norratro.pcr.view.analysis.quantification;

import org.tornetro.io.tables.TableExportableUtils;
import org.tornetro.io.tables.TableExportableValue;

public class PosNegIndeterminate implements TableExportableValue {
  private final boolean positive;
  private final boolean indeterminate;
  
  /**
   * Create an object which can be used to render table values for a qualitative result.
   * 
   * @param positive
   * @param indeterminate if an indeterminate result
   */
  public PosNegIndeterminate(boolean positive, boolean indeterminate) {
    this.positive = positive;
    this.indeterminate = indeterminate;
  }

  /**
   * @return true if positive result
   */
  public boolean isPositive() {
    return positive;
  }

  /**
   * @return true if indeterminate result
   */
  public boolean isIndeterminate() {
    return indeterminate;
  }

  /**
   * Used for text export
   */
  public String toString() {
    // An indeterminate result reads "uncertain" whatever the value of positive.
    if (isIndeterminate()) {
      if (isPositive()) {
        return "uncertain";
      }
      else {
        return "uncertain";
      }
    }
    else {
      if (isPositive()) {
        return "true";
      }
      else {
        return "false";
      }
    }
  }
  
  /**
   * Used for table export
   */
  public String toTableString() {
    // Indeterminate takes priority over positive, so the result shows as "?" either way.
    if (isIndeterminate()) {
      return "?";
    }
    else {
      return TableExportableUtils.booleanAsCheckmark(isPositive());
    }
  }
}

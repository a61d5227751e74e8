/*
 * Fills in a missing instrument type on dye calibrations by inferring it from spectrum length,
 * then drops each calibration whose dye and instrument type repeat an earlier one, so the first in
 * list order wins. updateAndClearDuplicates does this for a plain list and returns an empty used
 * map. update also upgrades the used calibrations, appends any used calibration whose pair is
 * absent from the list, and rebuilds the used map for one instrument type. Every step that alters
 * a calibration, drops or adds an entry, or changes the used map sets the changed flag carried in
 * Result.
 */
package com.norratro.fso;

import com.norratro.pcr.dye.Dye;
import com.norratro.pcr.dye.DyeCalSpec;
import com.norratro.pcr.dye.DyeInstrumentType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tornetro.collection.CList;

/**
 * Helpers for updating dye calibrations and clearing out duplicates
 */
public class DyeManagement {

  /**
   * Mutates cal in place through setSpec. Returns true only when the type was null and the
   * spectrum size maps to a type; if typeFromSpectrumSize gives null, the calibration stays
   * untyped and false is returned.
   */
  public static boolean updateFSODyeCalibration(FSODyeCalibration cal) {
    //If the cal spec instrument type is null, upgrade...
    if (cal.spec().get().instrumentType() == null) {
      System.out.println(cal+" has no instrument type, updating...");
      //then try to guess from spectrum size... if we get one, use it
      CList<Double> dyeSpecVals = cal.spectrum().get();
      DyeInstrumentType dyeType = DyeCalSpec.typeFromSpectrumSize(dyeSpecVals.size());
      if (dyeType != null) {
        System.out.println("Updating cal " + cal +" type to "+dyeType);
        cal.setSpec(DyeCalSpec.changeType(cal.spec().get(), dyeType));
        return true;
      }
    }
    return false;
  }

  public static Result updateAndClearDuplicates(List<FSODyeCalibration> cals) {
    System.out.println("DyeManagement.updateAndClearDuplicates("+new ArrayList(cals)+")");
    boolean changed = false;
    //Update each
    for (FSODyeCalibration cal : cals) {
      if (updateFSODyeCalibration(cal))   {
        changed = true;
      }
    }
    //Clear duplicates
    Set<DyeAndInstrumentType> found = new HashSet<DyeAndInstrumentType>();
    List<FSODyeCalibration> filtered = new ArrayList<FSODyeCalibration>();
    for (FSODyeCalibration cal : cals)  {
      DyeAndInstrumentType dit = new DyeAndInstrumentType(cal.dye().get(), cal.spec().get().instrumentType());
      if (found.contains(dit))  {
        System.out.println("Discarding duplicate calibration for "+dit+": "+cal);
        changed = true;
      }
      else {
        filtered.add(cal);
        found.add(dit);
      }
    }
    return new Result(changed, filtered, new HashMap<Dye, FSODyeCalibration>());
  }

  public static Result update(List<FSODyeCalibration> cals, Map<Dye, FSODyeCalibration> used,
                              DyeInstrumentType instrumentType) {
    System.out.println("DyeManagement.update("+new ArrayList(cals)+", "+new HashMap(used)+", "+instrumentType+")");
    //Update and check whether any updating / disposal / clashes are needed
    boolean changed = false;

    //Update the used calibrations, needed because if any of the used cals is changed, the
    //used list is different
    for (Map.Entry<Dye, FSODyeCalibration> udc : used.entrySet())  {
      if (updateFSODyeCalibration(udc.getValue())) {
        changed = true;
      }
    }

    //Now update all calibrations in the list
    for (FSODyeCalibration cal : cals)  {
      if (updateFSODyeCalibration(cal))   {
        changed = true;
      }
    }

    //Clear out duplicates
    Set<DyeAndInstrumentType> found = new HashSet<DyeAndInstrumentType>();
    List<FSODyeCalibration> filtered = new ArrayList<FSODyeCalibration>();
    for (FSODyeCalibration cal : cals)  {
      DyeAndInstrumentType dit = new DyeAndInstrumentType(cal.dye().get(), cal.spec().get().instrumentType());
      if (found.contains(dit))  {
        System.out.println("Discarding duplicate calibration for "+dit+": "+cal);
        changed = true;
      }
      else {
        filtered.add(cal);
        found.add(dit);
      }
    }
    //Filter and add in used
    for (FSODyeCalibration uc : used.values())  {
      DyeAndInstrumentType dit = new DyeAndInstrumentType(uc.dye().get(), uc.spec().get().instrumentType());
      if (found.contains(dit))  {
        System.out.println("Discarding duplicate calibration (from used) for "+dit+": "+uc);
      }
      else {
        changed = true;
        filtered.add(uc);
        found.add(dit);
      }
    }
    // instrumentType must be non-null, as equals is called on it. Example: for type A with X on A
    // and X on B in filtered, newUsed holds only X mapped to the A calibration; filtered pairs are
    // unique, so no put overwrites another.
    Map<Dye, FSODyeCalibration> newUsed = new HashMap<Dye, FSODyeCalibration>();
    for (FSODyeCalibration c : filtered)  {
      if (instrumentType.equals(c.spec().get().instrumentType())) {
        newUsed.put(c.dye().get(), c);
      }
    }
    if (!newUsed.keySet().equals(used.keySet()))    {
      System.out.println("Used map has new key set - changed");
      changed = true;
    }
    else {
      for (Map.Entry<Dye, FSODyeCalibration> cal : newUsed.entrySet()) {
        Dye dye = cal.getKey();
        FSODyeCalibration c1 = cal.getValue();
        FSODyeCalibration c2 = used.get(dye);

        // Compares identity, so an equal but distinct calibration object for the same dye still
        // marks the result changed.
        if (c1 != c2) {
          changed = true;
          System.out.println("Calibration for dye "+dye+" is not identical in used map");
        }
      }
    }
    return new Result(changed, filtered, newUsed);
  }

  public static class DyeAndInstrumentType  {
    public final Dye dye;
    public final DyeInstrumentType type;

    public DyeAndInstrumentType(Dye dye, DyeInstrumentType type) {
      this.dye = dye;
      this.type = type;
    }

    public Dye dye() {
      return dye;
    }

    public DyeInstrumentType type() {
      return type;
    }

    /**
     * Equal when dyes are equal and types are equal or both null; dye must be non-null because
     * equals is called on it.
     */
    @Override
    public boolean equals(Object other)  {
      if (this == other) {
        return true;
      }
      if (other instanceof DyeAndInstrumentType) {
        final DyeAndInstrumentType dyeAndInstrumentType = (DyeAndInstrumentType) other;
        if (!this.dye.equals(dyeAndInstrumentType.dye))  {
          return false;
        }
        if (this.type == null)  {
          return dyeAndInstrumentType.type == null;
        }
        else {
          return this.type.equals(dyeAndInstrumentType.type);
        }
      }
      return false;
    }

    @Override
    public int hashCode()  {
      // Agrees with equals: a null type contributes 0, so an untyped pair hashes to the dye's hash
      // alone.
      return dye.hashCode() + 31*(type == null ? 0 : type.hashCode());
    }

    @Override
    public String toString()  {
      return dye+" on "+type;
    }
    
  }

  /**
   * Holds the list and map it is given without copying them.
   */
  public static class Result  {
    private final boolean changed;
    private final List<FSODyeCalibration> all;
    private final Map<Dye, FSODyeCalibration> used;

    public Result(boolean changed, List<FSODyeCalibration> all, Map<Dye, FSODyeCalibration> used) {
      this.changed = changed;
      this.all = all;
      this.used = used;
    }

    public boolean changed() {
      return changed;
    }

    public List<FSODyeCalibration> all() {
      return all;
    }

    public Map<Dye, FSODyeCalibration> used() {
      return used;
    }

    @Override
    public String toString() {
      return "Changed? "+changed+", all "+all+", used "+used;
    }
  }
}

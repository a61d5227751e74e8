package com.norratro.pcr.driver.impl.real;

import com.norratro.pcr.dye.DyeInstrumentType;

import java.util.EnumMap;

import org.tornetro.properties.change.Immutable;
import org.tornetro.util.EnumNaming;

/**
 * Potatoes have different types of optics hardware, this defines (some of) it.
 */
public enum Real32OpticsHardwareVariant implements Immutable
{
   /**
    * Dichroic, rev 0
    */
   DICHROIC_REV_0,

   /**
    * RSO, rev 0
    */
   RSO_REV_0,

   /**
    * RSO, rev 1
    */
   RSO_REV_1;

   /**
    * Display names come from EnumNaming; toString returns null for a constant with no loaded name.
    */
   private static EnumMap<Real32OpticsHardwareVariant, String> NAMES;

   static
   {
      NAMES = EnumNaming.loadNames(Real32OpticsHardwareVariant.class, values());
   }

   @Override
   public String toString()
   {
      return NAMES.get(this);
   }

   /**
    * @param variant to map between
    * @return dye instrument type, or POTATO if there is no mapping for the
    *         specified variant
    */
   public static DyeInstrumentType dyeInstrumentTypeFromVariant(
            Real32OpticsHardwareVariant variant)
   {
      // Both RSO revisions share one dye instrument type; any other variant, null included, maps
      // to POTATO.
      if (variant == RSO_REV_0 || variant == RSO_REV_1)
      {
         return DyeInstrumentType.POTATO_RSO;
      }
      else
      {
         return DyeInstrumentType.POTATO;
      }
   }

}

/*
 * Turns Real32AcquisitionPreset objects into HTML labels and icons for display. The preset's dye
 * brightness, one of nine levels, is collapsed through three EnumMaps into three groups, and each
 * group shares an icon, a localised name and a localised description. Two shared renderers come
 * from get(). The single-line one gives only the name and description and no icon, while the
 * multi-line one adds an acquisitions-per-second line and an icon. All lookup tables are filled in
 * static initialisers when the class loads, before any instance exists.
 */
package com.norratro.pcr.driver.impl.real;

import com.norratro.pcr.acquisition.DyeBrightness;

import java.text.DecimalFormat;
import java.util.EnumMap;

import javax.swing.Icon;

import org.tornetro.ui.IconAndHTMLRenderer;
import org.tornetro.ui.IconFactory;
import org.tornetro.util.PropUtils;
import org.tornetro.view.Views;

public class Real32AcquisitionPresetRenderer implements IconAndHTMLRenderer
{

   /**
    * Icons are fetched once at class load from the shared icon factory in the large size, and each
    * is reused for several brightness levels.
    */
   private static final Icon BRIGHT_ICON = Views.getIconFactory().getIcon(IconFactory.IconSize.LARGE,
            "status", "weather-clear");

   private static final Icon NORMAL_ICON = Views.getIconFactory().getIcon(IconFactory.IconSize.LARGE,
            "status", "weather-few-clouds");

   private static final Icon FAINT_ICON = Views.getIconFactory().getIcon(IconFactory.IconSize.LARGE,
            "status", "weather-overcast");

   /**
    * Localised strings are looked up by key against this class; a description may be blank, which
    * getHTML handles by leaving out the brackets.
    */
   private static final String BRIGHT_NAME = PropUtils.localisedName(Real32AcquisitionPresetRenderer.class, "BRIGHT_NAME");

   private static final String NORMAL_NAME = PropUtils.localisedName(Real32AcquisitionPresetRenderer.class, "NORMAL_NAME");

   private static final String FAINT_NAME = PropUtils.localisedName(Real32AcquisitionPresetRenderer.class, "FAINT_NAME");

   private static final String BRIGHT_DESCRIPTION = PropUtils.localisedName(Real32AcquisitionPresetRenderer.class, "BRIGHT_DESCRIPTION");

   private static final String NORMAL_DESCRIPTION = PropUtils.localisedName(Real32AcquisitionPresetRenderer.class, "NORMAL_DESCRIPTION");

   private static final String FAINT_DESCRIPTION = PropUtils.localisedName(Real32AcquisitionPresetRenderer.class, "FAINT_DESCRIPTION");

   /**
    * Both shared instances stay null until get() assigns them together on its first call.
    */
   private static Real32AcquisitionPresetRenderer SINGLELINE_INSTANCE;

   private static Real32AcquisitionPresetRenderer MULTILINE_INSTANCE;

   /**
    * The #.# pattern prints at most one decimal place and drops a trailing zero: 2.5 prints as
    * 2.5, 4.0 as 4 and 3.333 as 3.3.
    */
   private static DecimalFormat format = new DecimalFormat("#.#");

   private static final EnumMap<DyeBrightness, Icon> dbToIcon = new EnumMap<DyeBrightness, Icon>(DyeBrightness.class);
   /**
    * The four brightest levels map to the bright group, NORMAL and QUITE_FAINT to the normal
    * group, and the three faintest to the faint group. The name and description maps below use the
    * same grouping, so all three maps must be kept in step, because a level missing from a map
    * makes get return null.
    */
   static
   {
      dbToIcon.put(DyeBrightness.BRIGHTEST, BRIGHT_ICON);
      dbToIcon.put(DyeBrightness.VERY_BRIGHT, BRIGHT_ICON);
      dbToIcon.put(DyeBrightness.BRIGHT, BRIGHT_ICON);
      dbToIcon.put(DyeBrightness.QUITE_BRIGHT, BRIGHT_ICON);
      dbToIcon.put(DyeBrightness.NORMAL, NORMAL_ICON);
      dbToIcon.put(DyeBrightness.QUITE_FAINT, NORMAL_ICON);
      dbToIcon.put(DyeBrightness.FAINT, FAINT_ICON);
      dbToIcon.put(DyeBrightness.VERY_FAINT, FAINT_ICON);
      dbToIcon.put(DyeBrightness.FAINTEST, FAINT_ICON);
   }

   private static final EnumMap<DyeBrightness, String> dbToName;
   static
   {
      dbToName = new EnumMap<DyeBrightness, String>(DyeBrightness.class);
      dbToName.put(DyeBrightness.BRIGHTEST, BRIGHT_NAME);
      dbToName.put(DyeBrightness.VERY_BRIGHT, BRIGHT_NAME);
      dbToName.put(DyeBrightness.BRIGHT, BRIGHT_NAME);
      dbToName.put(DyeBrightness.QUITE_BRIGHT, BRIGHT_NAME);
      dbToName.put(DyeBrightness.NORMAL, NORMAL_NAME);
      dbToName.put(DyeBrightness.QUITE_FAINT, NORMAL_NAME);
      dbToName.put(DyeBrightness.FAINT, FAINT_NAME);
      dbToName.put(DyeBrightness.VERY_FAINT, FAINT_NAME);
      dbToName.put(DyeBrightness.FAINTEST, FAINT_NAME);
   }

   private static final EnumMap<DyeBrightness, String> dbToDescription;
   static
   {
      dbToDescription = new EnumMap<DyeBrightness, String>(DyeBrightness.class);
      dbToDescription.put(DyeBrightness.BRIGHTEST, BRIGHT_DESCRIPTION);
      dbToDescription.put(DyeBrightness.VERY_BRIGHT, BRIGHT_DESCRIPTION);
      dbToDescription.put(DyeBrightness.BRIGHT, BRIGHT_DESCRIPTION);
      dbToDescription.put(DyeBrightness.QUITE_BRIGHT, BRIGHT_DESCRIPTION);
      dbToDescription.put(DyeBrightness.NORMAL, NORMAL_DESCRIPTION);
      dbToDescription.put(DyeBrightness.QUITE_FAINT, NORMAL_DESCRIPTION);
      dbToDescription.put(DyeBrightness.FAINT, FAINT_DESCRIPTION);
      dbToDescription.put(DyeBrightness.VERY_FAINT, FAINT_DESCRIPTION);
      dbToDescription.put(DyeBrightness.FAINTEST, FAINT_DESCRIPTION);
   }

   /**
    * Fixed at construction: true adds the rate line to the HTML and makes getIcon return an icon.
    */
   private final boolean multiline;

   public Real32AcquisitionPresetRenderer(boolean multiline)
   {
      this.multiline = multiline;
   }

   @Override
   public boolean canRender(Object o)
   {
      return o instanceof Real32AcquisitionPreset;
   }

   @Override
   public String getHTML(Object o)
   {
      if (!canRender(o))
      {
         // Objects that are not presets fall back to their plain toString text, without HTML.
         return o.toString();
      }
      Real32AcquisitionPreset p = (Real32AcquisitionPreset)o;
      DyeBrightness db = p.dyeBrightness().get();
      // A blank description stays empty so the italic part shows no empty brackets; otherwise text
      // x becomes (x).
      String desc = dbToDescription.get(db).trim();
      if (!desc.isEmpty())
      {
         desc = "(" + desc + ")";
      }
      String name = dbToName.get(db);
      if (multiline)
      {
         // The second line shows the reciprocal of the preset's acquisition time, that is
         // acquisitions per second, formatted through the shared #.# pattern.
         return "<html><b>" + name + "</b> <i>" + desc + "</i><br/><br/>" +
                  format.format(1 / p.acquisitionTime().get())
                  + " Acq. per second <br/></html>";
      }
      else
      {
         return "<html><b>" + name + "</b> <i>" + desc + "</i></html>";
      }
   }

   @Override
   public Icon getIcon(Object o)
   {
      // Single-line renderers and non-preset objects get no icon, and a multi-line preset gets the
      // icon of its brightness group.
      if (multiline && o instanceof Real32AcquisitionPreset)
      {
         Real32AcquisitionPreset p = (Real32AcquisitionPreset)o;
         return dbToIcon.get(p.dyeBrightness().get());
      }
      else
      {
         return null;
      }
   }

   /**
    * Return the shared instance
    * 
    * @param multiline whether the multi-line renderer is wanted
    * @return the multi-line or single-line renderer
    */
   public static Real32AcquisitionPresetRenderer get(boolean multiline)
   {
      // Only the single-line instance is tested because both instances are assigned together in
      // this block.
      if (SINGLELINE_INSTANCE == null)
      {
         SINGLELINE_INSTANCE = new Real32AcquisitionPresetRenderer(false);
         MULTILINE_INSTANCE = new Real32AcquisitionPresetRenderer(true);
      }
      return multiline ? MULTILINE_INSTANCE : SINGLELINE_INSTANCE;
   }
}

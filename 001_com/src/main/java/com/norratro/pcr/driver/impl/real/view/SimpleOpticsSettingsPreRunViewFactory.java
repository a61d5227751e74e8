/*
 * Builds the pre-run panel for simple optics settings. Editable properties for dye brightness,
 * acquisition quality, full-hold acquisitions and melt optimisation are derived from the settings
 * reference and bound to selection lists, labels and a checkbox. Calculated boolean properties
 * drive HidingViews: a non-standard panel appears when brightness or quality is outside the
 * offered choices, and the quality section is hidden in full-hold mode. The melt panel appears
 * only when optimisation is off or the settings version is below 1. Quality selection is locked
 * when the view is locked or full-hold mode is on, and everything is stacked in one column and
 * returned as a CompositeView.
 */
package com.norratro.pcr.driver.impl.real.view;

import com.norratro.pcr.acquisition.AcquisitionQuality;
import com.norratro.pcr.acquisition.DyeBrightness;
import com.norratro.pcr.driver.impl.real.SimpleOpticsSettings;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Font;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.tornetro.properties.Prop;
import org.tornetro.reference.Reference;
import org.tornetro.system.Props;
import org.tornetro.ui.IconAndHTMLRenderer;
import org.tornetro.util.NoInstanceAvailableException;
import org.tornetro.util.PropUtils;
import org.tornetro.util.Source;
import org.tornetro.view.JView;
import org.tornetro.view.Views;
import org.tornetro.view.impl.CompositeView;
import org.tornetro.view.impl.HidingView;
import org.tornetro.view.impl.LabelView;
import org.tornetro.view.list.impl.ImmutableListSelectionView;
import org.tornetro.view.primitive.impl.BooleanPropCheckboxEditor;

/** Provides factory for creating pre-run view for SimpleOpticsSettings */
public class SimpleOpticsSettingsPreRunViewFactory {
    
    /** Localised text for DYE_DESCRIPTION label message*/
    private static final String DYE_DESCRIPTION = PropUtils.localisedName(SimpleOpticsSettingsPreRunViewFactory.class, "DYE_DESCRIPTION");
    
    /** Localised text for QUALITY_DESCRIPTION label message*/
    private static final String QUALITY_DESCRIPTION = PropUtils.localisedName(SimpleOpticsSettingsPreRunViewFactory.class, "QUALITY_DESCRIPTION");
    
    /** Localised text for NON_STANDARD_DYE label message*/
    private static final String NON_STANDARD_DYE = PropUtils.localisedName(SimpleOpticsSettingsPreRunViewFactory.class, "NON_STANDARD_DYE");
    
    /** Localised text for NON_STANDARD_QUALITY label message*/
    private static final String NON_STANDARD_QUALITY = PropUtils.localisedName(SimpleOpticsSettingsPreRunViewFactory.class, "NON_STANDARD_QUALITY");
    
    /** Localised text for MELT_OPTIMISATION_DESCRIPTION label message*/
    final static String MELT_OPTIMISATION_DESCRIPTION = PropUtils.localisedName(SimpleOpticsSettingsPreRunViewFactory.class, "MELT_OPTIMISATION_DESCRIPTION");

    /**
     * Make a pre-run settings view for the given SimpleOpticsSettings
     * @param preRun  the data used to construct the view
     * @param dyeBrightnessRenderer  renderer to use for dye brightness enum
     * @param qualityRenderer  renderer to use for quality enum
     * @param locked           whether the view is locked
     * @param settingsVersion  version used for displaying settings specific to a version
     * @return   the view
     */
    public static JView makeView(
        final Reference<? extends SimpleOpticsSettings> preRun,
        IconAndHTMLRenderer dyeBrightnessRenderer,
        IconAndHTMLRenderer qualityRenderer,
        final Prop<Boolean> locked,
            final Prop<Integer> settingsVersion)
    {
        // Acceptable values for dye brightness and quality - ensures unexpected values are
        // treated as custom values
        final List<DyeBrightness> dyeBrightnesses = new ArrayList<DyeBrightness>(3);
        // Only BRIGHT and NORMAL are offered. Any other brightness held in the settings counts as
        // custom and is shown by the non-standard brightness panel.
        dyeBrightnesses.add(DyeBrightness.BRIGHT);
        dyeBrightnesses.add(DyeBrightness.NORMAL);
                
        final List<AcquisitionQuality> qualities = new ArrayList<AcquisitionQuality>(4);
        // The three offered qualities; any other value counts as custom.
        qualities.add(AcquisitionQuality.HIGH_QUALITY);
        qualities.add(AcquisitionQuality.NORMAL);
        qualities.add(AcquisitionQuality.HIGH_SPEED);
        
        // Set copies of the offered lists are used for the membership tests in the custom-shown
        // properties.
        final Set<DyeBrightness> availableDBSet = new HashSet<DyeBrightness>(dyeBrightnesses);
        final Set<AcquisitionQuality> availableAQSet = new HashSet<AcquisitionQuality>(qualities);
        
        // Views that we build up
        final List<JView> views = new LinkedList<JView>();
        
        // Each of these properties reads and writes one field of the settings reached through
        // preRun.
        final Prop<DyeBrightness> dyeBrightness = Props.editableFromRef(
            DyeBrightness.class, 
            preRun)
            .to(SimpleOpticsSettings.toDyeBrightness);
        
        final Prop<AcquisitionQuality> acquisitionQuality = Props.editableFromRef(
            AcquisitionQuality.class, 
            preRun)
            .to(SimpleOpticsSettings.toAcquisitionQuality);
        
        final Prop<Boolean> fHADemanded = Props.editableFromRef(
            Boolean.class, 
            preRun)
            .to(SimpleOpticsSettings.toUseFullHoldAcquisitions);
        
        // The brightness list is locked directly by the caller's locked property.
        final JView dyeBrightnessSelect = new ImmutableListSelectionView<DyeBrightness>(
                dyeBrightness, 
                dyeBrightnesses, 
                dyeBrightnessRenderer, 
                locked, 
                true);
        views.add(dyeBrightnessSelect);
        
        // Lock quality selection when locked or in full hold acquisition mode
        final Prop<Boolean> oversampleLocked = Props.calculated(
            Boolean.class, 
            "oversampleLocked", 
            locked,
            fHADemanded
        ).returning(new Source<Boolean>() {
            public Boolean get() throws NoInstanceAvailableException 
            {
                // A null in either input locks the quality list. Otherwise it is locked when
                // either flag is true, so locked false with full-hold true gives true.
                final Boolean lock = locked.get();
                final Boolean fHA = fHADemanded.get();
                if ((lock == null) || (fHA == null))
                {
                    return true;
                }
            
                return lock || fHA;
            }
        });
                
        // The quality list is locked by the calculated oversampleLocked property rather than by
        // locked alone.
        final JView qualitySelect = new ImmutableListSelectionView<AcquisitionQuality>(
                acquisitionQuality, 
                qualities, 
                qualityRenderer, 
                oversampleLocked, 
                true);
        views.add(dyeBrightnessSelect);
        
        // Shows the current brightness value in bold. It is placed inside the custom brightness
        // panel, so it is visible only when that panel is shown.
        final LabelView dyeBrightnessDescriptionLabelView = new LabelView(dyeBrightness);
        dyeBrightnessDescriptionLabelView.getComponent().setFont(dyeBrightnessDescriptionLabelView.getComponent().getFont().deriveFont(Font.BOLD));
        
        views.add(dyeBrightnessDescriptionLabelView);
        
        final Prop<Boolean> customDyeBrightnessShown = Props.calculated(
            Boolean.class, 
            "customDyeBrightnessShown", 
            dyeBrightness
        ).returning(new Source<Boolean>() {
            public Boolean get() throws NoInstanceAvailableException 
            {
                // True when the current brightness is not one of the offered values. A null
                // brightness is not in the set either, so it also shows the custom panel.
                return !((Set)availableDBSet).contains(dyeBrightness.get());
            }
        });
        
        final LabelView qualityDescriptionLabelView = new LabelView(acquisitionQuality);
        qualityDescriptionLabelView.getComponent().setFont(qualityDescriptionLabelView.getComponent().getFont().deriveFont(Font.BOLD));

        views.add(qualityDescriptionLabelView);

        final Prop<Boolean> customAcquisitionQualityShown = Props.calculated(
            Boolean.class, 
            "customAcquisitionQualityShown", 
            acquisitionQuality
        ).returning(new Source<Boolean>() {
            public Boolean get() throws NoInstanceAvailableException 
            {
                // Same test for quality: a value outside the three offered ones, or null, shows
                // the custom quality panel.
                return !((Set)availableAQSet).contains(acquisitionQuality.get());
            }
        });
        
        /*
         * Form to display custom dye brightness setting
         */
        FormLayout layout = new FormLayout("fill:pref:grow");
        DefaultFormBuilder formBuilder = new DefaultFormBuilder(layout);
        // The custom brightness panel stacks the non-standard heading above the bold value label
        // in a single column.
        formBuilder.append(NON_STANDARD_DYE);
        formBuilder.nextLine();
        formBuilder.append(dyeBrightnessDescriptionLabelView.getComponent());
        
        final JPanel customDyeBrightnessLabelPanel = formBuilder.getPanel();
        final HidingView customDyeBrightnessSelect =
            new HidingView(customDyeBrightnessShown, true, customDyeBrightnessLabelPanel);
        views.add(customDyeBrightnessSelect);
        
        /*
         * Form to display custom acquisition quality setting
         */
        FormLayout  qualityDisplayLayout  = new FormLayout(Views.getViewSystem().getStandard3ColumnDefinition());
        DefaultFormBuilder qualityDisplayFormBuilder = new DefaultFormBuilder(qualityDisplayLayout );
        // The standard three-column definition places the non-standard heading and the bold
        // quality value side by side in one row.
        qualityDisplayFormBuilder.append(NON_STANDARD_QUALITY, qualityDescriptionLabelView.getComponent());
        final JPanel customQualityLabelPanel = qualityDisplayFormBuilder.getPanel();
        final HidingView customQualitySelect =
            new HidingView(customAcquisitionQualityShown, true, customQualityLabelPanel);
        views.add(customQualitySelect);
                
        /*
         * Form to display quality settings in panel
         */
        FormLayout qualityLayout = new FormLayout(
            "fill:10dlu:grow",
            "3dlu, pref, 3dlu, pref, 0dlu, pref, 7dlu");
        DefaultFormBuilder formBuilder2 = new DefaultFormBuilder(qualityLayout);
        CellConstraints cellConstraints = new CellConstraints();
        // Components go in rows 2, 4 and 6. Rows 1, 3, 5 and 7 are the 3dlu, 3dlu, 0dlu and 7dlu
        // gaps.
        int row = 2;
        formBuilder2.add(new JLabel(QUALITY_DESCRIPTION), cellConstraints.xy(1, row));
        row += 2;
        formBuilder2.add(qualitySelect.getComponent(),   cellConstraints.xy(1, row));
        row += 2;
        formBuilder2.add(customQualitySelect.getComponent(),   cellConstraints.xy(1, row));
        row += 2;

        final JPanel qualityPanel = formBuilder2.getPanel();        
                            
        // Hide quality setting when full hold acquisitions are used
        final Prop<Boolean> qualityShown = Props.calculated(
            Boolean.class, 
            "qualityShown", 
            fHADemanded
        ).returning(new Source<Boolean>() {
            public Boolean get() throws NoInstanceAvailableException 
            {
                Boolean fHA = fHADemanded.get();
                // A null full-hold flag hides the quality section; false shows it and true hides
                // it.
                if (fHA == null) {
                    return false;
                }
                else {
                    // Only display when not in full hold acquisition mode
                    return !fHA;
                }
            }
        });

        final HidingView qualityHidingView = new HidingView(qualityShown, true, qualityPanel);
        views.add(qualityHidingView);
        
        final Prop<Boolean> optimiseMeltAcquisitions = Props.editableFromRef(
            Boolean.class, 
            preRun)
            .to(SimpleOpticsSettings.toOptimiseMeltAcquisitions);
        
        // The checkbox carries the localised name of the optimiseMeltAcquisitions setting and is
        // locked by the caller's locked property.
        BooleanPropCheckboxEditor optimiseMeltCheckboxEditor = 
            BooleanPropCheckboxEditor.create(
                optimiseMeltAcquisitions, 
                Props.create(
                    "optimiseMeltAcquisitionsName",
		    PropUtils.localisedName(SimpleOpticsSettings.class, "optimiseMeltAcquisitions")), 
                locked);
        
        views.add(optimiseMeltCheckboxEditor);
        
        FormLayout  optimiseMeltLayout  = new FormLayout(
	    "fill:10dlu:grow",
            "3dlu, pref, 3dlu, pref");
        DefaultFormBuilder optimiseMeltFormBuilder = new DefaultFormBuilder(optimiseMeltLayout );
        // The same CellConstraints is reused. row is reset to 2, so the label and checkbox land in
        // rows 2 and 4 of this four-row layout.
        row = 2;
        optimiseMeltFormBuilder.add(new JLabel(MELT_OPTIMISATION_DESCRIPTION), cellConstraints.xy(1, row));
        row += 2;
        optimiseMeltFormBuilder.add(optimiseMeltCheckboxEditor.getComponent(), cellConstraints.xy(1, row));

        final JPanel optimiseMeltPanel = optimiseMeltFormBuilder.getPanel(); 
        
        // melt optimisation is shown when it is switched off, or for settings older than version 1
        final Prop<Boolean> optimiseMeltShown = Props.calculated(
            Boolean.class, 
            "optimiseMeltShown", 
            optimiseMeltAcquisitions
        ).returning(new Source<Boolean>() {
            public Boolean get() throws NoInstanceAvailableException 
            {
                // A null version or null flag hides the panel. Otherwise it is shown when
                // optimisation is off or the version is below 1, so version 0 with optimisation on
                // is shown, and version 1 with optimisation on is hidden.
                Integer version = settingsVersion.get();
                Boolean optimise = optimiseMeltAcquisitions.get();
                if ((version == null) || (optimise == null))
                {
                    return false;
                }
            
                return !optimise || (version.intValue() < 1);
                
            }
        });
        
        final HidingView optimiseMeltHidingView = new HidingView(optimiseMeltShown, true, optimiseMeltPanel);
        views.add(optimiseMeltHidingView);
        
        /*
         * Now use all the views just created to make a single panel
         */
        
        FormLayout dyeBrightnessLayout = new FormLayout(
            "fill:10dlu:grow",
            "pref, 3dlu, pref, 0dlu, pref, 7dlu, pref, 0dlu, pref");
        DefaultFormBuilder formBuilder3 = new DefaultFormBuilder(dyeBrightnessLayout);
        // Final column: heading in row 1, brightness list in row 3, custom brightness panel in row
        // 5, quality section in row 7 and melt panel in row 9. The even rows are gaps of 3dlu,
        // 0dlu, 7dlu and 0dlu.
        row = 1;
        formBuilder3.add(new JLabel(DYE_DESCRIPTION), cellConstraints.xy(1, row));
        row += 2;
        formBuilder3.add(dyeBrightnessSelect.getComponent(),   cellConstraints.xy(1, row));
        row += 2;
        formBuilder3.add(customDyeBrightnessSelect.getComponent(),   cellConstraints.xy(1, row));
        row += 2;
        formBuilder3.add(qualityHidingView.getComponent(),   cellConstraints.xy(1, row));
        row += 2;
        formBuilder3.add(optimiseMeltHidingView.getComponent(),   cellConstraints.xy(1, row));
        row += 2;
    
        JPanel formPanel = formBuilder3.getPanel();
        
        // Returns a composite over all collected views, whose displayed component is the stacked
        // form panel.
        return new CompositeView<JComponent>(views, formPanel, true);
    }
    
}

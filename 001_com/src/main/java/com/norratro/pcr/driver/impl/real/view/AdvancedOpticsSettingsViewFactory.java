package com.norratro.pcr.driver.impl.real.view;

import com.norratro.pcr.driver.impl.real.AdvancedOpticsSettings;
import com.norratro.pcr.driver.impl.real.MT9MGain;
import com.norratro.pcr.driver.impl.real.SimpleOpticsSettings;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.tornetro.properties.Prop;
import org.tornetro.reference.Reference;
import org.tornetro.system.Props;
import org.tornetro.transformer.Transformer;
import org.tornetro.util.NoInstanceAvailableException;
import org.tornetro.util.PropUtils;
import org.tornetro.util.Source;
import org.tornetro.view.JView;
import org.tornetro.view.View;
import org.tornetro.view.Views;
import org.tornetro.view.bean.impl.BeanEditor;
import org.tornetro.view.impl.CompositeView;
import org.tornetro.view.impl.HidingView;
import org.tornetro.view.primitive.impl.BooleanPropCheckboxEditor;
import org.tornetro.view.primitive.impl.EnumPropSpinnerEditor;
import org.tornetro.view.primitive.impl.NumberPropSpinnerEditor;

/**
 * Factory methods for making {@link JView}s for {@link AdvancedOpticsSettings}
 */
public class AdvancedOpticsSettingsViewFactory
{
    /** Service mode enabled */
    public static final boolean SERVICE_MODE =
        PropUtils.localisedBoolean(AdvancedOpticsSettingsViewFactory.class, "SERVICE_MODE");
    
    /**
     * Minimum value shown for usedExcitationTime
     */
    private static final double MIN_USED_EXCITATION_TIME = 0.02;
    
    /**
     * Make a {@link JView} to edit {@link AdvancedOpticsSettings}
     * 
     * @param settingsRef reference to the settings to edit
     * @param settingsLocked indicates whether editing is locked out
     * @param scansPerCycle scans per cycle, not used
     * @return the instance
     */
    public static JView makeView(final Reference<AdvancedOpticsSettings> settingsRef,
        final Prop<Boolean> settingsLocked, final Prop<Integer> scansPerCycle)
    {
        // Editors are collected here so the returned CompositeView can hand them on, but it is
        // built not to dispose them when it is itself disposed.
        List<View> subViews = new LinkedList<View>();
        // The gain editor is always built and listed as a sub-view, although its component reaches
        // the form only in service mode.
        Prop<MT9MGain> toSettings_gain = Props.editableFromRef(MT9MGain.class, settingsRef).to(
            AdvancedOpticsSettings.toGain);
        EnumPropSpinnerEditor<MT9MGain> editor_gain =
            new EnumPropSpinnerEditor<MT9MGain>(MT9MGain.class, MT9MGain.values(), toSettings_gain, settingsLocked);
        subViews.add(editor_gain);
        
        NumberPropSpinnerEditor editor_excitationTime =
            NumberPropSpinnerEditor.createDouble(Props.editableFromRef(Double.class, settingsRef).to(
                AdvancedOpticsSettings.toUsedExcitationTime), settingsLocked, new Transformer<Double, Double>()
            {

                // Values below MIN_USED_EXCITATION_TIME are raised to it before display, so a
                // stored value of 0.01 shows as 0.02.
                @Override
                public Double transform(Double input)
                {
                    // Use the minimum shown value if input is less than this
                    if (input < MIN_USED_EXCITATION_TIME)
                    {
                        return MIN_USED_EXCITATION_TIME;
                    }
                    return input;
                }
            });
        
        subViews.add(editor_excitationTime);
        
        // Make a labelled field for the usedExcitationTime spinner
        FormLayout layout = new FormLayout(Views.getViewSystem().getStandard3ColumnDefinition());
        DefaultFormBuilder builder = new DefaultFormBuilder(layout);
        // The label comes from the localised name of usedExcitationTime on AdvancedOpticsSettings,
        // with a colon appended.
        builder.append(PropUtils.localisedName(AdvancedOpticsSettings.class, "usedExcitationTime") + ":",
            editor_excitationTime.getComponent());
        JPanel field_excitationTime = builder.getPanel();
        
        // Render the oversample editor disabled if we selected to use a hold acquisition for all, otherwise
        // use the normal settings locked prop
        final Prop<Boolean> useFullAcqProp =
            Props.editableFromRef(Boolean.class, settingsRef).to(AdvancedOpticsSettings.toUseFullHoldAcquisitions);
        
        // Depends on both settingsLocked and useFullAcqProp, so it is recalculated when either of
        // them changes.
        Prop<Boolean> oversamplesLocked =
            Props.calculated(Boolean.class, "oversampleLocked", settingsLocked, useFullAcqProp).returning(
                new Source<Boolean>()
                {
                    @Override
                    public Boolean get() throws NoInstanceAvailableException
                    {
                        // Either prop may yield null, for example while the referenced settings
                        // are missing.
                        Boolean settingsLockedValue = settingsLocked.get();
                        Boolean useFullAcqValue = useFullAcqProp.get();
                        // Lock if not available
                        if ((settingsLockedValue == null) || (useFullAcqValue == null))
                        {
                            // Unknown state locks the editor, so nothing is editable until both
                            // values are known.
                            return true;
                        }
                        // Lock the oversamples if the settings
                        // are locked or full acquisitions to be used
                        return (settingsLockedValue || useFullAcqValue);
                    }
                });
        // Create an editor for the oversample property, but only show it if we aren't using full acquisitions
        BeanEditor editor_oversamples =
            BeanEditor.create(settingsRef, Arrays.asList(new String[]{"oversample"}), oversamplesLocked);
        subViews.add(editor_oversamples);
        
        // Make a check box for whether to optimise the melt acquisitions or not
        Prop<Boolean> optimiseMeltAcquisitionsProp =
            Props.editableFromRef(Boolean.class, settingsRef).to(AdvancedOpticsSettings.toOptimiseMeltAcquisitions);
        // The check box label comes from the localised name on SimpleOpticsSettings, not on
        // AdvancedOpticsSettings.
        Prop<String> name =
            Props.create("optimiseMeltAcquisitionsName", PropUtils.localisedName(SimpleOpticsSettings.class,
                "optimiseMeltAcquisitions"));
        BooleanPropCheckboxEditor meltOptimiseEditor =
            BooleanPropCheckboxEditor.create(optimiseMeltAcquisitionsProp, name, settingsLocked);
        subViews.add(meltOptimiseEditor);
        
        // These three properties are edited only in service mode, yet the editor is always built
        // and listed as a sub-view.
        BeanEditor editor_advanced =
            BeanEditor.create(settingsRef, Arrays.asList(new String[]{"excitationTimeMultiplier", "minimumCameraHz",
                "maximumCameraHz"}), settingsLocked);
        subViews.add(editor_advanced);
        
        // Make a panel for the oversamples spinner so that we can add them directly to a form later
        layout = new FormLayout("fill:10dlu:grow");
        // The single growing column lets the oversample editor fill the width of the outer form
        // when it is appended.
        builder = new DefaultFormBuilder(layout);
        builder.append(editor_oversamples.getComponent());
        JPanel field_oversamples = builder.getPanel();
        
        // Make a HidingView to hide the oversamples spinner if necessary
        Prop<Boolean> oversamplesShown =
            Props.calculated(Boolean.class, "oversampleShown", useFullAcqProp).returning(new Source<Boolean>()
            {
                @Override
                public Boolean get() throws NoInstanceAvailableException
                {
                    // A null value hides the spinner, which matches the locking rule that treats
                    // unknown as locked.
                    Boolean useAcq = useFullAcqProp.get();
                    // If null, return false
                    if (useAcq != null)
                    {
                        // Boolean useAcq is true if full acquisitions are in use
                        // If full acquisitions are in use, we don't want to offer
                        // oversample spinners
                        return !useAcq;
                    }
                    // Default to false
                    return false;
                }
            });
        // Hides field_oversamples whenever full hold acquisitions are used, and also when that
        // value is unknown.
        HidingView hidingView_oversamples = new HidingView(oversamplesShown, true, field_oversamples);
        subViews.add(hidingView_oversamples);
        
        // Create a form for everything else
        layout = new FormLayout("fill:10dlu:grow");
        builder = new DefaultFormBuilder(layout);
        // The excitation time and oversample settings go in the form
        builder.append(field_excitationTime);
        builder.append(hidingView_oversamples.getComponent());
        
        // The service mode gain setting goes in the form if in service mode
        if (SERVICE_MODE)
        {
            // The separator text is a fixed literal, unlike the other labels, which are localised.
            builder.appendSeparator("Service settings");
            JLabel label_gain =
                new JLabel(PropUtils.localisedName(AdvancedOpticsSettings.class, "gain"));
            builder.append(label_gain);
            builder.append(editor_gain.getComponent());
            // Added straight after the gain spinner, so it lands in the next free cells of the
            // single-column form.
            builder.append(editor_advanced.getComponent());
        }
        
        // Add some text to the form about the melt acquisition optimisation, and a check box for turning it on or off
        JLabel text_meltOptimisation =
            new JLabel(SimpleOpticsSettingsPreRunViewFactory.MELT_OPTIMISATION_DESCRIPTION);
        builder.append(text_meltOptimisation);
        builder.append(meltOptimiseEditor.getComponent());
        
        JPanel formPanel = builder.getPanel();
        
        // Place the form centrally within the top level
        layout = new FormLayout(Views.getViewSystem().getStandard3ColumnDefinition());
        builder = new DefaultFormBuilder(layout);
        // Spans all three columns of the standard definition, so the form sits in the middle of
        // the top-level panel.
        builder.append(formPanel, 3);
        JPanel panel = builder.getPanel();
        
        // Return a CompositeView which doesn't dispose of its subviews on being disposed itself
        return new CompositeView(subViews, panel, false);
    }
}

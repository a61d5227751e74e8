/*
 * Builds a file-open action that imports sample names, notes and colours from a delimited text
 * file into an existing sample model. The user picks a separator name in an editable property, a
 * calculated property turns that name into a character, and a SampleOnlyReader reads the file with
 * that character. The reader changes the model in place, so the action's target throws away the
 * value it is handed.
 */
package com.norratro.pcr.view.wells;

import com.norratro.pcr.PCR;
import com.norratro.pcr.config.GeneralConfig;
import com.norratro.pcr.wells.SampleDataDefault;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tornetro.calculation.Calculation;
import org.tornetro.collection.CList;
import org.tornetro.collection.impl.CListDefault;
import org.tornetro.io.filetypes.FileLoader;
import org.tornetro.io.filetypes.FileType;
import org.tornetro.io.view.DefaultFileTypeSettingsPanel;
import org.tornetro.io.view.FileTypeSettingsPanel;
import org.tornetro.io.view.OpenToTargetAction;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Changeable;
import org.tornetro.reference.Reference;
import org.tornetro.system.Props;
import org.tornetro.util.Target;
import org.tornetro.view.JView;
import org.tornetro.view.View;

public class SampleOnlyImportUtils {
	
	
    /**
     * Each call creates its own separator properties, so a separator chosen in one action does not
     * carry over to an action made by another call.
     */
    public static OpenToTargetAction<SampleDataDefault> makeOpenToTargetAction(
            Reference<? extends SampleDataDefault> model, List<View> views) {
        
        CListDefault<String> separators = new CListDefault<String>(
                Arrays.asList("comma", "tab", "semicolon"));
        final Prop<CList<String>> pSeparators = Props.createList(
                String.class, "separators", separators);
        final Prop<String> pSelectedSeparator = Props.editable("selectedSeparator", "comma");
        // Maps the chosen separator name to its character, e.g. "tab" gives '\t'. Any other name,
        // including null, falls back to a comma. getSources lists pSelectedSeparator as the only
        // input, so the calculated value follows changes to that property.
        Calculation<Character> findSeparator = new Calculation<Character>() {
            
            @Override
            public Set<? extends Changeable> getSources() {
                Set<Changeable> sources = new HashSet<>();
                sources.add(pSelectedSeparator);
                return sources;
            }

            @Override
            public Character calculate() {
                if ("comma".equals(pSelectedSeparator.get())) {
                    return ',';
                } else if ("tab".equals(pSelectedSeparator.get())) {
                    return '\t';
                } else if ("semicolon".equals(pSelectedSeparator.get())) {
                    return ';';
                }
                return ',';
            }
        };
        Prop<Character> sep = Props.calculated(Character.class, "selectedSeparatorCharacter", findSeparator);
        
        // The reader gets the calculated character property rather than a fixed char, so it reads
        // whatever separator is selected when a file is loaded.
        SampleOnlyReader loader = 
                new SampleOnlyReader(model, sep);
        
        List<FileLoader<? super SampleDataDefault>> loaders = new LinkedList<>();
        loaders.add(loader);
        
        // The settings panel is keyed by the reader's own file type (CSV), which attaches the
        // separator selector to that file type in the open dialog.
        Map<FileType, FileTypeSettingsPanel> settings = new HashMap<>();
        List<JView> separatorView = SampleDataDefaultViewFactory.makeSeparatorSelector(pSeparators, pSelectedSeparator, views);
        settings.put(loaders.get(0).getFileType(), 
                new DefaultFileTypeSettingsPanel(".csv", ".csv file.", separatorView));
        
        
        
        // The target does nothing because SampleOnlyReader.load writes straight into the
        // referenced model and returns that same object.
        Target<SampleDataDefault> target = new Target<SampleDataDefault>() {
            
            @Override
            public void put(SampleDataDefault value) {
            	//Do nothing (changes to the model are already done)
            	
            }
        };
        
        GeneralConfig config = PCR.getGeneralConfig().get();
        
        // The dialog starts in the general config's default export directory, and the path is
        // tracked under the "Sample table" key set below.
        OpenToTargetAction<SampleDataDefault> action = OpenToTargetAction.create(loaders, target,
                config.pathAsFile(config.defaultExportDirectory().get()),
                PCR.getPathTracking(), 
                settings, true);
        action.setPathtrackingKey("Sample table");
        
        return action;
    }
    
}

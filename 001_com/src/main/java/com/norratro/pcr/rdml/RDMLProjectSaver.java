/*
 * Exports a project as an RDML file, which is a ZIP archive holding one UTF-8 XML entry written by
 * hand through the tag helpers inherited from Tags. save first collects analyses whose exportable
 * data carry RDML-applicable keys, sorted by their RDML priority. It then writes dyes, samples,
 * targets, one thermal-cycling block per distinct constant profile, and an experiment with one run
 * per such profile and one react per non-empty well. In each well/target data element the first
 * analysis in priority order that supplies an RDML name wins, and conflicts are reported
 * afterwards in a Swing dialog. assesRDMLCompatibility lists problems beforehand, including the
 * phase kinds that writeThermalCyclingConditions rejects with an IOException.
 */
package com.norratro.pcr.rdml;

import com.norratro.pattern.Layout;
import com.norratro.pcr.PCR;
import com.norratro.pcr.analysis.Analysis;
import com.norratro.pcr.analysis.AnalysisData;
import com.norratro.pcr.analysis.AnalysisState;
import com.norratro.pcr.analysis.HasAnalysisData;
import com.norratro.pcr.device.run.Run;
import com.norratro.pcr.dye.Dye;
import com.norratro.pcr.experiment.Experiment;
import com.norratro.pcr.profile.Phase;
import com.norratro.pcr.profile.Profile;
import com.norratro.pcr.profile.ProfileComparator;
import com.norratro.pcr.profile.ThermalStage;
import com.norratro.pcr.profile.impl.CyclingPhase;
import com.norratro.pcr.profile.impl.HoldPhase;
import com.norratro.pcr.profile.impl.MeltPhase;
import com.norratro.pcr.project.Project;
import com.norratro.pcr.wells.PCRTarget;
import com.norratro.pcr.wells.Sample;
import com.norratro.pcr.wells.SampleData;
import com.norratro.pcr.wells.Well;
import com.norratro.pcr.wells.TAControl;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.tornetro.collection.CList;
import org.tornetro.io.filetypes.FileSaver;
import org.tornetro.io.filetypes.FileType;
import org.tornetro.problem.Problem;
import org.tornetro.problem.impl.ProblemDefault;
import org.tornetro.util.Pair;
import org.tornetro.vector.NVec;
import org.tornetro.vector.Vec;

/**
 * Project saver that writes an RDML file
 */
public class RDMLProjectSaver extends Tags implements FileSaver<Project> {
    
    /**
     * Collects export problems without writing anything: the sample-data checks come from
     * RDMLSampleDataSaver, and one ERROR is added for each phase of the experiment's top-level
     * profile that is not a cycling, hold or melt phase. An empty list means neither check found
     * anything to report.
     */
    public List<Problem> assesRDMLCompatibility(Project project) {
        
        List<Problem> problems = new LinkedList<Problem>();        
        
        // Hand over assesment to the SampleDataSaver 
        problems.addAll(RDMLSampleDataSaver.assesRDMLCompatibility(project.experiment().get().sampleData().get()));

        // Check the experiment's profile
        Profile profile = (Profile) ((Experiment) project.experiment().get()).profile().get();
        // The accepted phase kinds here are the same three that writeThermalCyclingConditions can
        // convert; any other kind makes that method throw during save.
        for(Phase curPhase : profile.phases().get()) {
            if (curPhase instanceof CyclingPhase || curPhase instanceof HoldPhase || curPhase instanceof MeltPhase) {
                continue; // Phase is RDML compatible "as is"
            }
            
            // One problem is added per offending phase, so two unsupported phases of the same
            // class give two identical messages.
            problems.add(new ProblemDefault("Export of phase " + curPhase.getClass().getSimpleName()
                + " to RDML is not implemented.", "Sample export", 
                Problem.ProblemSeverity.ERROR));
        }
        
        return problems;
    }

    @Override
    public boolean isExporter() {
        return true;
    }
    
    /**
     * The options map is ignored; this overload behaves exactly like save(Project, File).
     */
    @Override
    public void save(Project toSave, File toFile, Map<String, String> options) throws IOException {
        save(toSave, toFile);
    }
    
    /**
     * Saves the data from the given project to an RDML file
     * 
     * @param toSave the project to save to an RDML file
     * @param toFile the file to save the project to
     * @throws IOException thrown if an IO error occurs
     */
    @Override
    public void save(Project toSave, File toFile) throws IOException {
                
        // Throws before the output file is opened if an analysis is in an error, processing or
        // waiting state, so a rejected export does not create the file.
        List<Pair<Analysis, AnalysisData>> analyses = getAnalysesWithRDMLData(toSave.analyses().get());
        System.out.println("Number of analyses with RDML relevant data: " + analyses.size());
                
        String projectName = toSave.name().get();
        String projectNote = toSave.notes().get();

        // The archive gets a single entry, and every XML element below is written into it.
        ZipEntry entryRDMLData = new ZipEntry("rdml_data.xml");
        // The file stream is opened here, outside the try, so the finally block below closes it
        // only once writing has begun.
        ZipOutputStream outZip = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(toFile)));
        outZip.putNextEntry(entryRDMLData);
        
        // The writer encodes the XML as UTF-8.
        OutputStreamWriter out = new OutputStreamWriter(outZip, "UTF-8");
        
        // Elements are written in a fixed order: dyes, samples, targets, thermal-cycling
        // conditions, then the experiment with its runs. The run elements refer back to the
        // thermal-cycling IDs, so those must be written before the experiment.
        try {
            // Write RDML start tag
            out.write("<rdml xmlns:rdml=\"http://www.rdml.org\" version=\"1.2\" xmlns=\"http://www.rdml.org\">\n");
            
            // Write current dateTime
            DateTime now = new DateTime();
            // Date and time are formatted separately and joined with "T", giving a value of the
            // form yyyy-MM-ddTHH:mm:ss with no zone offset.
            DateTimeFormatter dateFormat = DateTimeFormat.forPattern("YYYY-MM-dd");    
            DateTimeFormatter timeFormat = DateTimeFormat.forPattern("HH:mm:ss");            
            // dateMade and dateUpdated both receive the same export moment.
            out.write(stag("dateMade", dateFormat.print(now) + "T" + timeFormat.print(now)));
            out.write(stag("dateUpdated", dateFormat.print(now) + "T" + timeFormat.print(now)));
            
            // To-Do: Write all dyes (links to wells/targets) -> export multi-dyes
            SampleData sampleData = toSave.experiment().get().sampleData().get();
            // Each dye is written under its name, and the same names are used below as the dyeId
            // of targets.
            CList<Dye> dyes = sampleData.dyes().get();
            for (Dye curDye : dyes) {
                out.write(cltag("dye", "id", curDye.name().get()));
            }

            // curWellNum counts wells in list order, so the layout can turn the index into a
            // position name for the note text.
            List<Well> wells = toSave.experiment().get().sampleData().get().wells().get();
            List<Sample> samples = sampleData.samples().get();
            int curWellNum = 0;
            for (Well curWell : wells) {
                
                String wellNote = curWell.note().get();
                if (wellNote != null && !wellNote.isEmpty()) {
                    
                    // Add well note to general project note
                    String wellName = toSave.experiment().get().run().get().layout().get().position(curWellNum, wells.size()).name();
                    // Well notes are folded into the project note, which becomes the experiment
                    // description; a null project note is treated as empty. For example, a note
                    // "bubble" on the second well appends two newlines, "Well note for well ",
                    // that well's layout name, " : ", a newline and "bubble".
                    projectNote = (projectNote == null ? "" : projectNote) + "\n\nWell note for well " + wellName + " : \n" + wellNote;
                }

                curWellNum++;
            }
            
            
            // Map PCR samples to RDML samples with corresponding targets 
            Map<Sample, NavigableMap<Map<PCRTarget, TAControl>, String>> rdmlSampleMap;            
            // For each PCR sample this maps each well target map to the RDML sample ID to use; the
            // per-well lookup further down depends on these keys matching the wells' own target
            // maps.
            rdmlSampleMap = RDMLSampleDataSaver.makeRDMLCompliantSamples(samples, wells);
            
            // Write the samples using the corresponding targets/well-targets            
            for (Map.Entry<Sample, NavigableMap<Map<PCRTarget, TAControl>, String>> curSampleEntry : rdmlSampleMap.entrySet()) {
                
                // Sample elements are written per PCR sample, using its map of target combinations
                // to RDML IDs.
                RDMLSampleDataSaver.writeSamples(out,
                        curSampleEntry.getKey(), curSampleEntry.getValue());

            }
            
            // Each target is written as a target of interest whose dyeId is the name of its dye.
            for (PCRTarget curTarget : sampleData.targets().get()) {
                
                // Write target name, type and dye ID
                out.write(tag("target", "id", curTarget.name().get()));  
                out.write(stag("type", "toi"));
                
                // To-Do: Private Dye Id != RDML persistent Id -> Map IDs
                out.write(cltag("dyeId", "id", curTarget.dye().get().name().get()));  
                
                out.write(cltag("target"));
            }

            // Export the experiment's (static) thermal profiles
            Profile profile = (Profile) ((Experiment) toSave.experiment().get()).profile().get();
            
            // The comparator decides when two profiles count as the same; it is used both as the
            // map's key order and for matching wells to runs.
            ProfileComparator profileComparator = new ProfileComparator();
            
            // Because the TreeMap uses the comparator, runs are later emitted in comparator order,
            // not in the order the PR IDs were assigned, and profiles that compare equal share one
            // entry.
            Map<Profile, String> profilePrIdMap = new TreeMap(profileComparator);
            // A constant profile gets the single ID "PR". If it has no phases, no thermal block
            // and no map entry are written, so the experiment then contains no run element.
            if(profile.isConstantProfile()) {
                
                // Only one thermal profile
                if(profile.phases().get().size() > 0) {
                    writeThermalCyclingConditions(out, profile, "PR");
                    profilePrIdMap.put(profile, "PR");
                }
            } else {                
                
                // Several (constant) thermal profiles
                int curProfileIdx = 1;
                // Each unique constant profile that has phases gets a consecutive ID. Empty
                // profiles are skipped without consuming a number, so profiles with 2, 0 and 3
                // phases receive PR1 and PR2.
                for(Profile curProfile : profile.getUniqueConstantProfiles()) {

                    if(curProfile.phases().get().size() > 0) {                        
                    
                        String curPrId = "PR" + curProfileIdx;
                        writeThermalCyclingConditions(out, curProfile, curPrId);
                        
                        profilePrIdMap.put(curProfile, curPrId);
                        
                        ++curProfileIdx;
                    }
                }
            }            
            
            // RDML experiment
            out.write(tag("experiment", "id", projectName));
            // To-Do: Write experiment name, e.g., title or unique experiment ID?!
            if (projectNote != null && !projectNote.isEmpty()) {
                // Written only when a project note or a well note exists.
                out.write(stag("description", projectNote));
            }
            
            // Keep track of providers for data that was written to the file
            Map<String, Set<Analysis>> curveDataKeysWritten = new TreeMap<String, Set<Analysis>>();
            // These maps gather, for each RDML element name, every analysis that had a value for
            // it anywhere in the file, and they feed the duplicate report at the end.
            Map<String, Set<Analysis>> numberDataKeysWritten = new TreeMap<String, Set<Analysis>>();
            
            // Run numbering is 1-based and follows the map's iteration order, so the first profile
            // in comparator order becomes RN1.
            int curRunNum = 0;
            for(Map.Entry<Profile, String> curEntry : profilePrIdMap.entrySet()) {

                curRunNum += 1;
                String curRunId = "RN" + curRunNum;
                out.write(tag("run", "id", curRunId));

                // Write data acquisition software
                out.write(tag("dataCollectionSoftware"));
                // The same version string is written twice, once with the flag true as the
                // software name and once with false as its version.
                out.write(stag("name", PCR.userVersionNumberString(true)));
                out.write(stag("version", PCR.userVersionNumberString(false)));
                out.write(cltag("dataCollectionSoftware"));

                // Reference the thermal profile of this run
                out.write(cltag("thermalCyclingConditions","id",curEntry.getValue()));

                // PCR format
                int numWells = ((SampleData) toSave.experiment().get().sampleData().get()).wells().get().size();
                out.write(tag("pcrFormat"));
                // Rows and columns come from the run's layout for the current well count, so the
                // same layout gives different dimensions for different plate sizes.
                out.write(itag("rows", ((Run) ((Experiment) toSave.experiment().get()).run().get()).layout().get().rowCount(numWells)));
                out.write(itag("columns", ((Run) ((Experiment) toSave.experiment().get()).run().get()).layout().get().columnCount(numWells)));
                
                // To-Do: Fix row/column labels!
                out.write(strtag("rowLabel", "ABC"));
                out.write(strtag("columnLabel", "123"));
                out.write(cltag("pcrFormat"));

                // Write runDate
                DateTime runDate = ((Run) ((Experiment) toSave.experiment().get()).run().get()).startTime().get();
                // runDate is optional and is left out when the run has no start time.
                if (runDate != null) {
                    
                    out.write(stag("runDate", dateFormat.print(runDate) + "T" + timeFormat.print(runDate)));
                }
                
                // Every non-empty well is written in every run. printWell is true only when the
                // well's own profile compares equal to this run's profile; the other wells get an
                // exclusion marker instead of data.
                for (int curWellIdx = 0; curWellIdx < wells.size(); curWellIdx++) {

                    // Print only wells that belong to this run
                    // (corresponding to the current instance of writing a thermal profile)
                    boolean printWell = (profileComparator.compare((profile.getProfileForWell(curWellIdx)), (Profile) curEntry.getKey()) == 0);

                    // Current PCR well
                    Well curWell = wells.get(curWellIdx);
                    // The sample ID is looked up by the well's target map, which must equal a key
                    // produced by makeRDMLCompliantSamples for this sample.
                    Sample curSample = curWell.sample().get();
                    Map<PCRTarget, TAControl> curWellTargets = curWell.targets().get();
                    
                    String curSampleId = rdmlSampleMap.get(curSample).get(curWellTargets);

                    // Do not print "empty" wells!
                    if (curWellTargets.entrySet().isEmpty()) {
                        // Wells without targets produce no react element, but their index still
                        // counts, so reaction IDs keep matching well positions.
                        continue;
                    }
                    
                    // Print the react element
                    out.write(tag("react", "id", Integer.toString(curWellIdx + 1)));
                    // The react ID is the well index plus one, while all data lookups below use
                    // the 0-based index.
                    out.write(cltag("sample", "id", curSampleId));
                    
                    // Print well targets
                    for(Map.Entry<PCRTarget, TAControl> curTargetEntry : curWellTargets.entrySet()) {
                        
                        // These sets are reset for each well/target data element, so "first
                        // analysis wins" applies per element, not per file.
                        Set<String> curveNamesWritten = new TreeSet<String>();
                        Set<String> numberNamesWritten = new TreeSet<String>();
                        
                        // Only print (analyzed) fluorescence data, if it belongs to the current thermal profile
                        out.write(tag("data"));

                        // RDML tar
                        out.write(cltag("tar", "id", curTargetEntry.getKey().name().get()));   
                        
                        // Analyses are visited in ascending RDML priority order as sorted in
                        // getAnalysesWithRDMLData, which decides whose value is kept when several
                        // supply the same name.
                        if(printWell) {
                        
	                        for(Pair<Analysis,AnalysisData> curAnalysisEntry : analyses) {
	                            
	                            // Assumption: RDML ID is unique to Analysis-Data Key!
	
	                            // Collect all analysis data that is linked to the 
	                            // current well/target-combination in RDML 
	
		                        // Collect all RDML-keys for the current target
		                        AnalysisData curAnalysisData = curAnalysisEntry.b();
	
	                            // Only leaf keys that apply to RDML and belong to the current
	                            // target are gathered; analyses without such keys add nothing to
	                            // this element.
	                            List<AnalysisData.Key> curRDMLKeys = new LinkedList<AnalysisData.Key>();

	                            addRelevantKeys(curRDMLKeys, curAnalysisData.keys(), curTargetEntry.getKey());
	
	                            // Check if there is any data to print on writable target
	                            if (curRDMLKeys.size() > 0) {
	
	                                // Write all analysis data for current well/target combination
	                                if (curAnalysisData.hasDataForWell(curWellIdx)) {
	
	                                    // Every relevant key is read for this well; the value type
	                                    // decides whether one number tag or a series of point
	                                    // elements is written.
	                                    for (AnalysisData.Key curKey : curRDMLKeys) {
	
	                                        // Read RDML data for the current well/target combination
	                                        AnalysisData.Value curValue = curAnalysisData.get(curWellIdx, curKey);
	                                        	                                        
	                                        // Depending on type, print RDML tag to file.
	                                        switch (curValue.getType()) {
	                                            // A number key is expected to map to a single RDML
	                                            // name, and only the first entry of the returned
	                                            // array is used.
	                                            case NUMBER:

	                                                // Get RDML ID from key (there should be only one, but
	                                                // it is implemented as an array...)
	                                                String curKeyString = curKey.forFormat(RDMLFile.rdml())[0];

                                                    // The analysis is recorded as a provider even when
                                                    // its value is not written, so the final report
                                                    // lists every analysis that had this element.
                                                    if (!numberDataKeysWritten.containsKey(curKeyString)) {
                                                        numberDataKeysWritten.put(curKeyString, new HashSet<Analysis>());
                                                    }
                                                    numberDataKeysWritten.get(curKeyString).add(curAnalysisEntry.a());
                                                    // A null number still marks the name as written, so
                                                    // a later analysis will not supply it for this
                                                    // element either.
                                                    if(!numberNamesWritten.contains(curKeyString)) {
	                                                    numberNamesWritten.add(curKeyString);
		                                                if (curValue.asNumber() != null)
		                                                	out.write(dtag(curKeyString, curValue.asNumber().doubleValue()));
	                                                } else {
	                                                	System.out.println("The number element <" + curKeyString + "> is specified in multiple analyses!");
	                                                }
	                                                break;

	                                            // A curve key yields the point element name at index
	                                            // 0 and the x and y child names at indexes 1 and 2.
	                                            case CURVE:

	                                                // Get RDML IDs from key (there should be only three)
	                                                String[] curKeyStrings = curKey.forFormat(RDMLFile.rdml());

                                                    // Providers are tracked by the point element name,
                                                    // mirroring the number case above.
                                                    if (!curveDataKeysWritten.containsKey(curKeyStrings[0])) {
                                                        curveDataKeysWritten.put(curKeyStrings[0], new HashSet<Analysis>());
                                                    }
                                                    curveDataKeysWritten.get(curKeyStrings[0]).add(curAnalysisEntry.a());
	                                                // As with numbers, only the first analysis providing
	                                                // this curve name writes its points for the current
	                                                // element.
	                                                if(!curveNamesWritten.contains(curKeyStrings[0])) {
	                                                	curveNamesWritten.add(curKeyStrings[0]);
		                                                // Each point becomes one element holding its x and y
		                                                // values.
		                                                if (curValue.asCurve() != null)
		                                                for (Vec curVec : curValue.asCurve()) {
	
		                                                    // For an NVec the raw vector is written instead of
		                                                    // the vector itself; otherwise the vector's x and y
		                                                    // are written as they are.
		                                                    if (curVec instanceof NVec) {
	
		                                                        NVec curNVec = (NVec) curVec;
		                                                        curVec = curNVec.raw();
	
		                                                        // Write the x and y tags of the point
		                                                        out.write(tag(curKeyStrings[0]));
		                                                        out.write(dtag(curKeyStrings[1], curVec.x()));
		                                                        out.write(dtag(curKeyStrings[2], curVec.y()));
		                                                        out.write(cltag(curKeyStrings[0]));
	
		                                                    } else {
	
		                                                        // Write the x and y tags of the point
		                                                        out.write(tag(curKeyStrings[0]));
		                                                        out.write(dtag(curKeyStrings[1], curVec.x()));
		                                                        out.write(dtag(curKeyStrings[2], curVec.y()));
		                                                        out.write(cltag(curKeyStrings[0]));
		                                                    }
		                                                }
	                                                } else {
	                                                	System.out.println("The curve element <" + curKeyStrings[0] + "> is specified in multiple analyses!");
	                                                }
	
	                                            // Values of any other type are skipped silently.
	                                            default:
	                                                // Nothing todo -> Unsupported format
	                                        }
	                                    }
	                                } else {
	                                    // Print hint if no data available for current well/target combination
	                                    out.write(stag("excl", "Excluded by user")); // To.Do: write reason
	
	                                    // An analysis that has RDML keys for this target but no
	                                    // data for the well writes an exclusion marker and ends
	                                    // the loop over analyses, so later analyses are not
	                                    // consulted for this element.
	                                    break;
	                                }
	                            }
	                        }
                        } else {
                        	// Wells that belong to another profile still get a data element for
                        	// each target, carrying only this exclusion note.
                        	out.write(stag("excl", "No data for this thermal profile."));
                        }
                        // The data element is closed whether data, an exclusion or nothing was
                        // written inside it.
                        out.write(cltag("data"));
                    }

                    // Close react element
                    out.write(cltag("react"));
                }

                // Close run element
                out.write(cltag("run"));
            }          
            
            // Close experiment element
            out.write(cltag("experiment"));

            // Close RDML
            out.write(cltag("rdml"));
            
            // A report line is built for each RDML name that more than one analysis supplied,
            // curves first and then numbers. The angle brackets are written as HTML entities so
            // that the dialog's HTML label shows them as text.
            String multiplyExportedRDMLMessage = "";
            for (Map.Entry<String, Set<Analysis>> curEntry : curveDataKeysWritten.entrySet()) {

                // For example, two analyses both supplying one curve name give one line listing
                // both analysis names separated by " , " and ending in a line break.
                if (curEntry.getValue().size() > 1) {
                    multiplyExportedRDMLMessage += "The following analyses provide the "
                            + "&lt;" + curEntry.getKey() + "&gt; element : ";

                    int curObjNum = 0;
                    for (Analysis curAnalysis : curEntry.getValue()) {

                        if (curObjNum > 0) {
                            multiplyExportedRDMLMessage += " , ";
                        }
                        multiplyExportedRDMLMessage += curAnalysis.name().get();
                        curObjNum += 1;
                    }
                    multiplyExportedRDMLMessage += "<br>";
                }
            }
            
            for (Map.Entry<String, Set<Analysis>> curEntry : numberDataKeysWritten.entrySet()) {

                if (curEntry.getValue().size() > 1) {
                    multiplyExportedRDMLMessage += "The following analyses provide the "
                            + "&lt;" + curEntry.getKey() + "&gt; element : ";

                    int curObjNum = 0;
                    for (Analysis curAnalysis : curEntry.getValue()) {

                        if (curObjNum > 0) {
                            multiplyExportedRDMLMessage += " , ";
                        }
                        multiplyExportedRDMLMessage += curAnalysis.name().get();
                        curObjNum += 1;
                    }
                    multiplyExportedRDMLMessage += "<br>";
                }
            }
            
            // Message that informs the user about Multiply Exported RDML
            if(!multiplyExportedRDMLMessage.isEmpty()) {
	            // The message is HTML so that the line breaks render in the dialog.
	            final String msgFinal = "<html>"
	            		+ "Your file contains several analyses that provide the same RDML data.<br>"
	            		+ "Only data from the first analysis was exported.<br>"
	            		+ multiplyExportedRDMLMessage
	            		+ "</html>";
	            // The dialog is queued on the Swing event thread and shown later, so save finishes
	            // and closes the file without waiting for the user.
	            SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
                        JOptionPane.showMessageDialog(null, msgFinal);
                        }
	            	});
            }
            
            
        } finally {
            // The writer buffers encoded characters, so it must be flushed before the ZIP entry is
            // closed. This also runs when an exception is thrown, leaving a closed archive with
            // partial content.
            out.flush();
            outZip.closeEntry();
            outZip.close();
        }
    }
    
    /**
     * Writes one thermal-cycling block with consecutive 1-based step numbers across all phases. A
     * cycling phase writes one step per stage and then a loop step that jumps back to its first
     * stage. A hold phase writes one step, and a melt phase writes two. For example, a hold, then
     * cycling with two stages and 40 cycles, then a melt gives: step 1 hold, steps 2 and 3 stages,
     * step 4 goto 2 repeat 40, steps 5 and 6 melt.
     */
    private static void writeThermalCyclingConditions(OutputStreamWriter out, Profile profile, String id) throws IOException {
        
        out.write(tag("thermalCyclingConditions", "id", id));

        // curStep carries on across phases, so a loop target is an absolute step number within
        // this block.
        int curStep = 1;
        for (Phase curPhase : (CList<Phase>) profile.phases().get()) {

            // Any phase type other than the three handled below throws, which aborts the whole
            // save.
            if (curPhase instanceof CyclingPhase) {

                CyclingPhase curCyclingPhase = (CyclingPhase) curPhase;
                int cyclingStepStart = curStep;
                // The acquisition stage is a 0-based index into the cycle stages, compared against
                // curStageIdx below.
                int acquisitionStage = curCyclingPhase.acquisitionStage().get().intValue();

                int curStageIdx = 0;
                for (ThermalStage curStage : (CList<ThermalStage>) curCyclingPhase.cycleThermalStages().get()) {

                    out.write(tag("step"));
                    out.write(itag("nr", curStep));

                    out.write(tag("temperature"));
                    out.write(dtag("temperature", curStage.temperature().get()));
                    out.write(itag("duration", curStage.hold().get().intValue()));
                    
                    // Only the acquisition stage is marked for real-time measurement; a cycle with
                    // no matching index gets no measure tag.
                    if(curStageIdx == acquisitionStage) {
                   
                        // Write acquisition temperature with "measure" tag
                        out.write(stag("measure", "real time"));
                    }
                    
                    out.write(cltag("temperature"));

                    out.write(cltag("step"));

                    ++curStep;
                    ++curStageIdx;
                }

                // The loop gets its own step number, one past the last stage of the cycle.
                out.write(tag("step"));
                out.write(itag("nr", curStep));

                out.write(tag("loop"));
                out.write(tag("goto"));
                out.write(Integer.toString(cyclingStepStart));
                out.write(cltag("goto"));

                out.write(tag("repeat"));
                // The repeat count is taken as it is from the phase's cycle count.
                out.write(Integer.toString(curCyclingPhase.cycleCount().get()));
                out.write(cltag("repeat"));
                out.write(cltag("loop"));

                out.write(cltag("step"));

                ++curStep;

            } else if (curPhase instanceof HoldPhase) {

                // A hold phase becomes a single step with its stage's temperature, duration and
                // ramp rate.
                HoldPhase curHoldPhase = (HoldPhase) curPhase;
                ThermalStage curStage = curHoldPhase.holdStage().get();

                out.write(tag("step"));
                out.write(itag("nr", curStep));

                out.write(tag("temperature"));
                out.write(dtag("temperature", curStage.temperature().get()));
                out.write(itag("duration", curStage.hold().get().intValue()));
                // Question: Is it an issue that 'gradient' is lost?!
                out.write(dtag("ramp", curStage.rate().get()));
                out.write(cltag("temperature"));

                out.write(cltag("step"));

                ++curStep;

            } else if (curPhase instanceof MeltPhase) {

                // The initial melt stage is written as a plain step with a ramp; the final stage
                // carries the melt-curve measure marker.
                MeltPhase curMeltPhase = (MeltPhase) curPhase;

                ThermalStage curStage = curMeltPhase.initialStage().get();

                out.write(tag("step"));
                out.write(itag("nr", curStep));

                out.write(tag("temperature"));
                out.write(dtag("temperature", curStage.temperature().get()));
                out.write(itag("duration", curStage.hold().get().intValue()));
                out.write(dtag("ramp", curStage.rate().get()));
                out.write(cltag("temperature"));

                out.write(cltag("step"));

                ++curStep;

                // curStage is reused for the final stage, which gets the next step number.
                curStage = curMeltPhase.finalStage().get();

                out.write(tag("step"));
                out.write(itag("nr", curStep));

                out.write(tag("temperature"));
                out.write(dtag("temperature", curStage.temperature().get()));
                out.write(itag("duration", curStage.hold().get().intValue()));
                // The final step's measure marker differs from the real-time one used in cycling
                // phases, and no ramp is written for it.
                out.write(stag("measure", "meltcurve"));
                out.write(cltag("temperature"));

                out.write(cltag("step"));

                ++curStep;

            } else {
                // The unsupported phase's class name is put in the message, matching the problem
                // text from assesRDMLCompatibility.
                throw new IOException("Cannot convert phase " + curPhase.getClass().getSimpleName() + " to RDML");
            }
        }
        out.write(cltag("thermalCyclingConditions"));
    }
    
    /**
     * Appends to usefulKeys the leaf keys that apply to RDML and belong to targetFilter,
     * descending into sub-keys recursively. A parent key must itself apply and match the target
     * before its sub-keys are visited, and a parent that has sub-keys is never added itself.
     */
    private static void addRelevantKeys(final List<AnalysisData.Key> usefulKeys, final Collection<AnalysisData.Key> curKeyCollection, final PCRTarget targetFilter) {
        
        // Get RDML-compatible link that corresponds to current target
        for (AnalysisData.Key curKey : curKeyCollection) {

            // Both conditions apply at every level of the recursion, so a matching parent
            // contributes only those sub-keys that also match.
            if (curKey.formatApplicable(RDMLFile.rdml()) && targetFilter.equals(((AnalysisData.Key) curKey).Target())) {

                // An empty sub-key list marks a leaf, whose value can be read directly for a well.
                List<AnalysisData.Key> curSubKeys = ((AnalysisData.Key) curKey).subKeys();
                
                // To-Do: Check if nested targets will ever be used without mapping to standard tag! 
                if (curSubKeys.isEmpty()) {

                    // Order follows the key collection's iteration order, which sets the order the
                    // values are written in.
                    usefulKeys.add(curKey);

                } else {

                    // Recursion...
                    addRelevantKeys(usefulKeys, curSubKeys, targetFilter);
                }
            }
        }
    }
    
    /**
     * Reports whether a key, or any key below it at any depth, applies to RDML. Unlike
     * addRelevantKeys, a parent that does not apply can still return true through its sub-keys,
     * and the target is not checked.
     */
    private static boolean hasRDMLData(final AnalysisData.Key curKey) {
        
        
        // A key that applies returns at once, without visiting its sub-keys.
        if(curKey.formatApplicable(RDMLFile.rdml())) {
            return true;
        }
        
        List<AnalysisData.Key> curSubKeys = curKey.subKeys();        
        // A key that does not apply and has no sub-keys yields false.
        if(curSubKeys.size() > 0) {
            
            boolean hasSubData = false;
            for(AnalysisData.Key 
                    curSubKey : curSubKeys) {
                
                // Uses a non-short-circuit OR, so every sub-key is visited even after one returns
                // true.
                hasSubData |= hasRDMLData(curSubKey);
            }
            
            return hasSubData;
        }
        
        return false;
    }
    
    /**
     * Keeps only analyses that provide analysis data, are up to date (or are skipped because they
     * need configuration), and whose exportable data contain at least one RDML key. The result is
     * sorted by ascending RDML priority of that data.
     */
    private static List<Pair<Analysis,AnalysisData>> getAnalysesWithRDMLData(final List<Analysis> analyses) throws IOException {
        
        // Collect data from all suitable analyses
        List<Pair<Analysis,AnalysisData>> rdmlReadyAnalyses = new LinkedList<Pair<Analysis,AnalysisData>>();
        
        // To-Do: Exception handling for empty data etc. (print hint to user when saving RDML)
        for(Analysis curAnalysis : analyses) {
            
            // Analyses that do not provide analysis data are ignored without error.
            if(curAnalysis instanceof HasAnalysisData) {
              
            	// Check if analyses are in an acceptable state
            	if(!AnalysisState.UP_TO_DATE.equals(curAnalysis.state().get())){
                
                    // Error, processing, waiting and unknown states abort the whole export with an
                    // IOException naming the analysis.
                    switch (curAnalysis.state().get()) {
                        case ERROR:

                            throw new IOException("Cannot export data for analysis "
                                + curAnalysis.name().get() + " because it has errors.");

                        case PROCESSING:

                            throw new IOException("Cannot export data for analysis "
                                + curAnalysis.name().get() + " because it has not finished analysing.");

                        case WAITING_FOR_DATA:

                            throw new IOException("Cannot export data for analysis "
                                + curAnalysis.name().get() + " because it is still"
                                + " waiting for data from the instrument.");
                        
                        case UP_TO_DATE:
                            // Skipped
                            continue;
                            
                        // Analyses that need configuration are left out of the export without an
                        // error.
                        case NEEDS_CONFIGURATION:
                            // Analyses that still need configuration are skipped
                            continue;
                        
                        default:
                            
                            // Unknown state
                            throw new IOException("Cannot export data for analysis "
                                + curAnalysis.name().get() + " for unknown reasons.");
                    }
                }
                
                // getExportableData is called once and the same object is stored in the pair, so
                // later reads during writing use this instance.
                boolean hasRelevantData = false;
                AnalysisData curAnalysisData = ((HasAnalysisData) curAnalysis).getExportableData();
                for(AnalysisData.Key curKey : curAnalysisData.keys()) {
   
                    hasRelevantData |= hasRDMLData(curKey);
                }
                
                // Analyses whose keys have no RDML relevance at any depth are dropped.
                if(hasRelevantData) {
                    rdmlReadyAnalyses.add(new Pair<Analysis,AnalysisData>(curAnalysis, curAnalysisData));
                }
            }
        }
        
        // Sort the analyses according to their priority 
        Collections.sort(rdmlReadyAnalyses, new Comparator<Pair<Analysis, AnalysisData>>() {
            @Override
            public int compare(final Pair<Analysis, AnalysisData> o1, final Pair<Analysis, AnalysisData> o2) {
                
                // Collections.sort is stable, so analyses with equal priority keep the order of
                // the project's analysis list.
                return Integer.compare(o1.b().priority(RDMLFile.rdml()), o2.b().priority(RDMLFile.rdml()));
            }
        });

        return rdmlReadyAnalyses;
    }

    @Override
    public FileType getFileType() {
        // The same file type object is passed to the analysis keys to test applicability and to
        // look up priorities.
        return RDMLFile.rdml();
    }

    @Override
    public int priority() {
        return 200;
    }
}

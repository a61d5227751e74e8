/*
 * Writes a SampleData as RDML XML into a single zip entry named "rdml_data.xml".
 * makeRDMLCompliantSamples groups wells by sample and then by their target-assignment map, and
 * gives each distinct map an exported sample id. save uses that grouping to write sample elements
 * and the reactions that point at them. assesRDMLCompatibility uses the same grouping to report,
 * as problems before export, how the data will be reshaped. The XML is built from strings by the
 * inherited Tags helpers in a fixed order: dates, dyes, samples, targets, then the experiment and
 * run with its reactions; well notes go into the experiment description.
 */
package com.norratro.pcr.rdml;

import com.norratro.pattern.Layout;
import com.norratro.pcr.PCR;
import com.norratro.pcr.dye.Dye;
import com.norratro.pcr.wells.PCRTarget;
import com.norratro.pcr.wells.Sample;
import com.norratro.pcr.wells.SampleData;
import com.norratro.pcr.wells.TAControl;
import com.norratro.pcr.wells.TargetType;
import com.norratro.pcr.wells.Well;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.tornetro.collection.CList;
import org.tornetro.io.filetypes.FileSaver;
import org.tornetro.io.filetypes.FileType;
import org.tornetro.problem.Problem;
import org.tornetro.problem.impl.ProblemDefault;
import org.tornetro.reference.Reference;

/**
 * Exporter for {@link SampleData} in RDML format.
 */
public class RDMLSampleDataSaver extends Tags
        implements FileSaver<SampleData> {

    /**
     * Read only in save, where its value is cast to Layout to turn a well's list index into a
     * position name for the well-note headings.
     */
    private final Reference<Layout> layoutRef;

    /**
     * @param layoutRef References the Layout
     */
    public RDMLSampleDataSaver(Reference<Layout> layoutRef) {
        super();

        this.layoutRef = layoutRef;
    }

    @Override
    public boolean isExporter() {
        return true;
    }

    /**
     * Comparator for converting a list of wells and samples into ordered data
     * so that it's easier to check compatibility
     */
    private static final Comparator<Map<PCRTarget, TAControl>> targetsComparator =
            new Comparator<Map<PCRTarget, TAControl>>() {
                @Override
                public int compare(Map<PCRTarget, TAControl> o1, Map<PCRTarget, TAControl> o2) {
                    // Smaller maps sort first, so a sample's one-target maps come before its
                    // multi-target maps. For example, {A} against {A, B} returns -1 on size alone.
                    if (o1.size() < o2.size()) {
                        return -1;
                    } else if (o1.size() > o2.size()) {
                        return 1;
                    } else {
                        // Equal-sized maps are compared pair by pair in each map's own iteration
                        // order, key first and then value, so the result depends on how both maps
                        // iterate.
                        Iterator<Map.Entry<PCRTarget, TAControl>> it1 = o1.entrySet()
                                .iterator();
                        Iterator<Map.Entry<PCRTarget, TAControl>> it2 = o2.entrySet()
                                .iterator();
                        while (it1.hasNext()) {
                            // i can safely ignore it2.hasNext since maps are
                            // of same size

                            Map.Entry<PCRTarget, TAControl> e1 = it1.next();
                            Map.Entry<PCRTarget, TAControl> e2 = it2.next();

                            int result = (e1.getKey()).compareTo(e2.getKey());
                            if (result != 0) {
                                return result;
                            }

                            result = (e1.getValue()).compareTo(e2.getValue());
                            if (result != 0) {
                                return result;
                            }
                        }

                        // Every pair matched, so a TreeMap using this comparator treats the two
                        // maps as one key, and a later put replaces the stored name.
                        return 0;
                    }
                }
            };

    /**
     * Converts a list of wells and samples to a format which is compliant with
     * the RDML format
     * 
     * @param samples the list of samples
     * @param wells the list of wells (used for renaming and target assignments)
     * @return the set rdml compliant samples
     */
    protected static Map<Sample, NavigableMap<Map<PCRTarget, TAControl>, String>> makeRDMLCompliantSamples(
            List<Sample> samples, List<Well> wells) {
        // Keyed by the well's sample, which may be null in a HashMap; each value maps a distinct
        // target-assignment map to the id that sample will be exported under.
        Map<Sample, NavigableMap<Map<PCRTarget, TAControl>, String>> processedSamples = new HashMap<>();

        // get all the distinct combinations of samples and TA (ordered by size
        // to make check compatibility easier)
        // at the same time rename samples that will be exported as one but are
        // actually spearate (e.g. TA details are different)
        for (Well well : wells) {
            // The sample can be null, which the name choice below handles as "No sample".
            Sample sample = well.sample().get();
            if (!processedSamples.containsKey(sample)) {
                processedSamples.put(sample,
                        new TreeMap<Map<PCRTarget, TAControl>, String>(targetsComparator));
            }

            // Wells with the same sample and an equal targets map land on one entry, so their put
            // only rewrites the same name.
            processedSamples.get(sample)
                    .put(well.targets()
                            .get(), (sample == null) ? "No sample" : sample.name().get());
        }

        // finish rename samples
        for (Map.Entry<Sample, NavigableMap<Map<PCRTarget, TAControl>, String>> sample : processedSamples.entrySet()) {

            // Only a sample with two or more distinct target maps is renamed. For example, "S1"
            // with maps {A} and {A, B} becomes "S1 1" and "S1 2" in comparator order, while a
            // sample with one map keeps its plain name.
            if (sample.getValue()
                    .size() > 1) {
                int counter = 1;
                for (Map.Entry<Map<PCRTarget, TAControl>, String> entry : sample.getValue()
                        .entrySet()) {
                    entry.setValue(entry.getValue() + " " + counter);
                    counter++;
                }
            }

        }
        return processedSamples;
    }

    /**
     * Builds the same grouping that save exports and returns notices about it, without writing
     * anything; an empty list means no notices.
     */
    public static List<Problem> assesRDMLCompatibility(SampleData sampleData) {
        List<Problem> problems = new LinkedList<Problem>();

        List<Well> wells = sampleData.wells().get();
        Map<Sample, NavigableMap<Map<PCRTarget, TAControl>, String>> processedSamples = makeRDMLCompliantSamples(
                sampleData.samples().get(), wells);

        // Keeps the annotation notice to a single entry and stops the per-map scan once it has
        // been found.
        boolean needsSampleAnnotations = false;
        // check to see if
        // > 1 displayed sample is actually the same sample
        // TA annotations would need to be stored in sample annotations
        // well notes would be used to describe the experiment

        // 1. full sample description
        outerloop: //
        for (Map.Entry<Sample, NavigableMap<Map<PCRTarget, TAControl>, String>> processedSample : processedSamples.entrySet()) {
            // One INFO per sample that will be split, naming how many samples it becomes.
            if (processedSample.getValue()
                    .size() > 1) {
                problems.add(new ProblemDefault("Sample \""
                        + ((processedSample.getKey() == null)
                                ? "No sample"
                                : processedSample.getKey()
                                        .name()
                                        .get())
                        + "\" will be exported as "
                        + processedSample.getValue()
                                .size()
                        + " distinct samples.", "Sample export", Problem.ProblemSeverity.INFO));

            }

            // The annotation notice fires only for a map holding more than one target with at
            // least one non-UNKNOWN assignment. Once found, continue outerloop skips this sample's
            // remaining maps, and later samples still get their split notices.
            if (!needsSampleAnnotations) {
                for (Map<PCRTarget, TAControl> targetData : processedSample.getValue()
                        .keySet()) {
                    if (targetData.size() > 1) {
                        for (TAControl target : targetData.values()) {
                            // unknowns don't need annotations
                            if (!TargetType.UNKNOWN.equals(target.type()
                                    .get())) {
                                needsSampleAnnotations = true;
                                // Inserted at the front so it comes before the split notices.
                                problems.add(0, new ProblemDefault(
                                        "Target assignment details will be stored in sample annotations.",
                                        "Sample export", Problem.ProblemSeverity.INFO));
                                continue outerloop;
                            }
                        }
                    }
                }
            }
        }

        // 2. full well description (well notes)
        // check if we have notes in the well data
        for (Well well : wells) {
            // The first well with a non-empty note adds one WARNING and stops the scan. Because it
            // is inserted at index 0 after the annotation notice, it ends up first in the list.
            String notes = well.note().get();
            if (notes != null && !notes.isEmpty()) {
                // if yes, notify the user we will output the notes in the
                // experiment description
                problems.add(0,
                        new ProblemDefault(
                                "Well notes will be appended to the experiment description. For full RDML compatibility, please use sample notes instead.",
                                "Sample export", Problem.ProblemSeverity.WARNING));
                break;
            }
        }

        return problems;
    }

    private static void writeAnnotations(OutputStreamWriter out,
            final Map<PCRTarget, TAControl> sampleData) throws IOException {

        // One annotation element per target, in the map's iteration order. The property comes from
        // the target and the value is the encoded assignment.
        for (Map.Entry<PCRTarget, TAControl> data : sampleData.entrySet()) {
            out.write(tag("annotation"));

            out.write(stag("property", RDMLFile.assignmentProperty(data.getKey())));
            out.write(stag("value", RDMLFile.encodeTargetAssignment(data.getValue())));

            out.write(cltag("annotation"));
        }
    }

    protected final static void writeSamples(OutputStreamWriter out, Sample sample,
            final NavigableMap<Map<PCRTarget, TAControl>, String> processedSample)
                    throws IOException {

        // Writes one sample element per distinct target map, using as its id the name assigned by
        // makeRDMLCompliantSamples.
        for (Map.Entry<Map<PCRTarget, TAControl>, String> entry : processedSample.entrySet()) {
            writeSample(out, sample, entry.getValue(), entry.getKey());
        }

    }

    /**
     * The child order is description, annotations, type, then the optional quantity.
     */
    private final static void writeSample(OutputStreamWriter out, Sample sample, String id,
            final Map<PCRTarget, TAControl> sampleData) throws IOException {
        // open sample and write id
        out.write(tag("sample", "id", id));

        // write sample description (notes) or placeholder
        String notes = (sample == null)
                ? "The user did not assign a sample"
                : sample.note()
                        .get();
        // A description element is always written, left empty when the sample has no note; a null
        // sample gets a fixed placeholder text instead.
        if (notes != null && !notes.isEmpty()) {
            out.write(stag("description", notes));
        } else {
            out.write(stag("description", ""));
        }

        // collect the standard targets, used for the quantity below
        TreeMap<PCRTarget, TAControl> standards = new TreeMap<PCRTarget, TAControl>();
        // Only STANDARD assignments are kept, sorted by target, to decide on a quantity below.
        for (Map.Entry<PCRTarget, TAControl> entry : sampleData.entrySet()) {
            if (TargetType.STANDARD.equals(entry.getValue()
                    .type()
                    .get())) {
                standards.put(entry.getKey(), entry.getValue());
            }
        }

        // write annotations (that is, TA of this sample)
        writeAnnotations(out, sampleData);

        // writer type
        out.write(stag("type", "unkn"));

        // quantity is only written when there is exactly one standard target
        Double quantity = null;
        // With two or more standard targets, no quantity is chosen, so none is written.
        if (standards.size() == 1) {
            quantity = standards.firstEntry()
                    .getValue()
                    .quantity()
                    .get();
        }

        // Also skipped when the single standard has a null quantity. dtag prints the value through
        // Java's double formatting, so 0.0001 appears as 1.0E-4.
        if (quantity != null) {
            out.write(tag("quantity"));
            out.write(dtag("value", quantity));
            out.write(stag("unit", "other"));
            out.write(cltag("quantity"));
        }

        out.write(cltag("sample"));
    }

    @Override
    public void save(SampleData sampleData, File file, Map<String, String> options)
            throws IOException {
        // The options map is ignored.
        save(sampleData, file);
    }

    @Override
    public void save(SampleData sampleData, File file) throws IOException {
        String expDescription = "";

        // The output file is a zip archive holding one XML entry.
        ZipOutputStream zipStream = new ZipOutputStream(new BufferedOutputStream(
                new FileOutputStream(file)));
        zipStream.putNextEntry(new ZipEntry("rdml_data.xml"));

        // The writer sits on top of the zip stream, so it must be flushed before the entry is
        // closed, as the finally block does.
        OutputStreamWriter out = new OutputStreamWriter(zipStream, StandardCharsets.UTF_8);
        try {
            out.write("<rdml xmlns:rdml=\"http://www.rdml.org\" version=\"1.2\" xmlns=\"http://www.rdml.org\">\n");

            // writing date
            DateTime date = new DateTime();
            DateTimeFormatter fmtDate = DateTimeFormat.forPattern("YYYY-MM-dd");
            DateTimeFormatter fmtTime = DateTimeFormat.forPattern("HH:mm:ss");
            // dateMade and dateUpdated both get the current local time as date, "T", then time,
            // with no zone.
            out.write(stag("dateMade", fmtDate.print(date) + "T" + fmtTime.print(date)));
            out.write(stag("dateUpdated", fmtDate.print(date) + "T" + fmtTime.print(date)));

            // writing dyes
            for (Dye curDye : sampleData.dyes()
                    .get()) {
                // Each dye becomes a self-closing element carrying only its name as id.
                out.write(cltag("dye", "id", curDye.name()
                        .get()));
            }

            List<Well> wells = sampleData.wells()
                    .get();
            List<Sample> samples = sampleData.samples()
                    .get();

            // well notes
            int counter = 0;
            // counter is the well's index in the list, passed with the well count to the layout to
            // name the position.
            for (Well well : wells) {
                String notes = well.note()
                        .get();
                if (notes != null && !notes.isEmpty()) {
                    // A blank line separates consecutive notes, giving for example "==== Well note
                    // for well <pos> ====\nfirst\n\n==== Well note for well <pos> ====\nsecond".
                    expDescription += (expDescription.length() == 0)
                            ? ""
                            : "\n\n";

                    expDescription += "==== Well note for well "
                            + ((Layout) layoutRef.value()
                                    .get()).position(counter, wells.size())
                                            .name()
                            + " ====\n";
                    expDescription += notes;
                }
                counter++;
            }

            // writing samples and reactions
            Map<Sample, NavigableMap<Map<PCRTarget, TAControl>, String>> processedSamples = makeRDMLCompliantSamples(
                    samples, wells);

            // Samples come out in HashMap order, not in well order.
            for (Map.Entry<Sample, NavigableMap<Map<PCRTarget, TAControl>, String>> entry : processedSamples.entrySet()) {
                writeSamples(out, entry.getKey(), entry.getValue());
            }

            // writing targets data, ID == NAME
            for (PCRTarget curTarget : sampleData.targets()
                    .get()) {
                out.write(tag("target", "id", curTarget.name()
                        .get()));
                // The target's reference flag picks "ref"; otherwise the type is "toi".
                out.write(stag("type", (curTarget.reference()
                        .get())
                                ? "ref"
                                : "toi"));
                out.write(cltag("dyeId", "id", curTarget.dye()
                        .get()
                        .name()
                        .get()));

                out.write(cltag("target"));
            }

            // experiment header
            out.write(tag("experiment", "id", "SampleData"));
            // Left out when no well has a note.
            if (expDescription != null && !expDescription.isEmpty()) {
                out.write(stag("description", expDescription));
            }

            // run header
            out.write(tag("run", "id", "RN1"));

            out.write(tag("dataCollectionSoftware"));
            // Both name and version come from the application's version string, with the flag
            // choosing the form.
            out.write(stag("name", PCR.userVersionNumberString(true)));
            out.write(stag("version", PCR.userVersionNumberString(false)));
            out.write(cltag("dataCollectionSoftware"));

            // The well count picks the plate format: 16 wells are written as 16 rows by 1 column,
            // 32 wells as 4 rows by 8 columns. Any other count gets no pcrFormat.
            switch (sampleData.wells()
                    .get()
                    .size()) {
                case 16:
                    out.write(tag("pcrFormat"));

                    out.write(itag("rows", 16));
                    out.write(itag("columns", 1));
                    out.write(strtag("rowLabel", "123"));
                    out.write(strtag("columnLabel", "123"));

                    out.write(cltag("pcrFormat"));
                    break;

                case 32:
                    out.write(tag("pcrFormat"));

                    out.write(itag("rows", 4));
                    out.write(itag("columns", 8));
                    out.write(strtag("rowLabel", "ABC"));
                    out.write(strtag("columnLabel", "123"));

                    out.write(cltag("pcrFormat"));
                    break;

                default:
                    // only 16 and 32 well layouts get a pcrFormat
                    break;
            }

            // run-level reactions
            for (int i = 0; i < wells.size(); i++) {
                Well well = wells.get(i);
                // Reaction ids are 1-based list positions, so the first well is "1".
                out.write(tag("react", "id", Integer.toString(i + 1))); // this is the position on the layout

                // write sample info
                Sample sample = well.sample()
                        .get();
                Map<PCRTarget, TAControl> targetsInSample = well.targets()
                        .get();

                System.out.println("get sample: " + sample + " gives "
                        + processedSamples.get(sample));

                // Looks up the exported sample id through the same sample and targets map that
                // makeRDMLCompliantSamples used for this well.
                out.write(cltag("sample", "id", processedSamples.get(sample)
                        .get(targetsInSample)));

                // write target assignment info
                for (Map.Entry<PCRTarget, TAControl> entry : targetsInSample.entrySet()) {
                    out.write(tag("data"));

                    out.write(cltag("tar", "id", entry.getKey()
                            .name()
                            .get()));

                    out.write(cltag("data"));
                }

                out.write(cltag("react"));
            }

            // get back into experiment mode after all the reactions of a run
            // are done
            out.write(cltag("run"));

            // finalise the experiment
            out.write(cltag("experiment"));
            out.write(cltag("rdml"));
        } finally {
            // Runs even if writing fails: the writer is flushed first, then the entry and the
            // archive are closed.
            out.flush();
            zipStream.closeEntry();
            zipStream.close();
        }
    }

    @Override
    public FileType getFileType() {
        return RDMLFile.rdml();
    }

    @Override
    public int priority() {
        return 150;
    }

}

/*
 * Loads well-to-sample assignments from a delimited text file into a new SampleDataDefault that
 * has as many wells as the currently referenced data. load reads every row through
 * SampleOnlyReader, looks at the header row to decide which layout the file has (one column, two
 * columns with or without headers, many columns, or the full layout with per-dye target columns),
 * and passes the rows to the matching process method. Those methods share the two color counters
 * and build results through setSample and setTarget. Those create a sample, target or control the
 * first time its name is seen and attach it to a well whose index getWellIndex finds through the
 * layout. parseCSV, readCSVline and isEmpty are static helpers that use no instance state.
 */
package com.norratro.pcr.view.wells;

import com.norratro.pattern.Layout;
import com.norratro.pcr.PCR;
import com.norratro.pcr.dye.Dye;
import com.norratro.pcr.wells.CqAndTmTAControl;
import com.norratro.pcr.wells.PCRTarget;
import com.norratro.pcr.wells.Sample;
import com.norratro.pcr.wells.SampleDataDefault;
import com.norratro.pcr.wells.TAControl;
import com.norratro.pcr.wells.TargetAssignment;
import com.norratro.pcr.wells.TargetType;
import com.norratro.pcr.wells.Well;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.JOptionPane;

import org.tornetro.collection.CList;
import org.tornetro.io.filetypes.FileLoader;
import org.tornetro.io.filetypes.FileType;
import org.tornetro.io.filetypes.impl.FileTypes;
import org.tornetro.properties.Prop;
import org.tornetro.reference.Reference;
import org.tornetro.ui.impl.ColorPaletteChooser;
import org.tornetro.util.NoInstanceAvailableException;
import org.tornetro.util.Source;

/**
 * Serves both as a Source, whose get yields only an empty list, and as the CSV FileLoader whose
 * load does the real work.
 */
public class SampleReader implements Source<List<Sample>>, FileLoader<SampleDataDefault>
{
    // Flag passed on to the CSV list reader
    static final private boolean useSuperCSV = true;
    
    /**
     * Separator supplier; load falls back to a comma when this reference itself is null.
     */
    private final Prop<Character> selectedSeparatorCharacter;
    /**
     * Read only in load, for the current well count; the loaded data goes into a new object, never
     * into this one.
     */
    private final Reference<? extends SampleDataDefault> sampleData;
    /**
     * Layout whose position names getWellIndex compares against the well names in the file.
     */
    private final Reference<Layout> layoutReference;
    /**
     * Known dyes; load matches full-format header cells against their names, and setTarget picks a
     * target's dye from them.
     */
    private final Prop<CList<Dye>> availableDyes;
    
    @Override
    public int priority() 
    {
        return 100;
    }
    
    /**
     * 
     * @param data the string of CSV text to read
     * @param separator the separator character to use
     * @return list of list of string values
     */
    public static final List<List<String>> parseCSV(String data, char separator)
    {
    		// The StringReader is closed by try-with-resources, and the checked IOException is
    		// rethrown as an unchecked IllegalArgumentException, so callers need no checked
    		// handling.
    		try (Reader r = new StringReader(data))
    		{
    			return SampleOnlyReader.readWithCsvListReader(r, separator, useSuperCSV);
    		}
    		catch (IOException e)
    		{
    			// Incredibly unlikely to occur
    			throw new IllegalArgumentException(e);
    		}
    }
    
    /**
     * Reads a single line of data, split on the given separator character.
     * 
     * Assumes inverted commas are used to quote entries. If used within entries,
     * then the inverted commas must be duplicated.
     * e.g, ME,"Evil ""commas1"", boo"
     * @param s the line to read
     * @param separator the separator character to use
     * @return the entries of the line, or null if a quotation is left open
     */
    public static final List<String> readCSVline(String s, char separator)
    {
        // While true, separators are kept as text instead of ending the field.
        boolean inQuotation = false;
        // Set when a closing quote has already added its field, so the following separator or the
        // end of the line must not add it a second time.
        boolean finishedField = false;
        List<String> outputEntries = new LinkedList<>();
        
        // Special case for empty lines
        if (s.equals(""))
        {
            // An empty line yields one empty entry; returning here also protects the end-of-line
            // check below, which reads the last character.
            outputEntries.add("");
            return outputEntries;
        }
        
        // Each quoted field is of the form "fieldname" where inner " are duplicated (i.e, the " is escaped by a second ")
        // e.g, "Amy" and, "The ""name"" of the field" is "A comma character, "
        String currentField = "";
        
        // The index can advance by two in one pass when an escaped quote pair is consumed.
        for (int i = 0; i < s.length(); i++)
        {
            char ch = s.charAt(i);
            boolean duplicateQuote = false;
            
            if (ch == '"')
            {
                // is this a duplicate quote?
                if (inQuotation && ((i + 1) < (s.length())) && s.charAt(i + 1) == '"')
                {
                    // A quote counts as escaped only inside a quotation and only when the very
                    // next character is also a quote; outside a quotation the line "" opens and
                    // closes at once, giving [""].
                    duplicateQuote = true;
                }
            
                // An escaped pair appends one quote character and skips the second one, e.g.
                // "a""b" becomes the entry a"b.
                if (duplicateQuote)
                {
                    // This is a duplicate quote
                    currentField += '"';
                    
                    // Ensure both this and the second quote are skipped
                    i += 1;
                }
                else
                {
                    // Opening a quotation does not clear currentField, so characters already read
                    // before the quote stay at the front of the entry.
                    inQuotation = !inQuotation;
                    
                    // If we just left quotation, start of next entry
                    if (!inQuotation)
                    {
                        // Finish this entry
                        outputEntries.add(currentField);
                        
                        // Start the next one 
                        currentField = "";
                        // Marks the quoted entry as already stored, so the separator after it only
                        // resets state.
                        finishedField = true;
                    }
                }
            }
            else if (ch == separator)
            {
                // A separator inside quotes is literal text, e.g. "b,c" stays a single entry.
                if (inQuotation)
                {
                    currentField += separator;
                }
                else
                {
                    // Add the entry unless a quoted field already added it
                    if ((!finishedField))
                    {   
                        // Trace a,"b,c",d: the first comma adds a, the quoted part is added when
                        // its quote closes, and the comma after it is skipped here because
                        // finishedField is true.
                        outputEntries.add(currentField);
                    }
                        
                    // Start the next one 
                    finishedField = false;
                    // Both the flag and the buffer are reset for the next field, whether or not
                    // this separator added an entry.
                    currentField = "";                
                }
            } 
            else
            {
                // Add the character to the field
                currentField += ch;
            }
        }
        
        // We reached the end
        if (currentField.equals(""))
        {
            // A separator at the end leaves a trailing empty field
            if (s.charAt(s.length() - 1) == separator)
            {
                // A trailing separator leaves an empty final field, e.g. a, gives [a, ""] and "x",
                // gives [x, ""].
                outputEntries.add("");
            }
        }
        else
        {
            // If we finished a field and it was quoted, we already added it
            if (!finishedField)
            {
                // Adds the last unquoted field, e.g. the d in a,"b,c",d, so that line gives [a,
                // b,c, d].
                outputEntries.add(currentField);
            }
        }
        
        if (inQuotation)
        {
            // An unterminated quotation discards every entry already parsed, e.g. "abc yields
            // null, not a partial list.
            return null;
        }
        else
        {
            return outputEntries;
        }        
    }


    /**
     * Only stores the references; nothing is read from them until load is called.
     */
    public SampleReader(Reference<Layout> layoutReference, Reference<? extends SampleDataDefault> sampleData, Prop<Character> selectedSeparatorCharacter, Prop<CList<Dye>> availableDyes)
    {
        this.sampleData = sampleData;
        this.layoutReference = layoutReference;
        this.selectedSeparatorCharacter = selectedSeparatorCharacter;
        this.availableDyes = availableDyes;
    }
    
    @Override
    public List<Sample> get() throws NoInstanceAvailableException {
        // Always a fresh empty list; it does not reflect anything that load has read.
        return new LinkedList<Sample>();
    }
    

    /**
     * Palette shared by samples and targets; both counters below index it modulo its size, so any
     * number of names wraps around the palette.
     */
    private final List<Color> colors = ColorPaletteChooser.makeDefaultPalette();
        
    // Ensures no clashing in colors
    private int sampleColorIndex = 8;
    /**
     * Sample and target colors have separate counters starting at the same offset; load resets
     * both to 8 so every load assigns colors in the same order.
     */
    private int targetColorIndex = 8;
    
    /**
     * An empty sample name leaves the well without a sample. The first time a name occurs it gets
     * a new Sample with the next palette color, and that Sample is added to the data's sample
     * list. Later occurrences reuse the same object from mapOfSamples, so every well with that
     * name shares one Sample. The map is created anew by each process method.
     */
    private void setSample(int index, String sampleName, Map<String, Sample> mapOfSamples, SampleDataDefault sampleData)
    {
        if (!sampleName.isEmpty())
        {
            if (!mapOfSamples.containsKey(sampleName)) {
                // With the counter at 8, the first new sample takes colors.get(8 % colors.size()),
                // and the counter moves to 9.
                Sample s = new Sample(colors.get(sampleColorIndex++ % colors.size()), sampleName, "");
                mapOfSamples.put(sampleName, s);
                sampleData.samples().get().add(s);
            }
            
            // The index comes from getWellIndex or from row order, and must lie inside the well
            // list or the list lookup fails.
            Well theWell = sampleData.wells().get().get(index);
            theWell.sample().set(mapOfSamples.get(sampleName));
        }
    }
    
    /**
     * Gets or creates the target named in a row, works out a control for it, and stores the pair
     * in the well's target map. NumberFormatException from an unparsable Standard amount is an
     * IllegalArgumentException, and, like the duplicate-name errors below, it propagates out of
     * load.
     */
    private void setTarget(int index, String targetName, String dyeName, String controlType, String amount, String customControl, Map<String, PCRTarget> mapOfPCRTargets, SampleDataDefault sampleData) throws IllegalArgumentException
    {
        // Targets are keyed by name only, so the dye comes from the first row that names the
        // target; later rows with another dye column header keep that first dye.
        if (!mapOfPCRTargets.containsKey(targetName)) {
            Dye aDye = null;
            
            // Exact name comparison with the first match winning; if no dye matches, the target is
            // created with a null dye.
            for (Dye d : availableDyes.get())
            {
                if (d.name().get().equals(dyeName))
                {
                    aDye = d;
                    break;
                }
            }
            
            PCRTarget t = new PCRTarget(aDye, colors.get(targetColorIndex++ % colors.size()), targetName, false);
            mapOfPCRTargets.put(targetName, t);    
            sampleData.targets().get().add(t);
        }
        
        // Stays null when the type cell is not Unknown, Standard or Negative (case-insensitive),
        // and null is then what goes into the well's map.
        TAControl theControl = null;
        
        // A named control is looked up or built from its detailed text; otherwise the plain
        // TargetAssignment factories are used below.
        if (!customControl.isEmpty())
        {
            // Look for matching control
            boolean foundControl = false;
            for (TAControl control : sampleData.controls().get())
            {
                // Only controls that are not custom are matched here, by exact name. Unknown and
                // Negative reuse the found object, while Standard gets a copy with the parsed
                // quantity, so each well can carry its own amount without changing the shared
                // control.
                if (!control.isCustomControl() && control.name().get().equals(customControl))
                {
                    // If we have a standard, we need to set the amount appropriately
                    if ("Unknown".equalsIgnoreCase(controlType))
                    {
                        theControl = control;
                    }
                    else if ("Standard".equalsIgnoreCase(controlType))
                    {
                        double theAmount = Double.parseDouble(amount);
                        theControl = control.makeCopyWithChangedQuantity(theAmount);
                    }
                    else if ("Negative".equalsIgnoreCase(controlType))
                    {
                        theControl = control;
                    }
                    
                    // Counts as found even when the type cell matched nothing, in which case the
                    // well gets a null control.
                    foundControl = true;
                    break;
                }
            }
            
            if (!foundControl)
            {
                TAControl newControl = null;
                
                // Unknown and Negative controls are built with quantity 0; only Standard parses
                // the amount cell.
                double theAmount = 0;
                
                if ("Unknown".equalsIgnoreCase(controlType))
                {
                    newControl = CqAndTmTAControl.fromDetailedString(customControl, TargetType.UNKNOWN, theAmount);
                }
                else if ("Standard".equalsIgnoreCase(controlType))
                {
                    theAmount = Double.parseDouble(amount);
                    newControl = CqAndTmTAControl.fromDetailedString(customControl, TargetType.STANDARD, theAmount);
                }
                else if ("Negative".equalsIgnoreCase(controlType))
                {
                    newControl = CqAndTmTAControl.fromDetailedString(customControl, TargetType.NEGATIVE, theAmount);
                }
                
                // newControl is null when the type cell matched none of the three kinds, and then
                // nothing is added.
                if (newControl != null)
                {
                    // We may have already processed the control and added it. This happens when we are processing the 2nd 3rd, or 4th of the same kind. 
                    // This is ok, if the control is precisely the same - otherwise throw an err
                    boolean foundDuplicate = false;
                    
                    // Unlike the first search, this scan includes custom controls, so a control
                    // created by an earlier row is found here even if the first search skipped it.
                    for (TAControl currentControl : sampleData.controls().get())
                    {
                        if (currentControl.name().get().equals(newControl.name().get()))
                        {
                            // Equal names are accepted only if both controls are CqAndTmTAControl
                            // instances; any other pairing is treated as a conflict.
                            if (!(currentControl instanceof CqAndTmTAControl) || !(newControl instanceof CqAndTmTAControl))
                            {
                                throw new IllegalArgumentException("2 non-identical controls have the same name:" + currentControl.name().get());
                            }
                            
                            CqAndTmTAControl ctC = (CqAndTmTAControl) currentControl;
                            CqAndTmTAControl newC = (CqAndTmTAControl) newControl;
                            
                            // Equal detailed strings mean the same control appears on another row.
                            // That is accepted, and the well gets a copy of the existing control
                            // carrying this row's quantity.
                            if (!ctC.toDetailedString().equals(newC.toDetailedString()))
                            {
                                throw new IllegalArgumentException("2 non-identical controls have the same name:" + currentControl.name().get());
                            }
                            
                            // OK, it is a perfectly acceptable duplicate
                            theControl = currentControl.makeCopyWithChangedQuantity(theAmount);
                            foundDuplicate = true;
                            break;
                        }
                    }
                    
                    // If we didn't find a reason to drop this,
                    // go ahead and add it to the list of controls
                    if (!foundDuplicate)
                    {
                        // The new control joins the data's list, so later rows naming it reach it
                        // through one of the two searches instead of creating it again.
                        sampleData.controls().get().add(newControl);
                        theControl = newControl;
                    }
                }
            }
        }
        else
        {
            // Without a named control, the type cell alone selects a generic assignment, and
            // Standard parses its amount.
            if ("Unknown".equalsIgnoreCase(controlType))
            {
                theControl = TargetAssignment.unknown();
            }
            else if ("Standard".equalsIgnoreCase(controlType))
            {
                double theAmount = Double.parseDouble(amount);
                theControl = TargetAssignment.standard(theAmount);
            }
            else if ("Negative".equalsIgnoreCase(controlType))
            {
                theControl = TargetAssignment.negative();
            }
        }

        
        // The well index must be valid; the key is the shared PCRTarget, so all wells naming the
        // same target refer to one object.
        sampleData.wells().get().get(index).targets().get().put(mapOfPCRTargets.get(targetName), theControl);
    }
    
    /**
     * Has no header handling: every line, the first included, is a sample name placed at positions
     * 0, 1, 2 and so on in file order. Rows [A], [ ], [B] put A in well 0, leave well 1 unassigned
     * and put B in well 2, because an empty name still advances the position.
     */
    private void processOneColumnFile(List<List<String>> lines, int numberOfColumns, int numberOfWells, SampleDataDefault sampleData)
    {
        Map<String, Sample> mapOfSamples = new TreeMap<>();
        // For simple files, just list all the samples in order from position 1 to n
        int currentPosition = 0;
        
        for (List<String> lineColumns : lines)
        {
            if (lineColumns.size() != numberOfColumns)
            {
                // A row with the wrong column count shows an error dialog and stops reading; rows
                // before it stay assigned.
                JOptionPane.showMessageDialog(null, "Cannot read file : File appears to have 1 column, but a line has " + lineColumns.size() + " columns", "Read error", JOptionPane.ERROR_MESSAGE);
                break;
            }            
            String sampleNameString = lineColumns.get(0).trim();
            
            setSample(currentPosition, sampleNameString, mapOfSamples, sampleData);
            currentPosition++;
        }
    }
    
    /**
     * Trims the name and scans positions 0 to numberOfWells-1 in order, returning the first index
     * whose layout position name equals it exactly. The layout is fetched once per call, and each
     * comparison asks it for the name at that index for this well count.
     */
    private int getWellIndex(String wellNameString, int numberOfWells) {
        wellNameString = wellNameString.trim();
        Layout theLayout = layoutReference.value().get();

        int wellName = 0;
        boolean foundWellName = false;
        for (wellName = 0; wellName < numberOfWells; wellName++)
        {
            if (wellNameString.equals(theLayout.position(wellName, numberOfWells).name())) {
                foundWellName = true;
                break;
            }
        }
        
        if (foundWellName) {
            return wellName;
        }
        // An unknown name aborts the load with an IllegalArgumentException. The message quotes the
        // name and gives the first and last valid names as a range, and no process method catches
        // it.
        throw new IllegalArgumentException("\"" + wellNameString + "\"" + " is not a valid well name within this file which has " + numberOfWells + " wells.\n" + "Valid well names are " + theLayout.position(0, numberOfWells).name() + " ... " + theLayout.position(numberOfWells - 1, numberOfWells).name());
    }
    
    
    /**
     * A line is considered "empty" if it has zero size or has one column whose entry is blank
     * @param lineColumns the entries of the line
     * @return true if the line is empty
     */
    public static boolean isEmpty(List<String> lineColumns)
    {
        // For example, [] and ["   "] are empty, while ["", ""] is not, because a line with two or
        // more columns always counts as content.
        if (lineColumns.size() == 0)
        {
            return true;
        }
        else if (lineColumns.size() == 1)
        {
            return lineColumns.get(0).trim().isEmpty();
        }
        else
        {
            return false;
        }
    }
    
    /**
     * Used for two-column files whose header row lacks a recognized position or sample heading, so
     * the first row is read as data as well. Column 0 is the well name and column 1 the sample.
     * Blank lines are skipped. A wrong column count or a repeated well name shows a dialog and
     * stops reading, keeping the earlier rows.
     */
    private void processHeaderlessTwoColumnFile(List<List<String>> lines, int numberOfColumns, int numberOfWells, SampleDataDefault sampleData)
    {
        Map<String, Sample> mapOfSamples = new TreeMap<>();    
        Set<String> setOfWellNames = new TreeSet<>();

        for (List<String> lineColumns : lines)
        {
            if (isEmpty(lineColumns))
            {
                continue;
            }
            if (lineColumns.size() != numberOfColumns)
            {
                JOptionPane.showMessageDialog(null, "Cannot read file : File appears to have 2 columns, but a line has " + lineColumns.size() + " columns", "Read error", JOptionPane.ERROR_MESSAGE);
                break;
            }
            
            String wellNameString = lineColumns.get(0);
            
            // Uniqueness is checked on the untrimmed cell before it is resolved to a well index.
            if (setOfWellNames.contains(wellNameString))
            {
                JOptionPane.showMessageDialog(null, "Cannot read file : Well names are not unique. Well " + wellNameString + " occurs twice", "Read error", JOptionPane.ERROR_MESSAGE);
                break;
            }
            
            setOfWellNames.add(wellNameString);
            
            String sampleNameString = lineColumns.get(1).trim();
            
            setSample(getWellIndex(wellNameString, numberOfWells), sampleNameString, mapOfSamples, sampleData);
        }
    }
    
    /**
     * Like the headerless variant, but the first row is skipped and the well and sample cells come
     * from the column indices that load found in the header.
     */
    private void processTwoColumnFile(List<List<String>> lines, int numberOfColumns, int numberOfWells, int wellPositionColumn, int sampleNameColumn, SampleDataDefault sampleData)
    {
        // Skip the first line, which we have already got, as it contains headers which are not important
        Map<String, Sample> mapOfSamples = new TreeMap<>();    
        
        Set<String> setOfWellNames = new TreeSet<>();

        Iterator<List<String>> iterator = lines.iterator();
        // load calls this only when there is at least one row, so this next() always has a row to
        // return.
        iterator.next(); // Skip first line
        while (iterator.hasNext())
        {
            List<String> lineColumns = iterator.next();
            if (isEmpty(lineColumns))
            {
                continue;
            }
            if (lineColumns.size() != numberOfColumns)
            {
                JOptionPane.showMessageDialog(null, "Cannot read file : File appears to have 2 columns, but a line has " + lineColumns.size() + " columns", "Read error", JOptionPane.ERROR_MESSAGE);
                break;
            }
            
            String wellNameString = lineColumns.get(wellPositionColumn);
            
            if (setOfWellNames.contains(wellNameString))
            {
                JOptionPane.showMessageDialog(null, "Cannot read file : Well names are not unique. Well " + wellNameString + " occurs twice", "Read error", JOptionPane.ERROR_MESSAGE);
                break; // Don't read any more
            }
            
            setOfWellNames.add(wellNameString);
            
            String sampleNameString = lineColumns.get(sampleNameColumn).trim();
            
            setSample(getWellIndex(wellNameString, numberOfWells), sampleNameString, mapOfSamples, sampleData);
        }
    }
    
    /**
     * Reads well and sample as in the two-column case and also copies one text column into the
     * well's note. Rows are processed until the end, a bad row or a repeated well name, and an
     * unknown well name throws.
     */
    private void processManyColumnFile(List<List<String>> lines, int numberOfColumns, int numberOfWells, int wellPositionColumn, int sampleNameColumn, int sampleNoteColumn, SampleDataDefault sampleData)
    {
        // Skip the first line, which we have already got, as it contains headers which are not important
        Map<String, Sample> mapOfSamples = new TreeMap<>();    
        
        Set<String> setOfWellNames = new TreeSet<>();

        Iterator<List<String>> iterator = lines.iterator();
        iterator.next(); // Skip first line
        while (iterator.hasNext())
        {
            List<String> lineColumns = iterator.next();
            if (isEmpty(lineColumns))
            {
                continue;
            }
            if (lineColumns.size() != numberOfColumns)
            {
                JOptionPane.showMessageDialog(null, "Cannot read file : File appears to have " + numberOfColumns + " columns, but a line has " + lineColumns.size() + " columns", "Read error", JOptionPane.ERROR_MESSAGE);
                break;
            }
            
            String wellNameString = lineColumns.get(wellPositionColumn);
            
            if (setOfWellNames.contains(wellNameString))
            {
                JOptionPane.showMessageDialog(null, "Cannot read file : Well names are not unique. Well " + wellNameString + " occurs twice", "Read error", JOptionPane.ERROR_MESSAGE);
                break; // Don't read any more
            }
            
            setOfWellNames.add(wellNameString);
            
            int wellIndex = getWellIndex(wellNameString, numberOfWells);
            String sampleNameString = lineColumns.get(sampleNameColumn).trim();
            
            // Get the sample, creating it if necessary
            setSample(wellIndex, sampleNameString, mapOfSamples, sampleData);
            // load passes its Note-column index in this parameter, so the text set here is the
            // well's note; a negative index means the file has no such column.
            if (sampleNoteColumn >= 0)
            {
                sampleData.wells().get().get(wellIndex).note().set(lineColumns.get(sampleNoteColumn));
            }
        }
    }
    
    /**
     * Handles the full layout: besides sample and well note, each row can assign several targets,
     * one per dye column. Each dye column is paired with a type, amount and optional
     * custom-control column. Sample notes are collected across all rows and written to each Sample
     * only after the last row. Errors thrown by getWellIndex or setTarget abort the whole load.
     */
    private void processFullFile(List<List<String>> lines, int numberOfColumns, int numberOfWells, int wellPositionColumn, int sampleNameColumn, int sampleNoteColumn, int wellNoteColumn, List<Integer> targetColumns, List<Integer> controlTypeColumns, List<Integer> amountColumns, List<Integer> customControlColumns, SampleDataDefault sampleData)
    {
        // Attempt to add the other columns to our sample
        Map<String, PCRTarget> mapOfPCRTargets = new TreeMap<>();    
        Map<String, Sample> mapOfSamples = new TreeMap<>();    
        Map<String, Set<String>> mapOfSampleNotes = new TreeMap<>();
        
        Set<String> setOfWellNames = new TreeSet<>();

        Iterator<List<String>> iterator = lines.iterator();
        // Kept instead of skipped because the header of each target column holds the dye name used
        // for new targets.
        List<String> headerStrings = iterator.next(); // The field headers are useful
        
        while (iterator.hasNext())
        {
            List<String> lineColumns = iterator.next();
            if (isEmpty(lineColumns))
            {
                continue;
            }
            if (lineColumns.size() != numberOfColumns)
            {
                JOptionPane.showMessageDialog(null, "Cannot read file : File appears to have " + numberOfColumns + " columns, but a line has " + lineColumns.size() + " columns", "Read error", JOptionPane.ERROR_MESSAGE);
                break;
            }
            
            String wellNameString = lineColumns.get(wellPositionColumn);
            
            if (setOfWellNames.contains(wellNameString))
            {
                JOptionPane.showMessageDialog(null, "Cannot read file : Well names are not unique. Well " + wellNameString + " occurs twice", "Read error", JOptionPane.ERROR_MESSAGE);
                break; // Don't read any more
            }
            
            setOfWellNames.add(wellNameString);
            
            int wellIndex = getWellIndex(wellNameString, numberOfWells);
            String sampleNameString = lineColumns.get(sampleNameColumn).trim();
            
            // Get the sample, creating it if necessary
            setSample(wellIndex, sampleNameString, mapOfSamples, sampleData);
            if (wellNoteColumn >= 0)
            {
                sampleData.wells().get().get(wellIndex).note().set(lineColumns.get(wellNoteColumn));
            }
            
            // Process sample notes
            if (sampleNoteColumn >= 0)
            {
                // A set is created for every sample name that has a note column. A sample whose
                // note cells are all blank therefore ends up with an empty note, and an empty
                // sample name gets a set that is never used, because mapOfSamples has no such key.
                if (!mapOfSampleNotes.containsKey(sampleNameString))
                {
                    mapOfSampleNotes.put(sampleNameString, new TreeSet<String>());
                }
                
                String noteString = lineColumns.get(sampleNoteColumn);
                if (!noteString.trim().isEmpty())
                {
                    // Identical notes from several wells of one sample are stored once because the
                    // set drops duplicates.
                    mapOfSampleNotes.get(sampleNameString).add(noteString);
                }
            }
            
            // Process each target from this line
            Iterator<Integer> targetColIterator = targetColumns.iterator(); 
            Iterator<Integer> controlTypeColIterator = controlTypeColumns.iterator();
            Iterator<Integer> amountColIterator = amountColumns.iterator();
            Iterator<Integer> controlColIterator = customControlColumns.iterator();
            
            
            // The column lists are walked in parallel by position, stopping when the shortest of
            // the target, type and amount lists runs out; load only picks this path when their
            // lengths are equal.
            while (targetColIterator.hasNext() && controlTypeColIterator.hasNext() && amountColIterator.hasNext())
            {
                int targetColumn = targetColIterator.next();
                int controlTypeColumn = controlTypeColIterator.next();
                int amountColumn = amountColIterator.next();
                int customControlColumn = -1;
                // Custom-control columns are optional; when that list is empty, -1 leads to an
                // empty string, and setTarget then uses the generic assignments.
                if (controlColIterator.hasNext()) customControlColumn = controlColIterator.next();
                // A blank target cell skips only this dye's group; the other groups in the row are
                // still read.
                String targetNameString = lineColumns.get(targetColumn).trim();
                
                // Only set the target if something is present
                if (!targetNameString.isEmpty()) {
                    // The header string of the target column is the dye name
                    String dyeNameString = headerStrings.get(targetColumn).trim();
                    String controlTypeString = lineColumns.get(controlTypeColumn).trim();
                    String amountString = lineColumns.get(amountColumn).trim();
                    String customControlString = "";
                    if (customControlColumn >= 0)
                    {
                        customControlString = lineColumns.get(customControlColumn).trim();
                    }
                    
                    setTarget(wellIndex, targetNameString, dyeNameString, controlTypeString, amountString, customControlString, mapOfPCRTargets, sampleData);
                }
            }
        }
        
        // Concatenate sample notes that were added
        if (sampleNoteColumn >= 0)
        {
            // Only samples created during this call receive notes. The notes are joined in the
            // set's sorted order with a blank line between them, so notes b, a, b become "a\n\nb".
            for (Map.Entry<String,Sample> entry : mapOfSamples.entrySet())
            {
                Set<String> entries = mapOfSampleNotes.get(entry.getKey());
                
                if (entries != null)
                {
                    String note = "";

                    Iterator<String> noteIterator = entries.iterator();
                    while (noteIterator.hasNext())
                    {
                        note += noteIterator.next();
                        if (noteIterator.hasNext())
                        {
                            note += "\n\n";
                        }
                    }

                    entry.getValue().note().set(note);
                }
            }
        }
    }
    
    @Override
    public SampleDataDefault load(File file) throws IOException
    {
        // Reset color indices for samples and targets
        sampleColorIndex = 8;
        targetColorIndex = 8;
        
        char separator;
        // A null Prop reference selects the comma; a non-null Prop is read as it is.
        if (selectedSeparatorCharacter == null)
        {
            // Use default separator
            separator = ',';
        }
        else
        {
            separator = selectedSeparatorCharacter.get();
        }
        
        // The new data object copies only the well count of the current data and is returned
        // unchanged if the file has no rows.
        int numberOfWells = sampleData.value().get().wells().get().size();
        SampleDataDefault newSampleData = new SampleDataDefault();
        newSampleData.updateWellCount(numberOfWells);
        
        // Read the whole file, then use the header line to figure out what type of file we are dealing with
        List<List<String>> lines = SampleOnlyReader.readWithCsvListReader(file, separator, useSuperCSV);
        
        // Determining if we have a full format file is a bit fraught - doing our best
        if (lines.size() > 0)
        {
            // File type is decided from the first row alone. For a file with no headers, a first
            // data row whose cells match none of the heading names sends two-column files to the
            // headerless path.
            List<String> headerColumns = lines.get(0);
            int wellPositionColumn = -1;
            int sampleNameColumn = -1;
            int sampleNoteColumn = -1;
            int wellNoteColumn = -1;
            
            List<Integer> targetNameColumns = new LinkedList<>();
            List<Integer> targetTypeColumns = new LinkedList<>();
            List<Integer> targetCustomControlColumns = new LinkedList<>();
            List<Integer> targetQuantityColumns = new LinkedList<>();
            
            boolean isFullFile = false;
            int numberOfColumns = headerColumns.size();
            
            // Headings are trimmed and compared case-insensitively; if a heading occurs twice, the
            // later column wins.
            for (int i = 0; i < headerColumns.size(); i++)
            {
                String headerField = headerColumns.get(i).trim();
                
                if (headerField.equalsIgnoreCase("Pos.") ||
                    headerField.equalsIgnoreCase("Position") ||
                    headerField.equalsIgnoreCase("Well"))
                {
                    wellPositionColumn = i;
                }
                if (headerField.equalsIgnoreCase("Sample") ||
                    headerField.equalsIgnoreCase("Sample [Name]"))
                {
                    sampleNameColumn = i;
                }
                if (headerField.equalsIgnoreCase("Sample [Note]"))
                {
                    sampleNoteColumn = i;
                }
                if (headerField.equalsIgnoreCase("Note"))
                {
                    wellNoteColumn = i;
                }
            }

            // The full layout is considered only when position, note and sample headings sit in
            // exactly columns 0, 1 and 2. The remaining headings are then compared exactly,
            // without trimming or case folding, against the type labels and the dye names.
            if (wellPositionColumn == 0 && wellNoteColumn == 1 && sampleNameColumn == 2)
            {
                for (int i = 3; i < headerColumns.size(); i++)
                {
                    String headerField = headerColumns.get(i);

                    if (headerField.equals("Type [Type]"))
                    {
                        targetTypeColumns.add(i);
                    }
                    if (headerField.equals("Type [Control]"))
                    {
                        targetCustomControlColumns.add(i);
                    }
                    if (headerField.equals("Type [Quantity]"))
                    {
                        targetQuantityColumns.add(i);
                    }

                    // Check if it is a dye
                    for (Dye dye : availableDyes.get())
                    {
                        // A heading can be both a type label and a dye name; only the first
                        // matching dye is needed to record the column.
                        if (dye.name().get().equals(headerField))
                        {
                            targetNameColumns.add(i);
                            break;
                        }
                    }
                }

                // TODO: check there was at least one of each column type . . .
                if (targetNameColumns.size() == targetTypeColumns.size() && targetNameColumns.size() == targetQuantityColumns.size() && (targetNameColumns.size() == targetCustomControlColumns.size() || targetCustomControlColumns.size() == 0 ))
                {
                    // For example, two dye columns with two Type [Type] and two Type [Quantity]
                    // columns and no Type [Control] column qualify, while two dye columns with one
                    // quantity column do not and fall back to the many-column path.
                    isFullFile = true;
                }
            }
            
            // The column count of the header row decides the path, and every later row must match
            // it.
            if (numberOfColumns == 1)
            {
                processOneColumnFile(lines, numberOfColumns, numberOfWells, newSampleData);
            }
            else if (numberOfColumns == 2)
            {
                // With both headings present the first row is a header and is skipped; otherwise
                // all rows are data.
                if (wellPositionColumn >= 0 && sampleNameColumn >= 0)
                {
                    processTwoColumnFile(lines, numberOfColumns, numberOfWells, wellPositionColumn, sampleNameColumn, newSampleData);
                }
                else
                {
                    processHeaderlessTwoColumnFile(lines, numberOfColumns, numberOfWells, newSampleData);
                }
            }
            else
            {
                // Three or more columns without both a position and a sample heading cannot be
                // mapped to wells, so the load fails with an IOException.
                if (wellPositionColumn >= 0 && sampleNameColumn >= 0)
                {
                    // Writes the layout decision to standard output.
                    System.out.println("fullFile=" + isFullFile);
                    // Attempt to add the other columns to our sample
                    if (isFullFile && PCR.settings().canAlsoOpenFullCSVSampleData())
                    {
                        // Target columns are read only if the layout qualifies and the application
                        // setting allows full CSV sample data; otherwise only wells, samples and
                        // well notes are taken.
                        processFullFile(lines, numberOfColumns, numberOfWells, wellPositionColumn, sampleNameColumn, sampleNoteColumn, wellNoteColumn, targetNameColumns, targetTypeColumns, targetQuantityColumns, targetCustomControlColumns, newSampleData);
                    }
                    else
                    {
                        // The Note column index goes into the parameter processManyColumnFile
                        // calls sampleNoteColumn, so the note text lands on wells, and any Sample
                        // [Note] column is ignored on this path.
                        processManyColumnFile(lines, numberOfColumns, numberOfWells, wellPositionColumn, sampleNameColumn, wellNoteColumn, newSampleData);
                    }
                }
                else
                {
                    // No columns, or no well position and sample name columns were found
                    throw new IOException("Cannot read file");
                }
            }
        }
        
        // Reading that stopped after an error dialog still returns whatever was assigned before
        // the failing row.
        return newSampleData;
    }

    @Override
    public FileType getFileType()
    {
        // Identifies this loader with the library's CSV file type.
        return FileTypes.csv();
    }
}

/*
 * Reads a comma-style text file and writes its rows into the samples of an existing
 * SampleDataDefault, matching rows to samples by index. load reads every line with Super CSV using
 * the chosen separator. It rejects empty files and files whose lines differ in column count, then
 * finds the name, note and colour columns from a header line or, if there is none, from the column
 * count. processMultiColumnFile applies each row to the sample at the same position through
 * setSample. Errors and mismatches between line and sample counts are shown in dialogs rather than
 * thrown.
 */
package com.norratro.pcr.view.wells;

import com.norratro.pcr.wells.Sample;
import com.norratro.pcr.wells.SampleDataDefault;

import java.awt.Color;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JOptionPane;

import org.tornetro.collection.CList;
import org.tornetro.io.filetypes.FileLoader;
import org.tornetro.io.filetypes.FileType;
import org.tornetro.io.filetypes.impl.FileTypes;
import org.tornetro.properties.Prop;
import org.tornetro.reference.Reference;
import org.supercsv.io.CsvListReader;
import org.supercsv.io.ICsvListReader;
import org.supercsv.prefs.CsvPreference;

public class SampleOnlyReader implements FileLoader<SampleDataDefault>{
	
	/**
	 * Model whose samples get overwritten. The same object is returned from load.
	 */
	private final Reference<? extends SampleDataDefault> model;
	private final Prop<Character> selectedSeparatorCharacter;
	
	public SampleOnlyReader(Reference<? extends SampleDataDefault> model,
            Prop<Character> selectedSeparatorCharacter) {
        this.model = model;
        this.selectedSeparatorCharacter = selectedSeparatorCharacter;
    }

	@Override
	public SampleDataDefault load(File file) throws IOException {
		return load(file, model, selectedSeparatorCharacter);
	}

	@Override
	public FileType getFileType() {
		return FileTypes.csv();
	}

	@Override
	public int priority() {
		return 100;
	}
	
	/**
	 * Rows past the end of the sample list are dropped here, which is how surplus file lines get
	 * ignored. A null value leaves that field of the sample unchanged, so an absent column or
	 * empty cell keeps the existing value.
	 */
	private static void setSample(SampleDataDefault data, int row, String name, String note, Color color) {
	    CList<Sample> samples = data.samples().get();
	    if (row < 0 || row >= samples.size()) {
	        return;
	    }
	    Sample s = samples.get(row);
	    if (name != null) {
	        s.name().set(name);
	    }
	    if (note != null) {
	        s.note().set(note);
	    }
	    if (color != null) {
	        s.color().set(color);
	    }
	}
	
    /**
     * Only values starting with "#" or "0x" are parsed, as hex RGB, e.g. "#FF0000" gives 0xFF0000,
     * pure red. "FF0000" without a prefix, or an unparsable value such as "#zz", gives null, which
     * leaves the sample's colour as it was.
     */
    private static Color parseColor(String colorString) {
        // Empty CSV cells are read as null
        if (colorString == null) {
            return null;
        }
        String in = colorString.trim();
        // If in is not in a recognised hex format, return null
        try {
            if (in.startsWith("#")) {
                return new Color(Integer.parseUnsignedInt(in.substring(1), 16));
            } else if (in.startsWith("0x")) {
                return new Color(Integer.parseUnsignedInt(in.substring(2), 16));
            }
        } catch (NumberFormatException nfe) {
            
        }
        return null;
    }
    
    private static String trimNonNull(String in) {
        return (in == null) ? null : in.trim();
    }
	
    /**
     * The row counter goes up for every entry, null ones too, so line k of the feed always goes to
     * sample k. A column index of -1, or one beyond a short row, yields null for that field.
     */
    private static void processMultiColumnFile(List<List<String>> datas, int length,  int nameColumn, int noteColumn, int colorColumn, SampleDataDefault data) {
        int row = 0;
        for (List<String> dat : datas) {
            if (dat != null) {
                String name, note;
                Color color;
                if (nameColumn < 0 || nameColumn >= dat.size()) {
                    name = null;
                } else {
                    name = trimNonNull(dat.get(nameColumn));
                }
                if (noteColumn < 0 || noteColumn >= dat.size()) {
                    note = null;
                } else {
                    note = trimNonNull(dat.get(noteColumn));
                }
                if (colorColumn < 0 || colorColumn >= dat.size()) {
                    color = null;
                } else {
                    color = parseColor(dat.get(colorColumn));
                }
                setSample(data, row, name, note, color);
            }
            row += 1;
        }
        
     
    }
    
    public static LinkedList<List<String>> readWithCsvListReader(File location, Character separator) throws IOException {
    	return readWithCsvListReader(location,separator,false);
    }
    
    /**
     * try-with-resources closes the FileReader even when parsing fails.
     */
    public static LinkedList<List<String>> readWithCsvListReader(File location, Character separator, boolean replaceNullWithEmpty) throws IOException {
        try (Reader reader = new FileReader(location)) {
            return readWithCsvListReader(reader,separator,replaceNullWithEmpty);
        }
    }
    
    public static LinkedList<List<String>> readWithCsvListReader(Reader reader, Character separator) throws IOException {
    	return readWithCsvListReader(reader,separator,false);
    }
    
    public static List<String> replaceNullWithEmpty(List<String> in) {
    	List<String> out = new ArrayList<String>(in.size());
        for (String s : in) {
            if (s == null) {
                out.add("");
            } else {
                out.add(s);
            }
        }
        return out;
    }
    
    public static LinkedList<List<String>> readWithCsvListReader(Reader reader, Character separator, boolean replaceNullWithEmpty) throws IOException {
    	// Quote character is '"' and the end-of-line marker is "\r\n". Only the field separator
    	// varies.
    	CsvPreference CSV_CHARACTER = new CsvPreference.Builder('"',separator,"\r\n").build();
    	    
    	try (ICsvListReader inFile = new CsvListReader(reader,CSV_CHARACTER)) {
            LinkedList<List<String>> dat = new LinkedList<>();
            List<String> in;
            // read() returns null at end of input. Empty cells stay null unless
            // replaceNullWithEmpty is set.
            while (!((in = inFile.read()) == null)) {
            	if (replaceNullWithEmpty) {
            		in = replaceNullWithEmpty(in);
            	}
                dat.add(in);
            }
            return dat;
        }
    }

	public SampleDataDefault load(File location, Reference<? extends SampleDataDefault> dataRef, Prop<Character> separatorProp) throws IOException {
	    final SampleDataDefault data = dataRef.value().get();
	    // With no separator property, a comma is used.
	    final char separator = (separatorProp == null) ? ',' : separatorProp.get();
	    int numcol;
		final File fileLocation = location;
        LinkedList<List<String>> feed;
        try {
            feed = readWithCsvListReader(fileLocation, separator);
            
        } catch (IOException iox) {
            JOptionPane.showMessageDialog(null, "Could not load sample data from selected file\n" + iox.getMessage(),
                    "Read error", JOptionPane.ERROR_MESSAGE);
            // On every failure path, the model is returned unchanged and a dialog explains why, so
            // the caller never sees an exception from reading.
            return data;
        }
        
        if (feed.isEmpty()) {
            JOptionPane.showMessageDialog(null, "Could not load sample data from selected file - it contains no lines", "Read error", JOptionPane.ERROR_MESSAGE);
            return data;
        }
        

        List<String> firstline = feed.get(0);
        numcol = firstline.size();
        int lineIndex = 1;
        for (List<String> line : feed) {
        	int lineN = line.size();
        	if (lineN != numcol) {
        		JOptionPane.showMessageDialog(null, "Cannot read file. File first line has " + numcol + " columns, but line " + lineIndex + " has " + lineN + " columns","Read error",JOptionPane.ERROR_MESSAGE);
                return data;
        	}
        	lineIndex++;
        }

        //Process first row as header
        int headerNameColumn = -1;
        int headerNoteColumn = -1;
        int headerColorColumn = -1;
        
        //Check if has header and find which column is which
        for (int col = 0; col < firstline.size(); col++) {
            String headItem = (firstline.get(col) == null) ? "" : firstline.get(col).trim();
            if (headItem.equalsIgnoreCase("Sample") || headItem.equalsIgnoreCase("Id") 
                    || headItem.equalsIgnoreCase("Identity") || headItem.equalsIgnoreCase("Identifier")
                    || headItem.equalsIgnoreCase("Name")) {
                headerNameColumn = col;
            }
            if (headItem.equalsIgnoreCase("Note") || headItem.equalsIgnoreCase("Notes") || headItem.equalsIgnoreCase("Details")) {
                headerNoteColumn = col;
            }
            if (headItem.equalsIgnoreCase("Color") || headItem.equalsIgnoreCase("Colour")) {
                headerColorColumn = col;
            }
        }
        
        // One recognised header word is enough to treat the first line as a header. Without one, 1
        // column means name, 2 columns mean name and note, and 3 or more mean colour, name, note,
        // with any extra columns ignored.
        if (headerNameColumn != -1 || headerNoteColumn != -1 || headerColorColumn != -1) {
            //If it looks like it has a header, don't process the first line
            feed.removeFirst();
        } else {
            //Otherwise assign columns by position
            if (numcol == 1) {
                headerNameColumn = 0;
            } else if (numcol == 2) {
                headerNameColumn = 0;
                headerNoteColumn = 1;
            } else {
                headerColorColumn = 0;
                headerNameColumn = 1;
                headerNoteColumn = 2;
            }
        }
    
        processMultiColumnFile(feed,numcol,headerNameColumn,headerNoteColumn,headerColorColumn,data);
        // Counted after the header is removed. E.g. 5 data lines and 3 samples reports 2 ignored
        // lines, while 3 lines and 5 samples reports 2 samples left at their defaults.
        int noLines = feed.size();
        int noSites = data.samples().get().size();
        if (noLines > noSites) {
            JOptionPane.showMessageDialog(null, "File was imported, but it has " + noLines + " lines, and there are only " + noSites + " samples.\n"
                    + "The last " + (noLines - noSites) + " lines were ignored.", "More lines than samples",JOptionPane.INFORMATION_MESSAGE);
        } else if (noLines < noSites) {
            JOptionPane.showMessageDialog(null, "File was imported, but it has " + noLines + " lines, and there are " + noSites + " samples.\n"
                    + "The last " + (noSites - noLines) + " samples have been left with their default data.", "Fewer lines than samples", JOptionPane.INFORMATION_MESSAGE);
        }
        
        
        return data;
	    
	}

}

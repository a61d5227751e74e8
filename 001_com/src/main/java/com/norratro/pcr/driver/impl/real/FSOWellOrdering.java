/*
 * Stores a one-to-one mapping between region indices, the order in which data arrives, and well
 * indices, plus an optional instrument configuration. The mapping is held as two arrays that must
 * be exact inverses. The constructor rejects any pair that is not a permutation of 0..n-1 in both
 * directions, and every instance passes through it, whether it comes from a factory method,
 * loadFromStream or withInstrumentConfiguration. saveToStream and loadFromStream share one binary
 * section layout: section ID, a size word, a version, the length, both arrays, and then the
 * configuration only in the current version. Both methods must keep that order.
 */
package com.norratro.pcr.driver.impl.real;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * FSO well ordering
 * <p>
 * Maps between region indices (the order in which data arrives from the instrument)
 * and well indices, optionally together with the instrument configuration in use.
 */
public class FSOWellOrdering
	{
	/**
	 * Section ID to indicate data is for well ordering 
	 */
	public static final int SECTION_ID = 3;
	
	/**
	 * Version indicator for legacy files - no instrument configuration
	 */
	private static final int VERSION_LEGACY = 0;
	
	/**
	 * Version indicator for current files - includes instrument configuration
	 */
	private static final int VERSION_CURRENT = 1;
	
	
	/**
	 * Mapping from region index (order in data) to well
	 */
	private final int[] regionToWell;
	
	/**
	 * Mapping from well index to region in data
	 */
	private final int[] wellToRegion;
	
	/**
	 * The instrument configuration that was in use for this file.
	 * Could be null (e.g. for legacy files, or standard ordering)
	 */
	private final Real32InstrumentConfiguration instrumentConfiguration;
	
	public FSOWellOrdering(int[] regionToWell, int[] wellToRegion)
		{
		this(regionToWell, wellToRegion, null);
		}
	
	/**
	 * The checks run in order: equal lengths first, then checkArray on each array. checkArray
	 * keeps every value in 0..n-1, so the indexing in the round-trip loop cannot go out of range.
	 * The arrays are stored as given, not copied.
	 */
	public FSOWellOrdering(int[] regionToWell, int[] wellToRegion, Real32InstrumentConfiguration instrumentConfiguration)
		{
		super();
		
		this.regionToWell = regionToWell;
		this.wellToRegion = wellToRegion;
		this.instrumentConfiguration = instrumentConfiguration;
		
		int length = regionToWell.length;
		if(wellToRegion.length != length)
			{
			throw new IllegalArgumentException("Both mapping arrays must be same length - regionToWell is " + regionToWell.length + ", but wellToRegion is " + wellToRegion.length);
			}
		
		if(!checkArray(wellToRegion))
			{
			throw new IllegalArgumentException("wellToRegion array is not 1-1");
			}
		
		if(!checkArray(regionToWell))
			{
			throw new IllegalArgumentException("regionToWell array is not 1-1");
			}

		// For each i, region i must go to a well that maps back to region i, and well i must go to
		// a region that maps back to well i. For example, regionToWell {2,0,1} needs wellToRegion
		// {1,2,0}, since region 0 goes to well 2 and wellToRegion[2] is 0.
		for(int i = 0; i < regionToWell.length; i++)
			{
			int well = regionToWell[i];
			int reverseRegion = wellToRegion[well];
			if(i != reverseRegion)
				{
				throw new IllegalArgumentException("Invalid mapping - region " + i + " maps to well " + well + ", but then back again to region " + reverseRegion);
				}
			
			int region = wellToRegion[i];
			int reverseWell = regionToWell[region];
			if(i != reverseWell)
				{
				throw new IllegalArgumentException("Invalid mapping - well " + i + " maps to region " + region + ", but then back again to well " + reverseWell);
				}
			
			}
		}

	
	/**
	 * Both accessors return the stored arrays themselves. Writing to them changes this ordering
	 * without going through the constructor's checks.
	 */
	public int[] regionToWell() { return regionToWell; }
	
	public int[] wellToRegion() { return wellToRegion; }
	
	public Real32InstrumentConfiguration instrumentConfiguration() { return instrumentConfiguration; }
	
	/**
	 * Write to datastream, with no terminator
	 */
	public void saveToStream(DataOutputStream dos) throws IOException
		{
		int size = 0;
		
		// SECTION_ID
		size += 4;
		
		// Data length
		size = size + 4;
		
		// Two entries per well
		size = size + 2 * regionToWell.length;
		
		
		// Now write
		dos.writeInt(SECTION_ID);
		
		dos.writeInt(size);
		
		// The version is chosen by whether a configuration is present. loadFromStream uses the
		// version to decide whether to read a configuration after the arrays.
		if(instrumentConfiguration == null)
			{
			System.out.println("No config, writing as legacy version");
			dos.writeInt(VERSION_LEGACY);
			}
		else
			{
			System.out.println("We have a config, writing as current version");
			dos.writeInt(VERSION_CURRENT);
			}
		
		int length = this.regionToWell.length;
		
		dos.writeInt(length);
		
		// All regionToWell values are written before any wellToRegion value, matching the two read
		// loops in loadFromStream.
		for(int i : regionToWell)
			{
			dos.writeInt(i);
			}
		
		for(int i : wellToRegion)
			{
			dos.writeInt(i);
			}
		
		if(instrumentConfiguration != null)
			{
			// The configuration is written last, after both arrays, which is where
			// loadFromStreamAfterWellOrdering reads it back.
			instrumentConfiguration.writeToStreamAfterWellOrdering(dos);
			}
		}
	
	/**
	 * Load from stream
	 */
	public static FSOWellOrdering loadFromStream(DataInputStream dis) throws IOException
		{
		int id = dis.readInt();
		
		if(id != SECTION_ID)
			{
			throw new IOException("Expected section ID " + SECTION_ID + ", got " + id + " - incorrect file type");
			}
		
		// Size, not used
		dis.readInt();
		
		int version = dis.readInt();
		if(version != VERSION_LEGACY && version != VERSION_CURRENT)
			{
			throw new IOException("Expected version to be legacy " + VERSION_LEGACY + " or current " + VERSION_CURRENT + ", got " + version + " - incorrect file type");
			}
		
		// This length sizes both arrays. A negative value makes the allocation throw
		// NegativeArraySizeException, and invalid mappings are rejected later by the constructor.
		int length = dis.readInt();

		int[] regionToWell = new int[length];
		int[] wellToRegion = new int[length];
		
		for(int i = 0; i < length; i++)
			{
			regionToWell[i] = dis.readInt();
			}
		
		for(int i = 0; i < length; i++)
			{
			wellToRegion[i] = dis.readInt();
			}
		
		Real32InstrumentConfiguration instrumentConfiguration = null;
		
		if(version == VERSION_CURRENT)
			{
			System.out.println("Current version - loading config");
			instrumentConfiguration = Real32InstrumentConfiguration.loadFromStreamAfterWellOrdering(dis);
			}
		else
			{
			System.out.println("Legacy version - skipping config");
			}
		return new FSOWellOrdering(regionToWell, wellToRegion, instrumentConfiguration);
		}
	
	/**
	 * The finally block closes the stream whether loading succeeds or fails.
	 */
	public static FSOWellOrdering loadFromFile(File f) throws IOException
		{
		DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(f)));
		try
			{
			return loadFromStream(dis);
			}
		finally
			{
			dis.close();
			}
		}
	
	/**
	 * Closing the DataOutputStream also flushes its buffer, so the bytes reach the file only once
	 * close runs.
	 */
	public void saveToFile(File f) throws IOException
		{
		DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(f)));
		try
			{
			this.saveToStream(dos);
			}
		finally
			{
			dos.close();
			}
		}
	
	/**
	 * Get FSOWellOrdering corresponding to original nano 10
	 */
	public static FSOWellOrdering nano10Ordering()
		{
		final int[] regionToWell = new int[]{31,30,29,28,27,26,25,24, 32, 15,14,13,12,11,10,9,8,  23,22,21,20,19,18,17,16, 33, 7,6,5,4,3,2,1,0};
		// Only the region-to-well table is written out here; its inverse is computed with
		// invertArray.
		final int[] wellToRegion = invertArray(regionToWell);
		
		FSOWellOrdering fwo = new FSOWellOrdering(regionToWell, wellToRegion);
		return fwo;
		}
	
	/**
	 * Get ordering of Venkman01
	 */
	public static FSOWellOrdering venkman01Ordering()
		{
		final int[] regionToWell = new int[]{32,31,30,29,28,15,14,13,12,23,22,21,20,7,6,5,4,27,26,25,24,11,10,9,8,19,18,17,16,3,2,1,0,33};
		// Both tables are given literally, so the constructor's round-trip check is what confirms
		// they match.
		final int[] wellToRegion = new int[]{32,31,30,29,16,15,14,13,24,23,22,21,8,7,6,5,28,27,26,25,12,11,10,9,20,19,18,17,4,3,2,1,0,33};
		
		FSOWellOrdering fwo = new FSOWellOrdering(regionToWell, wellToRegion);
		return fwo;
		}
	
	/**
	 * Generate a new FSOWellOrdering, with all the same values, but an added instrument configuration.
	 */
	public FSOWellOrdering withInstrumentConfiguration(Real32InstrumentConfiguration instrumentConfiguration)
		{
		// The new instance shares this instance's arrays rather than copies of them.
		return new FSOWellOrdering(this.regionToWell, this.wellToRegion, instrumentConfiguration);
		}
	
	/**
	 * Print data in this order to stdout
	 */
	public void print()
		{
		System.out.println("FSOWellOrdering, " + regionToWell.length + " wells.");
		System.out.println("i\tWell\tRegion");
		// Each row shows i, the well for region i, and the region for well i.
		for(int i = 0; i < regionToWell.length; i++)
			{
			System.out.println(i + "\t" + regionToWell[i] + "\t" + wellToRegion[i]);
			}
		if(instrumentConfiguration == null)
			{
			System.out.println("No (default) instrument configuration");
			}
		else
			{
			System.out.println(instrumentConfiguration);
			}
		}
	
	/**
	 * Test
	 */
	public static void main(String[] args)
		{
		try
			{
			
			System.out.println("Loading ordering");
			// Loads an existing file from the home directory, then writes and reloads it once as
			// legacy and once each with two configurations. Each result is printed so the
			// printouts can be compared.
			FSOWellOrdering fwo = FSOWellOrdering.loadFromFile(new File(System.getProperty("user.home") + "/fso_well_ordering.fwo"));
			
			fwo.print();
			
			File fOutLegacy = new File(System.getProperty("user.home") + "/fso_well_ordering_legacy.fwo");
			System.out.println("Saving ordering - should be as legacy, identical to original file");
			fwo.saveToFile(fOutLegacy);
			
			System.out.println("Loading ordering from saved legacy file");
			FSOWellOrdering fwoLegacy = FSOWellOrdering.loadFromFile(fOutLegacy);
			fwoLegacy.print();
			
			
			System.out.println("Adding a config for RSO rev 0 and saving - should be as current version");
			File fOut0 = new File(System.getProperty("user.home") + "/fso_well_ordering_current_esr_rev0.fwo");
			fwo.withInstrumentConfiguration(Real32InstrumentConfiguration.rsoRev0()).saveToFile(fOut0);

			System.out.println("Loading ordering from RSO rev 0 file");
			FSOWellOrdering fwoRev0 = FSOWellOrdering.loadFromFile(fOut0);
			fwoRev0.print();
			
			System.out.println("Adding a config for RSO rev 1 and saving - should be as current version");
			File fOut1 = new File(System.getProperty("user.home") + "/fso_well_ordering_current_esr_rev1.fwo");
			fwo.withInstrumentConfiguration(Real32InstrumentConfiguration.rsoRev1()).saveToFile(fOut1);
			
			System.out.println("Loading ordering from RSO rev 1 file");
			FSOWellOrdering fwoRev1 = FSOWellOrdering.loadFromFile(fOut1);
			fwoRev1.print();
			}
		catch (IOException e)
			{
			e.printStackTrace();
			}
		}
	
	/**
	 * Check that array is a valid 1-1 mapping onto it's own keys 
	 */
	public static boolean checkArray(int[] array)
		{
		int n = array.length;
		
		// A TreeSet drops duplicates and keeps its values sorted, so a size of n with smallest
		// value 0 and largest n-1 means the values are exactly 0..n-1, once each. For example,
		// {0,2,2} gives {0,2}, which has size 2, so the result is false. An empty array makes
		// first() throw NoSuchElementException instead of returning false.
		SortedSet<Integer> values = new TreeSet<Integer>();
		for(int i : array)
			{
			values.add(i);
			}
		
		return values.size() == n && values.first() == 0 && values.last() == (n - 1);
		}
	
	/**
	 * Invert a 1-1 mapping array such that input[output[i]] = i
	 */
	public static int[] invertArray(int[] in)
		{
		if(!checkArray(in))
			{
			throw new IllegalArgumentException("Input array is not a valid permutation");
			}
		
		int n = in.length;
		// The map sends each value to its index, so out[i] becomes the position where in holds i.
		// For example, in {2,0,1} gives forward {2→0, 0→1, 1→2} and out {1,2,0}. The checks below
		// confirm that out is a permutation and that out[in[i]] equals i for every i.
		Map<Integer,Integer> forward = new HashMap<Integer,Integer>();
		for(int i = 0; i < n; i++)
			{
			forward.put(in[i], i);
			}
		
		int[] out = new int[n];
		for(int i = 0; i < n; i++)
			{
			out[i] = forward.get(i);
			}
		
		if(!checkArray(out))
			{
			throw new RuntimeException("Code error, inverted valid permutation to invalid permutation.");
			}
		
		for(int i = 0; i < n; i++)
			{
			if(out[in[i]] != (i))
				{
				throw new RuntimeException("Inverted permutation doesn't undo permutation - i = " + i + ", in[i] = " + in[i] + " but out[in[i]] = " + out[in[i]]);
				}
			}
		
		return out;
		}
	
	}

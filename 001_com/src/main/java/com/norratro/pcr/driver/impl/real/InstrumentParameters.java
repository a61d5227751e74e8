/*
 * Stores a single instrument value, fotonsPerCount, as a binary section. saveToStream writes
 * section ID 5, a size, a version and the double. loadFromStream reads them back in the same order
 * and checks the ID and version. The file methods wrap both in buffered streams that are closed in
 * a finally block.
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

/**
 * Instrument parameters, stored as a section with ID and version.
 */
public class InstrumentParameters
	{
	/**
	 * Section ID to indicate data is for these parameters 
	 */
	public static final int SECTION_ID = 5;
	
	/**
	 * Version indicator
	 */
	private static final int VERSION = 0;
	
	private final double fotonsPerCount;
	
	public InstrumentParameters(double fotonsPerCount)
		{
		super();
		this.fotonsPerCount = fotonsPerCount;
		}
	
	public double fotonsPerCount() { return fotonsPerCount; }
	
	/**
	 * Write to datastream, with no terminator
	 */
	public void saveToStream(DataOutputStream dos) throws IOException
		{
		// The size counts the bytes after the size word: 4 for the version plus 8 for the double,
		// 12 in all.
		int size = 0;
		
		// Version integer
		size += 4;
		
		// Double
		size = size + 8;
				
		// Now write
		dos.writeInt(SECTION_ID);
		
		dos.writeInt(size);
		
		dos.writeInt(VERSION);
		
		dos.writeDouble(this.fotonsPerCount);
		}
	
	
	public static InstrumentParameters loadFromStream(DataInputStream dis) throws IOException
		{
		int id = dis.readInt();
		
		if(id != SECTION_ID)
			{
			throw new IOException("Expected section ID " + SECTION_ID + ", got " + id + " - incorrect file type");
			}
		
		// Size, not used
		dis.readInt();
		
		int version = dis.readInt();
		// Any version other than 0 is rejected with an IOException.
		if(version != VERSION)
			{
			throw new IOException("Expected version " + VERSION + ", got " + version + " - incorrect file type");
			}
		
		double fotonsPerCount = dis.readDouble();

		return new InstrumentParameters(fotonsPerCount);
		}
	
	public static InstrumentParameters loadFromFile(File f) throws IOException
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
	 * Writes a file with fotonsPerCount set to 0.0001 to the user's home directory.
	 */
	public static void main(String[] args)
		{
		try
			{
			File f = new File(System.getProperty("user.home") + "/instrument_parameters.ipf");
			
			InstrumentParameters iplf = new InstrumentParameters(0.0001);
			
			iplf.saveToFile(f);
			}
		catch (IOException e)
			{
			e.printStackTrace();
			}
		}
	}

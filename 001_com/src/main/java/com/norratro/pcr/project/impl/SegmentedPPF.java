package com.norratro.pcr.project.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

/**
 * A set of named segments as read or written from a file,
 * together with methods to read, write or dispose.
 * 
 */
public class SegmentedPPF {

	private final static Charset charset = Charset.forName("US-ASCII");
	
	/** Identifier written at the start of every segmented PPF file */
	public static final long MAGIC = 1663253168600907898L;
	
	/** Raw segments from the file */
	private final List<Segment> segments;
	private final Map<String, Segment> segmentsByName;
	
	/**
	 * Create a new set of segments from a list
	 * @param segments
	 */
	public SegmentedPPF(List<Segment> segments) {
		this.segments = Collections.unmodifiableList(new ArrayList<Segment>(segments));
		this.segmentsByName = buildMap(segments);
	}

	/**
	 * Save this set of segments to a given file - note that other than saving to
	 * the original file, this is done with streaming and no extra memory is used.
	 * @param file
	 * @throws IOException
	 */
	public void saveToFile(File file) throws IOException {
		
		FileOutputStream fos = new FileOutputStream(file);
		
		try{
			FileChannel fc = fos.getChannel();
			ByteBuffer buffer = ByteBuffer.allocate(128);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			
			//First write the magic number from ITIS to validate the file
			writeLong(buffer, fc, MAGIC);

			//Then write the segments
			for (Segment s: segments) {
				//First the segment header (name)
				writeStringAndLength(buffer, fc, s.getName());
				//Then the segment file length
				FileInputStream fis = new FileInputStream(s.getFile());
				try{
					FileChannel sourceFc = fis.getChannel();
					// The size is cast to int, so a segment file of 2 GiB or more gives a wrong
					// length prefix.
					int segmentLength = (int)sourceFc.size();
					writeInt(buffer, fc, segmentLength);
					//Now the file itself
					transferFile(sourceFc, segmentLength, fc);
				} finally {
					fis.close();
				}
			}			
		} finally {
			fos.close();
		}
		
	}
	
	/**
	 * Transfer some number of bytes from a file to another file.
	 * @param source
	 * @param count
	 * @param dest
	 * @throws IOException
	 */
	public static final void transferFile(FileChannel source, int count, FileChannel dest) throws IOException {
		//If -1, transfer to end of source file
		if (count == -1) {
			// A count of -1 copies everything from the current position to the end of the source.
			count = (int) (source.size() - source.position());
		}

		//Use a large buffer for performance
		ByteBuffer mbb = ByteBuffer.allocate(4096);

		//Read and write repeatedly until we get the number of bytes requested
		int totalRead = 0;
		//Lots of mucking around with increments and maxima required to make sure we never try
		//to read or write more than buffer size, and never try to go over the total count
		while (totalRead < count) {
			//Make sure we never read less than what we want to get totalRead up to precisely count
			//and limit the most we read at once to the buffer size
			int maxRead = Math.min(count - totalRead, mbb.capacity());
			//Prepare buffer to read into, limited so we never read too much
			mbb.clear();
			// Limiting the buffer stops the read from passing count, so the source is left exactly
			// after this segment's bytes.
			mbb.limit(maxRead);
			//Do read
			int read = source.read(mbb);
			// A read of 0 is not an error and just loops again; only -1, end of stream, ends the
			// copy early.
			if (read < 0) {
				//For some reason, could not read the amount we thought we had
				throw new IOException("Insufficient data in input FileChannel");
			}
			//increase total read
			totalRead += read;
			// Flip turns the bytes just read into the data to write; without it the write would
			// send nothing.
			mbb.flip();
			//Write this data and keep writing until we empty the buffer
			while (mbb.hasRemaining()) {
				dest.write(mbb);
			}
		}
	}
	
	/**
	 * Write a length-prefixed string to a file, using a buffer to avoid allocating new buffers each time.
	 * @param buffer
	 * @param fc
	 * @param str
	 */
	public static final void writeStringAndLength(ByteBuffer buffer, FileChannel fc, String str) throws IOException {
		//Write length as 4 byte integer directly
		writeInt(buffer, fc, str.length());
		//Then the string itself
		writeString(buffer, fc, str);
	}
	
	/**
	 * Write a string to a file, using a buffer to avoid allocating new buffers each time.
	 * @param buffer
	 * @param fc
	 * @param str
	 */
	public static final void writeString(ByteBuffer buffer, FileChannel fc, String str) throws IOException {
		//Put string into buffer and write to stream
		buffer.clear();
		// The buffer holds 128 bytes, so only the first 128 characters of a name are encoded; the
		// length prefix still gives the full String length.
		charset.newEncoder().encode(CharBuffer.wrap(str), buffer, true);
		buffer.flip();
		writeBufferFully(buffer, fc);
		buffer.clear();
	}
	
	/**
	 * Write a 4 byte, little-endian signed integer to a file, using a buffer to avoid allocating new buffers each time.
	 * @param buffer
	 * @param fc
	 * @param i
	 */
	public static final void writeInt(ByteBuffer buffer, FileChannel fc, int i) throws IOException {
		//Write as 4 byte integer.
		buffer.clear();
		buffer.putInt(i);
		buffer.flip();
		writeBufferFully(buffer, fc);
		buffer.clear();
	}
	
	/**
	 * Write a 8 byte, little-endian signed long to a file, using a buffer to avoid allocating new buffers each time.
	 * @param buffer
	 * @param fc
	 * @param l
	 */
	public static final void writeLong(ByteBuffer buffer, FileChannel fc, long l) throws IOException {
		//Write as 8 byte long.
		buffer.clear();
		buffer.putLong(l);
		buffer.flip();
		writeBufferFully(buffer, fc);
		buffer.clear();		
	}
	
	/**
	 * Write a ByteBuffer fully to a FileChannel
	 * @param buffer
	 * @param fc
	 */
	public static final void writeBufferFully(ByteBuffer buffer, FileChannel fc) throws IOException {
		//Write until we have got everything!
		int toWrite = buffer.remaining();
		int written = 0;
		while (written < toWrite) {
			// A channel write may take fewer bytes than remain, so it repeats until the whole
			// buffer has gone.
			written += fc.write(buffer);
		}
	}
	
	public static boolean mightBeSegmentedPPF(File checkFile) throws IOException {
		
		FileInputStream fis = new FileInputStream(checkFile);
		
		try{
			FileChannel fc = fis.getChannel();
			
			//Everything that is little endian is written as such
			ByteBuffer buffer = ByteBuffer.allocate(128);
			buffer.order(ByteOrder.LITTLE_ENDIAN);

			//First check the magic number
			if (readLong(buffer, fc) == MAGIC) {
				return true;
			} else {
				return false;
			}
			
		} finally {
			fis.close();
		}
	}
	
	/**
	 * Create segmented PPF object from a file.
	 * @param file raw file to read
	 * @throws IOException, if there is an issue with reading raw file, a magic number is wrong etc
	 */
	public SegmentedPPF(File file) throws IOException {
		
		List<Segment> segmentList = new ArrayList<Segment>();
		
		FileInputStream fis = new FileInputStream(file);
		
		try{
			FileChannel fc = fis.getChannel();
			
			//Everything that is little endian is written as such
			ByteBuffer buffer = ByteBuffer.allocate(128);
			buffer.order(ByteOrder.LITTLE_ENDIAN);

			//First check the magic number
			if (readLong(buffer, fc) != MAGIC) {
				throw new IOException("File is not in valid format (incorrect identifier)");
			}
			
			//Then read in segments
			while (fc.position() < fc.size()) {
				String name = readStringWithLength(buffer, fc);
				int length =  readInt(buffer, fc);
				
				// Each segment is copied to its own temp file, removed at exit or by dispose.
				File tempFile = File.createTempFile("segment", ".seg");
				tempFile.deleteOnExit();
				
				// The segment is listed before its bytes are copied, so a failed copy throws out
				// of the constructor with that temp file left behind.
				segmentList.add(new Segment(name, tempFile));
				
				FileOutputStream fos = new FileOutputStream(tempFile);
				
				try{
					FileChannel tempFc = fos.getChannel();
					//Transfer the required number of bytes to the file
					transferFile(fc, length, tempFc);
				} finally {
					fos.close();		
				}
			}
		} finally {
			fis.close();
		}
		
		// If two segments share a name, the map keeps the last one while the list keeps both.
		segments = Collections.unmodifiableList(new ArrayList<Segment>(segmentList));
		segmentsByName = buildMap(segments);
	}
	
	private Map<String, Segment> buildMap(List<Segment> segments) {
		Map<String, Segment> map = new HashMap<String, Segment>();
		for (Segment s: segments) {
			map.put(s.getName(), s);
		}
		return Collections.unmodifiableMap(map);
	}
	
	public Segment segmentNamed(String name) throws IOException {
		Segment s = segmentsByName.get(name);
		if (s == null) {
			throw new IOException("Missing segment '" + name + "'");
		} else {
			return s;
		}
	}
	
	/**
	 * Read a length-prefixed string from the given file, using the supplied buffer to prevent
	 * allocations for each read.
	 * @param buffer
	 * @param fc
	 * @return a String read from fc
	 * @throws IOException
	 */
	private final static String readStringWithLength(ByteBuffer buffer, FileChannel fc) throws IOException {
		//Read length then the string itself
		int length = readInt(buffer, fc);
		return readString(buffer, fc, length);
	}

	/**
	 * Read a number of bytes as a string from the given file, using the supplied buffer to prevent
	 * allocations for each string.
	 * @param buffer
	 * @param fc
	 * @param length - number of bytes to read
	 * @return a string read from fc
	 * @throws IOException
	 */
	private final static String readString(ByteBuffer buffer, FileChannel fc, int length) throws IOException {
		readBytesAndFlip(buffer, fc, length);
		
		StringBuilder sb = new StringBuilder();
		for (int j = 0; j < length; j++) {
			// Each byte is taken as one character, matching the single-byte ASCII used when
			// writing.
			sb.append((char)buffer.get());
		}

		return sb.toString();
	}

	/**
	 * Read a long from the given file, using the supplied buffer to prevent
	 * allocations for each read.
	 * @param buffer
	 * @param fc
	 * @return a long read from fc
	 * @throws IOException
	 */
	private final static long readLong(ByteBuffer buffer, FileChannel fc) throws IOException {
		readBytesAndFlip(buffer, fc, 8);
		return buffer.getLong();
	}
	
	/**
	 * Read an int from the given file, using the supplied buffer to prevent
	 * allocations for each read.
	 * @param buffer
	 * @param fc
	 * @return an int read from fc
	 * @throws IOException
	 */
	private final static int readInt(ByteBuffer buffer, FileChannel fc) throws IOException {
		readBytesAndFlip(buffer, fc, 4);
		return buffer.getInt();
	}

	/**
	 * Reads len bytes from file channel fc into buffer
	 * @param buffer used to hold bytes
	 * @param fc file from which to read
	 * @param len number of bytes to read
	 * @throws IOException
	 */
	private final static void readBytesAndFlip(ByteBuffer buffer, FileChannel fc, int len) throws IOException {
		// Names longer than the 128-byte buffer cannot be read back, because limit fails past
		// capacity.
		buffer.clear();
		buffer.limit(len);		
		//Read until we have len bytes
		int nRead = 0;
		while (nRead < len) {
			int read = fc.read(buffer);
			// The EOF check follows the add, but it throws before the loop can use the reduced
			// total.
			nRead += read;
			if (read < 0) {
				throw new IOException("Reached end of file");
			}
		}
		buffer.flip();
	}
	
	/**
	 * Delete all segments in this project
	 */
	public final void dispose() {
		for (Segment s: segments) {
			// Segments built from a list are deleted too, not only the temp files from a read.
			s.getFile().delete();
		}
	}
	
	public List<Segment> getSegments() {
		return segments;
	}
	
		
	public static void main(String[] args) {

		SwingUtilities.invokeLater( new Runnable() {
			@Override
			public void run() {
				try {
					runDemo();
				} catch (IOException e) {
					e.printStackTrace();
				}				
			}			
		});
		
	}
	
	/**
	 * Demo of reading from and writing to segmented PPF files
	 * @throws IOException
	 */
	public static void runDemo() throws IOException {
		JFileChooser jfc = new JFileChooser();
		jfc.setDialogTitle("Choose PPF file");
		if (jfc.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
			File f = jfc.getSelectedFile();
			
			//Read in
			SegmentedPPF ppf = new SegmentedPPF(f);
			
			//Print names
			for (Segment s: ppf.getSegments()) {
				System.out.println(s.getName() + " in file " + s.getFile() + " of length " + s.getFile().length());
			}
			
			List<Segment> withPPF = new ArrayList<Segment>(ppf.getSegments());
			// The chosen file itself is listed as an extra segment in the ".full" copy.
			withPPF.add(new Segment("project.ppf", f));
			
			//Write
			ppf.saveToFile(new File(f.getCanonicalPath() + ".clone"));			
			//Write back to a file with a new segmented PPF
			new SegmentedPPF(withPPF).saveToFile(new File(f.getCanonicalPath() + ".full"));
			
			
		}
	}
}

package com.norratro.pcr.analysis;

import com.norratro.pcr.wells.PCRTarget;

import java.util.List;
import java.util.Set;

import org.tornetro.io.filetypes.FileType;
import org.tornetro.vector.Vec;

/**
 * Dictionary of input data values for the wells of a run, which can be used
 * by an analysis.
 * <p>
 * Values are accessed per well using {@link Key Keys}, which also state their
 * compatibility with {@link FileType FileTypes}.
 * <p>
 * The values obtained from {@link Value Values} are all simple Java constructs
 * (Strings, curves as List of {@link Vec Vecs}, numerical values).
 */
public interface AnalysisData {
	
	/**
	 * The kind of data held by a Value or addressed by a Key.
	 */
	public enum ValueType {
		STRING, NUMBER, CURVE
	}
	
	/**
	 * A single data value for one well. It is read through the accessor matching getType().
	 */
	interface Value {
		
		/**
		 * Gives the type of this {@link Value}
		 * @return
		 */
		ValueType getType();
		
		/**
		 * This value as a String
		 * @return
		 */
		String asString();
		
		/**
		 * This value as a number
		 * @return
		 */
		Double asNumber();
		
		/**
		 * This value as a curve
		 * @return
		 */
		List<Vec> asCurve();
	}
	
	/**
	 * A key used to access values stored in certain formats.
	 */
	interface Key extends Comparable<Key> {
		
		/**
		 * The sub-keys of this {@link Key}, if it defines multiple
		 * sub-keys.
		 * @return
		 */
		List<Key> subKeys();
		
		/**
		 * The type of this {@link Key}
		 * @return
		 */
		ValueType getType();
		
		/**
		 * Indicate whether some {@link FileType} can provide
		 * data for this key.
		 * @param forType
		 * @return
		 */
		boolean formatApplicable(FileType forType);
		
		/**
		 * Retrieve the path used to access this {@link Key} in some
		 * data format.
		 * @param forType
		 * @return
		 */
		String[] forFormat(FileType forType);
		
		/**
		 * Returns the {@link PCRTarget} to which this
		 * {@link Key} refers, in the event that it applies
		 * to a particular target.
		 * @return
		 */
		PCRTarget Target();
		
	}
	
	/**
	 * The number of wells for which this
	 * {@link AnalysisData} holds data.
	 * @return
	 */
	int numWells();
	
	/**
	 * Indicates whether this {@link AnalysisData} holds data for a particular
	 * well identified by a well index.
	 * @param wellIndex
	 * @return
	 */
	boolean hasDataForWell(int wellIndex);
	
	/**
	 * Ranks this data source for the given file type.
	 */
	int priority(FileType forType);
	
	/**
	 * Get all of the {@link Key Keys} compatible with this {@link AnalysisData}.
	 * @return
	 */
	Set<Key> keys();
	
	/**
	 * Get the {@link Value} stored under some {@link Key} for a well.
	 * 
	 * @param wellIndex
	 * @param key
	 * @return
	 */
	Value get(int wellIndex, Key key);
}

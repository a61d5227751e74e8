package org.tornetro.io.filetypes;

import java.util.Comparator;

/**
 * Orders {@link FileSaver}s by ascending priority value, so preferred savers come first.
 */
public class FileSaverPriorityComparator implements Comparator<FileSaver<?>> {

	@Override
	public int compare(FileSaver<?> o1, FileSaver<?> o2) {
		// Integer.compare avoids the overflow that subtracting extreme priority values could
		// cause.
		return Integer.compare(o1.priority(), o2.priority());
	}
}

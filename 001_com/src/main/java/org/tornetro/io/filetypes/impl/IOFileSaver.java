package org.tornetro.io.filetypes.impl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import org.tornetro.io.DataTransformAndFilter;
import org.tornetro.io.IOSystem;
import org.tornetro.io.Versions;
import org.tornetro.io.filetypes.FileSaver;
import org.tornetro.io.filetypes.FileType;
import org.tornetro.transformer.Transformer;
import org.tornetro.util.Target;

/**
 * Saves objects through an {@link IOSystem}, optionally with metadata and the versions of the
 * software. An optional target is given each object before it is saved; an optional
 * {@link DataTransformAndFilter} changes (or refuses) a copy of the object, which is then saved in
 * its place.
 * 
 * @param <T> class of the object saved
 */
public class IOFileSaver<T> implements FileSaver<T> {

	private final IOSystem io;
	private final FileType type;
	private final Versions versions;
	private final Transformer<? super T, Map<String, String>> metadata;
	private final Target<? super T> beforeSave;
	private final DataTransformAndFilter<T> filter;

	/**
	 * @param io IO system to write with
	 * @param type type of the files
	 */
	public IOFileSaver(IOSystem io, FileType type) {
		this(io, type, null, null, null, null);
	}

	/**
	 * @param io IO system to write with
	 * @param type type of the files
	 * @param versions versions stored in each file, or null
	 * @param metadata gives the metadata stored in each file, or null
	 * @param beforeSave given each object before it is saved, or null
	 */
	public IOFileSaver(IOSystem io, FileType type, Versions versions,
			Transformer<? super T, Map<String, String>> metadata, Target<? super T> beforeSave) {
		this(io, type, versions, metadata, beforeSave, null);
	}

	/**
	 * @param io IO system to write with
	 * @param type type of the files
	 * @param versions versions stored in each file, or null
	 * @param metadata gives the metadata stored in each file, or null
	 * @param beforeSave given each object before it is saved, or null
	 * @param filter applied to a copy of each object, which is saved instead, or null
	 */
	public IOFileSaver(IOSystem io, FileType type, Versions versions,
			Transformer<? super T, Map<String, String>> metadata, Target<? super T> beforeSave,
			DataTransformAndFilter<T> filter) {
		this.io = io;
		this.type = type;
		this.versions = versions;
		this.metadata = metadata;
		this.beforeSave = beforeSave;
		this.filter = filter;
	}

	@Override
	public void save(T object, File file) throws IOException {
		// Runs on the caller's object before any copy is made, so its changes reach both the
		// object and the duplicate.
		if (beforeSave != null) {
			beforeSave.put(object);
		}
		T toWrite = object;
		if (filter != null) {
			// The filter works on a duplicate, so the caller's object is left unchanged by it.
			toWrite = io.duplicate(object);
			filter.apply(toWrite);
		}
		// Metadata comes from the object actually written, after filtering.
		Map<String, String> meta = metadata == null ? null : metadata.transform(toWrite);
		// Opening the stream creates or truncates the file before anything is written, so a failed
		// write leaves it partial.
		OutputStream out = new FileOutputStream(file);
		try {
			io.write(toWrite, out, meta, versions);
		} finally {
			// Closed whether or not the write succeeds, so the file handle is not left open.
			out.close();
		}
	}

	@Override
	public void save(T object, File file, Map<String, String> options) throws IOException {
		// Options are ignored; both save methods behave the same.
		save(object, file);
	}

	@Override
	public FileType getFileType() {
		return type;
	}

	@Override
	public int priority() {
		return 0;
	}

	@Override
	public boolean isExporter() {
		// Saved files become the object's file, unlike exports.
		return false;
	}
}

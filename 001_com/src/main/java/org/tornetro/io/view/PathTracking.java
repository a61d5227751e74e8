package org.tornetro.io.view;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.tornetro.collection.CMap;
import org.tornetro.io.HasAssociatedFile;
import org.tornetro.io.HasAssociatedFile.AssociationLocus;
import org.tornetro.properties.Prop;
import org.tornetro.system.Props;
import org.tornetro.util.WeakIdentityDictionary;

/**
 * Used to keep track of which directories have been used for importing/exporting
 * data with a particular purpose in mind. This can then be used to set default
 * directories when choosing files.
 * 
 */
public class PathTracking {
	
	/**
	 * Dictionary of recently saved/opened objects. Cleared by garbage
	 * collection.
	 */
	private static final WeakIdentityDictionary<Object, File> dict = 
		new WeakIdentityDictionary<Object, File>();
	
	/**
	 * List of key, directory pairs. Keys correspond to different purposes for
	 * which files are opened/saved, e.g. auto-saving, exporting data etc.
	 */
	private final Prop<CMap<String, String>> recentDirectories;
	
	/**
	 * Listeners to notify if a directory has changed. This may be used to set
	 * a default directory for a {@link javax.swing.JFileChooser}
	 */
	private final List<PathTrackingListener> listeners;
	
	/**
	 * Default directory to use for new export paths
	 */
	private File defaultDirectory;
	
	/** Default key to use for paths not specified by user*/ 
	public static final String DEFAULT_KEY = "general export and import";
	/** Key used for an export of graphs*/
	public static final String GRAPH_EXPORT_KEY = "Graph export";
	/**Key used for an export of tables*/
	public static final String TABLE_EXPORT_KEY = "Table export";
	/** Key used for autosaving*/
	public static final String AUTOSAVE_KEY = "Auto save";

	/**
	 * Create a new {@link PathTracking}
	 */
	public PathTracking() 
	{
		// Recent directories live in a fresh editable map property here, so nothing is shared with
		// other instances and nothing is persisted unless the caller reads the property.
		recentDirectories = Props.editableMap(String.class, String.class, "recentDirectories");
		listeners = new LinkedList<PathTrackingListener>();
		// Fallback returned by getDirectory for any key never set; it is fixed at construction and
		// never re-read from the system property.
		defaultDirectory = new File(System.getProperty("user.home"));
	}
	
	/**
	 * Create a new {@link PathTracking}
	 * @param recentDirectories storage to keep track of recently used directories
	 */
	public PathTracking(Prop<CMap<String, String>> recentDirectories) 
	{
		// The given property is used as-is, so directories already stored in it are returned by
		// getDirectory right away and later puts write into it.
		this.recentDirectories = recentDirectories;
		listeners = new LinkedList<PathTrackingListener>();
		defaultDirectory = new File(System.getProperty("user.home"));
	}
	
	/**
	 * Add a listener to notify of any changes
	 * @param listener {@link PathTrackingListener} to add
	 */
	public void addPathTrackingListener(PathTrackingListener listener)
	{
		listeners.add(listener);
	}
	
	/**
	 * Remove a listener from the list of those to notify
	 * @param listener {@link PathTrackingListener} to remove
	 */
	public void removePathTrackingListener(PathTrackingListener listener)
	{
		listeners.remove(listener);
	}
	
	/**
	 * Set the chosen directory for the specified key
	 * @param key key to whose directory will be set
	 * @param newDirectory {@link File} to set as new directory for the given key
	 */
	public void setDirectory(String key, File newDirectory)
	{
		// If the file is not a directory, get its parent
		if(!newDirectory.isDirectory())
			newDirectory = newDirectory.getParentFile();
		
		// If it's the same as the current value, nothing should change
		if(recentDirectories.get().containsKey(key)
				&& new File(recentDirectories.get().get(key)).equals(newDirectory))
		{
			// Returning here means listeners are not notified when the directory is unchanged. The
			// comparison is between the stored canonical path and the uncanonicalised new File, so
			// an equal directory reached by a different path still counts as a change.
			return;
		}
		
		// Update the listeners
		for(PathTrackingListener listener : listeners)
		{
			// Listeners hear about the change before the map is updated, so a listener calling
			// getDirectory for this key still sees the old value.
			listener.directoryChanged(key, newDirectory);
		}
		
		// Secondly, update the property with the new value
		try
		{
			// The canonical form is what gets stored, so later comparisons and getDirectory return
			// the resolved path. If the file had no parent, newDirectory is null here and this
			// line throws a NullPointerException that the catch below does not cover.
			recentDirectories.get().put(key, newDirectory.getCanonicalPath());
		}
		catch(IOException e)
		{
			// On an IOException the listeners have already been told of the change but the map
			// keeps its old value.
			e.printStackTrace();
		}
		
	}

	/**
	 * Get the most recent directory set for the specified key. If none has been
	 * set, then this will return the default directory.
	 * @param key Key for which to get file path
	 * @return The {@link File} path
	 */
	public File getDirectory(String key) 
	{
		// Lookup is by exact key string; an unknown or null key falls through to the default
		// directory.
		if(recentDirectories.get().containsKey(key))
		{
			return new File(recentDirectories.get().get(key));
		}
		else
		{
			return defaultDirectory;
		}
	}
	
	/**
	 * Set the directory from the chosen file for the {@link #DEFAULT_KEY}
	 * @param file {@link File} to retrieve the directory from.
	 */
	public void setDirectory(File file)
	{
		// This overload always records under DEFAULT_KEY, so it never affects export-specific
		// keys.
		setDirectory(DEFAULT_KEY, file);
	}

	/**
	 * Get the associated file for an object, if one has been tracked. If the 
	 * object is an {@link HasAssociatedFile} then the values will be retrieved 
	 * from their savable state. Otherwise the {@link PathTracking} will remember
	 * files for each object, cleared by garbage collection. 
	 * @param o Object for which to get file
	 * @return Associated file
	 */
	public File get(Object o)
	{
		if (o instanceof HasAssociatedFile)
		{
			HasAssociatedFile hasSave =
				(HasAssociatedFile) o;
			// A null path means no file is associated yet, and this method returns null rather
			// than a File.
			String fileName = hasSave.associatedFilePath().get();
			if (fileName == null)
				return null;
			else
				return new File(fileName);
		}
		else
		{
			// Other objects are looked up by identity in a weak dictionary, so equal but distinct
			// objects do not share a file, and the entry disappears once the object is collected.
			return dict.get(o);
		}
	}
	
	/** 
	 * Put an association between the specified object and file.  If the object
	 * is an {@link HasAssociatedFile} then the values will be retrieved from
	 * their savable state. Otherwise the {@link PathTracking} will remember
	 * files for each object, cleared by garbage collection.
	 * 
	 * @param object Object to tie to file
	 * @param file File to associate with object
	 * @param target Also store this path in the storage for the given 
	 *        {@link AssociationLocus}
	 */
	public void put(Object object, File file, AssociationLocus target)
	{
		put(object, file, target, DEFAULT_KEY);
	}

	
	/**
	 * Put an association between the specified object and file. If the object
	 * is an {@link HasAssociatedFile} then the values will be retrieved from
	 * their savable state. Otherwise the {@link PathTracking} will remember
	 * files for each object, cleared by garbage collection.
	 * @param object Object to associate with a file
	 * @param file File to put as the associated directory
	 * @param target Also store this path in the storage for the given 
	 *        {@link AssociationLocus}
	 * @param key key for which to associate the path to
	 */
	public void put(Object object, File file, AssociationLocus target, String key) 
	{
		// The directory is recorded under the key before the association is made, for both kinds
		// of object.
		setDirectory(key, file);
		
		if(object instanceof HasAssociatedFile)
		{
			((HasAssociatedFile) object).associateFile(file, target);
		}
		else
		{
			// Non-HasAssociatedFile objects are remembered only in the static dictionary, which is
			// shared by every PathTracking instance.
			dict.put(object, file);
		}
	}
	
	/** 
	 * Put an association between the specified object and file.  If the object
	 * is an {@link HasAssociatedFile} then the values will be retrieved from
	 * their savable state. Otherwise the {@link PathTracking} will remember
	 * files for each object, cleared by garbage collection.<br>
	 * This method will change the path tracking without updating the objects 
	 * HasFile status. 
	 * 
	 * @param object Object to tie to file
	 * @param file File to associate with object
	 * @param target Also store this path in the storage for the given 
	 *        {@link AssociationLocus}
	 * @param key key for which to associate the path to
	 */
	public void putButDoNotAssociate(Object object, File file, AssociationLocus target, String key)
	{
		// Only the key's directory is updated. Object and target are ignored, so a later
		// get(object) does not return this file.
		setDirectory(key, file);
	}

}

package com.norratro.pcr.config.impl;

import com.norratro.pcr.config.GeneralConfig;

import java.io.File;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.collection.CMap;
import org.tornetro.collection.impl.CMapDefault;
import org.tornetro.properties.Prop;
import org.tornetro.util.GeneralUtils;

/**
 * Bean of general settings; every property is editable, and the directory paths start as null
 * until something sets them.
 */
public class GeneralConfigDefault extends BeanDefault implements GeneralConfig
{
	/** Default project directory, as String path name */
	private final Prop<String> defaultProjectDirectory = editable("defaultProjectDirectory", (String)null);
	
	/** Fallback default export directory, as String path name */
	private final Prop<String> defaultExportDirectory = editable("defaultExportDirectory", (String)null);
	
	/** Directories for specific purposes */
	private final Prop<CMap<String, String>> directories = 
		editableMap(String.class, String.class, "directories", new CMapDefault<String, String>());
	
	/** Path of auto-save directory default, as String path name */
	private final Prop<String> autoSaveDirectory = editable("autoSaveDirectory", (String)null);
	
	/** Controls whether auto-saving of project is enabled */
	private final Prop<Boolean> autoSave = editable("autoSave", false);
	
	/** Controls whether prompt is asked when auto-saving of project is enabled */
	private final Prop<Boolean> showAutoSaveDialog = editable("showAutoSaveDialog", false);

	
	/**
	 * Returns the location for path, or, if the path is null or
	 * is not an existing directory, returns (a File representing)
	 * the user's Documents folder instead.
	 * 
	 * @param path
	 * @return a File pointing to the directory
	 */
	@Override
	public File pathAsFile(String path)
	{	
		// The fallback is looked up on every call, even when the given path turns out to be
		// usable.
		File fallback = GeneralUtils.getDocumentsFolder();
		
		//Check if passed in path is null, and if so return fallback
		if(path == null)
		{
			return fallback;
		}
		
		//path isn't null, but might not be an actual directory,
		//in which case return fallback directory
		File file = new File(path);
		// A path naming an existing regular file fails this check and also gets the fallback, so
		// callers always receive a directory or the Documents folder.
		if(file.exists() && file.isDirectory())
		{
			return file;
		}
		
		return fallback;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Prop<String> defaultProjectDirectory()
	{
		return defaultProjectDirectory;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Prop<String> defaultExportDirectory()
	{
		return defaultExportDirectory;
	}

	@Override
	public Prop<String> autoSaveDirectory()
	{
		return autoSaveDirectory;
	}

	@Override
	public Prop<Boolean> autoSave()
	{
		return autoSave;
	}
	
	@Override
	public Prop<Boolean> showAutoSaveDialog()
	{
		return showAutoSaveDialog;
	}
	
	/**
	 * Map of directories kept for specific purposes, keyed by String; it starts empty.
	 */
	@Override
	public Prop<CMap<String, String>> directories()
	{
		return directories;
	}
	
}

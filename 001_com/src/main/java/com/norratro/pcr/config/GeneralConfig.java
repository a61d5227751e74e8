package com.norratro.pcr.config;

import java.io.File;

import org.tornetro.bean.Bean;
import org.tornetro.collection.CMap;
import org.tornetro.properties.Prop;
import org.tornetro.transformer.PathStep;

/**
 * General configuration bean. Should contain general preferences which do not fit anywhere else
 */
public interface GeneralConfig extends Bean
{
	
	
	/**
	 * @return map of directories
	 */
	public Prop<CMap<String, String>> directories();
	
	/**
	 * @return default project directory
	 */
	public Prop<String> defaultProjectDirectory();
	
	/**
	 * @return default export directory
	 */
	public Prop<String> defaultExportDirectory();
	
	/**
	 * @return autosave directory
	 */
	public Prop<String> autoSaveDirectory();
	
	/**
	 * @return boolean denoting whether or not runs should be automatically saved on being completed
	 */
	public Prop<Boolean> autoSave();
	
	/**
	 * @return boolean denoting whether or not to show the auto save dialog when running a run
	 */
	public Prop<Boolean> showAutoSaveDialog();
	
	/**
	 * Path steps from a config to each of its props, used to build props that follow a Reference
	 * to whichever config is current.
	 */
	public static final PathStep<GeneralConfig , CMap<String, String>> toDirectories = new PathStep<GeneralConfig, CMap<String, String>>()
	{

		@Override
		public Prop<CMap<String, String>> transform(GeneralConfig input)
		{
			return input.directories();
		}
		
	};
	
	public static final PathStep<GeneralConfig , String> toAutoSaveDirectory = new PathStep<GeneralConfig, String>()
	{

		@Override
		public Prop<String> transform(GeneralConfig input)
		{
			return input.autoSaveDirectory();
		}
		
	};
	
	public static final PathStep<GeneralConfig , Boolean> toAutoSave = new PathStep<GeneralConfig, Boolean>()
	{

		@Override
		public Prop<Boolean> transform(GeneralConfig input)
		{
			return input.autoSave();
		}
		
	};
	
	public static final PathStep<GeneralConfig , Boolean> toShowAutoSaveDialog = new PathStep<GeneralConfig, Boolean>()
	{

		@Override
		public Prop<Boolean> transform(GeneralConfig input)
		{
			return input.showAutoSaveDialog();
		}
		
	};
	
	public static final PathStep<GeneralConfig , String> toDefaultProjectDirectory = new PathStep<GeneralConfig, String>()
	{

		@Override
		public Prop<String> transform(GeneralConfig input)
		{
			return input.defaultProjectDirectory();
		}
		
	};
	
	public static final PathStep<GeneralConfig , String> toDefaultExportDirectory = new PathStep<GeneralConfig, String>()
	{

		@Override
		public Prop<String> transform(GeneralConfig input)
		{
			return input.defaultExportDirectory();
		}
		
	};
	
	/**
	 * Converts a stored path string to a File; the directory choosers use it as their starting
	 * directory.
	 */
	public File pathAsFile(String path);
	
}

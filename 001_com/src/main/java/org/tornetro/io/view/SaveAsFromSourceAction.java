package org.tornetro.io.view;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;

import org.tornetro.bean.Bean;
import org.tornetro.io.HasAssociatedFile;
import org.tornetro.io.HasAssociatedFile.AssociationLocus;
import org.tornetro.io.filetypes.FileSaver;
import org.tornetro.io.filetypes.FileSaverPriorityComparator;
import org.tornetro.io.filetypes.FileType;
import org.tornetro.io.filetypes.impl.FileTypeFilter;
import org.tornetro.transformer.Transformer;
import org.tornetro.ui.IconFactory;
import org.tornetro.ui.impl.DialogAndWorkerUtil;
import org.tornetro.util.FileUtils;
import org.tornetro.util.GeneralUtils;
import org.tornetro.util.NoInstanceAvailableException;
import org.tornetro.util.Source;
import org.tornetro.view.Views;
import org.tornetro.view.info.Named;

/**
 * An Action to allow save operations to be performed using the Management
 * objects specified. The realisedObject is used to convert the Management into
 * a usable object to save.
 * 
 * @param <T> Type of object to be saved by this action
 */
public class SaveAsFromSourceAction<T extends Bean> extends AbstractAction
{
	/** Logger*/
	private static final Logger logger = GeneralUtils
		.logger(SaveAsFromSourceAction.class);

	/** Default icon for the action */
	private static final Icon icon = Views.getIconFactory().getIcon(
		IconFactory.IconSize.SMALL, "actions", //$NON-NLS-1$
		"document-save-as"); //$NON-NLS-1$
	
	/** The realisedObject being managed by the action */
	private final Source<T> source;

	/** Mapping between fileFilters and {@link FileSaver FileSavers} */
	private final Map<Object, FileSaver<? super T>> filtersToSavers;

	/** Chooser to be used */
	private final JFileChooser chooser;

	/** Tracks paths */
	private final PathTracking pathTracking;

	/** Whether to just save (without showing a dialog) if file path available */
	private final boolean justSaveIfTracked;

	/** Savers */
	private final List<FileSaver<? super T>> savers;
	

	/** FileFilter associated with the default file */
	private FileFilter defaultFilter;
	/** Transformer used to obtain the default filename tied to a Non-{@link Named} object*/
	private final Transformer<T, String> defaultNameTransformer;
	/** Modify file name strings*/
	private final Transformer<String, String> filenameModifier;
	/** Whether to update the {@link PathTracking} and set object's {@link HasAssociatedFile} or not*/
	private boolean updatePathTracking = true;
	/**The action to perform after a desired save has been commited to.*/
	private SaveCommittedAction<T> scAction = null;
	/**The GUI panels to be shown when different file filters are selected*/
	private Map<FileType, FileTypeSettingsPanel> settingsComponents;
	/**The key to be used by the {@link PathTracking}. */
	private String pathTrackingKey = PathTracking.DEFAULT_KEY;
	
	/**
	 * Set what should happen after a save has been commited to (e.g. when the 
	 * user has pressed the \'save\' button in the {@link JFileChooser}
	 * @param scAction
	 */
	public void setSaveCommittedAction(SaveCommittedAction<T> scAction)
	{
		this.scAction = scAction;
	}
	
	/**
	 * Sets a key to be used by the path tracking
	 * @param key
	 */
	public void setPathtrackingKey(String key)
	{
		pathTrackingKey = key;
	}
	
	/**
	 * Gets the key used by the {@link PathTracking} instance.
	 * @return <String> the key to be used by the {@link PathTracking}
	 */
	public String getPathtrackingKey()
	{
		return pathTrackingKey;
	}
	
	/**
	 * Create an action
	 * @param savers Savers to choose between
	 * @param source Source for objects to save
	 * @param name Text for button
	 * @param icon Icon for button
	 * @param description Description
	 * @param mnemonic mnemonic key for button
	 */
	public SaveAsFromSourceAction(
		List<? extends FileSaver<? super T>> savers,
		Source<T> source, String name, Icon icon, String description,
		Integer mnemonic)
	{
		this(savers, source, name, icon, description, mnemonic, null, null, false);
	}

	/**
	 * Constructor allowing a transformer to set the default filename tied to a
	 * non-{@link Named} object. If the defaultNameTransformer is null, the
	 * default behaviour of this is the same as 
	 * {@link #SaveAsFromSourceAction(List, Source, String, Icon, String, Integer, File, PathTracking, boolean, Map, Transformer)}
	 * @param savers Savers to choose between
	 * @param source Source for objects to save
	 * @param name Text for button
	 * @param icon Icon for button
	 * @param description Description
	 * @param mnemonic mnemonic key for button
	 * @param initialDirectory Initial directory for file chooser
	 * @param pathTracking Path tracking for remembering locations
	 * @param justSaveIfTracked Whether to just save (without showing a dialog) if file path available
	 * @param defaultNameTransformer Transformer used to create a default filename for 
	 * non-{@link Named} objects. Can be null.
	 */
	public SaveAsFromSourceAction(
			List<? extends FileSaver<? super T>> savers,
			Source<T> source, 
			String name, 
			Icon icon, 
			String description, 
			Integer mnemonic, 
			File initialDirectory, 
			PathTracking pathTracking, 
			boolean justSaveIfTracked, 
			Transformer<T, String> defaultNameTransformer )
	{
		this(savers, source, name, icon, description, mnemonic, initialDirectory, pathTracking, justSaveIfTracked, null, defaultNameTransformer);
	}

	/**
	 * Constructor allowing a transformer to set the default filename tied to a
	 * non-{@link Named} object. If the defaultNameTransformer is null, the
	 * default behaviour of this is the same as 
	 * {@link #SaveAsFromSourceAction(List, Source, String, Icon, String, Integer, File, PathTracking, boolean...)}
	 * @param savers Savers to choose between
	 * @param source Source for objects to save
	 * @param name Text for button
	 * @param icon Icon for button
	 * @param description Description
	 * @param mnemonic mnemonic key for button
	 * @param initialDirectory Initial directory for file chooser
	 * @param pathTracking Path tracking for remembering locations
	 * @param justSaveIfTracked Whether to just save (without showing a dialog) if file path available
	 * @param settingsComponents a map between specific {@link FileType}s and their respective
	 * GUI component. If no settings panel is to be specified for a certain FileType, map that
	 * {@link FileType} to null.
	 * @param defaultNameTransformer Transformer used to create a default filename for 
	 * non-{@link Named} objects. Can be null.
	 */
	public SaveAsFromSourceAction(
			List<? extends FileSaver<? super T>> savers, 
			Source<T> source, 
			String name, 
			Icon icon, 
			String description, 
			Integer mnemonic, 
			File initialDirectory,
			PathTracking pathTracking, 
			boolean justSaveIfTracked,
			Map<FileType, FileTypeSettingsPanel> settingsComponents,
			Transformer<T, String> defaultNameTransformer )
	{
		this(savers, source, name, icon, description, mnemonic, initialDirectory, pathTracking, justSaveIfTracked, settingsComponents, defaultNameTransformer, JFileChooserImproved.source());
	}

	/**
	 * Constructor allowing a transformer to set the default filename tied to a
	 * non-{@link Named} object. If the defaultNameTransformer is null, the
	 * default behaviour of this is the same as 
	 * {@link #SaveAsFromSourceAction(List, Source, String, Icon, String, Integer, File, PathTracking, boolean...)}
	 * @param savers Savers to choose between
	 * @param source Source for objects to save
	 * @param name Text for button
	 * @param icon Icon for button
	 * @param description Description
	 * @param mnemonic mnemonic key for button
	 * @param initialDirectory Initial directory for file chooser
	 * @param pathTracking Path tracking for remembering locations
	 * @param justSaveIfTracked Whether to just save (without showing a dialog) if file path available
	 * @param settingsComponents a map between specific {@link FileType}s and their respective
	 * GUI component. If no settings panel is to be specified for a certain FileType, map that
	 * {@link FileType} to null.
	 * @param defaultNameTransformer Transformer used to create a default filename for 
	 * non-{@link Named} objects. Can be null.
	 * @param chooserSource Source to use to create a JFileChooser, e.g.
	 *        {@link JFileChooserImproved#source()}
	 */
	public SaveAsFromSourceAction(
			List<? extends FileSaver<? super T>> savers, 
			Source<T> source, 
			String name, 
			Icon icon, 
			String description, 
			Integer mnemonic, 
			File initialDirectory,
			PathTracking pathTracking, 
			boolean justSaveIfTracked,
			Map<FileType, FileTypeSettingsPanel> settingsComponents,
			Transformer<T, String> defaultNameTransformer, 
			Source<JFileChooser> chooserSource)
	{
		this(savers, source, name , icon, description, mnemonic, initialDirectory, pathTracking, justSaveIfTracked, settingsComponents, defaultNameTransformer, chooserSource, null, true);
	}
	
	/**
	 * Constructor allowing a transformer to set the default filename tied to a
	 * non-{@link Named} object. If the defaultNameTransformer is null, the
	 * default behaviour of this is the same as 
	 * {@link #SaveAsFromSourceAction(List, Source, String, Icon, String, Integer, File, PathTracking, boolean...)}
	 * @param savers Savers to choose between
	 * @param source Source for objects to save
	 * @param name Text for button
	 * @param icon Icon for button
	 * @param description Description
	 * @param mnemonic mnemonic key for button
	 * @param initialDirectory Initial directory for file chooser
	 * @param pathTracking Path tracking for remembering locations
	 * @param justSaveIfTracked Whether to just save (without showing a dialog) if file path available
	 * @param settingsComponents a map between specific {@link FileType}s and their respective
	 * GUI component. If no settings panel is to be specified for a certain FileType, map that
	 * {@link FileType} to null.
	 * @param defaultNameTransformer Transformer used to create a default filename for 
	 * non-{@link Named} objects. Can be null.
	 * @param chooserSource Source to use to create a JFileChooser, e.g.
	 *        {@link JFileChooserImproved#source()}
	 * @param filenameModifier Modifies the file name before added to the {@link JFileChooser}
	 * @param updatePathTracking whether to update the {@link PathTracking} instance or not.
	 */
	public SaveAsFromSourceAction(
			List<? extends FileSaver<? super T>> savers, 
			Source<T> source, 
			String name, 
			Icon icon, 
			String description, 
			Integer mnemonic, 
			File initialDirectory,
			PathTracking pathTracking, 
			boolean justSaveIfTracked,
			Map<FileType, FileTypeSettingsPanel> settingsComponents,
			Transformer<T, String> defaultNameTransformer, 
			Source<JFileChooser> chooserSource, 
			Transformer<String, String> filenameModifier,
			boolean updatePathTracking)
	{
		super(name, icon);
		this.filenameModifier = filenameModifier;
		this.updatePathTracking = updatePathTracking;
		this.settingsComponents = settingsComponents;
		this.defaultNameTransformer = defaultNameTransformer;
		
		putValue(SHORT_DESCRIPTION, description);
		
		if (mnemonic != null && mnemonic >= 0)
		{
			putValue(MNEMONIC_KEY, mnemonic);
		}
		
		// A copy is sorted by FileSaverPriorityComparator so the caller's list is untouched. The
		// order decides which filter becomes the default and which saver wins in the just-save
		// loop.
		this.savers = new ArrayList<FileSaver<? super T>>(savers);
		Collections.sort(this.savers, new FileSaverPriorityComparator());
		
		this.source = source;
		
		this.pathTracking = pathTracking;
		this.justSaveIfTracked = justSaveIfTracked;
		
		// A fresh chooser is taken once per action and reused for every save, so the selected file
		// and directory carry over between invocations.
		chooser = chooserSource.get();
		chooser.setDialogTitle(Messages.getString("SaveAction.text")); //$NON-NLS-1$
		
		// Keys are the filter objects themselves, and the chooser's current filter is later used
		// to look up the saver. Filters are created anew here, so only these exact instances
		// match.
		filtersToSavers = new HashMap<Object, FileSaver<? super T>>(savers.size());
		
		final JTabbedPane jtp = new JTabbedPane();
		// Tab indices are recorded both ways so that changing the filter selects the matching tab
		// and choosing a tab selects the matching filter.
		final Map<Object, Integer> filterToIndex = new HashMap<Object, Integer>(savers.size());
		final Map<Integer, Object> indexToFilter = new HashMap<Integer, Object>(savers.size());
		
		defaultFilter = null;

		// Create the file filters
		for (FileSaver<? super T> saver : this.savers)
		{
			FileTypeFilter filter = new FileTypeFilter(saver.getFileType());
			chooser.addChoosableFileFilter(filter);
			filtersToSavers.put(filter, saver);
			// The first saver after sorting supplies the default filter. With an empty saver list
			// it stays null.
			if(defaultFilter == null){
				defaultFilter = filter;
			}
			
			// handles the corresponding settings panel
			if(this.settingsComponents != null){
				// create or get a panel for this filter
				FileTypeSettingsPanel panel = null;
				// A saver whose file type is missing from the map, or mapped to null, gets a
				// placeholder panel.
				if(this.settingsComponents.get(saver.getFileType()) != null)
					panel = this.settingsComponents.get(saver.getFileType());
				else
					panel = new DefaultFileTypeSettingsPanel(Messages.getString("SaveAsFromSourceAction.question_mark"),Messages.getString("SaveAsFromSourceAction.no_component_specified_for_files") + saver.getFileType().getDescription());
				
				// add panel and relations to GUI
				String title = panel.getFileTypeSettingsPanelTitle();
				// The settings panel is given the shared chooser.
				panel.setJFileChooser(chooser);
				
				// The tab count is read before addTab, so it equals the index the new tab will
				// take. For example, the third filter maps to index 2.
				filterToIndex.put(filter, jtp.getTabCount());
				indexToFilter.put(jtp.getTabCount(), filter);
				jtp.addTab(title, panel.getFileTypeSettingsPanel());
			}
			
		}

		// The accept-all filter is removed, so every selectable filter has a saver in
		// filtersToSavers.
		chooser.setAcceptAllFileFilterUsed(false);
		
		// this handles automatic changes
		if(this.settingsComponents != null){
		chooser.addPropertyChangeListener(new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent e)
			{
				if ("fileFilterChanged".equals(e.getPropertyName())) //$NON-NLS-1$ 
				{
					// This fires for every filter change, including the one made in save().
					// filterToIndex holds only this action's filters, and an unknown filter would
					// unbox null here.
					jtp.setSelectedIndex(filterToIndex.get(chooser.getFileFilter()));
				}
			}
		});
		
		chooser.setAccessory(jtp);
		jtp.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent arg0)
			{
				// This and the listener above trigger each other, but setting the same filter or
				// tab again makes no further change, so the loop stops.
				chooser.setFileFilter((FileFilter) indexToFilter.get(jtp.getSelectedIndex()));
			}
		});
		
		// A fixed size keeps the accessory tab pane from squeezing or widening the chooser.
		jtp.setMinimumSize(new Dimension(200, 200));
		jtp.setPreferredSize(new Dimension(200,200));
		}
		
		if (initialDirectory != null)
		{
			// Only the first dialog uses this directory. When pathTracking is set, save()
			// overrides it with the tracked directory each time.
			chooser.setCurrentDirectory(initialDirectory);
		}
	}

	/**
	 * Create a save action with no default file/directory
	 * @param savers
	 * @param realisedObject Source object for realising actual objects
	 * @param name Text for button
	 * @param icon Icon for button
	 * @param description Description
	 * @param mnemonic mnemonic key for button
	 * @param initialDirectory Initial directory for file chooser
	 * @param pathTracking Path tracking for remembering locations
	 * @param justSaveIfTracked Whether to just save (without showing a dialog) if file path available
	 */
	public SaveAsFromSourceAction(
		List<? extends FileSaver<? super T>> savers,
		Source<T> realisedObject, String name, Icon icon, String description,
		Integer mnemonic, File initialDirectory, PathTracking pathTracking, 
		boolean justSaveIfTracked )
	{
		this(savers, realisedObject, name, icon, description, mnemonic, initialDirectory, pathTracking, justSaveIfTracked, null, null);
	}

	/**
	 * Create a save action with no default file/directory and given settings components
	 * @param savers
	 * @param realisedObject Source object for realising actual objects
	 * @param name Text for button
	 * @param icon Icon for button
	 * @param description Description
	 * @param mnemonic mnemonic key for button
	 * @param initialDirectory Initial directory for file chooser
	 * @param pathTracking Path tracking for remembering locations
	 * @param justSaveIfTracked Whether to just save (without showing a dialog) if file path available
	 * @param settingsComponents a map between specific {@link FileType}s and their respective
	 * GUI component
	 */
	public SaveAsFromSourceAction(
		List<? extends FileSaver<? super T>> savers,
		Source<T> realisedObject, String name, Icon icon, String description,
		Integer mnemonic, File initialDirectory, PathTracking pathTracking, 
		boolean justSaveIfTracked, Map<FileType, FileTypeSettingsPanel> settingsComponents )
	{
		this(savers, realisedObject, name, icon, description, mnemonic, initialDirectory, pathTracking, justSaveIfTracked, settingsComponents, null);
	}
	
	
		
	
	/**
	 * @return The default icon for this action
	 */
	public static Icon defaultIcon()
	{
		return icon;
	}

	/**
	 * Create standard Save-as action with default button text, icon and
	 * description
	 * @param <T> type of Bean to be saved
	 * @param savers Savers to choose between
	 * @param realisedObject Source object for realising actual objects
	 * @return the created action
	 */
	public static <T extends Bean> SaveAsFromSourceAction<T> create(
		List<? extends FileSaver<? super T>> savers,
		Source<T> realisedObject )
	{
		return create(savers, realisedObject, null, null, false);
	}

	/**
	 * Create standard Save-as action with default button text, icon and
	 * description
	 * @param <T> type of Bean to be saved
	 * @param savers Savers to choose between
	 * @param realisedObject Source object for realising actual objects
	 * @param initialDirectory Initial directory for the {@link JFileChooser}
	 * @param pathTracking Path tracking for equivalent path
	 * @param justSaveIfTracked Whether to just save (without showing a dialog) if file path available
	 * @return the created action
	 */
	public static <T extends Bean> SaveAsFromSourceAction<T> create(
		List<? extends FileSaver<? super T>> savers,
		Source<T> realisedObject, File initialDirectory, 
		PathTracking pathTracking, boolean justSaveIfTracked )
	{
		return new SaveAsFromSourceAction<T>(savers, realisedObject, Messages
			.getString(justSaveIfTracked ? "SaveAction.text" : "SaveAsAction.text"), icon, //$NON-NLS-1$ //$NON-NLS-2$
			Messages.getString(justSaveIfTracked ? "SaveAction.description" : "SaveAsAction.description"), //$NON-NLS-1$ //$NON-NLS-2$
			Messages.getInt(justSaveIfTracked ? "SaveAction.mnemonic" : "SaveAsAction.mnemonic"), initialDirectory, pathTracking, justSaveIfTracked); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Create standard Save-as action with default button text, icon and
	 * description and the possibility to modify the file name before it is
	 * added to the {@link JFileChooser}
	 * @param <T> type of Bean to be saved
	 * @param savers Savers to choose between
	 * @param realisedObject Source object for realising actual objects
	 * @param initialDirectory Initial directory for the {@link JFileChooser}
	 * @param pathTracking Path tracking for equivalent path
	 * @param justSaveIfTracked Whether to just save (without showing a dialog)
	 *        if file path available
	 * @param filenameModifier Modifies the file name before it is added to the
	 *        {@link JFileChooser}
	 * @param updatePathTracking If changes should be made to objects path
	 *        tracking key
	 * @return the created action
	 */
	public static <T extends Bean> SaveAsFromSourceAction<T> create(
		List<? extends FileSaver<? super T>> savers,
		Source<T> realisedObject, File initialDirectory, 
		PathTracking pathTracking, boolean justSaveIfTracked, Transformer<String, String> filenameModifier, boolean updatePathTracking )
	{
		return new SaveAsFromSourceAction<T>(savers, realisedObject, Messages
				.getString(justSaveIfTracked ? "SaveAction.text" : "SaveAsAction.text"), icon, //$NON-NLS-1$ //$NON-NLS-2$
				Messages.getString(justSaveIfTracked ? "SaveAction.description" : "SaveAsAction.description"), //$NON-NLS-1$ //$NON-NLS-2$
				Messages.getInt(justSaveIfTracked ? "SaveAction.mnemonic" : "SaveAsAction.mnemonic"), initialDirectory, pathTracking, justSaveIfTracked, null, null, JFileChooserImproved.source(), filenameModifier, updatePathTracking); //$NON-NLS-1$ //$NON-NLS-2$
	}

	
	/**
	 * Create standard Save-as action with default button text, icon and
	 * description and given settings components
	 * @param <T> type of Bean to be saved
	 * @param savers Savers to choose between
	 * @param realisedObject Source object for realising actual objects
	 * @param initialDirectory Initial directory for the {@link JFileChooser}
	 * @param pathTracking Path tracking for equivalent path
	 * @param justSaveIfTracked Whether to just save (without showing a dialog) if file path available
	 * @param settingsComponents map which holds a PanelTitle - PanelComponent pair for specific filetypes.
	 * so key and value could be something like "all files into archive" - panel with a set of configuration options
	 * @return the created action
	 */
	public static <T extends Bean> SaveAsFromSourceAction<T> create(
		List<? extends FileSaver<? super T>> savers,
		Source<T> realisedObject, File initialDirectory, 
		PathTracking pathTracking, boolean justSaveIfTracked, Map<FileType, FileTypeSettingsPanel> settingsComponents )
	{
		return new SaveAsFromSourceAction<T>(savers, realisedObject, Messages
			.getString(justSaveIfTracked ? "SaveAction.text" : "SaveAsAction.text"), icon, //$NON-NLS-1$ //$NON-NLS-2$
			Messages.getString(justSaveIfTracked ? "SaveAction.description" : "SaveAsAction.description"), //$NON-NLS-1$ //$NON-NLS-2$
			Messages.getInt(justSaveIfTracked ? "SaveAction.mnemonic" : "SaveAsAction.mnemonic"), initialDirectory, pathTracking, justSaveIfTracked, settingsComponents); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	/**
	 * Create standard Export action with default button text, icon and
	 * description
	 * @param <T> type of Bean to be saved
	 * @param savers Savers to choose between
	 * @param realisedObject Source object for realising actual objects
	 * @return the created action
	 */
	public static <T extends Bean> SaveAsFromSourceAction<T> createExport(
		List<? extends FileSaver<? super T>> savers,
		Source<T> realisedObject )
	{
		return createExport(savers, realisedObject, null, null, false);
	}

	/**
	 * Create standard Export action with default button text, icon and
	 * description
	 * @param <T> type of Bean to be saved
	 * @param savers Savers to choose between
	 * @param realisedObject Source object for realising actual objects
	 * @param initialDirectory Initial directory for file chooser
	 * @param pathTracking Path tracking for remembering locations
	 * @param justSaveIfTracked Whether to just save (without showing a dialog) if file path available
	 * @return the created action
	 */
	public static <T extends Bean> SaveAsFromSourceAction<T> createExport(
		List<? extends FileSaver<? super T>> savers,
		Source<T> realisedObject, File initialDirectory, 
		PathTracking pathTracking, boolean justSaveIfTracked )
	{
		return new SaveAsFromSourceAction<T>(savers, realisedObject, Messages
			.getString(justSaveIfTracked ? "SaveAction.text.export" : "SaveAsAction.text.export"), icon, //$NON-NLS-1$ //$NON-NLS-2$
			Messages.getString(justSaveIfTracked ? "SaveAction.description.export" : "SaveAsAction.description.export"), //$NON-NLS-1$ //$NON-NLS-2$
			Messages.getInt(justSaveIfTracked ? "SaveAction.mnemonic.export" : "SaveAsAction.mnemonic.export"), initialDirectory, pathTracking, justSaveIfTracked); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	/**
	 * Create standard Export action with default button text, icon and
	 * description
	 * @param <T> type of Bean to be saved
	 * @param savers Savers to choose between
	 * @param realisedObject Source object for realising actual objects
	 * @param initialDirectory Initial directory for file chooser
	 * @param pathTracking Path tracking for remembering locations
	 * @param justSaveIfTracked Whether to just save (without showing a dialog) if file path available
	 * @param settingsComponents map which holds a PanelTitle - PanelComponent pair for specific filetypes.
	 * so key and value could be something like "all files into archive" - panel with a set of configuration options
	 * @return the created action
	 */
	public static <T extends Bean> SaveAsFromSourceAction<T> createExport(
		List<? extends FileSaver<? super T>> savers,
		Source<T> realisedObject, File initialDirectory, 
		PathTracking pathTracking, boolean justSaveIfTracked, Map<FileType, FileTypeSettingsPanel> settingsComponents )
	{
		return new SaveAsFromSourceAction<T>(savers, realisedObject, Messages
			.getString(justSaveIfTracked ? "SaveAction.text.export" : "SaveAsAction.text.export"), icon, //$NON-NLS-1$ //$NON-NLS-2$
			Messages.getString(justSaveIfTracked ? "SaveAction.description.export" : "SaveAsAction.description.export"), //$NON-NLS-1$ //$NON-NLS-2$
			Messages.getInt(justSaveIfTracked ? "SaveAction.mnemonic.export" : "SaveAsAction.mnemonic.export"), initialDirectory, pathTracking, justSaveIfTracked, settingsComponents); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	/**
	 * The cast to T is unchecked. The source is typed Source<T>, so the bean is expected to be a
	 * T.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void actionPerformed(ActionEvent e)
	{
		try {
	        final Bean b = source.get();

	        if (b instanceof HasAssociatedFile) {
				HasAssociatedFile haf = (HasAssociatedFile) b;
				// A stored path is preselected only if the file still exists. save() may replace
				// this selection with the path-tracked file anyway.
				String chosenFile = haf.associatedFilePath().get();
				if (chosenFile != null) {
					File file = new File(chosenFile);
					if (file.exists()) {
						chooser.setSelectedFile(file);
					}
				}
			}

	        // save(T) returns at once if the source gives null.
	        save((T) b);
		} catch (NoInstanceAvailableException exception) {
			// When the source has no instance, an error dialog is shown and no chooser appears.
			JOptionPane.showMessageDialog(null,
					Messages.getString("SaveAsFromSourceAction.cannot_save_newline") + //$NON-NLS-1$ 
							exception.getMessage(),
							Messages.getString("SaveAsFromSourceAction.cannot_save_title"), //$NON-NLS-1$
							JOptionPane.ERROR_MESSAGE);
		}
	}


	/** 
	 * Perform equivalent of actionPerformed without passing an ActionEvent. Useful for preconfiguration.
	 */
	public void save()
	{
		// A null event is passed; actionPerformed does not read it.
		actionPerformed(null);
	}
	
	/**
	 * Save the given bean represented by the source. Allows calling outside of
	 * actionPerformed, with a specified object.
	 * @param b Object to save
	 */
	public void save(T b)
	{
		if(b == null)
			return;
		
		// Via direct association
		File currentFile = null;
		// Without path tracking there is no current file, so the just-save path is skipped and the
		// dialog always shows.
		if(pathTracking != null)
			currentFile = pathTracking.get(b);

		// We will traverse configured savers until an appropriate one is found.
		if (justSaveIfTracked && currentFile != null) 
		{
			// Iterate through savers until we find one that works. 
			for(FileSaver<? super T> fs : savers)
			{
				// Build appropriate filter for this file type
				FileTypeFilter filter = new FileTypeFilter(fs.getFileType());
				
				// If it can save to this type, save
				if (filter.accept(currentFile))
				{
					// The first saver in priority order whose filter accepts the tracked file
					// saves it directly. No dialog is shown and scAction is not called.
					actuallySave(b, fs, currentFile);
					return;
				}
			}
		}
		
		
		// If there is a current file, and it belongs to an existing directory, set it
		if(currentFile != null)
		{
			// The tracked file is preselected in its own folder only if that folder still exists.
			// Otherwise the name is moved into the chooser's current directory.
			File parent = currentFile.getParentFile();
			if(parent != null && parent.exists() && parent.isDirectory())
			{
				if(filenameModifier != null)
					currentFile = new File(parent, filenameModifier.transform(currentFile.getName()));
				chooser.setSelectedFile(currentFile);
			}
			else
			{
				String chosenName = currentFile.getName();
				if(filenameModifier != null)
					chosenName = filenameModifier.transform(chosenName);
				chooser.setSelectedFile(
						new File(chooser.getCurrentDirectory(), chosenName));
			}
		}
		else
		{
			
			// An explicit defaultNameTransformer takes precedence over the Named name. The
			// modifier below receives null when neither gives a name.
			String chosenName = null;
			// retrieve the flename from the referenced object, if Named
			if (defaultNameTransformer != null) {
				chosenName = defaultNameTransformer.transform(b);
			} else if (b instanceof Named) {
				Named named = (Named) b;
				chosenName = named.name().get();
			}
			
			if(filenameModifier != null)
				chosenName = filenameModifier.transform(chosenName);
			// Set the selected file to be this under the current directory
			if(chosenName != null){
				// check whether the file name is valid
				String sanitisedFileName = FileUtils.sanitiseFileName(chosenName);
				// Preselection happens only when sanitising returns a name. Otherwise the chooser
				// keeps whatever was selected before.
				if(sanitisedFileName != null){
					chooser.setSelectedFile(
							new File(chooser.getCurrentDirectory(), sanitisedFileName));
				}
			}
		}
		
		// The default filter is reset every time, so the previously chosen file type is not kept
		// between saves.
		chooser.setFileFilter(defaultFilter);
		
		
		// Every settings panel is initialised before each dialog, not only the one for the current
		// filter.
		if (settingsComponents != null)
			for (FileTypeSettingsPanel ftsp : settingsComponents.values())
				if (ftsp != null) ftsp.init();
		
		// The tracked directory for this action's key is applied last, after the selected file was
		// set above, so it can override the folder implied by that selection.
		if(pathTracking != null)
			chooser.setCurrentDirectory(pathTracking.getDirectory(this.pathTrackingKey));
			

		// Cancel or error ends the save here, with no callback and no path change.
		if (chooser.showSaveDialog(null) != JFileChooser.APPROVE_OPTION)
		{
			return;
		}

		// The saver is looked up by the chooser's current filter instance.
		final FileSaver<? super T> fs = filtersToSavers.get(chooser
			.getFileFilter());
		// This is only logged and execution continues, so a null saver throws further down.
		if (fs == null)
		{
			// Should not happen, this is definitely a mis-configuration if it
			// does
			logger
				.log(
					Level.SEVERE,
					"User selected a filter with no associated FileSaver. This should not ever happen."); //$NON-NLS-1$
		}

		// Names are checked for characters FileUtils will replace. Declining the confirmation
		// aborts the whole save.
		File chosen = chooser.getSelectedFile();
		
		String chosenName = chosen.getName();
		// replace unallowed characters
		String sanitised = FileUtils.sanitiseFileName(chosenName);
		if(!chosenName.equals(sanitised)){
			// need to ask user
			int i = JOptionPane.showConfirmDialog(
					null, 
					Messages.getString("SaveAsFromSourceAction.replace_characters_message1") +   //$NON-NLS-1$ 
					Messages.getString("SaveAsFromSourceAction.replace_characters_message2") +  //$NON-NLS-1$ 
					sanitised,
					Messages.getString("SaveAsFromSourceAction.replace_characters_title"),  //$NON-NLS-1$ 
					JOptionPane.OK_CANCEL_OPTION);
			if(i != JOptionPane.YES_OPTION)
				return;
			// Only the final name component is sanitised. The parent directory is kept unchanged.
			chosen = new File(chosen.getParent(), sanitised);
		}
		

		// Ensures the file name matches the saver's file type
		File fixedName = fs.getFileType().enforceNaming(chosen);
		// The overwrite prompt checks the name after the saver's naming has been enforced, which
		// can differ from the name the user typed. Only an explicit Yes proceeds with the save.
		if(fixedName.exists()){
			int i = JOptionPane.showConfirmDialog(
					null, 
					Messages.getString("SaveAsFromSourceAction.overwrite_existing"),  //$NON-NLS-1$
					Messages.getString("SaveAsFromSourceAction.file_exists"),  //$NON-NLS-1$
					JOptionPane.YES_NO_OPTION);
			if(i != JOptionPane.YES_OPTION)
				return;
		}
		
		// The save is committed at this point
		if(scAction != null)
			scAction.saveCommitted(b, fs);
		// Save the realised object
		actuallySave(b, fs, fixedName);
	}

	
	/**
	 * Save given object using specified {@link org.tornetro.io.filetypes.FileSaver} to file.
	 * This in turn executes a {@link javax.swing.SwingWorker} that starts
	 * a modal {@link javax.swing.JDialog} while working.
	 * @param toSave Object to save
	 * @param saver Saver to use
	 * @param file File to use
	 */
	private void actuallySave(
		final T toSave, final FileSaver<? super T> saver, final File file)
	{
		// The background task returns any failure as its result instead of throwing, so done() can
		// report it on the event thread.
		SwingWorker<Exception, Object> sw = new SwingWorker<Exception, Object>()
		{

			@Override
			protected Exception doInBackground()
			{
				try
				{
					saver.save(toSave, file);
					// Path tracking is updated only after a successful save, from the worker
					// thread. Exporters record only the directory; other savers also tie the file
					// to the object.
					if (pathTracking != null && updatePathTracking)
						if (saver.isExporter()) {
							// Just set the directory
							pathTracking.putButDoNotAssociate(toSave, file, AssociationLocus.SAVE, pathTrackingKey);
						} else {
							// Remember the file
							pathTracking.put(toSave, file, AssociationLocus.SAVE, pathTrackingKey);
						}
					return null;
				}
				catch (Exception e)
				{
					return e;
				}
			}

			@Override
			protected void done()
			{
				// get() in done() does not block because the task has already finished. Failures
				// not returned as the result are silently ignored below.
				super.done();
				try
				{
					// A non-null result is the save or tracking exception and is shown to the user
					// with its message.
					Exception toShow = get();
					if (toShow != null)
					{
						toShow.printStackTrace();
						JOptionPane
							.showMessageDialog(
								null,
								toShow.getMessage(),
								Messages.getString("SaveAction.errorTitle"), //$NON-NLS-1$
								JOptionPane.ERROR_MESSAGE);
					}
				}
				catch (Exception e)
				{
					// Should never happen
				}
			}
			
		};
		
		// The worker runs behind a busy dialog that names the target file.
		DialogAndWorkerUtil.busyDialogWhileRunning(null, 
			Messages.getString("SaveAsFromSourceAction.saving_ellipsis"), //$NON-NLS-1$
			Messages.getString("SaveAsFromSourceAction.saving_data_to1")  //$NON-NLS-1$
			+ file.getName()
			+ Messages.getString("SaveAsFromSourceAction.saving_data_to2"), //$NON-NLS-1$
			sw);
	
	}
	
}

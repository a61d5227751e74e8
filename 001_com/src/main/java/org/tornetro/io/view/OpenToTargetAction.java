package org.tornetro.io.view;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

import org.tornetro.io.HasAssociatedFile.AssociationLocus;
import org.tornetro.io.filetypes.FileLoader;
import org.tornetro.io.filetypes.FileType;
import org.tornetro.io.filetypes.impl.FileTypeFilter;
import org.tornetro.ui.IconFactory;
import org.tornetro.ui.impl.DialogAndWorkerUtil;
import org.tornetro.util.NoInstanceAvailableException;
import org.tornetro.util.Source;
import org.tornetro.util.Target;
import org.tornetro.view.Views;

/**
 * An Action letting the user choose a file, loading it with the {@link FileLoader} of the chosen
 * file type (one file filter per loader, the lowest priority value first) and putting the object
 * loaded to a {@link Target}.
 * 
 * @param <T> type of the objects loaded
 */
public class OpenToTargetAction<T> extends AbstractAction {

	/** Default icon for the action */
	private static final Icon icon = Views.getIconFactory().getIcon(
		IconFactory.IconSize.SMALL, "actions", //$NON-NLS-1$
		"document-open"); //$NON-NLS-1$

	private final Target<? super T> target;
	/**
	 * The keys are the filters the chooser returns from getFileFilter. Looking up a filter not
	 * made here gives null.
	 */
	private final Map<Object, FileLoader<?>> filtersToLoaders = new HashMap<Object, FileLoader<?>>();
	private final Map<FileType, FileTypeSettingsPanel> settingsComponents;
	private final PathTracking pathTracking;
	private final boolean updatePathTracking;
	private String pathTrackingKey = PathTracking.DEFAULT_KEY;

	/** Chooser used for every open */
	protected final JFileChooser chooser;

	/**
	 * Create an action without path tracking
	 * @param loaders loaders to choose between
	 * @param target target for the objects loaded
	 * @param name text for the button
	 * @param icon icon for the button
	 * @param description description
	 * @param mnemonic mnemonic key for the button, or null
	 */
	public OpenToTargetAction(List<? extends FileLoader<?>> loaders, Target<? super T> target, String name,
			Icon icon, String description, Integer mnemonic) {
		this(loaders, target, name, icon, description, mnemonic, null, null);
	}

	/**
	 * Create an action
	 * @param loaders loaders to choose between
	 * @param target target for the objects loaded
	 * @param name text for the button
	 * @param icon icon for the button
	 * @param description description
	 * @param mnemonic mnemonic key for the button, or null
	 * @param initialDirectory initial directory of the chooser, or null
	 * @param pathTracking path tracking for remembering locations, or null
	 */
	public OpenToTargetAction(List<? extends FileLoader<?>> loaders, Target<? super T> target, String name,
			Icon icon, String description, Integer mnemonic, File initialDirectory, PathTracking pathTracking) {
		this(loaders, target, name, icon, description, mnemonic, initialDirectory, pathTracking, true);
	}

	/**
	 * Create an action
	 * @param loaders loaders to choose between
	 * @param target target for the objects loaded
	 * @param name text for the button
	 * @param icon icon for the button
	 * @param description description
	 * @param mnemonic mnemonic key for the button, or null
	 * @param initialDirectory initial directory of the chooser, or null
	 * @param pathTracking path tracking for remembering locations, or null
	 * @param updatePathTracking whether to record each file opened in the path tracking
	 */
	public OpenToTargetAction(List<? extends FileLoader<?>> loaders, Target<? super T> target, String name,
			Icon icon, String description, Integer mnemonic, File initialDirectory, PathTracking pathTracking,
			boolean updatePathTracking) {
		this(loaders, target, name, icon, description, mnemonic, initialDirectory, pathTracking,
				updatePathTracking, null, JFileChooserImproved.source());
	}

	/**
	 * Create an action
	 * @param loaders loaders to choose between
	 * @param target target for the objects loaded
	 * @param name text for the button
	 * @param icon icon for the button
	 * @param description description
	 * @param mnemonic mnemonic key for the button, or null
	 * @param initialDirectory initial directory of the chooser, or null
	 * @param pathTracking path tracking for remembering locations, or null
	 * @param updatePathTracking whether to record each file opened in the path tracking
	 * @param settingsComponents panels shown beside the files of each type, or null
	 * @param chooserSource gives the chooser to use
	 */
	public OpenToTargetAction(List<? extends FileLoader<?>> loaders, Target<? super T> target, String name,
			Icon icon, String description, Integer mnemonic, File initialDirectory, PathTracking pathTracking,
			boolean updatePathTracking, Map<FileType, FileTypeSettingsPanel> settingsComponents,
			Source<? extends JFileChooser> chooserSource) {
		super(name, icon);
		putValue(SHORT_DESCRIPTION, description);
		// A negative mnemonic is treated like null, and no key is set.
		if (mnemonic != null && mnemonic >= 0) {
			putValue(MNEMONIC_KEY, mnemonic);
		}
		this.target = target;
		this.pathTracking = pathTracking;
		this.updatePathTracking = updatePathTracking;
		this.settingsComponents = settingsComponents;
		try {
			// One chooser is made here and reused for every open, so its directory and filter
			// carry over between opens.
			chooser = chooserSource.get();
		} catch (NoInstanceAvailableException e) {
			throw new IllegalStateException("No file chooser available", e);
		}

		List<FileLoader<?>> sorted = new ArrayList<FileLoader<?>>(loaders);
		// Collections.sort is stable, so loaders of equal priority keep their list order. The
		// lowest value comes first and becomes the default filter.
		Collections.sort(sorted, (a, b) -> Integer.compare(a.priority(), b.priority()));
		FileTypeFilter defaultFilter = null;
		for (FileLoader<?> loader : sorted) {
			FileTypeFilter filter = new FileTypeFilter(loader.getFileType());
			chooser.addChoosableFileFilter(filter);
			filtersToLoaders.put(filter, loader);
			if (defaultFilter == null) {
				defaultFilter = filter;
			}
		}
		// With the all-files filter removed, every filter the user can pick maps to a loader.
		chooser.setAcceptAllFileFilterUsed(false);
		if (defaultFilter != null) {
			chooser.setFileFilter(defaultFilter);
		}

		if (settingsComponents != null) {
			final JPanel accessory = new JPanel(new BorderLayout());
			// The accessory is set once, and only its contents are swapped when the filter
			// changes.
			chooser.setAccessory(accessory);
			chooser.addPropertyChangeListener(JFileChooser.FILE_FILTER_CHANGED_PROPERTY, new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent e) {
					showSettingsFor(accessory);
				}
			});
			// This is called once here because no filter change fires for the default filter
			// already set.
			showSettingsFor(accessory);
		}

		if (initialDirectory != null) {
			chooser.setCurrentDirectory(initialDirectory);
		}
	}

	/**
	 * Create standard Open action with default button text, icon and description
	 * @param <T> type of the objects loaded
	 * @param loaders loaders to choose between
	 * @param target target for the objects loaded
	 * @param initialDirectory initial directory of the chooser, or null
	 * @param pathTracking path tracking for remembering locations, or null
	 * @param settingsComponents panels shown beside the files of each type, or null
	 * @param updatePathTracking whether to record each file opened in the path tracking
	 * @return the action
	 */
	public static <T> OpenToTargetAction<T> create(List<? extends FileLoader<?>> loaders, Target<? super T> target,
			File initialDirectory, PathTracking pathTracking, Map<FileType, FileTypeSettingsPanel> settingsComponents,
			boolean updatePathTracking) {
		return new OpenToTargetAction<T>(loaders, target, Messages.getString("OpenAction.text"), icon, //$NON-NLS-1$
				Messages.getString("OpenAction.description"), Messages.getInt("OpenAction.mnemonic"), //$NON-NLS-1$ //$NON-NLS-2$
				initialDirectory, pathTracking, updatePathTracking, settingsComponents, JFileChooserImproved.source());
	}

	/**
	 * @return The default icon for this action
	 */
	public static Icon defaultIcon() {
		return icon;
	}

	/**
	 * Sets the key used by the path tracking
	 * @param key key
	 */
	public void setPathtrackingKey(String key) {
		pathTrackingKey = key;
	}

	private void showSettingsFor(JPanel accessory) {
		accessory.removeAll();
		FileLoader<?> loader = filtersToLoaders.get(chooser.getFileFilter());
		// A filter without a loader, or a file type without a panel, leaves the accessory empty.
		FileTypeSettingsPanel panel = loader == null ? null : settingsComponents.get(loader.getFileType());
		if (panel != null) {
			panel.setJFileChooser(chooser);
			accessory.add(panel.getFileTypeSettingsPanel(), BorderLayout.CENTER);
		}
		// After removeAll and add, the panel must be revalidated and repainted for the change to
		// show in an open dialog.
		accessory.revalidate();
		accessory.repaint();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (settingsComponents != null) {
			for (FileTypeSettingsPanel panel : settingsComponents.values()) {
				// Every panel is initialised before each showing, not only the one shown first.
				panel.init();
			}
		}
		if (pathTracking != null) {
			// The tracked directory replaces the initial directory on every open.
			chooser.setCurrentDirectory(pathTracking.getDirectory(pathTrackingKey));
		}
		if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		final FileLoader<?> loader = filtersToLoaders.get(chooser.getFileFilter());
		final File[] files = chooser.isMultiSelectionEnabled() ? chooser.getSelectedFiles()
				: new File[] { chooser.getSelectedFile() };
		// There is no loader when no loaders were given, since then no filter exists.
		if (loader == null || files.length == 0) {
			return;
		}

		final List<String> errors = new LinkedList<String>();
		// Files are loaded on a background thread. done runs on the Swing thread, where the target
		// is fed and dialogs are shown.
		SwingWorker<List<Object[]>, Object> worker = new SwingWorker<List<Object[]>, Object>() {

			@Override
			protected List<Object[]> doInBackground() {
				// Each entry is an object loaded and the file it came from
				List<Object[]> loaded = new ArrayList<Object[]>();
				for (File file : files) {
					try {
						// Objects a file gave before failing stay loaded. A failing file is
						// reported and the remaining files are still loaded.
						for (T instance : instances(loader.load(file))) {
							loaded.add(new Object[] { instance, file });
						}
					} catch (IOException | RuntimeException ex) {
						ex.printStackTrace();
						errors.add(couldNotOpen(file, ex));
					}
				}
				return loaded;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void done() {
				List<Object[]> loaded;
				try {
					// get throws if the background load ended by something not caught there, such
					// as an Error, or was interrupted or cancelled. Its message may be null, which
					// is recorded as "null".
					loaded = get();
				} catch (Exception ex) {
					loaded = Collections.emptyList();
					errors.add(String.valueOf(ex.getMessage()));
				}
				List<T> instances = new ArrayList<T>();
				List<File> instanceFiles = new ArrayList<File>();
				// Each object stays paired with its file, so instances.get(i) came from
				// instanceFiles.get(i), which putAll relies on.
				for (Object[] pair : loaded) {
					instances.add((T) pair[0]);
					instanceFiles.add((File) pair[1]);
					if (pathTracking != null && updatePathTracking) {
						// This records every loaded object before the put, so it includes objects
						// the target then refuses.
						pathTracking.put(pair[0], (File) pair[1], AssociationLocus.OPEN, pathTrackingKey);
					}
				}
				// The target is not called when nothing was loaded.
				if (!instances.isEmpty()) {
					putAll(target, instances, instanceFiles, errors);
				}
				if (!errors.isEmpty()) {
					StringBuilder message = new StringBuilder();
					for (String error : errors) {
						message.append(error).append('\n');
					}
					// All errors of one open are shown together in a single dialog, one per line.
					JOptionPane.showMessageDialog(null, message.toString(),
							Messages.getString("OpenToTargetAction.errorTitle"), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
				}
			}
		};
		DialogAndWorkerUtil.busyDialogWhileRunning(null, Messages.getString("OpenToTargetAction.opening_ellipsis"), //$NON-NLS-1$
				Messages.getString("OpenToTargetAction.opening_files"), worker); //$NON-NLS-1$
	}

	/**
	 * @param loaded the object a loader gave
	 * @return the objects to put to the target
	 */
	@SuppressWarnings("unchecked")
	protected Iterable<T> instances(Object loaded) {
		// By default one loaded object is one object to put.
		return Collections.singletonList((T) loaded);
	}

	/**
	 * Put the objects loaded by one open to the target, on the Swing thread. An object the target
	 * refuses (by throwing) is reported as a file that could not be opened, and the others are
	 * still put.
	 * @param target the target
	 * @param instances the objects
	 * @param files the file each object was loaded from
	 * @param errors messages of the open, to which those of refused objects are added
	 */
	protected void putAll(Target<? super T> target, List<T> instances, List<File> files, List<String> errors) {
		for (int i = 0; i < instances.size(); i++) {
			try {
				// Each put is caught on its own, so one refusal does not stop the rest.
				target.put(instances.get(i));
			} catch (RuntimeException ex) {
				ex.printStackTrace();
				errors.add(couldNotOpen(files.get(i), ex));
			}
		}
	}

	/**
	 * @param file file that could not be opened
	 * @param ex why
	 * @return message telling so
	 */
	private static String couldNotOpen(File file, Exception ex) {
		// The message is the bundle text, the file name, then the exception message on the next
		// line, which may be "null".
		return Messages.getString("OpenToTargetAction.could_not_open") + file.getName() //$NON-NLS-1$
				+ ":\n" + ex.getMessage(); //$NON-NLS-1$
	}
}

package com.norratro.pcr.view.project;

import com.jgoodies.forms.factories.Borders;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import org.tornetro.collection.CList;
import org.tornetro.properties.Prop;
import org.tornetro.properties.list.selection.ListAndSelectionAndValueReference;
import org.tornetro.properties.list.selection.impl.ListAndSelectionAndValueReferenceDefault;
import org.tornetro.system.Props;
import org.tornetro.ui.impl.OKCancelDialog;
import org.tornetro.util.FileUtils;
import org.tornetro.util.NoInstanceAvailableException;
import org.tornetro.util.Source;
import org.tornetro.view.table.TableRowView;
import org.tornetro.view.table.impl.SingleSelectionListTableView;

/**
 * A modal dialog containing a selectable list of 
 * template files, displayed in a 
 * {@link SingleSelectionListTableView}.
 * 
 * @param <T> the type of object to return
 */
public class TemplateSelectionSource<T> implements Source<T> {
	
	/**
	 * The value that was selected
	 */
	private T selection = null;
	
	/**
	 * True if something was selected
	 */
	private boolean selected = false;
	
	/**
	 * The {@link SingleSelectionListTableView} used to "view" the selection
	 */
	private SingleSelectionListTableView<T> view;
	
	/**
	 * The panel shown in the dialog containing the table
	 */
	private JPanel panel;
	
	/**
	 * The parent frame, to use for the dialog
	 */
	private Frame owner;
	
	
	/**
	 * The scroll pane put around the table
	 */
	private JScrollPane scroll;
	
	/**
	 * The modal dialog packaging the list
	 */
	private OKCancelDialog dialog;
	
	/**
	 * The title for the dialog
	 */
	private String title;
	
	/**
	 * A list of all template objects found, for display
	 */
	private final Prop<CList<T>> listProp;
	
	/**
	 * Reference to the list of template objects, its selection and selected value
	 */
	private ListAndSelectionAndValueReference<T> listRef;
	
	/**
	 * Directory containing template files
	 */
	private final File templateDir;
	
	/**
	 * File-to-object function, used for loading file
	 */
	private final Function<File, T> loader;
	
	/**
	 * Used for adding templates to {@link #templateDir}
	 */
	private final JFileChooser chooser;
	
	/**
	 * Holds a map from loaded instances to their source files.
	 * Note that there may be fewer entries listed here, than 
	 * on the list of instances.
	 */
	private final Map<T, File> sourceFiles;
	
	/**
	 * Create a {@link TemplateSelectionSource}
	 * 
	 * @param owner the window from which the dialog originates
	 * @param title the title to be displayed at the top of the dialog
	 * @param templateDir the directory containing the template files
	 * @param loader converts a file into an instance of type T, or
	 * 	returns null if the file does not represent such an instance
	 * @param itemClass the class of type T
	 * @param rowView converter that writes a T to a row of the table
	 * @param showHeader true if the table header should be shown
	 * @param labelText the text to display above the table
	 * @param filter filter for choosing template files to add, or null for none
	 */
	public TemplateSelectionSource(
			Frame owner, 
			String title, 
			File templateDir, 
			Function<File, T> loader,
			Class<T> itemClass, 
			TableRowView<? super T> rowView, 
			boolean showHeader,
			String labelText,
			FileFilter filter) {
		this.owner = owner;
		this.title = title;
		this.templateDir = templateDir;
		this.loader = loader;
		
		listProp = Props.editableList(itemClass, "list");
		sourceFiles = new HashMap<T, File>();
		
		// Initialize the list by looking for suitable objects
		updateListProp();
		listRef = new ListAndSelectionAndValueReferenceDefault<T>(
				itemClass,
				listProp);
		
		// Shared view creation code
		view = new SingleSelectionListTableView<T>(
				listRef, 
				rowView);
		
		// Make the table scrolling, but do not explicitly restrict size
		scroll = new JScrollPane(view.getComponent());
		
		// The header is removed from the table itself, so no column header shows in the scroll
		// pane.
		if (!showHeader) view.getComponent().setTableHeader(null);
		
		panel = new JPanel(new BorderLayout());
		panel.setBorder(Borders.DIALOG_BORDER);
		panel.add(scroll);
		
		if (labelText != null)
			panel.add(new JLabel(labelText), BorderLayout.NORTH);
		
		// Add utility buttons
		JPanel buttons = new JPanel();
		@SuppressWarnings("serial")
		Action addAction = new AbstractAction("Add") {
			@Override
			public void actionPerformed(ActionEvent e) {
				addTemplate();
			}
		};
		@SuppressWarnings("serial")
		Action removeAction = new AbstractAction("Remove") {
			@Override
			public void actionPerformed(ActionEvent e) {
				removeTemplate();
			}
		};
		@SuppressWarnings("serial")
		Action refreshAction = new AbstractAction("Refresh") {
			@Override
			public void actionPerformed(ActionEvent e) {
				updateListProp();
			}
		};
		buttons.add(new JButton(addAction));
		buttons.add(new JButton(removeAction));
		buttons.add(new JButton(refreshAction));
		panel.add(buttons, BorderLayout.SOUTH);
		
		// Remove the table's default ENTER key bindings
		JTable table = view.getComponent();
		// By default a JTable uses ENTER and shift ENTER to move the row selection. Binding them
		// to "none" leaves those keys free for the dialog.
		InputMap im = table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		im.put(KeyStroke.getKeyStroke("ENTER"), "none");
		im.put(KeyStroke.getKeyStroke("shift ENTER"), "none");
		
		// Accept the dialog when the table is double-clicked
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Only a left-button double click accepts the dialog. The dialog is non-null only
				// while get() is showing it, so a click at any other time does nothing.
				if (e.getClickCount() > 1 && e.getButton() == MouseEvent.BUTTON1) {
					if (dialog != null) dialog.ok();
				}
			}
		});
		
		chooser = new JFileChooser(FileUtils.homeDir());
		// The accept-all filter is dropped only when a filter is given. Without one, any file can
		// be chosen.
		if (filter != null) {
			chooser.addChoosableFileFilter(filter);
			chooser.setAcceptAllFileFilterUsed(false);
		}
		chooser.setDialogTitle("Select new template file(s) to add");
		chooser.setMultiSelectionEnabled(true);
	}
	
	/**
	 * Updates {@link #listProp} from the template directory
	 */
	private void updateListProp() {
		// Each file is offered to the loader, and files it returns null for are left out. Loading
		// happens before the lock is taken, so the lock is held only for the swap.
		File[] files = templateDir.listFiles();
		if (files == null) files = new File[0];
		List<T> sources = new ArrayList<>(files.length);
		Map<T, File> sourceFiles = new HashMap<>();
		for (File f : files) {
			T t = loader.apply(f);
			if (t != null) {
				sources.add(t);
				sourceFiles.put(t, f);
			}
		}
		// Update the map and the list while holding the Props lock
		Props.acquire();
		try {
			// The map and the list are replaced together under the lock so that listeners never
			// see a list entry without its file. The map uses the loaded values as keys, so two
			// files loading to equal values share one entry, and the later file wins. That is why
			// the map can hold fewer entries than the list.
			this.sourceFiles.clear();
			this.sourceFiles.putAll(sourceFiles);
			listProp.get().replace(sources);
		} finally {
			Props.release();
		}
	}
	
	/**
	 * Responds to "Add" button press
	 */
	private void addTemplate() {
		// Cancelling or closing the chooser changes nothing and skips the refresh.
		if (chooser.showOpenDialog(owner) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		// Attempt to copy the chosen files to the template directory
		List<File> failed = new ArrayList<>();
		for (File file : chooser.getSelectedFiles()) {
			// Files the loader rejects are skipped silently and are not reported as failures. Only
			// copy errors are listed for the user.
			if (loader.apply(file) == null) {
				// Skip files that don't load as templates
				continue;
			}
			// The copy keeps the chosen file's name inside the template directory.
			File recipientFile = new File(templateDir, file.getName());
			try {
				FileUtils.copyFile(file, recipientFile);
			} catch (IOException e) {
				failed.add(file);
			}
		}
		if (!failed.isEmpty()) {
			// Report some details of failed copies to the user
			// failed should only contain files that are valid
			String message = "Could not copy the following files:";
			for (File file : failed) message += "\n" + file.getName();
			JOptionPane.showMessageDialog(owner, message, "Failed to copy template files", 
					JOptionPane.WARNING_MESSAGE);
		}
		// The list is reloaded even when some copies failed, so any that succeeded still appear.
		updateListProp();
	}
	
	/**
	 * Responds to "Remove" button press
	 */
	private void removeTemplate() {
		// The warning covers three cases: no row is selected, the value has no mapped file, or the
		// delete fails.
		boolean success = false;
		T value = listRef.selectedValue().get();
		if (value != null) {
			File file = sourceFiles.get(value);
			if (file != null) {
				success = file.delete();
			}
		}
		if (! success) {
			JOptionPane.showMessageDialog(owner, 
					"Could not delete file for template.", 
					"Deletion failed", JOptionPane.WARNING_MESSAGE);
		}
		// The list is reloaded after every attempt, so it matches the directory again.
		updateListProp();
	}
	
	/**
	 * Called when the dialog OK button is pressed
	 */
	private void ok() {
		// A negative selection index means no row is selected. Pressing Select in that state is
		// treated like cancelling.
		if (listRef.selection().get() < 0) {
			selection = null;
			selected = false;
		} else {
			selection = listRef.selectedValue().get();
			selected = true;
		}
	}
	
	/**
	 * Called when the dialog is cancelled or closed otherwise
	 */
	private void cancel() {
		selection = null;
		selected = false;
	}

	@Override
	public T get() {
		// The state is reset first so that a result from an earlier call never leaks into this
		// one.
		selection = null;
		selected = false;
		// A new dialog is created on every call, but it wraps the same panel, so the list and its
		// selection carry over between calls.
		dialog = new OKCancelDialog(panel, owner, title, "Select", "Cancel");
		dialog.displayDialog();
		if (dialog.lastClickWasOK()) {
			ok();
		} else {
			cancel();
		}
		// The dialog is cleared so that double clicks arriving after it closes are ignored.
		dialog = null;
		// When the user cancels, closes the dialog, or selects no row, this throws
		// NoInstanceAvailableException instead of returning null.
		if (! selected) throw new NoInstanceAvailableException(
				"User made no selection.");
		return selection;
	}
	
	/**
	 * @param columnClass column class
	 * @return the TableCellEditor that the table should use
	 * 	for the given type
	 */
	public TableCellEditor getDefaultEditor(Class<?> columnClass) {
		return view.getDefaultEditor(columnClass);
	}
	
	/**
	 * @param columnClass column class
	 * @return the TableCellRenderer that the table should use
	 * 	for the given type
	 */
	public TableCellRenderer getDefaultRenderer(Class<?> columnClass) {
		return view.getDefaultRenderer(columnClass);
	}
	
	/**
	 * Set which TableCellEditor is to be used with the given class
	 * 
	 * @param columnClass
	 * @param editor
	 */
	public void setDefaultEditor(Class<?> columnClass, TableCellEditor editor) {
		view.setDefaultEditor(columnClass, editor);
	}
	
	/**
	 * Set which TableCellRenderer is to be used to draw the given class
	 * 
	 * @param columnClass
	 * @param renderer
	 */
	public void setDefaultRenderer(Class<?> columnClass, TableCellRenderer renderer) {
		view.setDefaultRenderer(columnClass, renderer);
	}
	
	public void setRowHeight(int rowHeight) {
		view.setRowHeight(rowHeight);
	}
	
	public void setPreferredSize(final Dimension size) {
		// The size is set on the scroll pane, not the table, so the table still scrolls within
		// that area.
		scroll.setPreferredSize(size);
	}
	
}

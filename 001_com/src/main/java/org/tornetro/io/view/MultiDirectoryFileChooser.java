package org.tornetro.io.view;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.tornetro.util.Source;

/**
 * A file chooser for opening several files from several directories: files selected in one
 * directory are added to a list beside the chooser, and all files in the list are opened together
 * with those selected when the dialog is approved.
 */
public class MultiDirectoryFileChooser extends JFileChooser {

	private final DefaultListModel<File> added = new DefaultListModel<File>();

	public MultiDirectoryFileChooser() {
		// Multi-selection must be on so that super.getSelectedFiles gives every file selected in
		// the current directory.
		setMultiSelectionEnabled(true);
		final JList<File> list = new JList<File>(added);
		JButton add = new JButton(Messages.getString("MultiDirectoryFileChooser.add")); //$NON-NLS-1$
		add.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The super call is used because this class's getSelectedFiles would also return
				// the list itself.
				for (File f : MultiDirectoryFileChooser.super.getSelectedFiles()) {
					// Files already in the list are skipped. File.equals compares the paths.
					if (!added.contains(f)) {
						added.addElement(f);
					}
				}
			}
		});
		JButton remove = new JButton(Messages.getString("MultiDirectoryFileChooser.remove")); //$NON-NLS-1$
		remove.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				for (File f : list.getSelectedValuesList()) {
					// removeElement drops the first equal entry, which is the only one, since add
					// never duplicates.
					added.removeElement(f);
				}
			}
		});
		JPanel buttons = new JPanel(new GridLayout(1, 2));
		buttons.add(add);
		buttons.add(remove);
		JPanel accessory = new JPanel(new BorderLayout());
		accessory.setBorder(BorderFactory.createTitledBorder(
				Messages.getString("MultiDirectoryFileChooser.files_to_open"))); //$NON-NLS-1$
		accessory.add(new JScrollPane(list), BorderLayout.CENTER);
		accessory.add(buttons, BorderLayout.SOUTH);
		accessory.setPreferredSize(new Dimension(250, 200));
		setAccessory(accessory);
	}

	/**
	 * @return the files in the list, followed by those selected and not in the list
	 */
	@Override
	public File[] getSelectedFiles() {
		// The LinkedHashSet keeps the list order first and drops selected files already in the
		// list.
		Set<File> files = new LinkedHashSet<File>();
		for (int i = 0; i < added.size(); i++) {
			files.add(added.get(i));
		}
		for (File f : super.getSelectedFiles()) {
			files.add(f);
		}
		return files.toArray(new File[files.size()]);
	}

	@Override
	public int showOpenDialog(java.awt.Component parent) {
		// The list is emptied on each showing, so files from an earlier open are not opened again.
		added.clear();
		return super.showOpenDialog(parent);
	}

	/**
	 * @param <T> type of the objects opened from the files
	 * @return a source giving a new chooser each time
	 */
	public static <T> Source<JFileChooser> source() {
		return new Source<JFileChooser>() {
			public JFileChooser get() {
				return new MultiDirectoryFileChooser();
			}
		};
	}
}

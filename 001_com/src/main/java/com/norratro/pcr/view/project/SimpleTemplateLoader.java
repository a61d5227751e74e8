package com.norratro.pcr.view.project;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.function.Function;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.tornetro.io.filetypes.impl.FileTypeDefault;
import org.tornetro.io.filetypes.impl.FileTypeFilter;
import org.tornetro.util.FileUtils;
import org.tornetro.util.NoInstanceAvailableException;
import org.tornetro.view.table.impl.TableRowViewDirect;

/**
 * Loads {@link FileTemplate} objects directly from the names and 
 * actual {@link File} objects on disk, subject to filtering, for example
 * to reject non existent, or non normal files at the same time as templates
 * of the wrong file-type.
 * <p>
 * Also provides a demo for using this with a template directory
 * in the user's home directory.
 *
 */
public class SimpleTemplateLoader implements 
	Function<File, FileTemplate> {

	/**
	 * Filter to use 
	 */
	private final FileFilter filter;
	
	/**
	 * Create
	 * 
	 * @param filter describes acceptance and rejection of files
	 */
	public SimpleTemplateLoader(FileFilter filter) {
		super();
		this.filter = filter;
	}

	/**
	 * Returns null when the path is not a regular file or the filter rejects it, for example a
	 * directory or a missing file, so callers must handle null.
	 */
	@Override
	public FileTemplate apply(File file) {
		if (file.isFile() && filter.accept(file)) {
			return new FileTemplate(file.getName(), file);
		} else {
			return null;
		}
	}
	
	/**
	 * See {@link #demo()} 
	 * 
	 * @param args ignored
	 */
	public static void main(String[] args) {
		// The demo builds Swing components, so it is started on the event dispatch thread.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				demo();
			}});
	}

	/**
	 * Demonstrate {@link SimpleTemplateLoader} using a 
	 * {@link TemplateSelectionSource} to present templates in a sensible
	 * manner to the user, with reloading etc.
	 */
	public static void demo() {
		FileTypeDefault fileType = 
			new FileTypeDefault(
				FileTypeDefault.ext(
						"Experiment Template File",
						".ptf"));
		FileTypeFilter filter = new FileTypeFilter(fileType);
		final SimpleTemplateLoader loader =
			new SimpleTemplateLoader(filter);
		File dir = null;
		try {
			// The templates directory is made under the user's home directory; if it cannot be
			// made, the demo shows a message and stops.
			dir = FileUtils.makeHomeDir("/Documents/work/templates");
		} catch (IOException e) {
			JOptionPane.showMessageDialog(null, "Couldn't make templates dir");
			return;
		}
		
		TableRowViewDirect<FileTemplate> rv =
			new TableRowViewDirect<FileTemplate>(
				FileTemplate.class,
				"Templates");
		// Files offered to the user are filtered by the same .ptf filter that the loader applies,
		// so files that could be picked and files that can be loaded match.
		TemplateSelectionSource source = 
			new TemplateSelectionSource<FileTemplate>(
				null, 
				"Select template file",
				dir,
				loader,
				FileTemplate.class, 
				rv, 
				false, 
				"<html>Choose a template to use.<br />" + 
					"You may also add new template files to the selection,<br />" +
					"remove template files, and refresh the list of templates.</html>",
				filter);
		try {
			// get throws NoInstanceAvailableException when nothing is chosen or the dialog is
			// cancelled, rather than returning null.
			FileTemplate template = (FileTemplate) source.get();
			JOptionPane.showMessageDialog(null, "Selected "+template);
		} catch (NoInstanceAvailableException e) {
			JOptionPane.showMessageDialog(null, "No selection or cancelled.");
		}
	}
}

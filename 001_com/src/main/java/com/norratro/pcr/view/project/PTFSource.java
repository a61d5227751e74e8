/*
 * Lets the user pick a template file from a folder under the configuration directory and loads a
 * project from it. getProject is the entry point: it runs getProjectEDT on the event dispatch
 * thread. getProjectEDT lazily creates a PTFSource in the caller's AtomicReference and then calls
 * get. get obtains a FileTemplate from a selection source, loads that file with a
 * ProjectFileLoader, and returns the first project only if it is flagged as a template. On failure
 * it shows a warning dialog where one applies and returns null.
 */
package com.norratro.pcr.view.project;

import com.norratro.pcr.PCR;
import com.norratro.pcr.project.Project;
import com.norratro.pcr.project.ProjectFileLoader;
import com.norratro.pcr.project.ProjectFilter;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.tornetro.io.filetypes.FileLoader;
import org.tornetro.io.filetypes.impl.FileTypeFilter;
import org.tornetro.util.FileUtils;
import org.tornetro.util.NoInstanceAvailableException;
import org.tornetro.util.Source;
import org.tornetro.view.table.impl.TableRowViewDirect;

public class PTFSource implements Source<Project> {

	public final static FileTypeFilter filter = new FileTypeFilter(PCR.FILE_TYPE_PTF);
	public final static SimpleTemplateLoader loader = new SimpleTemplateLoader(filter);
	private static final TableRowViewDirect<FileTemplate> tableRowView = new TableRowViewDirect<FileTemplate>(FileTemplate.class, "Templates");

	/**
	 * Creates a PTF loader that uses the caller's filter; each PTFSource holds its own loader.
	 */
	public final static FileLoader<Iterable<Project>> makeLoader(ProjectFilter filter) {
		return new ProjectFileLoader(PCR.getIOSystem(),
				PCR.FILE_TYPE_PTF, true, filter, true);
	}

	/**
	 * A selection source over the given folder that uses the shared filter, loader and row view,
	 * with a prompt listing the user's options.
	 */
	public static Source<FileTemplate> makeFileTemplateSource(File dir) {
		return new TemplateSelectionSource<FileTemplate>(null, "Select template file", dir, loader,
				FileTemplate.class, tableRowView, false,
				"<html>Choose a template to use.<br />You may also add new template files to the selection,<br />remove template files, and refresh the list of templates.</html>", filter);
	}

	private final Source<FileTemplate> templateSource;
	private final FileLoader<Iterable<Project>> templateLoader;

	public PTFSource(String subPath, ProjectFilter filter) throws IOException {
		// The folder is the configuration directory plus var_templates and subPath; for example,
		// subPath profiles gives var_templates/profiles.
		File dir = new File(PCR.configurationDirectory(), "/var_templates/" + subPath);
		try {
			FileUtils.makeDirs(dir);
		} catch (IOException e) {
			// The message includes the folder path so that getProjectEDT can show it in a dialog
			// as is.
			throw new IOException("Can't access template folder at:\n" + dir + "\nPlease check this folder can be accessed and try again.", e);
		}
		templateSource = makeFileTemplateSource(dir);
		templateLoader = makeLoader(filter);
	}

	@Override
	public Project get() {
		try {
			FileTemplate template = templateSource.get();
			Iterable<Project> projects = templateLoader.load(template.getFile());
			if (projects == null) {
				return null;
			}
			
			// Only the first loaded project is used, and any others in the file are ignored.
			Iterator<Project> iterator = projects.iterator();
			if (iterator == null) {
				return null;
			}
			if (!iterator.hasNext()) {
				return null;
			}
			Project project = iterator.next();
			// Files whose project is not flagged as a template are rejected with a warning instead
			// of being returned.
			if (project.isTemplate().get()) {
				return project;
			} else {
				JOptionPane.showMessageDialog(null, "File is not intended for use as a template, cannot load.", "Invalid template", JOptionPane.WARNING_MESSAGE);
			    return null;
			}
		} catch (NoInstanceAvailableException e) {
			return null;
		} catch (IOException e) {
			JOptionPane.showMessageDialog(null, "Could not load template from file:\n" + e.getMessage(), "Failed to load template", JOptionPane.WARNING_MESSAGE);
		    return null;
		}
	}
	/**
	 * Returns on the calling thread once the dialog work is done. Off the event thread it blocks
	 * in invokeAndWait and passes the result back through an AtomicReference. An exception in the
	 * task or an interrupt yields null.
	 */
	public static Project getProject(final AtomicReference<PTFSource> sourceRef, final String subPath, final ProjectFilter filter) {
		if (SwingUtilities.isEventDispatchThread()) {
			return getProjectEDT(sourceRef, subPath, filter);
		} else {
			final AtomicReference<Project> result = new AtomicReference<Project>();
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					@Override
					public void run() {
						result.set(getProjectEDT(sourceRef, subPath, filter));
					}
				});
				return result.get();
			} catch (InvocationTargetException e) {
				return null;
			} catch (InterruptedException e) {
				return null;
			}
		}
	}

	private static Project getProjectEDT(AtomicReference<PTFSource> sourceRef, String subPath, ProjectFilter filter) {
		// The source is created on first use and cached in sourceRef, and later calls reuse it, so
		// their subPath and filter are ignored. Because getProject routes every call here on the
		// event dispatch thread, this check and set run on one thread.
		if (sourceRef.get() == null) {
			try {
				sourceRef.set(new PTFSource(subPath, filter));
			} catch (IOException e) {
				// If creation fails, sourceRef stays empty, so the next call tries again.
				JOptionPane.showMessageDialog(null, e.getMessage(), "Can't access template directory", JOptionPane.WARNING_MESSAGE);
				return null;	
			}
		}
		return sourceRef.get().get();
	}
}

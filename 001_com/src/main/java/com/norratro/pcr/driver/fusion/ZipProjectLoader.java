/*
 * Loads projects from a zip archive by extracting every entry to a temporary file and handing it
 * to the registered project loaders, tried in ascending priority order. Every entry must be loaded
 * by some loader, or the whole load fails with the collected failure messages. A single project is
 * returned as is. Several are wrapped in a new fused project whose notes list each one's name, run
 * id and notes, unless exactly one of them already is a fused project, which is then returned
 * alone.
 */
package com.norratro.pcr.driver.fusion;

import com.norratro.pcr.PCR;
import com.norratro.pcr.device.run.Run;
import com.norratro.pcr.experiment.Experiment;
import com.norratro.pcr.project.Project;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.tornetro.io.filetypes.FileLoader;
import org.tornetro.io.filetypes.FileType;
import org.tornetro.io.filetypes.impl.FileTypes;

public class ZipProjectLoader implements FileLoader<Iterable<Project>> {

	@Override
	public Iterable<Project> load(File f) throws IOException {
		// Look for loaders
		List<FileLoader<Iterable<Project>>> loaders = new LinkedList<FileLoader<Iterable<Project>>>(PCR
				.fileLoaders());
		
		// Ascending priority, so lower values are tried first; the sort is stable, so loaders with
		// equal priority keep their registered order.
		Collections.sort(loaders, new Comparator<FileLoader<Iterable<Project>>>() {

			@Override
			public int compare(FileLoader<Iterable<Project>> o1, FileLoader<Iterable<Project>> o2) {
				int p1 = o1.priority();
				int p2 = o2.priority();
				if (p1 < p2)
					return -1;
				else if (p1 > p2)
					return 1;
				else
					return 0;
			}
		});
		
		List<Project> subProjects = new LinkedList<Project>();
		int numProjFiles = 0;

		ZipInputStream zin = null;
		InputStream in = null; 
		try {
			in = new FileInputStream(f);
			zin = new ZipInputStream(in);
			ZipEntry ze = null;
			while ((ze = zin.getNextEntry()) != null) {
				// For each entry, create a separate temp file.
				File tempFile = File.createTempFile(f.getName(), entryFileName(ze.getName()));
				FileOutputStream outFile = null;
				try {
					outFile = new FileOutputStream(tempFile);
					byte[] buf = new byte[2048];
					int len;
					// Reads only the current entry's bytes, because the zip stream reports the end
					// of each entry separately.
					while ((len = zin.read(buf)) > 0) {
						outFile.write(buf, 0, len);
					}
				} finally {
					if(outFile != null)
						outFile.close();
				}				
				
				
				// Now look for loader to handle project file. 
				List<FileLoader<Iterable<Project>>> capableLoaders = new LinkedList<FileLoader<Iterable<Project>>>();
				for (FileLoader<Iterable<Project>> loader : loaders)
				{
					if (loader.getFileType().accept(tempFile))
						capableLoaders.add(loader);
				}
				boolean loaded = false;
				String messages = "";
				// The first loader that succeeds wins; IO and unsupported-operation failures are
				// recorded and the next loader is tried, while other exceptions propagate.
				for (FileLoader<Iterable<Project>> loader : capableLoaders)
				{			
					try
					{
						// Load all projects in file
						for (Project project : loader.load(tempFile))
						{
							subProjects.add(project);
						}
						loaded = true;
						break;
					}
					catch (IOException e)
					{
						messages += "Loader \"" + loader.getFileType().getDescription() + "\" failed: "
								+ e.getMessage() + "\n";
					}
					catch (UnsupportedOperationException e)
					{
						messages += "Loader \"" + loader.getFileType().getDescription() + "\" failed: "
								+ e.getMessage() + "\n";
					}						
				}
				// Also reached when no loader accepts the entry at all.
				if (!loaded)
				{
					String msg = messages;
					throw new IOException(msg);
				}
				numProjFiles++;
			} // end while
		} finally {
			// Closing the zip stream closes the file stream beneath it; the file stream is closed
			// directly only when wrapping it failed.
			if(zin != null)
				zin.close();
			else if(in != null)
				in.close();
		}
		
		if(subProjects.isEmpty())
			throw new IOException("None of the " + numProjFiles + " files in the zip contain a valid Project.");
		
		if(subProjects.size() == 1)
			return subProjects;
		
		
		// It contains more than one project: wrap them in a single fused project,
		// unless the zip already contains one.
		
		// Check if the project list contains a fused project.
		int numFused = 0;
		for(Project p : subProjects) {
			if(p instanceof FusionProject) 
				numFused++;
		}
		
		if(numFused == 0) {
			// Create a fused project
			String messages = "<html>This fused project was loaded from a .zip file which contained " + subProjects.size() + " files.";
			FusionProject fp = new FusionProject(new LinkedList());
			for(Project p : subProjects) {
				fp.projects().get().add(p);
				messages += "<br>"
						  + "<h1>" + p.name().get() + "</h1>"
						  + "<h3>" + p.experiment().get().run().get().id().get() +"</h3>"
						  + p.notes().get()
						  + "<br>";
			}
			fp.notes().set(messages + "</html>");
			return Arrays.asList(fp);			
		} else if(numFused == 1) {
			// Return the single fused project in list
			for(Project p : subProjects) {
				if(p instanceof FusionProject) {
					// Any non-fused projects beside the single fused one are left out of the
					// result.
					return Arrays.asList(p);
				}
			}
		}
		// Reached only when there are two or more fused projects.
		throw new IOException("The zip file should contain at most one fused project. It contains " + numFused + " fused projects."); 
	}

	private static String entryFileName(String entryName) {
		// Keeps the text after the last slash or backslash, so a/b\c.xml gives c.xml; a name with
		// neither separator is kept whole because the index is -1.
		int sep = Math.max(entryName.lastIndexOf('/'), entryName.lastIndexOf('\\'));
		return entryName.substring(sep + 1);
	}

	@Override
	public FileType getFileType() {
		return FileTypes.zip();
	}

	@Override
	public int priority() {
		return 300;
	}
}

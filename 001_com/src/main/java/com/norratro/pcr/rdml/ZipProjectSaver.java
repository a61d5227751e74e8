/*
 * Writes a project into a zip archive, one entry per project, each saved first through
 * PCR.fileSaver() to a temporary file and then copied into its own entry. The main project's entry
 * comes first, named after its sanitised name plus ".ppf". Each subproject follows under a name
 * made unique against all names already used by appending a counter.
 */
package com.norratro.pcr.rdml;

import com.norratro.pcr.PCR;
import com.norratro.pcr.project.Project;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.tornetro.io.filetypes.FileSaver;
import org.tornetro.io.filetypes.FileType;
import org.tornetro.io.filetypes.impl.FileTypes;
import org.tornetro.util.FileUtils;

/**
 * Exporter for zip project files. These are zip files which contain other
 * project files within separate zip entries.
 */
public class ZipProjectSaver implements FileSaver<Project> {

    /**
     * Saves the project to a temporary file, then streams that file into a new entry named name.
     * The caller must not have another entry open.
     */
    private static void exportToZip(ZipOutputStream zipStream, Project project, String name)
            throws IOException {
        // write a temp file
        File temp = File.createTempFile(name, "toZip");
        // The saver writes to a file, so its output is copied into the archive from disk.
        PCR.fileSaver()
                .save(project, temp);

        // add it to the zip
        zipStream.putNextEntry(new ZipEntry(name));

        FileInputStream in = new FileInputStream(temp);

        // Transfer bytes from the file to the ZIP file
        byte[] buf = new byte[1024];
        int len;
        // read returns -1 at end of file, which ends the copy.
        while ((len = in.read(buf)) > 0) {
            zipStream.write(buf, 0, len);
        }

        // Complete the entry
        in.close();
        zipStream.closeEntry();
    }

    @Override
    public void save(Project project, File file, Map<String, String> options) throws IOException {
        save(project, file);
    }

    @Override
    public void save(Project project, File file) throws IOException {
        // A null list means there are no subprojects. An empty list takes the else branch and
        // still yields only the main entry.
        List<Project> subProjects = (List<Project>) project.getSubProjects();

        // no subFiles to concatenate - just do regular save
        if (subProjects == null) {
            FileOutputStream fos = null;
            ZipOutputStream zipStream = null;
            try {
                fos = new FileOutputStream(file);
                zipStream = new ZipOutputStream(fos);

                String name = project.name()
                        .get();
                exportToZip(zipStream, project,
                        FileUtils.sanitiseFileName(name + ".ppf"));
            } finally {
                // Closing the zip stream also closes the file stream, so the file stream is closed
                // directly only when the zip stream was never created.
                if (zipStream != null) {
                    zipStream.close();
                } else if (fos != null) {
                    fos.close();
                }
            }
        } else {
            FileOutputStream fos = null;
            ZipOutputStream zipStream = null;
            try {
                fos = new FileOutputStream(file);
                zipStream = new ZipOutputStream(fos);

                // keep track of used filenames
                Set<String> names = new TreeSet<String>();

                // put the main project first
                String parentName = project.name()
                        .get();
                String name = FileUtils.sanitiseFileName(parentName + ".ppf");
                exportToZip(zipStream, project, name);
                // Collision checks use sanitised names and include the main project's name.
                names.add(name);

                // add sub projects
                for (Project subProject : subProjects) {
                    String subPrjName = FileUtils
                            .sanitiseFileName(subProject.name()
                                    .get()
                                    + ".ppf");
                    // Numbering starts at 2. For example, with the main project "Main" and two
                    // subprojects named "Run", the entries are "Main.ppf", "Run.ppf" and "Run
                    // 2.ppf".
                    int i = 2;
                    while (names.contains(subPrjName)) {
                        subPrjName = FileUtils.sanitiseFileName(subProject.name()
                                .get()
                                + " " + i + ".ppf");
                        i++;
                    }
                    names.add(subPrjName);

                    exportToZip(zipStream, subProject, subPrjName);
                }

            } finally {
                if (zipStream != null) {
                    zipStream.close();
                } else if (fos != null) {
                    fos.close();
                }
            }
        }
    }

    @Override
    public FileType getFileType() {
        return FileTypes.zip();
    }

    @Override
    public int priority() {
        return 300;
    }

    @Override
    public boolean isExporter() {
        return true;
    }

}

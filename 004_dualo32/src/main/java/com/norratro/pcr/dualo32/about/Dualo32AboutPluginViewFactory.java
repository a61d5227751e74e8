package com.norratro.pcr.dualo32.about;

import com.norratro.pcr.PCR;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.tornetro.reference.Reference;
import org.tornetro.system.Props;
import org.tornetro.util.GeneralUtils;
import org.tornetro.util.StringUtilities;
import org.tornetro.util.ViewUtils;
import org.tornetro.view.JView;
import org.tornetro.view.impl.CompositeView;
import org.tornetro.view.primitive.impl.StringPropTextFieldEditor;

/**
 * Has only a static factory method and holds no state apart from the logger.
 */
public class Dualo32AboutPluginViewFactory {

    private static final Logger logger = GeneralUtils.logger(Dualo32AboutPluginViewFactory.class);

    /**
     * The layout has three columns: a 16px margin, a growing content column and another 16px
     * margin. Content goes in the even rows from 2 to 12, and the odd rows are fixed gaps. Row 10
     * is "fill:pref:grow", so the text field placed there takes up any extra height.
     */
    public static JView makeView(Reference<? extends Dualo32AboutPlugin> dualo32AboutPluginRef) {
        List<JView> views = new LinkedList<>();

        // Create the main panel
        DefaultFormBuilder b = new DefaultFormBuilder(new FormLayout("16px, fill:10dlu:grow, 16px",
            "19px, pref, 8px, pref, 14px, pref, 3px, pref, 10px, fill:pref:grow, 7px, pref, 12px"));
        CellConstraints cc = new CellConstraints();

        // Load image for about box
        ImageIcon aboutBoxImage = new ImageIcon(Dualo32AboutPluginViewFactory.class
            .getResource("AboutImage.png"));

        // A JLabel does not paint its background unless it is opaque. Without setOpaque(true), the
        // white background would not appear behind the image.
        JLabel image = new JLabel(aboutBoxImage);
        image.setHorizontalAlignment(SwingConstants.LEFT);
        image.setBackground(Color.WHITE);
        image.setOpaque(true);

        // Software title 
        JLabel title = new JLabel("Dualo 32 Software");
        // deriveFont(float) changes only the size and deriveFont(int) changes only the style, so
        // chaining them gives a bold font at 20 points.
        title.setFont(title.getFont().deriveFont(20f).deriveFont(Font.BOLD));
        title.setForeground(new Color(165, 165, 165));

        // Software version
        JLabel version = new JLabel("Version " + PCR.userVersionNumberString(false));
        // The version text comes from PCR.userVersionNumberString(false) each time the view is
        // built.
        version.setFont(version.getFont().deriveFont(12f).deriveFont(Font.BOLD));

        // Additional about box details
        JLabel details = new JLabel("Copyright 2011-2019 Sample Devices Co.");
        details.setFont(details.getFont().deriveFont(12f).deriveFont(Font.BOLD));

        // Get about text
        String text = "";

        // The path starts with "/", so it is looked up from the classpath root and not from this
        // class's package.
        try {
            text = StringUtilities.stringFromStream(Dualo32AboutPluginViewFactory.class
                .getResourceAsStream("/com/norratro/pcr/about/AboutText.txt"));
        } catch (IOException ex) {
            // When reading fails, text keeps its empty default and the view is still built.
            logger.log(Level.WARNING, "Can't load about text resource", ex);
        }

        // Add multi line text field
        StringPropTextFieldEditor licenseTextField = StringPropTextFieldEditor.create(
            Props.create("disclaimer", text), true, false);

        // Use a fixed width font for easier readability
        licenseTextField.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));

        // Allow user to save software logs
        Action saveLogAction = new AbstractAction("Save Software Logs to File...") {
            // Runs when the button is pressed. It asks for a directory, copies each log file into
            // an entry of a zip file in that directory, and shows one dialog for the result.
            @Override
            public void actionPerformed(ActionEvent e) {
                // ------------------------------------------------------------
                // Query user for save location

                JFileChooser logFileChooser = new JFileChooser();
                logFileChooser.setDialogTitle("Choose directory to save log file");
                // Only directories can be chosen, so the selected file is used as the parent
                // folder of the fixed archive name.
                logFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

                // Only save if user asks for it
                if (logFileChooser.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) {
                    // If the dialog is cancelled or fails, nothing is written and no message
                    // appears.
                    return;
                }

                // Get file path
                File logFileLocation = logFileChooser.getSelectedFile();

                // Default file to save
                File zipFile = new File(logFileLocation, "Dualo32LogFiles.mgl");

                // ------------------------------------------------------------
                // Log files we plan to save
                final byte[] buffer = new byte[2048];

                // Each key becomes the entry name inside the zip, and each value is the source
                // file in the configuration directory. Because this is a HashMap, the order of the
                // entries in the archive is not fixed.
                Map<String, File> logFiles = new HashMap<>();
                logFiles.put("pecan_standard_output.txt", new File(PCR.configurationDirectory(),
                    "pecan_standard_output.txt"));
                logFiles.put("pecan_standard_error.txt", new File(PCR.configurationDirectory(),
                    "pecan_standard_error.txt"));

                // This becomes true only after every entry has been written without an
                // IOException, which controls whether the success message is shown.
                boolean ok = false;

                // ------------------------------------------------------------
                // Save logs to zip file

                try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
                    for (Map.Entry<String, File> entry : logFiles.entrySet()) {
                        String filename = entry.getKey();
                        File f = entry.getValue();

                        // If a log file is missing, FileInputStream throws an IOException. That
                        // ends the loop, so no later entries are written, and the error dialog is
                        // shown.
                        try (InputStream in = new FileInputStream(f)) {
                            ZipEntry zipEntry = new ZipEntry(filename);
                            // Bytes written after putNextEntry go into this entry until closeEntry
                            // is called.
                            out.putNextEntry(zipEntry);

                            try {
                                int count;

                                // read returns -1 at the end of the stream and may fill less than
                                // the 2048-byte buffer. Only count bytes are written each time, so
                                // for example a 5000-byte file is copied as 2048, 2048 and 904.
                                while ((count = in.read(buffer)) != -1) {
                                    out.write(buffer, 0, count);
                                }
                            } finally {
                                // Putting closeEntry in finally ensures the entry is closed even
                                // if copying fails partway through.
                                out.closeEntry();
                            }
                        }
                    }

                    ok = true;
                } catch (IOException ex) {
                    // The exception message is added after a line break so the user can see why it
                    // failed.
                    JOptionPane.showMessageDialog(null, "Failed to save log files:\n" + ex.getMessage(),
                        "Failed to save log files", JOptionPane.ERROR_MESSAGE);
                }

                // Tell user everything went ok (if it did)
                if (ok) {
                    // Reached only when ok is true, so a failed save shows only the error dialog.
                    JOptionPane.showMessageDialog(null, "Log files saved, please provide to support");
                }
            }
        };

        // The button takes its label from the action's name and runs the action when clicked.
        JButton saveLogFileButton = new JButton(saveLogAction);

        // Each add is followed by row += 2, so the components land in rows 2, 4, 6, 8, 10 and 12,
        // matching the pref and grow rows of the layout.
        int row = 2;

        // Add the rows to the main panel
        b.add(image, cc.xy(2, row));
        row += 2;

        b.add(title, cc.xy(2, row));
        row += 2;

        b.add(version, cc.xy(2, row));
        row += 2;

        b.add(details, cc.xy(2, row));
        row += 2;

        b.add(licenseTextField.getComponent(), cc.xy(2, row));
        row += 2;

        // Add a button on the left below the about text
        JPanel logFilePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 3));
        // The FlowLayout panel lets the button keep its preferred width at the left edge instead
        // of stretching across the filled column.
        logFilePanel.add(saveLogFileButton);

        b.add(logFilePanel, cc.xy(2, row));
        row += 2;

        // Group panel using full software name
        String name = "About Dualo 32 Software";
        // groupPane wraps the finished form panel in a group with this title, and that group is
        // the component the returned view shows.
        JPanel groupPanel = ViewUtils.groupPane(name, b.getPanel());

        // Return view for panel with all children
        return new CompositeView<>(views, groupPanel, true);
    }
}

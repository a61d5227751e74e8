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
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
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

public class Dualo32R2AboutPluginViewFactory {

	private static final Logger logger = GeneralUtils.logger(Dualo32R2AboutPluginViewFactory.class);
	
	public static JView makeView(Reference<? extends Dualo32R2AboutPlugin> aFactoryReference) {
		
		// List of views (used at end for composite view)
		LinkedList<JView> viewList = new LinkedList<JView>();
		
		// Build form
		DefaultFormBuilder formBuilder = new DefaultFormBuilder(new FormLayout("16px, fill:10dlu:grow, 16px",
				"19px, pref, 8px, pref, 14px, pref, " +
				"3px, pref, 10px, fill:pref:grow, 7px, pref, 12px"));

		// Cell constraints to use
		CellConstraints cellCon = new CellConstraints();
		
		// The label is left-aligned and opaque on white, so the whole cell behind the image is
		// painted white.
		JLabel lIcon = new JLabel(new ImageIcon(Dualo32R2AboutPluginViewFactory.class.getResource("AboutImage.png")));
		lIcon.setHorizontalAlignment(SwingConstants.LEFT);
		lIcon.setBackground(Color.white);
		lIcon.setOpaque(true);
		
		JLabel lSoftware = new JLabel("Dualo 32 R2 Software");
		lSoftware.setFont(lSoftware.getFont().deriveFont(20.0f).deriveFont(Font.BOLD));
		lSoftware.setForeground(new Color(165, 165, 165));
		
		// The version text is read from PCR.userVersionNumberString(false) when the view is built
		// and is not updated afterwards.
		JLabel lVersion = new JLabel("Version " + PCR.userVersionNumberString(false));
		lVersion.setFont(lVersion.getFont().deriveFont(12.0f).deriveFont(Font.BOLD));
		
		JLabel lCopyright = new JLabel("Copyright 2011-2019 Northwind Instruments");
		lCopyright.setFont(lCopyright.getFont().deriveFont(12.0f).deriveFont(Font.BOLD));

		// Starting from an empty string means an IOException while reading the resource still
		// yields a panel, with only a logged warning.
		String disclaimerText = "";
		try {
			disclaimerText = StringUtilities.stringFromStream(
					Dualo32R2AboutPluginViewFactory.class.getResourceAsStream("/com/norratro/pcr/about/AboutText.txt"));
		} catch (IOException e) {
			logger.log(Level.WARNING, "Can't load about text resource", e);
		}
		StringPropTextFieldEditor tDisclaimerText = 
				StringPropTextFieldEditor.create(Props.create("disclaimer", disclaimerText), true, false);
		tDisclaimerText.setFont(new Font("Monospaced", Font.PLAIN, 12));		
		
		JButton bSaveLogs = 
				new JButton(new AbstractAction("Save Software Logs to File...") {
					@Override
					public void actionPerformed(ActionEvent e) {
						JFileChooser fileChooser = new JFileChooser();
						fileChooser.setDialogTitle("Choose directory to save log file");
						fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
						// showSaveDialog returns 0 (APPROVE_OPTION) only when a directory was
						// chosen, so an error result also stops here, not just cancel.
						if(fileChooser.showSaveDialog(null)!=0) return; // Cancel was pressed
						File dir = fileChooser.getSelectedFile();
						// The archive name is fixed, so saving twice into the same directory
						// overwrites the earlier archive.
						File zipFile = new File(dir, "Dualo32LogFiles.mgl");
						byte[] buf = new byte[2048];
						// Maps each entry name inside the archive to its source file. HashMap
						// iteration decides the order in which the entries are written.
						Map<String, File> logFiles = new HashMap<>();
						logFiles.put("pecan_standard_output.txt", new File(PCR.configurationDirectory(), "pecan_standard_output.txt"));
						logFiles.put("pecan_standard_error.txt", new File(PCR.configurationDirectory(), "pecan_standard_error.txt"));
						boolean ok = true;
						// try-with-resources closes the zip stream, which finishes the archive
						// file, even when copying a log fails.
						try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
						    for (Map.Entry<String, File> entry : logFiles.entrySet()) {
						    	String entryName = entry.getKey();
						    	File fileToZip = entry.getValue();
						        // A missing log file throws here. That skips any remaining
						        // entries, jumps to the error dialog and leaves ok false, so the
						        // success message is not shown.
						        try (FileInputStream in = new FileInputStream(fileToZip)) {
						            ZipEntry ze = new ZipEntry(entryName);
						            out.putNextEntry(ze);
						            try {
							            int len;
							            while ((len = in.read(buf)) != -1) {
							                out.write(buf, 0, len);
							            }
						            } finally {
						            	// closeEntry sits in finally so that a read error still
						            	// closes the current entry before the exception reaches
						            	// the outer catch.
						            	out.closeEntry();
						            }
						        } 
						    }
						} catch (IOException e1) {
							JOptionPane.showMessageDialog(null, "Failed to save log files:\n" + e1.getMessage(), "Failed to save log files", JOptionPane.ERROR_MESSAGE);
							ok = false;
						}
						
						if(ok) {
							JOptionPane.showMessageDialog(null, "Log files saved, please provide to support");
						}
					}
					
				});
		

		
		int currentYInd = 2; // 1 is empty, watch out for 2 last
		
		formBuilder.add(lIcon, cellCon.xy(2, currentYInd)); currentYInd+=2;
		
		formBuilder.add(lSoftware, cellCon.xy(2, currentYInd)); currentYInd+=2;
		
		formBuilder.add(lVersion, cellCon.xy(2, currentYInd)); currentYInd+=2;
		
		formBuilder.add(lCopyright, cellCon.xy(2, currentYInd)); currentYInd+=2;
		
		formBuilder.add(tDisclaimerText.getComponent(), cellCon.xy(2, currentYInd)); currentYInd+=2;
		
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 3));
		buttonPanel.add(bSaveLogs);
		
		formBuilder.add(buttonPanel, cellCon.xy(2, currentYInd)); currentYInd+=2;
		
		// Keep panel to group
		JPanel inputsPanel = formBuilder.getPanel();
		
		// Place in titled panel
		JPanel aboutPanel = ViewUtils.groupPane("About Dualo 32 R2 Software", inputsPanel);
		
		// return composite view with view list
		return new CompositeView<JComponent>(viewList, aboutPanel, true);
	}
}

/*
 * Builds a one-row panel of three buttons that act on the region mask held by maskRef, reading the
 * mask from the reference at each click so they always work on its current value. Align rearranges
 * the mask from its marked corners using the droop value. Optimise fits the mask first in Y and
 * then in X against the bright image, with the dark image optional, and then interpolates two
 * hard-coded index triples. Send writes the mask to a temporary binary file and hands it to
 * Real32Driver for delivery to a chosen instrument.
 */
package com.norratro.pcr.driver.impl.real.view;

import com.norratro.communications.ITISNetworkConnectionException;
import com.norratro.fso.mask.RegionMask;
import com.norratro.fso.opticalcalibration.ExtractException;
import com.norratro.fso.opticalcalibration.SpectralExtractionUtils;
import com.norratro.imaging.image.BinaryImage;
import com.norratro.imaging.image.ImageStream;
import com.norratro.pcr.driver.impl.real.Real32Driver;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JOptionPane;

import org.tornetro.properties.Prop;
import org.tornetro.reference.Reference;
import org.tornetro.view.JView;
import org.tornetro.view.impl.CompositeView;

public class NanoMaskEditingViewFactory
{
	public static JView makeView(
		final Reference<RegionMask> maskRef,
		final Prop<Double> droop,
		final Prop<BinaryImage> image,
		final Prop<BinaryImage> darkImage)
	{
		// Nothing is ever added to this list, so the composite view gets an empty sub-view list
		// and only wraps the button panel.
		List<Object> subViews = new LinkedList<Object>();
		
		// Align region mask from the corners marked in the mask, using the droop value
		JButton arrangeBtn = new JButton(new AbstractAction("Align")
		{
			@Override
			public void actionPerformed(ActionEvent arg0)
			{
				((RegionMask) maskRef.value().get()).arrangeFromCorners(droop.get());
			}
		});
		
		// Find the best mask position over the current image
		JButton optimiseBtn = new JButton(new AbstractAction("Optimise")
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Optimise does nothing without a bright image; a missing dark image is allowed
				// and passes a null dark stream.
				if (null == image.get())
				{ return; }

				int offSetDarkIdx = 0; // 0-indexed
				int iterationNum = 10;

				RegionMask testMask = maskRef.value().get();
				// One weight per mask channel, all set to 1.0, so every channel counts equally in
				// the Y fit.
				double[] chanWght = new double[testMask.channels().get()];
				for (int i = 0; i < chanWght.length; i++ )
				{
					chanWght[i] = 1.0;
				}

				// Extract the bright image
				ImageStream imageStream = image.get().createStream();
				ImageStream darkStream = null;
				if (null != darkImage.get())
				{
					darkStream = darkImage.get().createStream();
				}

				try
				{
					SpectralExtractionUtils.optimiseMaskY(
						testMask,
						imageStream,
						darkStream,
						iterationNum,
						offSetDarkIdx,
						chanWght);
					// Runs after the Y fit, on the same mask and streams; if either fit throws, an
					// error dialog is shown and the interpolation below still runs.
					SpectralExtractionUtils.optimiseMaskX(testMask, imageStream, darkStream, iterationNum);
				}
				catch (ExtractException e1)
				{
					JOptionPane.showMessageDialog(null, e1.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				}

				// Do interpolation in Y
				// Indices are 0 base
				testMask.interpolatePosition(7, 8, 9);
				testMask.interpolatePosition(24, 25, 26);
			}
		});

		// Send the current mask to the instrument, if we can find it
		JButton sendMaskBtn = new JButton(new AbstractAction("Send to Instrument")
		{
			@Override
			public void actionPerformed(ActionEvent arg0)
			{
				File outFile;
				try
				{
					// A new uniquely named temp file is made on each click, and each one is
					// deleted when the JVM exits.
					outFile = File.createTempFile("regionmask", ".brm");
					outFile.deleteOnExit();
					RegionMask mask = maskRef.value().get();
					RegionMask.binaryFileSaver().save(mask, outFile);
				}
				catch (IOException e)
				{
					JOptionPane.showMessageDialog(null, "Cannot save region mask to temp file.", "Error", JOptionPane.ERROR_MESSAGE);
					return;
				}

				Map<String, File> files = new HashMap<String, File>();
				// The temp file is registered under the fixed key regionmask.brm, whatever its
				// random temp name is.
				files.put("regionmask.brm", outFile);
				try
				{
					// The success dialog appears only when the send returns true; a false result
					// shows nothing here.
					if (Real32Driver.sendFilesToChosenInstrumentLibFirmware(files))
						JOptionPane.showMessageDialog(null, "New region mask sent successfully, POWER CYCLE to use it");
				}
				catch (IOException e1)
				{
					JOptionPane.showMessageDialog(null, "File send failed: " + e1.getMessage());
				}
				catch (ITISNetworkConnectionException e1)
				{
					JOptionPane.showMessageDialog(null, "Network connection failed: " + e1.getMessage());
				}
			}
		});

		// Provide these actions in a simple line of buttons
		FormLayout layout = new FormLayout(
			"pref, 3dlu, pref, 3dlu, pref",
			"pref");
		// The column spec places the buttons in columns 1, 3 and 5, with 3dlu gaps in columns 2
		// and 4.
		DefaultFormBuilder builder = new DefaultFormBuilder(layout);
		CellConstraints cc = new CellConstraints();
		
		builder.add(arrangeBtn, cc.xy(1, 1));
		builder.add(optimiseBtn, cc.xy(3, 1));
		builder.add(sendMaskBtn, cc.xy(5, 1));

		// Build final composite view
		return new CompositeView<Object>(subViews, builder.getPanel(), true); 
	}
}

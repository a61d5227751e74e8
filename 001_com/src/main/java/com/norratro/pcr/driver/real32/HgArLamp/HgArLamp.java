package com.norratro.pcr.driver.real32.HgArLamp;

import com.norratro.serial.SerialComms;
import com.norratro.serial.SerialDevices;

import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Simple class for interfacing to the HgAr lamp relay board
 */
public class HgArLamp
{

	/** Comms to instrument */
	private final SerialComms comms;

	/**
	 * Create lamp control, finding an appropriate serial port
	 * 
	 * @throws IOException if lamp not found
	 */
	public HgArLamp() throws IOException {
		// SerialDevices.find returns null rather than throwing when no port answers to this
		// identity, so the null check is the only failure signal.
		comms = SerialDevices.find("HgArLampRelayV1.0");
		if (comms == null) {
			throw new IOException("Can't find HgAr Lamp Relay controller.");
		}

	}

	/**
	 * Set the lamp power
	 * 
	 * @param on true to turn on, false to turn off
	 * @throws IOException if comms fail
	 */
	public void set(boolean on) throws IOException {
		// The relay board takes a single character command, "l" for on and "d" for off; failures
		// surface as IOException from the serial layer.
		comms.commandSingle(on ? "l" : "d");
	}

	/**
	 * Release the serial port
	 */
	public void close() {
		// After close the instance holds a released port, so set must not be called again.
		comms.close();
	}

	public static void main(final String[] args) {
		// All window construction happens on the Swing event thread; a missing lamp only prints a
		// trace and no window appears.
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run() {
				try {
					final HgArLamp lamp = new HgArLamp();
					JFrame f = new JFrame("HgAr Lamp Test");

					JButton on = new JButton(new AbstractAction("On")
					{
						@Override
						public void actionPerformed(ActionEvent arg0) {
							try {
								lamp.set(true);
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					});
					JButton off = new JButton(new AbstractAction("Off")
					{
						@Override
						public void actionPerformed(ActionEvent arg0) {
							try {
								lamp.set(false);
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					});
					JPanel p = new JPanel();
					p.add(on);
					p.add(off);
					
					// Closing is handled by the listener below so the serial port is released
					// before the JVM exits.
					f.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
					f.addWindowListener(new WindowAdapter()
					{
						@Override
						public void windowClosing(WindowEvent e) {
							super.windowClosing(e);
							// Release the port before exit so the device is not left held by a
							// dead process.
							lamp.close();
							System.exit(0);
						}
					});
					f.add(p);
					f.pack();
					f.setVisible(true);
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		});
	}
}

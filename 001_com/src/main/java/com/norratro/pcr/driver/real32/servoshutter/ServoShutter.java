/*
 * Controls a servo-driven shutter over serial. The constructor finds the controller, passing 15000
 * as a second lookup argument, and throws IOException if it is absent. light maps on and off to
 * two fixed servo angles, and toAngleInDegrees sends an angle as a two-part command. main provides
 * a two-button Swing test window that shows failures in dialogs and closes the port when the
 * window closes.
 */
package com.norratro.pcr.driver.real32.servoshutter;

import com.norratro.serial.SerialComms;
import com.norratro.serial.SerialDevices;

import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Hardware control for servo shutter
 *
 */
public class ServoShutter {
	private final SerialComms comms = SerialDevices.find("ServoShutterV1.0", 15000);
		
	public ServoShutter() throws IOException {
		if(comms == null) {
			throw new IOException("Can't find Servo Shutter controller.");
		}
	}
	
	/**
	 * Move the servo to the given number of degrees (0 to 180)
	 * @param degrees
	 * @throws IOException
	 */
	private void toAngleInDegrees(int degrees) throws IOException {
		// Out-of-range angles are rejected before anything is written, so the device never
		// receives a command prefix without its angle. For example, 200 throws with 200 in the
		// message.
		if(degrees < 0 || degrees > 180) {
			throw new IOException("Only angles 0 to 180 degrees are valid, got " + degrees);
		}
		
		// The command is the single character a followed by the angle as one byte, so these two
		// writes must stay in this order.
		comms.commandSingle("a");
		comms.commandByte(degrees);
	}

	/**
	 * Turn the light on or off
	 * @param aPowerOn If true, turn light on, if false block light
	 * @throws IOException
	 */
	public void light(boolean aPowerOn) throws IOException {
		// On maps to 150 degrees and off to 90. Both lie inside the 0 to 180 range that
		// toAngleInDegrees enforces.
		if(aPowerOn) {
			toAngleInDegrees(150);
		} else {
			toAngleInDegrees(90);
		}
	}
	
	/**
	 * Close the serial port
	 */
	public void close() {
		comms.close();
	}
	
	/**
	 * Main method used for debugging
	 * @param args
	 */
	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				try {
					final ServoShutter servo = new ServoShutter();
					JFrame frame = new JFrame("Servo Shutter Test");
					JPanel pnlButtons = new JPanel();
					JButton bLight = new JButton(new AbstractAction("Light") {
						public void actionPerformed(ActionEvent event) {
							try {
								servo.light(true);
							} catch(IOException e) {
								// A failed move is shown to the user and logged, and the window
								// stays open so another attempt can be made.
								JOptionPane.showMessageDialog(null, "Failed: "+e.getMessage());
								e.printStackTrace();
							}
						}								
					});
					JButton bDark = new JButton(new AbstractAction("Dark") {
						public void actionPerformed(ActionEvent event) {
							try {
								servo.light(false);
							} catch(IOException e) {
								JOptionPane.showMessageDialog(null, "Failed: "+e.getMessage());
								e.printStackTrace();
							}
						}				
					});
					pnlButtons.add(bLight);
					pnlButtons.add(bDark);
					frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
					frame.addWindowListener(new WindowAdapter() {
						@Override
						public void windowClosing(WindowEvent e) {
							super.windowClosing(e);
							servo.close();
							System.exit(0);
						}
					});
					frame.add(pnlButtons);
					frame.pack();
					frame.setVisible(true);
				} catch(IOException e) {
					// If construction fails, the message appears in a dialog and no test window
					// opens.
					JOptionPane.showMessageDialog(null, "Can't connect to servo shutter controller:\n"+e.getMessage());
					e.printStackTrace();
				}
			}			
		});
	}
}

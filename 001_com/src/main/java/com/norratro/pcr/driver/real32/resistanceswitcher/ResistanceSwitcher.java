/*
 * Drives a resistance-switching controller over serial. Building an instance looks the device up
 * by its identifying string and throws IOException if no device is found. set sends the single
 * command byte held by a ResistanceSet constant, and close releases the port. The enum is the only
 * source of command bytes, so each selectable state is one constant. main opens a Swing test
 * window whose four buttons call set and whose close handler calls close before exiting.
 */
package com.norratro.pcr.driver.real32.resistanceswitcher;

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
import javax.swing.WindowConstants;

public class ResistanceSwitcher {

	/**
	 * Each constant pairs the command byte sent to the controller with a nominal resistance in
	 * ohms. OFF sends byte 0 and reports -1 from getOhms instead of a resistance.
	 */
	public enum ResistanceSet {
		R100(0x15, 100), 
		R500(0x2a, 500), 
		R2000(0x3f, 2000), 
		OFF(0, -1);
		
		private final int commandByte;
		private final double ohms;
		
		private ResistanceSet(int commandByte, double ohms) {
			this.commandByte = commandByte;
			this.ohms = ohms;
		}
		
		public final int getCommandByte() {
			return commandByte;
		}
		
		public double getOhms() {
			return ohms;
		}
	}
	
	/**
	 * Looked up once per instance as a field initializer, which runs before the constructor body,
	 * so the null check there sees the lookup result.
	 */
	private final SerialComms comms = SerialDevices.find("ResistorSwitcherV1.0");
	
	public ResistanceSwitcher() throws IOException {
		if(comms == null) {
			throw new IOException("Can't find Resistance Switcher controller.");
		}
	}
	
	/**
	 * Set the resistance
	 * @param set
	 * @throws IOException
	 */
	public void set(ResistanceSet set) throws IOException {
		// The byte always comes from an enum constant, so no range check is needed. A null
		// argument fails on getCommandByte before anything is written.
		comms.commandByte(set.getCommandByte());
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
				// If the controller cannot be found, the constructor throws, this catch prints the
				// stack trace, and no window is shown.
				try {
					final ResistanceSwitcher switcher = new ResistanceSwitcher();
					JFrame frame = new JFrame("Resistance Switcher Test");
					JButton bR100 = new JButton(new AbstractAction("100R") {
						public void actionPerformed(ActionEvent event) {
							try {
								switcher.set(ResistanceSet.R100);
							} catch (IOException e) {
								e.printStackTrace();
							}
						}			
					});
					JButton bR500 = new JButton(new AbstractAction("500R") {

						@Override
						public void actionPerformed(ActionEvent e) {
							try {
								switcher.set(ResistanceSet.R500);
							} catch (IOException e1) {
								e1.printStackTrace();
							}
						}
						
					});
					JButton bR2000 = new JButton(new AbstractAction("2000R") {

						@Override
						public void actionPerformed(ActionEvent arg0) {
							try {
								switcher.set(ResistanceSet.R2000);
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						
					});
					JButton bOff = new JButton(new AbstractAction("Off") {

						@Override
						public void actionPerformed(ActionEvent arg0) {
							try {
								switcher.set(ResistanceSet.OFF);
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						
					});
					JPanel pnlButtons = new JPanel();
					pnlButtons.add(bR100);
					pnlButtons.add(bR500);
					pnlButtons.add(bR2000);
					pnlButtons.add(bOff);
					// The default close is disabled so that closing goes through the listener
					// below, which closes the serial port before calling System.exit.
					frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
					frame.addWindowListener(new WindowAdapter() {
						@Override
						public void windowClosing(WindowEvent e) {
							super.windowClosing(e);
							switcher.close();
							System.exit(0);
						}
					});
					frame.add(pnlButtons);
					frame.pack();
					frame.setVisible(true);				
				} catch(IOException e) {
					e.printStackTrace();
				}
			}			
		});
	}
}

/*
 * Drives a serial-attached filter stepper controller. The constructor locates the device through
 * SerialDevices and fails with IOException if none is found, and each movement method then sends a
 * one-token command over that shared SerialComms link. toFilter sends the filter index itself as
 * the command text, after checking it lies in 0..5. main builds a test window with a home button
 * and six per-index buttons that report IOExceptions in a dialog, and closing that window closes
 * the link before exiting the JVM.
 */
package com.norratro.pcr.driver.real32.filterstepper;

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

/**
 * Interface to the Filter Stepper controller
 */
public class FilterStepper {

  /**
   * The single link used by every command; this instance owns it and releases it in close.
   */
  private final SerialComms comms;

  public FilterStepper() throws IOException {
    // A null result is turned into an IOException, so no instance can exist without a link.
    this.comms = SerialDevices.find("FilterStepperV1.0", 15000);
    if(comms == null) {
      throw new IOException("Can't find Filter Stepper controller.");
    }
  }
  
  /**
   * Moves stepper to the home position (first filter), with default speed settings
   * 
   * @throws IOException
   */
  public void firstFilter() throws IOException {
    comms.commandSingle("f");
  }
  
  /**
   * Moves stepper to the specified filter, with default speed settings
   * 
   * @param index Index to move to, >= 0 and <= 5
   * @throws IOException If the index is out of range or on I/O failure
   */
  public void toFilter(int index) throws IOException {
    // Example: toFilter(6) throws before anything is sent, while toFilter(3) sends the command
    // "3".
    if(index < 0 || index > 5) {
      throw new IOException("Only filter indices 0 to 5 are valid, got " + index);
    }
    comms.commandSingle(Integer.toString(index));
  }
  
  public void disable() throws IOException {
    comms.commandSingle("d");
  }
  
  /**
   * Releases the serial link; main calls this from its window-closing handler.
   */
  public void close() {
    comms.close();
  }
  
  /**
   * Builds a button labelled with the index, so index 2 gives "To Filter 2"; a failed move shows
   * the exception message in a dialog and prints the trace.
   */
  public static JButton filterButton(final FilterStepper filters, final int index) {
    return new JButton(new AbstractAction("To Filter " + index) {
      public void actionPerformed(ActionEvent arg0) {
        try {
          filters.toFilter(index);
        } catch (IOException e) {
          JOptionPane.showMessageDialog(null, 
              "Failed: " + e.getMessage());      
          e.printStackTrace();
        }
      }
    });    
  }
  
  public static void main(final String[] args) {
    // All setup, including the device search, runs on the Swing event thread; if connecting fails,
    // a dialog is shown and no window is created.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        try {
          final FilterStepper filters = new FilterStepper();
          JFrame f = new JFrame("Filter Stepper Test");          
          
          JButton returnButton = new JButton(new AbstractAction("First Filter (Home)") {
            public void actionPerformed(ActionEvent arg0) {
              try {
                filters.firstFilter();
              } catch (IOException e) {
                JOptionPane.showMessageDialog(null, 
                    "Failed: " + e.getMessage());      
                e.printStackTrace();
              }
            }
          });
       
          JPanel panel = new JPanel();
          panel.add(returnButton);
          // Six buttons for indices 0..5, matching the range toFilter accepts.
          for(int i = 0; i < 6; i++) {
            panel.add(filterButton(filters, i));
          }
          
          // DO_NOTHING_ON_CLOSE hands shutdown to the listener below, which closes the serial link
          // before calling System.exit.
          f.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
          f.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
              super.windowClosing(e);
              filters.close();
              System.exit(0);
            }
          });
          
          f.add(panel);
          f.pack();
          f.setVisible(true);
        } catch (IOException e1) {
          JOptionPane.showMessageDialog(null, 
              "Can't connect to filter stepper controller:\n" + e1.getMessage());
          e1.printStackTrace();
        }
      }
    });
  }

}

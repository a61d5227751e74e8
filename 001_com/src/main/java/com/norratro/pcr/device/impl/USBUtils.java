package com.norratro.pcr.device.impl;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileSystemView;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

import org.tornetro.collection.CList;
import org.tornetro.collection.impl.CListDefault;
import org.tornetro.properties.Prop;
import org.tornetro.system.Props;
import org.tornetro.ui.impl.DialogAndWorkerUtil;
import org.tornetro.util.StopWatch;
import org.tornetro.view.table.TableRowView;
import org.tornetro.view.table.TableRowViewListener;
import org.tornetro.view.table.columns.ColumnInfo;
import org.tornetro.view.table.columns.ColumnLayout;
import org.tornetro.view.table.columns.impl.ColumnInfoDefault;
import org.tornetro.view.table.impl.SingleSelectionListTableView;

/**
 * Miscellaneous utilities
 */
public class USBUtils 
{
	private static final DecimalFormat format = new DecimalFormat("0.0");
	private static final DecimalFormat speedFormat = new DecimalFormat("0.00");
	
	/**
	 * @param file file to write, will be deleted after test (if a non-USB device, etc. this could therefore be a hard disk - beware!)
	 * @param sizeKiB size in KiB to write
	 * @return time in seconds taken to write the given file size.
	 * @throws IOException
	 */
	public static final double singleUSBDriveTest(File file, int sizeKiB) throws IOException
	{
		StopWatch sw = new StopWatch();
		
		FileOutputStream ros = new FileOutputStream(file);
		try {
		FileChannel fc = ros.getChannel();
		ByteBuffer bb = ByteBuffer.allocate(1024);
		// The same 1 KiB buffer is written sizeKiB times; rewind resets its position so each write
		// sends the full 1024 bytes again.
		for (int counter = 0; counter < sizeKiB; counter++) {
			fc.write(bb);
			bb.rewind();
		}			
		
		//try to rely on this being blocking, there may not be own way yet
		fc.force(true);
		// Forcing the channel and syncing the descriptor before stopping the clock makes the
		// timing include the flush to the device, not just copying into the OS cache.
		ros.getFD().sync();
		
		double result = sw.stop();
		
		//Close before deleting so the delete also works where open files are locked
		ros.close();
		// The test file is removed whatever it was, so the target must never be a file worth
		// keeping.
		file.delete();
		
		System.out.println("Wrote " + sizeKiB + "KiB in " + result + "s.");
		
		return  result;
		} finally {
		// Closing again in finally covers the early exits; a second close on an already closed
		// stream does nothing.
		ros.close();
		}
	}
	
	/**
	 * Guess at a file's write speed.
	 * Beware that a speed test heavily saturates the USB or disk bus, so may not be wise to use
	 * for continuous monitoring.
	 * 
	 * @param file file to write, will be deleted after test (if a non-USB device, etc. this could therefore be a hard disk - beware!)
	 * @return estimated speed in MB/s
	 * @throws IOException
	 */
	public static final double measureFileWriteSpeed(final File file) throws IOException
	{
		//Can change while supporting threads
		final AtomicReference<Double> speed = new AtomicReference<Double>(null);				
		
		//Stores possible IOException
		final AtomicReference<IOException> exception = new AtomicReference<IOException>(null);				
		
		//Try to run measurement in background to keep it responsive
		SwingWorker<IOException, Object> worker = new SwingWorker<IOException, Object>()
		{			
			@Override
			protected IOException doInBackground() 
			{
				// Failures are returned as values, not thrown, so done() can read them through
				// get() on the event thread.
				try
				{
					//Run a small test to try to quickly detect inappropriate devices (over USB, not too slow)
					double returnShort = singleUSBDriveTest(file, 100);
					
					//Check if this seems slow
					//100KiB / 5s = 20KB/s (which is already fairly painful, 
					//			but at least avoids timing out due to awt events, 
					//			so may be usable even if generally slow)
					if(returnShort > 5)
					{
						return new IOException(Messages.getString("USBUtils.usb_too_slow_to_measure")); //$NON-NLS-1$
					}
										
					//Run the actual test to try to get a more quantitative reading now. 
					//Could use the original time readings to get an extrapolated answer, but trying again reduces
					//chances of caching on the device confusing the results
					double returnSpeed =	singleUSBDriveTest(file, 10240);
					// The 10240 KiB written is 10 MiB, so the speed is 10 divided by the seconds
					// taken; 2 s gives 5 MB/s.
					speed.set((10240.0 / 1024.0) / returnSpeed);

				} 
				catch (IOException e) 
				{
					return new IOException(Messages.getString("USBUtils.usb_test_could_not_write_to_drive"), e); //$NON-NLS-1$
				}
				return null;
			}
			
			/**
			 * Store exceptions so they can be used when checking for errors out of the SwingWorker
			 */
			@Override
			protected void done() 
			{	
				try 
				{
					// get() returns at once here because done runs only after doInBackground has
					// finished.
					IOException result = get();
					
					//Try to propagate exceptions
					if(result != null)
					{
						exception.set(result);
						// Clearing the speed keeps a stale reading from being returned alongside
						// an error.
						speed.set(null);
					}
				} 
				catch (InterruptedException e) 
				{
					exception.set(new IOException(Messages.getString("USBUtils.usb_test_interrupted"), e)); //$NON-NLS-1$
					speed.set(null);
				} 
				catch (ExecutionException e) 
				{
					exception.set(new IOException(Messages.getString("USBUtils.usb_test_could_not_be_executed"), e)); //$NON-NLS-1$
					speed.set(null);
				}
			}
		};				
		
		// This blocks behind a busy dialog until the worker has completed, so exception and speed
		// are final once it returns.
		DialogAndWorkerUtil.busyDialogWhileRunning(null, 
				Messages.getString("USBUtils.usb_test_please_wait"), //$NON-NLS-1$
				Messages.getString("USBUtils.usb_test_running"), //$NON-NLS-1$
				worker);
		
		//Check for copied errors - if so, throw them
		IOException retrievedException = exception.get();
		Double retrievedSpeed = speed.get();
		// The error is checked before the speed so a failure is never hidden by a leftover
		// reading.
		if(retrievedException != null)
		{
			throw retrievedException;
		}
		
		if(retrievedSpeed == null)
		{
			//Shouldn't happen, but just in case
			throw new IOException(Messages.getString("USBUtils.usb_test_failed_unknown_reasons"));			 //$NON-NLS-1$
		}
		
		return retrievedSpeed;
	}


	/**
	 * Select a space for a program directory on an external drive (over USB).
	 * @param filename filename to look for on the chosen USB drive
	 * @param testWriteSpeed if true, test the speed of the write access
	 * @param minimumSpeed minimum write speed required (MB/s), if {@code testWriteSpeed} is true this is used to determine if the device is really a USB device.
	 * @param checkFreeSpace if true, ensure there is sufficient free space on the drive (if this can be determined by java)
	 * @param requiredFreeSpaceMiB minimum required free space (only used if {@code checkFreeSpace} is true)
	 * @return device directory file to use, null if selection cancelled
	 * @throws IOException if the file location seems not to be a USB drive (or other specifically-checked saving device). Like identification, this is quite a
	 * 	snake pit including virtual interfaces, etc., and may not work in large number of cases.
	 */
	public static File selectAndTestUSBDrive(String filename, boolean testWriteSpeed, double minimumSpeed, boolean checkFreeSpace, double requiredFreeSpaceMiB) throws IOException 
	{
		// Only Windows gets the icon table of drive roots; other systems go straight to the
		// directory chooser.
		boolean isWin = System.getProperty("os.name").toLowerCase().startsWith("windows");
		System.out.println("OS name " + System.getProperty("os.name") + " is windows : " + isWin);
		return selectAndTestUSBDrive(filename, testWriteSpeed, minimumSpeed, checkFreeSpace, requiredFreeSpaceMiB, isWin);
	}

	/**
	 * Select a space for a program directory on an external drive (over USB).
	 * @param filename filename to look for on the chosen USB drive
	 * @param testWriteSpeed if true, test the speed of the write access
	 * @param minimumSpeed minimum write speed required (MB/s), if {@code testWriteSpeed} is true this is used to determine if the device is really a USB device.
	 * @param checkFreeSpace if true, ensure there is sufficient free space on the drive (if this can be determined by java)
	 * @param requiredFreeSpaceMiB minimum required free space (only used if {@code checkFreeSpace} is true)
	 * @param useTableDialog if true, use a fancy filename chooser which can get the icon images needed to identify removable devices over USB
	 * @return device directory file to use, null if selection cancelled
	 * @throws IOException if the file location seems not to be a USB drive (or other specifically-checked saving device). Like identification, this is quite a
	 * 	snake pit including virtual interfaces, etc., and may not work in large number of cases.
	 */
	public static File selectAndTestUSBDrive(String filename, boolean testWriteSpeed, double minimumSpeed, boolean checkFreeSpace, double requiredFreeSpaceMiB, boolean useTableDialog) throws IOException 
	{
		File rootLocation = null;
		if (useTableDialog) 
		{
			
			//Table of the file system roots, showing their system icons
	    	
			final List<UserAction> actions = new LinkedList<UserAction>();
			// The roots are copied into a property list so Refresh can replace them in place and
			// the table follows the change.
			CList<File> rootsList = new CListDefault<File>();
			File[] roots = File.listRoots();
			for(File f : roots)
			{
				rootsList.add(f);
			}
			
	    	final Prop<CList<File>> rootsProp = Props.createList(File.class, "roots", rootsList);

			
			final SingleSelectionListTableView<File> rootsTable = 
					SingleSelectionListTableView.create(File.class, rootsProp, new TableRowView<File>() 
					{				
						@Override
						public int getColumnCount()
						{
							return 2;
						}
						
						@Override
						public boolean isEditable(File target,
								int column)
						{
							return false;
						}
						
						@Override
						public Class<?> getColumnClass(int column)
						{
							if(column == 0)
							{
								return Icon.class;
							}
							else
							{
								return String.class;
							}
						}
						
						@Override
						public String getColumnName(int column)
						{
							if(column == 0)
							{
								return "Icon";
							}
							else if(column == 1)
							{
								return "Name";
							}
							
							return null;
						}
						
						@Override
						public Object getColumn(File target,
								int column)
						{
							if(column == 0)
							{
								// A blank 30 by 30 placeholder keeps the row height matching the
								// icon column when no system icon can be found.
								Icon defaultIcon = new Icon() {		
									@Override
									public void paintIcon(Component c, Graphics g, int x,
											int y)
									{						
									}
									
									@Override
									public int getIconWidth()
									{
										return 30;
									}
									
									@Override
									public int getIconHeight()
									{
										return 30;
									}
								};
								if(target == null) return defaultIcon;
								
								FileSystemView fsv = FileSystemView.getFileSystemView();
								
								if(fsv == null) return defaultIcon;
								
						    	Icon fileIcon = fsv.getSystemIcon(target);
						    	
						    	if(fileIcon == null) return defaultIcon;						    	
						    	
								return fileIcon;
							}
							else
							{
								// This text marks a null root in the table; OK only checks that
								// the selection is non-null, not that it is a real file.
								if(target == null) return "file is NULL - error, do not select this.";
								return target.getAbsolutePath();
							}							
						}
						
						@Override
						public void setColumn(File target, int column, Object value)
						{
							
						}
						
						@Override
						public void removeListener(TableRowViewListener listener)
						{
							//NO-OP
						}
						
						@Override
						public void addListener(TableRowViewListener listener)
						{
							//NO-OP
						}
						
						@Override
						public void dispose()
						{
							//NO-OP
						}
					}, 
					//Fixed column layout: icon column and name column
					new ColumnLayout()
					{
						@Override
						public Iterable<ColumnInfo> layout(TableModel model)
						{
							List<ColumnInfo> columns = new LinkedList<ColumnInfo>();
							// Column 0 is fixed at 30 pixels to match the icon size; column 1
							// starts at 100 and can grow to 3000.
							columns.add(new ColumnInfoDefault(0, 30, 30, 30));
							columns.add(new ColumnInfoDefault(1, 100, 100, 3000));
							return columns;
						}
					});
			//Remove the table header
			rootsTable.removeHeader();
			
			rootsTable.setDefaultRenderer(Icon.class, new DefaultTableCellRenderer()
			{
				@Override
				public void setValue(Object value)
				{
					// Values that are not icons leave the cell as the renderer has it, with no
					// text drawn.
					if(value instanceof Icon)
					{
						setIcon((Icon)value);
					}
				}
			});

	    	final JDialog dialog = new JDialog();
	    	dialog.setTitle(Messages.getString("USBUtils.choose_usb_drive")); //$NON-NLS-1$
	    	    	
	    	//Show filename list
	    	JPanel content = new JPanel(new BorderLayout());
	    	JScrollPane sp = new JScrollPane(rootsTable.getComponent());
	    	content.add(sp, BorderLayout.CENTER);
	    	JLabel helpMessage = new JLabel(Messages.getString("USBUtils.choose_usb_drive_explanation")); //$NON-NLS-1$
	    	content.add(helpMessage, BorderLayout.NORTH);
	    	
	    	//OK/Cancel buttons
	    	JPanel okCancelPanel = new JPanel(new GridLayout(1, 4, 4, 4));
	    	okCancelPanel.add(new JButton(new AbstractAction(Messages.getString("USBUtils.select_from_file_dialog")) { 
	    		@Override
	    		public void actionPerformed(ActionEvent ae) 
	    		{
	    			actions.add(UserAction.FILEDIALOG);
	    	    	dialog.setVisible(false);
	    		}
	    	}));

	    	okCancelPanel.add(new JButton(new AbstractAction(Messages.getString("USBUtils.refresh")) { //$NON-NLS-1$
	    		@Override
	    		public void actionPerformed(ActionEvent ae) 
	    		{
	    			// The list is cleared and refilled under the Props lock so listeners see one
	    			// change, not a half-rebuilt list.
	    			Props.acquire();
	    			try
	    			{
		    			rootsProp.get().clear();
		    			File roots[] = File.listRoots();
		    			for(File f : roots)
		    			{
		    				rootsProp.get().add(f);
		    			}
	    			}
	    			finally
	    			{
	    				Props.release();
	    			}
	    			
	    		}
	    	}));

	    	okCancelPanel.add(new JButton(new AbstractAction(Messages.getString("USBUtils.ok")) { //$NON-NLS-1$
	    		@Override
	    		public void actionPerformed(ActionEvent ae) 
	    		{
	    			//ensure there is something selected
	    			if(rootsTable.getModel().selectedValue().get() != null)
	    			{
		    			actions.add(UserAction.OK);
		    	    	dialog.setVisible(false);
	    			}
	    		}
	    	}));
	    	okCancelPanel.add(new JButton(new AbstractAction(Messages.getString("USBUtils.cancel")) { //$NON-NLS-1$
	    		@Override
	    		public void actionPerformed(ActionEvent ae) 
	    		{
	    			actions.add(UserAction.CANCEL);
	    	    	dialog.setVisible(false);
	    		}
	    	}));	    	
	    	
	    	//Put buttons on their own line
	    	JPanel okCancelHolder = new JPanel();
	    	okCancelHolder.add(okCancelPanel);
	    	content.add(okCancelHolder, BorderLayout.SOUTH);
	    	
	    	//a little bit of padding
	    	content.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
	    	
	    	//put everything together
	    	dialog.getContentPane().add(content);
	    	// The dialog is modal, so setVisible blocks here until a button hides it, and the
	    	// actions list is read only afterwards.
	    	dialog.setModal(true);
	    	dialog.setSize(okCancelHolder.getMinimumSize().width + 50, 400);
	    	dialog.setLocation(Toolkit.getDefaultToolkit().getScreenSize().width/2 - dialog.getWidth()/2, Toolkit.getDefaultToolkit().getScreenSize().height/2 - dialog.getHeight()/2);
	    	dialog.setVisible(true);
	    	
	    	//Fall back to the file chooser
	    	if(actions.contains(UserAction.FILEDIALOG))
	    	{
	    		// The file chooser path is reached by calling this method again with the table
	    		// dialog turned off, so all later checks still apply.
	    		return selectAndTestUSBDrive(filename, 
	    				testWriteSpeed, 
	    				minimumSpeed, 
	    				checkFreeSpace, 
	    				requiredFreeSpaceMiB, 
	    				false);
	    	}

	    	//If user didn't do anything, just fail
	    	if(actions.contains(UserAction.CANCEL)) return null;
	    	// Closing the window without pressing a button leaves no action recorded, which is
	    	// treated as a cancel.
	    	if(!actions.contains(UserAction.OK)) return null;
	    	
			rootLocation = rootsTable.getModel().selectedValue().get();
		}
		else
		{
			JFileChooser chooser = new JFileChooser();
			chooser.setDialogTitle(Messages.getString("USBUtils.choose_usb_root")); //$NON-NLS-1$
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			int returnVal = chooser.showSaveDialog(null);
			if(returnVal != JFileChooser.APPROVE_OPTION) return null;
			rootLocation = chooser.getSelectedFile();
		}
		
		//Now have some location to check		
		File actualFile = new File(rootLocation, filename);
		
		//The location as chosen must exist
		if(!rootLocation.exists())
			throw new IOException(Messages.getString("USBUtils.location_is_not_usb_root") + Messages.getString("USBUtils.directory_does_not_exist")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		
		//The location as chosen must NOT be a file itself
		if(!rootLocation.isDirectory())
			throw new IOException(Messages.getString("USBUtils.location_is_not_usb_root") + Messages.getString("USBUtils.file_not_directory")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		
		if(checkFreeSpace)
		{
			// getUsableSpace returns bytes, not MiB, even though the variable name says MiB; the
			// value is converted to MiB on the next line.
			long freeUSBSpaceMiB = rootLocation.getUsableSpace();

			double freeUSBSpaceMiBVal = freeUSBSpaceMiB / 1024.0 / 1024.0;
			System.out.println("Free USB space " + freeUSBSpaceMiBVal + "MiB.");

			// A value of 0 is taken to mean the space could not be read, so the user is asked
			// whether to continue instead of being refused.
			if(freeUSBSpaceMiB == 0)
			{
				if(JOptionPane.showConfirmDialog(null,
						Messages.getString("USBUtils.unable_to_measure_usb_free_space1") + //$NON-NLS-1$
						Messages.getString("USBUtils.unable_to_measure_usb_free_space2") + //$NON-NLS-1$
						format.format(requiredFreeSpaceMiB) + 
						Messages.getString("USBUtils.unable_to_measure_usb_free_space3"), //$NON-NLS-1$
						Messages.getString("USBUtils.unable_to_measure_usb_free_space_title"), //$NON-NLS-1$
						JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
					throw new IOException(Messages.getString("USBUtils.unknown_usb_free_space1") + //$NON-NLS-1$ 
							Messages.getString("USBUtils.unknown_usb_free_space2") + //$NON-NLS-1$
							format.format(requiredFreeSpaceMiB) + 
							Messages.getString("USBUtils.unknown_usb_free_space3") + //$NON-NLS-1$
							Messages.getString("USBUtils.unknown_usb_free_space4") + //$NON-NLS-1$
							Messages.getString("USBUtils.unknown_usb_free_space5"));			 //$NON-NLS-1$
			}
			else
			{
				// The check is in MiB against requiredFreeSpaceMiB; at 1048576000 bytes free, that
				// is 1000 MiB.
				if(freeUSBSpaceMiBVal < requiredFreeSpaceMiB)
				{
					throw new IOException(Messages.getString("USBUtils.too_little_usb_free_space1") + //$NON-NLS-1$ 
							format.format(freeUSBSpaceMiBVal) + 
							Messages.getString("USBUtils.too_little_usb_free_space2") + //$NON-NLS-1$
							Messages.getString("USBUtils.too_little_usb_free_space3") + //$NON-NLS-1$ 
							format.format(requiredFreeSpaceMiB) + 
							Messages.getString("USBUtils.too_little_usb_free_space4") + //$NON-NLS-1$ 
							Messages.getString("USBUtils.too_little_usb_free_space5") + //$NON-NLS-1$
							Messages.getString("USBUtils.too_little_usb_free_space6"));						 //$NON-NLS-1$
				}
			}
		}
		
		if(testWriteSpeed)
		{
			// The speed test writes to and then deletes a separate temporary file in the chosen
			// location, so an existing file of the returned name is left untouched.
			File testFile = File.createTempFile("speedtest", null, rootLocation); //$NON-NLS-1$
			double measuredUSBSpeed = measureFileWriteSpeed(testFile);				
			System.out.println("Speed measured at " + speedFormat.format(measuredUSBSpeed) + "MB/s");

			// Both sides of this check are in MB/s, as computed in measureFileWriteSpeed.
			if(measuredUSBSpeed < minimumSpeed)
			{					
				throw new IOException(Messages.getString("USBUtils.usb_too_slow1") + //$NON-NLS-1$
						speedFormat.format(measuredUSBSpeed) + Messages.getString("USBUtils.usb_too_slow2") + //$NON-NLS-1$
						speedFormat.format(minimumSpeed) + Messages.getString("USBUtils.usb_too_slow3")); //$NON-NLS-1$
			}
		}
		
		return actualFile;
	}
	
	enum UserAction
	{
		OK,
		CANCEL,
		FILEDIALOG,
		/**
		 * REFRESH is never added to the action list, because the refresh button reloads the roots
		 * without closing the dialog.
		 */
		REFRESH
	}
}

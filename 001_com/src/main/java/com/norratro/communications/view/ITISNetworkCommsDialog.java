package com.norratro.communications.view;

import com.norratro.communications.FileReadRequest;
import com.norratro.communications.FileWriteRequest;
import com.norratro.communications.ITISNetworkComms;

import java.awt.Frame;
import java.io.File;
import java.io.InputStream;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

import javax.swing.JProgressBar;
import javax.swing.SwingWorker;

import org.tornetro.ui.impl.ComponentDialog;
import org.tornetro.ui.impl.DialogAndWorkerUtil;
import org.tornetro.util.GeneralUtils;
import org.tornetro.util.Target;

/**
 * Utilities for interacting with ITISNetworkComms using dialogs during various events
 */
public class ITISNetworkCommsDialog {
    private static final Logger logger = GeneralUtils.logger(ITISNetworkCommsDialog.class);
            

    public static FileWritingResult dialogWhileFileWriting(
            final ITISNetworkComms comms, InputStream is, int total, final String type,
            final long maxTimeUntilTransferCompletedMs, final long maxTimeUntilTransferStartedMs, final long maxTimeToFailProgressMs,
            String title, String message, Frame parent, boolean progressIndeterminate) {
        final JProgressBar pb = new JProgressBar(0, 100);

        //Target for updating the progress bar        
        Target<Double> target = new Target<Double>() {
            @Override
            public void put(Double aDouble) {
                // Progress arrives as a fraction 0 to 1 and is scaled to the bar's 0 to 100 range,
                // e.g. 0.42 shows as 42.
                pb.setValue((int) (aDouble * 100));
            }
        };
        if (progressIndeterminate) {
            pb.setIndeterminate(true);
    }
       final FileWriteRequest request = new FileWriteRequest(is, total, type, target);
        // The write is requested before the worker starts, so the timeouts below are counted from
        // slightly after the request.
        comms.requestFileWrite(request);
        final AtomicReference<FileWritingResult> result = new AtomicReference<FileWritingResult>();
        final SwingWorker<FileWritingResult, Object> worker =
                new SwingWorker<FileWritingResult, Object>() {


                    @Override
                    protected FileWritingResult doInBackground() throws Exception {
                        boolean running = true;
                        // Both deadlines are absolute times fixed once at the start of the wait.
                        final long timeout = System.currentTimeMillis() + maxTimeUntilTransferCompletedMs;
                        final long progressTimeout = System.currentTimeMillis() + maxTimeUntilTransferStartedMs;
                        while (running) {
                            //Wait a little, but not too long... this is a background thread, it doesn't care
                            GeneralUtils.sleepUpTo(10);
                            if (System.currentTimeMillis() > timeout) {
                                //Time out while waiting entirely
                                running = false;
                                logger.warning("Overall timeout on file transfer");
                            }
                            // The start timeout applies only until the first progress; after that
                            // the stall check below takes over.
                            if (!request.hasProgressed() && System.currentTimeMillis() > progressTimeout) {
                                //Time out while waiting for transfer starting
                                running = false;
                                logger.warning("Timeout waiting for file transfer start");
        }
                            if (!comms.running()) {
                                //If communications connection has stopped, finish waiting
                                running = false;
                                logger.warning("Comms disconnect waiting for file transfer start");
    }
                            // After the first progress, the wait ends if no progress has been
                            // reported for longer than maxTimeToFailProgressMs.
                            if (request.hasProgressed() && 
                                    System.currentTimeMillis() - request.getLastProgressTime() > maxTimeToFailProgressMs) {
                                running = false;
                                logger.warning("Timeout waiting for progress on file transfer");
                            }
                            // All checks run in every pass, so a finished request is still noticed
                            // in the same pass that a timeout happens.
                            if (request.state() != FileWriteRequest.RequestState.PENDING) {
                                //If state having changed finish waiting
                                running = false;
                            }
}
                        //We either timed out or have failed or succeeded
                        FileWriteRequest.RequestState fwsResult = request.state();
                        // The final state is read again after the loop, so success or failure wins
                        // over a timeout or disconnect that happened in the same pass.
                        if (fwsResult == FileWriteRequest.RequestState.SUCCEEDED) {
                            return FileWritingResult.SUCCESS;
                        }
                        else if (fwsResult == FileWriteRequest.RequestState.FAILED) {
                            return FileWritingResult.FAILURE;
                        }
                        else if (!comms.running()) {
                            //If communications connection has stopped, we didn't receive the
                            //expected data so this is a COMMS_CLOSED condition
                            return FileWritingResult.COMMS_CLOSED;
                        }
                        else {
                            //We waited but timed out
                            return FileWritingResult.TIMEOUT;
                        }
}

                    @Override
                    protected void done() {
                        super.done();
                        //This is run on the Event Dispatch Thread by default
                        FileWritingResult fwrResult = FileWritingResult.INTERRUPTED;
                        try {
                            fwrResult = get();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                        }
                        //Save the result
                        result.set(fwrResult);
                    }
                };
        ComponentDialog dialog = ComponentDialog.createProgressDialog(parent, title,
                                            message, pb);
        dialog.setLocationRelativeTo(parent);

        //This shows the dialog and only returns after worker finished
        DialogAndWorkerUtil.dialogWhileWorking(dialog, worker);

        //The file writing result should have been gathered
        return result.get();
    }
    


    /**
     * Like dialogWhileFileWriting but for reading files
     */
    public static File dialogWhileFileReading(
            final ITISNetworkComms comms, final String type,
            final long maxTimeUntilReadCompletedMs,
            String title, String message, Frame parent) {
        // The target may be called on another thread, so the file is passed through an atomic
        // reference.
        final AtomicReference<File> file = new AtomicReference(null);
        Target<File> l = new Target<File>() {
            public void put(File file1) {
                file.set(file1);
            }
        };

        //Request the file from the comms
        comms.requestFileRead(new FileReadRequest(l, type));

        final SwingWorker<File, Object> worker =
                new SwingWorker<File, Object>() {
                    @Override
                    protected File doInBackground() throws Exception {
                        boolean running = true;
                        final long timeout = System.currentTimeMillis() + maxTimeUntilReadCompletedMs;
                        while (running) {
                            //Wait a little, but not too long... this is a background thread, it doesn't care
                            GeneralUtils.sleepUpTo(10);
                            // A received file ends the wait at once; only the overall timeout
                            // applies, there is no progress or connection check.
                            if (file.get() != null) {
                                //Received the file
                                running = false;
                            }
                            else if (System.currentTimeMillis() > timeout) {
                                //Time out while waiting
                                running = false;
                                logger.warning("Overall timeout on file transfer");
                            }
}
                        //We either timed out or got the file
                        return file.get();
                    }

                    @Override
                    protected void done() {
                        super.done();
                    }
                };
        JProgressBar pb = new JProgressBar(0, 100);
        pb.setIndeterminate(true);
        ComponentDialog dialog = ComponentDialog.createProgressDialog(parent, title,
                                    message, pb);
        dialog.setLocationRelativeTo(parent);
        DialogAndWorkerUtil.dialogWhileWorking(dialog, worker);

        // Returns null when the read timed out without a file arriving.
        return file.get();
    }
                    
}

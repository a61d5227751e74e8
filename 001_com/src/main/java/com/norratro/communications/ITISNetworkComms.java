package com.norratro.communications;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

import org.tornetro.util.GeneralUtils;
import org.tornetro.util.Target;
import org.tornetro.util.TargetSlot;

/**
 * Handles ITIS Network Communications. Can connect, retrieve packets, accept
 * writes of Payloads and transfer files.
 *
 * Should be run as a thread - calling run directly may result in blocking
 * behaviour.
 *
 * Instances of this class delegate to the ITISCommsChannel to perform actual
 * communications (in the run Runnable method).
 */
public class ITISNetworkComms implements Runnable {

    /** Network port used by default to communicate with instruments */
    public static final int DEFAULT_PORT = 5656;

    /** Timeout in milliseconds used for all network communications except firmware download */
    public static final int NETWORK_TIMEOUT_MILLIS = 10000; // 10 seconds
    
    /** Timeout in milliseconds used for firmware download */
    public static final int FIRMWARE_NETWORK_TIMEOUT_MILLIS = NETWORK_TIMEOUT_MILLIS * 9; // 90 seconds
    
    /** Timeout in milliseconds used for all ping tests */
    public static final int PING_TIMEOUT_MILLIS = 10000; // 10 seconds
    
    /** Time in milliseconds between spontaneous background ping tests */
    public static final int PING_INTERVAL_MILLIS = 2 * 1000; // 2 seconds
    
    /** Timeout in milliseconds used for initial data network communications */
    private static final int INITIAL_DATA_NETWORK_TIMEOUT_MILLIS = 10 * 1000; // 10 seconds

    private static final int FIRST_INT = 209473;
    private static final int CONNECT_SUCCESS = 0;
    private static final int CONNECT_BUSY = -1;
    private static final int SUPPORTED_VERSION = 4;

    /** Byte command to write packets to the instrument */
    private static final byte cmdWrite = 0;
    /** Byte command to move on to the next batch of packets */
    private static final byte cmdNext = 1;
    /** Byte command to read packets from the instrument */
    private static final byte cmdRead = 2;
    /** Byte command to find the first packet index in the instrument */
    private static final byte cmdFirstPacketIndex = 3;
    /** Byte command to clear existing packet data on the instrument */
    private static final byte cmdClear = 4;
    /** Byte command to resume the connection from a given packet index */
    private static final byte cmdResume = 5;

    private static final byte cmdWriteFile = 32;

    private static final byte cmdReadFile = 48;
    private static final byte cmdSetUTC = 49;
    private static final byte cmdSetHWClock = 50;

    /** Byte command to reboot firmware */
    private static final byte cmdReboot = 51;
    /** Byte command to turn LEDs for firmware download on */
    private static final byte cmdLEDsForFirmwareDownload = 52;

    /** Byte command to close connection */
    private static final byte cmdClose = -1;


    /**
     * The logger for this class
     */
    private static final Logger logger = GeneralUtils.logger(ITISNetworkComms.class);

    /**
     * Queue for incoming packets
     */
    private final Queue<Packet> readQueue;

    /**
     * Queue for file write requests
     */
    private final Queue<FileWriteRequest> fileQueue;

    /**
     * Queue for file read requests
     */
    private final Queue<FileReadRequest> readFileRequestQueue;

    /**
     * Queue for packets to write
     */
    private final Queue<ByteBuffer> writeQueue;

    /**
     * Queue for reporting exceptions
     */
    private final Queue<Exception> exceptions;

    private final Queue<SetUTCRequest> setUTCRequests;

    /**
     * The host ip address
     */
    private String host;
    /**
     * The port
     */
    private final int port;
    /**
     * The channel used for communications
     */
    private ITISCommsChannel channel;
    /**
     * The id number of the next packet to be written ( auto-increments after packet is added to write queue)
     */
    private int qid = 0;
    private Object closeLock = new Object();
    private final AtomicBoolean closing = new AtomicBoolean(false);
    private final AtomicBoolean rebootOnClose = new AtomicBoolean(false);

    private static final int MAX_WRITE_COUNT = 30;

    private final ByteBuffer cmdSend = ByteBuffer.allocate(1);


    /**
     * Used to generate notifications that communication events have occurred
     */
    private final Object receiveMonitor = new Object();

    private final AtomicBoolean running = new AtomicBoolean(false);
    private final AtomicReference<ITISNetworkConnectionError> connectionError =
            new AtomicReference<ITISNetworkConnectionError>(null);

    final ByteBuffer intBuffer = ByteBuffer.allocate(4);
    private ByteBuffer initialDataBuffer;
    private int version;

    private final boolean onlyInitialDataRequired;

    private final long networkTimeout;

    // In versions before this one, packets do not have a version
    private final int minVersionForPacketTransfer = 7;

    private boolean transferPackets = true;
    private boolean packetsWithoutVersion = false;
    private boolean tolerateOldPackets = false;

    private final int minVersionForRebootSupport = 8;

    private boolean supportsReboot = false;

    private final int minVersionForLEDSupport = 8;

    private boolean supportsLEDsForFirmwareDownload = false;

    private final int minVersionForReconnectionSupport = 10;

    private boolean supportsReconnection = false;

    // Index of the next packet to process; negative means start from the first packet available on the instrument
    private int nextPacketToProcess = -1;

    private final AtomicLong cycleDelayMillis = new AtomicLong(100);
    private final boolean reallyNeedsPackets;

    /**
     * Create using the default port and given IP address.
     *
     * @param host
     */
    public ITISNetworkComms(String host) {
        this(host, DEFAULT_PORT);
    }

    /**
     * Create using the default port and given IP address
     *
     * @param host
     */
    public ITISNetworkComms(String host, boolean onlyInitialDataRequired) {
        // The onlyInitialDataRequired argument is passed on; this constructor always passes
        // true for reallyNeedsPackets.
        this(host, DEFAULT_PORT, onlyInitialDataRequired, INITIAL_DATA_NETWORK_TIMEOUT_MILLIS, false, -1, true);
    }

    /**
     * Create using a given port and given IP address
     *
     * @param ip
     * @param port
     */
    public ITISNetworkComms(String ip, int port) {
        this(ip, port, false);
    }

    /**
     * Create using a given port and given IP address (and possibly only initial data)
     *
     * @param host
     * @param port
     */
    public ITISNetworkComms(String host, int port, boolean onlyInitialDataRequired) {
        this(host, port, onlyInitialDataRequired, INITIAL_DATA_NETWORK_TIMEOUT_MILLIS);
    }

    public ITISNetworkComms(String host, int port, boolean onlyInitialDataRequired, long networkTimeout) {
        this(host, port, onlyInitialDataRequired, networkTimeout, false);
    }

    public ITISNetworkComms(String host, int port, boolean onlyInitialDataRequired, long networkTimeout,
                            boolean tolerateOldPackets) {
        this(host, port, onlyInitialDataRequired, networkTimeout, tolerateOldPackets, -1, false);
    }

    public ITISNetworkComms(String host, int port, boolean onlyInitialDataRequired, long networkTimeout,
                            boolean tolerateOldPackets, int nextPacketToProcess, boolean reallyNeedsPackets) {
        readQueue = new ConcurrentLinkedQueue<Packet>();
        writeQueue = new ConcurrentLinkedQueue<ByteBuffer>();
        exceptions = new ConcurrentLinkedQueue<Exception>();
        fileQueue = new ConcurrentLinkedQueue<FileWriteRequest>();
        readFileRequestQueue = new ConcurrentLinkedQueue<FileReadRequest>();
        setUTCRequests = new ConcurrentLinkedQueue<SetUTCRequest>();
        this.port = port;
        this.host = host;

        this.onlyInitialDataRequired = onlyInitialDataRequired;
        this.networkTimeout = networkTimeout;

        intBuffer.order(ByteOrder.LITTLE_ENDIAN);
        this.tolerateOldPackets = tolerateOldPackets;
        this.nextPacketToProcess = nextPacketToProcess;
        this.reallyNeedsPackets = reallyNeedsPackets;
    }

    /**
     * Returns the host this instance connects to
     */
    public String getHost() {
        return host;
    }


    /**
     * Returns a read-only copy of the initial data buffer, or null if not set
     */
    public ByteBuffer initialDataBuffer() {
        if (initialDataBuffer != null) {
            ByteBuffer bb = initialDataBuffer.asReadOnlyBuffer();
            bb.order(ByteOrder.LITTLE_ENDIAN);
            return bb;
        } else {
            return null;
        }
    }

    /**
     * Returns the instrument version parsed from the initial data
     */
    public int version() {
        return version;
    }

    /**
     * Returns an object that can be used to wait for receive events
     *
     * @return Monitor to wait for receive events
     */
    public Object receiveMonitor() {
        return receiveMonitor;
    }

    public void write(Payload payload) {
        ByteBuffer bb = ByteBuffer.allocate(4096);
        if (packetsWithoutVersion) {
            PacketIO.payloadToBufferWithoutVersion(bb, payload, qid++);
        } else {
            PacketIO.payloadToBuffer(bb, payload, qid++);
        }
        writeQueue.add(bb);

    }

    /**
     * Setup the HW clock copy current system time
     *
     * @return request to track the success of this
     */
    public SetUTCRequest setAndSaveTime() {
        return setAndSaveTime((int) (System.currentTimeMillis() / 1000));
    }

    /**
     * Setup the HW clock copy of given time
     *
     * @param seconds seconds from epoch
     * @return request to track the success of this
     */
    public SetUTCRequest setAndSaveTime(int seconds) {
        SetUTCRequest request = new SetUTCRequest(seconds);
        setUTCRequests.add(request);
        return request;
    }

    /**
     * Setup the HW clock copy current system time, and wait for it to complete
     *
     * @param timeoutMillis time to wait in milliseconds
     * @return request to track the success of this
     */
    public SetUTCRequest waitForSetAndSaveTime(long timeoutMillis) {
        return waitForSetAndSaveTime((int) (System.currentTimeMillis() / 1000), timeoutMillis);
    }

    /**
     * Setup the HW clock copy of given time, and wait for it to complete
     *
     * @param seconds seconds from epoch
     * @return request to track the success of this
     */
    public SetUTCRequest waitForSetAndSaveTime(int seconds, long timeoutMillis) {
        SetUTCRequest request = setAndSaveTime(seconds);
        // Wait a while
        long endTime = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < endTime && request.state() == SetUTCRequest.RequestState.PENDING && running()) {
            GeneralUtils.sleepUpTo(10);

        }
        return request;
    }

    public void requestFileRead(FileReadRequest request) {
        readFileRequestQueue.add(request);
    }

    /**
     * @param path          path to file on instrument
     * @param timeoutMillis time to wait before giving up in milliseconds
     * @return File retrieved from instrument, or null, if not successful
     */
    public File waitForFileRead(String path, long timeoutMillis) {
        TargetSlot<File> filePut = new TargetSlot<File>();
        requestFileRead(new FileReadRequest(filePut, path));
        // Wait a while
        long endTime = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < endTime && filePut.get() == null && running()) {
            GeneralUtils.sleepUpTo(10);

        }
        return filePut.get();
    }

    public File waitForFileReadAndCheck(String path, long timeoutMillis) throws IOException {
        File file = waitForFileRead(path, timeoutMillis);
        if (file == null || file.length() == 0) {
            throw new IOException("Failed to retrieve '" + path + "' from instrument.");
        }
        return file;
    }

    /**
     * Write file to instrument and wait for completion
     *
     * @param file          file to write
     * @param remotePath    path to write to
     * @param timeoutMillis time to wait before giving up in milliseconds
     * @return request that succeeded or failed
     * @throws FileNotFoundException
     */
    public FileWriteRequest waitForFileWrite(File file, String remotePath, long timeoutMillis) throws FileNotFoundException {
        FileWriteRequest request = new FileWriteRequest(file, remotePath);
        requestFileWrite(request);
        // Wait a while
        long endTime = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < endTime && request.state() == FileWriteRequest.RequestState.PENDING && running()) {
            GeneralUtils.sleepUpTo(10);

        }
        return request;
    }

    public FileWriteRequest waitForStreamWrite(InputStream inputStream, String remotePath, long timeoutMillis)
            throws FileNotFoundException {
        FileWriteRequest request = new FileWriteRequest(inputStream, -1, remotePath, null);
        requestFileWrite(request);
        // Wait a while
        long endTime = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < endTime && request.state() == FileWriteRequest.RequestState.PENDING && running()) {
            GeneralUtils.sleepUpTo(10);

        }
        return request;
    }

    /**
     * Sends close command to the instrument.
     *
     * This will NOT perform any reboot, even if supported.  Use close and reboot to close and reboot.
     *
     * @return the index of the next packet required for a new connection to resume the transfer of packets
     */
    public int close() {
        synchronized (closeLock) {
            logger.fine("Closing?");
            closing.set(true);
            return nextPacketToProcess;
        }
    }

    /**
     * Sends close command to the instrument, or the reboot command if the
     * instrument supports rebooting.
     *
     * This will have the same behaviour as close, except the instrument will
     * reboot when it shuts the connection, if supported.
     *
     * @return the index of the next packet required for a new connection to resume the transfer of packets
     */
    public int closeAndReboot() {
        synchronized (closeLock) {
            logger.fine("Closing and rebooting?");
            rebootOnClose.set(true);
            closing.set(true);
            return nextPacketToProcess;
        }
    }

    public void requestFileWrite(FileWriteRequest request) {
        fileQueue.add(request);
    }


    private int firstPacketIndex() throws IOException {
        ByteBuffer bb = ByteBuffer.allocate(4);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        // Get the first packet index
        writeCommand(cmdFirstPacketIndex);
        fillBufferFromChannel(bb);
        int firstPacketIndex = bb.getInt();
        return firstPacketIndex;
    }

    @Override
    public void run() {
        // Make ByteBuffers for communications
        ByteBuffer bb = ByteBuffer.allocate(4);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer bigBB = ByteBuffer.allocate(12);
        bigBB.order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer statusBuffer = ByteBuffer.allocate(1);
        try {
            // Connect to the server
            logger.fine("Connecting to " + host);
            try {
                channel = new ITISCommsChannel(new InetSocketAddress(host, port), networkTimeout);
            } catch (NoRouteToHostException ex) {
                // No route to host
                connectionError.set(ITISNetworkConnectionError.NO_ROUTE);
                return;
            } catch (ConnectException ex) {
                // Connection refused
                logger.fine("Connection Exception: " + ex.getMessage());
                connectionError.set(ITISNetworkConnectionError.CONNECTION_REFUSED);
                return;
            } catch (ITISNetworkTimeoutException ex) {
                connectionError.set(ITISNetworkConnectionError.TIMEOUT);
                return;
            }

            // Check connection and retrieve initial data
            try {
                // Handshake order is greeting int, version int, initial data length, initial data
                // bytes, then a connect status int. Each step depends on the one before, so the
                // reads must stay in this order.
                int greetingInteger = readInt();
                logger.fine("First int: " + greetingInteger);
                if (greetingInteger != FIRST_INT) {
                    // Not the right connection
                    connectionError.set(ITISNetworkConnectionError.INCORRECT_GREETING);
                    return;
                }

                // Read the version
                version = readInt();
                logger.fine("Instrument version: " + version);
                if (version < SUPPORTED_VERSION) {
                    connectionError.set(ITISNetworkConnectionError.INSTRUMENT_VERSION_TOO_OLD);
                    return;
                }
                if (version < minVersionForPacketTransfer) {
                    if (!tolerateOldPackets) {
                        transferPackets = false;
                    } else {
                        packetsWithoutVersion = true;
                    }
                }

                if (version >= minVersionForRebootSupport) {
                    supportsReboot = true;
                }
                if (version >= minVersionForLEDSupport) {
                    supportsLEDsForFirmwareDownload = true;
                }

                if (version >= minVersionForReconnectionSupport) {
                    supportsReconnection = true;
                }


                int initialDataLength = readInt();
                logger.fine("Initial data length: " + initialDataLength);
                // Caps the allocation at 2048 bytes so a corrupt length cannot force a huge
                // buffer. Only the upper bound is checked here, so a negative length reaches
                // allocate and throws IllegalArgumentException, which the IOException handlers
                // below do not catch.
                if (initialDataLength > 2048) {
                    logger.fine("Initial data length too large - " + initialDataLength);

                    // Bad connection
                    connectionError.set(ITISNetworkConnectionError.NO_GREETING);

                    return;
                }
                // Allocate initial data next, and read into it
                initialDataBuffer = ByteBuffer.allocate(initialDataLength);
                initialDataBuffer.order(ByteOrder.LITTLE_ENDIAN);

                fillBufferFromChannel(initialDataBuffer);
                logger.fine("Read initial data");
                int connectionSuccessInteger = readInt();
                if (connectionSuccessInteger != CONNECT_SUCCESS) {
                    if (connectionSuccessInteger == CONNECT_BUSY) {
                        logger.fine("Instrument returned CONNECT_BUSY");
                        connectionError.set(ITISNetworkConnectionError.BUSY);
                        return;
                    } else {
                        connectionError.set(ITISNetworkConnectionError.INCORRECT_CONNECTION_CODE);
                        return;
                    }
                }

                if (onlyInitialDataRequired) {
                    logger.fine("Connection fine - sending response to terminate now - only initial data requested");
                    // Answering CONNECT_SUCCESS ends the session after the initial data, while
                    // answering FIRST_INT (below) asks the instrument to continue. start() treats
                    // the ONLY_INITIAL_DATA_REQUESTED error as a normal return, not a failure.
                    writeInt(CONNECT_SUCCESS);
                    logger.fine("Sent response, disconnecting");
                    channel.close();
                    channel = null;
                    running.set(false);
                    connectionError.set(ITISNetworkConnectionError.ONLY_INITIAL_DATA_REQUESTED);
                    notifyReceive();
                    return;
                } else {
                    logger.fine("Connection fine - sending response to continue");
                    writeInt(FIRST_INT);
                    logger.fine("Sent response");
                }
            } catch (IOException ex) {
                // Bad connection
                connectionError.set(ITISNetworkConnectionError.NO_GREETING);
                return;
            }
            // Successfully connected - mark as running and wake up waiting threads
            running.set(true);
            notifyReceive();

            // The ping thread only adds exceptions to the queue and never stops the loop. It exits
            // once running() turns false, and it checks that within PING_TIMEOUT_MILLIS plus
            // PING_INTERVAL_MILLIS, up to about 12 s.
            Thread pingTester = new Thread(new Runnable() {
                public void run() {
                    // Ping the host to make sure it's still alive
                    try {
                        while (running()) {
                            boolean pingSuccessful = InetAddress.getByName(host).isReachable(PING_TIMEOUT_MILLIS);

                            logger.finest("Successfully pinged " + host + " during run.");
                            if (!pingSuccessful && running()) {
                                addException(new ITISCommsPingException("Ping to running instrument timed out (more " +
                                        "than " + PING_TIMEOUT_MILLIS + "ms)"));
                            }

                            try {
                                Thread.sleep(PING_INTERVAL_MILLIS);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                        }
                    } catch (UnknownHostException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
            pingTester.start();


            boolean firstPass = true;

            System.out.println("Transfer packets: " + transferPackets);

            while (true) {
                // All protocol traffic in one cycle happens under closeLock. Because of this,
                // close() and closeAndReboot() wait for the cycle to finish and return a
                // nextPacketToProcess that is consistent with it.
                synchronized (closeLock) {
                    if (!channel.isConnected()) {
                        return;
                    }
                    // While closing, no more packet reads or writes start. Pending files, time and
                    // LED requests are still serviced before the close command goes out.
                    if (transferPackets && !closing.get() && reallyNeedsPackets) {
                        // First ask if there are any packets
                        int packetCount = -1;
                        if (supportsReconnection) {
                            // On the first cycle only, the instrument is either cleared (a fresh
                            // start, when the index is negative) or resumed. After that, every
                            // cycle only reads and calls Next.
                            if (firstPass) {
                                // Clear if no next packet specified
                                if (nextPacketToProcess < 0) {
                                    // No place to start so clear existing data
                                    writeCommand(cmdClear);
                                    // Get the status byte - 1 for success, 0 for failure
                                    fillBufferFromChannel(statusBuffer);
                                    // get() moves statusBuffer's position. The buffer is reused
                                    // safely only because fillBufferFromChannel clears it before
                                    // every read.
                                    if (statusBuffer.get() != 1) {
                                        throw new IOException("Clear command failed");
                                    }
                                    logger.finest("IINC> Cleared data on new connection.");
                                    writeCommand(cmdNext);
                                    // The status byte after this Next is read but not checked.
                                    fillBufferFromChannel(statusBuffer);

                                    logger.finest("IINC> Next command on new connection.");

                                } else {
                                    writeCommand(cmdResume);
                                    fillBufferFromChannel(statusBuffer);
                                    // Get the status byte - 1 for success, 0 for failure
                                    if (statusBuffer.get() != 1) {
                                        throw new IOException("Resume command failed");
                                    }
                                    logger.finest("IINC> Resumed data on resuming connection.");

                                }
                                firstPass = false;
                            }
                            int firstPacketIndex = firstPacketIndex();
                            logger.finest("IINC> First packet is " + firstPacketIndex);
                            // A caller-supplied resume index below the instrument's first packet
                            // means packets were discarded. That cannot be recovered, so the
                            // connection ends with ITISLostPacketsException.
                            if (nextPacketToProcess < 0) {
                                nextPacketToProcess = firstPacketIndex;
                                logger.finest("IINC> New connection so starting from first packet, at index " + firstPacketIndex);
                            } else if (nextPacketToProcess < firstPacketIndex) {
                                logger.severe("IINC> Unrecoverable network error, lost packets. " +
                                        "Wanted to start from " + nextPacketToProcess + " but first available packet" +
                                        " is " + firstPacketIndex);
                                throw new ITISLostPacketsException("Unrecoverable network error, lost packets. " +
                                        "Wanted to start from " + nextPacketToProcess + " but first available packet" +
                                        " is " + firstPacketIndex);
                            }


                            // Instruct the server to send the packets
                            // Read an int value from the stream
                            writeCommand(cmdRead);

                            fillBufferFromChannel(bb);
                            packetCount = bb.getInt();
                            logger.finest("IINC> Read command, reported " + packetCount + " packets, we hope to process "
                                    + "from " + nextPacketToProcess + ", the first packet read should be " + firstPacketIndex);

                            // Now retrieve the packets one by one and add them to the
                            // incoming packet queue
                            for (int i = 0; i < packetCount; i++) {
                                Packet p;
                                if (packetsWithoutVersion) {
                                    p = PacketIO.channelToBufferWithoutVersion(channel);
                                } else {
                                    p = PacketIO.channelToBuffer(channel);
                                }
                                // The packet number is taken from its position in the batch. For
                                // example, with firstPacketIndex 40, nextPacketToProcess 42 and a
                                // batch of 5, packets 40 and 41 are read but skipped as already
                                // delivered, and packets 42 to 44 are queued, leaving the next
                                // index at 45. Every packet must still be read off the channel, so
                                // the stream stays aligned.
                                int packetNumber = firstPacketIndex + i;
                                logger.finest("IINC> Read data for one packet " + packetNumber + "(index " + i
                                        + " out of " + packetCount + ")");
                                if (packetNumber >= nextPacketToProcess) {

                                    readQueue.add(p);
                                    nextPacketToProcess++;
                                    logger.finest("IINC> Added packet to read queue, next packet will be " +
                                            nextPacketToProcess);

                                }

                            }
                            // Next tells the instrument the batch was received so it can drop
                            // those packets. It is sent only after the whole batch has been read.
                            writeCommand(cmdNext);
                            // Next command to tell server it can delete packets - expects status byte back,
                            // not checked
                            fillBufferFromChannel(statusBuffer);
                            logger.finest("IINC> All packets in batch were retrieved, next packet will be " +
                                    nextPacketToProcess + ", we have called Next command");

                            // Notify threads waiting
                            synchronized (receiveMonitor) {
                                receiveMonitor.notifyAll();
                            }



                        } else {
                            // Resuming is not possible without reconnection support in the protocol
                            if (firstPass) {
                                // A resume index cannot be honoured without reconnection support,
                                // so this is reported as INSTRUMENT_VERSION_TOO_OLD instead of
                                // silently starting over.
                                if (nextPacketToProcess >= 0) {
                                    System.out.println("IINC> Protocol version does not support reconnection, and " +
                                            "resuming was requested (at packet index " + nextPacketToProcess + ") - " +
                                            "cannot do this so failing with instrument version too old.");
                                    connectionError.set(ITISNetworkConnectionError.INSTRUMENT_VERSION_TOO_OLD);
                                    return;
                                }
                                // Set to a non-negative value only so that close() does not report
                                // an unstarted connection. It is not updated as packets arrive on
                                // this path.
                                nextPacketToProcess = 1;
                                firstPass = false;
                            }

                            writeCommand(cmdNext);
                            fillBufferFromChannel(statusBuffer);

                            // If this is still data waiting - ask for it and add to queue
                            if (statusBuffer.get() == 1) {
                                writeCommand(cmdRead);
                                fillBufferFromChannel(bb);
                                packetCount = bb.getInt();


                                // Now retrieve the packets one by one and add them to the
                                // incoming packet queue
                                for (int i = 0; i < packetCount; i++) {
                                    Packet p;
                                    if (packetsWithoutVersion) {
                                        p = PacketIO.channelToBufferWithoutVersion(channel);
                                    } else {
                                        p = PacketIO.channelToBuffer(channel);
                                    }
                                    readQueue.add(p);
                                }

                                // Notify threads waiting
                                synchronized (receiveMonitor) {
                                    receiveMonitor.notifyAll();
                                }
                            }
                        }

                        // Send any packets in the write queue
                        int writeCount = GeneralUtils.limit(writeQueue.size(), 0,
                                MAX_WRITE_COUNT);
                        if (writeCount > 0) {
                            writeCommand(cmdWrite);
                            writeInt(writeCount);
                            // Wait for response
                            fillBufferFromChannel(statusBuffer);
                            // If the instrument refuses the batch, the packets stay queued and are
                            // offered again on the next cycle.
                            if (statusBuffer.get() == 1) {
                                for (int i = 0; i < writeCount; i++) {
                                    ByteBuffer writeBB = writeQueue.poll();
                                    // Write the packet
                                    while (writeBB.hasRemaining()) {
                                        channel.write(writeBB);
                                    }

                                    // Wakes any thread that is waiting on this buffer for its
                                    // packet to be sent.
                                    synchronized (writeBB) {
                                        writeBB.notify();
                                    }
                                }
                            }

                            logger.fine("Written " + writeCount + " packets.");

                            logger.fine("Sent " + writeCount + " packets as a batch");


                        }

                    }
                    // Send and receive any files

                    boolean needsFileWork = !(fileQueue.isEmpty() && readFileRequestQueue.isEmpty());
                    // Have a go at any pending setUTC procedure
                    doPendingTimeActions();
                    // Have a go at any LED requests
                    doPendingLEDActions();
                    if (needsFileWork) {
                        // File transfers can take much longer than normal traffic, so the timeout
                        // is raised only for their duration. If a transfer throws, the original
                        // timeout is not restored, but the run ends anyway.
                        long timeout = channel.getTimeoutMillis();
                        channel.setTimeoutMillis(FIRMWARE_NETWORK_TIMEOUT_MILLIS);
                        System.out.println("Have set timeout to " + FIRMWARE_NETWORK_TIMEOUT_MILLIS + "ms for file transfer.");
                        writePendingFiles();
                        readPendingFiles();
                        channel.setTimeoutMillis(timeout);
                        System.out.println("Have set timeout back to original value of " + timeout + "ms after file transfer.");
                    }

                    // Send close command if needed ( after having checked all packets
                    // received and sent )
                    if (closing.get()) {
                        if (rebootOnClose.get()) {
                            if (supportsReboot) {
                                writeCommand(cmdReboot);
                                logger.fine("Trying to reboot and close");
                            } else {
                                writeCommand(cmdClose);
                                logger.fine("Requested reboot, but could only close");
                            }
                        } else {
                            writeCommand(cmdClose);
                            logger.fine("Trying to close");
                        }
                        channel.close();
                        channel = null;
                        return;
                    }

                }
                try {
                    // The pause between protocol cycles, adjustable at runtime through
                    // setCycleDelayMillis. An interrupt only shortens one pause.
                    Thread.sleep(cycleDelayMillis.get());
                } catch (InterruptedException ex) {
                }

            }

        } catch (IOException ex) {
            addException(ex);
            ex.printStackTrace();
        } finally {
            // Close the channel if it is open
            if (channel != null && channel.isOpen()) {
                try {
                    channel.close();
                    channel = null;
                } catch (IOException ex) {
                }
            }
            running.set(false);
            notifyReceive();
        }
    }

    public void setCycleDelayMillis(long delayMillis) {
        cycleDelayMillis.set(delayMillis);
    }

    /**
     * Returns void, so the value read is discarded.
     */
    public void getCycleDelayMillis() {
        cycleDelayMillis.get();
    }

    /**
     * Each UTC request takes two steps, setting the time and then saving it to the hardware clock,
     * and both must return status 0 to succeed. A protocol failure marks the current request
     * failed and ends the run. Requests still queued stay pending.
     */
    private void doPendingTimeActions() throws IOException {

        while (!setUTCRequests.isEmpty()) {
            SetUTCRequest request = setUTCRequests.poll();
            try {
                // Send the set UTC command and the time
                writeCommand(cmdSetUTC);
                writeInt(request.getSecondsFromEpoch());
                // Wait for status
                int status = readInt();
                if (status != 0) {
                    request.fail(new IOException("Time could not be set, code " + status));
                    continue;
                }
                writeCommand(cmdSetHWClock);
                status = readInt();
                if (status != 0) {
                    // Make a note of failure HW clock could not be set
                    request.fail(new IOException("Hardware Clock was not set, code " + status));
                    continue;
                } else {
                    request.succeed();
                }
            } catch (IOException ex) {
                request.fail(ex);
                throw ex;
            }
        }
    }

    private final AtomicBoolean requestedLEDsForFirmwareDownload = new AtomicBoolean(false);

    public void requestLEDsForFirmwareDownload() {
        requestedLEDsForFirmwareDownload.set(true);
    }

    private void doPendingLEDActions() throws IOException {

        // The request flag is cleared even when the instrument does not support LEDs, so an
        // unsupported request is dropped rather than retried.
        if (requestedLEDsForFirmwareDownload.getAndSet(false) && supportsLEDsForFirmwareDownload) {
            writeCommand(cmdLEDsForFirmwareDownload);
            logger.finest("Sent LEDS for firmware download");
        }

    }


    public boolean supportsReboot() {
        return supportsReboot;
    }

    public boolean supportsLEDsForFirmwareDownload() {
        return supportsLEDsForFirmwareDownload;
    }

    /**
     * Shares intBuffer with readInt(), so calls must stay on this thread. The buffer is
     * little-endian, which is set in the constructor.
     */
    private void writeInt(int value) throws IOException {
        intBuffer.clear();
        intBuffer.putInt(value);
        intBuffer.flip();
        while (intBuffer.hasRemaining()) {
            channel.write(intBuffer);
        }
    }

    private int readInt() throws IOException {
        intBuffer.clear();
        while (intBuffer.hasRemaining()) {
            channel.read(intBuffer);
        }
        intBuffer.flip();
        return intBuffer.getInt();


    }


    private void readPendingFiles() throws IOException, FileNotFoundException {
        while (!readFileRequestQueue.isEmpty()) {

            FileReadRequest request = readFileRequestQueue.poll();
            String path = request.getRequest();
            // Read whole file in 8k chunks
            ByteBuffer bb = ByteBuffer.allocate(8192);

            // The contents arrive as chunks, each prefixed by a byte count, and end at a zero
            // count. The file is handed to the target only after the terminator, so
            // waitForFileRead sees null until the transfer completes.
            File incomingFile = File.createTempFile("tmprd", ".btm");
            incomingFile.deleteOnExit();
            FileOutputStream fos = new FileOutputStream(incomingFile);
            try {
                FileChannel outChannel = fos.getChannel();

                // Should be OK to use this same buffer - make it little endian

                bb.order(ByteOrder.LITTLE_ENDIAN);
                // Do the actual command write
                writeCommand(cmdReadFile);

                // Prepare and send the request
                byte[] pathBytes = path.getBytes(Charset.forName("US-ASCII"));
                // The path length prefix is an int, so a path longer than 8188 ASCII bytes
                // overflows this 8 KB buffer.
                bb.putInt(pathBytes.length);
                for (byte b : pathBytes) {
                    bb.put(b);
                }

                // Flip the buffer and send it
                bb.flip();
                // A single write with no hasRemaining loop, unlike the other sends.
                channel.write(bb);

                // Right, basic communications are go, let's read and write the file
                while (true) {

                    // Read a byte count
                    bb.clear();
                    bb.limit(4);
                    while (bb.hasRemaining()) {
                        channel.read(bb);
                    }
                    bb.flip();
                    int remain = bb.getInt();

                    // If it's zero (or negative), jump out
                    if (remain <= 0) {
                        if (remain < 0) {
                            logger.severe("Got negative remain value " + remain);
                        }
                        break;
                    }

                    // Otherwise read that much data and write it out to file
                    bb.clear();
                    // limit() throws IllegalArgumentException if a chunk count is larger than the
                    // 8192-byte buffer.
                    bb.limit(remain);
                    while (bb.hasRemaining()) {
                        channel.read(bb);
                    }
                    bb.flip();
                    while (bb.hasRemaining()) {
                        outChannel.write(bb);
                    }
                }
                request.getTarget().put(incomingFile);
            } finally {
                fos.close();

            }
        }
    }

    private void writePendingFiles() throws IOException, FileNotFoundException {
        // Read in 2K of data at a time
        int computerReadSize = 2048;
        while (!fileQueue.isEmpty()) {
            FileWriteRequest request = fileQueue.poll();
            String path = request.remotePath();
            // Set up the input stream through which to transfer the data
            InputStream inputStream = request.dataInputStream();
            int dataSize = request.dataSize();
            ReadableByteChannel srcChannel = Channels.newChannel(inputStream);
            // Allocate communications buffer - big enough for read in or to write path
            ByteBuffer bb = ByteBuffer.allocate(Math.max(computerReadSize, path.length() + 10));
            bb.order(ByteOrder.LITTLE_ENDIAN);
            // Do the actual command write
            writeCommand(cmdWriteFile);
            // Prepare and send the request
            byte[] pathBytes = path.getBytes(Charset.forName("US-ASCII"));
            bb.putInt(pathBytes.length);
            for (byte b : pathBytes) {
                bb.put(b);
            }
            bb.flip();
            channel.write(bb);
            // Wait for the 'all good' command
            bb.clear();
            bb.limit(4);
            while (bb.hasRemaining()) {
                channel.read(bb);
            }
            bb.flip();
            int status = bb.getInt();
            // A non-zero status rejects the request before any data is sent.
            if (status != 0) {
                request.fail(status);
            } else {
                boolean again = true;
                boolean failed = false;
                int errorCode = 0;
                double sent = 0;
                // Dive into the long while loop of writing
                while (again) {
                    bb.clear();
                    bb.limit(computerReadSize);
                    // Read into buffer
                    int read = srcChannel.read(bb);
                    if (read < 0) {
                        // No more bytes to write
                        again = false;
                        // Instrument needs a zero to complete (or else it doesn't know)
                        writeInt(0);
                    } else {
                        // Bytes have been read, send them
                        writeInt(read);
                        // Read from the buffer and send
                        bb.flip();
                        while (bb.hasRemaining()) {
                            channel.write(bb);
                        }
                        sent += read;
                    }
                    // Check that everything is still OK - read an int from the stream
                    int ret = readInt();
                    if (ret != 0) {
                        again = false;
                        failed = true;
                        errorCode = ret;
                    }
                    // For a stream, dataSize is -1, so progress is negative. It is never
                    // zero-checked, so a zero size gives Infinity or NaN.
                    request.progress(sent / dataSize);
                }
                if (!failed) {
                    request.succeed();
                } else {
                    logger.fine("Failed to write file " + path + " with error " + errorCode);
                    request.fail(errorCode);
                }
            }
        }
    }

    private void writeCommand(byte command) throws IOException {
        cmdSend.clear();
        // put with an index leaves the position at 0 and the limit at 1, so exactly one byte is
        // sent.
        cmdSend.put(0, command);
        while (cmdSend.hasRemaining()) {
            channel.write(cmdSend);
        }
    }


    /**
     * Blocks until the whole buffer is full, so the buffer's capacity sets how many bytes are
     * expected. The buffer is flipped, ready for reading.
     */
    private void fillBufferFromChannel(ByteBuffer bb) throws IOException {
        bb.clear();
        while (bb.hasRemaining()) {
            channel.read(bb);
        }
        bb.flip();
    }

    /**
     * Adds an exception to the exception queue
     *
     * Also notifies anything waiting on the receive event that something has
     * happened
     */
    private void addException(Exception ex) {
        exceptions.add(ex);
        notifyReceive();
    }

    private void notifyReceive() {
        // Notify threads waiting
        synchronized (receiveMonitor) {
            receiveMonitor.notifyAll();
        }
    }

    /**
     * Determines if the connection is currently set up for packets to be sent
     * or received
     */
    public boolean running() {
        return running.get();
    }

    /**
     * Returns the exception queue for this class
     *
     * @return The queue of exceptions that may have occurred during
     * communications with the instrument
     */
    Queue<Exception> exceptions() {
        return exceptions;
    }

    /**
     * Returns the packet read queue
     *
     * @return Queue of read packets
     */
    Queue<Packet> readQueue() {
        return readQueue;
    }

    Queue<ByteBuffer> writeQueue() {
        return writeQueue;
    }

    /**
     * Collects packets from this connection, delegating them to the given
     * targets by package id, until the exit condition is met.
     * <p/>
     * This method works in the same way as {@link PacketDelegator}'s equivalent method.
     *
     * @param exitCondition The condition under which this method will exit
     * @param targetMap     The mapping from package IDs to Targets. Can be empty.
     * @param handler       The error handler for instrument communications exceptions.
     * @return The reason for the exit condition being met
     */
    public ExitCondition.ExitType collectPacketsUntilExit(
            ExitCondition exitCondition,
            Map<Integer, Target<Packet>> targetMap,
            CommsExceptionHandler handler) throws ITISCommsException {
        // Each call wraps this connection in a new CommsPacketSource.
        return PacketDelegator.collectPacketsUntilExit(
                new CommsPacketSource(this, handler),
                exitCondition, targetMap
        );
    }

    public ExitCondition.ExitType collectPacketsUntilExitOrTimeout(ExitCondition condition, HashMap<Integer,
            Target<Packet>> targetMap, long timeoutMillis) throws ITISCommsException {
        return PacketDelegator.collectPacketsUntilExitOrTimeout(new CommsPacketSource(this), condition, targetMap, timeoutMillis);
    }

    public ExitCondition.ExitType collectPacketsUntilExitOrTimeout(ExitCondition condition, Target<Packet> packetGet, long timeoutMillis)
            throws ITISCommsException {
        return PacketDelegator.collectPacketsUntilExitOrTimeout(new CommsPacketSource(this), condition, packetGet, timeoutMillis);
    }

    /**
     * Starts communication and blocks until connected or connection cleanly
     * fails
     */
    public void start(ThreadFactory threadFactory) throws ITISNetworkConnectionException {
        // Create a new thread and start running with it (get lock on receive monitor)
        Thread networkThread = threadFactory.newThread(this);
        // Note that this will block until the run method has called notifyAll
        // on receiveMonitor()
        try {
            synchronized (receiveMonitor()) {
                networkThread.start();
                // Waiting here is the only thing that holds start() until run() reports an
                // outcome. Every exit path of run() calls notifyReceive(), and the monitor is
                // taken before the thread starts, so a notify cannot be sent before this wait
                // begins and then be lost. Any new early return added to run() must still pass
                // through the finally block, or this wait never ends.
                receiveMonitor().wait();
            }
        } catch (InterruptedException ex) {
        }
        // See if this failed
        if (!running()) {
            // Special case of failure if initial data is required - the run will end but we should not throw
            // just return
            if (onlyInitialDataRequired &&
                    connectionError.get() == ITISNetworkConnectionError.ONLY_INITIAL_DATA_REQUESTED) {
                return;
            }
            // If not, set an unknown error as the cause and raise an
            // appropriate exception
            if (connectionError.get() == null) {
                connectionError.set(ITISNetworkConnectionError.GENERAL_ERROR);
            }
            throw new ITISNetworkConnectionException(connectionError.get());
        }
    }

}

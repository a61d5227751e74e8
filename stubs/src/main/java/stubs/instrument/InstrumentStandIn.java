/*
 * Stand-in for the PCR instrument (Dualo 32, "Real32"/ITIS protocol): it is no part of the
 * program. It listens on 127.0.0.1:5656 (ITISNetworkComms.DEFAULT_PORT), answers the handshake
 * and the command loop as com.norratro.communications.ITISNetworkComms expects them, serves and
 * accepts files, and runs the profiles it is sent (see StandInRun).
 * StandIn starts it (see the README, Stand-ins).
 */
package stubs.instrument;

import com.norratro.communications.Packet;
import com.norratro.communications.PacketIO;
import com.norratro.communications.PayloadAllVersions;
import com.norratro.pcr.acquisition.AcquisitionQuality;
import com.norratro.pcr.acquisition.DyeBrightness;
import com.norratro.pcr.driver.impl.real.Real32Driver;
import com.norratro.pcr.driver.impl.real.Real32Headers;
import com.norratro.real32.firmware.FirmwareVersion;
import com.norratro.real32driver.Real32InstrumentType;

import java.io.IOException;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * The instrument: handshake, command loop, packet queue, file store and the reactions to the
 * packets the program writes.
 */
public class InstrumentStandIn implements Runnable
{
	/** Greeting and "continue" answer of the handshake */
	static final int FIRST_INT = 209473;
	/** Magic number at the start of the initial connection data */
	static final int INITIAL_DATA_MAGIC = 0x67909;

	/** Payload types the program writes */
	static final int STAGE = 131072, END_OF_PROFILE = 131073, ABORT = 131074, RUN_PREPARE = 131076,
			FPGA_DNA_REQUEST = 4;
	/** Optics payload types the program writes (Real32Payloads, SetHoldAcquisitionCountPayload) */
	static final int USED_EXCITATION_TIME = 65547, HOLD_ACQUISITION_COUNT = 131077, DARK_MODULO = 65555;

	/** Largest number of packets sent for one read command */
	private static final int MAX_READ = 200;

	private final int port;
	private final String id;
	private final double speed;
	private final int[] regionToWell;
	/** Files by path on the instrument; written files are kept and served back */
	private final Map<String, byte[]> files = new ConcurrentHashMap<>();

	/** Packets not yet dropped by Next; the first has index firstIndex */
	private final List<ByteBuffer> queue = new ArrayList<>();
	private int firstIndex = 0;
	/** Instrument clock at the last packet queued, in 1/16384 s */
	private int clock = 0;

	/**
	 * The optics settings last sent for all hardware versions or for the dichroic one (the stand-in
	 * serves no instrument configuration, so the program takes it for dichroic); 0 until sent
	 */
	private int usedExcitationTime, holdAcquisitionCount, darkModulo;

	private final List<int[]> stages = new ArrayList<>();
	private StandInRun run;
	private ServerSocketChannel server;

	/**
	 * @param port port to listen on, on 127.0.0.1 (0: any free port)
	 * @param id instrument id sent in the initial data
	 * @param speed how many times faster than real time profiles run
	 * @param regionToWell the well ordering the instrument serves, one acquisition per region
	 * @param files files the instrument serves, by path
	 */
	public InstrumentStandIn(int port, String id, double speed, int[] regionToWell, Map<String, byte[]> files)
	{
		this.port = port;
		this.id = id;
		this.speed = speed;
		this.regionToWell = regionToWell;
		this.files.putAll(files);
	}

	/** An id of the Dualo 32 type that Real32InstrumentType accepts (10 hex digits, valid CRC16) */
	public static String dualo32Id()
	{
		return String.format("%010X", Real32InstrumentType.insertTypeAndChecksum(0x1234500000L, Real32InstrumentType.DUALO32));
	}

	/** Binds the server socket, so that connections can be made from then on */
	public void bind() throws IOException
	{
		server = ServerSocketChannel.open();
		server.bind(new InetSocketAddress("127.0.0.1", port));
	}

	/** The port listened on (the one given, or the one chosen for port 0) */
	public int port()
	{
		return server.socket().getLocalPort();
	}

	/** Accepts connections until closed, each served on its own thread */
	@Override
	public void run()
	{
		try
		{
			while (true)
			{
				SocketChannel channel = server.accept();
				Thread t = new Thread(() -> serve(channel), "stand-in connection");
				t.setDaemon(true);
				t.start();
			}
		}
		catch (IOException e)
		{
			// closed
		}
	}

	/** Stops listening and stops any run */
	public void close() throws IOException
	{
		server.close();
		synchronized (this)
		{
			if (run != null)
				run.stop();
		}
	}

	/** The id this instrument reports */
	public String id()
	{
		return id;
	}

	private void serve(SocketChannel ch)
	{
		try (ch)
		{
			// Handshake
			ByteBuffer initial = initialData();
			writeInt(ch, FIRST_INT);
			writeInt(ch, FirmwareVersion.version());
			writeInt(ch, initial.remaining());
			writeFully(ch, initial);
			writeInt(ch, 0);
			if (readInt(ch) != FIRST_INT)
				return; // only the initial data was wanted
			int lastRead = 0;
			ByteBuffer command = ByteBuffer.allocate(1);
			while (true)
			{
				command.clear();
				if (ch.read(command) < 0)
					return;
				switch (command.get(0))
				{
				case 4: // Clear
					synchronized (this)
					{
						firstIndex += queue.size();
						queue.clear();
					}
					lastRead = 0;
					writeByte(ch, 1);
					break;
				case 5: // Resume
					writeByte(ch, 1);
					break;
				case 3: // First packet index
					synchronized (this)
					{
						writeInt(ch, firstIndex);
					}
					break;
				case 2: // Read
					List<ByteBuffer> batch;
					synchronized (this)
					{
						batch = new ArrayList<>(queue.subList(0, Math.min(queue.size(), MAX_READ)));
					}
					lastRead = batch.size();
					writeInt(ch, batch.size());
					for (ByteBuffer p : batch)
						writeFully(ch, p.duplicate());
					break;
				case 1: // Next
					synchronized (this)
					{
						int n = Math.min(lastRead, queue.size());
						queue.subList(0, n).clear();
						firstIndex += n;
					}
					lastRead = 0;
					writeByte(ch, 1);
					break;
				case 0: // Write
					int count = readInt(ch);
					writeByte(ch, 1);
					for (int i = 0; i < count; i++)
						received(PacketIO.channelToBuffer(ch));
					break;
				case 49: // Set UTC
					readInt(ch);
					writeInt(ch, 0);
					break;
				case 50: // Set hardware clock
					writeInt(ch, 0);
					break;
				case 32: // Write file
					String writePath = readPath(ch);
					writeInt(ch, 0);
					ByteArrayOutputStream content = new ByteArrayOutputStream();
					int n;
					while ((n = readInt(ch)) > 0)
					{
						ByteBuffer chunk = ByteBuffer.allocate(n);
						readFully(ch, chunk);
						content.write(chunk.array(), 0, n);
						writeInt(ch, 0);
					}
					writeInt(ch, 0);
					files.put(writePath, content.toByteArray());
					break;
				case 48: // Read file
					byte[] file = files.getOrDefault(readPath(ch), new byte[0]);
					for (int off = 0; off < file.length; off += 8192)
					{
						int len = Math.min(8192, file.length - off);
						writeInt(ch, len);
						writeFully(ch, ByteBuffer.wrap(file, off, len));
					}
					writeInt(ch, 0);
					break;
				case 52: // LEDs for firmware download
					break;
				default: // Close (0xFF), reboot (51)
					return;
				}
			}
		}
		catch (IOException e)
		{
			// connection ended
		}
	}

	/** The initial connection data of the handshake, as InitialConnectionData.parseBuffer reads it */
	ByteBuffer initialData()
	{
		ByteBuffer initial = buffer(2048);
		byte[] idBytes = id.getBytes(StandardCharsets.US_ASCII);
		initial.putInt(INITIAL_DATA_MAGIC).putInt(0).putInt(idBytes.length).put(idBytes).put((byte) 0);
		initial.flip();
		return initial;
	}

	/** Reacts to a packet the program wrote */
	synchronized void received(Packet p)
	{
		ByteBuffer data = p.data();
		switch (p.type())
		{
		case RUN_PREPARE:
			int runID = data.getInt();
			int code = run != null && run.running() ? -1 : 0;
			queue(Real32Headers.PREPARE_RESPONSE, b -> b.putInt(runID).putInt(code));
			break;
		case FPGA_DNA_REQUEST:
			queue(Real32Headers.FPGA_DNA, b -> b.putLong(0x0123456789ABCDEFL));
			break;
		case STAGE:
			int[] stage = new int[5];
			for (int i = 0; i < stage.length; i++)
				stage[i] = data.getInt();
			stages.add(stage);
			break;
		case USED_EXCITATION_TIME:
		case HOLD_ACQUISITION_COUNT:
		case DARK_MODULO:
			if (p.version() != -1 && p.version() != Real32Driver.DICHROIC_FILTER_HARDWARE_VERSION)
				break;
			int value = data.getInt();
			if (p.type() == HOLD_ACQUISITION_COUNT)
				holdAcquisitionCount = value;
			else if (p.type() == DARK_MODULO)
				darkModulo = value;
			else if (value > 0) // a negative one is a count of rows to integrate instead
				usedExcitationTime = value;
			break;
		case END_OF_PROFILE:
			// Acquisition times as Real32Driver.toPayloads works them out from the optics settings;
			// those not sent are the program's default ones (bright dye, high quality). Real32Driver
			// is used from here on only: loaded before the program, it leaves the program driverless.
			double excitation = usedExcitationTime > 0 ? Real32Driver.instrumentTimeToSeconds(usedExcitationTime)
					: Real32Driver.excitationTimeForDyeBrightnessDichroicFilter(DyeBrightness.BRIGHT);
			int count = holdAcquisitionCount > 0 ? holdAcquisitionCount
					: Real32Driver.oversampleForDichroicFilter(DyeBrightness.BRIGHT, AcquisitionQuality.HIGH_QUALITY);
			double single = Real32Driver.singleAcquisitionTimeForUsedExcitationTimeRememberWarmup(excitation,
					darkModulo > 0 ? count : count + 1);
			run = new StandInRun(this, new ArrayList<>(stages), regionToWell, speed, single,
					Real32Driver.continuousAcquisitionTimeForUsedExcitationTime(excitation));
			stages.clear();
			run.start();
			break;
		case ABORT:
			stages.clear();
			if (run != null && run.running())
			{
				run.stop();
				queue(Real32Headers.ABORT_COMPLETE, b -> { });
			}
			break;
		default:
			// other settings (gain, LEDs, diagnostics) change nothing in the stand-in
		}
	}

	/** Waits for the profile run started last to end */
	void awaitRun() throws InterruptedException
	{
		StandInRun last;
		synchronized (this)
		{
			last = run;
		}
		if (last != null)
			last.join();
	}

	/** Queues a packet for the program, stamped with the instrument clock */
	synchronized void queue(final int type, final Consumer<ByteBuffer> content)
	{
		queue.add(packet(type, content));
	}

	/** A packet stamped with the instrument clock, ready to be read */
	synchronized ByteBuffer packet(final int type, final Consumer<ByteBuffer> content)
	{
		ByteBuffer b = ByteBuffer.allocate(4096);
		PacketIO.payloadToBuffer(b, new PayloadAllVersions()
		{
			@Override
			public int type()
			{
				return type;
			}

			@Override
			public void marshal(ByteBuffer out)
			{
				content.accept(out);
			}
		}, clock);
		return b;
	}

	/** Sets the instrument clock for the packets queued next */
	synchronized void clock(int counts)
	{
		clock = counts;
	}

	/** Packets queued and not yet taken by the program */
	public synchronized int queued()
	{
		return queue.size();
	}

	private static String readPath(SocketChannel ch) throws IOException
	{
		ByteBuffer path = ByteBuffer.allocate(readInt(ch));
		readFully(ch, path);
		return new String(path.array(), StandardCharsets.US_ASCII);
	}

	private static ByteBuffer buffer(int size)
	{
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static int readInt(SocketChannel ch) throws IOException
	{
		ByteBuffer b = buffer(4);
		readFully(ch, b);
		return b.getInt(0);
	}

	private static void readFully(SocketChannel ch, ByteBuffer b) throws IOException
	{
		while (b.hasRemaining())
			if (ch.read(b) < 0)
				throw new IOException("Connection closed");
	}

	private static void writeInt(SocketChannel ch, int value) throws IOException
	{
		ByteBuffer b = buffer(4);
		b.putInt(value).flip();
		writeFully(ch, b);
	}

	private static void writeByte(SocketChannel ch, int value) throws IOException
	{
		writeFully(ch, ByteBuffer.wrap(new byte[] { (byte) value }));
	}

	private static void writeFully(SocketChannel ch, ByteBuffer b) throws IOException
	{
		while (b.hasRemaining())
			ch.write(b);
	}
}

/*
 * Stand-in for the PCR instrument (Dualo 32) running an experiment from a USB drive: it runs the
 * profile that com.norratro.pcr.driver.impl.real.Real32Run put on the drive (saveOffline, bundled
 * as USBRun.ppf) and adds to that segmented file what Real32Run.loadOffline reads back. It is no
 * part of the program. StandIn starts it (StandIn usb <folder>, see the README, Stand-ins).
 */
package stubs.instrument;

import com.norratro.communications.PacketIO;
import com.norratro.pcr.driver.impl.real.Real32Runnable;
import com.norratro.pcr.project.impl.Segment;
import com.norratro.pcr.project.impl.SegmentedPPF;
import com.norratro.real32driver.Real32Plugin;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The instrument's run from a drive: reads the packets of profile.ppp (magic number, a random
 * word, the packet count, then the packets), runs the profile as a network run does with the
 * packets it sends written to profile.ppr instead of the socket, then adds the instrument's
 * calibration files, profile.ppr and its initial connection data (icd.bin) as segments.
 */
public class USBRunStandIn extends InstrumentStandIn
{
	/** Magic number at the start of profile.ppp (Real32Run's PPP_MAGIC_NUMBER) */
	static final int PPP_MAGIC = 3141593;

	/** Instrument files added as segments, named by their file names */
	private static final String[] CALIBRATION_FILES = { Real32Runnable.SPECTRAL_CALIBRATION_LOCATION,
			Real32Runnable.FSO_WELL_ORDERING_LOCATION, Real32Runnable.INSTRUMENT_DYE_CALIBRATIONS_FILE };

	private final FileChannel sent;
	private IOException failure;

	private USBRunStandIn(double speed, Map<String, byte[]> files, FileChannel sent)
	{
		super(0, dualo32Id(), speed, StandIn.regionToWell(), files);
		this.sent = sent;
	}

	/**
	 * Runs the experiment of the drive whose root is the given folder
	 * @param folder the drive's root, where the program wrote its USB run file
	 * @param speed how many times faster than real time the profile runs
	 */
	public static void run(File folder, double speed) throws IOException, InterruptedException
	{
		File bundle = new File(folder, Real32Plugin.usbTriggerFilename());
		SegmentedPPF read = new SegmentedPPF(bundle);
		List<Segment> segments = new ArrayList<>();
		try
		{
			Map<String, byte[]> files = StandIn.create();
			File ppr = temp();
			USBRunStandIn instrument;
			try (FileChannel out = FileChannel.open(ppr.toPath(), StandardOpenOption.WRITE))
			{
				instrument = new USBRunStandIn(speed, files, out);
				instrument.runProfile(read.segmentNamed("profile.ppp").getFile());
			}
			List<Segment> added = new ArrayList<>();
			for (String path : CALIBRATION_FILES)
			{
				File f = temp();
				Files.write(f.toPath(), files.get(path));
				added.add(new Segment(new File(path).getName(), f));
			}
			added.add(new Segment("profile.ppr", ppr));
			File icd = temp();
			ByteBuffer initial = instrument.initialData();
			Files.write(icd.toPath(), Arrays.copyOf(initial.array(), initial.limit()));
			added.add(new Segment("icd.bin", icd));
			// The program's segments, less any that an earlier run added, then the run's
			for (Segment s : read.getSegments())
				if (added.stream().noneMatch(a -> a.getName().equals(s.getName())))
					segments.add(s);
			segments.addAll(added);
			new SegmentedPPF(segments).saveToFile(bundle);
		}
		finally
		{
			read.dispose();
			new SegmentedPPF(segments).dispose();
		}
	}

	/** Takes the packets of profile.ppp as if written over the network, then waits for the run */
	private void runProfile(File ppp) throws IOException, InterruptedException
	{
		try (FileChannel in = FileChannel.open(ppp.toPath()))
		{
			ByteBuffer header = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
			while (header.hasRemaining())
				if (in.read(header) < 0)
					throw new IOException("profile.ppp is too short");
			header.flip();
			if (header.getInt() != PPP_MAGIC)
				throw new IOException("profile.ppp has the wrong magic number");
			header.getInt(); // random word
			int count = header.getInt();
			for (int i = 0; i < count; i++)
				received(PacketIO.channelToBuffer(in));
		}
		awaitRun();
		if (failure != null)
			throw failure;
	}

	/** Writes the packet to profile.ppr instead of queueing it for the socket */
	@Override
	synchronized void queue(int type, Consumer<ByteBuffer> content)
	{
		ByteBuffer b = packet(type, content);
		try
		{
			while (b.hasRemaining())
				sent.write(b);
		}
		catch (IOException e)
		{
			failure = e;
		}
	}

	private static File temp() throws IOException
	{
		File f = File.createTempFile("standin", ".seg");
		f.deleteOnExit();
		return f;
	}
}

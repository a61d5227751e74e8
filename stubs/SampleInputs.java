/*
 * Stand-in for the files of a real unit that the file tools read (its /lib/firmware holds them and
 * hands them out): writes a sample of each into a directory, with the program's own writers where
 * it has one, so that the tools have input here:
 *   fso_well_ordering.fwo  FSOWellOrdering.nano10Ordering() (read by FSOWellOrdering)
 *   ch0.prm ... ch5.prm    ChannelControlSettings, one per channel (read by ChannelControlSettings)
 *   main.lh0               a log header: five ints and their CRC32, as the instrument writes it
 *                          (the program only reads these; read by ClogHeader)
 *   samples.ppf            a segmented PPF holding the two files above (read by SegmentedPPF)
 *   FAM.fsd                a dye calibration, FSODyeCalibration.fileSaver() (read by FSODyeCalibration)
 *   bash run-main.sh stubs/SampleInputs.java [directory, default the home directory]
 */
import com.norratro.clog.CRC32;
import com.norratro.fso.FSODyeCalibration;
import com.norratro.pcr.driver.impl.real.Real32Targets;
import com.norratro.pcr.driver.impl.real.FSOWellOrdering;
import com.norratro.pcr.driver.real32.diagnostics.ChannelControlSettings;
import com.norratro.pcr.driver.real32.diagnostics.ChannelIndex;
import com.norratro.pcr.dye.impl.DyeDefault;
import com.norratro.pcr.project.impl.Segment;
import com.norratro.pcr.project.impl.SegmentedPPF;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

public class SampleInputs
{
	public static void main(String[] args) throws IOException
	{
		File dir = new File(args.length > 0 ? args[0] : System.getProperty("user.home"));
		dir.mkdirs();

		File fwo = new File(dir, "fso_well_ordering.fwo");
		FSOWellOrdering.nano10Ordering().saveToFile(fwo);

		for (ChannelIndex channel : ChannelIndex.values())
		{
			new ChannelControlSettings(channel, 100, 200, 10, 3000, -3000, 50, 50, 255, 0, 1000, -1000)
					.saveAsInstrumentFile(new File(dir, "ch" + channel.ordinal() + ".prm"));
		}

		ByteBuffer header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
		header.putInt(-227406899).putInt(1).putInt(1 << 20).putInt(0).putInt(4096);
		CRC32 crc = new CRC32();
		crc.appendBuffer(ByteBuffer.wrap(header.array(), 0, 20));
		header.putInt(crc.getCRC32Int());
		File lh0 = new File(dir, "main.lh0");
		Files.write(lh0.toPath(), header.array());

		new SegmentedPPF(Arrays.asList(new Segment(fwo.getName(), fwo), new Segment(lh0.getName(), lh0)))
				.saveToFile(new File(dir, "samples.ppf"));

		double[] spectrum = new double[Real32Targets.SPECTRAL_WAVELENGTHS.size()];
		for (int i = 0; i < spectrum.length; i++)
		{
			double nm = Real32Targets.SPECTRAL_WAVELENGTHS.indexToWavelength(i);
			spectrum[i] = Math.exp(-Math.pow((nm - 522) / 20, 2) / 2);
		}
		FSODyeCalibration.fileSaver().save(FSODyeCalibration.create(DyeDefault.makeExampleFAM(), spectrum, spectrum),
				new File(dir, "FAM.fsd"));
		System.out.println("Sample inputs written to " + dir);
		// the program's framework, loaded for the dye calibration, keeps threads of its own
		System.exit(0);
	}
}

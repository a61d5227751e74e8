/*
 * Stand-in for the PCR instrument (Dualo 32): the files the instrument keeps, written with the
 * program's own writers. It is no part of the program.
 */
package stubs.instrument;

import com.norratro.fso.FSODyeCalibration;
import com.norratro.fso.opticalcalibration.SpectralCalibrationData;
import com.norratro.pcr.PCR;
import com.norratro.pcr.driver.impl.real.FSOWellOrdering;
import com.norratro.pcr.driver.impl.real.Real32Runnable;
import com.norratro.pcr.driver.impl.real.Real32Targets;
import com.norratro.pcr.dye.impl.DyeDefault;
import com.norratro.real32.firmware.FirmwareVersion;
import com.norratro.real32driver.Real32InstrumentDyes;
import com.norratro.real32driver.Real32Plugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

/**
 * Starts the stand-in instrument with the files it serves: the speed-test file, the spectral
 * calibration (.bsc), the well ordering (.fwo) and the dye calibrations (.dcf), which match the
 * spectra StandInRun sends.
 */
public class StandIn
{
	/** Starts the stand-in: arguments [port [speed]], or usb folder [speed] for a run from a USB drive */
	public static void main(String[] args) throws IOException, InterruptedException
	{
		if (args.length > 0 && args[0].equals("usb"))
		{
			File folder = new File(args[1]);
			USBRunStandIn.run(folder, args.length > 2 ? Double.parseDouble(args[2]) : 20);
			System.out.println("Instrument stand-in ran " + new File(folder, Real32Plugin.usbTriggerFilename()));
			System.exit(0);
		}
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 5656;
		double speed = args.length > 1 ? Double.parseDouble(args[1]) : 20;
		InstrumentStandIn standIn = new InstrumentStandIn(port, InstrumentStandIn.dualo32Id(), speed,
				regionToWell(), create());
		standIn.bind();
		System.out.println("Instrument stand-in " + standIn.id() + " listening on 127.0.0.1:" + port
				+ " (firmware version " + FirmwareVersion.version() + ", " + speed + " times real time)");
		standIn.run();
	}

	/** The well ordering the instrument has */
	public static int[] regionToWell()
	{
		return FSOWellOrdering.nano10Ordering().regionToWell();
	}

	/** The files by path on the instrument */
	public static Map<String, byte[]> create() throws IOException
	{
		Map<String, byte[]> files = new HashMap<>();
		byte[] test = new byte[3 << 20];
		new Random(1).nextBytes(test);
		files.put("DATA_TEST_FILE", test);

		File f = File.createTempFile("standin", ".fwo");
		f.deleteOnExit();
		FSOWellOrdering.nano10Ordering().saveToFile(f);
		files.put(Real32Runnable.FSO_WELL_ORDERING_LOCATION, Files.readAllBytes(f.toPath()));

		List<SpectralCalibrationData.PerWellData> perWell = new ArrayList<>();
		List<Vec> channelToWavelength = new ArrayList<>();
		for (int c = 0; c < StandInRun.CHANNELS; c += 133)
			channelToWavelength.add(Vecs.xy(c, StandInRun.FIRST_WAVELENGTH + c * StandInRun.NM_PER_CHANNEL));
		List<Vec> correction = List.of(Vecs.xy(400, 1), Vecs.xy(600, 1), Vecs.xy(800, 1));
		for (int region = 0; region < regionToWell().length; region++)
			perWell.add(new SpectralCalibrationData.PerWellData(channelToWavelength, correction));
		new SpectralCalibrationData(perWell).saveToFile(f);
		files.put(Real32Runnable.SPECTRAL_CALIBRATION_LOCATION, Files.readAllBytes(f.toPath()));

		Real32InstrumentDyes dyes = new Real32InstrumentDyes();
		double[] spectrum = new double[Real32Targets.SPECTRAL_WAVELENGTHS.size()];
		for (int i = 0; i < spectrum.length; i++)
		{
			double nm = Real32Targets.SPECTRAL_WAVELENGTHS.indexToWavelength(i);
			spectrum[i] = Math.exp(-Math.pow((nm - StandInRun.EMISSION) / StandInRun.EMISSION_SD, 2) / 2);
		}
		for (String name : new String[] { "FAM", "SYBR Green I" })
			dyes.dyeCalibrations().get().add(FSODyeCalibration.create(new DyeDefault(name, name, name, 500.0, StandInRun.EMISSION), spectrum, spectrum));
		ByteArrayOutputStream dcf = new ByteArrayOutputStream();
		PCR.getIOSystem().write(dyes, dcf);
		files.put(Real32Runnable.INSTRUMENT_DYE_CALIBRATIONS_FILE, dcf.toByteArray());
		return files;
	}
}

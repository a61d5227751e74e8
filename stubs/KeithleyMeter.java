/*
 * Stand-in for the Keithley multimeter that com.norratro.keithley.KeithleyTCPIPComms talks to over
 * TCP: it listens on 127.0.0.1 (port 1394, or the first argument) and reads newline-ended SCPI
 * commands. Set commands (*RST, SENSe:..., FORMat:..., INITiate:...) get no reply; each reading
 * query (DATA:FRESh? or DATA?) gets, about 100 ms later as a meter taking fresh readings would,
 *   +1.00000000E+04OHM4W,+<seconds since start>SECS,+<reading number>RDNG#
 * ended by a single newline. For a run, set the run setting keithleyAddress to 127.0.0.1.
 *   java stubs/KeithleyMeter.java [port]
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class KeithleyMeter
{
	private static final long start = System.nanoTime();

	private static int readingNumber = 0;

	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 1394;
		try (ServerSocket server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress()))
		{
			System.err.println("Keithley stand-in on 127.0.0.1:" + port);
			while (true)
			{
				Socket socket = server.accept();
				new Thread(() -> serve(socket)).start();
			}
		}
	}

	private static void serve(Socket socket)
	{
		try (socket)
		{
			BufferedReader in = new BufferedReader(
					new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
			OutputStream out = socket.getOutputStream();
			String line;
			while ((line = in.readLine()) != null)
			{
				System.err.println("Keithley: " + line);
				if (line.equals("DATA:FRESh?") || line.equals("DATA?"))
				{
					Thread.sleep(100);
					out.write((reading() + "\n").getBytes(StandardCharsets.US_ASCII));
					out.flush();
				}
			}
		}
		catch (IOException | InterruptedException e)
		{
			System.err.println("Keithley: " + e);
		}
	}

	private static synchronized String reading()
	{
		double seconds = (System.nanoTime() - start) / 1e9;
		return String.format(Locale.ROOT, "%+.8E", 1.0e4) + "OHM4W," + String.format(Locale.ROOT, "%+.6f", seconds) + "SECS,+"
				+ (++readingNumber) + "RDNG#";
	}
}

/*
 * Stand-in for one of the bench serial fixtures (HgAr lamp relay, filter stepper, servo shutter,
 * resistance switcher) that com.norratro.serial.SerialDevices finds by its identity.
 * It talks over standard input and output, so socat puts it behind a pseudo-terminal that the
 * serial libraries list (see serial-fixtures.sh):
 *   socat pty,raw,echo=0,link=/dev/ttyUSB0 EXEC:"java stubs/SerialFixture.java HgArLampRelayV1.0"
 * As the tools expect: the probe "q\r" gets "<identity>\n"; each command the fixture knows is
 * echoed byte for byte (the servo shutter's "a" is followed by an angle byte, echoed too);
 * anything else gets no reply.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialFixture
{
	public static void main(String[] args) throws IOException
	{
		String identity = args[0];
		String commands = switch (identity)
		{
			case "HgArLampRelayV1.0" -> "ld";
			case "FilterStepperV1.0" -> "f012345d";
			case "ServoShutterV1.0" -> "a";
			case "ResistorSwitcherV1.0" -> "\u0015\u002a\u003f\u0000";
			default -> throw new IllegalArgumentException("Unknown fixture " + identity);
		};
		InputStream in = System.in;
		OutputStream out = System.out;
		boolean probe = false;
		boolean angle = false;
		int b;
		while ((b = in.read()) >= 0)
		{
			if (angle)
			{
				angle = false;
				System.err.println(identity + ": angle " + b);
				out.write(b);
			}
			else if (b == 'q')
			{
				probe = true;
			}
			else if (b == '\r' && probe)
			{
				probe = false;
				System.err.println(identity + ": probe");
				out.write((identity + "\n").getBytes("US-ASCII"));
			}
			else if (commands.indexOf(b) >= 0)
			{
				probe = false;
				angle = b == 'a';
				System.err.println(identity + ": command " + b);
				out.write(b);
			}
			else
			{
				probe = false;
			}
			out.flush();
		}
	}
}

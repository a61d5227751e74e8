/*
 * Holds the editable control parameters for one instrument channel, which are a channel index and
 * eleven integers, and moves them to and from a binary instrument file. Saving marshals a payload
 * built from this object after an 8-byte little-endian header of magic and payload length. Loading
 * skips that header and rebuilds an instance from twelve ints taken in constructor order. The main
 * method prints the files for all six channels.
 */
package com.norratro.pcr.driver.real32.diagnostics;

import com.norratro.communications.Payload;
import com.norratro.pcr.driver.impl.real.Real32Payloads;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.properties.Prop;
import org.tornetro.util.FileUtils;

/**
 * Parameters for a control channel
 */
public class ChannelControlSettings extends BeanDefault
{
	/**
	 * Which channel these settings apply to; on load it is picked by ordinal from the first int
	 * after the header.
	 */
	private final Prop<ChannelIndex> channelIndex;

	/**
	 * The integer settings, declared in the same order the loader reads them from the file after
	 * the channel index.
	 */
	private final Prop<Integer> currentP;
	private final Prop<Integer> temperatureP;
	private final Prop<Integer> temperatureI;

	private final Prop<Integer> currentLimitHi;
	private final Prop<Integer> currentLimitLo;

	private final Prop<Integer> slewHi;
	private final Prop<Integer> slewLo;

	private final Prop<Integer> pwmHi;
	private final Prop<Integer> pwmLo;

	private final Prop<Integer> itermHi;
	private final Prop<Integer> itermLo;

	/**
	 * @param channelIndex33
	 * @param currentp
	 * @param temperaturep
	 * @param temperaturei
	 * @param currentLimitHi3
	 * @param currentLimitLi
	 * @param slewHi3
	 * @param slowLo
	 * @param pwmHi3
	 * @param pwmLo2
	 * @param itermHi3
	 * @param itermLo2
	 */
	public ChannelControlSettings(ChannelIndex channelIndex33,
			int currentp, int temperaturep, int temperaturei,
			int currentLimitHi3, int currentLimitLi, int slewHi3, int slowLo,
			int pwmHi3, int pwmLo2, int itermHi3, int itermLo2) {
		super();
		this.channelIndex = editable(ChannelIndex.class, "channelIndex", channelIndex33);
		this.currentP = editable("currentP", currentp);
		this.temperatureP = editable("temperatureP", temperaturep);
		this.temperatureI = editable("temperatureI", temperaturei);
		this.currentLimitHi = editable("currentLimitHi", currentLimitHi3);
		this.currentLimitLo = editable("currentLimitLo", currentLimitLi);
		this.slewHi = editable("slewHi", slewHi3);
		this.slewLo = editable("slewLo", slowLo);
		this.pwmHi = editable("pwmHi", pwmHi3);
		this.pwmLo = editable("pwmLo", pwmLo2);
		this.itermHi = editable("itermHi", itermHi3);
		this.itermLo = editable("itermLo", itermLo2);
	}

	@Override
	public String toString() {
		// Begins with the enum constant's name, such as PELTIER_A, followed by the labelled
		// integer values.
		return channelIndex().get() + ", currentP " + currentP().get()
				+ ", temperatureP " + temperatureP().get() + ", temperatureI "
				+ temperatureI().get() + ", currentLimitHi "
				+ currentLimitHi().get() + ", currentLimitLi "
				+ currentLimitLo().get() + ", slewHi " + slewHi().get()
				+ ", slowLo " + slewLo().get() + ", pwmHi " + pwmHi().get()
				+ ", pwmLo " + pwmLo().get() + ", itermHi " + itermHi().get()
				+ ", itermLo " + itermLo().get();
	}

	/**
	 * @return the channelIndex
	 */
	public Prop<ChannelIndex> channelIndex() {
		return channelIndex;
	}

	/**
	 * @return the currentP
	 */
	public Prop<Integer> currentP() {
		return currentP;
	}

	/**
	 * @return the temperatureP
	 */
	public Prop<Integer> temperatureP() {
		return temperatureP;
	}

	/**
	 * @return the temperatureI
	 */
	public Prop<Integer> temperatureI() {
		return temperatureI;
	}

	/**
	 * @return the currentLimitHi
	 */
	public Prop<Integer> currentLimitHi() {
		return currentLimitHi;
	}

	/**
	 * @return the currentLimitLo
	 */
	public Prop<Integer> currentLimitLo() {
		return currentLimitLo;
	}

	/**
	 * @return the slewHi
	 */
	public Prop<Integer> slewHi() {
		return slewHi;
	}

	/**
	 * @return the slewLo
	 */
	public Prop<Integer> slewLo() {
		return slewLo;
	}

	/**
	 * @return the pwmHi
	 */
	public Prop<Integer> pwmHi() {
		return pwmHi;
	}

	/**
	 * @return the pwmLo
	 */
	public Prop<Integer> pwmLo() {
		return pwmLo;
	}

	/**
	 * @return the itermHi
	 */
	public Prop<Integer> itermHi() {
		return itermHi;
	}

	/**
	 * @return the itermLo
	 */
	public Prop<Integer> itermLo() {
		return itermLo;
	}

	public final void saveAsInstrumentFile(File f) throws IOException {
		Payload p = Real32Payloads.channelControlSettings(this);
		// TODO Stop copy and paste
		ByteBuffer store = ByteBuffer.allocate(1024);
		store.order(ByteOrder.LITTLE_ENDIAN);

		// The header is a fixed magic int, then a zero placeholder at byte offset 4 that is
		// overwritten once the payload size is known.
		store.putInt(0xFF000000); // Magic
		store.putInt(0);

		// The payload must fit in the 1016 bytes left in the 1024-byte buffer. Afterwards,
		// position minus 8 is the payload size: twelve 4-byte ints end at position 56, so 48 is
		// patched in at offset 4.
		p.marshal(store);

		// patch length
		store.putInt(4, store.position() - 8);

		// Flip sets the limit to the bytes written and rewinds, so only header and payload reach
		// the file.
		store.flip();
		FileOutputStream f_out = new FileOutputStream(f);
		// A channel write may take fewer bytes than remain, so it repeats until the buffer is
		// drained.
		while (store.hasRemaining()) {
			f_out.getChannel().write(store);
		}
		f_out.close();

	}

	public final static ChannelControlSettings loadFromInstrumentFile(File f)
			throws IOException {
		FileInputStream f_in = new FileInputStream(f);
		try {
			FileChannel channel = f_in.getChannel();
			ByteBuffer store = ByteBuffer.allocate((int) channel.size());
			FileUtils.readFully(store, channel);

			store.order(ByteOrder.LITTLE_ENDIAN);
			// Flip limits reads to the bytes actually read; a file shorter than 56 bytes makes a
			// later getInt throw BufferUnderflowException.
			store.flip();

			store.getInt(); // Magic, presently ignored
			store.getInt(); // Length, presently ignored
			// Used as an ordinal into ChannelIndex.values(), which matches each constant's
			// index(): 3 gives HEATSINK, and a value outside 0 to 5 throws
			// ArrayIndexOutOfBoundsException.
			int channelIndex = store.getInt();
			int currentp = store.getInt();
			int temperaturep = store.getInt();
			int temperaturei = store.getInt();
			int currentLimitHi = store.getInt();
			int currentLimitLo = store.getInt();
			int slewHi = store.getInt();
			int slewLo = store.getInt();
			int pwmHi = store.getInt();
			int pwmLo = store.getInt();
			int itermHi = store.getInt();
			int itermLo = store.getInt();

			return new ChannelControlSettings(ChannelIndex.values()[channelIndex], currentp,
					temperaturep, temperaturei, currentLimitHi, currentLimitLo,
					slewHi, slewLo, pwmHi, pwmLo, itermHi, itermLo);
		} finally {
			// Closes the stream whether parsing succeeds or throws.
			f_in.close();
		}
	}
	
	public static void main(String[] args)
	{
		try
		{
			// Reads ch0.prm to ch5.prm, one per ChannelIndex constant; the catch is outside the
			// loop, so the first unreadable file stops the rest.
			for (int i = 0; i < 6; i++)
			{
				System.out.println(loadFromInstrumentFile(new File(System.getProperty("user.home"), "ch"+i+".prm")));
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}

/*
 * Holds the tuning values for one channel of the Switch Mode instrument as editable bean
 * properties and turns them into a binary payload. The constructor registers each value through
 * editable(...), so the bean framework can edit them. marshal writes twelve signed 32-bit integers
 * in a fixed order while the Props lock is held. saveToBinaryInstrumentFile wraps that output in a
 * little-endian header that carries a length field, then writes it to a file. The name property is
 * never written by marshal.
 */
package com.norratro.pcr.driver.real32.diagnostics;

import com.norratro.communications.Payload;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.properties.Prop;
import org.tornetro.system.Props;
import org.tornetro.view.info.Named;

/** Parameters for a single channel, sent to the Switch Mode instrument */
public class SwitchModeChannelParameters extends BeanDefault implements Named, Payload
{
	/** Human friendly name */
	private final Prop<String> name;
	/** Zero-referenced channel index */
	private final Prop<Integer> channelIndex;
	/**
	 * marshal writes these fields in the order they are declared here, after channelIndex, so
	 * adding or moving one changes the byte layout the instrument receives.
	 */
	private final Prop<Integer> currentP, temperatureP, temperatureI;
	private final Prop<Integer> currentLimitHi, currentLimitLo;
	private final Prop<Integer> limitPwmSlewUp, limitPwmSlewDown, limitPwmHi, limitPwmLo;
	private final Prop<Integer> limitITermHi, limitITermLo;
	
	/**
	 * Gives a channel named "blank" at index 0 with every numeric value zero, so marshal still has
	 * a non-null value to unbox for each field.
	 */
	public SwitchModeChannelParameters()
	{
		this("blank", 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
	}
	
	@Override
	public int version()
	{
		return -1;
	}
	
	public SwitchModeChannelParameters(String name, int channelIndex, int currentP,
			int temperatureP, int temperatureI, int currentLimitHi, int currentLimitLo,
			int limitPwmSlewUp, int limitPwmSlewDown, int limitPwmHi, int limitPwmLo,
			int limitITermHi, int limitITermLo)
	{
		this.name = editable("name", name);
		this.channelIndex = editable("channelIndex", channelIndex);
		this.currentP = editable("currentP", currentP);
		this.temperatureP = editable("temperatureP", temperatureP);
		this.temperatureI = editable("temperatureI", temperatureI);
		this.currentLimitHi = editable("currentLimitHi", currentLimitHi);
		this.currentLimitLo = editable("currentLimitLo", currentLimitLo);
		this.limitPwmSlewUp = editable("limitPwmSlewUp", limitPwmSlewUp);
		this.limitPwmSlewDown = editable("limitPwmSlewDown", limitPwmSlewDown);
		this.limitPwmHi = editable("limitPwmHi", limitPwmHi);
		this.limitPwmLo = editable("limitPwmLo", limitPwmLo);
		this.limitITermHi = editable("limitITermHi", limitITermHi);
		this.limitITermLo = editable("limitITermLo", limitITermLo);
	}
	
	@Override
	public Prop<String> name()
	{
		return name;
	}
	
	public Prop<Integer> channelIndex()
	{
		return channelIndex;
	}
	
	public Prop<Integer> currentP()
	{
		return currentP;
	}
	
	public Prop<Integer> temperatureP()
	{
		return temperatureP;
	}

	
	
	public Prop<Integer> temperatureI()
	{
		return temperatureI;
	}

	public Prop<Integer> currentLimitHi()
	{
		return currentLimitHi;
	}
	
	public Prop<Integer> currentLimitLo()
	{
		return currentLimitLo;
	}
	
	public Prop<Integer> limitPwmSlewUp()
	{
		return limitPwmSlewUp;
	}
	
	public Prop<Integer> limitPwmSlewDown()
	{
		return limitPwmSlewDown;
	}
	
	public Prop<Integer> limitPwmHi()
	{
		return limitPwmHi;
	}
	
	public Prop<Integer> limitPwmLo()
	{
		return limitPwmLo;
	}
	
	public Prop<Integer> limitITermHi()
	{
		return limitITermHi;
	}
	
	public Prop<Integer> limitITermLo()
	{
		return limitITermLo;
	}
	
	@Override
	public int type()
	{
		return 0x30005;
	}

	@Override
	public void marshal(ByteBuffer buffer)
	{
		// All reads happen between acquire and release, and the finally block makes release run
		// even if a get() returns null or the buffer runs out of room.
		Props.acquire();
		try
		{
			// Writes twelve ints, 48 bytes, in whatever byte order the caller set on the buffer;
			// the name is left out.
			buffer.putInt(channelIndex.get().intValue());
			buffer.putInt(currentP.get().intValue());
			buffer.putInt(temperatureP.get().intValue());
			buffer.putInt(temperatureI.get().intValue());
			buffer.putInt(currentLimitHi.get().intValue());
			buffer.putInt(currentLimitLo.get().intValue());
			buffer.putInt(limitPwmSlewUp.get().intValue());
			buffer.putInt(limitPwmSlewDown.get().intValue());
			buffer.putInt(limitPwmHi.get().intValue());
			buffer.putInt(limitPwmLo.get().intValue());
			buffer.putInt(limitITermHi.get().intValue());
			buffer.putInt(limitITermLo.get().intValue());
		}
		finally
		{
			Props.release();
		}
	}
	
	public void saveToBinaryInstrumentFile(File file) throws IOException
	{
		// 1024 bytes leaves ample room: an 8-byte header plus the 48-byte payload ends at position
		// 56.
		ByteBuffer buffer = ByteBuffer.allocate(1024);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		// The first int is a fixed marker and the second is a placeholder for the length, which is
		// patched in once the payload size is known.
		buffer.putInt(0xFF000000);
		buffer.putInt(0);
		marshal(buffer);
		// After marshal the position is 56, so the int at offset 4 becomes 48, the payload size
		// without the header.
		buffer.putInt(4, buffer.position() - 8);
		// flip sets the limit to 56 and the position to 0, so only the written bytes reach the
		// file and none of the unused 1024-byte capacity.
		buffer.flip();
		FileOutputStream fos = new FileOutputStream(file);
		// A channel write can take fewer bytes than remain, so it repeats until the buffer is
		// drained.
		while (buffer.hasRemaining())
		{
			fos.getChannel().write(buffer);
		}
		fos.close();
	}
	
	
	
}

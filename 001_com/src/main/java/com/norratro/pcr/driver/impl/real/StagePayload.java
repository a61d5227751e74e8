/*
 * Encodes one temperature stage as ten big-or-native-order ints in the buffer's byte order and
 * reports the fixed payload type value.
 */
package com.norratro.pcr.driver.impl.real;

import com.norratro.communications.PayloadAllVersions;

import java.nio.ByteBuffer;

public class StagePayload extends PayloadAllVersions
{

	private final int stageID;
	int temp;
	int rate;
	int hold;
	int acquisition;
	

	public StagePayload(int stageID, int temp, int rate, int hold, int acquisition)
	{
		this.stageID = stageID;
		this.temp = temp;
		this.rate = rate;
		this.hold = hold;
		this.acquisition = acquisition;
	}


	@Override
	public void marshal(final ByteBuffer bb)
	{
		bb.putInt(stageID);
		bb.putInt(temp);
		// Wire order puts hold before rate, unlike the constructor parameters. Callers must keep
		// passing arguments in constructor order.
		bb.putInt(hold);
		bb.putInt(rate);
		bb.putInt(acquisition);
		// Five zero ints pad the record, so each marshal call writes forty bytes in total.
		bb.putInt(0);
		bb.putInt(0).putInt(0);
		bb.putInt(0).putInt(0);
	}


	@Override
	public int type()
	{
		return 131072;
	}
}

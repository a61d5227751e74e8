package com.norratro.real32driver;

import com.norratro.maths.util.CRC16;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.tornetro.util.EnumNaming;

/**
 * Different types of Real32 instrument that can be connected
 * 
 * This is based on information encoded in the IMI.
 * 
 *
 */
public enum Real32InstrumentType
{
	MYGO_PRO,
	BAX_SYSTEM_X5,
	DIATECH,
	R32_ALLOY,
	R32_SILVER,
	Q32,
	DUALO32;
	
	/**
	 * Converter to numeric index (range 0-15)
	 * 
	 * This index is manually defined, and is stored in the IMI by insertIndex.
	 */
	public static final EnumMap<Real32InstrumentType, Integer> toIndex = 
			new EnumMap<Real32InstrumentType, Integer>(Real32InstrumentType.class);
	
	/** Map back from index to type */
	public static final Map<Integer, Real32InstrumentType> fromIndex = 
			new HashMap<Integer, Real32InstrumentType>();
	
	/** Static manually defined index numbers for instruments. These must NEVER change. */
	static
	{
		// Add in types and indexes
		toIndex.put(MYGO_PRO, 0);
		// Indexes are stored inside device serials, so reordering these or reusing a value would
		// misidentify instruments already built.
		toIndex.put(BAX_SYSTEM_X5, 1);
		toIndex.put(DIATECH, 2);
		toIndex.put(R32_ALLOY, 3);
		toIndex.put(R32_SILVER, 4);
		toIndex.put(Q32, 5);
		toIndex.put(DUALO32, 6);
		
		// Types with no index are skipped; two types with the same index would leave only the
		// later one reachable.
		for (Real32InstrumentType type : Real32InstrumentType.values())
		{
			Integer index = toIndex.get(type);
			if (index == null)
				continue;
			
			fromIndex.put(index, type);
		}
	}
	
	/**
	 * Extract the index (range 0-15) from an IMI (serial number of the real32 instrument).
	 * 
	 * It does not perform a CRC check on its own.
	 * 
	 * The index is extracted from the payload bytes as follows:
	 * <ul>
	 * <li>Index bit 0: bit 4 of byte 0
	 * <li>Index bit 1: bit 2 of byte 1
	 * <li>Index bit 2: bit 7 of byte 1
	 * <li>Index bit 3: bit 3 of byte 2
	 * </ul>
	 * 
	 * This method is designed to be invertable via insertIndex 
	 * 
	 * @param imi
	 * @return
	 * 			4 bit index 0 <= i <= 15 of the Real32InstrumentType
	 */
	public static int extractIndex(long imi)
	{				
		// Reads from the payload bytes, while insertIndex writes to the full byte array; the round
		// trip in the demo relies on the two layouts lining up for bytes 0 to 2.
		byte[] bytes = CRC16.payloadBytes(imi);
		int i = 0;

		// Index bit 0: bit 4 of bytes[0]
		i += (((bytes[0] & 0x10) > 0) ? 1 : 0);
		// Index bit 1: bit 2 of bytes[1]
		i += (((bytes[1] & 0x04) > 0) ? 1 : 0) << 1;
		// Index bit 2: bit 7 of bytes[1]
		i += (((bytes[1] & 0x80) > 0) ? 1 : 0) << 2;
		// Index bit 3: bit 3 of bytes[2]
		i += (((bytes[2] & 0x08) > 0) ? 1 : 0) << 3;
		
		return i;		
	}
	
		
	/**
	 * Insert the 4 bit index of the type into the IMI, in a way that can be extracted by extractIndex
	 * 
	 * This does not recalculate the CRC16 value.
	 * 
	 * @param imi
	 * @param index
	 * @return
	 */
	public static long insertIndex(long imi, int index)
	{
		byte[] bytes = CRC16.allBytes(imi);
	
		// Index bit 0: bit 4 of bytes[0]
		setBit(bytes, 0, 4, (index&0x01) > 0);
		// Index bit 1: bit 2 of bytes[1]
		setBit(bytes, 1, 2, (index&0x02) > 0);
		// Index bit 2: bit 7 of bytes[1]
		setBit(bytes, 1, 7, (index&0x04) > 0);
		// Index bit 3: bit 3 of bytes[2]
		setBit(bytes, 2, 3, (index&0x08) > 0);

		// The checksum now no longer matches the bytes; use insertTypeAndChecksum when extractType
		// must accept the result.
		return CRC16.allBytesToLong(bytes);		
	}
	
	/** HmacMD5 of the little-endian bytes of the IMI */
	public static byte[] hmacMD5Of(long imi)
	{
		// The key is fixed, so the result depends only on the IMI.
		byte[] key = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		
		ByteBuffer b = ByteBuffer.allocate(8);
		// Byte order is part of the hash input; changing it changes the result for every IMI.
		b.order(ByteOrder.LITTLE_ENDIAN);
		
		b.putLong(imi);
		b.flip();
		byte[] imiBytes = new byte[8];
		b.get(imiBytes);
		
		return hmacMD5(imiBytes, key);
	}
	
	/**
	 * Create a hmac (hash) of the input bytes, with the given key bytes
	 * @param input
	 * @param key
	 * @return
	 */
	public static byte[] hmacMD5(byte[] input, byte[] key)
	{
		String alg = "HmacMD5";
		try
		{
			SecretKeySpec signingKey = new SecretKeySpec(key, alg);		
			Mac mac = Mac.getInstance(alg);
			mac.init(signingKey);
			
			return mac.doFinal(input);
		}
		catch (InvalidKeyException e)
		{
			throw new RuntimeException("Invalid key - this should never happen.");
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new RuntimeException("HmacMD5 not supported - this should never happen.");
		}
	}

	
	/**
	 * Extract the type from an IMI (serial number of the real32 instrument)
	 * 
	 * If the IMI does not have a valid numeric 5 byte serial CRC16 embedded, then this will
	 * return null. 
	 * 
	 * If the type is not recognised then this will return null.
	 * 
	 * Otherwise it will return the type.
	 * 
	 * @param imi
	 * @return
	 */
	public static Real32InstrumentType extractType(long imi)
	{
		if(!CRC16.isNumeric5byteSerialCRC16ed(imi)) return null;
		
		int i = extractIndex(imi);
		
		// Indexes 7 to 15 decode to null because no type is assigned to them.
		return fromIndex.get(i);			
	}
	
	/** Set a particular bit of an array */
	private static void setBit(byte[] bytes, int index, int bit, boolean on)
	{
		// Only bit positions 0 to 7 are meaningful here; with higher positions the cast to byte
		// would change nothing.
		if(on)
			bytes[index] = (byte)(bytes[index] | (1<<bit));
		else
			bytes[index] = (byte)(bytes[index] & (0xFF - (1<<bit)));
	}
	
	/**
	 * Insert a type and checksum into the given IMI.
	 * 
	 * The type is stored via insertIndex, then the checksum is recalculated.
	 * 
	 * @param imi
	 * @param instrumentType
	 * @return
	 */
	public static long insertTypeAndChecksum(long imi, Real32InstrumentType instrumentType)
	{
		Integer index = toIndex.get(instrumentType);
		if (index == null)
		{
			throw new IllegalArgumentException("Unknown type " + instrumentType);
		}
		
		long ret = insertIndex(imi, index);
		ret = CRC16.setChecksumBytes(ret);
		
		return ret;
	}
	
	/**
	 * Insert a type and checksum into the given bytes (see long version for more info)
	 * @param imiBytes
	 * @param type
	 * @return
	 */
	public static byte[] insertTypeAndChecksum(byte[] imiBytes, Real32InstrumentType type)
	{
		return CRC16.allBytes(insertTypeAndChecksum(CRC16.allBytesToLong(imiBytes), type));
	}
	
	/** Return a compact name for this type */
	public String toUserString()
	{
		return NAMES.get(this);
	}
	
	/** User name for each model */
	private static EnumMap<Real32InstrumentType, String> NAMES = 
			EnumNaming.loadNames(Real32InstrumentType.class, Real32InstrumentType.values());
}

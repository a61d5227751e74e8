/*
 * Exercises Real32InstrumentType with random five-byte IMIs. It first checks that insertIndex
 * followed by extractIndex gives back every index 0 to 15, printing failures and a pass count. It
 * then prints random IMIs that already decode to a type, and IMIs where insertTypeAndChecksum with
 * MYGO_PRO does not read back as MYGO_PRO.
 */
package com.norratro.real32driver;

import com.norratro.maths.util.CRC16;

import java.util.Random;

public class Real32InstrumentTypeDemo {

	public static void main(String[] args) {
		Random r = new Random();
		int goodCases = 0;
		int casesTried = 0;
		// Each of the 100000 rounds tries all 16 four-bit indices, so casesTried ends at 1600000.
		for (int j = 0; j < 100000; j++) {
			for (int i = 0; i < 16 ; i++) {
				// Generate random imi
				byte[] orig = new byte[5];
				r.nextBytes(orig);
				long imi = CRC16.allBytesToLong(orig);
				
				// Add index
				long withType = Real32InstrumentType.insertIndex(imi, i);
				
				// Extract index
				int extractedIndex = Real32InstrumentType.extractIndex(withType);
				
				casesTried++;
				if (extractedIndex != i) {
					System.out.println("Failed - original " + imi + " with inserted index " + i + " became " + withType + " but extracted is " + extractedIndex);
				} else {
					goodCases++;
				}
			}
		}
		System.out.println(goodCases + " passed out of " + casesTried);
		
		for (int j = 0; j < 100000; j++) {
			// Generate random imi
			byte[] orig = new byte[5];
			r.nextBytes(orig);
			long imi = CRC16.allBytesToLong(orig);
			
			// A random IMI prints here only if it passes the checksum test and its index maps to a
			// type; otherwise extractType returns null.
			Real32InstrumentType type = Real32InstrumentType.extractType(imi);
			if (type != null) {
				System.out.println("Original " + imi);
				System.out.println("Extracted type " + type);
			}
			
			imi = Real32InstrumentType.insertTypeAndChecksum(imi, Real32InstrumentType.MYGO_PRO);
			type = Real32InstrumentType.extractType(imi);
			if (type != Real32InstrumentType.MYGO_PRO) {
				System.out.println("With type MYGO_PRO " + imi);
				System.out.println("Extracted type " + type);
			}
			
		}
	}
}

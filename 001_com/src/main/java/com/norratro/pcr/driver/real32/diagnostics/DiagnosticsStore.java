package com.norratro.pcr.driver.real32.diagnostics;

import java.util.LinkedList;
import java.util.List;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.collection.CList;
import org.tornetro.collection.impl.CListDefault;
import org.tornetro.properties.Prop;
import org.tornetro.system.Props;
import org.tornetro.util.Target;

/**
 * An ordered store of diagnostics
 */
public class DiagnosticsStore extends BeanDefault implements
		Target<DiagnosticsReading> {

	private final Prop<CList<DiagnosticsReading>> readings;

	private final Prop<Integer> readingCount;
	private final Prop<Integer> decimationFactor;

	/**
	 * Current decimation index, number of readings without discarding one,
	 * modulo decimation factor
	 */
	private int decimationIndex = 0;

	/**
	 * Nothing else specified.
	 * 
	 * No readings
	 * 
	 * No limit on the number of readings
	 * 
	 * No decimation.
	 * 
	 * Controls will be editable
	 * 
	 */
	public DiagnosticsStore() {
		this(-1, -1);
	}

	/**
	 * No limit on the number of readings
	 * 
	 * No decimation.
	 * 
	 * Controls will be editable
	 * 
	 * @param readings initial list
	 */
	public DiagnosticsStore(List<DiagnosticsReading> readings) {
		this(-1, -1, readings);
	}

	/**
	 * Content is editable. Decimation and max number will be editable too.
	 * 
	 * No readings are initially set.
	 * 
	 * @param readingCount maximum number of readings, values below 1 for no
	 *            limit
	 * @param decimationFactor 1 for no decimation, 2 for capture every second,
	 *            3 for capture every third, etc. Values of -1,0,1 are equivalent
	 */
	public DiagnosticsStore(int readingCount, int decimationFactor) {
		this(readingCount, decimationFactor, new LinkedList<DiagnosticsReading>());
	}

	/**
	 * Content is editable. Decimation and max number will be editable too.
	 * 
	 * initial values set as given
	 * 
	 * @param readingCount maximum number of readings, values below 1 for no
	 *            limit
	 * @param decimationFactor 1 for no decimation, 2 for capture every second,
	 *            3 for capture every third, etc. Values of -1,0,1 are equivalent
	 * @param readings initial readings
	 */
	public DiagnosticsStore(int readingCount, int decimationFactor,
			List<DiagnosticsReading> readings) {
		super();
		this.readingCount = editable("readingCount", readingCount);
		this.decimationFactor = editable("decimationFactor", decimationFactor);
		this.readings = editableList(DiagnosticsReading.class, "readings",
				CListDefault.editable(readings));
	}

	/**
	 * @return the readings
	 */
	public Prop<CList<DiagnosticsReading>> readings() {
		return readings;
	}

	/**
	 * @return the readingCount (values below 1 for no limit)
	 */
	public Prop<Integer> readingCount() {
		return readingCount;
	}

	/**
	 * @return the decimationFactor (1 or less for no decimation)
	 */
	public Prop<Integer> decimationFactor() {
		return decimationFactor;
	}

	@Override
	public void put(DiagnosticsReading reading) {
		// Property changes are done under the Props lock so list edits and decimation state are
		// consistent with listeners.
		Props.acquire();
		try {
			int dec = decimationFactor.get();
			int max = readingCount.get();
			// Values of 0 and 1 treated the same
			if(dec > 1){
				// The counter advances before the check, so with dec 3 the third, sixth, ninth
				// readings are kept.
				decimationIndex = (decimationIndex+1)%dec;
			}
			// Put it if dec is <= 1, or
			// the decimation index is 0
			// i.e. discard if dec index is non-zero
			if(dec <=1 || (decimationIndex==0))
			{
				readings.get().add(reading);
				// Oldest readings are removed from the front until the limit holds; max below 1
				// means no limit.
				while(max >=1 && readings.get().size()> max){
					readings.get().remove(0);
				}
			}
		} finally {
			Props.release();
		}
	}

}

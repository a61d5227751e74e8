/*
 * Holds two editable list properties, the instruments and the available dyes, and exposes each
 * through an accessor and through a static Transformer constant that maps a data object to that
 * same property. Callers that work with transformers can therefore reach either list without
 * calling the accessor themselves.
 */
package com.norratro.pcr.driver.impl.real;

import com.norratro.pcr.dye.Dye;
import com.norratro.real32driver.Real32Instrument;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.collection.CList;
import org.tornetro.properties.Prop;
import org.tornetro.transformer.Transformer;

public class Real32PersistentData extends BeanDefault
{
	private final Prop<CList<Real32Instrument>> instruments = editableList(Real32Instrument.class, "instruments");
	private final Prop<CList<Dye>> availableDyes = editableList(Dye.class, "availableDyes");

	public Prop<CList<Real32Instrument>> instruments() { return instruments; }
	public Prop<CList<Dye>> availableDyes() { return availableDyes; }
	
	/**
	 * Yields the Prop wrapper, not the CList inside it; toAvailableDyes below works the same way.
	 */
	public static final Transformer<Real32PersistentData, Prop<CList<Real32Instrument>>> toInstruments = new Transformer<Real32PersistentData, Prop<CList<Real32Instrument>>>()
	{
		@Override
		public Prop<CList<Real32Instrument>> transform(Real32PersistentData data)
		{
			return data.instruments();
		}
	};
	
	public static final Transformer<Real32PersistentData, Prop<CList<Dye>>> toAvailableDyes = new Transformer<Real32PersistentData, Prop<CList<Dye>>>()
	{
		@Override
		public Prop<CList<Dye>> transform(Real32PersistentData data)
		{
			return data.availableDyes();
		}
	};
}

/*
 * Carries the outcome of one dye calibration refilter as bean properties: the new
 * FSODyeCalibration, the Dye it was built with, and three lists of points for plotting, each with
 * wavelength as x and intensity as y. FSODyeCalRefilterSettings.refilter creates one of these on
 * each call and fills the lists from its own loop.
 */
package com.norratro.pcr.driver.impl.real;

import com.norratro.fso.FSODyeCalibration;
import com.norratro.pcr.dye.Dye;

import java.util.List;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.collection.CList;
import org.tornetro.collection.impl.CListDefault;
import org.tornetro.properties.Prop;
import org.tornetro.vector.Vec;

public class FSODyeCalRefilterResult extends BeanDefault
	{
	/**
	 * New calibration
	 */
	private final Prop<FSODyeCalibration> fsoDyeCalibration;
	
	/**
	 * New dye
	 * The same instance is used by the new calibration.
	 */
	private final Prop<Dye> dye;
	
	/**
	 * Original dye spectrum, normalised to its maximum
	 */
	private final Prop<CList<Vec>> dyeSpectrum;
	
	/**
	 * Filter envelope spectrum, for plotting
	 */
	private final Prop<CList<Vec>> filterEnvelopeSpectrum;
	
	/**
	 * Filtered spectrum used for the new calibration
	 */
	private final Prop<CList<Vec>> filterSpectrum;
	
	/**
	 * Each list argument is wrapped with CListDefault.create before it becomes a property, so
	 * callers pass plain Lists. The calibration is the only property made through
	 * createChangeableProp; the rest are made through create or createList.
	 */
	public FSODyeCalRefilterResult(Dye dye, FSODyeCalibration cal, List<Vec> dyeSpectrumValues, List<Vec> filterEnvelopeSpectrumValues, List<Vec> filterSpectrumValues)
		{
		this.fsoDyeCalibration = createChangeableProp(FSODyeCalibration.class, "fsoDyeCalibration", cal);
		this.dye = create(Dye.class, "dye", dye);
		this.dyeSpectrum = createList(Vec.class, "dyeSpectrum", CListDefault.create(dyeSpectrumValues));
		this.filterEnvelopeSpectrum = createList(Vec.class, "filterEnvelopeSpectrum", CListDefault.create(filterEnvelopeSpectrumValues));
		this.filterSpectrum = createList(Vec.class, "filterSpectrum", CListDefault.create(filterSpectrumValues));
		}
	
	public Prop<FSODyeCalibration> fsoDyeCalibration()
		{
		return fsoDyeCalibration;
		}
	
	public Prop<Dye> dye()
		{
		return dye;
		}
	
	public Prop<CList<Vec>> dyeSpectrum()
		{
		return dyeSpectrum;
		}
	
	public Prop<CList<Vec>> filterEnvelopeSpectrum()
		{
		return filterEnvelopeSpectrum;
		}
	
	public Prop<CList<Vec>> filterSpectrum()
		{
		return filterSpectrum;
		}
	
	}

package com.norratro.real32driver;

import com.norratro.fso.DyeManagement;
import com.norratro.fso.FSODyeCalibration;
import com.norratro.pcr.dye.DyeInstrumentType;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.collection.CList;
import org.tornetro.properties.Prop;
import org.tornetro.system.Props;
import org.tornetro.transformer.Transformer;

/**
 * Contains dye management stuff
 * 
 *
 */
public class Real32InstrumentDyes extends BeanDefault
{
	/** List of dye calibrations */
	private final Prop<CList<FSODyeCalibration>> dyeCalibrations = 
			editableList(FSODyeCalibration.class, "dyeCalibrations");

	/** Can be set by outside agent */
	private final Prop<DyeInstrumentType> requiredType = editable(DyeInstrumentType.class, "requiredType", null);
	
	/**
	 * @return dyeCalibrations
	 */
	public Prop<CList<FSODyeCalibration>> dyeCalibrations()
	{
		return dyeCalibrations;
	}
	
	/**
	 * @return requiredType
	 */
	public Prop<DyeInstrumentType> requiredType()
	{
		return requiredType;
	}
	
	/** Transforms */
	
	/** Dye calibrations */
	public static final Transformer<Real32InstrumentDyes, Prop<CList<FSODyeCalibration>>> toDyeCalibrations =
			new Transformer<Real32InstrumentDyes, Prop<CList<FSODyeCalibration>>>()
	{
		@Override
		public Prop<CList<FSODyeCalibration>> transform(Real32InstrumentDyes object)
		{
			return object.dyeCalibrations;
		}
	};
	
	/**
	 * Update and clear duplicates in the list. If something is changed (update or otherwise) then set it.
	 */
	public void updateAndClearDuplicates()
	{
		// The lock is held across both the read and the replace, so the list cannot change between
		// the duplicate check and the write-back.
		Props.acquire();
		try
		{
			DyeManagement.Result result = DyeManagement.updateAndClearDuplicates(dyeCalibrations.get());
			// The list is replaced only on change, which avoids raising change events when nothing
			// was updated.
			if(result.changed())
			{
				// Replaces the contents in place, so anything already holding this list sees the
				// new entries.
				dyeCalibrations.get().replace(result.all());
			}	
		}
		finally
		{
			Props.release();
		}
	}
}

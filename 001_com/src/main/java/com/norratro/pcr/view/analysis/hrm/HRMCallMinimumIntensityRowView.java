/*
 * A read-only, two-column table row view for HRM calls. It shows the values stored under the
 * DIFFERENCE_MINIMUM_INTENSITY and DIFFERENCE_TEMPERATURE_AT_MINIMUM_INTENSITY keys of each call's
 * parameter map. One shared instance is kept in INSTANCE. Its listener and dispose methods do
 * nothing, so tables using it receive no change events from this view.
 */
package com.norratro.pcr.view.analysis.hrm;

import com.norratro.pcr.analysis.hrm.HRMCall;

import org.tornetro.collection.CMap;
import org.tornetro.view.table.TableRowView;
import org.tornetro.view.table.TableRowViewListener;

public class HRMCallMinimumIntensityRowView implements
		TableRowView<HRMCall>
{

	public static HRMCallMinimumIntensityRowView INSTANCE = new HRMCallMinimumIntensityRowView();

	/**
	 * @see org.tornetro.view.table.TableRowView#getColumnCount()
	 */
	@Override
	public int getColumnCount()
	{
		return 2;
	}

	/**
	 * @see org.tornetro.view.table.TableRowView#isEditable(java.lang.Object, int)
	 */
	@Override
	public boolean isEditable(HRMCall t, int column)
	{
		// Every cell is read-only, which is why setColumn has no body.
		return false;
	}

	/**
	 * @see org.tornetro.view.ColumnInfo#getColumnClass(int)
	 */
	@Override
	public Class<?> getColumnClass(int column)
	{
		// Both columns are declared as Double, while getColumn returns the map values as they are
		// stored.
		return Double.class;
	}

	/**
	 * @see org.tornetro.view.ColumnInfo#getColumnName(int)
	 */
	@Override
	public String getColumnName(int column)
	{
		switch (column)
		{
		case 0:
			return "Min. (RFU)";
		case 1:
			return "Min. Temp. (C)";
		}
		// Any column other than 0 or 1 gets a null header.
		return null;
	}

	/**
	 * @see org.tornetro.view.table.TableRowView#getColumn(java.lang.Object, int)
	 */
	@Override
	public Object getColumn(HRMCall t, int column)
	{
		// A null call, or a column other than 0 or 1, gives a null cell value.
		if (t != null)
		{
			switch (column)
			{
				case 0:
					return ((CMap) t.parameters().get()).get("DIFFERENCE_MINIMUM_INTENSITY");
				case 1:
					return ((CMap) t.parameters().get()).get("DIFFERENCE_TEMPERATURE_AT_MINIMUM_INTENSITY");
			}
		}
		
		return null;
	}

	/**
	 * @see org.tornetro.view.table.TableRowView#setColumn(java.lang.Object, int, java.lang.Object)
	 */
	@Override
	public void setColumn(HRMCall t, int column, Object o)
	{
	}

	/**
	 * @see org.tornetro.view.table.TableRowView#addListener(org.tornetro.view.table.TableRowViewListener)
	 */
	@Override
	public void addListener(TableRowViewListener l)
	{
	}

	/**
	 * @see org.tornetro.view.table.TableRowView#removeListener(org.tornetro.view.table.TableRowViewListener)
	 */
	@Override
	public void removeListener(TableRowViewListener l)
	{
	}

	/**
	 * @see org.tornetro.view.table.TableRowView#dispose()
	 */
	@Override
	public void dispose()
	{}
}

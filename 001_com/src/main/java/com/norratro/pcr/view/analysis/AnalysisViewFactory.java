package com.norratro.pcr.view.analysis;

import com.norratro.pcr.PCR;

import org.tornetro.reference.Reference;
import org.tornetro.view.JView;
import org.tornetro.view.JViewSource;

/**
 * Routes analysis views through the general flexible view maker, so analyses get no special view
 * type here.
 */
public class AnalysisViewFactory
{	
	/**
	 * One shared source; each get call builds a new view for the given reference.
	 */
	private static final JViewSource<Object> SOURCE = new JViewSource<Object>()
	{
		@Override
		public JView get(Reference<? extends Object> reference)
		{
			return makeView(reference);
		}
	};
	
	/**
	 * Get a source for views of analysis/related items
	 * 
	 * @return source
	 */
	public static final JViewSource<Object> source()
	{
		return SOURCE;
	}
	
	/**
	 * Create views of {@link Analysis} and similar things
	 * 
	 * @return view of the {@link Analysis} that dataRoot wraps
	 */
	public static JView makeView(Reference<? extends Object> dataRoot)
	{
		return PCR.makeFlexibleView(dataRoot);
	}
}

/*
 * Turns an Analysis into a two-line HTML label and a matching icon for display, through one shared
 * instance. getHTML and getIcon both branch on the state read through state(). While processing,
 * both use detailed progress when the analysis offers it, and otherwise its plain progress
 * fraction. An up-to-date analysis shows its own illustration, and other states use the fixed icon
 * table filled at class load. Anything that is not an Analysis falls back to toString() for text
 * and gets a null icon.
 */
package com.norratro.pcr.view.analysis;

import com.norratro.pcr.analysis.Analysis;
import com.norratro.pcr.analysis.AnalysisState;
import com.norratro.pcr.analysis.DetailedProgress;
import com.norratro.pcr.analysis.HasDetailedProgress;

import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;

import org.tornetro.ui.IconAndHTMLRenderer;
import org.tornetro.ui.IconFactory;
import org.tornetro.ui.impl.Piecon;
import org.tornetro.view.Views;

/**
 * Renders analysis.
 * 
 * 
 */
public class AnalysisRenderer implements IconAndHTMLRenderer
{
	/**
	 * Singleton instance
	 */
	private static final AnalysisRenderer INSTANCE = new AnalysisRenderer();
	
	/**
	 * Icons used to represent states.
	 * 
	 */
	private static final Map<AnalysisState, Icon> icons = new HashMap<AnalysisState, Icon>();	
	
	/**
	 * Each icon is fetched once here, so every getIcon call for the same state returns the same
	 * Icon object.
	 */
	static
	{
		icons.put(AnalysisState.ERROR, 
			Views.getIconFactory().getIcon(IconFactory.IconSize.MEDIUM, "status", "dialog-error"));
		icons.put(AnalysisState.NEEDS_CONFIGURATION, 
			Views.getIconFactory().getIcon(IconFactory.IconSize.MEDIUM, "categories", "preferences-system"));
		icons.put(AnalysisState.PROCESSING, 
			Views.getIconFactory().getIcon(IconFactory.IconSize.MEDIUM, "actions", "view-refresh"));
		icons.put(AnalysisState.UP_TO_DATE, 
			Views.getIconFactory().getIcon(IconFactory.IconSize.MEDIUM, "actions", "document-new"));
		icons.put(AnalysisState.WAITING_FOR_DATA, 
			Views.getIconFactory().getIcon(IconFactory.IconSize.MEDIUM, "actions", "appointment-new"));
	}
	

	/**
	 * Use {@link #get()}.
	 * 
	 */
	private AnalysisRenderer()
	{
		super();
	}
	
	/**
	 * Get the instance of {@link AnalysisRenderer}.
	 * 
	 * @return {@link AnalysisRenderer} instance
	 */
	public final static AnalysisRenderer get()
	{
		return INSTANCE;
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public boolean canRender(Object object)
	{
		return object instanceof Analysis;
	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public String getHTML(Object object)
	{
		if (canRender(object))
		{
			Analysis a = (Analysis) object;

			String stext;
			if (a.state().get() == AnalysisState.PROCESSING)
			{
				if (a instanceof HasDetailedProgress)
				{
					//Detailed progress can include name/number information
					HasDetailedProgress hdp = (HasDetailedProgress) a;
					DetailedProgress dp = hdp.detailedProgress().get();
					// The fraction becomes a whole percent by truncation, not rounding; for
					// example 0.456 gives 45, shown after the task name and a colon.
					stext = dp.taskName() + ": " + 
						(int) (dp.progressOnTask() * 100) + 
						Messages.getString("AnalysisRenderer.percent_symbol");
				}
				else
				{
					//Simple progress
					double p = a.progress().get();
					// Without detailed progress, the localized progress title takes the place of a
					// task name, and the fraction is truncated the same way.
					stext = Messages.getString("AnalysisRenderer.progress_title") + 
						(int) (p * 100) + 
						Messages.getString("AnalysisRenderer.percent_symbol");
				}
			}
			else if (a.state().get() == AnalysisState.WAITING_FOR_DATA)
			{
				stext = Messages.getString("AnalysisRenderer.waiting_for_data");
			}
			else if (a.state().get() == AnalysisState.NEEDS_CONFIGURATION)
			{
				stext = Messages.getString("AnalysisRenderer.needs_configuration");
			}
			else if (a.state().get() == AnalysisState.ERROR)
			{
				stext = Messages.getString("AnalysisRenderer.error");
			}
			else if (a.state().get() == AnalysisState.UP_TO_DATE)
			{
				stext = Messages.getString("AnalysisRenderer.complete");
			}
			else
			{				
				// Any state not matched above shows the trimmed description instead; a blank or
				// whitespace-only description becomes the hyphen message, so the second line still
				// shows something.
				stext = a.description().get().trim();
				if (stext.isEmpty())
				{
					stext = Messages.getString("AnalysisRenderer.empty_symbol_hyphen");
				}
			}
			// The name goes in bold on the first line and the chosen status text on the second.
			String html = "<html><b>" + a.name().get() + "</b><br />" + stext + "</html>";
			return html;
		}

		return object.toString();
	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public Icon getIcon(Object object)
	{
		if (canRender(object))
		{
			Analysis a = (Analysis) object;
			AnalysisState state = a.state().get();
			if (state == AnalysisState.PROCESSING)
			{
				if (a instanceof HasDetailedProgress)
				{
					HasDetailedProgress hdp = (HasDetailedProgress) a;
					DetailedProgress dp = hdp.detailedProgress().get();
					// Detailed progress gives the pie icon the fraction of the current task
					// together with that task's index and the total task count.
					return new Piecon(22, 2, 1, 
						dp.progressOnTask(), dp.nthTask(), dp.nTasks());
				}
				else
				{
					double p = a.progress().get();
					// Plain progress gives the pie icon only the overall fraction.
					return new Piecon(22, 2, 3, p);
				}
			}
			else if (state == AnalysisState.UP_TO_DATE)
			{
				// Up-to-date analyses show their own illustration instead of a table icon, so the
				// result is whatever that prop currently holds.
				return a.illustration().get();
			}
			else
			{
				// Remaining states come from the table; a state with no entry yields null, as
				// HashMap.get does for missing keys.
				return icons.get(a.state().get());
			}
		}

		return null;
	}
}

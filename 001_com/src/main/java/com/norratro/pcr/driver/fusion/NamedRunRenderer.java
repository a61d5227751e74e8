/*
 * Renders NamedRun entries for an icon-and-HTML list: the icon comes from the entry's
 * illustration, and the HTML depends on whether the entry's run is the very run held by runRef.
 * That run gets its name plus a summary of how many runs the runs list holds. Any other run gets
 * its name, device name, run id and start date, each with a Messages fallback when missing. All
 * visible text apart from the markup comes from Messages keys.
 */
package com.norratro.pcr.driver.fusion;

import com.norratro.pcr.device.DeviceSummary;
import com.norratro.pcr.device.run.Run;
import com.norratro.pcr.experiment.impl.NamedRun;

import javax.swing.Icon;

import org.joda.time.DateTime;
import org.tornetro.collection.CList;
import org.tornetro.properties.Prop;
import org.tornetro.reference.Reference;
import org.tornetro.ui.IconAndHTMLRenderer;

class NamedRunRenderer implements IconAndHTMLRenderer
{
	/**
	 * Reference to the fused run, rendered with a summary of its contents
	 */
	private Reference<Run> runRef;
	
	/**
	 * The list of runs making up the fused run
	 */
	private Prop<CList<NamedRun>> runs;

	public NamedRunRenderer(Reference<Run> runRef, Prop<CList<NamedRun>> runs)
	{
		this.runRef = runRef;
		this.runs = runs;
	}

	@Override
	public boolean canRender(Object obj)
	{
		return obj instanceof NamedRun;
	}

	@Override
	public Icon getIcon(Object obj)
	{
	    // Only objects accepted by canRender can be passed here; anything else fails the cast.
	    return ((NamedRun) obj).illustration().get();
	}
	
	@Override
	public String getHTML(Object obj)
	{
		String result="";
		// Yields an empty string when the object or the run reference is missing, and the same
		// when the entry has no run property or runRef holds no value.
		if (obj!=null && runRef !=null)
		{
			if (((NamedRun) obj).run()!=null && this.runRef.value()!=null)
			{
				// Identity comparison: only the same Run instance as the one in runRef takes this
				// branch, while an equal but distinct run is described as an ordinary run.
				if (((NamedRun) obj).run().get() == this.runRef.value().get())
				{
					if (runs!=null && runs.get()!=null)
					{				
						// An empty list shows the no-data instructions; otherwise the count sits
						// between a prefix and a suffix message, so three runs give name, prefix,
						// 3, suffix.
						if (runs.get().size()==0)
							result="<html><b>" + ((NamedRun) obj).name().get() + Messages.getString("FusionProjectViewFactory.fused_run_no_data_instructions");						
						else
							result="<html><b>" + ((NamedRun) obj).name().get() + Messages.getString("FusionProjectViewFactory.fused_run_containing_n_runs_prefix") + runs.get().size() + Messages.getString("FusionProjectViewFactory.fused_run_containing_n_runs_suffix");
					}
					else
					{
						result="<html><b>" + ((NamedRun) obj).name().get() + Messages.getString("FusionProjectViewFactory.fused_run_containing_null_list");
					}						
				}
				else
				{
					String namedRunName=((NamedRun) obj).name()==null ? Messages.getString("FusionProjectViewFactory.null_name") : ((NamedRun) obj).name().get();
					String runDevice = null;
					String runId = null;
					// A missing link anywhere in the chain from run to summary to name falls back
					// to the unknown-device message.
					if (((NamedRun) obj).run()==null || ((NamedRun) obj).run().get()==null || ((NamedRun) obj).run().get().summary()==null || ((NamedRun) obj).run().get().summary().get()==null || ((NamedRun) obj).run().get().summary().get().name()==null)
						runDevice=Messages.getString("FusionProjectViewFactory.unknown_device");
					else
						runDevice=((NamedRun) obj).run().get().summary().get().name().get();
					if (((NamedRun) obj).run().get()!=null && ((NamedRun) obj).run().get().id()!=null)
					{
						runId=((NamedRun) obj).run().get().id().get();
						// The id property can exist yet hold null, which also gets the unknown-id
						// text.
						if (runId==null)
							runId=Messages.getString("FusionProjectViewFactory.unknown_device_id");
					}
					else
					{
						runId=Messages.getString("FusionProjectViewFactory.unknown_device_id"); //the id is null
					}
					
					DateTime runDate=null;
					if (((NamedRun) obj).run().get()!=null && ((NamedRun) obj).run().get().startTime() !=null)
						runDate = ((NamedRun) obj).run().get().startTime().get();

					// A present start date is formatted with a pattern taken from Messages;
					// without one, the unknown-date message is used instead.
					result="<html><b>" + namedRunName + "</b><br>" + Messages.getString("FusionProjectViewFactory.description_part_1") + runDevice + Messages.getString("FusionProjectViewFactory.description_part_2") + runId + Messages.getString("FusionProjectViewFactory.description_part_3") + Messages.getString("FusionProjectViewFactory.description_part_4") + (runDate==null? Messages.getString("FusionProjectViewFactory.description_part_5_unknown_date") : runDate.toString(Messages.getString("FusionProjectViewFactory.description_part_5_date_format"))) + "</html>";							
				}
			}
			else
			{
				result="";
			}
		}
		else
		{
			result="";
		}
		
		return result;
	}
}

package com.norratro.pcr.view.analysis.melt.auto;

import com.norratro.pcr.analysis.melt.auto.impl.UserModifiedSignedHThresholdAuto;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.tornetro.collection.CList;
import org.tornetro.collection.impl.CListDefault;
import org.tornetro.graph.threshold.SignedEnum;
import org.tornetro.graph.threshold.SignedHThreshold;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Changeable;
import org.tornetro.system.Props;
import org.tornetro.task.Task;

/**
 * Task for responding to the threshold change button
 */
public class ThresholdTaskAuto implements Task
{
	/**
	 * Threshold to respond to
	 */
	private SignedHThreshold autoThreshold;
	
	/**
	 * Copy of x1 value, used to determine if value is different later
	 */
	private double x1;
	
	/**
	 * Copy of x2 value, used to determine if value is different later
	 */
	private double x2;
	
	/**
	 * Copy of sign value, used to determine if value is different later 
	 */
	private SignedEnum sign;
	
	/**
	 * List of thresholds that have been modified by the user
	 */
	private Prop<CList<UserModifiedSignedHThresholdAuto>> userThresholds;
	
	/**
	 * Selected Threshold Index
	 */
	private Prop<Integer> selectedIndex;
	
	/**
	 * Create ThresholdTask
	 */
	public ThresholdTaskAuto(SignedHThreshold autoThreshold,
							Prop<CList<UserModifiedSignedHThresholdAuto>> userThresholds,
							Prop<Integer> selectedIndex)
	{
		// Set variables
		this.autoThreshold = autoThreshold;
		this.userThresholds = userThresholds;
		this.selectedIndex=selectedIndex;
		
		// Set copy of values
		this.x1=autoThreshold.x1().get();
		this.x2=autoThreshold.x2().get();
		this.sign=autoThreshold.sign().get();
	}
	
	public void respond(AtomicBoolean cancel)
	{
		// Acquire the properties
		Props.acquire();
		
		try
		{
			
			// Create threshold 
			UserModifiedSignedHThresholdAuto u=null;
			
			String name = autoThreshold.name().get();
			
			if(name.startsWith("Auto"))
			{
				// Check if it has been modified
				if(autoThreshold.sign().get()!=sign || autoThreshold.x1().get()!=x1 || autoThreshold.x2().get()!=x2)
				{
					// Get name
					name="Manual " + ((userThresholds.get()==null ? 0 : userThresholds.get().size()) + 1);
					
					// Create threshold
					u = new UserModifiedSignedHThresholdAuto(
						autoThreshold, name);
				}
			}
			else
			{
				// Thresholds not named "Auto..." are always copied, changed or not.
				u = new UserModifiedSignedHThresholdAuto(
					autoThreshold);
			}
			
			// Check it was created
			if(u!=null)
			{
				// Check non null
				if(userThresholds.get()==null)
				{
					// Create list
					userThresholds.set(new CListDefault<UserModifiedSignedHThresholdAuto>());
				}
				
				// Add threshold
				userThresholds.get().add(u);
				
				// Update index
				selectedIndex.set(userThresholds.get().size()-1);
			}
		}
		finally
		{
			// Ensure properties are released
			Props.release();
		}
	}

	/**
	 * Only autoThreshold is a source. Changes to userThresholds or selectedIndex do not trigger
	 * this task.
	 */
	public Set<? extends Changeable> getSources()
	{
		Set<Changeable> hs=new HashSet<Changeable>();
		
		hs.add(autoThreshold);
		return hs;
	}
}

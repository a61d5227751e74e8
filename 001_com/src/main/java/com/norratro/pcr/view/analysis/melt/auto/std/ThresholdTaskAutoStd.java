/*
 * Turns an edit of an automatic threshold into an entry in the user threshold list. The
 * constructor records x1, x2 and sign as a baseline, and respond compares the current values
 * against it while holding the Props lock. A threshold whose name starts with "Auto" is copied as
 * "Manual n" only when its range or sign differs from the baseline. A threshold with any other
 * name is copied every time, with no comparison. Each new copy is appended, creating the list if
 * it is null, and becomes the selected entry.
 */
package com.norratro.pcr.view.analysis.melt.auto.std;

import com.norratro.pcr.analysis.melt.auto.std.impl.UserModifiedSignedHThresholdAutoStd;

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

public class ThresholdTaskAutoStd implements Task {
	
	private SignedHThreshold autoThreshold;
	private Prop<CList<UserModifiedSignedHThresholdAutoStd>> userThresholds;
	private Prop<Integer> selectedIndex;
	
	private double x1;
	
	private double x2;
	
	private SignedEnum sign;
	
	public ThresholdTaskAutoStd(SignedHThreshold autoThreshold, Prop<CList<UserModifiedSignedHThresholdAutoStd>> userThresholds,
			Prop<Integer> selectedIndex) {
		
		this.autoThreshold = autoThreshold;
		this.userThresholds = userThresholds;
		this.selectedIndex = selectedIndex;
		
		
		// The baseline is taken only here; respond never updates it.
		x1 = autoThreshold.x1().get();
		x2 = autoThreshold.x2().get();
		sign = autoThreshold.sign().get();
	}

	@Override
	public void respond(AtomicBoolean cancelled) {
		// Releasing in finally keeps the lock balanced even if a step below throws.
		Props.acquire();
		try {
			UserModifiedSignedHThresholdAutoStd userThreshold=null;
			if(autoThreshold.name().get().startsWith("Auto")){
				//Only creates/updates when the range/sign is changed
				if(!( (autoThreshold.sign().get() == sign) && (autoThreshold.x1().get() == x1) && (autoThreshold.x2().get() == x2)) ){
					// With two existing entries the new name is "Manual 3".
					int count = userThresholds.get() == null ? 0 : userThresholds.get().size();
					String name = "Manual " + (count+1);
					userThreshold = new UserModifiedSignedHThresholdAutoStd(autoThreshold, name);
				}
			}else{
					userThreshold = new UserModifiedSignedHThresholdAutoStd(autoThreshold);				
			}
			
			if(userThreshold!=null){
				if (userThresholds.get() == null) {
					userThresholds.set(new CListDefault<UserModifiedSignedHThresholdAutoStd>());
				}
				userThresholds.get().add(userThreshold);
				// Selects the entry just appended, at the last index.
				selectedIndex.set(userThresholds.get().size() - 1);
			}
		} finally {
			Props.release();			
		}
	}

	@Override
	public Set<? extends Changeable> getSources()
	{
		Set<Changeable> sources = new HashSet<Changeable>();
		// The auto threshold is the only source, so only its changes cause respond to run.
		sources.add(autoThreshold);
		return sources;
	}
}

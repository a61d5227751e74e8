package com.norratro.pcr.view.profile;

import com.norratro.pcr.PCR;
import com.norratro.pcr.profile.impl.LidOpenPhase;

import java.util.LinkedList;
import java.util.List;

import org.tornetro.properties.Prop;
import org.tornetro.reference.Reference;
import org.tornetro.system.Props;
import org.tornetro.util.ViewUtils;
import org.tornetro.view.JView;
import org.tornetro.view.View;
import org.tornetro.view.bean.impl.BeanEditor;
import org.tornetro.view.impl.CompositeView;
import org.tornetro.view.info.Lockable;

/**
 * Builds a grouped bean editor for a LidOpenPhase, with no extra fields.
 */
public class LidOpenPhaseViewFactory {

	/**
	 * Creates a view of a given lid open phase
	 * 
	 * @param prPhase reference to the lid open phase
	 * @return the view
	 */
	public static JView makeView(
		Reference<? extends LidOpenPhase> prPhase) {
		List<View> children = new LinkedList<View>();

		// Prop for locking the profile against changes
		Prop<Boolean> profileLocked;
		// When profile editing is allowed the lock follows the phase's own locked state; otherwise
		// the editor gets a constant true and stays read-only.
		if (PCR.settings().canEditProfile()) {
			profileLocked = Props.fromRef(Boolean.class, prPhase).to(
				Lockable.toLocked);
		} else {
			profileLocked = Props.create("profileLocked", true);
		}

		// Make a bean view of the phase
		BeanEditor lidOpenEditor = BeanEditor.create(prPhase, profileLocked);

		// children stays empty here, so lidOpenEditor is never added to this composite's children
		// and only its component is shown.
		return new CompositeView<View>(children, ViewUtils.groupPane(
			"Lid Open", lidOpenEditor.getComponent()), false);
	}
}

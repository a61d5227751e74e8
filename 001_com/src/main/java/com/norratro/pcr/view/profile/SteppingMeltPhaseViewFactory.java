/*
 * Builds the editor view for a stepping melt phase: a BeanEditor over the referenced phase is
 * wrapped in a group pane titled for melting steps and returned as a composite view that holds
 * that one editor.
 */
package com.norratro.pcr.view.profile;

import com.norratro.pcr.PCR;
import com.norratro.pcr.profile.impl.SteppingMeltPhase;

import java.util.LinkedList;
import java.util.List;

import javax.swing.JPanel;

import org.tornetro.reference.Reference;
import org.tornetro.system.Props;
import org.tornetro.util.ViewUtils;
import org.tornetro.view.JView;
import org.tornetro.view.bean.impl.BeanEditor;
import org.tornetro.view.impl.CompositeView;
import org.tornetro.view.info.Lockable;

public class SteppingMeltPhaseViewFactory {

	public static JView makeView(Reference<? extends SteppingMeltPhase> phase) {
		
		 List<JView> views = new LinkedList<JView> ();
		
		// When settings allow profile edits, the lock follows the phase's own lockable flag;
		// otherwise a constant true prop keeps the editor locked.
		BeanEditor generated = BeanEditor.create(phase,
				PCR.settings().canEditProfile() ? Props.fromRef(Boolean.class, phase).to(
                        Lockable.toLocked) : Props.create("profileLocked", true));
		
     	views.add(generated);
     		
     	JPanel comp = generated.getComponent();

     	return new CompositeView(views, ViewUtils.groupPane(
                "Melting (Steps)", comp), false);
	}
}

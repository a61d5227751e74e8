package com.norratro.pcr.view.profile;

import com.norratro.pcr.PCR;
import com.norratro.pcr.profile.ThermalStage;
import com.norratro.pcr.profile.impl.CyclingPhase;
import com.norratro.pcr.profile.impl.IsothermalPhase;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.util.LinkedList;
import java.util.List;

import javax.swing.JPanel;

import org.tornetro.properties.Prop;
import org.tornetro.properties.path.impl.PathPropBuilder;
import org.tornetro.reference.Reference;
import org.tornetro.system.Props;
import org.tornetro.util.PropUtils;
import org.tornetro.util.ViewUtils;
import org.tornetro.view.JView;
import org.tornetro.view.View;
import org.tornetro.view.Views;
import org.tornetro.view.bean.impl.BeanEditor;
import org.tornetro.view.bean.impl.PropViewFactory;
import org.tornetro.view.bean.impl.PropViewFactoryEditable;
import org.tornetro.view.impl.CompositeView;
import org.tornetro.view.info.Lockable;

/**
 * Builds the editor for an IsothermalPhase: name and cycle count fields above a bean editor for
 * its single stage.
 */
public class IsothermalPhaseViewFactory {

	/** Used to generate property editors */
	private static final PropViewFactory VIEW_FACTORY = new PropViewFactoryEditable();

	/**
	 * Create a view of a {@link IsothermalPhase} bean
	 * 
	 * @param prPhase
	 * @return the view
	 */
	public static JView makeView(
		Reference<? extends IsothermalPhase> prPhase) {
		List<View> children = new LinkedList<View>();

		// Prop for locking the profile against changes
		// Note that this is not in the model since it is
		// about how the model is being displayed & edited, rather
		// than being a property of the model itself
		Prop<Boolean> profileLocked;
		// When profile editing is allowed the lock follows the phase's own locked state; otherwise
		// every editor here gets a constant true and stays read-only.
		if (PCR.settings().canEditProfile()) {
			profileLocked = Props.fromRef(Boolean.class, prPhase).to(
				Lockable.toLocked);
		} else {
			profileLocked = Props.create("profileLocked", true);
		}

		// Directly create props for the required paths

		BeanEditor stageEditor = BeanEditor.create(PathPropBuilder.fromRef(
			ThermalStage.class, prPhase).toRef(IsothermalPhase.toStage), profileLocked);
		children.add(stageEditor);

		JView nameView = VIEW_FACTORY.viewFor(prPhase, IsothermalPhase.NAME,
			profileLocked);
		children.add(nameView);

		// The cycle count editor is looked up through CyclingPhase.CYCLE_COUNT, even though the
		// bean here is an IsothermalPhase.
		JView cycleCountView = VIEW_FACTORY.viewFor(prPhase, CyclingPhase.CYCLE_COUNT,
			profileLocked);
		children.add(cycleCountView);

		// Make the name view above the stage view, using Jgoodies DefaultForm
		String columnLayout = Views.getViewSystem()
			.getStandard3ColumnDefinition();
		// Name and cycle count rows stay at preferred height; only the stage editor row grows.
		String rowLayout = "pref, 3dlu, pref, 3dlu, fill:default:grow";
		FormLayout layout = new FormLayout(columnLayout, rowLayout);
		DefaultFormBuilder builder = new DefaultFormBuilder(layout);
		builder
			.append(PropUtils.localisedName(IsothermalPhase.class, "name")
				+ ":");
		builder.append(nameView.getComponent());
		builder.nextRow();
		builder
		.append(PropUtils.localisedName(IsothermalPhase.class, "cycleCount")
			+ ":");
		builder.append(cycleCountView.getComponent());

		// Add stage editor view
		builder.nextRow();
		// A span of 3 covers the label, gap and field columns, so the stage editor uses the full
		// width.
		builder.append(stageEditor.getComponent(), 3);
		builder.nextRow();
		JPanel holdEdit = builder.getPanel();

		CompositeView<View> compositeView = new CompositeView<View>(children,
			ViewUtils.groupPane("Hold", holdEdit), false);

		return compositeView;
	}

}

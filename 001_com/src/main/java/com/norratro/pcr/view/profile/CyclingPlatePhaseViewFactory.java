package com.norratro.pcr.view.profile;

import com.norratro.pcr.PCR;
import com.norratro.pcr.acquisition.AcquisitionRequest;
import com.norratro.pcr.profile.cycling.impl.CyclingPlateAcquisitionMode;
import com.norratro.pcr.profile.cycling.impl.CyclingPlatePhase;
import com.norratro.pcr.profile.cycling.impl.CyclingPlateSegment;
import com.norratro.pcr.profile.impl.CyclingPhase;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.util.LinkedList;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.table.DefaultTableCellRenderer;

import org.tornetro.collection.CList;
import org.tornetro.properties.Prop;
import org.tornetro.properties.list.selection.impl.ListAndSelectionAndValueReferenceDefault;
import org.tornetro.properties.path.impl.PathPropBuilder;
import org.tornetro.reference.Reference;
import org.tornetro.system.Props;
import org.tornetro.util.PropUtils;
import org.tornetro.util.Source;
import org.tornetro.util.ViewUtils;
import org.tornetro.view.JView;
import org.tornetro.view.View;
import org.tornetro.view.Views;
import org.tornetro.view.bean.impl.PropViewFactory;
import org.tornetro.view.bean.impl.PropViewFactoryEditable;
import org.tornetro.view.impl.CompositeView;
import org.tornetro.view.info.Lockable;
import org.tornetro.view.list.impl.ListEditView;
import org.tornetro.view.table.impl.BeanRowView;

/**
 * Factory class for forming the views required to operate on a CyclingPlatePhase object.  
 */
public class CyclingPlatePhaseViewFactory {
	/** Used to generate property editors */
	private static final PropViewFactory VIEW_FACTORY = new PropViewFactoryEditable();

	/**
	 * Creates the larger view for manipulating a CyclingPlatePhase   
	 * 
	 * @param prCyclingPlatePhase a reference to the CyclingPlatePhase object that is being displayed 
	 * @param pSource source of new segments for the list editor
	 * @return the view
	 */
	public static JView makeView(
			final Reference<? extends CyclingPlatePhase> prCyclingPlatePhase,
			Source<CyclingPlateSegment> pSource) {

		// Only pView is added to children; the name and cycle count views are added after it.
		List<View> children = new LinkedList<View>();

		// Create a reference to the list of cycling segments
		Reference<CList<CyclingPlateSegment>> pListRef = PathPropBuilder
			.listFromRef(CyclingPlateSegment.class, prCyclingPlatePhase).toRef(
				CyclingPlatePhase.toCycleSegments);
		// Create a list and selection reference + index for the cycling segments and their selection indices
		ListAndSelectionAndValueReferenceDefault<CyclingPlateSegment> pListAndSelectionAndValueReferenceDefault = new ListAndSelectionAndValueReferenceDefault<CyclingPlateSegment>(
			CyclingPlateSegment.class, pListRef.value());

		// Prop for locking the profile against changes
		Prop<Boolean> locked;
		// When profile editing is allowed the lock follows the phase's own locked state; otherwise
		// every editor here gets a constant true and stays read-only.
		if (PCR.settings().canEditProfile()) {
			locked = Props.fromRef(Boolean.class, prCyclingPlatePhase).to(
				Lockable.toLocked);
		} else {
			locked = Props.create("profileLocked", true);
		}

		// Create a row view based on CyclingPlateSegment to use with BeanRowView 
		BeanRowView cyclingPlateSegmentRowView = BeanRowView.create(
			new CyclingPlateSegment(), locked);

		// Create the view of the list and selection reference + view via ListEditView factory
		ListEditView<CyclingPlateSegment> pView = ListEditView.create(
			pListAndSelectionAndValueReferenceDefault,
			CyclingPlateSegment.class, cyclingPlateSegmentRowView, pSource,
			false, locked);

		// Set the default renderer
		pView.setDefaultRenderer(AcquisitionRequest.class,
			new DefaultTableCellRenderer());

		// Acquisition-mode cells are edited through a combo box, and these four modes are the only
		// values it offers.
		final JComboBox modeBox = new JComboBox();
		modeBox.addItem(CyclingPlateAcquisitionMode.NONE);
		modeBox.addItem(CyclingPlateAcquisitionMode.CYCLING);
		modeBox.addItem(CyclingPlateAcquisitionMode.MELT);
		modeBox.addItem(CyclingPlateAcquisitionMode.FULL_STAGE);
		// Registered by class, so every column of type CyclingPlateAcquisitionMode in this list
		// editor uses the combo box.
		pView.setDefaultEditor(CyclingPlateAcquisitionMode.class,
			new DefaultCellEditor(modeBox));

		children.add(pView);

		JView nameView = VIEW_FACTORY.viewFor(prCyclingPlatePhase,
			CyclingPlatePhase.NAME, locked);
		children.add(nameView);

		JView cycleCountView = VIEW_FACTORY.viewFor(prCyclingPlatePhase,
			CyclingPlatePhase.CYCLE_COUNT, locked);
		children.add(cycleCountView);

		// Create the View for the segments to go in, and put it into a grouped border
		String columnSpec = Views.getViewSystem()
			.getStandard3ColumnDefinition();
		// Three rows with gaps: name, cycle count, and the segment list, which is the only growing
		// row.
		String rowSpec = "pref, 3dlu, pref, 3dlu, fill:default:grow "; //$NON-NLS-1$
		FormLayout layout = new FormLayout(columnSpec, rowSpec);
		DefaultFormBuilder builder = new DefaultFormBuilder(layout);
		// The labels come from CyclingPhase property names, while the fields edit the
		// CyclingPlatePhase.
		builder.append(PropUtils.localisedName(CyclingPhase.class,
			"name")
			+ ":");
		builder.append(nameView.getComponent());
		builder.nextRow();
		builder.append(PropUtils.localisedName(CyclingPhase.class,
			"cycleCount")
			+ ":");
		builder.append(cycleCountView.getComponent());
		builder.nextRow();
		// A span of 3 covers the label, gap and field columns, so the segment list fills the full
		// width.
		builder.append(pView.getComponent(), 3);
		builder.nextRow();
		JPanel segmentView = builder.getPanel();

		CompositeView<View> segmentGroup = new CompositeView<View>(children,
			ViewUtils.groupPane("LC Phase", segmentView), false); //$NON-NLS-1$
		return segmentGroup;
	}

}

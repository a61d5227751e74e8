/*
 * Builds the editor for a touchdown phase. Props derived from the referenced phase feed several
 * parts: a composite table of the cycling stages plus two index columns marking the acquisition
 * and touchdown stages, list buttons that act on the stages, and fields for the name, cycle count,
 * touchdown size and touchdown delta. Every editor shares one lock prop, and the table and buttons
 * share one selection index. Each sub-view goes into a list that the returned composite view owns.
 * Form layouts arrange their components inside a titled group pane.
 */
package com.norratro.pcr.view.profile.touchdown;

import com.norratro.pcr.PCR;
import com.norratro.pcr.acquisition.AcquisitionRequest;
import com.norratro.pcr.profile.ThermalStage;
import com.norratro.pcr.profile.touchdown.impl.TouchdownPhase;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.util.LinkedList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

import org.tornetro.collection.CList;
import org.tornetro.properties.Prop;
import org.tornetro.properties.list.selection.impl.ListAndSelectionReferenceDefault;
import org.tornetro.properties.path.impl.PathPropBuilder;
import org.tornetro.reference.Reference;
import org.tornetro.system.Props;
import org.tornetro.ui.table.ColumnCompositeTableModel;
import org.tornetro.util.NoInstanceAvailableException;
import org.tornetro.util.PropUtils;
import org.tornetro.util.Source;
import org.tornetro.util.ViewUtils;
import org.tornetro.view.JView;
import org.tornetro.view.bean.impl.PropViewFactory;
import org.tornetro.view.bean.impl.PropViewFactoryEditable;
import org.tornetro.view.impl.CompositeView;
import org.tornetro.view.info.Lockable;
import org.tornetro.view.list.impl.ListButtonsViewFactory;
import org.tornetro.view.table.columns.ColumnInfo;
import org.tornetro.view.table.columns.ColumnLayout;
import org.tornetro.view.table.columns.impl.ColumnInfoDefault;
import org.tornetro.view.table.impl.BeanRowView;
import org.tornetro.view.table.impl.IndexTableModel;
import org.tornetro.view.table.impl.ListTableModel;
import org.tornetro.view.table.impl.SingleSelectionTableModelView;

public class TouchdownPhaseViewFactory {

	/**
	 * Shared by every call; it builds editable views for the phase's named properties, and each of
	 * those views is given the lock prop.
	 */
	private final static PropViewFactory VIEW_FACTORY = new PropViewFactoryEditable();
	 
	/**
	 * Sets sizes for the five columns of the composite table by column index. The first three
	 * columns get 80, 80 and 10000. The last two use 55 for all three values, so they keep one
	 * fixed width.
	 */
	private static class TouchdownColumnLayout implements ColumnLayout {
		@Override
		public Iterable<ColumnInfo> layout(TableModel model) {
			LinkedList<ColumnInfo> columns = new LinkedList<ColumnInfo>();
			columns.add(new ColumnInfoDefault(0, 80,
					80, 10000));
			columns.add(new ColumnInfoDefault(1, 80,
					80, 10000));
			columns.add(new ColumnInfoDefault(2, 80,
					80, 10000));
			columns.add(new ColumnInfoDefault(3, 55,
					55, 55));
			columns.add(new ColumnInfoDefault(4, 55,
					55, 55));
			return columns;
		}
	}
            
	public static JView makeView(Reference<? extends TouchdownPhase> phase, Source<ThermalStage> newSegmentSource) {
		List<JView> views = new LinkedList<JView>();

		// Lock unless required; settings forbidding profile edits pin it locked
		Prop<Boolean> locked = PCR.settings().canEditProfile() ? Props.fromRef(Boolean.class, phase).to(
				Lockable.toLocked) : Props.create("profileLocked", true);
		
		// These are editable paths into the phase's acquisition and touchdown stage indices, and
		// each one backs one of the index columns below.
		Prop<Integer> acquisitionStage = Props.editableFromRef(Integer.class, phase).to(TouchdownPhase.toAcquisitionStage);
		Prop<Integer> touchdownStage = Props.editableFromRef(Integer.class, phase).to(TouchdownPhase.toTouchdownStage);
		
		Prop<CList<ThermalStage>> cyclingSegments = PathPropBuilder.listFromRef(ThermalStage.class, phase).to(TouchdownPhase.toCycleThermalStages);
		
		// Recomputed from cyclingSegments. A null list counts as 0 stages, so the index columns
		// get a stage count instead of failing on null; for example, three stages give 3.
		Prop<Integer> cyclingSegmentsSize = Props.calculated(Integer.class, "cyclingSegmentsSize", cyclingSegments).returning(new Source<Integer>() {
			@Override
			public Integer get() throws NoInstanceAvailableException {
				CList<ThermalStage> segments = cyclingSegments.get();
				if (segments == null) return 0;
				else return segments.size();
			}			
		});
		// Each stage row is edited through the stage bean view and follows the shared lock.
		BeanRowView segmentRowView = BeanRowView.create(PCR.thermalStage(true), locked);
		ListTableModel<ThermalStage> segmentTableModel = new ListTableModel<ThermalStage>(cyclingSegments, segmentRowView);
		IndexTableModel acquisitionColumnModel = new IndexTableModel(acquisitionStage, cyclingSegmentsSize, locked, "Acq.", true, false);
		IndexTableModel touchdownColumnModel = new IndexTableModel(touchdownStage, cyclingSegmentsSize, locked, "T.D.", true, false);
		
		List<TableModel> columnModels = new LinkedList<TableModel>();
		columnModels.add(segmentTableModel);
		columnModels.add(acquisitionColumnModel);
		columnModels.add(touchdownColumnModel);
		// Joins the models side by side in list order, with the stage columns first, then Acq.,
		// then T.D. The indexes in TouchdownColumnLayout follow this order.
		ColumnCompositeTableModel compositeModel = new ColumnCompositeTableModel(columnModels);
		
		// One selection is shared by the table and the list buttons, so button actions apply to
		// the row selected in the table; it starts at row 0.
		Prop<Integer>  selectionIndex = Props.editable("selectionIndex", 0);
		
		SingleSelectionTableModelView segmentsTableView = new SingleSelectionTableModelView(compositeModel, new TouchdownColumnLayout(), false, selectionIndex);
		// Cells of class AcquisitionRequest get a plain default renderer.
		segmentsTableView.setDefaultRenderer(AcquisitionRequest.class, new DefaultTableCellRenderer());
		views.add(segmentsTableView);
		
		// The table is wrapped in a scroll pane so that a long stage list scrolls inside its form
		// row.
		JScrollPane tablePane = new JScrollPane(segmentsTableView.getComponent());
		
		// New stages come from newSegmentSource, and the buttons use the same lock as the table.
		JView segmentButtonsView = ListButtonsViewFactory.makeView(ListAndSelectionReferenceDefault.create(cyclingSegments, selectionIndex),
				newSegmentSource, locked);
		views.add(segmentButtonsView);

		JView nameView = VIEW_FACTORY.viewFor(phase, TouchdownPhase.NAME, locked);
		views.add(nameView);
		
		JView cycleCountView = VIEW_FACTORY.viewFor(phase, TouchdownPhase.CYCLE_COUNT, locked);
		views.add(cycleCountView); 
		
		JView touchdownSizeView = VIEW_FACTORY.viewFor(phase, TouchdownPhase.TOUCHDOWN_SIZE, locked);
		views.add(touchdownSizeView); 
		
		JView touchdownDeltaView = VIEW_FACTORY.viewFor(phase, TouchdownPhase.TOUCHDOWN_DELTA, locked);
		views.add(touchdownDeltaView); 
		
		
		// A small inline row that reads as a sentence: label, size field, unit text, delta field,
		// unit text, filling the five non-gap columns.
		FormLayout tdLayout = new FormLayout(
				"right:pref, 3dlu, 60px, 3dlu, pref, 3dlu, 60px, 3dlu, pref",
				"pref");
		
		DefaultFormBuilder tdBuilder = new DefaultFormBuilder(tdLayout);
		tdBuilder.append("First temp. ");
		tdBuilder.append(touchdownSizeView.getComponent());
		tdBuilder.append((char) 0x2103+" higher, drop");
		tdBuilder.append(touchdownDeltaView.getComponent());
		tdBuilder.append((char) 0x2103+" per cycle");
		
		JPanel tdPanel = tdBuilder.getPanel();
		 
		
		//Put it together
		FormLayout layout = new FormLayout(
				"pref, 3dlu, fill:10dlu:grow, 3dlu, pref, 3dlu, 60px",
				"pref, 3dlu, pref, 3dlu, fill:default:grow, 3dlu, pref, 7dlu, pref, 5dlu, pref, 3dlu, pref");
		// The layout has seven columns (label, stretching middle, label, 60px field, with gaps
		// between them). Its rows hold the name, the cycle count, the growing table, the buttons,
		// the separator, the note and the touchdown panel. A span of 7 covers the full width.
		DefaultFormBuilder builder = new DefaultFormBuilder(layout);
		builder.append(PropUtils.localisedName(TouchdownPhase.class, "name") + ":");
		builder.append(nameView.getComponent(), 5);
		builder.nextRow();
		// An empty label spanning three columns pushes the cycle-count label and field to the
		// right end of the row.
		builder.append(new JLabel(""), 3);
		builder.append(PropUtils.localisedName(TouchdownPhase.class, "cycleCount") + ":");
		builder.append(cycleCountView.getComponent());
		builder.nextRow();
		// The table lands in the fill:default:grow row, so it takes up any extra height.
		builder.append(tablePane, 7);
		builder.nextRow();
		builder.append(segmentButtonsView.getComponent(), 7);
		builder.nextRow();
		builder.appendSeparator("Touchdown Settings");
		builder.nextRow();
		builder.append(new JLabel("<html>On the stage marked above in the <b>T.D.</b> column, temperatures will be altered as follows:</html>"), 7);
		builder.nextRow();
		builder.append(tdPanel, 7);
		builder.nextRow();
		
		JPanel comp = builder.getPanel();

		// The collected views become the composite's children, and the form is shown inside a
		// titled group pane.
		return new CompositeView(views, ViewUtils.groupPane(
		"Touchdown [T.D.]", comp), false);
	}

}

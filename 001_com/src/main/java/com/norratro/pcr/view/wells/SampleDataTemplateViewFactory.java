package com.norratro.pcr.view.wells;

import com.norratro.pattern.Layout;
import com.norratro.pattern.Pattern;
import com.norratro.pattern.Position;
import com.norratro.pcr.PCR;
import com.norratro.pcr.dye.Dye;
import com.norratro.pcr.icons.PCRIcons;
import com.norratro.pcr.view.PCRViewUtils;
import com.norratro.pcr.view.sample.CardComponent;
import com.norratro.pcr.view.sample.CardsBuilder;
import com.norratro.pcr.view.sample.CardsBuilderComponent;
import com.norratro.pcr.view.sample.SampleDataViewSourceSource;
import com.norratro.pcr.wells.PCRTarget;
import com.norratro.pcr.wells.Sample;
import com.norratro.pcr.wells.SampleDataDefault;
import com.norratro.pcr.wells.TAControl;
import com.norratro.pcr.wells.TargetAssignment;
import com.norratro.pcr.wells.TargetType;
import com.norratro.pcr.wells.Well;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

import org.tornetro.calculation.Calculation;
import org.tornetro.collection.CCollection;
import org.tornetro.collection.CList;
import org.tornetro.collection.CMap;
import org.tornetro.graph.Value;
import org.tornetro.io.view.OpenToTargetAction;
import org.tornetro.properties.Prop;
import org.tornetro.properties.calculated.impl.CollectionSizeCalculation;
import org.tornetro.properties.change.Changeable;
import org.tornetro.properties.list.selection.MultiSelectionReference;
import org.tornetro.properties.list.selection.impl.MultiSelectionReferenceDefault;
import org.tornetro.properties.path.impl.PathPropBuilder;
import org.tornetro.properties.set.impl.SetPropDefault;
import org.tornetro.reference.Reference;
import org.tornetro.system.Props;
import org.tornetro.transformer.PairTransformer;
import org.tornetro.transformer.Transformer;
import org.tornetro.ui.IconFactory;
import org.tornetro.ui.impl.IconAndHTMLCellRenderer;
import org.tornetro.ui.impl.TextAreaCellEditor;
import org.tornetro.ui.table.ColumnCompositeTableModel;
import org.tornetro.ui.table.ValueExporter;
import org.tornetro.util.GeneralUtils;
import org.tornetro.util.PropUtils;
import org.tornetro.util.ViewUtils;
import org.tornetro.view.JView;
import org.tornetro.view.JViewSource;
import org.tornetro.view.View;
import org.tornetro.view.impl.CompositeView;
import org.tornetro.view.info.impl.NotableRenderer;
import org.tornetro.view.table.TableView;
import org.tornetro.view.table.columns.ColumnInfo;
import org.tornetro.view.table.columns.ColumnLayout;
import org.tornetro.view.table.columns.impl.ColumnInfoDefault;
import org.tornetro.view.table.impl.BeanRowView;
import org.tornetro.view.table.impl.ColoredBackgroundCellRenderer;
import org.tornetro.view.table.impl.ListTableModel;
import org.tornetro.view.table.impl.MapPairRowView;
import org.tornetro.view.table.impl.MapRowView;
import org.tornetro.view.table.impl.MultiSelectionListTableView;

/**
 * Creates views of {@link SampleDataDefault}.
 */
public class SampleDataTemplateViewFactory
{

	private static DefaultTableCellRenderer defaultRenderer = null;
	
	public static SampleDataViewSourceSource<SampleDataDefault> SOURCE_SOURCE = 
		new SampleDataViewSourceSource<SampleDataDefault>()
	{

		public Class<SampleDataDefault> getSampleDataClass()
		{
			return SampleDataDefault.class;
		}

		public int getPartCount()
		{
			return 1;
		}

		public JViewSource<SampleDataDefault> getViewSource(
				final Prop<CList<Dye>> availableDyes,
				final Prop<? extends CCollection<Integer>> wellIndices,
				final Reference<Layout> patientLayout, 
				int partIndex)
		{
			return new JViewSource<SampleDataDefault>()
			{
				public JView get(Reference<? extends SampleDataDefault> reference)
				{
					return makeView(reference, availableDyes, wellIndices, patientLayout);
				}
			};
		}
	};
	
	/**
	 * @param reference {@link Reference} to the {@link SampleDataDefault} viewed
	 * @param availableDyes list of available dyes
	 * @param template layout to use for patient data
	 * @return {@link JView} of the {@link SampleDataDefault}
	 */
	public static JView makeView(Reference<? extends SampleDataDefault> reference,
			Prop<CList<Dye>> availableDyes, 
			Reference<Layout> template)
	{
		// When no well selection is supplied, a fresh, unshared set is used. The selection in the
		// plate and in the table is then local to this view.
		return makeView(reference, availableDyes, SetPropDefault.create(Integer.class, "wellIndices"), template);
	}
	
	/**
	 * @param reference {@link Reference} to the {@link SampleDataDefault} viewed
	 * @param availableDyes list of available dyes
	 * @param wellIndices the selected well indices
	 * @param patientLayout layout to use for patient data
	 * @return {@link JView} of the {@link SampleDataDefault}
	 */
	public static JView makeView(final Reference<? extends SampleDataDefault> reference,
			final Prop<CList<Dye>> availableDyes,
			final Prop<? extends CCollection<Integer>> wellIndices, final Reference<Layout> patientLayout)
	{
		// One shared renderer is created lazily the first time any view is made.
		if(defaultRenderer == null)
			defaultRenderer = new DefaultTableCellRenderer(); 
		
		final Reference<CList<Well>> wellsRef = PathPropBuilder.listFromRef(Well.class, reference).
		toRef(SampleDataDefault.toWells);
		final Prop<CList<PCRTarget>> targets = PathPropBuilder.listFromRef(PCRTarget.class, reference).
			to(SampleDataDefault.toTargets);

		final List<View> views = new LinkedList<View>();
		
//		Table of samples on the left
		final Prop<CList<Sample>> samplesProp = PathPropBuilder.listFromRef(Sample.class, reference).to(SampleDataDefault.toSamples);
		final SetPropDefault<Integer> spd = SetPropDefault.create(Integer.class, "sampleIndices");
		final MultiSelectionReference<Sample> sampleListRef = new MultiSelectionReferenceDefault<Sample>(samplesProp, spd);
		final BeanRowView<Sample> sampleRowView = new BeanRowView<Sample>(new Sample());
		final Prop<Integer> wellCountProp = CollectionSizeCalculation.prop("wellCount", wellsRef.value());
		final MultiSelectionListTableView sampleView = new MultiSelectionListTableView(
				new ListTableModel<Sample>(sampleListRef, sampleRowView, false, "", 0),
				sampleListRef.selection(), new SampleColumnLayout(), false);
		views.add(sampleView);

		JScrollPane samples = new JScrollPane(sampleView.getComponent());

//		Table of wells on the right, with dye targets and dye assignments
		final MultiSelectionListTableView wellTable = 
			makeWellTable(patientLayout, wellCountProp, wellsRef, wellIndices,
					PathPropBuilder.listFromRef(Dye.class, reference).to(SampleDataDefault.toDyes),
					samplesProp);
		views.add(wellTable);
		final JTable jtable =wellTable.getComponent(); 
		// Auto-resize is turned off so that the wide dye columns scroll horizontally instead of
		// being squeezed to fit the view.
		jtable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		JScrollPane wellPane = new JScrollPane(jtable,
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

		OpenToTargetAction open = SampleOnlyImportUtils.makeOpenToTargetAction(reference, views);
		JPanel exportPanel = PCRViewUtils.buildTableExport(samples,  new JButton(open));
			
		JPanel samplePanel = ViewUtils.groupPane(PropUtils.localisedName(SampleDataDefault.class, "samples"), exportPanel);
		ViewUtils.outerise(samplePanel);

		TableView targetTableView = null;
		
//		Plate view of the patient layout
		final SectorStamp<Well> stamp = makeDetailedStamp(targets, sampleListRef);
		// The pattern shares wellIndices with the well table, so selecting wells in either view
		// selects them in the other.
		final Pattern<Well> pattern = new Pattern<Well>(patientLayout, stamp, wellsRef, wellIndices);
		pattern.enableTooltips();
		
		final JPanel plateViewPanel = new JPanel(new BorderLayout());
		plateViewPanel.add(pattern.getComponent(), BorderLayout.CENTER);

		final Map<String, Icon> iconMap = new TreeMap<String, Icon>();
		iconMap.put("Positive target", new PositiveIcon());
		iconMap.put("Negative target", new NegativeIcon());
		final JView targetKeyView = stamp.makeTargetKey(
				Props.calculated(Well.class, "legend example", new Calculation<Well>() {

					// The legend well is recalculated when either the targets or the sample list
					// and selection change.
					public Set<? extends Changeable> getSources() {
						HashSet<Changeable> h =new HashSet<Changeable> ();
						h.add(targets);
						h.add (sampleListRef);
						return h;
					}

					// This builds a sample well for the key. It uses the first sample in the list
					// and gives every target an unknown assignment. When there is no list or it is
					// empty, it falls back to an empty Well.
					public Well calculate() {
						if (sampleListRef.value() == null)
							return new Well ();
						if (sampleListRef.value().get() == null)
							return new Well ();
						if (sampleListRef.value().get().isEmpty())
							return new Well();
						Sample s = sampleListRef.value().get().get(0);
						Map<PCRTarget, TAControl> wellts = new HashMap<PCRTarget, TAControl> ();
						for (PCRTarget t : targets.get())
						{
							wellts.put(t, TargetAssignment.unknown());
						}
						return new Well (s, wellts);
					} 
					
				}), 
			"<html>The circles show sample and target data for all wells.<br>" +
			"The center shows the sample assigned to this well.<br>" +
			"The surrounding sectors show the associated targets.</html>",
			"Sectors: targets",
			iconMap
			);
		views.add(targetKeyView);
		plateViewPanel.add (targetKeyView.getComponent(), BorderLayout.EAST);
		
		List<CardComponent> cards = new ArrayList<CardComponent>();
		cards.add(new CardComponent(wellPane, "Wells as Table"));
		cards.add(new CardComponent(plateViewPanel, "Samples as Plate"));
		CardsBuilderComponent cards2 = CardsBuilder.build (cards);
		
		
		ViewUtils.outerise(cards2);

		JSplitPane split = ViewUtils.make2Panes(samplePanel, 
				cards2,
				PCR.splitPanesEnabled(),
				0.5, 150, 200);
		
		// Every sub-view added to views is combined here, so they all track the same
		// SampleDataDefault reference.
		return new CompositeView<SampleDataDefault>(views, split, false);
	}
	
	/**
	 * Sets the renderers used by the Table view
	 * @param wellTableView table view to set renderers for
	 */
	public static void setRenderersForWells(TableView wellTableView)
	{
		ColoredBackgroundCellRenderer defRenderer = new ColoredBackgroundCellRenderer();
		wellTableView.setDefaultRenderer(TargetRow.class, new TargetRowRenderer());
		wellTableView.setDefaultRenderer(Sample.class, defRenderer);
		wellTableView.setDefaultRenderer(PCRTarget.class, defRenderer);
		wellTableView.setDefaultRenderer(Position.class, new DefaultTableCellRenderer());
		
		wellTableView.setDefaultRenderer(TAControl.class, new IconAndHTMLCellRenderer(new TargetAssignmentRenderer()));

	}

	/**
	 * @param wellsRef the list of wells to base the model on
	 * @param targetsProp the list of available targets
	 * @return well target assignments table model for the given well rows
	 */
	public static ListTableModel<Well> makeWellTargetsTableModel(
			Reference<? extends CList<Well>> wellsRef,
			Prop<? extends CList<? extends PCRTarget>> targetsProp)
	{
		Transformer<Well, CMap<PCRTarget, TAControl>> targetsOf = new Transformer<Well, CMap<PCRTarget,TAControl>>()
		{

			public CMap<PCRTarget, TAControl> transform(Well source)
			{
				return source.targets().get();
			}
		};
		
		PairTransformer<PCRTarget, TAControl, TargetRow> rowMaker  = new PairTransformer<PCRTarget, TAControl, TargetRow>()
		{
			public TargetRow transform(PCRTarget target, TAControl control)
			{
				return new TargetRow(target, control);
			}
		};
		
		MapPairRowView<PCRTarget, TAControl, Well, TargetRow> rowView = new MapPairRowView<PCRTarget, TAControl, Well, TargetRow>(
				TargetRow.class, targetsProp, targetsOf, rowMaker);
		return new ListTableModel<Well>(wellsRef, rowView);
	}

	/**
	 * @param wellsRef the list of wells to base the model on
	 * @param targetsProp the list of available targets
	 * @return well target assignment types table model for the given well rows
	 */
	public static ListTableModel<Well> makeWellTypesTableModel(
			Reference<? extends CList<Well>> wellsRef,
			Prop<? extends CList<? extends PCRTarget>> targetsProp)
	{
		Transformer<Well, CMap<PCRTarget, TAControl>> targetsOf = new Transformer<Well, CMap<PCRTarget,TAControl>>()
		{

			public CMap<PCRTarget, TAControl> transform(Well source)
			{
				return source.targets().get();
			}
		};
		MapRowView<PCRTarget, TAControl, Well> rowView = new MapRowView<PCRTarget, TAControl, Well>(
				TAControl.class, targetsProp, targetsOf);
		return new ListTableModel<Well>(wellsRef, rowView);
	}
	
	/**
	 * @param wellsRef reference to a list of wells
	 * @param dyesProp property representing available dyes
	 * @return table model with {@link PCRTarget} assignments for each well
	 */
	public static ListTableModel<Well> makeDyeToTargetsTableModel(
			Reference<? extends CList<Well>> wellsRef,
			Prop<? extends CList<? extends Dye>> dyesProp)
	{
		Transformer<Well, CMap<Dye, PCRTarget>> dyeTargetsOf = new Transformer<Well, CMap<Dye,PCRTarget>>()
		{

			public CMap<Dye, PCRTarget> transform(Well source)
			{
				return source.dyeToTargets().get();
			}
		};
		
		MapRowView<Dye, PCRTarget, Well> dyeTargetRowView = new MapRowView<Dye, PCRTarget, Well>(
				PCRTarget.class, dyesProp, dyeTargetsOf);
		return new ListTableModel<Well>(wellsRef, dyeTargetRowView);
	}
	
	/**
	 * Builds a table of wells, combining positions, well data, dye targets,
	 * dye assignments and any further models given
	 * @param layoutRef reference to the plate layout
	 * @param wellCount property giving the number of wells
	 * @param wellsRef reference to a list of wells
	 * @param selection the selected well indices
	 * @param dyesProp property representing available dyes
	 * @param columnLayout layout of the table columns
	 * @param extraModels further models appended as columns
	 * @return table view of the wells
	 */
	public static MultiSelectionListTableView makeWellTableWithColumnLayout(Reference<Layout> layoutRef,
			Prop<Integer> wellCount, Reference<CList<Well>> wellsRef, Prop<? extends CCollection<Integer>> selection,
			Prop<CList<Dye>> dyesProp, ColumnLayout columnLayout, TableModel... extraModels)
	{
		BeanRowView<Well> wellRowView = new BeanRowView<Well>(new Well());
		// Both the numbered index column ("#") and the well bean columns come from this model.
		ListTableModel<Well> wellModel = new ListTableModel<Well>(wellsRef, wellRowView, true, "#", 1);
		ListTableModel<Well> dyeTargetsModel = makeDyeToTargetsTableModel(wellsRef, dyesProp);
		ListTableModel<Well> dyeAssignmentsModel = makeDyeToAssignmentsTableModel(wellsRef, dyesProp);
		ListTableModel<?> positionModel = PCRViewUtils.buildPositionModel(layoutRef, wellCount);
		
		List<TableModel> models = new ArrayList<TableModel>();
		// The order here fixes the column indices that WellColumnLayout expects. The position
		// model comes first, then the well bean columns, then the dye targets, then the dye
		// assignments. Extra models are appended only after these.
		models.add(positionModel);
		models.add(wellModel);
		models.add(dyeTargetsModel);
		models.add(dyeAssignmentsModel);
		for(TableModel extraModel : extraModels)
		{
			models.add(extraModel);
		}
		
		ColumnCompositeTableModel compositeModel = new ColumnCompositeTableModel(models);
		MultiSelectionListTableView wellTableView = new MultiSelectionListTableView(compositeModel, selection, columnLayout, true, true);
		setRenderersForWells(wellTableView);
		return wellTableView;
	}
	
	/**
	 * Builds a table of wells using the default well column layout
	 * @param layoutRef reference to the plate layout
	 * @param wellCount property giving the number of wells
	 * @param wellsRef reference to a list of wells
	 * @param selection the selected well indices
	 * @param dyesProp property representing available dyes
	 * @param samplesProp property representing the samples
	 * @param extraModels further models appended as columns
	 * @return table view of the wells
	 */
	public static MultiSelectionListTableView makeWellTable(Reference<Layout> layoutRef, Prop<Integer> wellCount,
			Reference<CList<Well>> wellsRef, Prop<? extends CCollection<Integer>> selection, Prop<CList<Dye>> dyesProp,
			Prop<CList<Sample>> samplesProp, TableModel... extraModels)
	{
		return makeWellTableWithColumnLayout(layoutRef, wellCount, wellsRef, selection, dyesProp,
				new WellColumnLayout(samplesProp), extraModels);
	}
	
	/**
	 * Builds a table of wells using the default well column layout
	 * @param layoutRef reference to the plate layout
	 * @param wellCount property giving the number of wells
	 * @param wellsRef reference to a list of wells
	 * @param selection the selected well indices
	 * @param dyesProp property representing available dyes
	 * @param extraModels further models appended as columns
	 * @return table view of the wells
	 */
	public static MultiSelectionListTableView makeWellTable(Reference<Layout> layoutRef, Prop<Integer> wellCount,
			Reference<CList<Well>> wellsRef, Prop<? extends CCollection<Integer>> selection, Prop<CList<Dye>> dyesProp,
			TableModel... extraModels)
	{
		return makeWellTableWithColumnLayout(layoutRef, wellCount, wellsRef, selection, dyesProp,
				new WellColumnLayout(null), extraModels);
	}
	
	/**
	 * @param wellsRef reference to a list of wells
	 * @param dyesProp property representing available dyes
	 * @return table model with {@link TAControl}s for each well
	 */
	public static ListTableModel<Well> makeDyeToAssignmentsTableModel(
			Reference<? extends CList<Well>> wellsRef,
			Prop<? extends CList<? extends Dye>> dyesProp)
	{
		Transformer<Well, CMap<Dye, TAControl>> dyeTargetsOf = new Transformer<Well, CMap<Dye, TAControl>>()
		{

			public CMap<Dye, TAControl> transform(Well source)
			{
				return source.dyeToAssignments().get();
			}
		};
		
		MapRowView<Dye, TAControl, Well> dyeTargetRowView = new MapRowView<Dye, TAControl, Well>(
				TAControl.class, dyesProp, dyeTargetsOf, "Type");
		return new ListTableModel<Well>(wellsRef, dyeTargetRowView);
	}
	
	/**
	 * @return a row exporter for target rows
	 */
	public static ValueExporter targetRowExporter()
	{
		// The order of the transformers has to match the order of the "type" and "quantity"
		// headers.
		List<Transformer<Object, String>> transformers = Arrays.asList(trToType, trToQuantity) ;
		return new ValueExporter(TargetRow.class, transformers, "type", "quantity");
	}
	/**
	 * A single row with an assignment of a target in a well
	 */
	public static class TargetRow implements Comparable<TargetRow>
	{
		private final PCRTarget target;
		private final TAControl assignment;
		
		/**
		 * Constructor
		 * @param target the target
		 * @param assignment the assignment (particular type and quantity)
		 */
		public TargetRow(PCRTarget target, TAControl assignment)
		{
			this.target = target;
			this.assignment = assignment;
		}

		/**
		 * @return the target
		 */
		public PCRTarget target()
		{
			return target;
		}
		

		/**
		 * @return the assignment
		 */
		public TAControl assignment()
		{
			return assignment;
		}

		/**
		 * Rows without an assignment sort after rows with one.
		 * @see java.lang.Comparable#compareTo(java.lang.Object)
		 */
		public int compareTo(TargetRow arg0)
		{
			// A null assignment sorts after any non-null one, and two null assignments compare
			// equal. Rows that both have assignments are ordered by TAControl's own ordering.
			if(assignment() == null)
			{
				if(arg0.assignment() == null)
					return 0;
				
				return 1;
			}
			
			if(arg0.assignment() == null)
				return -1;
			
			return assignment().compareTo(arg0.assignment());
		}
	}
	
	/**
	 * @param p the targets shown as sectors
	 * @param sampleList the samples and their selection
	 * @return stamp drawing each well with its sample and targets
	 */
	private static SectorStamp<Well> makeDetailedStamp(final Prop<CList<PCRTarget>> p,
			final MultiSelectionReference<Sample> sampleList)
	{
		return new SectorStamp<Well>(
				new Transformer<Well, Color>()
				{
					public Color transform(Well source)
					{
						if(source != null)
						{
							Sample sample = source.sample().get();
							if(sample != null)
								return sample.color().get();
						}
						return PCRViewUtils.blankWellColor();
					}
				},
				new Transformer<Well, Boolean>()
				{
					public Boolean transform(Well source)
					{
						try
						{
							Sample s = source.sample().get();
							
							// A well is highlighted only when its sample's index in the sample
							// list is one of the selected indices. A well with no sample is never
							// highlighted.
							if(sampleList.selection().get() != null
									 && sampleList.value().get() != null
									 )
								if (s!= null)
									return sampleList.selection().get().contains(sampleList.value().get().indexOf(s));
						} catch(NullPointerException e)
						{
							System.out.println("SampleDataDefaultViewFactory makeDetailedStamp Boolean npe:");
							e.printStackTrace();
						}
						return false;
					}
				},
				new Transformer<Well, List<SectorStamp.Sector>>()
				{
					public List<SectorStamp.Sector> transform(Well w)
					{
						List<SectorStamp.Sector> re = new LinkedList<SectorStamp.Sector>();
						try{
							// If a NullPointerException occurs partway through, the sectors
							// collected so far are still returned.
							for(final PCRTarget target : p.get())
							{
								final TAControl ta = w.targets().get().get(target);
								// A null entry is added for an unassigned target. This keeps each
								// sector's position matched to its target's index in p, so all
								// wells draw a given target in the same place.
								if(ta == null)
									re.add(null);
								else
									re.add(new SectorStamp.Sector()
									{
										
										public Double size()
										{
											// Every sector has the same size, so a well is divided
											// equally among the targets.
											return 1.;
										}
										
										public Color color()
										{
											// ta can never be null here, because the Sector is
											// only created after the null check above.
											return ta == null ? null : target.color().get();
										}

										public Icon icon()
										{
											// STANDARD assignments show the positive icon and
											// NEGATIVE ones show the negative icon. UNKNOWN and
											// any other type show no icon.
											switch(ta.type().get())
											{
											case NEGATIVE:
												return new NegativeIcon();
											case STANDARD:
												return new PositiveIcon();
											case UNKNOWN:
											default:
												break;
											}
											return null;
										}
									});
							}
						}catch(NullPointerException e)
						{
							System.out.println("SampleDataDefaultViewFactory makeDetailedStamp List<SectorStamp.Sector> npe:");
							e.printStackTrace();
						}
						return re;
					}
				},
				new Transformer<Well, List<Value>>()
				{
					public List<Value> transform(Well w)
					{
						List<Value> l = new ArrayList<Value>();
						try
						{
							// Wells with no sample are labelled "Blank". A null well gets the same
							// label, but it will then hit a NullPointerException at the targets
							// lookup below and be logged.
							String sampleName = (w != null && w.sample().get() != null) ? w.sample().get().name().get() :  "Blank";
							l.add(Value.of("Sample", sampleName, String.class));
							
							for(PCRTarget target: p.get())
							{
								TAControl ta = w.targets().get().get(target);
								if (ta == null) {
									l.add(Value.of(target.name().get(), "Not assigned", String.class));
								} else if (TargetType.STANDARD.equals(ta.type().get())) {
									// The quantity is shown in one-digit scientific form. For
									// example, 12345 is formatted as "1.2E4".
									DecimalFormat df= new DecimalFormat("#.#E0");
									l.add (Value.of(target.name().get(), "Standard " + df.format(ta.quantity().get()), String.class));
								} else {
									l.add (Value.of(target.name().get(), ta.typeDescription().get(), String.class));
								}
							}
						}catch(NullPointerException e)
						{
							System.out.println("SampleDataDefaultViewFactory makeDetailedStamp List<Value> npe:");
							e.printStackTrace();
						}
						return l;
					}

				},
				Arrays.asList((Changeable) sampleList)
				);
	}
	
	private static class NegativeIcon implements Icon
	{
		
		public int getIconHeight()
		{
			return 8;
		} 

		public int getIconWidth()
		{
			return 8;
		}

		public void paintIcon(Component c, Graphics g, int x, int y)
		{
			Graphics2D g2 = (Graphics2D) g;
    		// The icon is 8x8 and drawPosNeg takes a centre point, so the origin is offset by half
    		// the size, 4.
    		drawPosNeg(g2, x + 4, y + 4, Color.blue, Color.white, true, 8);
		}
	}
	
	private static class PositiveIcon implements Icon
	{
	
		public int getIconHeight()
		{
			return 8;
		}

		public int getIconWidth()
		{
			return 8;
		}

		public void paintIcon(Component c, Graphics g, int x, int y)
		{
			Graphics2D g2 = (Graphics2D) g;
    		drawPosNeg(g2, x + 4, y + 4, Color.orange, Color.black, false, 8);
		}
	}
	
	/**
	 * Draws positive or negative icon
	 * @param g2 graphics to draw to
	 * @param x centre x
	 * @param y centre y
	 * @param fill fill colour of the circle
	 * @param line line colour of the outline and the sign
	 * @param negative true to draw a minus sign, false to draw a plus sign
	 * @param diameter diameter of the circle
	 */
	private static void drawPosNeg(Graphics2D g2, double x, double y, Color fill, 
			Color line, boolean negative, double diameter)
	{
		Ellipse2D.Double e = new Ellipse2D.Double (x - diameter / 2,
				y - diameter / 2,
				diameter,
				diameter);
		g2.setColor (fill);
		g2.fill(e);
		g2.setColor (line);
		g2.draw (e);
		// The sign strokes stop 2 pixels inside the circle's edge on each side.
		final double inset = 2;
		if (negative)
		{
			g2.drawLine((int)(e.getMinX() + inset), (int)e.getCenterY(), (int)(e.getMaxX() - inset), (int)e.getCenterY());			
		}
		else
		{
			g2.drawLine((int)(e.getMinX() + inset), (int)e.getCenterY(), (int)(e.getMaxX() - inset), (int)e.getCenterY());			
			g2.drawLine((int)e.getCenterX(), (int)(e.getMinY() + inset), (int)e.getCenterX(), (int)(e.getMaxY() - inset));
		}
	}
	
	private static final Transformer<Object, String> trToType = new Transformer<Object, String>() {

		public String transform(Object source)
		{
			if(source instanceof TargetRow)
			{
			
				TargetRow v = (TargetRow) source;
				if(v.assignment() != null)
					return v.assignment().type().get() + "";
				
				return "";
			}
			// Values that are not TargetRows are exported as their plain string form. A null value
			// becomes "null".
			return source + "";
		}
		
	};

	private static final Transformer<Object, String> trToQuantity = new Transformer<Object, String>() {

		public String transform(Object source)
		{
			if(source instanceof TargetRow)
			{
			
				TargetRow v = (TargetRow) source;
				if(v.assignment() != null)
					return v.assignment().type().get() == TargetType.STANDARD ? v.assignment().quantity().get() + "" : "";
				return "";
			}
			return source + "";
		}
		
	};
	
	/**
	 * Allows TargetRow to get colored background according to target colour,
	 * and paints the assignment icon at the left
	 */
	public static class TargetRowRenderer extends DefaultTableCellRenderer
	{	

		private final TargetAssignmentRenderer assignmentRenderer = new TargetAssignmentRenderer();
		
		private Color color = Color.black;
		private Icon paintIcon = null;
		private static final Icon blankIcon = PCRIcons.getIcon(IconFactory.IconSize.SMALL, "pcr",
		"blank-icon");
		/**
		 * Constructor. Sets alignment and transparency.
		 */
		public TargetRowRenderer()
		{
			// We'll do the background in paintComponent
			this.setHorizontalAlignment(RIGHT);
			// The renderer is non-opaque so that Swing does not fill the background itself.
			// paintComponent paints the base background, then the tinted target colour, then the
			// icon, and only then the text.
			this.setOpaque(false);
		}
		
		/**
		 * Sets the value. Sets the local background colour according to the TargetRow colour
		 * @see javax.swing.table.DefaultTableCellRenderer#setValue(java.lang.Object)
		 */
		public void setValue(Object v)
		{
			if(v instanceof TargetRow)
			{
				TargetRow tr = (TargetRow) v;
				
				if(tr != null)
				{
					PCRTarget target = tr.target();

					if(target != null)
						color = GeneralUtils.transparentColor(target.color().get(), 0.2);
					else
						color = null;
				}
				
				paintIcon = assignmentRenderer.getIcon(tr.assignment());
				
				this.setText(assignmentRenderer.getHTML(tr.assignment()));
				
			}
			else
				super.setValue(v);
			// A blank icon is always set, so the label keeps space at the left. The assignment
			// icon is then painted into that space by paintComponent.
			this.setIcon (blankIcon);
		}

		/**
		 * Draws the background before the foreground.
		 * @see javax.swing.JComponent#paintComponent(java.awt.Graphics)
		 */
		protected void paintComponent(Graphics g)
		{
			Graphics2D g2 = (Graphics2D) g;
			
			g2.setColor(this.getBackground());
			g2.fillRect(0,0, this.getWidth(), this.getHeight());
			
			if(color != null)
			{
				g2.setColor(color);
				g2.fillRect(0,0, this.getWidth(), this.getHeight());
			}
			
			if(paintIcon != null)
			{
				// The assignment icon sits 3 pixels from the left and is centred vertically in the
				// cell.
				int x = 3;
				int y = (this.getHeight()- paintIcon.getIconHeight()) / 2;
				paintIcon.paintIcon(this, g, x, y);
			}
			super.paintComponent(g);
		}
	}
	
	
	private static class WellColumnLayout implements ColumnLayout
	{
		/**
		 * The samples argument is accepted but never stored. Passing null is fine.
		 */
		public WellColumnLayout(Prop<CList<Sample>> samples)
		{
		}
		
		/**
		 * @see org.tornetro.view.table.columns.ColumnLayout#layout(javax.swing.table.TableModel)
		 */
		public Iterable<ColumnInfo> layout(TableModel model)
		{
			final int columnCount = model.getColumnCount();
			final int minLength = 4;
			final int typeCount = 2;
			
			if(columnCount < minLength) // we need enough columns to get started
				return new LinkedList<ColumnInfo>();
			
			// Columns are position (0), well index (1), notes (2) and well data (3), then one
			// dye-target column and one dye-assignment column per dye. For example, 10 columns
			// give (10-4)/2 = 3 dyes.
			final int typedCount = (columnCount-minLength) / typeCount;
			// An odd number of columns after the first four cannot be split into matching target
			// and assignment groups, so no layout is produced.
			if(minLength + typeCount*typedCount != columnCount) // incorrect format
				return new LinkedList<ColumnInfo>();
			
			LinkedList<ColumnInfo> list = new LinkedList<ColumnInfo>();
			list.add(new ColumnInfoDefault(0, 60, 60, 60));
			// Column 1 gets no ColumnInfo unless the index column is enabled, so it is left out of
			// this layout.
			if (PCR.showIndexColumn()) {
			    // Index column
			    list.add(new ColumnInfoDefault(1, 40, 40, 60));
	        }
			
			list.add(new ColumnInfoDefault (2, 45,
					new TextAreaCellEditor("Edit Well Notes"),
					new IconAndHTMLCellRenderer(NotableRenderer.get(false))
					));
			list.add(new ColumnInfoDefault (3, 100, 0, 10000));
			
			for(int i = 0; i < typedCount; i++)
			{
				// Dye target columns come first as a block of typedCount columns, and assignment
				// columns follow as a second block. Column minLength+i and column
				// minLength+typedCount+i therefore refer to the same dye.
				list.add(new ColumnInfoDefault (minLength+i, 100, 0, 10000));
				list.add(new ColumnInfoDefault (minLength+typedCount+i,100, 0, 10000));
			}
			
			return list;
		}
	}

	
}

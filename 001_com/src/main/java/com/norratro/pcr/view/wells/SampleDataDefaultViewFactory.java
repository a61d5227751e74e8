package com.norratro.pcr.view.wells;

import com.norratro.pattern.Layout;
import com.norratro.pattern.Pattern;
import com.norratro.pattern.Position;
import com.norratro.pcr.PCR;
import com.norratro.pcr.config.GeneralConfig;
import com.norratro.pcr.dye.Dye;
import com.norratro.pcr.icons.PCRIcons;
import com.norratro.pcr.rdml.RDMLSampleDataSaver;
import com.norratro.pcr.view.PCRViewUtils;
import com.norratro.pcr.view.sample.CardComponent;
import com.norratro.pcr.view.sample.CardsBuilder;
import com.norratro.pcr.view.sample.CardsBuilderComponent;
import com.norratro.pcr.view.sample.SampleDataViewSourceSource;
import com.norratro.pcr.view.sample.WellTargetStamp;
import com.norratro.pcr.wells.PCRTarget;
import com.norratro.pcr.wells.Sample;
import com.norratro.pcr.wells.SampleDataDefault;
import com.norratro.pcr.wells.TAControl;
import com.norratro.pcr.wells.TargetAssignment;
import com.norratro.pcr.wells.TargetDyeValueProcessor;
import com.norratro.pcr.wells.TargetType;
import com.norratro.pcr.wells.Well;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.geom.Ellipse2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.AbstractAction;
import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

import org.tornetro.calculation.Calculation;
import org.tornetro.collection.CCollection;
import org.tornetro.collection.CList;
import org.tornetro.collection.CMap;
import org.tornetro.collection.impl.CListDefault;
import org.tornetro.graph.generic.GraphPainterUtils;
import org.tornetro.graph.Value;
import org.tornetro.io.filetypes.FileLoader;
import org.tornetro.io.filetypes.FileSaver;
import org.tornetro.io.filetypes.impl.FileTypeDefault;
import org.tornetro.io.filetypes.impl.FileTypes;
import org.tornetro.io.tables.TableExportSaver;
import org.tornetro.io.view.DefaultFileTypeSettingsPanel;
import org.tornetro.io.view.DefaultTextOnlyFileTypeSettingsPanel;
import org.tornetro.io.view.FileTypeSettingsPanel;
import org.tornetro.io.view.OpenToTargetAction;
import org.tornetro.io.view.SaveAsFromSourceAction;
import org.tornetro.problem.Problem;
import org.tornetro.properties.Prop;
import org.tornetro.properties.calculated.impl.CollectionSizeCalculation;
import org.tornetro.properties.calculated.impl.MultiSelectionCalculation;
import org.tornetro.properties.change.Changeable;
import org.tornetro.properties.list.impl.ListPropDefault;
import org.tornetro.properties.list.selection.MultiSelectionReference;
import org.tornetro.properties.list.selection.impl.MultiSelectionReferenceDefault;
import org.tornetro.properties.path.impl.PathPropBuilder;
import org.tornetro.properties.set.impl.SetPropDefault;
import org.tornetro.reference.Reference;
import org.tornetro.reference.impl.ReferenceDefault;
import org.tornetro.system.Props;
import org.tornetro.transformer.PairTransformer;
import org.tornetro.transformer.Transformer;
import org.tornetro.ui.IconFactory;
import org.tornetro.ui.impl.IconAndHTMLCellRenderer;
import org.tornetro.ui.impl.TextAreaCellEditor;
import org.tornetro.ui.table.ColumnCompositeTableModel;
import org.tornetro.ui.table.ValueExporter;
import org.tornetro.util.ComponentLocator;
import org.tornetro.util.GeneralUtils;
import org.tornetro.util.ModifiedBasicSplitPaneUI;
import org.tornetro.util.NoInstanceAvailableException;
import org.tornetro.util.PropUtils;
import org.tornetro.util.Source;
import org.tornetro.util.StringUtilities;
import org.tornetro.util.Target;
import org.tornetro.util.ViewUtils;
import org.tornetro.view.JView;
import org.tornetro.view.JViewSource;
import org.tornetro.view.View;
import org.tornetro.view.Views;
import org.tornetro.view.combo.ListComboBoxReference;
import org.tornetro.view.combo.impl.ListComboBoxModel;
import org.tornetro.view.combo.impl.ListComboBoxReferenceDefault;
import org.tornetro.view.combo.impl.ListComboView;
import org.tornetro.view.impl.CompositeView;
import org.tornetro.view.impl.HidingView;
import org.tornetro.view.impl.LabelView;
import org.tornetro.view.info.impl.NotableRenderer;
import org.tornetro.view.list.impl.ListButtonsViewFactory;
import org.tornetro.view.list.impl.MultiSelectionListButtonsViewFactory;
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
 * Factory for creating a view of sample data
 *
 */
public class SampleDataDefaultViewFactory 
{
	
	// Renderer for use in tables
	private static DefaultTableCellRenderer defaultRenderer = null;
	
	/** 
	 * Source of a source for getting views of a SampleDataDefault. 
	 */
	public static SampleDataViewSourceSource<SampleDataDefault> SOURCE_SOURCE = new SampleDataViewSourceSource<SampleDataDefault>() {
		@Override
		public Class<SampleDataDefault> getSampleDataClass() {
			return SampleDataDefault.class;
		}
		
		// Sample data is presented as a single part, and getViewSource below does not read its
		// partIndex argument.
		@Override
		public int getPartCount() {
			return 1;
		}
		
		// The edit-permission check runs once, when the source is requested; the returned
		// JViewSource then builds a fresh view on every get call, capturing the dyes, well
		// selection and layout references passed here.
		@Override
		public JViewSource<SampleDataDefault> getViewSource(
			final Prop<CList<Dye>> availableDyes, 
			final Prop<? extends CCollection<Integer>> wellIndicesProp, 
			final Reference<Layout> layoutReference,
			final int partIndex) {
			
			// Check if we can edit samples - if not use the template factory
			if (!PCR.settings().canEditSamples()) {
				// Without edit rights the view comes from SampleDataTemplateViewFactory with the
				// same arguments, so callers get a view whatever the setting.
				return new JViewSource<SampleDataDefault>() {
					public JView get(Reference<? extends SampleDataDefault> ref) {
						return SampleDataTemplateViewFactory.makeView(ref, 
							availableDyes, 
							wellIndicesProp, 
							layoutReference);
					}
					
				};
			}else{
				// Otherwise return our default view
				return new JViewSource<SampleDataDefault>() {
					public JView get(Reference<? extends SampleDataDefault> ref) {
						return SampleDataDefaultViewFactory.makeView(
							ref, 
							availableDyes, 
							wellIndicesProp, 
							layoutReference);
					}
					
				};				
			}
		}
	};
		
	/**
	 * Makes a view of sample data, with given dyes
	 */
	public static JView makeView(
		final Reference<? extends SampleDataDefault> sampleDataModel, 
		final Prop<CList<Dye>> availableDyes, 
		final Reference<Layout> layoutReference) {
				
		// Creates a private, initially empty well selection set, so that a caller with no shared
		// selection still gets a working view; the selection is then visible only inside the view
		// built here.
		SetPropDefault<Integer> wellIndicesProp = 
			SetPropDefault.create(Integer.class, "wellIndices");	
		
		return makeView(sampleDataModel, availableDyes, wellIndicesProp, layoutReference);
	}
			
	/**
	 * Makes a view of sample data, with given dyes
	 */
	public static JView makeView(
			final Reference<? extends SampleDataDefault> sampleDataModel, 
			final Prop<CList<Dye>> availableDyes, 
			final Prop<? extends CCollection<Integer>> wellIndicesProp, 
			final Reference<Layout> layoutReference) {
					
		// Lazily creates the single static renderer on first use; every view built by this factory
		// afterwards shares that one instance for PCRTarget cells.
		if (defaultRenderer == null) {
			defaultRenderer = new DefaultTableCellRenderer();
		}
		
		// Reference that follows the path from whichever SampleDataDefault the model reference
		// holds to its wells list; the well table, the batch actions, the plate stamp and the
		// summary text all read and write wells through it.
		Reference<CList<Well>> detectionModel = 
			PathPropBuilder.listFromRef(Well.class, sampleDataModel)
		  .toRef(SampleDataDefault.toWells);
			
		// List of view that will be added to the composite view
		final List<View> views = new LinkedList<View>();
				
		// Table of PCR targets (sequence-specific target and
		// existing detection label)
		
		Prop<CList<PCRTarget>> targetsProp = 
			PathPropBuilder.listFromRef(PCRTarget.class, sampleDataModel)
		  .to(SampleDataDefault.toTargets);
				
		// Row view built around a blank PCRTarget; its Dye cells pass through a
		// TargetDyeValueProcessor created from the wells list as it is at build time.
		BeanRowView<PCRTarget> targetRowView = new BeanRowView<PCRTarget>(new PCRTarget());
		
		// Apply special cell filter
		targetRowView.putFilter(Dye.class, 
			new TargetDyeValueProcessor(
				detectionModel.value()));	
		
		// Source of existing and new targets
		final Source<PCRTarget> targetSource = new Source<PCRTarget>() {
			
			// Supplies each new target for the target buttons. The lock keeps the dye list and the
			// target list from changing between the reads below.
			@Override
			public PCRTarget get() throws NoInstanceAvailableException {
				// Make sure we can get all source values consistently
				Props.acquire();
				try {
					// Make a new, blank target
					// Check if we have at least one dye to assign as default
					if (availableDyes.get().isEmpty()) {
						JOptionPane.showMessageDialog(null, 
							Messages.getString("SampleDataDefaultViewFactory.no_dyes_for_new_target_message"),
							Messages.getString("SampleDataDefaultViewFactory.no_dyes_title"),
							JOptionPane.INFORMATION_MESSAGE);

						// Throwing here, after the message, tells the caller that no target could
						// be made, so nothing is added to the list.
						throw new NoInstanceAvailableException("No dyes available for new target");
					}
					
					// The first available dye is the default; the emptiness check above guarantees
					// index 0 exists.
					PCRTarget ret = new PCRTarget(availableDyes.get().get(0));
					
					// Colour index equals the current number of targets, so the fourth target
					// (three already present) gets GraphPainterUtils.defaultColor(3); a null list
					// falls back to index 0.
					int colourIndex = 0;
					CList<PCRTarget>targetList = targetsProp.get();
					if (targetList != null) {
						colourIndex = targetList.size(); 
					}
					
					// Set color
					ret.color().set(GraphPainterUtils.defaultColor(colourIndex));
					return ret;
				}finally{
					// The release sits in finally so the lock is freed on the normal return and
					// after the exception thrown for an empty dye list.
					Props.release();
				}
			}			
		};
		
		// Table model over the targets list; its rows match targetIndicesProp positions, which the
		// target buttons and the four target assignment actions read as the selected targets.
		ListTableModel<PCRTarget> targetTableModel = 
			new ListTableModel<PCRTarget>(ReferenceDefault.create(targetsProp), targetRowView);
				
		// Selection set of target row indices shared by the target table, its buttons, the
		// assignment actions, the plate stamp and the selected-targets calculation further down.
		SetPropDefault<Integer> targetIndicesProp = 
			SetPropDefault.<Integer>create(Integer.class, "targetIndices");
		
		// Make table
		MultiSelectionListTableView targetTable = 
			new MultiSelectionListTableView(targetTableModel, targetIndicesProp, 
					new TargetColumnLayout(), false);	
					
		// Uses the shared static renderer for PCRTarget cells.
		targetTable.setDefaultRenderer(PCRTarget.class, defaultRenderer);
		
		// Default dye renderer
		targetTable.setDefaultRenderer(Dye.class, new DefaultTableCellRenderer());
		
		// Extra to do if user can alter dyes:
		// Combo box in target table for dye selection 
		if (PCR.settings().canAddDeleteChangeDyesOnTargets()) {
			// Only when the settings allow changing dyes does the Dye column get a combo box
			// editor, backed by a combo model over availableDyes so the choices follow that list.
			ListComboBoxReference<Dye> dyeComboRef = ListComboBoxReferenceDefault.create(availableDyes, Dye.class, true, true);
			ListComboBoxModel<Dye> dyeComboModel = new ListComboBoxModel<Dye>(dyeComboRef, Dye.class);
			
			final JComboBox box = new JComboBox(dyeComboModel);
			// The single combo box instance is the editor for every Dye cell in the table.
			targetTable.setDefaultEditor(Dye.class, new DefaultCellEditor(box));	
		}
		
		// Put table in list of views
		views.add(targetTable);
		
		// The scroll pane is created before the copy-paste setup because that setup receives it as
		// an argument.
		JScrollPane targetsScroll = new JScrollPane(targetTable.getComponent());
		
		// Impose copy-paste
		makeCopyPasteForTargetView(targetTable, targetsProp, targetsScroll, availableDyes);
		
		// Stays null unless the settings allow adding or removing targets; the targets form layout
		// below checks for null to choose between one and three columns.
		JView targetButtons = null;
		
		// Add target button (if appropriate)
		if (PCR.settings().canAddDeleteChangeDyesOnTargets()) {
			// Buttons for table
			targetButtons = 
				MultiSelectionListButtonsViewFactory.makeView(targetsProp, 
															  targetIndicesProp,															   
															  targetSource, 
															  null, 
															  false,
															  ListButtonsViewFactory.ButtonsViewLayout.VERTICAL);
			
			views.add(targetButtons);
			
		}
		
		// Table of Samples
		final Prop<CList<Sample>> samplesProp = 
			PathPropBuilder.listFromRef(Sample.class, sampleDataModel)
		  .to(SampleDataDefault.toSamples);
		
		// Source of new samples 
		final Source<Sample> sampleSource = new Source<Sample>() {
			
			// Supplies new samples for the sample buttons; the colour index is the current number
			// of samples, so the first sample in an empty list gets colour 0.
			@Override
			public Sample get() throws NoInstanceAvailableException {
				// Make a new, blank sample 
				Sample ret = new Sample();
				
				int colourIndex = 0;
				CList<Sample>sampleList = samplesProp.get();
				if (sampleList != null) {
					colourIndex = sampleList.size(); 
				}
				// Set colour
				ret.color().set(GraphPainterUtils.defaultColor(colourIndex));
				return ret;
			}			
		};		
		
		
		// Fixed choice list of three localized separator labels offered in every CSV settings
		// panel.
		Prop<CList<String>> separatorsProp = Props.createList(String.class, "separators", new CListDefault<String>(Arrays.asList(
				Messages.getString("SampleDataDefaultViewFactory.comma_separator"),
				Messages.getString("SampleDataDefaultViewFactory.tab_separator"),
				Messages.getString("SampleDataDefaultViewFactory.semicolon_separator")
			)));
		
		// Selected separator label, starting at the comma label; every selector made by
		// makeSeparatorSelector is bound to this one prop, so all open and save panels show the
		// same choice.
		final Prop<String> selectedSeparator = 
			Props.editable("selectedSeparator", Messages.getString("SampleDataDefaultViewFactory.comma_separator"));
		
		
		// Calculated separator character that recomputes whenever selectedSeparator changes.
		final Prop<Character> separatorCharProp = Props.calculated(Character.class, 
				"selectedSeparatorCharacter",
				new Calculation<Character>() {
			
					public Set<? extends Changeable> getSources() {
						HashSet<Changeable> ret = new HashSet<Changeable>();
						ret.add(selectedSeparator);
						return ret;
					}
			
					// Compares the selected label against the localized labels: comma gives ',',
					// tab gives '\t', semicolon gives ';', and any other value falls back to ','.
					public Character calculate() {
						if (Messages.getString("SampleDataDefaultViewFactory.comma_separator").equals(selectedSeparator.get())) {
							return ',';
						}else if(Messages.getString("SampleDataDefaultViewFactory.tab_separator").equals(selectedSeparator.get())) {
							return '\t';
						}else if(Messages.getString("SampleDataDefaultViewFactory.semicolon_separator").equals(selectedSeparator.get())) {
							return ';';
						}
						//Default
						return ',';												
					}				
		});
					
		// Special importers
		FileLoader loader = SampleDataDefault.fileLoader();
		// The CSV reader is given the calculated separator prop, so an import uses whatever
		// separator is chosen in the open panel at that moment.
		SampleReader reader = 
			new SampleReader(layoutReference, sampleDataModel, separatorCharProp, availableDyes);	
		// RDML reader; unlike the CSV reader it takes no separator.
		RDMLSampleReader rdmlReader = 
			new RDMLSampleReader(layoutReference, sampleDataModel, availableDyes);
		
		// Selection of sample row indices, shared by the sample table, its buttons and the
		// assign-sample action through sampleListRef.
		SetPropDefault<Integer> sampleIndicesProp = 
			SetPropDefault.<Integer>create(Integer.class, "sampleIndices");
		
		// Pairs the samples list with its selection; the sample table, the assign action, the
		// plate highlight and the legend example all read samples through this reference.
		MultiSelectionReference<Sample> sampleListRef = 
			new MultiSelectionReferenceDefault<Sample>(samplesProp, sampleIndicesProp);
		
		// Row view in table
		BeanRowView<Sample> sampleRowView = new BeanRowView<Sample>(new Sample());
				
		// Calculated count of wells, recomputed when the wells list changes; it sizes the position
		// column, bounds well-name parsing during paste, and is given to the standard quantity
		// dialog.
		Prop<Integer> wellCountProp = 
			CollectionSizeCalculation.prop("wellCount", detectionModel.value());
		
		
		// Table for users to view / edit samples
		MultiSelectionListTableView sampleTable = 			 
			new MultiSelectionListTableView(
				new ListTableModel<Sample>(sampleListRef, sampleRowView, false, "", 0), // No add in table (because we add with button)
				sampleListRef.selection(), 
				new SampleColumnLayout(), 
				false);
		
		views.add(sampleTable);
				
		// Scroll pane made first so it can be passed into the sample copy-paste setup.
		JScrollPane samplesScroll = new JScrollPane(sampleTable.getComponent());
		// Impose copy-paste
		makeCopyPasteForSampleView(sampleTable, sampleListRef, samplesScroll, layoutReference, wellCountProp, detectionModel);
		
		// Buttons for table
		JView sampleButtons = 
			MultiSelectionListButtonsViewFactory.makeView(samplesProp, 
														  sampleIndicesProp,
														  sampleSource, 
														  null, 
														  false,
														  ListButtonsViewFactory.ButtonsViewLayout.VERTICAL);
		
		// Sample buttons join the view list so they are part of the returned composite view.
		views.add(sampleButtons);
		
		// Now create the table showing the wells of the model
		MultiSelectionListTableView detectionTable =
			makeWellTable(layoutReference, 
						 wellCountProp, 
						 detectionModel, 
						 wellIndicesProp,
						 PathPropBuilder.listFromRef(Dye.class, sampleDataModel)											
						  .to(SampleDataDefault.toDyes), 
						 samplesProp); // Samples 														
		
		views.add(detectionTable);
				
		// Add well-sample button
		Icon goDownIcon = Views.getIconFactory().getIcon(IconFactory.IconSize.LARGE, "actions", "go-down");
		Icon goDownIconTall = Views.getIconFactory().getIcon(IconFactory.IconSize.LARGE, "actions", "go-down");
		
		Icon standardIcon = PCRIcons.getIcon(IconFactory.IconSize.LARGE, "analysis", "set-standard");
		Icon unknownIcon = PCRIcons.getIcon(IconFactory.IconSize.LARGE, "analysis", "set-unknown");
		Icon negativeIcon = PCRIcons.getIcon(IconFactory.IconSize.LARGE, "analysis", "set-negative");
		Icon clearIcon = Views.getIconFactory().getIcon(IconFactory.IconSize.LARGE, "actions", "list-remove");
		
		// Batch assignment of samples
		AbstractAction assignSampleAction = 	
			new AbstractAction(Messages.getString("SampleDataDefaultViewFactory.set_button"), goDownIcon) {

				// Assigns the selected samples to the selected wells in a cycle. The copied list
				// holds the same Well objects as the live list, so setting a sample on a copied
				// well changes the real well; the live list stays empty until the finally block
				// restores it in one replace.
				@Override
				public void actionPerformed(ActionEvent e) {
					// Copy of the wells, restored when done
					List<Well> savedList = null; 
					
					// We make the holding and setting of these particular capabilities
					// atomic.  That way we cannot have for instance, the target index changing
					// mid-assignment (which makes no sense logically)
					Props.acquire();
					try {
						// Copy taken and live list cleared before any check, so even the early
						// returns below go through the restoring finally block.
						savedList = new ArrayList<Well>(detectionModel.value().get());
						detectionModel.value().get().clear();
												
						if (savedList == null) {
							return;
						}
						
						// If no indices chosen, return
						if (sampleListRef.selection().get() == null ||
								sampleListRef.selection().get().isEmpty() ||
								wellIndicesProp.get().isEmpty()) {
							JOptionPane.showMessageDialog(null, 
							Messages.getString("SampleDataDefaultViewFactory.select_a_sample_and_wells_to_assign_explanation"));
							return;
						}
							
						// Copy, so we can't edit the selection by accident
						List<Integer> sortedList = new LinkedList<Integer>(sampleListRef.selection().get());
							
						// Sort so that wells are assigned in (approximate) left to right order
						Collections.sort(sortedList);
						
						// Assign samples
						int index = 0;
						// Walks the wells in the order wellIndicesProp iterates. With samples {2,
						// 0} sorted to [0, 2] and wells 5, 6, 7, the wells get samples 0, 2 and 0
						// in turn.
						for (int wellIndex : wellIndicesProp.get()) {
							if (wellIndex >= 0 && wellIndex < savedList.size()) {
								// The modulo repeats the sorted sample list when there are more
								// wells than samples; index only advances for in-range wells, so
								// skipped indices do not consume a sample.
								int sampleIndex = sortedList.get(index % sortedList.size()); 
								Sample sample = sampleListRef.value().get().get(sampleIndex);
								savedList.get(wellIndex).sample().set(sample);
								// Writes the same sample back into its own slot of the sample
								// list; the list contents are unchanged by it.
								sampleListRef.value().get().set(sampleIndex, sample);
								index++;
							}
						}
					}finally{
						// Restore the wells list in a single change
						if (savedList != null) {
							// The whole wells list is put back in one call, after every well in
							// the copy has been edited.
							detectionModel.value().get().replace(savedList);
						}
						Props.release();
					}
				}		
			};				
			
		JButton setSampleButton = new JButton(assignSampleAction);
		formatButton(setSampleButton);
		
		// Number all positions that have no samples yet
		// (button is only shown if there are such positions)
		AbstractAction numberWellsAction = 	
			new AbstractAction(Messages.getString("SampleDataDefaultViewFactory.number_unassigned_wells_button")) {

				// Gives every well without a sample a sample named from the localized prefix plus
				// a number. Both the wells and the samples lists are copied and cleared first,
				// then refilled in the finally block, so each list is put back in one change.
				@Override
				public void actionPerformed(ActionEvent e) {
					// Copies of the wells and samples, restored when done
					List<Well> savedWells = null; 
					List<Sample> savedSamples = null;
					
					// We make the holding and setting of these particular capabilities
					// atomic.  That way we cannot have for instance, the target index changing
					// mid-assignment (which makes no sense logically)
					Props.acquire();
					try {
						// Copies come first; the clears that follow empty the live lists until the
						// finally block restores them.
						savedWells = new ArrayList<Well>(detectionModel.value().get());
						savedSamples = new ArrayList<Sample>(samplesProp.get());
						
						detectionModel.value().get().clear();
						samplesProp.get().clear();
							
						Map<String, Sample> sampleNames = new HashMap<String, Sample>();	
						// For each unassigned well, add Sample N.x for whatever
						// number (x) indicates the sample in the well, starting
						// at 1						
						
						int n = 0;
						// Index of existing samples by name; when two samples share a name, the
						// later one in the list wins.
						for (Sample s : savedSamples) {
							sampleNames.put(s.name().get(), s);
						}
						// The number n counts every well, assigned or not, so a name reflects the
						// well's position: with wells [assigned, empty, empty] the empty ones get
						// prefix+2 and prefix+3.
						for (Well w : savedWells) {
							if (w.sample().get() == null) {
								// Might have assigned some samples at random of this
								// name, so we must check them (if they don't exist let's create a new one)
								String name = Messages.getString("SampleDataDefaultViewFactory.sample_and_space") + (n + 1);
								// An existing sample with the generated name is reused instead of
								// creating a duplicate.
								Sample s = sampleNames.get(name);
								if (s == null) {
									// Sample did not exist, create one to set and add to savedSamples list
									s = new Sample();
									s.name().set(name);
									// Cycle colours
									s.color().set(GraphPainterUtils.defaultColor(n));
									sampleNames.put(name, s);
									savedSamples.add(s);
								}
								w.sample().set(s);
							}
							// Incremented for every well, including ones that already had a
							// sample.
							n++;
						}						
						// Puts the grown sample list back; the finally block then replaces it
						// again from the same copy.
						samplesProp.get().replace(savedSamples);						
					}finally{
						// Restore the lists in a single change each
						if (savedWells != null) {
							detectionModel.value().get().replace(savedWells);
						}
						
						if (savedSamples != null) {
							samplesProp.get().replace(savedSamples);
						}
						Props.release();
					}
				}		
			};				
			
		JButton numberWellsButton = new JButton(numberWellsAction);
		
		// Batch clearing of samples
		AbstractAction clearSampleAction = 	
			new AbstractAction(Messages.getString("SampleDataDefaultViewFactory.clear_button"), clearIcon) {

				// Clears the sample of each selected well, using the same copy, clear and restore
				// pattern as the assign action; an empty well selection shows a prompt and leaves
				// the wells unchanged.
				@Override
				public void actionPerformed(ActionEvent e) {
					// Copy of the wells, restored when done
					List<Well> savedList = null; 
					
					// We make the holding and setting of these particular capabilities
					// atomic.  That way we cannot have for instance, the target index changing
					// mid-assignment (which makes no sense logically)
					Props.acquire();
					try {
						savedList = new ArrayList<Well>(detectionModel.value().get());
						detectionModel.value().get().clear();
												
						if (savedList == null) {
							return;
						}
						
						// If no indices chosen, return
						if (wellIndicesProp.get().isEmpty()) {
							JOptionPane.showMessageDialog(null, 
								Messages.getString("SampleDataDefaultViewFactory.select_wells_to_clear_prompt"));
							return;
						}
							
						// Indices outside the copied list are ignored rather than raising an
						// error.
						for (int wellIndex : wellIndicesProp.get()) {
							if (wellIndex >= 0 && wellIndex < savedList.size()) {
								// Clear sample assignment							
								savedList.get(wellIndex).sample().set(null);
							}
						}
					}finally{
						// Restore the wells list in a single change
						if (savedList != null) {
							detectionModel.value().get().replace(savedList);
						}
						Props.release();
					}
				}		
			};				
			
		JButton clearSampleButton = new JButton(clearSampleAction);
		formatButton(clearSampleButton);
		
		// One dialog, built once per view, is reused by every press of the standard button; it
		// receives the well selection and well count to ask for quantities.
		final StandardQuantityDialog standardDialog = 
			new StandardQuantityDialog(wellIndicesProp,
									   layoutReference,
									   wellCountProp, 
									   sampleDataModel);
		
		// Batch assignment of standard targets
		PutWellTargetsActionList standardTargetAction = 
			new PutWellTargetsActionList(Messages.getString("SampleDataDefaultViewFactory.standard_abbreviation"), 
										 standardIcon, 
										 detectionModel.value(),
										 targetsProp,
										 wellIndicesProp,
										 targetIndicesProp, 
										 new Source<List<TAControl>>() {

											// Runs before the action's lock: if no targets or no
											// wells are selected it shows a prompt, otherwise it
											// asks the dialog for one quantity per selected well.
											public List<TAControl> get() throws NoInstanceAvailableException {
												// Get quantity:
												if (targetIndicesProp.get().isEmpty() ||
														wellIndicesProp.get().isEmpty()) {
													JOptionPane.showMessageDialog(null, 
														Messages.getString("SampleDataDefaultViewFactory.select_one_or_more_targets_and_wells_to_assign_explanation"));
													throw new NoInstanceAvailableException();													
												}
												
												// inputQuantity returns an empty list when the
												// dialog is not confirmed.
												List<TAControl>quantityList = inputQuantity(wellIndicesProp,standardDialog);
												// Throwing makes the action return at once without
												// touching any well, which is how a cancelled dialog
												// leaves the plate as it was.
												if (quantityList == null || quantityList.isEmpty()) {
													throw new NoInstanceAvailableException();
												}
												return quantityList;
												
											}								 
										 }, true);
		
		JButton standardTargetButton = new JButton(standardTargetAction);
		formatButton(standardTargetButton);
		
		// Batch assignment of unknown targets
		PutWellTargetsAction unknownTargetAction = 
			new PutWellTargetsAction(Messages.getString("SampleDataDefaultViewFactory.unknown_abbreviation"), 
									 unknownIcon, 
									 detectionModel.value(),
									 targetsProp,
									 wellIndicesProp,
									 targetIndicesProp, 
									 new Source<TargetAssignment>() {

										// Each press supplies a fresh unknown assignment; the true
										// flag passed after this source means the action adds
										// targets.
										public TargetAssignment get() throws NoInstanceAvailableException {
											return TargetAssignment.unknown();
										}								 
									 }, true);
		
		JButton unknownTargetButton = new JButton(unknownTargetAction);
		formatButton(unknownTargetButton);
		
		// Batch assignment of negative targets
		PutWellTargetsAction negativeTargetAction = 
			new PutWellTargetsAction(Messages.getString("SampleDataDefaultViewFactory.negative_abbreviation"), 
									 negativeIcon, 
									 detectionModel.value(),
									 targetsProp,
									 wellIndicesProp,
									 targetIndicesProp, 
									 new Source<TargetAssignment>() {

										public TargetAssignment get() throws NoInstanceAvailableException {
											return TargetAssignment.negative();
										}								 
									 }, true);
		
		JButton negativeTargetButton = new JButton(negativeTargetAction);
		formatButton(negativeTargetButton);
		
		// Clearing of targets from set wells
		PutWellTargetsAction clearTargetsAction = 
			new PutWellTargetsAction(Messages.getString("SampleDataDefaultViewFactory.clear_button"), 
									 clearIcon, 
									 detectionModel.value(),
									 targetsProp,
									 wellIndicesProp,
									 targetIndicesProp, 
									 null, false);
		
		// The clear action built just above has a null source and the remove flag, so it deletes
		// the selected targets from the selected wells instead of assigning anything.
		JButton clearTargetsButton = new JButton(clearTargetsAction);
		formatButton(clearTargetsButton);
		
		JTable dt = detectionTable.getComponent();
		// Auto-resize is off so the well table keeps its column widths and the per-dye columns
		// scroll sideways instead of shrinking.
		dt.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		
		// Horizontal scrolling is needed because auto-resize is off.
		JScrollPane detectionsScroll = new JScrollPane(dt, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
				
		// Two growing columns surround the two buttons, which keeps them centred as the panel
		// widens.
		FormLayout buttons1Layout = new FormLayout("fill:0dlu:grow,"
				+ "pref,3dlu, pref, fill:0dlu:grow",
				"fill:default:grow");
		// Grouping columns 2 and 4 gives the set and clear buttons equal widths.
		buttons1Layout.setColumnGroups(new int[][]{{2, 4}});
		DefaultFormBuilder builder1 = new DefaultFormBuilder(buttons1Layout);

		CellConstraints cc = new CellConstraints();
		builder1.add(setSampleButton, cc.xy(2, 1));
		builder1.add(clearSampleButton, cc.xy(4, 1));
		
		JPanel buttonsPanel = builder1.getPanel();
		ViewUtils.outerise(buttonsPanel);
		
		// Four buttons between two growing columns; the column group below makes all four equally
		// wide.
		FormLayout buttons2Layout = new FormLayout("fill:0dlu:grow,"
				+ "pref,3dlu, pref, 3dlu, pref, 3dlu, pref, fill:0dlu:grow",
				"fill:default:grow");
		buttons2Layout.setColumnGroups(new int[][]{{2, 4, 6, 8}});
		DefaultFormBuilder builder2 = new DefaultFormBuilder(buttons2Layout);
		
		builder2.add(standardTargetButton, cc.xy(2, 1));
		builder2.add(unknownTargetButton, cc.xy(4, 1));
		builder2.add(negativeTargetButton, cc.xy(6, 1));
		builder2.add(clearTargetsButton, cc.xy(8, 1));
		
		JPanel buttonsPanel2 = builder2.getPanel();
		ViewUtils.outerise(buttonsPanel2);
		
		// Samples table spans columns 1 to 3 and the vertical sample buttons sit in column 5.
		FormLayout topLeftFormLayout = new FormLayout("right:default, $lcgap, fill:10dlu:grow, $lcgap, pref", 
													  "fill:10dlu:grow");
		DefaultFormBuilder topLeftFormBuilder = new DefaultFormBuilder(topLeftFormLayout);
		
		// The span of three uses the label, gap and growing columns together for the table.
		topLeftFormBuilder.add(samplesScroll, cc.xyw(1, 1, 3));
		topLeftFormBuilder.add(sampleButtons.getComponent(), cc.xy(5, 1));
		
		JComponent samplesPane = 
			ViewUtils.groupPane(PropUtils.localisedName(SampleDataDefault.class, "samples"),
								 topLeftFormBuilder.getPanel());
			
		ViewUtils.outerise(samplesPane);
						
		// With target buttons the layout needs three columns for table, gap and buttons; without
		// them a single growing column holds the table.
		FormLayout targetsFormLayout = new FormLayout(targetButtons != null ? 
													  "fill:10dlu:grow, $lcgap, pref" : "fill:10dlu:grow", 
													  "fill:10dlu:grow");
		DefaultFormBuilder targetsFormBuilder = new DefaultFormBuilder(targetsFormLayout);
		
		targetsFormBuilder.add(targetsScroll, cc.xy(1, 1));
		// Add buttons, if appropriate!
		if (targetButtons != null) {
			targetsFormBuilder.add(targetButtons.getComponent(), cc.xy(3, 1));
		}
		
		JComponent targetsPane = 
			ViewUtils.groupPane(PropUtils.localisedName(SampleDataDefault.class, "targets"),
								 targetsFormBuilder.getPanel());
			
		ViewUtils.outerise(targetsPane);
		
		// The configured default export directory is the starting folder for both the open and the
		// save dialogs.
		GeneralConfig gc = (GeneralConfig)PCR.getGeneralConfig().get();
		File exportDirectory = gc.pathAsFile(gc.defaultExportDirectory().get());
		
		// Receives a SampleDataDefault loaded from disk and merges it into the current model; an
		// IllegalArgumentException from the import is shown to the user instead of being thrown
		// on.
		Target<SampleDataDefault> importTarget = new Target<SampleDataDefault>() {
			public void put(SampleDataDefault val) {
				try{
					System.out.println("Importing Sample Data " + val);
					// Calls disposeTasks on the loaded object before its data is imported into the
					// model the view shows.
					val.disposeTasks();
					sampleDataModel.value().get().importSampleData(val);
				}catch(IllegalArgumentException e) {
					JOptionPane.showMessageDialog(null, 
							e.getMessage(),
							Messages.getString("SampleDataDefaultViewFactory.cannot_import_title"),
							JOptionPane.ERROR_MESSAGE);					
				}
			}			
		};
		
		// Raw collections hold loaders of different types (PSD loader, CSV reader, RDML reader)
		// for OpenToTargetAction.
		List openTypes = new LinkedList();
		
		Map openPanels = new HashMap(2);
		
		// Each makeSeparatorSelector call also adds its composite view to views, so it must run
		// before the final CompositeView is built.
		List<JView> csvSeparators = 
			makeSeparatorSelector(separatorsProp, selectedSeparator, views);
		if (PCR.settings().canOpenPSDSampleData()) {
			openTypes.add(loader);
			openPanels.put(loader.getFileType(), 
				new DefaultTextOnlyFileTypeSettingsPanel(
						".psd",
						Messages.getString("SampleDataDefaultViewFactory.psd_file_load_description")));
		}
		
		if (PCR.settings().canOpenCSVSampleData()) {
			openTypes.add(reader);
		
			String description;
			// The CSV open description depends on whether full CSV files or only sample columns
			// may be read.
			if (PCR.settings().canAlsoOpenFullCSVSampleData()) {
				description = 
					Messages.getString("SampleDataDefaultViewFactory.csv_file_load_description");
			}else{
				description = 
					Messages.getString("SampleDataDefaultViewFactory.csv_file_samples_only_load_description");
			}
			
			openPanels.put(reader.getFileType(), 
				new DefaultFileTypeSettingsPanel(
						".csv", 
						description,
						csvSeparators));
		}
		
		if (PCR.settings().canOpenRDMLSampleData()) {
			openTypes.add(rdmlReader);
			openPanels.put(rdmlReader.getFileType(), 
					new DefaultTextOnlyFileTypeSettingsPanel(
							".rdml",
							Messages.getString("SampleDataDefaultViewFactory.rdml_file_load_description")));
		}
					
		// Open action offering only the file types the settings enabled above, each with its
		// settings panel.
		OpenToTargetAction openFromDiskAction = 
			OpenToTargetAction.create(
				openTypes, 
				importTarget, 
				exportDirectory, 
				PCR.getPathTracking(), 
				openPanels,
				true);
					
		openFromDiskAction.setPathtrackingKey(Messages.getString("SampleDataDefaultViewFactory.sample_table"));
		
		// Separate selectors for the save panels
		csvSeparators = 
			makeSeparatorSelector(separatorsProp, selectedSeparator, views);
		// A Swing component can sit in only one container, so the save panels get their own
		// selector instances, all bound to the same selectedSeparator.
		List<JView> legacyCsvSeparators = 
			makeSeparatorSelector(separatorsProp, selectedSeparator, views);
						
		// Reads the model at save time, not at build time, so a save writes the data as it is when
		// the user saves.
		Source<SampleDataDefault> sampleDataSource = new Source<SampleDataDefault>() {

			public SampleDataDefault get() {
				return sampleDataModel.value().get();
			}
			
		};
				
		List saveTypes = new LinkedList();
		
		Map savePanels = new HashMap(2);		
			
		// Each format is offered only when its setting allows saving it.
		if (PCR.settings().canSavePSDSampleData()) {
			FileSaver saver = SampleDataDefault.fileSaver();
			saveTypes.add(saver);
			savePanels.put(saver.getFileType(), 
				new DefaultTextOnlyFileTypeSettingsPanel(
					".psd",
					Messages.getString("SampleDataDefaultViewFactory.psd_file_save_description")));
		}
		
		// The CSV savers export the well table component itself, using the calculated separator
		// character.
		if (PCR.settings().canSaveCSVSampleData()) {
			// Only the non-target columns can be saved
			if (PCR.settings().canOnlySaveNonTargetCSVSampleData()) {
				// Restricted CSV export: its transformer returns true for just three quoted column
				// labels (position, note and sample name), so only those columns are kept.
				TableExportSaver saver = 
					new TableExportSaver(
								detectionTable.getComponent(), 
								separatorCharProp, 
								new Transformer<String, Boolean>() {
									
									// Values arrive quoted, which is why the comparisons include
									// the quote characters.
									public Boolean transform(String value) {
										if ("\"Pos.\"".equals(value) ||
												"\"Note\"".equals(value) ||
												"\"Sample [Name]\"".equals(value)) {
											return true;
										}
										return false;
									}
								},
								FileTypes.csv(),
								Sample.exporter(), TAControl.EXPORTER
								);
				
				saveTypes.add(saver);
				savePanels.put(saver.getFileType(), 
						new DefaultFileTypeSettingsPanel(
								".csv", 
								Messages.getString("SampleDataDefaultViewFactory.csv_file_save_description"),
								csvSeparators));
			
			// Otherwise save all columns, and optionally the legacy format
			}else{
				// Full CSV export: the transformer keeps every column.
				TableExportSaver saver = 
					new TableExportSaver(
								detectionTable.getComponent(), 
								separatorCharProp, 
								new Transformer<String, Boolean>() {
									
									public Boolean transform(String value) {
										return true;
									}
								},
								FileTypes.csv(),
								Sample.exporter(), TAControl.EXPORTER
								);
				
				saveTypes.add(saver);
				savePanels.put(saver.getFileType(), 
						new DefaultFileTypeSettingsPanel(
								".csv", 
								Messages.getString("SampleDataDefaultViewFactory.csv_file_save_description"),
								csvSeparators));
				
				// Backwards compatible version, without the control type column:
				if (PCR.settings().canAlsoSaveLegacyCSVSampleData()) {
					// Legacy CSV export keeps every column except the quoted control type column,
					// under its own file type description and its own separator selector.
					TableExportSaver saver3 = 
						new TableExportSaver(
									detectionTable.getComponent(), 
									separatorCharProp, 
									new Transformer<String, Boolean>() {
										
										public Boolean transform(String value) {
											// Everything but one column is kept.
											return !"\"Type [Control]\"".equals(value);
										}
									},
									new FileTypeDefault(FileTypeDefault.ext(
											Messages.getString("SampleDataDefaultViewFactory.csv_backwards_compatible_to_2_2_file_description"), ".csv")),
									Sample.exporter(), TAControl.EXPORTER
									);
					
					saveTypes.add(saver3);
					savePanels.put(saver3.getFileType(), 
							new DefaultFileTypeSettingsPanel(
									".csv", 
									Messages.getString("SampleDataDefaultViewFactory.csv_backwards_compatible_to_2_2_file_save_description"),
									legacyCsvSeparators));
					
				}
			}
		}
		
		if (PCR.settings().canSaveRDMLSampleData()) {
			// RDML saver works from the layout; its settings panel re-checks the model's
			// compatibility each time it is shown.
			RDMLSampleDataSaver saver = new RDMLSampleDataSaver(layoutReference);
			saveTypes.add(saver);
			savePanels.put(saver.getFileType(), 
					makeRDMLSettingsPanel(sampleDataModel));
		}
		
		// Save action offering the enabled savers, taking the data from sampleDataSource.
		SaveAsFromSourceAction saveToDiskAction = 
			SaveAsFromSourceAction.create(
					saveTypes, 
					sampleDataSource, 
					exportDirectory,
					null,
					false,
					savePanels);
		
		// Calculated comment describing what is unassigned
		Prop<String> commentProp = Props.calculatedString("commentString", new Calculation<String>() {
			// Recomputed when either the wells reference or the samples prop changes.
			@Override
			public Set<? extends Changeable> getSources() {
				HashSet<Changeable> hs = new HashSet<Changeable>();
				hs.add(detectionModel);
				hs.add(samplesProp);
				return hs;
			}
	
			@Override
			public String calculate() {
				
				// Counts wells with no sample; a missing reference or list leaves the count at 0.
				int wellsWithoutSamples = 0;
				// Count up wells with no sample
				if (detectionModel != null &&
						detectionModel.value() != null && 
						detectionModel.value().get() != null) {
					for (Well w : detectionModel.value().get()) {
						if (w.sample().get() == null) {
							wellsWithoutSamples++;
						}
					}
				}
				
				// A sample counts as unassigned when no well holds an equal sample; this is a scan
				// of all wells for each sample.
				int samplesWithoutWells = 0;
				
				// Count up samples not assigned to anything
				if (samplesProp != null &&
						samplesProp.get() != null) {
					// With 2 empty wells and 1 unused sample, the result is "2 " plus the plural
					// well text, the mid-sentence text, "1 " and the singular sample text.
					for (Sample s : samplesProp.get()) {
						boolean assigned = false;
						for (Well w : detectionModel.value().get()) {
							if (w.sample().get() != null && w.sample().get().equals(s)) {
								assigned = true;
								break;
							}
						}
						if (!assigned) {
							samplesWithoutWells++;
						}
					}
				}
				
				// Plural wording only above 1, so a count of 1 uses the singular text.
				String part1 = wellsWithoutSamples > 1 ? Messages.getString("SampleDataDefaultViewFactory.wells_have") : Messages.getString("SampleDataDefaultViewFactory.well_has");				
				String part2 = samplesWithoutWells > 1 ? Messages.getString("SampleDataDefaultViewFactory.samples_are") : Messages.getString("SampleDataDefaultViewFactory.sample_is");
				
				// Some combination
				if (samplesWithoutWells > 0 && wellsWithoutSamples > 0) {
					// Three outcomes by which counts are positive; when both are 0 the method
					// returns an empty string, so the label shows nothing.
					return wellsWithoutSamples + " " + part1 + Messages.getString("SampleDataDefaultViewFactory.no_assigned_sample_mid_sentence") + samplesWithoutWells + " " + part2 + Messages.getString("SampleDataDefaultViewFactory.not_assigned_to_any_well");	
				}else if (samplesWithoutWells > 0) {
					return samplesWithoutWells + " " + part2 + Messages.getString("SampleDataDefaultViewFactory.not_assigned_to_any_well");
				}else if (wellsWithoutSamples > 0) {
					return wellsWithoutSamples + " " + part1 + Messages.getString("SampleDataDefaultViewFactory.no_assigned_sample_end_of_sentence");					
				}
				// Nothing to say
				return "";
			}
		});
		
		// Render
		LabelView commentLabelView = new LabelView(commentProp);
		
		views.add(commentLabelView);
		
		// True when at least one well lacks a sample; the HidingView shows the numbering button
		// only then.
		Prop<Boolean> numberButtonVisibleProp = Props.calculatedBoolean("displayNumberSamplesButton", new Calculation<Boolean>() {
			@Override
			public Set<? extends Changeable> getSources() {
				HashSet<Changeable> hs = new HashSet<Changeable>();
				hs.add(detectionModel);
				hs.add(samplesProp);
				return hs;
			}
	
			@Override
			public Boolean calculate() {
				
				// Count up wells not assigned to accept a sample
				int wellsWithoutSamples = 0;
				if (detectionModel != null &&
						detectionModel.value() != null && 
						detectionModel.value().get() != null) {
					
					for (Well w : detectionModel.value().get()) {						
						if (w.sample().get() == null) {
							wellsWithoutSamples++;
						}						
					}
				}							
				
				// Number only relevant if there are unassigned wells
				return wellsWithoutSamples > 0;
			}
		});
		
		// The numbering button is wrapped so its visibility follows the calculated prop.
		HidingView numberButtonView = new HidingView(numberButtonVisibleProp, true, numberWellsButton);
		views.add(numberButtonView);
		
		// Summary label in column 1, numbering button in column 3, the growing column pushes the
		// open and save buttons to columns 9 and 11 on the right.
		FormLayout bottomLeftBorderLayout = 
			new FormLayout("pref,3dlu,pref,fill:10dlu:grow,pref, 3dlu, pref, 3dlu, pref, 3dlu, pref" , "pref");
		
		DefaultFormBuilder bottomLeftBorderBuilder = new DefaultFormBuilder(bottomLeftBorderLayout);
		
		bottomLeftBorderBuilder.add(
			commentLabelView.getComponent(), cc.xy(1, 1));		
		
		bottomLeftBorderBuilder.add(
			numberButtonView.getComponent(), cc.xy(3, 1));		
		
		bottomLeftBorderBuilder.add(
			new JButton(openFromDiskAction), cc.xy(9, 1));
		bottomLeftBorderBuilder.add(
			new JButton(saveToDiskAction), cc.xy(11, 1));		
				
		JComponent bottomLeft = bottomLeftBorderBuilder.getPanel();  
		
		// Make part of the detection table into small stamps as well
		JPanel detectionsStamps = null;
		
		if (bottomLeft != null) {
					
			// Plate stamp drawing the sample colour in each well's centre and one sector per
			// target; it repaints on changes to the sample selection and the target selection.
			SectorStamp<Well> stamp = 
				makeDetailedStamp(targetsProp, sampleListRef, targetIndicesProp);
			
			// The pattern is given the same well selection prop as the well table.
			Pattern<Well> p = 
				new Pattern<Well>(layoutReference, 
						 stamp,
						 detectionModel, 
						 wellIndicesProp);
	
			// Makes tooltips
			p.enableTooltips();
				
			detectionsStamps = new JPanel(new BorderLayout());
			detectionsStamps.add(p.getComponent(), BorderLayout.CENTER);
			
			// TreeMap keeps the extra legend entries sorted by their localized label.
			Map<String, Icon> extraIcons = new TreeMap<String, Icon>();
			extraIcons.put(Messages.getString("SampleDataDefaultViewFactory.positive_target"), new PositiveIcon());
			extraIcons.put(Messages.getString("SampleDataDefaultViewFactory.negative_target"), new NegativeIcon());			
			// The legend is drawn from an example well that recomputes when targets or samples
			// change.
			final JView legend = stamp.makeTargetKey(
					Props.calculated(Well.class, "legend example", new Calculation<Well>() { 
							@Override
							public Set<? extends Changeable> getSources() {
								HashSet<Changeable> hs = new HashSet<Changeable>();
								hs.add(targetsProp);
								hs.add(sampleListRef);
								return hs;
							}
					
							// The example is an empty Well when there are no samples; otherwise it
							// holds the first sample with every target marked unknown, so the
							// legend shows every target sector.
							@Override
							public Well calculate() {
								if (sampleListRef.value() == null) {
									return new Well();
								}
								if (sampleListRef.value().get() == null) {
									return new Well();
								}
								if (sampleListRef.value().get().isEmpty()) {
									return new Well();
								}

								// Index 0 is safe because the three checks above returned for a
								// missing or empty list.
								Sample s = sampleListRef.value().get().get(0);
								
								Map<PCRTarget, TAControl> m = new HashMap<PCRTarget, TAControl>();
								for (PCRTarget t : targetsProp.get()) {
									m.put(t, TargetAssignment.unknown());
								}								
								return new Well(s, m);
							}			
					}), 
					Messages.getString("SampleDataDefaultViewFactory.legend_explanation"),
					Messages.getString("SampleDataDefaultViewFactory.sectors_are_targets"),
					Messages.getString("SampleDataDefaultViewFactory.center_indicates_sample"),
					extraIcons);
					
			views.add(legend);
			
			detectionsStamps.add(legend.getComponent(), BorderLayout.EAST);
							
			// Make ones for selecting
			ListPropDefault<PCRTarget> selectedTargetsProp = 
				ListPropDefault.calculated(PCRTarget.class, "selectedTargets", 
					MultiSelectionCalculation.create(targetsProp, targetIndicesProp));
			
			new Pattern<Well>(layoutReference, 
							 new WellTargetStamp(selectedTargetsProp),
							 detectionModel, 
							 wellIndicesProp).enableTooltips();

		}
		
		// We always have the wells table:
		List<CardComponent> cardComponents = new ArrayList<CardComponent>();	
		
		// The table card holds the scrollable well table with the summary and file buttons below;
		// the plate card is added only alongside it.
		JPanel tableAndControls = new JPanel(new BorderLayout());
		
		tableAndControls.add(detectionsScroll, BorderLayout.CENTER);
		if (bottomLeft != null) {
			tableAndControls.add(bottomLeft, BorderLayout.SOUTH);
		}
		
		// The table card is added first, ahead of the plate card.
		cardComponents.add(new CardComponent(tableAndControls, Messages.getString("SampleDataDefaultViewFactory.wells_as_table")));	
		
		if (bottomLeft != null) {
			cardComponents.add(new CardComponent(detectionsStamps, Messages.getString("SampleDataDefaultViewFactory.samples_as_plate")));
		}
		
		// The card component lets the user switch between the table and plate cards.
		CardsBuilderComponent cardsComponent = CardsBuilder.build(cardComponents);
		
		ViewUtils.outerise(cardsComponent);
	
		//
		// First pane
		//				
		JComponent cp = buildPanes(samplesPane, targetsPane, PCR.splitPanesEnabled(), 0.5, 
								   cardsComponent, 0.45, buttonsPanel, buttonsPanel2, views);
				
		// Built last because buildPanes and the selector helpers add more views to the list; the
		// composite view covers every view collected so far.
		CompositeView ret = new CompositeView(views, cp, false);
		return ret;
	}
	
	/**
	 * Settings panel for RDML saving that lists compatibility problems of the current model; the
	 * check runs again on each init call.
	 */
	private static FileTypeSettingsPanel makeRDMLSettingsPanel(final Reference<? extends SampleDataDefault> model) {
		
		return new FileTypeSettingsPanel() {
						
			// GridLayout with a row count below 1 derives the rows from the number of components,
			// giving a single column of labels.
			JPanel rdmlPanel = new JPanel(new GridLayout(-1, 1));
						
			public void setJFileChooser(JFileChooser chooser) {
				// No preference
			}
			
			private JLabel makeLabel(String text) {
				// HTML paragraph with a fixed width so long messages wrap inside the panel.
				JLabel label = new JLabel("<html><p style=\"width:140px\">" + text + "</p></html>");
				label.setHorizontalAlignment(SwingConstants.CENTER);
				return label;
			}
			
			// Shows the success label only when there are no problems. If any problem is an error,
			// only the first error is shown and the method returns; otherwise every problem
			// description is listed.
			@Override
			public void init() {
				List<Problem> problems = RDMLSampleDataSaver.assesRDMLCompatibility(model.value().get());
				
				// Removing old labels first stops repeated init calls from stacking messages.
				rdmlPanel.removeAll();
				if (problems.isEmpty()) {
					rdmlPanel.add(makeLabel(Messages.getString("SampleDataDefaultViewFactory.sample_data_can_be_exported_to_RDML")));
				}
				
				// Sort out informations from errors first
				for (Problem problem : problems) {
					// Errors are searched before anything else is listed, so an error is never
					// mixed with lesser messages.
					if (Problem.ProblemSeverity.ERROR.equals(problem.severity().get())) {
						rdmlPanel.add(makeLabel(Messages.getString("SampleDataDefaultViewFactory.RDML_export_not_possible") + problem.description().get()));
						return;
					}
				}		
				// Reached only when no error was found.
				for (Problem problem : problems) {
					rdmlPanel.add(makeLabel(problem.description().get()));
				}
			}			
				
			// Each call wraps the same panel in a new scroll pane.
			public JComponent getFileTypeSettingsPanel() {				
				return new JScrollPane(rdmlPanel);
			}
	
			public String getFileTypeSettingsPanelTitle() {
				return ".rdml";
			}
	
		};		
	}
	
	/**
	 * Builds a labelled separator combo bound to the shared separator props and returns it as a
	 * one-element list, the form the file type settings panels take. It also adds the composite
	 * view to the caller's list, so the caller must still build its final composite view
	 * afterwards.
	 */
	public static List<JView> makeSeparatorSelector(
			final Prop<CList<String>> separatorsProp, 
			final Prop<String> selectedSeparator,
			List<View> views) {
		
		ListComboView csvSeparatorsView = 
			ListComboView.create(String.class, separatorsProp, selectedSeparator);

		JPanel csvSeparatorsPanel = new JPanel();
		csvSeparatorsPanel.add(new JLabel(Messages.getString("SampleDataDefaultViewFactory.separator")));
		csvSeparatorsPanel.add(csvSeparatorsView.getComponent());

		List<View> cvsSepviewList = new LinkedList<View>();
		cvsSepviewList.add(csvSeparatorsView);

		CompositeView csvSeparatorsCompositeView =
			new CompositeView(cvsSepviewList, csvSeparatorsPanel,
							  false);
		
		// The view is registered with the caller's views list as well as returned.
		views.add(csvSeparatorsCompositeView);
		
		// A fresh list per call, since each settings panel needs its own selector component.
		List<JView> csvSeparators = new LinkedList<JView>();
		csvSeparators.add(csvSeparatorsCompositeView);					
		
		return csvSeparators;
	}
	
	/**
	 * Makes the target view copy paste capable
	 * @param detectionTable table of targets
	 * @param targetsProp targets that pasted lines are added to
	 * @param scrollPane scroll pane holding the table
	 * @param dyesProp dyes available to pasted targets
	 */
	private static void makeCopyPasteForTargetView(
			final MultiSelectionListTableView detectionTable, 
			final Prop<CList<PCRTarget>> targetsProp,
			final JScrollPane scrollPane,
			final Prop<CList<Dye>> dyesProp) {
		
		// Copy
		final JTable table = detectionTable.getComponent();
		
		// Copy and paste keys use the platform's shortcut modifier.
		KeyStroke copy = KeyStroke.getKeyStroke(KeyEvent.VK_C, Views.osSpecificMask(), false);
		KeyStroke paste = KeyStroke.getKeyStroke(KeyEvent.VK_V, Views.osSpecificMask(), false);
		
		// Identify the copy-paste comand
		ActionListener copyPasteListener = new ActionListener() {
			// Copies the selected target rows as tab-separated text: columns separated by tabs,
			// rows by newlines, with no trailing newline after the last row.
			public void actionPerformed(ActionEvent e) {
				if (e.getActionCommand().equals("Copy")) {
					int rowCount = table.getSelectedRowCount();
					int[] selectedRows = table.getSelectedRows();
	
					if (rowCount > 0) {
						StringBuffer stringBuffer = new StringBuffer();
	
						// For each row
						int n = 0;
						for (int row : selectedRows) {
							for (int c = 0; c < table.getColumnCount(); c++) {
								Object v = table.getValueAt(row, c);
	
								// Successively represent value 
								// Convert into a format that will work when pasted
								if (v == null) {
									// Null cells become a quoted space, so the column count stays
									// the same.
									stringBuffer.append("\" \"");
								} else if (v instanceof String) {
									stringBuffer.append("\""
													+ ((String) v).replaceAll("\"","\"\"")
													+ "\"");
								}else if (v instanceof Color) {
									// Colours are written as a decimal RGB value without alpha,
									// for example pure red becomes 16711680, which the paste
									// branch reads back through its decimal fallback.
									stringBuffer.append(((Color)v).getRGB() & 0xFFFFFF);
								} else if (v instanceof Boolean) {
									stringBuffer.append(((Boolean)v).toString());
								} else if (v instanceof Dye) {
									// Dyes are written by name, the same name paste searches for
									// in the dye list.
									stringBuffer.append((String)((Dye) v).name().get());
								}
								
								// If there's a column more to go, add a tab
								if (c < table.getColumnCount() - 1) {
									stringBuffer.append("\t");
								// If not, but there's more than one row to go,
								// add a new line for it!
								} else if (n < rowCount - 1) {
									// n counts emitted rows; comparing it to rowCount leaves out
									// the newline after the last row.
									stringBuffer.append("\n");
								}
							}
							n++;
						}
						// Transfer to clipboard
						StringSelection stringSelection = new StringSelection(stringBuffer.toString());
						// The selection is both the content and its own clipboard owner.
						Toolkit.getDefaultToolkit().getSystemClipboard().setContents(stringSelection, stringSelection);
					}
				} else if (e.getActionCommand().equals("Paste")) {
					try {
						
						// Paste treats each clipboard line as one target, tab separated.
						// StringTokenizer skips empty lines, and carriage returns are stripped
						// from each line before it is split.
						String data = (String) 
							Toolkit.getDefaultToolkit().getSystemClipboard().getContents(this).getTransferData(DataFlavor.stringFlavor);

						System.out.println("Trying to paste " + data);
						
						// We just assume tabs are separators
						
						
						// Paste into targets...
						
						StringTokenizer lineTokens = new StringTokenizer(data, "\n");
						
						// From each line...
						while(lineTokens.hasMoreTokens()) {
							// Each line is parsed in its own try block, so an error dialog for one
							// line does not undo targets already added from earlier lines.
							String thisLine = lineTokens.nextToken();
							
							try{
								// Tidy any return lines
								thisLine = thisLine.replaceAll("\r", "");
								
								// Tokenise a single line
								List<String> tokens = SampleReader.readCSVline(thisLine, '\t');
								
								// The column count picks the format: 1 is name; 2 is name and dye;
								// 3 is colour, name and dye; 4 adds a reference flag.
								if (tokens.size() == 1) {
									PCRTarget t = new PCRTarget();
									t.name().set(tokens.get(0));
									
									// Set colour
									t.color().set(GraphPainterUtils.defaultColor(targetsProp.get().size()));
										
									// The default colour uses the list size before the add,
									// matching the colour a new target from the button would get.
									targetsProp.get().add(t);
									
								}else if(tokens.size() == 2) {
									// One token is for the name, one for the dye.
									PCRTarget t = new PCRTarget();
									t.name().set(tokens.get(0));
									
									// Set colour
									t.color().set(GraphPainterUtils.defaultColor(targetsProp.get().size()));
																			
									// Dye lookup is an exact name comparison against the available
									// dyes; the first match wins.
									boolean bingo = false;
									
									// Search dyes for matching name
									for (Dye d : dyesProp.get()) {
										if (tokens.get(1).equals(d.name().get())) {
											// Success!
											bingo = true;
											t.dye().set(d);
											break;
										}
									}
									// An unknown dye name shows an error for that line only.
									if (!bingo) {
										JOptionPane.showMessageDialog(null, 
												Messages.getString("SampleDataDefaultViewFactory.on_paste_dye_not_found_message1") +
												tokens.get(1) + 
												Messages.getString("SampleDataDefaultViewFactory.on_paste_dye_not_found_message2") +
												thisLine,
												Messages.getString("SampleDataDefaultViewFactory.on_paste_dye_not_found_title"),
												JOptionPane.ERROR_MESSAGE);						
										// Skips the line and continues with the next one, unlike
										// parse errors, which stop the paste.
										continue;
									}else{									
										targetsProp.get().add(t);
									}
								}else if(tokens.size() == 3) {
									
									// Three tokens is for the color, the name and 
									// the dye.
									// The color may be #RRGGBB, 0xRRGGBB or
									// a decimal RGB integer (as copied).
									
									PCRTarget t = new PCRTarget();
									// With three columns the name is the second token, because the
									// first is the colour.
									t.name().set(tokens.get(1));
									
									// Set colour
									t.color().set(GraphPainterUtils.defaultColor(targetsProp.get().size()));
																			
									boolean bingo = false;
									
									// Search dyes for matching name
									for (Dye d : dyesProp.get()) {
										if (tokens.get(2).equals(d.name().get())) {
											// Success!
											bingo = true;
											t.dye().set(d);
											break;
										}
									}
									if (!bingo) {
										JOptionPane.showMessageDialog(null, 
												Messages.getString("SampleDataDefaultViewFactory.on_paste_dye_not_found_message1") +
												tokens.get(2) + 
												Messages.getString("SampleDataDefaultViewFactory.on_paste_dye_not_found_message2")+
												thisLine,
												Messages.getString("SampleDataDefaultViewFactory.on_paste_dye_not_found_title"),
												JOptionPane.ERROR_MESSAGE);						
										continue;
									}else{									
										// Colour accepted as #RRGGBB or 0xRRGGBB in hex, or as a
										// decimal integer as written by copy; a bad number throws
										// and lands in the explanation dialog.
										if (tokens.get(0).startsWith("#")) {
											t.color().set(new Color(Integer.parseInt(tokens.get(0).substring(1), 16)));
										}else if(tokens.get(0).startsWith("0x")) {
											t.color().set(new Color(Integer.parseInt(tokens.get(0).substring(2), 16)));
										}else{
											// The decimal form is what the copy branch produces,
											// so copied rows can be pasted back.
											t.color().set(new Color(Integer.parseInt(tokens.get(0))));
										}
										targetsProp.get().add(t);
									}
								}else if(tokens.size() == 4) {									
									// Four tokens is for the color, the name, the dye and
									// the reference flag.
									// The color may be #RRGGBB, 0xRRGGBB or
									// a decimal RGB integer (as copied).
									PCRTarget t = new PCRTarget();
									// Same layout as three columns, with the fourth token read as
									// the reference flag.
									t.name().set(tokens.get(1));
									
									// Set colour
									t.color().set(GraphPainterUtils.defaultColor(targetsProp.get().size()));
																			
									boolean bingo = false;
									
									// Search dyes for matching name
									for (Dye d : dyesProp.get()) {
										if (tokens.get(2).equals(d.name().get())) {
											// Success!
											bingo = true;
											t.dye().set(d);
											break;
										}
									}
									if (!bingo) {
										JOptionPane.showMessageDialog(null, 
												Messages.getString("SampleDataDefaultViewFactory.on_paste_dye_not_found_message1") +
												tokens.get(2) + 
												Messages.getString("SampleDataDefaultViewFactory.on_paste_dye_not_found_message2") +
												thisLine,
												Messages.getString("SampleDataDefaultViewFactory.on_paste_dye_not_found_title"),
												JOptionPane.ERROR_MESSAGE);						
										continue;
									}else{									
										if (tokens.get(0).startsWith("#")) {
											t.color().set(new Color(Integer.parseInt(tokens.get(0).substring(1), 16)));
										}else if(tokens.get(0).startsWith("0x")) {
											t.color().set(new Color(Integer.parseInt(tokens.get(0).substring(2), 16)));
										}else{
											t.color().set(new Color(Integer.parseInt(tokens.get(0))));
										}
										// Only "true", ignoring case and surrounding spaces, sets
										// the flag; any other text sets it to false.
										t.reference().set("true".equalsIgnoreCase(tokens.get(3).trim()));
										targetsProp.get().add(t);
									}
								}else{
									// Any other column count becomes an exception caught just
									// below, so the user sees the format explanation with the
									// offending line.
									throw new ArrayIndexOutOfBoundsException("Number of columns in pasted data not 1, 2, 3 or 4");
								}
								
							}catch(Exception e2) {
								// Shows the accepted formats, the failing line and the exception
								// message.
								JOptionPane.showMessageDialog(null, 
										Messages.getString("SampleDataDefaultViewFactory.target_table_paste_explanation1") +
										Messages.getString("SampleDataDefaultViewFactory.target_table_paste_explanation2") +
										Messages.getString("SampleDataDefaultViewFactory.target_table_paste_explanation3") +
										Messages.getString("SampleDataDefaultViewFactory.target_table_paste_explanation4") +
										Messages.getString("SampleDataDefaultViewFactory.target_table_paste_explanation5") +
										Messages.getString("SampleDataDefaultViewFactory.target_table_paste_explanation6") +
										Messages.getString("SampleDataDefaultViewFactory.target_table_paste_explanation7") +
										Messages.getString("SampleDataDefaultViewFactory.target_table_paste_explanation8") +
										thisLine +
										Messages.getString("SampleDataDefaultViewFactory.target_table_paste_explanation9") + 
										e2.getMessage() +
										Messages.getString("SampleDataDefaultViewFactory.target_table_paste_explanation10"),
										Messages.getString("SampleDataDefaultViewFactory.target_paste_error_title"),
										JOptionPane.ERROR_MESSAGE);							
								e2.printStackTrace();
								// Returning stops processing of the remaining lines, while earlier
								// lines stay added.
								return;
							}
						}
					}catch(Exception e2) {
						// Failures outside line parsing, such as clipboard content that is not
						// text, are only printed.
						e2.printStackTrace();
						return;
					}
				}
			}			
		};
		
		// Both keystrokes go to one listener, which tells them apart by action command; they act
		// only while the table has focus.
		table.registerKeyboardAction(copyPasteListener, "Copy", copy, JComponent.WHEN_FOCUSED);
		table.registerKeyboardAction(copyPasteListener, "Paste", paste, JComponent.WHEN_FOCUSED);

		// The table fills the viewport height even with few rows.
		table.setFillsViewportHeight(true);
	}

	/**
	 * Accepts only hex colours with a # or 0x prefix, after trimming; "#ff8800" passes, while
	 * "16711680", "#" and "#gg" do not. Sample paste uses this check, so decimal colours are not
	 * recognised there.
	 */
	private static boolean interpretableAsColor(String col) {
		String testStr = col.trim();
		
		try{
			if (testStr.startsWith("#")) {
				// parseUnsignedInt also accepts eight hex digits, so values with an alpha byte
				// pass.
				Integer.parseUnsignedInt(testStr.substring(1),16);
				return true;
			}
			if(testStr.startsWith("0x")) {
				Integer.parseUnsignedInt(testStr.substring(2),16);
				return true;
			}			
			
		}catch(NumberFormatException ex) {
			return false;
		}
		return false;
	}
	
	/**
	 * Same prefixes as interpretableAsColor; the Color(int) constructor ignores the top byte, so
	 * "#80ff0000" yields opaque red. Anything unparseable becomes black.
	 */
	private static Color interpretAsColor(String col) {
		String testStr = col.trim();
		
		try{
			if (testStr.startsWith("#")) {
				// Hex digits after the # parsed as an unsigned value.
				return new Color(Integer.parseUnsignedInt(testStr.substring(1),16));
			}
			if(testStr.startsWith("0x")) {
				return new Color(Integer.parseUnsignedInt(testStr.substring(2),16));
			}			
			
		}catch(NumberFormatException ex) {}
		
		// Oh well, make it black
		return Color.black;
	}
	
	/**
	 * A usable sample name is a single line that is not blank after trimming.
	 */
	private static boolean interpretableAsSampleName(String theStr) {
		return (theStr.indexOf('\n') < 0) &&
			   (theStr.indexOf('\r') < 0) &&			   
			    !theStr.trim().isEmpty();
	}
	
	/**
	 * Same rule as sample names: no line breaks and not blank.
	 */
	private static boolean interpretableAsTargetName(String theStr) {
		return (theStr.indexOf('\n') < 0) &&
			   (theStr.indexOf('\r') < 0) &&			   
			    !theStr.trim().isEmpty();
	}
	
	/**
	 * True when the trimmed text exactly matches (case-sensitive) the name of one of the layout's
	 * first nwells positions; a linear scan over all positions.
	 */
	private static boolean interpretableAsWellName(String theStr, 
			Reference<Layout> layoutReference,
			int nwells) {

		theStr = theStr.trim();

		// Check against all positions allowed in layout
		Layout layout = layoutReference.value().get();
		
		for (int i = 0; i < nwells; i++) {
			// Positions are asked for with the well count, so names depend on how the layout
			// places nwells wells.
			Position p = layout.position(i, nwells);
			if (p.name().equals(theStr)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Same scan as interpretableAsWellName, returning the first matching index, or -1 when nothing
	 * matches.
	 */
	private static int interpretAsWellName(String theStr, 
			Reference<Layout> layoutReference,
			int nwells) {

		theStr = theStr.trim();

		// Check against all positions allowed in layout
		Layout layout = layoutReference.value().get();
		
		for (int i = 0; i < nwells; i++) {
			Position p = layout.position(i, nwells);
			if (p.name().equals(theStr)) {
				// Found
				return i;
			}
		}
		// No position matched.
		return -1;
	}

	
	/**
	 * True only when every token is a well name. Text with no tokens at all (empty or only
	 * delimiters) also yields true, since result starts as true.
	 */
	private static boolean interpretableAsWellNameList(String theStr, 
			Reference<Layout> layoutReference,
			int nwells, String tokenDelims) {

		// Starts true so the and-accumulation below requires every token to match.
		boolean result = true;
		
		StringTokenizer st = new StringTokenizer(theStr, tokenDelims);
		while(st.hasMoreTokens()) {
			String s = st.nextToken();
			result &= interpretableAsWellName(s, layoutReference, nwells);
		}
		return result;
	}
	
	/**
	 * Converts each token to its well index in order; tokens that are not well names give -1, so
	 * callers check interpretableAsWellNameList first.
	 */
	private static List<Integer> interpretAsWellNameList(String theStr, 
			Reference<Layout> layoutReference,
			int nwells, String tokenDelims) {

		List<Integer> result = new LinkedList<Integer>();
		
		StringTokenizer st = new StringTokenizer(theStr, tokenDelims);
		while(st.hasMoreTokens()) {
			String s = st.nextToken();
			// Duplicates are kept here; the sample paste collects indices into a set.
			result.add(interpretAsWellName(s, layoutReference, nwells));
		}
		return result;
	}
	
	/**
	 * Hooks copy and paste into the sample table; pasted lines may create samples and set them on
	 * wells named in the line.
	 */
	private static void makeCopyPasteForSampleView(
			final MultiSelectionListTableView sampleTable, 
			final MultiSelectionReference<Sample> sampleListRef,
			final JScrollPane js,
			final Reference<Layout> layoutReference,
			final Prop<Integer> nWells,
			final Reference<CList<Well>> detectionModel) {
		
		// Copy
		final JTable table = sampleTable.getComponent();
		
		KeyStroke copy = KeyStroke.getKeyStroke(KeyEvent.VK_C, Views.osSpecificMask(), false);
		KeyStroke paste = KeyStroke.getKeyStroke(KeyEvent.VK_V, Views.osSpecificMask(), false);
		
		// Identify the copy-paste comand
		ActionListener copyPasteListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Copy mirrors the target copy, but writes colours as # plus hex and leaves cells
				// of any other type empty.
				if (e.getActionCommand().equals("Copy")) {
					int rowCount = table.getSelectedRowCount();
					int[] selectedRows = table.getSelectedRows();
	
					if (rowCount > 0) {
						StringBuffer stringBuffer = new StringBuffer();
	
						// For each row
						int n = 0;
						for (int row : selectedRows) {
							for (int c = 0; c < table.getColumnCount(); c++) {
								Object v = table.getValueAt(row, c);
	
								// Successively represent value 
								// Convert into a format that will work when pasted
								if (v == null) {
									// Null cells become a quoted space so column positions are
									// kept.
									stringBuffer.append("\" \"");
								} else if (v instanceof String) {
									stringBuffer.append("\""
													+ ((String) v).replaceAll("\"","\"\"")
													+ "\"");
								}else if (v instanceof Color) {
									// toHexString drops leading zeros: blue becomes "#ff", which
									// interpretAsColor reads back as 255, that is blue again.
									stringBuffer.append("#" + Integer.toHexString(((Color)v).getRGB() & 0xFFFFFF));
								}
								
								// If there's a column more to go, add a tab
								if (c < table.getColumnCount() - 1) {
									stringBuffer.append("\t");
								// If not, but there's more than one row to go,
								// add a new line for it!
								} else if (n < rowCount - 1) {
									stringBuffer.append("\n");
								}
							}
							n++;
						}
						// Transfer to clipboard
						StringSelection stringSelection = new StringSelection(stringBuffer.toString());
						Toolkit.getDefaultToolkit().getSystemClipboard().setContents(stringSelection, stringSelection);
					}
				} else if (e.getActionCommand().equals("Paste")) {
					try {
						
						// The whole clipboard is parsed as tab-separated CSV up front; a parse
						// failure shows the message and pastes nothing.
						String data = (String) 
							Toolkit.getDefaultToolkit().getSystemClipboard().getContents(this).getTransferData(DataFlavor.stringFlavor);

						Exception pastingException = null;
						
						// See if this parses correctly as CSV with our readCSVline functions
						List<List<String>> tokenLines;
						try{
							// Returns one token list per line.
							tokenLines = SampleReader.parseCSV(data, '\t');
						}catch(IllegalArgumentException e2) {
							JOptionPane.showMessageDialog(null, 
								Messages.getString("SampleDataDefaultViewFactory.table_exports_csv_tab_separators") +
								e2.getMessage(),
								Messages.getString("SampleDataDefaultViewFactory.sample_from_clipboard"),
								JOptionPane.ERROR_MESSAGE);
							return;
						}
						
						// Paste into samples...
						for (List<String> tokens : tokenLines) {
							try{
								
								// Single token paste:
								if (tokens.size() == 1) {
								
									// A line with one token becomes a sample with that exact text
									// as name; no trimming or name check is applied to it.
									Sample s = new Sample();
									s.name().set(tokens.get(0));
									
									// Set colour
									s.color().set(GraphPainterUtils.defaultColor(sampleListRef.value().get().size()));
										
									sampleListRef.value().get().add(s);	
									
								// Can have all sorts of options
								}else{									
									// Search for:
									List<String> unusedTokens = new LinkedList<String>(tokens);
									
									// For lines with several tokens the name is guessed. Each
									// token that can be a name is scored by how many readings fit
									// it (name, colour, well, well list); the lowest score wins
									// and ties go to the shorter token.
									String name = null;
									
									// Search for a name
									// But not one that also seems to be a colour (or something!)
									// OR at least we choose the very smallest that can be a name
									
									int leastAdditionalMatchingCriteria = Integer.MAX_VALUE;
									
									// Example: with A1 a position name, tokens A1, Liver and
									// #ff0000 score 3, 1 and 2, so Liver becomes the name.
									for (String t : unusedTokens) {
										int additionalMatchingCriteria = 0;
																
										// Would this be a usable name?
										boolean usableName = interpretableAsSampleName(t);
										if (usableName) {
											additionalMatchingCriteria++;
										}
										
										boolean usableColor = interpretableAsColor(t);
										if (usableColor) {
											additionalMatchingCriteria++;
										}
										
										boolean usableWellName = interpretableAsWellName(t, layoutReference, nWells.get());
										if (usableWellName) {
											additionalMatchingCriteria++;
										}

										boolean usableWellNameList = interpretableAsWellNameList(t, layoutReference, nWells.get(), "; ,.|\t");
										if (usableWellNameList) {
											additionalMatchingCriteria++;
										}
										
										// Not something that can be used as a name
										if (!usableName) {
											// Tokens that cannot be names are never candidates,
											// but they stay in unusedTokens for the second pass.
											continue;
										}
										
										// Okay, could be a name
										if (additionalMatchingCriteria < leastAdditionalMatchingCriteria) {
											// A strictly lower score replaces the current
											// candidate; on an equal score the shorter token wins,
											// and on equal length the earlier token stays.
											name = t;
											leastAdditionalMatchingCriteria = additionalMatchingCriteria;
										}else if (additionalMatchingCriteria == leastAdditionalMatchingCriteria) {
											// name is non-null here because an equal score can
											// only occur after a first candidate was stored.
											if (t.length() < name.length()) {
												// Prefer the shortest candidate
												name = t; 
											}
										}
									}
									// Every token was blank or multi-line, so the line cannot make
									// a sample.
									if (name == null) {
										throw new Exception(Messages.getString("SampleDataDefaultViewFactory.no_valid_sample_name"));
									}
									
									// Remove that from tokens
									unusedTokens.remove(name);
									
									// Removal above takes out the first equal token only, so a
									// duplicate of the name text stays and is read again below.
									Sample s = new Sample();
									
									// Set name and lose any external white space
									s.name().set(name.trim());
									
									// Remaining tokens are a colour, wells or a note
									
									boolean noteSet = false;
									// At most one colour and one note are allowed per line; a
									// second of either aborts the line with an exception.
									boolean colorSet = false;
									// Sorted set, so a well named twice is assigned once.
									Set<Integer> wells = new TreeSet<Integer>();
									
									// Remaining tokens are tried in order as colour, single well,
									// well list, then note. Empty or delimiter-only tokens pass as
									// an empty well list and add nothing.
									for (String t : unusedTokens) {
										
										if (interpretableAsColor(t)) {
											
											// A second colour token is an error rather than
											// overwriting the first.
											if (colorSet) {
												throw new Exception(Messages.getString("SampleDataDefaultViewFactory.two_elements_in_line_are_colors"));
											}
											colorSet = true;
																					
											s.color().set(interpretAsColor(t));
										
										}else if (interpretableAsWellName(t, layoutReference, nWells.get())) {
											
											wells.add(interpretAsWellName(t, layoutReference, nWells.get()));
																						
										}else if (interpretableAsWellNameList(t, layoutReference, nWells.get(), "; ,.|\t")) {
											
											// Indices are valid here because the list check above
											// required every token to be a well name.
											wells.addAll(interpretAsWellNameList(t, layoutReference, nWells.get(), "; ,.|\t"));
											
										}else{
											// Only one free-text token may become the note.
											if (noteSet) {
												throw new Exception(Messages.getString("SampleDataDefaultViewFactory.two_elements_in_line_are_notes"));
											}
											
											noteSet = true;
											s.note().set(t);
										}
									}
									
									// The sample is added to the list before the wells are pointed
									// at it.
									sampleListRef.value().get().add(s);
									
									for (int wellIndex : wells) {
										// Indices come from layout positions below the well count,
										// so they index into the live wells list.
										detectionModel.value().get().get(wellIndex).sample().set(s);
									}
								}
													
							}catch(Exception e2) {
								// Builds " | a | b | " from the line's tokens, with newlines shown
								// as <br>, to display in the error dialog.
								String passedString = " | ";
								for (String t : tokens) {
									passedString += t.replaceAll("\n", "<br>") + " | ";
								}
								
								JOptionPane.showMessageDialog(null, 
										Messages.getString("SampleDataDefaultViewFactory.sample_table_paste_explanation1") +
										Messages.getString("SampleDataDefaultViewFactory.sample_table_paste_explanation2") +
										Messages.getString("SampleDataDefaultViewFactory.sample_table_paste_explanation3") +
										Messages.getString("SampleDataDefaultViewFactory.sample_table_paste_explanation4") +
										Messages.getString("SampleDataDefaultViewFactory.sample_table_paste_explanation5") +
										passedString + 
										Messages.getString("SampleDataDefaultViewFactory.sample_table_paste_explanation6") + 
										e2.getMessage() + 
										Messages.getString("SampleDataDefaultViewFactory.sample_table_paste_explanation7"),
										Messages.getString("SampleDataDefaultViewFactory.sample_table_paste_error_title"),
										JOptionPane.ERROR_MESSAGE);							
								e2.printStackTrace();
								// Stops at the failing line; samples and well assignments from
								// earlier lines remain.
								return;
							}
						}							
					}catch(Exception e2) {
						e2.printStackTrace();
						return;
					}
				}
			}			
		};
		
		table.registerKeyboardAction(copyPasteListener, "Copy", copy, JComponent.WHEN_FOCUSED);
		table.registerKeyboardAction(copyPasteListener, "Paste", paste, JComponent.WHEN_FOCUSED);

		table.setFillsViewportHeight(true);
	}
	
	/**
	 * Builds a horizontal split of the two top panes inside a vertical split with the table below.
	 * The two button panels sit on the vertical divider, centred under the left and right panes,
	 * and are hidden when their pane is collapsed.
	 */
	private static JComponent buildPanes(
		JComponent leftComp, JComponent rightComp, boolean touch, double ratio,
		JComponent tableComp, double ratioV, JComponent buttonsComp, JComponent buttons2Comp,
		List<View> views) {
		
		final JSplitPane hsplit = 
			new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftComp, rightComp);
		// touch enables both the one-touch arrows and dragging of the dividers.
		hsplit.setOneTouchExpandable(touch);
		hsplit.setResizeWeight(ratio);
		
		// setDividerLocation with a proportion works from the pane's current size, so it is
		// deferred to run after pending layout events.
		final double latePosition = ratio;
		SwingUtilities.invokeLater(new Runnable() {			 
			public void run()  {
				hsplit.setDividerLocation(latePosition);
			}});			
		// A disabled split pane cannot be dragged, so with touch false the split stays where it is
		// placed.
		hsplit.setEnabled(touch);
		hsplit.setDividerSize(20);
		
		ViewUtils.outerise(hsplit);
		
		// Minimum sizes limit how far each divider can move.
		hsplit.setMinimumSize(new Dimension(300, 200));		
		tableComp.setMinimumSize(new Dimension(300, 290));		
		
		// Top row (samples and targets) above, card panel below.
		JSplitPane vSplitter = new JSplitPane(JSplitPane.VERTICAL_SPLIT, hsplit, tableComp);
		vSplitter.setOneTouchExpandable(touch);
		vSplitter.setResizeWeight(ratioV);
		
		// Same deferral as the horizontal split, with the vertical proportion.
		final double latePositionV = ratioV;
		SwingUtilities.invokeLater(new Runnable() {			
			public void run() {
				vSplitter.setDividerLocation(latePositionV);
			}});			
		vSplitter.setDividerSize(20);
		vSplitter.setEnabled(touch);	
		
		ViewUtils.outerise(vSplitter);
				
		// The UI object named vSplitterUI is installed on the horizontal split; hSplitterUI, which
		// carries the button panels, goes on the vertical split below.
		final ModifiedBasicSplitPaneUI vSplitterUI = new ModifiedBasicSplitPaneUI();
		vSplitterUI.addDefaultDragComponent();
		// Installed after the divider settings above.
		hsplit.setUI(vSplitterUI);
		
		// Make the top panes wide enough for the buttons in the divider
		leftComp.setMinimumSize(new Dimension(Math.max(
						leftComp.getMinimumSize().width,
						buttonsComp.getMinimumSize().width + 40), 
						leftComp.getMinimumSize().height
				));
		
		// Each top pane is made at least 40 pixels wider than its button panel: a 260-pixel panel
		// gives a minimum width of 300 unless the pane already needs more.
		rightComp.setMinimumSize(new Dimension(Math.max(
				rightComp.getMinimumSize().width,
				buttons2Comp.getMinimumSize().width + 40), 
				rightComp.getMinimumSize().height
		));
		
		// These props record whether the left and right button panels should be shown; the divider
		// listener keeps them in step with the divider positions.
		final Prop<Boolean> leftVisibleProp = 
			Props.editable("topLeftVisible", true);
		
		final Prop<Boolean> rightVisibleProp = 
			Props.editable("topRightVisible", true);
		
		// This UI hosts the two button panels and the central drag handle on the vertical split's
		// divider.
		final ModifiedBasicSplitPaneUI hSplitterUI = new ModifiedBasicSplitPaneUI();
		
		// No drag cursor
		buttonsComp.setCursor(Cursor.getDefaultCursor());
				
		// Hide dragger if it will block (or has been used to block) a divider!
		HidingView leftButtonHidingView = new HidingView(leftVisibleProp, true, buttonsComp);
				
		// The hiding view joins the views list so it becomes part of the returned composite view.
		views.add(leftButtonHidingView);	
		
		// The locator places the left buttons each time the divider lays out its components.
		hSplitterUI.addComponentToDivider(leftButtonHidingView.getComponent(), 
				new ComponentLocator() {

					@Override
					public void locateComponent(JComponent comp, Rectangle dims) {
						
						// Get minimum dimensions, we allow no more
						int xPrefSize = comp.getMinimumSize().width;
						int yPrefSize = comp.getMinimumSize().height;
						
						// Centred under the left pane: with the divider at 400 and a 200-pixel
						// panel, x is 200 - 100 = 100; y centres the panel in the divider's
						// height.
						if (leftVisibleProp.get()) {
							comp.setBounds(hsplit.getDividerLocation()/2 - xPrefSize / 2, 
									dims.height / 2 - yPrefSize / 2, 
									xPrefSize, 
									yPrefSize);
						// The divider is hiding us
						}else{
							// Zero size at the divider's left edge while the left pane is
							// collapsed.
							comp.setBounds(
									dims.x,										 
									dims.height / 2 - yPrefSize / 2, 
									0, 
									0);
						}
						
					}	
		});
		
		// No drag cursor
		buttons2Comp.setCursor(Cursor.getDefaultCursor());
		// Hide dragger if it will block (or has been used to block) a divider!
		HidingView rightButtonHidingView = new HidingView(rightVisibleProp, true, buttons2Comp);
		
		views.add(rightButtonHidingView);	
		
		// The locator places the right buttons each time the divider lays out its components.
		hSplitterUI.addComponentToDivider(rightButtonHidingView.getComponent(), 
				new ComponentLocator() {

					@Override
					public void locateComponent(JComponent comp, Rectangle dims) {
						
						// Get minimum dimensions, we allow no more
						int xPrefSize = comp.getMinimumSize().width;
						int yPrefSize = comp.getMinimumSize().height;
						
						if (rightVisibleProp.get()) {
							// Centred under the right pane: width 1000, divider at 400 and divider
							// size 20 leave a 580-pixel pane centred at 710, so a 200-pixel panel
							// starts at 610.
							comp.setBounds(hsplit.getWidth() - 
										(hsplit.getWidth() - hsplit.getDividerLocation() - hsplit.getDividerSize())/2 
										- xPrefSize / 2, 
									dims.height / 2 - yPrefSize / 2, 
									xPrefSize, 
									yPrefSize);
						// The divider is hiding us
						}else{
							// Zero size at the divider's right edge while the right pane is
							// collapsed.
							comp.setBounds(
									dims.x + dims.width,										 
									dims.height / 2 - yPrefSize / 2, 
									0, 
									0);
						}
						
					}	
		});
		
		// Add centre to divider
		hSplitterUI.addComponentToDivider(ModifiedBasicSplitPaneUI.makeCentralDragComponent(),
				ModifiedBasicSplitPaneUI.inBetweenHoriz(leftButtonHidingView.getComponent(), rightButtonHidingView.getComponent())); 
					
		
		// Recomputes button visibility whenever either divider moves, then has the divider lay out
		// its components again.
		PropertyChangeListener updateDividerListener = new PropertyChangeListener() {
			
			public void propertyChange(PropertyChangeEvent evt) {
				// Left buttons show only while the left pane has width and the vertical divider
				// lies strictly between top and bottom, so neither half is collapsed.
				if (hsplit.getDividerLocation() > 0 &&
						vSplitter.getDividerLocation() > 0 &&
						vSplitter.getDividerLocation() < vSplitter.getHeight() - vSplitter.getDividerSize()) {
					if (!leftVisibleProp.get()) {
						leftVisibleProp.set(true);
					}
				}else{
					if (leftVisibleProp.get()) {
						leftVisibleProp.set(false);
					}
				}
				// Right buttons show only while the right pane has width, under the same vertical
				// condition.
				if (hsplit.getDividerLocation() < hsplit.getWidth() - hsplit.getDividerSize() && 
						vSplitter.getDividerLocation() > 0 &&
						vSplitter.getDividerLocation() < vSplitter.getHeight() - vSplitter.getDividerSize()) {
					if (!rightVisibleProp.get()) {
						rightVisibleProp.set(true);
					}
				}else{
					if (rightVisibleProp.get()) {
						rightVisibleProp.set(false);
					}
				}
				// Repositions the divider components after any visibility change.
				hSplitterUI.revalidateDivider();
			}
			
		};
		
		// One listener serves both splits because either divider can collapse a button's pane.
		hsplit.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, updateDividerListener);
		vSplitter.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, updateDividerListener);
		
		// Installs the divider UI carrying the buttons on the vertical split.
		vSplitter.setUI(hSplitterUI);
		// The divider is made 50 pixels tall, set after the UI is installed, to hold the button
		// rows.
		vSplitter.setDividerSize(50);
		
		return vSplitter;
		
	}

	/**
	 * Removes button margins so the icon buttons take less room in the divider.
	 */
	private static void formatButton(JButton b) {
		b.setMargin(new Insets(0, 0, 0, 0));
	}
		
	/**
	 * Handles inputing a quantity
	 * @param wellIndicesProp selected wells
	 * @param dlg dialog asking for the quantities
	 * @return one assignment per selected well, or an empty list if not confirmed
	 */
	private static List<TAControl> inputQuantity(
			Prop<? extends CCollection<Integer>> wellIndicesProp, 
			StandardQuantityDialog dlg) {

		// Shows the dialog and reads its result once setVisible returns.
		dlg.makeDialog().setVisible(true);
		
		List<TAControl> quantities = new LinkedList<TAControl>();
		// On "OK" one quantity per selected well, in the selection's iteration order; otherwise
		// the list stays empty, which the caller treats as cancel.
		if (dlg.result().equals("OK")) {
			
			// Loop through all well indices
			int i = 0;
			
			// Entry i of the result belongs to the i-th selected well, the same order
			// PutWellTargetsActionList uses when it hands out quantities.
			for (Integer wellIndex : wellIndicesProp.get()) {
				quantities.add(dlg.getValue(i));
				i++;
			}
		}
		return quantities;
	}
		
	/**
	 * Registers renderers by cell class on a well table.
	 */
	public static void setRenderersForWells(
		TableView tv) {
				
		ColoredBackgroundCellRenderer bcr = new ColoredBackgroundCellRenderer();

		// Target rows get the renderer that tints by target colour and draws the assignment icon.
		tv.setDefaultRenderer(TargetRow.class, new TargetRowRenderer());
				
		// Colored background for all these objects describing stuff
		tv.setDefaultRenderer(Sample.class, bcr);
				
		// PCRTarget renderers
		tv.setDefaultRenderer(PCRTarget.class, bcr);
			
		tv.setDefaultRenderer(Position.class, new DefaultTableCellRenderer());		
		
		// Assignment cells show an icon and HTML text produced by TargetAssignmentRenderer.
		tv.setDefaultRenderer(TAControl.class, new IconAndHTMLCellRenderer(new TargetAssignmentRenderer()));
		
	}
	
	/**
	 * Model with one row per well and one column per target in targetsProp; each cell is a
	 * TargetRow pairing the target with that well's assignment for it.
	 */
	public static ListTableModel<Well> makeWellTargetsTableModel(
		Reference<? extends CList<Well>> wellsProp, 
		Prop<? extends CList<? extends PCRTarget>> targetsProp) {
		
		// Transforms a well to the map 
		// from PCR targets to assignments
		Transformer<Well, CMap<PCRTarget, TAControl>> mapTrans = 
			new Transformer<Well, CMap<PCRTarget, TAControl>>() {

				@Override
				public CMap<PCRTarget, TAControl> transform(Well well) {
					return well.targets().get();
				}
			};
			
		// Transformer that combines target and assignment, to make a row
		PairTransformer<PCRTarget, TAControl, TargetRow> rowTrans = 
			new PairTransformer<PCRTarget, TAControl, TargetRow>() {
				@Override
				public TargetRow transform(PCRTarget t, TAControl a) {
					return new TargetRow(t, a);
				}					
		};
		
		// The row view takes the targets list for its columns and each well's target-to-assignment
		// map for its cells.
		MapPairRowView<PCRTarget, TAControl, Well, TargetRow> rowViewProto = 
			new MapPairRowView<PCRTarget, TAControl, Well, TargetRow>(TargetRow.class, 
													   targetsProp, 
													   mapTrans,
													   rowTrans);
		
		return new ListTableModel<Well>(wellsProp, rowViewProto);
	}
	
	/**
	 * Like makeWellTargetsTableModel, but each cell holds the bare assignment rather than a
	 * TargetRow.
	 */
	public static ListTableModel<Well> makeWellTypesTableModel(
		Reference<? extends CList<Well>> wellsProp, 
		Prop<? extends CList<? extends PCRTarget>> targetsProp) {
		
		// Transforms a well to the map 
		// from PCR targets to assignments
		Transformer<Well, CMap<PCRTarget, TAControl>> mapTrans = 
			new Transformer<Well, CMap<PCRTarget, TAControl>>() {

				@Override
				public CMap<PCRTarget, TAControl> transform(Well well) {
					return well.targets().get();
				}
			};					
		
		// Columns follow targetsProp; cell values come from each well's target map.
		MapRowView<PCRTarget, TAControl, Well> rowViewProto = 
			new MapRowView<PCRTarget, TAControl, Well>(TAControl.class, 
													   targetsProp, 
													   mapTrans);
		
		return new ListTableModel<Well>(wellsProp, rowViewProto);
	}
	
	/**
	 * One column per dye; each cell is the target the well has on that dye.
	 */
	public static ListTableModel<Well> makeDyeToTargetsTableModel(
		Reference<? extends CList<Well>> wellsProp, 
		Prop<? extends CList<? extends Dye>> dyesProp) {
		
		// Transforms a well to the map 
		// from dyes to PCR targets
		Transformer<Well, CMap<Dye, PCRTarget>> mapTrans = 
			new Transformer<Well, CMap<Dye, PCRTarget>>() {

				@Override
				public CMap<Dye, PCRTarget> transform(Well well) {
					return well.dyeToTargets().get();
				}
			};					
		
		MapRowView<Dye, PCRTarget, Well> rowViewProto = 
			new MapRowView<Dye, PCRTarget, Well>(PCRTarget.class, 
													   dyesProp, 
													   mapTrans);
		
		return new ListTableModel<Well>(wellsProp, rowViewProto);
	}
	
	/**
	 * One column per dye; each cell is the well's assignment for that dye, with a localized header
	 * label.
	 */
	public static ListTableModel<Well> makeDyeToAssignmentsTableModel(
		Reference<? extends CList<Well>> wellsProp, 
		Prop<? extends CList<? extends Dye>> dyesProp) {
		
		// Transforms a well to the map 
		// from dyes to assignments
		Transformer<Well, CMap<Dye, TAControl>> mapTrans = 
			new Transformer<Well, CMap<Dye, TAControl>>() {

				@Override
				public CMap<Dye, TAControl> transform(Well well) {
					return well.dyeToAssignments().get();
				}
			};					
		
		// The extra argument supplies the header label for these columns.
		MapRowView<Dye, TAControl, Well> rowViewProto = 
			new MapRowView<Dye, TAControl, Well>(TAControl.class, 
											dyesProp, 
											mapTrans, Messages.getString("SampleDataDefaultViewFactory.type"));
		
		return new ListTableModel<Well>(wellsProp, rowViewProto);
	}
			
	
	// TableView for samples data matrix
	// (already set up with ListTableModel themselves)
	public static MultiSelectionListTableView makeWellTable(
			Reference<Layout> layoutReference,					
			Prop<Integer> nWells,
			Reference<CList<Well>> wellsProp, 
			Prop<? extends CCollection<Integer>> selectedWellsProp,			
			Prop<CList<Dye>> dyesProp,
			Prop<CList<Sample>> samplesProp,
					
			// Extra stuff will be taken as tables
			// In order of desired display at their side
			TableModel... moreTables) {
		
		// Uses a WellColumnLayout that is given the samples prop.
		return 
			makeWellTableWithColumnLayout(layoutReference, nWells,
					wellsProp, selectedWellsProp, dyesProp, 
					new WellColumnLayout(samplesProp), 
					moreTables);
	}

	// TableView for sample datamatrix
	// (already set up with ListTableModel themselves)
	public static MultiSelectionListTableView makeWellTable(
			Reference<Layout> layoutReference,					
			Prop<Integer> nWells,
			Reference<CList<Well>> wellsProp, 
			Prop<? extends CCollection<Integer>> selectedWellsProp,			
			Prop<CList<Dye>> dyesProp,
										
			// Extra stuff will be taken as tables
			// In order of desired display at their side
			TableModel... moreTables) {
		
		// Same table without a samples prop for the column layout.
		return 
			makeWellTableWithColumnLayout(layoutReference, nWells,
					wellsProp, selectedWellsProp, dyesProp, 
					new WellColumnLayout(null), 
					moreTables);
	}

	
	// TableView for samples datamatrix
	// (already set up with ListTableModel themselves)
	public static MultiSelectionListTableView makeWellTableWithColumnLayout(					
			Reference<Layout> layoutReference,					
			Prop<Integer> nWells,
			Reference<CList<Well>> wellsProp, 
			Prop<? extends CCollection<Integer>> selectedWellsProp,			
			Prop<CList<Dye>> dyesProp,
			ColumnLayout columnLayout,
			
			// Extra stuff will be taken as tables
			// In order of desired display at their side
			TableModel... moreTables) {
		
		// Bean row view around a blank Well.
		BeanRowView<Well> wellPrototype = new BeanRowView<Well>(new Well());
		
		ListTableModel<Well> wellModel = 
			new ListTableModel<Well>(
				wellsProp, 				
				wellPrototype,
				true, Messages.getString("SampleDataDefaultViewFactory.index_symbol_hash"), 1);					
		
		ListTableModel<Well> wellDyesToTargetModel = makeDyeToTargetsTableModel(wellsProp, dyesProp);
		ListTableModel<Well> wellDyesToAssignmentModel = makeDyeToAssignmentsTableModel(wellsProp, dyesProp);
		
		// Position is allowed as a special column of the table, so that
		// every row clearly represents its matching position
		ListTableModel<Position> wellPositionsModel = PCRViewUtils.buildPositionModel(layoutReference, nWells);
		
		// Column order is positions, well bean columns, dye-to-target columns, dye-to-assignment
		// columns, then any extra models; WellColumnLayout expects four fixed columns followed by
		// equal numbers of per-dye target and assignment columns.
		List<TableModel> models = new ArrayList<TableModel>();
		models.add(wellPositionsModel);
		models.add(wellModel);
		models.add(wellDyesToTargetModel);
		models.add(wellDyesToAssignmentModel);
		for (TableModel tm : moreTables) {
			models.add(tm);
		}
			
		// Joins the models side by side, row for row.
		ColumnCompositeTableModel wellsComposite = new ColumnCompositeTableModel(models);
		
		// Selection is bound to selectedWellsProp, so rows selected here are the wells the batch
		// actions act on.
		MultiSelectionListTableView tv = 
			new MultiSelectionListTableView(wellsComposite, selectedWellsProp, columnLayout, true, true);
		
		// Renderers are registered once the table exists.
		setRenderersForWells(tv);
		
		return tv;
	}

	/**
	 * Exports a TargetRow as two columns, type and quantity, using the same transformers as the
	 * table.
	 */
	public static ValueExporter targetRowExporter() {
		return new ValueExporter(TargetRow.class, 
				   Arrays.asList(
						   trToType,
						   trToQuantity),
				   Messages.getString("SampleDataDefaultViewFactory.column_type"), Messages.getString("SampleDataDefaultViewFactory.column_quantity"));
	}
		
	// Transform target row to type string. Used by both table and exporter.
	private static final Transformer<Object, String> trToType = new Transformer<Object, String>() {
		// Type text of the row's assignment, or an empty string when the target is not assigned;
		// other objects are converted with string concatenation.
		public String transform(Object row) {
			if (row instanceof TargetRow) {
				TargetRow tr = (TargetRow)row;
				if (tr.assignment() != null) {
					return ""+tr.assignment().type().get();
				}else{
					return "";
				}
			}
			return ""+row;
		}					
	};
	
	/**
	 * Quantity text only for STANDARD assignments; other types and missing assignments give an
	 * empty string.
	 */
	private static final Transformer<Object, String> trToQuantity = new Transformer<Object, String>() {
		public String transform(Object row) {
			if (row instanceof TargetRow) {
				TargetRow tr = (TargetRow)row;
				if (tr.assignment() != null) {
					// Quantities are only meaningful for standards.
					if (tr.assignment().type().get() == TargetType.STANDARD) {
						return ""+tr.assignment().quantity().get();
					}else{
						return "";
					}
				}else{
					return "";
				}
			}
			return ""+row;
		}					
	};
	
	// Stamp showing the sample colour in the centre and one sector per target
	private static SectorStamp<Well> makeDetailedStamp(
			final Prop<CList<PCRTarget>> targetsProp,
			final MultiSelectionReference<Sample> sampleListRef,
			final SetPropDefault<Integer> targetIndicesProp) {
		
		// Four transformers feed the stamp: centre colour, highlight flag, sectors and tooltip
		// values; the final list names the props whose changes trigger an update.
		return new SectorStamp<Well>(
			// Centre colour from the sample of the well
			new Transformer<Well, Color>() {
				@Override
				public Color transform(Well well) {
					// A missing well or sample gives the blank-well colour.
					if (well != null) {
						Sample sample = (Sample) well.sample().get();
						if (sample != null) {
							return (Color) sample.color().get();
						}
					}
					return PCRViewUtils.blankWellColor();
				}
			},
			// Highlight wells whose sample is selected
			new Transformer<Well, Boolean>() {
				@Override
				public Boolean transform(Well well) {
					// A null pointer here is printed and the well is treated as not highlighted.
					try {
						Sample sample = (Sample) well.sample().get();
						if (sampleListRef.selection().get() != null && sampleListRef.value().get() != null && sample != null) {
							// Highlighted when the sample's index in the sample list is selected;
							// a sample not in the list has index -1, which a selection of row
							// indices does not hold.
							return sampleListRef.selection().get().contains(sampleListRef.value().get().indexOf(sample));
						}
					} catch (NullPointerException npe) {
						System.out.println("SampleDataDefaultViewFactory makeDetailedStamp Boolean npe:");
						npe.printStackTrace();
					}
					return false;
				}
			},
			// One sector per target, empty where the well has no such target
			new Transformer<Well, List<SectorStamp.Sector>>() {
				@Override
				public List<SectorStamp.Sector> transform(Well well) {
					// One entry per target in target list order, so each target keeps the same
					// position in every well.
					List<SectorStamp.Sector> sectors = new LinkedList<SectorStamp.Sector>();
					try {
						for (final PCRTarget target : targetsProp.get()) {
							final TAControl ta = (TAControl) well.targets().get().get(target);
							// A null entry marks a target the well does not have, keeping later
							// targets at their usual positions.
							if (ta == null) {
								sectors.add(null);
								continue;
							}
							sectors.add(new SectorStamp.Sector() {
								@Override
								public Double size() {
									// Every sector gets the same size, so targets share the circle
									// equally.
									return 1.0;
								}

								@Override
								public Color color() {
									return ta == null ? null : (Color) target.color().get();
								}

								@Override
								public Icon icon() {
									// Negative shows the minus icon, standard the plus icon,
									// unknown no icon.
									switch ((TargetType) ta.type().get()) {
									case NEGATIVE:
										return new NegativeIcon();
									case STANDARD:
										return new PositiveIcon();
									case UNKNOWN:
										return null;
									default:
										return null;
									}
								}
							});
						}
					} catch (NullPointerException npe) {
						System.out.println("SampleDataDefaultViewFactory makeDetailedStamp List<SectorStamp.Sector> npe:");
						npe.printStackTrace();
					}
					return sectors;
				}
			},
			// Tooltip values: sample, then the assignment of each target
			new Transformer<Well, List<Value>>() {
				@Override
				public List<Value> transform(Well well) {
					// Tooltip rows: first the sample name (or the localized blank text), then one
					// row per target with its assignment.
					List<Value> values = new ArrayList<Value>();
					try {
						String sampleName;
						if (well != null && well.sample().get() != null) {
							sampleName = (String) ((Sample) well.sample().get()).name().get();
						} else {
							sampleName = Messages.getString("SampleDataDefaultViewFactory.blank");
						}
						// The sample row comes before the target rows.
						values.add(Value.of(Messages.getString("SampleDataDefaultViewFactory.sample"), sampleName, String.class));
						for (PCRTarget target : targetsProp.get()) {
							TAControl control = (TAControl) well.targets().get().get(target);
							if (control == null) {
								values.add(Value.of((String) target.name().get(),
										Messages.getString("SampleDataDefaultViewFactory.not_assigned"), String.class));
								continue;
							}
							// Standards show their quantity in exponent notation after a localized
							// prefix.
							if (TargetType.STANDARD.equals(control.type().get())) {
								DecimalFormat format = new DecimalFormat("#.#E0");
								values.add(Value.of((String) target.name().get(),
										Messages.getString("SampleDataDefaultViewFactory.standard_prefix")
										+ format.format(control.quantity().get()), String.class));
								continue;
							}
							// Other types show the assignment's own type description.
							values.add(Value.of((String) target.name().get(), control.typeDescription().get(), String.class));
						}
					} catch (NullPointerException npe) {
						System.out.println("SampleDataDefaultViewFactory makeDetailedStamp List<Value> npe:");
						npe.printStackTrace();
					}
					return values;
				}
			},
			Arrays.asList(new Changeable[]{sampleListRef, targetIndicesProp}));
	}
	 
	// Row giving a target and which type of control it is
	public static class TargetRow implements Comparable<TargetRow> {
	
		/**
		 * Both fields are fixed at construction; either may be null.
		 */
		private final PCRTarget target;
		private final TAControl assignment;
		
		public TargetRow(PCRTarget target, TAControl controlType) {
			this.target = target;
			this.assignment = controlType;
		}
		
		public PCRTarget target() {
			return target;
		}
		
		public TAControl assignment() {
			return assignment;
		}

		/**
		 * Rows with an assignment sort before rows without one; two unassigned rows are equal, and
		 * two assigned rows compare by their assignments.
		 */
		@Override
		public int compareTo(TargetRow o) {			
			if (assignment() == null) {
				if (o.assignment() == null) {
					return 0;
				}
				return 1;
			}
			if (o.assignment() == null) {
				return -1;
			}
			return assignment().compareTo(o.assignment());
		}
	}
	
	
	/**
	 * Renders a TargetRow by filling the cell with a tint derived from the target colour and
	 * painting the assignment icon at a fixed spot. The label itself carries the same blank icon
	 * in every cell, so the text lines up whatever the assignment.
	 */
	public static class TargetRowRenderer extends DefaultTableCellRenderer 
	{
		private final TargetAssignmentRenderer assRenderer = 
			new TargetAssignmentRenderer();
		
		/**
		 * Tint colour for the next paint; null means no tint.
		 */
		private Color c = Color.BLACK;
		private Icon paintIcon = null;
		
		/**
		 * One shared blank icon for every instance.
		 */
		private static final Icon blankIcon =
			PCRIcons.getIcon(IconFactory.IconSize.SMALL, "pcr", "blank-icon");
		
		// New renderer with the background of the label fixed to the target colour
		public TargetRowRenderer() {
			super();
			// Right-aligned text.
			setHorizontalAlignment(SwingConstants.RIGHT);
			// Non-opaque so the label's own painting does not cover the background and tint that
			// paintComponent fills first.
			setOpaque(false);			
		}
								
		/**
		 * Called for each cell before painting; sets the tint, the assignment icon and the HTML
		 * text from the row.
		 */
		public void setValue(Object value) {
			
			if (value instanceof TargetRow) {
				// Text and icon from assignment
				TargetRow tr = (TargetRow)value;
				if (tr != null) {
					PCRTarget t = tr.target();
					if (t != null) {
						// GeneralUtils.transparentColor with 0.2 turns the target colour into the
						// tint; a row without a target gets no tint.
						c = (Color)GeneralUtils.transparentColor(t.color().get(), 0.2);						
					}else{
						c = null;
					}
				}
				// The assignment icon is stored and drawn by paintComponent, not set on the label.
				paintIcon = assRenderer.getIcon(((TargetRow)value).assignment());
				
				// Set the text
				setText(assRenderer.getHTML(((TargetRow)value).assignment()));				
				// Always have the same minimal icon!
				setIcon(blankIcon);
			}else{
				// Non-TargetRow values use the default text handling with the same blank icon.
				super.setValue(value);
				setIcon(blankIcon);
			}
		}
		
	    /**
	     * Painting order: table background, tint, assignment icon, then the label's text and blank
	     * icon on top.
	     */
	    protected void paintComponent(Graphics g) {
	    	
			Graphics2D g2 = (Graphics2D)g;
			
			// Paint default background behind stamp - ownBackground == false		    		
    		g2.setColor(getBackground());
    		// Fills the background by hand because the label is not opaque.
    		g2.fillRect(0, 0, getWidth(), getHeight());
    		
    		// Paint extra colour if there is one
    		if (c != null) {		    		
    			g2.setColor(c);
    			// The tint is drawn over the background.
    			g2.fillRect(0, 0, getWidth(), getHeight());
    		}
    		
    		// Paint extra icon
    		if (paintIcon != null) {
    			
    			int x = 3;
    			// Icons start 3 pixels from the left and are centred vertically: a 20-pixel cell
    			// with an 8-pixel icon gives y = 6.
    			int y = (getHeight() - paintIcon.getIconHeight()) / 2;  
    			
    			// All icons same starting pos
    			paintIcon.paintIcon(this, g, x, y);
    		}
    		
    		// Paint text, icons as usual
    		super.paintComponent(g);
	    }	    
	};	
	
	/**
	 * Column layout for the composite well table: four fixed columns, then one target column and
	 * one assignment column per dye.
	 */
	private static class WellColumnLayout implements ColumnLayout {
		
		private final Prop<CList<Sample>> samplesProp;
		
		public WellColumnLayout(Prop<CList<Sample>> sampleProp) {
			super();
			this.samplesProp = sampleProp;
		}
		
		/**
		 * Returns an empty layout when the column count does not fit the four-plus-pairs shape,
		 * and otherwise lists each dye's target column followed by its assignment column.
		 */
		@Override
		public Iterable<ColumnInfo> layout(TableModel model) {
			
			final int colCount = model.getColumnCount();
			
			int fixedColCount = 4;
			
			final int targetColumnCount = 2;
			
			// Fewer than four columns cannot hold the fixed part.
			if (colCount < fixedColCount) {
				return new LinkedList<ColumnInfo>();
			}
			
			// Each dye has a target column and an assignment column
			int nTargetColumns = (colCount - fixedColCount) / targetColumnCount;
			
			// An odd remainder fails the check: 9 columns give (9 - 4) / 2 = 2 dyes, and 4 + 4 is
			// not 9.
			if (fixedColCount + nTargetColumns * targetColumnCount != colCount) {
				return new LinkedList<ColumnInfo>();	
			}
			
			List<ColumnInfo> ret = new LinkedList<ColumnInfo>();		
			
			int prefWidth = 60;
			// Position
			ret.add(new ColumnInfoDefault(0, prefWidth, prefWidth, 60));
			
			// Index
			if (PCR.showIndexColumn()) {
				// The index column is listed only when the settings show it.
				ret.add(new ColumnInfoDefault(1, 40, 40, 60));
			}
			
			// Note
			ColumnInfo infoNote = new ColumnInfoDefault(2, 45, 
					new TextAreaCellEditor(Messages.getString("SampleDataDefaultViewFactory.edit_well_notes")),
					new IconAndHTMLCellRenderer(NotableRenderer.get(false)));
			ret.add(infoNote);			
			
			// Sample		
			prefWidth = 100;

			// Sample column.
			ColumnInfo sampleCol = new ColumnInfoDefault(3, prefWidth, 0, 10000);								
			
			ret.add(sampleCol);
			
			// Targets, then assignments, per dye
			for (int target = 0; target < nTargetColumns; target++) {
				
				// Target for the dye
				prefWidth = 100;
				
				// With 10 columns there are 3 dyes: targets at 4, 5, 6 and assignments at 7, 8, 9,
				// listed as 4, 7, 5, 8, 6, 9.
				ColumnInfo targetCol = new ColumnInfoDefault(fixedColCount + target, prefWidth, 0, 10000);
							
				ret.add(targetCol);
				
				// Assignment for the dye
				prefWidth = 100;
				
				// The assignment columns follow all the target columns in the model, hence the
				// offset by nTargetColumns.
				ColumnInfo assignmentCol = new ColumnInfoDefault(fixedColCount + nTargetColumns + target, prefWidth, 0, 10000);
							
				ret.add(assignmentCol);
			}
			
			return ret;
		}
		
	}
	
	// Right aligned spinner editor for Integers
	private static class IntegerFocusTextField extends JTextField implements ActionListener, ChangeListener, FocusListener {

		/**
		 * Text field kept in step with an integer spinner: Enter and focus loss push the typed
		 * value into the spinner, and spinner changes rewrite the text.
		 */
		private final JSpinner spinner;

		/**
		 * Starts with the spinner's current value and listens to the spinner for later changes.
		 */
		public IntegerFocusTextField(JSpinner sp) {
			super();
			
			setText(sp.getValue().toString());
			setHorizontalAlignment(SwingConstants.RIGHT);			

			spinner = sp;
			addActionListener(this);
			sp.addChangeListener(this);
			
			addFocusListener(this);
		}

		/**
		 * Text that is not an integer is replaced by the spinner's value and selected, so the user
		 * can retype it.
		 */
		public void actionPerformed(ActionEvent event) {
			try{
				spinner.setValue(Integer.parseInt(getText()));
			} catch (NumberFormatException nfe) {
				setText(spinner.getValue().toString());
				selectAll();
			}
		}

		/**
		 * Spinner changes, such as arrow clicks, overwrite the text.
		 */
		public void stateChanged(ChangeEvent event) {
			setText(spinner.getValue().toString());
		}

		public void focusGained(FocusEvent event) {
			selectAll();
		}

		/**
		 * Leaving the field commits the text, or restores the spinner's value if it does not
		 * parse.
		 */
		public void focusLost(FocusEvent e) {
			try {
				spinner.setValue(Integer.parseInt(getText()));
			} catch (NumberFormatException nfe) {
				setText(spinner.getValue().toString());
			}
			// Clears the selection left by focusGained.
			select(0,0);

		};
	};

	// Right aligned spinner editor for Doubles
	private static class DoubleFocusTextField extends JTextField implements ActionListener, ChangeListener, FocusListener {

		/**
		 * Values are shown as five-decimal exponent text: 1 shows as 1.00000E00 and 250 as
		 * 2.50000E02; Double.parseDouble reads that form back.
		 */
		private final DecimalFormat df = new DecimalFormat("0.00000E00");
		private final JSpinner spinner;

		public DoubleFocusTextField(JSpinner sp) {
			super();
			setText(df.format(sp.getValue()));
			setHorizontalAlignment(SwingConstants.RIGHT);			

			spinner = sp;
			addActionListener(this);
			sp.addChangeListener(this);
			
			addFocusListener(this);
		}

		/**
		 * Same commit-or-restore behaviour as the integer field, for doubles.
		 */
		public void actionPerformed(ActionEvent event) {
			try {
				spinner.setValue(Double.parseDouble(getText()));
			} catch (NumberFormatException nfe) {
				setText(df.format(spinner.getValue()));
				selectAll();
			}
		}

		public void stateChanged(ChangeEvent event) {
			setText(df.format(spinner.getValue()));
		}

		public void focusGained(FocusEvent event) {
			selectAll();
		}

		public void focusLost(FocusEvent e) {
			try {
				spinner.setValue(Double.parseDouble(getText()));
			} catch (NumberFormatException nfe) {
				setText(df.format(spinner.getValue()));
			}
			select(0,0);
		};

	};

	/**
	 * Spinner over the given number model with the right-aligned integer text field as its editor.
	 */
	static class IntegerSpinner extends JSpinner {

		private static final double STEP_RATIO = 1;
		private SpinnerNumberModel model;

		public IntegerSpinner(SpinnerNumberModel model1) {
			super(model1);
			model = model1;
			setEditor(new IntegerFocusTextField(this));
		}

		/**
		 * Prints the value's class and value, then casts it to Integer.
		 */
		public Integer getInteger() {
			System.out.println(getValue().getClass() + " " + getValue());
			return (Integer)getValue();
		}

	}

	/**
	 * Spinner for non-negative doubles up to 1E24 with a step of 1.0, edited through
	 * DoubleFocusTextField.
	 */
	static class DoubleSpinner extends JSpinner {

		private static final double STEP_RATIO = 1.0;
		private SpinnerNumberModel model;

		public DoubleSpinner(double value) {
			// The double arguments select the double form of SpinnerNumberModel, so values are
			// Doubles.
			model = new SpinnerNumberModel(value, 0, 1E24, STEP_RATIO); 
			setModel(model);
			setEditor(new DoubleFocusTextField(this));		
		}

		public DoubleSpinner() {
			// The integer 1 is widened to double, since the other arguments are doubles, so the
			// default value is 1.0.
			model = new SpinnerNumberModel(1, 0, 1E24, STEP_RATIO); 
			setModel(model);
			setEditor(new DoubleFocusTextField(this));		
		}

		/**
		 * Cast is valid because the model holds Doubles.
		 */
		public Double getDouble() {
			return (Double)getValue();
		}

	}

	/**
	 * Adds one assignment to, or removes the selected targets from, the selected wells. With
	 * addRemove true the source supplies the assignment; with a null source and addRemove false
	 * the selected targets are removed. A well may hold one target per dye, so additions replace
	 * same-dye targets after the user confirms.
	 */
	private static class PutWellTargetsAction extends AbstractAction {
	
		private final Prop<? extends CList<Well>> wellsProp;		
		private final Prop<? extends CList<PCRTarget>> targetsProp;
		private final Prop<? extends CCollection<Integer>> wellIndicesProp;
		private final Prop<? extends CCollection<Integer>> targetIndicesProp;
		private final Source<TargetAssignment> assignmentSource;
		/**
		 * True to add or replace targets, false to remove them.
		 */
		private final boolean addRemove;
		
		// If source is null, we mean "remove"
		private PutWellTargetsAction(
			String name, Icon icon,	
			Prop<? extends CList<Well>> wellsProp,			
			Prop<? extends CList<PCRTarget>> targetsProp,
			Prop<? extends CCollection<Integer>> wellIndicesProp,
			Prop<? extends CCollection<Integer>> targetIndicesProp,
			Source<TargetAssignment> assignmentSource,
			boolean addRemove) {
			
			super(name, icon);
			
			this.wellsProp = wellsProp;			
			this.targetsProp = targetsProp;
			this.wellIndicesProp = wellIndicesProp;
			this.targetIndicesProp = targetIndicesProp;
			this.assignmentSource = assignmentSource;
			this.addRemove = addRemove;
		}
		
		/**
		 * Gets the assignment before taking the lock, so a cancelled dialog or selection prompt in
		 * the source never touches the wells.
		 */
		public void actionPerformed(ActionEvent e) {
				
			TargetAssignment assignment = null;
			try{
				// A null source yields a null assignment, which is valid only for removal.
				assignment = assignmentSource == null ? null : assignmentSource.get();
			}catch(NoInstanceAvailableException nea) {
				return;
			}
			
			// Adding without an assignment does nothing.
			if (assignment == null && addRemove) {
				return;
			}
			// Copy of the wells, restored when done
			List<Well> savedList = null; 
			// We make the holding and setting of these particular capabilities
			// atomic.  That way we cannot have for instance, the target index changing
			// mid-assignment (which makes no sense logically)
			Props.acquire();
			try {
				// Copy the wells and clear the live list; the finally block restores the list even
				// after the early returns below.
				savedList = new ArrayList<Well>(wellsProp.get());
				wellsProp.get().clear();
					
				// Iterate over all assignments and indices and add or remove				
				List<PCRTarget> copyList = new ArrayList<PCRTarget>(targetsProp.get());
				
				// Maps each selected target to the one assignment being applied.
				Map<PCRTarget, TargetAssignment> assignmentMap = 
					new HashMap<PCRTarget, TargetAssignment>();
				
				Set<Dye> distinctDyes = new HashSet<Dye>(10);
				
				// Dyes of the selected targets; adding two selected targets on the same dye is
				// refused.
				Set<Dye> distinctDyesToAdd = new HashSet<Dye>(10);
								
				if (savedList == null || copyList == null) {
					return;
				}
				
				// Checked after the list was cleared, so the finally block still restores it.
				if (targetIndicesProp.get().isEmpty() || wellIndicesProp.get().isEmpty()) {
					JOptionPane.showMessageDialog(null, 
						Messages.getString("SampleDataDefaultViewFactory.select_one_or_more_targets_and_wells_to_assign_explanation"));
					return;
				}
				
				// Map the copy of the targets to the copy of the assignment
				// And check for which dyes
				for (int index : targetIndicesProp.get()) {
					if (index >= 0 && index < copyList.size()) {
						PCRTarget t = copyList.get(index);
						assignmentMap.put(t, assignment);
						// HashSet.add returns false for a dye already seen, which means two
						// selected targets share a dye.
						if (!distinctDyesToAdd.add(t.dye().get()) && addRemove) {
							JOptionPane.showMessageDialog(null, 
									Messages.getString("SampleDataDefaultViewFactory.one_target_per_dye_explanation1") +
									Messages.getString("SampleDataDefaultViewFactory.one_target_per_dye_explanation2") +
									Messages.getString("SampleDataDefaultViewFactory.one_target_per_dye_explanation3") + 
									t.dye().get());						
							return;
						}																
					}
				}
				
				Set<Integer> clashingWells = new TreeSet<Integer>();
				Set<Dye> clashingDyes = new TreeSet<Dye>();
				
				// If we are adding we have to check the entire well isn't full of
				// dyes that clash with the dyes to be added, unless the target to be added is
				// already set
				if (addRemove) {
					// Lists clashes before changing anything: a selected target the well lacks,
					// whose dye is already used by one of the well's targets.
					for (int wellIndex : wellIndicesProp.get()) {
						if (wellIndex >= 0 && wellIndex < savedList.size()) {
							// Well
							Well w = savedList.get(wellIndex);
							distinctDyes.clear();
							for (PCRTarget t : w.targets().get().keySet()) {
								distinctDyes.add(t.dye().get());
							}
							// Have we clashes?
							for (PCRTarget t : assignmentMap.keySet()) {
								// Example: well index 2 has target X on dye D and target Y on D is
								// being added, so D is recorded and the well is shown as 3,
								// because one is added to the index for display.
								if (!w.targets().get().containsKey(t) &&
										distinctDyes.contains(t.dye().get())) {
									// This target would add a dye that
									// clashes.  We do not change any of the targets
									clashingWells.add(wellIndex+1);
									clashingDyes.add(t.dye().get());
								}
							}
						}
					}
					// Ask it if it should proceed
					if (!clashingWells.isEmpty()) {
						// Clashing wells and dyes are joined into short comma-separated texts for
						// the question.
						String wellStr = StringUtilities.iterateToString(clashingWells, ", ", false, 60, 4);
						String dyeStr = StringUtilities.iterateToString(clashingDyes, ", ", false, 60, 4);
						String errMsg = Messages.getString("SampleDataDefaultViewFactory.one_target_per_dye_long_explanation1") +
						Messages.getString("SampleDataDefaultViewFactory.one_target_per_dye_long_explanation2") +
						wellStr +
						Messages.getString("SampleDataDefaultViewFactory.one_target_per_dye_long_explanation3") +
						Messages.getString("SampleDataDefaultViewFactory.one_target_per_dye_long_explanation4") +
						dyeStr + 
						Messages.getString("SampleDataDefaultViewFactory.one_target_per_dye_long_explanation5") +
						Messages.getString("SampleDataDefaultViewFactory.one_target_per_dye_long_explanation6");
						
						Object[] options = {Messages.getString("SampleDataDefaultViewFactory.replace_targets"),
	                            Messages.getString("SampleDataDefaultViewFactory.cancel")};
						
						// Only the first option, replace, proceeds; cancel or closing the dialog
						// returns without edits.
						if (JOptionPane.showOptionDialog(null, errMsg, Messages.getString("SampleDataDefaultViewFactory.dye_conflict"),
							    JOptionPane.OK_CANCEL_OPTION,
							    JOptionPane.QUESTION_MESSAGE,
							    null, options, options[1]) != 0) {
							return;
						}
					}
				}
				
				// Loop through all well indices
				for (int wellIndex : wellIndicesProp.get()) {
					if (wellIndex >= 0 && wellIndex < savedList.size()) {
						// Well target mapping
						Well w = savedList.get(wellIndex);
						
						// Works on a copy of the well's target map and writes it back once.
						Map<PCRTarget, TAControl> newMap = 
							new HashMap<PCRTarget, TAControl>(w.targets().get());
						if (addRemove) {
							// Check for any existing dye that clashes with one
							// of those to add
							Iterator<PCRTarget> wellTargetIter = newMap.keySet().iterator();
							// Removes every existing target whose dye is being added, including
							// the same target, which putAll then puts back with the new
							// assignment.
							while(wellTargetIter.hasNext()) {
								PCRTarget t = wellTargetIter.next();
								if (distinctDyesToAdd.contains(t.dye().get())) {
									wellTargetIter.remove();
								}
							}
																						
							// Add to map
							newMap.putAll(assignmentMap);
						}else{							
							// Remove keys from assignmentMap
							for (PCRTarget t : assignmentMap.keySet()) {
								// Removal only deletes the selected targets and leaves other dyes
								// alone.
								newMap.remove(t);
							}
						}						
						// One replace per well.
						w.targets().get().replace(newMap);							
					}
				}
			}finally{
				// Restore the wells list in a single change
				if (savedList != null) {
					// Puts the wells list back in one change after all edits.
					wellsProp.get().replace(savedList);
				}
				Props.release();
			}
		}
	};
	
	// Batch assignment of standard targets made easier if we use lists
	private static class PutWellTargetsActionList extends AbstractAction {
		
		/**
		 * Same flow as PutWellTargetsAction, except that the source supplies a list with one
		 * assignment per selected well, used for standards with per-well quantities.
		 */
		private final Prop<? extends CList<Well>> wellsProp;		
		private final Prop<? extends CList<PCRTarget>> targetsProp;
		private final Prop<? extends CCollection<Integer>> wellIndicesProp;
		private final Prop<? extends CCollection<Integer>> targetIndicesProp;
		/**
		 * The list is indexed by the well's position in the selection.
		 */
		private final Source<List<TAControl>> assignmentSource;
		private final boolean addRemove;
		
		// If source is null, we mean "remove"
		private PutWellTargetsActionList(
			String name, Icon icon,	
			Prop<? extends CList<Well>> wellsProp,			
			Prop<? extends CList<PCRTarget>> targetsProp,
			Prop<? extends CCollection<Integer>> wellIndicesProp,
			Prop<? extends CCollection<Integer>> targetIndicesProp,
			Source<List<TAControl>> assignmentSource,
			boolean addRemove) {
			
			super(name, icon);
			
			this.wellsProp = wellsProp;			
			this.targetsProp = targetsProp;
			this.wellIndicesProp = wellIndicesProp;
			this.targetIndicesProp = targetIndicesProp;
			this.assignmentSource = assignmentSource;
			this.addRemove = addRemove;
		}
		
		/**
		 * Gets the per-well assignments before locking, so a cancelled quantity dialog leaves the
		 * wells alone.
		 */
		public void actionPerformed(ActionEvent e) {
				
			List<TAControl> assignments = null;
			try{
				assignments = assignmentSource == null ? null : assignmentSource.get();
			}catch(NoInstanceAvailableException nea) {
				return;
			}
			
			// Adding without assignments does nothing.
			if (assignments == null && addRemove) {
				return;
			}
			// Copy of the wells, restored when done
			List<Well> savedList = null; 
			// We make the holding and setting of these particular capabilities
			// atomic.  That way we cannot have for instance, the target index changing
			// mid-assignment (which makes no sense logically)
			Props.acquire();
			try {
				savedList = new ArrayList<Well>(wellsProp.get());
				wellsProp.get().clear();
					
				// Iterate over all assignments and indices and add or remove				
				List<PCRTarget> copyList = new ArrayList<PCRTarget>(targetsProp.get());
				
				Map<PCRTarget, List<TAControl>> assignmentMap = 
					new HashMap<PCRTarget, List<TAControl>>();
				
				Set<Dye> distinctDyes = new HashSet<Dye>(10);
				
				Set<Dye> distinctDyesToAdd = new HashSet<Dye>(10);
								
				if (savedList == null || copyList == null) {
					return;
				}
				
				if (targetIndicesProp.get().isEmpty() || wellIndicesProp.get().isEmpty()) {
					JOptionPane.showMessageDialog(null, 
						Messages.getString("SampleDataDefaultViewFactory.select_one_or_more_targets_and_wells_to_assign_explanation"));
					return;
				}
				
				// Map the copy of the targets to the copy of the assignment
				// And check for which dyes
				for (int index : targetIndicesProp.get()) {
					if (index >= 0 && index < copyList.size()) {
						PCRTarget t = copyList.get(index);
						// Every selected target shares the same list, so a well gets the same
						// assignment for each selected target.
						assignmentMap.put(t, assignments);
						if (!distinctDyesToAdd.add(t.dye().get()) && addRemove) {
							JOptionPane.showMessageDialog(null, 
									Messages.getString("SampleDataDefaultViewFactory.one_target_per_dye_explanation1") +
									Messages.getString("SampleDataDefaultViewFactory.one_target_per_dye_explanation2") +
									Messages.getString("SampleDataDefaultViewFactory.one_target_per_dye_explanation3") + 
									t.dye().get());						
							return;
						}																
					}
				}
				
				Set<Integer> clashingWells = new TreeSet<Integer>();
				Set<Dye> clashingDyes = new TreeSet<Dye>();
				
				// If we are adding we have to check the entire well isn't full of
				// dyes that clash with the dyes to be added, unless the target to be added is
				// already set
				if (addRemove) {
					for (int wellIndex : wellIndicesProp.get()) {
						if (wellIndex >= 0 && wellIndex < savedList.size()) {
							// Well
							Well w = savedList.get(wellIndex);
							distinctDyes.clear();
							for (PCRTarget t : w.targets().get().keySet()) {
								distinctDyes.add(t.dye().get());
							}
							// Have we clashes?
							for (PCRTarget t : assignmentMap.keySet()) {
								if (!w.targets().get().containsKey(t) &&
										distinctDyes.contains(t.dye().get())) {
									// This target would add a dye that
									// clashes.  We do not change any of the targets
									clashingWells.add(wellIndex+1);
									clashingDyes.add(t.dye().get());
								}
							}
						}
					}
					// Ask it if it should proceed
					if (!clashingWells.isEmpty()) {
						String wellStr = StringUtilities.iterateToString(clashingWells, ", ", false, 60, 4);
						String dyeStr = StringUtilities.iterateToString(clashingDyes, ", ", false, 60, 4);
						String errMsg = Messages.getString("SampleDataDefaultViewFactory.one_target_per_dye_long_explanation1") +
						Messages.getString("SampleDataDefaultViewFactory.one_target_per_dye_long_explanation2") +
						wellStr +
						Messages.getString("SampleDataDefaultViewFactory.one_target_per_dye_long_explanation3") +
						Messages.getString("SampleDataDefaultViewFactory.one_target_per_dye_long_explanation4") +
						dyeStr + 
						Messages.getString("SampleDataDefaultViewFactory.one_target_per_dye_long_explanation5") +
						Messages.getString("SampleDataDefaultViewFactory.one_target_per_dye_long_explanation6");
						
						Object[] options = {Messages.getString("SampleDataDefaultViewFactory.replace_targets"),
	                            Messages.getString("SampleDataDefaultViewFactory.cancel")};
						
						if (JOptionPane.showOptionDialog(null, errMsg, Messages.getString("SampleDataDefaultViewFactory.dye_conflict"),
							    JOptionPane.OK_CANCEL_OPTION,
							    JOptionPane.QUESTION_MESSAGE,
							    null, options, options[1]) != 0) {
							return;
						}
					}
				}
				
				// Position in the selection, counting every selected index, as inputQuantity does
				// when it builds the list.
				int n = 0;
				
				// Loop through all well indices
				for (int wellIndex : wellIndicesProp.get()) {
					if (wellIndex >= 0 && wellIndex < savedList.size()) {
						// Well target mapping
						Well w = savedList.get(wellIndex);
						
						Map<PCRTarget, TAControl> newMap = 
							new HashMap<PCRTarget, TAControl>(w.targets().get());
						if (addRemove) {
							// Check for any existing dye that clashes with one
							// of those to add
							Iterator<PCRTarget> wellTargetIter = newMap.keySet().iterator();
							while(wellTargetIter.hasNext()) {
								PCRTarget t = wellTargetIter.next();
								if (distinctDyesToAdd.contains(t.dye().get())) {
									wellTargetIter.remove();
								}
							}
							
							// Add to map, using the assignment for this well
							for (Map.Entry<PCRTarget, List<TAControl>> entry : assignmentMap.entrySet()) {
								// With wells {4, 7} selected and assignments [a, b], well 4 gets a
								// via get(0) and well 7 gets b.
								newMap.put(entry.getKey(), entry.getValue().get(n));
							}
							
						}else{							
							// Remove keys from assignmentMap
							for (PCRTarget t : assignmentMap.keySet()) {
								newMap.remove(t);
							}
						}						
						w.targets().get().replace(newMap);							
					}
					
					// Counted even for out-of-range indices so the list stays aligned with the
					// selection order.
					n++;
				}
			}finally{
				// Restore the wells list in a single change
				if (savedList != null) {
					wellsProp.get().replace(savedList);
				}
				Props.release();
			}
		}
	};
	

	
	/**
	 * 8 by 8 negative marker: blue circle, white outline, horizontal bar.
	 */
	private static class NegativeIcon implements Icon {

		public int getIconHeight() {
			return 8;
		}
		public int getIconWidth() {
			return 8;
		}
		public void paintIcon(Component component, Graphics graphics, int x, int y) {
			// Adds half the size so the centred drawing fills the icon's box.
			drawPosNeg((Graphics2D)graphics, x+4, y+4, Color.blue, Color.white, true, 8d);
		}
	}
	
	
	/**
	 * 8 by 8 positive marker: orange circle, black outline, plus sign.
	 */
	private static class PositiveIcon implements Icon {
	
		public int getIconHeight() {
			return 8;
		}
		public int getIconWidth() {
			return 8;
		}
		public void paintIcon(Component component, Graphics graphics, int x, int y) {
			// Same centring as the negative icon.
			drawPosNeg((Graphics2D)graphics, x+4, y+4, Color.orange, Color.black, false, 8d);
		}
	}
	
	/**
	 * Draws a circle of the given diameter centred on x, y, filled then outlined, with a bar
	 * (negative) or a plus sign inset 2 pixels from the edge.
	 */
	private static void drawPosNeg(Graphics2D g, double x, double y, 
			Color fillColor, Color outColor, boolean negative, double sizePixels) {
		// Centred at (4, 4) with size 8, the circle spans 0 to 8 on each axis.
		Ellipse2D.Double el = 
			new Ellipse2D.Double(x-sizePixels/2, y-sizePixels/2, sizePixels, sizePixels);
					
		// Fill, then outline
		g.setColor(fillColor);
		g.fill(el);
		g.setColor(outColor);
		g.draw(el);
		
		double inset = 2d;
		
		// Decide on horizontal or plus form
		if (negative) {
			// Negative: horizontal bar through the centre.
			g.drawLine((int)(el.getMinX()+inset), (int)(el.getCenterY()), (int)(el.getMaxX()-inset), (int)(el.getCenterY()));
		}else{
			// Positive: the same bar plus a vertical one, forming a plus sign.
			g.drawLine((int)(el.getMinX()+inset), (int)(el.getCenterY()), (int)(el.getMaxX()-inset), (int)(el.getCenterY()));
			g.drawLine((int)(el.getCenterX()), (int)(el.getMinY()+inset), (int)(el.getCenterX()), (int)(el.getMaxY()-inset));
		}
	}

}

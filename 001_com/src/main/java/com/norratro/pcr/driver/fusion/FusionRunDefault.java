/*
 * Presents several sub-runs, one for each project in a FusionProjectList, as a single Run whose
 * properties are derived from them. The constructor sets up each property as a calculated value
 * over the runs list. Settings, acquisitions, layout, ID, dyes, times and averages therefore
 * recompute when that list changes, and for layout and ID also when a sub-run changes. Starting a
 * fused run opens a modal dialog to pick instruments grouped by driver, then builds, configures
 * and starts one sub-project per chosen instrument and swaps them into the FusionProject. Per-well
 * queries map a fused well index to a sub-run by adding up sub-run well counts in list order.
 */
package com.norratro.pcr.driver.fusion;

import com.norratro.fso.SpectralDeviceRunSettings;
import com.norratro.fso.SpectralWavelengths;
import com.norratro.pattern.Layout;
import com.norratro.pcr.PCR;
import com.norratro.pcr.ProjectUpdateEffect;
import com.norratro.pcr.acquisition.Acquisitions;
import com.norratro.pcr.acquisition.SpectralAcquisitions;
import com.norratro.pcr.device.DeviceRunSettings;
import com.norratro.pcr.device.DeviceSummary;
import com.norratro.pcr.device.run.Run;
import com.norratro.pcr.device.run.RunState;
import com.norratro.pcr.device.run.RunStateException;
import com.norratro.pcr.driver.Driver;
import com.norratro.pcr.driver.Drivers;
import com.norratro.pcr.driver.Instrument;
import com.norratro.pcr.driver.ProjectDriver;
import com.norratro.pcr.dye.Dye;
import com.norratro.pcr.dye.DyeInstrumentType;
import com.norratro.pcr.experiment.impl.ExperimentDefault;
import com.norratro.pcr.notification.Notification;
import com.norratro.pcr.notification.Notifications;
import com.norratro.pcr.notification.impl.NotificationDefault;
import com.norratro.pcr.notification.impl.NotificationsDefault;
import com.norratro.pcr.profile.Profile;
import com.norratro.pcr.project.Project;
import com.norratro.pcr.project.impl.ProjectDefault;
import com.norratro.pcr.project.impl.SegmentedPPF;
import com.norratro.pcr.temperature.Temperatures;
import com.norratro.pcr.temperature.impl.TemperaturesDefault;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

import org.joda.time.DateTime;
import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.calculation.Calculation;
import org.tornetro.collection.CList;
import org.tornetro.collection.CMap;
import org.tornetro.io.Using;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Changeable;
import org.tornetro.system.Props;
import org.tornetro.ui.IconAndHTMLRenderer;
import org.tornetro.ui.IconFactory;
import org.tornetro.ui.impl.IconAndHTMLCellRenderer;
import org.tornetro.util.ComponentLocator;
import org.tornetro.util.IconAndHTMLRendererDefault;
import org.tornetro.util.ModifiedBasicSplitPaneUI;
import org.tornetro.util.NoInstanceAvailableException;
import org.tornetro.util.Source;
import org.tornetro.util.ViewUtils;
import org.tornetro.view.Views;
import org.tornetro.view.table.impl.SingleSelectionListTableView;
import org.tornetro.view.table.impl.TableRowViewDirect;

/**
 * Aggregates runs read from projects; most accessors return props set up in the constructor, while
 * abort and template conversion always throw.
 */
public class FusionRunDefault 
extends BeanDefault 
implements Run
{
	
	/** If true, running is allowed. */
	public static final boolean ALLOW_RUN = false;
	
	/** The list of Projects to be fused together. */
	private Prop<FusionProjectList> projectList;
	
	/** The list of Runs fused together in this manner. */
	private Prop<CList<Run>> runs;

	/** The starting time of this run. */
	private Prop<DateTime> startTime;

	/** The completion time of this run. */
	private Prop<DateTime> completionTime;

	/** The runstate */
	private Prop<RunState> runstate;
	
	/** Progress of all sub-runs (averaged). */
	private Prop<Double> progress;
	
	/** Approximate seconds remaining, averaged across all runs. */
	private Prop<Double> secondsRemaining;
	
	/** Expected time of a single acquisition, averaged across all runs. */
	private Prop<Double> expectedSingleAcquisitionTime;
	
	/** Expected interval between acquisitions of a continuous acquisition. */
	private Prop<Double> expectedContinuousAcquisitionInterval;
	
	/** DeviceSummary */
	private Prop<DeviceSummary> summary;
	
	/** DeviceRunSettings */
	private Prop<DeviceRunSettings> settings;
	
	/** Acquisitions */
	private Prop<Acquisitions> acquisitions;
	
	/** Layout */
	private Prop<Layout> layout;
	
	/** ID built from the IDs of all fused runs */
	private Prop<String> id;
	
	/** The dyes available on any of the fused runs */
	private Prop<CList<Dye>> availableDyes;
	
	/** Temperatures */
	private Prop<Temperatures> temperatures;
	
	/** Notifications */
	private Prop<Notifications> notifications;
	
	/** Profile */
	private Prop<Profile> profile;
	
	/**
	 * Returns a prop that the field initializer creates with the fixed value Fusion before the
	 * constructor body runs.
	 */
	@Override
	public Prop<String> modelId() 
	{ 
		return modelId;
	}

	/** The model ID. This variable
	 * allows a user to identify the instrument type. 
	 */
	private final Prop<String> modelId = 
		create("modelId", "Fusion");
	
	/** The variant of this model ID, or null if no variant in use. This is the way that
	 * a user can specify hardware variants. 
	 */
	@Override
	public Prop<String> variant() 
	{
		return variant;
	}
	
	/** The variant of this model ID, or null if no variant in use. This is the way that
	 * a user can specify hardware variants. 
	 */
	private final Prop<String> variant = 
		create("variant", (String) null);
	
	/**
	 * @return the projectList
	 */
	public Prop<FusionProjectList> projectList() {
		return projectList;
	}

	@Using({"projectList","profile"})
	public FusionRunDefault(final FusionProjectList projectList, Profile profile)
	{
		// The profile prop is created first; start later copies its value into each new
		// sub-experiment.
		this.profile = create(Profile.class, "profile", profile);
		
		this.projectList = create(FusionProjectList.class, "projectList", projectList);
		// Recomputed from the project list: one run per project, taken from the project's
		// experiment, in list order. That order fixes how fused well indices map to sub-runs in
		// layout and dyeAvailableForWell.
		this.runs = calculatedListOn(Run.class, "runs", projectList).returning(
				new Source<List<Run>>()
				{

					@Override
					public List<Run> get() throws NoInstanceAvailableException {
						List<Run> rts = new LinkedList<Run>();
						for(Project p : projectList)
						{
							rts.add(p.experiment().get().run().get());
						}
						return rts;
					}
					
				}
			);
		
		// Rebuilt whenever the runs list changes, wrapping the sub-runs current at that moment.
		this.summary = addProp(Props.calculated(DeviceSummary.class, "summary", new Calculation<DeviceSummary>() {

			@Override
			public Set<? extends Changeable> getSources() {
				Set<Changeable> s = new HashSet<Changeable>();
				s.add(runs());
				return s;
			}

			@Override
			public DeviceSummary calculate() {
				return new FusionRunSummary(runs.get());
			}
			
		}));
		
		this.settings = addProp(Props.calculated(DeviceRunSettings.class, "settings", new Calculation<DeviceRunSettings>() {

			@Override
			public Set<? extends Changeable> getSources() {
				Set<Changeable> s = new HashSet<Changeable>();
				s.add(runs());
				return s;
			}

			@Override
			public DeviceRunSettings calculate() {
				
				// flag records that every sub-run has spectral settings, testWaves that all
				// wavelength sets match the first, and testExEm that the reference flags agree;
				// any failure breaks the loop early.
				boolean flag = true;
				boolean testWaves = true;
				SpectralWavelengths l = null;
				
				boolean refExc = false;
				boolean refEmi = false;
				boolean testExEm = true;
				
				//In order to populate a SpectralFusionDeviceRunSettings we must be able to confirm that
				//all of the CList elements are Spectral and that all of these have the same wavelengths
				//across the entire PCR fusion run. Otherwise we can not construct a Spectral run
				List<SpectralDeviceRunSettings> srs = new ArrayList<SpectralDeviceRunSettings>();
				// The first sub-run's wavelengths become the reference l, and each later run must
				// match it in size and at every index. For example, runs with 3 and 4 wavelengths
				// fail the size check and give plain FusionDeviceRunSettings. With no runs the
				// loop is skipped, all flags stay true, and the spectral branch receives a null l
				// and an empty list.
				for(Run r : runs().get()) {
				    //the SpectralFusionDeviceRunSettings will take a list for the sub runs. But we need to check that
				    //all the sub-runs are SpectralDeviceRunSettings so that we can add them to this list
				    boolean subFlag = r.settings().get() instanceof SpectralDeviceRunSettings ? true : false;
				    if (subFlag) {
				        srs.add((SpectralDeviceRunSettings)r.settings().get());
				    } else {
				        // A non-spectral sub-run ends the scan at once, before the cast below is
				        // reached for it.
				        flag = false;
				        break;
				    }
				    SpectralWavelengths l1 = ((SpectralDeviceRunSettings)r.settings().get()).spectralWavelengths().get();
				    boolean refExc1 = false;
				    boolean refEmi1 = false;
				    // Only the first run arrives here with l still null; it sets the reference
				    // values and skips the comparison.
				    if(l == null) {
				    	l = l1;
				    	refExc = refExc1;
				    	refEmi = refEmi1;
				    	continue;
				    }
				    
				    if (refExc1 != refExc || refEmi1 != refEmi) {
				    	testExEm = false;
				    	break;
				    }
				    
				    boolean subFlag1 = true;
				    if(l1.size() != l.size()) {
				        subFlag1 = false;
				    } else {
    				    // Compares position by position; a single mismatch is enough to reject
    				    // spectral settings.
    				    for(int i = 0; i < l.size(); i++) {
    				        if(l1.indexToWavelength(i) != l.indexToWavelength(i)) {
    				            subFlag1 = false;
    				            break;
    				        }
    				    }
				    }
				    if(!subFlag1){
				        testWaves = false;
				        break;
				    }
				}
				// All three checks must pass, and srs then holds every sub-run's settings in run
				// order.
				if(flag && testWaves && testExEm) { 
				    //If all the sub-runs are compatible with each other use a SpectralFusionDeviceRunSettings
					return new SpectralFusionDeviceRunSettings(l, srs);
				} else {
				    //If not, the subruns couldn't all be SpectralDeviceRunSettings with the same wavelengths so use
				    //a FusionDeviceRunSettings as this Fusion run's settings
					return new FusionDeviceRunSettings();
				}
			}
			
		}));
		
		this.acquisitions = addProp(Props.calculated(Acquisitions.class, "acquisitions", new Calculation<Acquisitions>() {

			@Override
			public Set<? extends Changeable> getSources() {
				Set<Changeable> s = new HashSet<Changeable>();
				s.add(runs());
				return s;
			}

			@Override
			public Acquisitions calculate() {
				// Spectral only when every sub-run's acquisitions are spectral; an empty runs list
				// also yields the spectral form. Both forms are built from the project list, not
				// from the runs.
				boolean spectral = true;
			    for(Run r : runs().get()) {
			        boolean subFlag = r.acquisitions().get() instanceof SpectralAcquisitions ? true : false;
			        if (subFlag == false) {
			            spectral = false;
			            break;
			        }
			    }
			    if(spectral) {
			    	return new SpectralFusionAcquisitions(projectList);
			    } else {
			    	return new FusionAcquisitions(projectList);
			    }
			}
			
		}));
		
		this.layout = addProp(Props.calculated(Layout.class, "layout", new Calculation<Layout>() {
			
			@Override
			public Set<? extends Changeable> getSources() {
				Set<Changeable> s = new HashSet<Changeable>();
				// Depends on the runs list and on each run itself, so a change to the list or
				// inside any sub-run recalculates the layout.
				s.add(runs());
				s.addAll(runs.get());
				return s;
			}

			@Override
			public Layout calculate() {
				// Layouts and well counts are collected in run order in two parallel lists, so
				// entry n of each belongs to the same sub-run.
				List<Layout> l = new LinkedList<Layout>();
				List<Integer> wellCounts = new LinkedList<Integer>();
				for(Run r : runs.get())
				{
					l.add(r.layout().get());
					wellCounts.add(r.summary().get().wellCount().get());
				}
				return new FusionLayout(l, wellCounts);
			}
		}));
		
		this.availableDyes = calculatedListOn(Dye.class, "availableDyes", projectList).returning(new Source<List<Dye>>()
		{
			
			@Override
			public List<Dye> get() throws NoInstanceAvailableException {
				// The HashSet drops dyes offered by more than one sub-run, so the returned list
				// keeps each dye once, in no run-based order.
				Set<Dye> dyes = new HashSet<Dye>();
				for(Project p : projectList)
				{
					dyes.addAll(p.experiment().get().run().get().availableDyes().get());
				}
				return new LinkedList<Dye>(dyes);
			}
			
		});
		
		this.id = addProp(Props.calculated(String.class, "id", new Calculation<String>() {

			@Override
			public Set<? extends Changeable> getSources() {
				// Like layout, the ID also listens to each sub-run, so a change to a sub-run's ID
				// refreshes it.
				Set<Changeable> s = new HashSet<Changeable>();
				s.add(runs());
				s.addAll(runs.get());
				return s;
			}

			@Override
			public String calculate() {
				// Joins sub-run IDs in run order: IDs A and B give [A , B], and no runs give [].
				String out = "[";
				Iterator<Run> iter = runs.get().iterator();
				while(iter.hasNext())
				{
					Run r = iter.next();
					out += r.id().get();
					if(iter.hasNext())
					{
						out += " , ";
					}
				}
				return out + "]";
			}
			
		}));
				
		this.runstate = calculated(RunState.class, "runstate", runs).returning(new Source<RunState>()
		{

			@Override
			public RunState get() throws NoInstanceAvailableException {
				// Recalculated when runs changes, but it always reports AFTER_EXECUTION, whatever
				// state the sub-runs are in.
				return RunState.AFTER_EXECUTION;
			}
			
		});
		
		// A plain editable flag starting at false; nothing here derives it from the sub-runs.
		this.runAndNotSaved = editable("runAndNotSaved", false);
		
		this.progress = calculated(Double.class, "progress", runs).returning(new Source<Double>()
		{

			@Override
			public Double get() throws NoInstanceAvailableException {
				// Plain mean of sub-run progress: runs at 0.2 and 0.6 give 0.4. With no runs, the
				// double division 0/0 yields NaN.
				double total = 0;
				for(Run r : runs().get())
				{
					total += r.runProgress().get();
				}
				return total / runs().get().size();
			}
		});
		
		this.secondsRemaining = calculated(Double.class, "secondsRemaining", runs).returning(new Source<Double>()
		{

			@Override
			public Double get() throws NoInstanceAvailableException {
				// The same plain mean, so runs with 100 and 300 seconds left report 200, not the
				// longest remaining time.
				double total = 0;
				for(Run r : runs().get())
				{
					total += r.approxSecondsRemaining().get();
				}
				return total / runs().get().size();
			}
		});
		
		this.expectedSingleAcquisitionTime = calculated(Double.class, "expectedSingleAcquisitionTime", runs).returning(new Source<Double>()
		{

			@Override
			public Double get() throws NoInstanceAvailableException {
				// Mean of each sub-run's expected single acquisition time, with the same NaN
				// result for an empty list.
				double total = 0;
				for(Run r : runs().get())
				{
					total += r.expectedSingleAcquisitionTime().get();
				}
				return total / runs().get().size();
			}
		});
		
		// A stored value starting at 0.0; it is not derived from the sub-runs.
		this.expectedContinuousAcquisitionInterval = create("expectedContinuousAcquisitionInterval", 0.0);
		
		// A fresh, separate temperatures object; sub-run temperatures are not merged into it.
		this.temperatures = create(Temperatures.class, "temperatures", TemperaturesDefault.create());
		
		//The notifications on a fusion run are for the fusing process. Notifications of the
		//individual fused runs are not shown here.
		this.notifications = create(Notifications.class, "notifications", 
				NotificationsDefault.create(
						Arrays.asList(new Notification[]{
								new NotificationDefault("Individual run notifications not shown", 
										"Fusion runs do not show the notifications from individual fused runs.\n" +
										"Please open individual runs to see the run notifications."),
								new NotificationDefault("Fusion project", "")
						})
				)
			);	
		
		// Earliest sub-run start, seeded from the first run so the comparison always has a value;
		// with no runs, the current time is returned.
		this.startTime = addProp(Props.calculated(DateTime.class, "startTime", new Calculation<DateTime>() {

			@Override
			public Set<? extends Changeable> getSources() {
				Set<Changeable> s = new HashSet<Changeable>();
				s.add(runs());
				return s;
			}

			@Override
			public DateTime calculate() {
				if(runs().get().size() > 0) {
					DateTime e = (DateTime)(runs().get().get(0)).startTime().get();
					for(Run r : runs().get()) {
						if(((DateTime)r.startTime().get()).compareTo(e) < 0) {
							e = (DateTime)r.startTime().get();
						}
					}
					return e;
				} else {
					return new DateTime();
				}
			}
			
		}));
					
		this.completionTime = addProp(Props.calculated(DateTime.class, "completionTime", new Calculation<DateTime>() {

			@Override
			public Set<? extends Changeable> getSources() {
				Set<Changeable> s = new HashSet<Changeable>();
				s.add(runs());
				return s;
			}

			@Override
			public DateTime calculate() {
				// Latest sub-run completion, found the same way with the comparison reversed:
				// completions at t1 < t2 give t2. With no runs, the current time is returned.
				if(runs().get().size() > 0) {
					DateTime e = (DateTime)(runs().get().get(0)).completionTime().get();
					for(Run r : runs().get()) {
						if(((DateTime)r.completionTime().get()).compareTo(e) > 0) {
							e = (DateTime)r.completionTime().get();
						}
					}
					return e;
				} else {
					return new DateTime();
				}
			}
			
		}));
	}
	
	/**
	 * The same prop that subRuns returns; callers read the current list through get.
	 */
	public Prop<CList<Run>> runs() { 
		return runs;
	}
	
	@Override
	public Prop<DateTime> startTime() { 
		return startTime;
	}
	
	@Override
	public Prop<DateTime> completionTime() {
		return completionTime;
	}
	
	@Override
	public Prop<DeviceSummary> summary() {
		return summary;
	}
	
	@Override
	public Prop<DeviceRunSettings> settings() {
		return settings;
	}
	
	@Override
	public Prop<Acquisitions> acquisitions() {
		return acquisitions;
	}
	
	@Override
	public Prop<Temperatures> temperatures() {
		return temperatures;
	}
	
	@Override
	public Prop<Notifications> notifications() {
		return notifications;
	}
	
	@Override
	public Prop<RunState> state() {
		return runstate;
	}
	
	/** If there are changes in a run which have not been saved */
	private Prop<Boolean> runAndNotSaved;
	
	@Override
	public Prop<Boolean> runAndNotSaved() {
		return this.runAndNotSaved;
	}
	
	/**
	 * No additional-data store exists here: this returns null, getAdditionalData returns null, and
	 * putAdditionalData discards its arguments.
	 */
	@Override
	public Prop<CMap<String, Object>> additionalData() {
		return null;
	}
	
	@Override
	public <T> T getAdditionalData(String key, Class<T> type) {
		return null;
	}
	
	@Override
	public <T> void putAdditionalData(String key, Class<T> type, T object) {}

	@Override
	public Prop<Double> runProgress() {
		return progress;
	}
	
	/**
	 * Does nothing with its arguments and throws nothing.
	 */
	@Override
	public void loadOffline(Prop<Double> progress, Profile profile,
			SegmentedPPF ppf) throws IOException {
		
	}
	
	@Override
	public Prop<Double> approxSecondsRemaining() {
		return secondsRemaining;
	}
	
	@Override
	public Prop<CList<Dye>> availableDyes() {
		return availableDyes;
	}
	
	
	/**
	 * Shows a modal dialog with available drivers on the left and chosen instruments on the right,
	 * and returns the choices grouped by driver. Because the dialog is application-modal,
	 * setVisible(true) blocks until the start button hides and disposes it or the window is
	 * closed; only then does the grouping run on what was picked. Must run on the Swing event
	 * thread, which start ensures.
	 */
	private Map<Driver,List<Instrument>> instrumentDialog()
	{
		final Drivers drivers = PCR.getDrivers();
		// instruments and instrumentsDrivers are parallel lists that are only appended to
		// together, so entry n of the driver list is the driver that chose instrument n.
		final Prop<CList<Instrument>> instruments = Props.createList(Instrument.class, "instruments");
		final Prop<CList<Driver>> instrumentsDrivers = Props.createList(Driver.class, "instrumentsDrivers");
		final JDialog d = new JDialog();
		d.setTitle("Select instrument(s)");
		d.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		final JPanel container = new JPanel(new BorderLayout(5,5));
		
		final SingleSelectionListTableView<Driver> t = SingleSelectionListTableView.create(Driver.class, drivers.contents(),
				new TableRowViewDirect<Driver>(Driver.class, "Driver"));
		t.setDefaultRenderer(Driver.class, new IconAndHTMLCellRenderer(IconAndHTMLRendererDefault.get()));
		
		JScrollPane scroll = new JScrollPane(t.getComponent());
		scroll.setMinimumSize(new Dimension(300,200));
		
		JPanel buttons = new JPanel(new GridLayout(2,1, 10,10));
		JButton chooseButton = new JButton("Select instrument");
		chooseButton.setIcon(Views.getIconFactory().getIcon(IconFactory.IconSize.LARGE, "actions", "go-next"));
		chooseButton.setVerticalTextPosition(JButton.TOP);
		chooseButton.setHorizontalTextPosition(JButton.CENTER);
		JButton removeButton = new JButton("Remove instrument");
		removeButton.setIcon(Views.getIconFactory().getIcon(IconFactory.IconSize.LARGE, "actions", "list-remove"));
		removeButton.setVerticalTextPosition(JButton.TOP);
		removeButton.setHorizontalTextPosition(JButton.CENTER);
		
		buttons.add(chooseButton);
		buttons.add(removeButton);
		
		buttons.setCursor(Cursor.getDefaultCursor());
		
		chooseButton.addActionListener(new ActionListener()
		{

			@Override
			public void actionPerformed(ActionEvent e) 
			{
				// Nothing happens if no driver is selected or if the driver's chooser returns
				// null.
				Driver cd = t.getModel().selectedValue().get();
				if(cd != null)
				{
					Instrument r = cd.chooseInstrument();
					if(r != null)
					{
						// USB instruments are prepared as soon as they are chosen, before the
						// duplicate check below.
						if(r.isUSB().get())
						{
							cd.prepareUSBInstrument(r);
						}
						// Duplicates are detected with equals; a repeated pick is left out of both
						// lists, so the two lists keep the same length.
						boolean exists = false;
						for(Instrument i : instruments.get())
						{
							if(i.equals(r))
							{
								exists = true;
								break;
							}
						}
						if(!exists)
						{
							instruments.get().add(r);
							instrumentsDrivers.get().add(cd);
						}
					}
				}
			}
		});
		
		container.add(ViewUtils.centeredOnPanel(buttons, null), BorderLayout.CENTER);
		
		final SingleSelectionListTableView<Instrument> itv = SingleSelectionListTableView.create(
				Instrument.class, instruments, new TableRowViewDirect<Instrument>(Instrument.class, "Instrument"));
		
		// Taller rows leave room for each instrument's icon beside its two-line HTML label.
		itv.setRowHeight(48);
		
		itv.setDefaultRenderer(Instrument.class, new IconAndHTMLCellRenderer(new IconAndHTMLRenderer()
		{

			@Override
			public boolean canRender(Object obj) {
				return obj instanceof Instrument;
			}

			@Override
			public Icon getIcon(Object obj) {
				return ((Instrument)obj).illustration().get();
			}

			@Override
			public String getHTML(Object obj) {
				Instrument i = (Instrument)obj;
				// USB instruments are labelled by their file, others by name and ID.
				if(i.isUSB().get())
				{
					return "<b>USB instrument</b><br>" + i.usbFile().get();
				}
				else
				{
					return "<b>"+i.name().get() + "</b><br>" + i.id().get();
				}
			}
			
		}));
		
		JScrollPane is = new JScrollPane(itv.getComponent());
		is.setMinimumSize(new Dimension(300,200));
		
		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, scroll, is);
		
		ModifiedBasicSplitPaneUI ui = new ModifiedBasicSplitPaneUI();
		
		// The button panel is drawn inside the wide divider rather than beside the tables; the
		// locator sizes it to its minimum size and places it around a point computed from the
		// divider bounds.
		ui.addComponentToDivider(buttons, new ComponentLocator()
			{

				@Override
				public void locateComponent(JComponent component, Rectangle dividerBounds) 
				{
					Dimension size = component.getMinimumSize();
					
					int cx = dividerBounds.x / 2 + dividerBounds.width / 2;
					int cy = dividerBounds.y / 2 + dividerBounds.height / 2;	
					
					component.setBounds(cx - size.width / 2, cy - size.height / 2, size.width, size.height);	
				}
				
			});
		
		
		split.setUI(ui);
		
		// A 150-pixel divider leaves room for the buttons; resize weight 0.5 splits extra width
		// equally between the two tables.
		split.setDividerSize(150);
		split.setResizeWeight(0.5);
		
		container.add(split, BorderLayout.CENTER);
		
		container.add(new JLabel("Please select all instruments on which you want to run this experiment."), 
				BorderLayout.NORTH);
		
		JButton s = new JButton("Start run on selected instruments");
		s.setIcon(Views.getIconFactory().getIcon(IconFactory.IconSize.LARGE, "actions", "media-playback-start"));
		container.add(ViewUtils.centeredOnPanel(s, null), BorderLayout.SOUTH);
		
		s.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				// Hiding the modal dialog releases the setVisible call that is blocked below,
				// which then builds the result.
				d.setVisible(false);
				d.dispose();
			}
		});
		
		container.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
		
		d.getContentPane().add(container);
		
		d.setMinimumSize(new Dimension(800,400));
		d.setSize(new Dimension(800,400));
		
		// Centres the 800 by 400 dialog on the screen; on a 1920 by 1080 screen it lands at 560,
		// 340.
		d.setLocation(Toolkit.getDefaultToolkit().getScreenSize().width / 2 - d.getWidth() / 2,
				Toolkit.getDefaultToolkit().getScreenSize().height / 2 - d.getHeight() / 2);
		
		d.setVisible(true);
		Map<Driver,List<Instrument>> rts = new HashMap<Driver,List<Instrument>>();
		
		Iterator<Instrument> i = instruments.get().iterator();
		Iterator<Driver> di = instrumentsDrivers.get().iterator();
		
		// Walks both lists together; because they grow in step, di has a driver for each
		// instrument. A driver with several instruments gets one list holding them in pick order.
		while(i.hasNext())
		{
			Instrument ins = i.next();
			Driver dr = di.next();
			if(!rts.containsKey(dr))
			{
				rts.put(dr, new LinkedList<Instrument>());
			}
			rts.get(dr).add(ins);
		}
		
		return rts;		
	}
	
	@Override
	public void start(Project project, Instrument instrument) throws RunStateException {
 		// Only a FusionProject can be started, since its project list is replaced below.
 		if(!(project instanceof FusionProject)) {
			throw new RunStateException("Invalid Project.");
		}
 		
		try 
		{
 			final Map<Driver,List<Instrument>> choices = new HashMap<Driver,List<Instrument>>();
			
			// The dialog is Swing UI, so it is shown directly on the event thread, or otherwise
			// through invokeAndWait, which blocks this thread until the dialog closes. The final
			// map lets the Runnable hand its result back.
			if(SwingUtilities.isEventDispatchThread())
			{
				choices.clear();
				choices.putAll(instrumentDialog());
			}
			else
			{
				SwingUtilities.invokeAndWait(new Runnable() 
				{
					@Override
					public void run() 
					{
						choices.clear();
						choices.putAll(instrumentDialog());
					}
				});
			}
 			
			FusionProjectList nprojectList = new FusionProjectList();
			
			Project proj = null;
			
			// One new project per chosen instrument: a ProjectDriver builds its own project, while
			// other drivers get a default project wrapping a fresh run. Each project receives this
			// run's profile before its run is started on that instrument.
			for(Map.Entry<Driver, List<Instrument>> instruments : choices.entrySet()) 
			{	
				Driver d = instruments.getKey();
				for(final Instrument i1 : instruments.getValue()) 
				{
					if(d instanceof ProjectDriver)
					{
						proj = ((ProjectDriver)d).createProject();
					}
					else
					{
						proj = new ProjectDefault(ExperimentDefault.create(d.createRun()));
					}
					proj.experiment().get().profile().set(this.profile().get());
					// A RunStateException thrown here leaves the loop, so the fusion project's
					// list is not replaced and projects already started are not added to it.
					proj.experiment().get().run().get().start(proj, i1);
					System.out.println("Adding to project");
					nprojectList.add(proj);
				}
			}
			
			((FusionProject)project).projects().get().replace(nprojectList);

		} 
		catch(RunStateException rse)
		{
			throw rse;
		}
		catch (InvocationTargetException e) 
		{
			// A RunStateException passes through unchanged; failures of invokeAndWait are wrapped
			// in a new one carrying their message.
			throw new RunStateException(e.getMessage());
		} 
		catch (InterruptedException e) 
		{
			throw new RunStateException(e.getMessage());
		}
	}
	
	@Override
	public void abort() throws RunStateException {
		throw new RunStateException("Fused runs cannot be aborted.");
	}
	
	@Override
	public Prop<Profile> profile() {
		return this.profile;
	}
	
	@Override
	public Prop<Layout> layout() {
		return this.layout;
	}
	
	@Override
	public Prop<String> id() {
		return this.id;
	}
	
	@Override
	public void convertToTemplate() throws RunStateException,
			UnsupportedOperationException {
		throw new UnsupportedOperationException("Fusion runs cannot be converted to templates.");
	}
	
	@Override
	public Prop<Double> expectedSingleAcquisitionTime() {
		return expectedSingleAcquisitionTime;
	}

	@Override
	public Prop<Double> expectedContinuousAcquisitionInterval() {
		return expectedContinuousAcquisitionInterval;
	}
	
	@Override
	public void updateOnLoad(Set<ProjectUpdateEffect> effects)
	{
	}
	
	@Override
	public void dispose(boolean top)
	{
		// Sub-runs are disposed between Props.acquire and Props.release. Release sits in finally,
		// so it still runs if one sub-run's dispose throws and ends the loop.
		Props.acquire();
		try
		{
			for(Run r : runs().get())
			{
				r.dispose(top);
			}
		}
		finally
		{
			Props.release();
		}
	}
	
	@Override
	public DyeInstrumentType getDyeInstrumentType()
	{
		// Returns the type shared by all sub-runs, or FUSION as soon as one differs: types X, X, Y
		// give FUSION, and types X, X give X. With no runs it returns null.
		DyeInstrumentType rt = null;
		for(Run r : runs.get())
		{
			if(rt == null)
			{
				rt = r.getDyeInstrumentType();
			}
			if(!rt.equals(r.getDyeInstrumentType()))
			{
				return DyeInstrumentType.FUSION;
			}
		}
		return rt;
	}
	
	@Override
	public Prop<CList<Run>> subRuns()
	{
		return this.runs;
	}
	
	@Override
	public boolean dyeAvailableForWell(Dye d, int well)
	{
		// Maps a fused well index onto consecutive ranges sized by each sub-run's well count. With
		// counts 96 and 384, well 100 falls in the second run's range (96 to 479) and checks that
		// run's dyes; well 480 or a negative well matches no run and gives false.
		int counted = 0;
		for(Run r : subRuns().get())
		{
			int size = r.summary().get().wellCount().get();
			if(well >= counted && well < counted + size)
			{
				return r.availableDyes().get().contains(d);
			}
			counted += size;
		}
		return false;
	}
}

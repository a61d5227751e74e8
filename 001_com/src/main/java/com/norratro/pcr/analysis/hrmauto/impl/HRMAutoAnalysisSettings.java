/*
 * Holds the editable settings of an automatic melt-curve genotyping analysis and also runs that
 * analysis on one curve per well. Settings are Props built in field initialisers and the
 * constructor, and are exposed through accessors and static PathStep objects. analyseNew takes the
 * curves through several stages: piecewise linear fits, a test that drops apparently unamplified
 * wells, cutting to an interval of interest, normalisation, subtraction of the mean curve, a
 * two-dimensional weighted low-rank projection, and Bayesian cluster trees joined under a chain of
 * overseers. When several populated mounts exist and bilinear Bezier normalisation is chosen, a
 * first clustering pass shifts each mount's window to align melt centres; any failure of that step
 * reruns the whole analysis with shifting off. The instance is itself a ClusteringOverseer that
 * keeps clusters apart when their manually assigned genotypes differ, and the field avgRawCurve is
 * written by analyseNew before makeNormalized reads it.
 */
package com.norratro.pcr.analysis.hrmauto.impl;

import Jama.Matrix;
import Jama.SingularValueDecomposition;

import com.norratro.maths.clustering.BayesClusterNode;
import com.norratro.maths.clustering.BayesClusterTree;
import com.norratro.maths.clustering.ClusteringOverseer;
import com.norratro.maths.clustering.DefaultClusteringOverseer;
import com.norratro.maths.clustering.DefaultOverseerBehaviour;
import com.norratro.maths.clustering.Ellipse;
import com.norratro.maths.clustering.SingularClusteringOverseer;
import com.norratro.maths.curve.PieceWiseFit;
import com.norratro.maths.curve.PiecewiseLinearFit;
import com.norratro.maths.curve.PolyTools;
import com.norratro.pattern.Layout;
import com.norratro.pattern.WellHierarchy;
import com.norratro.pcr.PCR;
import com.norratro.pcr.analysis.AnalysisExclusionList;
import com.norratro.pcr.analysis.AnalysisSelectionList;
import com.norratro.pcr.analysis.AnalysisSettings;
import com.norratro.pcr.analysis.DetailedAnalysisProgressListener;
import com.norratro.pcr.analysis.DetailedProgress;
import com.norratro.pcr.analysis.ListAnalysis;
import com.norratro.pcr.analysis.ListAnalysisResult;
import com.norratro.pcr.analysis.ResizesToWellCount;
import com.norratro.pcr.analysis.hrmauto.HRMCall;
import com.norratro.pcr.analysis.hrmauto.HRMGenotype;
import com.norratro.pcr.analysis.hrmauto.NormVec;
import com.norratro.pcr.device.run.Run;
import com.norratro.pcr.experiment.Experiment;
import com.norratro.pcr.icons.PCRIcons;
import com.norratro.pcr.view.analysis.hrmauto.IndexPair;
import com.norratro.pcr.wells.PCRTarget;
import com.norratro.pcr.wells.Well;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.tornetro.bean.Bean;
import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.calculation.Calculation;
import org.tornetro.collection.CList;
import org.tornetro.collection.impl.CListCalculated;
import org.tornetro.graph.threshold.CoordinateThreshold;
import org.tornetro.graph.threshold.IntervalThreshold;
import org.tornetro.graph.threshold.impl.CoordinateThresholdDefault;
import org.tornetro.problem.Problem;
import org.tornetro.problem.impl.NumberProblem;
import org.tornetro.problem.impl.ProblemDefault;
import org.tornetro.properties.Prop;
import org.tornetro.system.Props;
import org.tornetro.task.Task;
import org.tornetro.task.impl.SynchronousTaskExecutor;
import org.tornetro.task.impl.UniqueNamesTask;
import org.tornetro.transformer.PathStep;
import org.tornetro.ui.IconFactory;
import org.tornetro.ui.impl.ImmutableIcon;
import org.tornetro.util.NoInstanceAvailableException;
import org.tornetro.util.Source;
import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;
import org.tornetro.view.info.Illustrated;

/**
 * Settings for HRM analysis
 * 
 */
public class HRMAutoAnalysisSettings extends BeanDefault implements AnalysisSettings, Illustrated, ClusteringOverseer, ResizesToWellCount
{		
	// Setting for adjustment for different instruments  
	private static final boolean PERDEVICEMOUNTSHIFT = true;
    // set default values 
	private final Prop<Double> MINCONF=ranged("MINCONF", 0.5, 0,1);
	/**
	 * Fraction of each curve's points that must lie in each background region, default 0.2 within
	 * 0.03 to 0.25. With 200 points this gives 40 points per side; both makeNormalized and
	 * analyseNew raise the resulting count to at least 3.
	 */
	private final Prop<Double> MIN_BACKGROUND_POINTS=
	        ranged("MIN_BACKGROUND_POINTS",0.2,0.03,0.25);
	/**
	 * The limits are also stored as Props so that each background problem created with
	 * PCR.numberProblem can carry the allowed range alongside the value it refers to.
	 */
	private final Prop<Double> MIN_BACKGROUND_POINTS_MIN = 
	        create("MIN_BACKGROUND_POINTS_MIN",0.03);
	private final Prop<Double> MIN_BACKGROUND_POINTS_MAX = 
	        create("MIN_BACKGROUND_POINTS_MAX",0.25);
	/**
	 * Compared with the current value at the end of analyseNew to report when the user has changed
	 * the background fraction from its default.
	 */
	private final Prop<Double> MIN_BACKGROUND_POINTS_DEFAULT = 
            create("MIN_BACKGROUND_POINTS_DEFAULT",0.2);

	// Average of the raw curves, used by the least-squares normalisation
	private List<Vec> avgRawCurve=null;
	// Bit flags labelling the processing stages of the curves
	private static final int RAW              =  0;
	/**
	 * Keys of the data and pcaPoints maps are bitwise ORs of these flags. RAW is 0, so
	 * RAW|MOUNTSHIFTED and MOUNTSHIFTED are the same key and name the same map;
	 * NORMALIZED|SUBTRACTED|MOUNTSHIFTED is 7.
	 */
	private static final int NORMALIZED       =  1;
	private static final int SUBTRACTED       =  2;
	private static final int MOUNTSHIFTED     =  4;
	private static final int WELLSHIFTED      =  8;
	/**
	 * Marks the subtracted curves with the wells used for mount alignment removed, so that shape
	 * clustering is not driven by them.
	 */
	private static final int CORRESPONDENCEEXCLUDED = 16;
	private static final int OUTLIERREDUCED   =  32 ;

	
	/**
	 * Hidden from the bean editor in the constructor, like referenceWell, and reachable through
	 * toTarget and toReferenceWell.
	 */
	private final Prop<PCRTarget> target=editable(PCRTarget.class, "target", (PCRTarget)null);
	private final Prop<Well> referenceWell=editable(Well.class, "referenceWell", (Well)null);

	private final Prop<Boolean> useSetpoint = editable("useSetpoint", false);
    
	/**
	 * Accepted range 0.001 to 100, default 0.1; exposed through filterSD() and toFilterSD.
	 */
	private final Prop<Double> filterSD=ranged("filterSD", 0.1, 0.001, 100);
		
	/**
	 * Default initial interval spans 0 to 5 and the final one 110 to 115; both feed the calculated
	 * temperatureIntervals and allThresholds lists built in the constructor.
	 */
	private final Prop<IntervalThreshold> initialInterval=editable(IntervalThreshold.class, "initialInterval", (IntervalThreshold)new AutoMeltNormalisationInterval("Initial", 0.0, 5.0));
	
	private final Prop<IntervalThreshold> finalInterval=editable(IntervalThreshold.class, "finalInterval", (IntervalThreshold)new AutoMeltNormalisationInterval("Final", 110.0, 115.0));
	
	/**
	 * Hidden from the bean editor; it is the only member of the calculated intensityThresholds
	 * list and the last member of allThresholds.
	 */
	private final Prop<CoordinateThreshold> intensityThreshold = editable(CoordinateThreshold.class, "intensityThreshold", (CoordinateThreshold) new CoordinateThresholdDefault("Intensity Threshold", 1, true, 0.1));
		
	private final Prop<Boolean> useTemperatureShift =
	        editable("useTemperatureShift", false);
	
    private final Prop<Boolean> useBilinearNormalisation =
            editable("useBilinearNormalisation", false);

    /**
     * When true with bilinear Bezier normalisation, the public analyseNew runs without mount
     * shifting and passes this Prop's name as the reason; it is also the Prop that mount bias
     * problems offer to toggle.
     */
    private final Prop<Boolean> manuallySuppressMountBiasCorrection =
            editable("manuallySuppressMountBiasCorrection", false);

	/**
	 * When true, wells judged unamplified are still reported but stay in the analysis, and the
	 * report drops from WARNING to INFO severity.
	 */
	private final Prop<Boolean> manuallySuppressNonAmplifiedCorrection =
            editable("manuallySuppressNonAmplifiedCorrection", false);

    /**
     * These three lists are calculated from the threshold Props and can only be assigned in the
     * constructor, after the Props they depend on exist.
     */
    private final Prop<CList<IntervalThreshold>> temperatureIntervals;
    private final Prop<CList<Bean>> allThresholds;
    private final Prop<CList<Bean>> intensityThresholds;	
    
    // Manual exclusion list
    private final Prop<AnalysisExclusionList> exclusions = editable(
			AnalysisExclusionList.class, "exclusions",
			new AnalysisExclusionList());
    
	// Manual reference well selection
	private final Prop<AnalysisSelectionList> referenceWells = editable(
			AnalysisSelectionList.class, "referenceWells",
			new AnalysisSelectionList());
	
    //  Auto/ manual Genotype names - can be suggested automatically and/or set manually
	private final Prop<CList<HRMGenotype>> genotypes=editableList(HRMGenotype.class, "genotypes");
	/**
	 * Indexed by well number, null where no genotype was set; clusteringAllowed and
	 * clusteringMandatory look up every leaf's point index here, so its size must match the well
	 * count kept by resizeToWellCount.
	 */
	private final Prop<CList<HRMGenotype>> manualGenotypesByWell=editableList(HRMGenotype.class, "manualGenotypesByWell");
	/**
	 * Parallel per-well list, trimmed or padded with null in step with manualGenotypesByWell by
	 * resizeToWellCount.
	 */
	private final Prop<CList<ManualGenotypeOrigin>> manualGenotypeOriginsByWell=editableList(ManualGenotypeOrigin.class, "manualGenotypeOriginsByWell");
	
	/** Degree of polynomial to be fit to the background */
	private final Prop<Integer> backgroundPolynomialPower=
	        ranged("backgroundPolynomialPower", 1, 1, 5);
	
	/** Number of pieces to use when calculating the piecewise linear fit */
	private final Prop<Integer> numLineSegments=ranged("numLineSegments", 3, 3, 15);
	
	/** If set, shape-based clustering only */
	private final Prop<Boolean> showShapeOnly=editable("showShapeOnly", false);

    /** If set, show tri-line cuts */
    private final Prop<Boolean> showTriLineCuts=editable("showTriLineCuts", false);

    /** If set, attach the normalizing curves to the traces */
    private final Prop<Boolean> showNormalizingcurves=editable("showNormalizingcurves", false);

	/**
	 * Chooses the branch taken in makeNormalized and whether the public analyseNew attempts mount
	 * shifting; assigned in the constructor from the requested normaliser.
	 */
	private final Prop<NormalisationSetting> doNormalisation;

    /** If set, exclude negative samples */
    private final Prop<Boolean> excludeNegatives=editable("excludeNegatives", false);

    /** If set, cluster negative samples */
    private final Prop<Boolean> clusterNegatives=editable("clusterNegatives", false);
	
	/** Illustration for analysis bean */
	Prop<ImmutableIcon> illustration =create("illustration", ImmutableIcon.fromImage(PCRIcons.getImage(IconFactory.IconSize.MEDIUM,"analysis","hrm")));

	/** Uses a Task to ensure uniqueness of given names independently of Experiment structure */
	private SynchronousTaskExecutor genotypesUniqueNamingExe;
	
	/**
	 * Lowers the clustering confidence threshold MINCONF to 0.3 when isPeanutRun finds a matching
	 * run anywhere in the tree; other runs leave it as it is, and this method never raises it
	 * back.
	 */
	public void adjustSettingsBasedOnRun(Run run) {
		if(isPeanutRun(run)) {
			if(MINCONF.get()!=0.3) {
				MINCONF.set(0.3);
		
			}
		}
	}

	// Note we walk recursively down through the tree of runs
	// calling this on an internal run does not properly view the tree
	private static boolean isPeanutRun(Run run) {
		// Matches on the run's simple class name, so a subclass with a different simple name does
		// not match.
		if("PeanutRun".equals(run.getClass().getSimpleName())) {
			return true;
		} else {
			boolean isPeanut=false;
			// Both the subRuns Prop and its list may be null, in which case the run counts as a
			// leaf. The |= keeps walking all children, so the result is true if any descendant
			// matches.
			if(run.subRuns()!=null && run.subRuns().get()!=null) {
				CList<Run> kids=run.subRuns().get();
				for(Run kid: kids) {
					isPeanut|=isPeanutRun(kid);
				}
			}
			return isPeanut;
		}
	}

	/** 
	 * Default normaliser is bilinear Bezier
	 */
	public HRMAutoAnalysisSettings() {
	    // The no-argument constructor uses bilinear Bezier normalisation.
	    this(NormalisationSetting.BILINEAR_BEZIER);
	}
		
	/** 
	 * @param normaliserChoice normalisation to use
	 */
	public HRMAutoAnalysisSettings(NormalisationSetting normaliserChoice) {
		//Hide some of the Prop's in analysis editor bean
		illustration.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
		// Marks these Props so the analysis bean editor does not display them; they stay readable
		// through their accessors and PathSteps.
		target.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
		referenceWell.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
		initialInterval.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
		finalInterval.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
		intensityThreshold.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
		exclusions.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
		referenceWells.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
		useSetpoint.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
	
		// Created here rather than in a field initialiser because its default comes from the
		// constructor argument.
		doNormalisation = editable(NormalisationSetting.class, "doNormalisation",normaliserChoice);
		// build temperatureIntervals list from initial and final temperature intervals
		Calculation<List<IntervalThreshold>> thresholdCalc=Props.calculationOn(initialInterval, finalInterval).returning(
				new Source<List<IntervalThreshold>>() {
					@Override
					public List<IntervalThreshold> get()
							throws NoInstanceAvailableException {
						// The list order is initial, then final; the calculation is declared on
						// these two Props so that changes to either are reflected in
						// temperatureIntervals.
						List<IntervalThreshold> list= new ArrayList<IntervalThreshold>(2);
						list.add(initialInterval.get());
						list.add(finalInterval.get());
						return list;
					}
		});
		// CListCalculated wraps the calculation so that the Prop holds a list derived from the two
		// interval Props rather than a stored copy.
		temperatureIntervals=createList(IntervalThreshold.class, "temperatureIntervals", new CListCalculated<IntervalThreshold>(thresholdCalc));

		// build allThresholds list from all thresholds
		Calculation<List<Bean>> allThresholdsCalc=Props.calculationOn(initialInterval, finalInterval,intensityThreshold).returning(
				new Source<List<Bean>>() {
					@Override
					public List<Bean> get()
							throws NoInstanceAvailableException {
						List<Bean> list= new ArrayList<Bean>(2);
						list.add(initialInterval.get());
						list.add(finalInterval.get());
						// Order is initial interval, final interval, then the intensity threshold,
						// which is not an interval, hence the Bean element type.
						list.add(intensityThreshold.get());
						return list;
					}
		});
		allThresholds=createList(Bean.class, "allThresholds", new CListCalculated<Bean>(allThresholdsCalc));

		// build intensity thresholds list only
		Calculation<List<Bean>> intensityThresholdsCalc=Props.calculationOn(intensityThreshold).returning(
				new Source<List<Bean>>() {
					@Override
					public List<Bean> get()
							throws NoInstanceAvailableException {
						List<Bean> list= new ArrayList<Bean>(2);
						list.add(intensityThreshold.get());
						return list;
					}
		});
		intensityThresholds=createList(Bean.class, "intensityThresholds", new CListCalculated<Bean>(intensityThresholdsCalc));

		// Initialise task to give unique names to the genotypes
		Task genotypesUniqueNamingTask=UniqueNamesTask.get(genotypes); 
		// The executor is kept in a field so that the unique-naming task built over the genotypes
		// list lives as long as these settings.
		genotypesUniqueNamingExe = new SynchronousTaskExecutor(genotypesUniqueNamingTask);
	}
	
	/** 
	 * @param experiment 
	 * @return Standard HRMAutoAnalysis constructed around this settings object.
	 */
	@Override
	public HRMAutoAnalysis makeAnalysis(Experiment experiment) {
		// The analysis receives this instance, so it reads and edits these same settings.
		return new HRMAutoAnalysis(experiment, this);
	}
	
	/**
	 * @return exclusions
	 */
	public Prop<AnalysisExclusionList> exclusions() {
		return exclusions;
	}
	
	/**
	 * @return Reference well selection
	 */
	public Prop<AnalysisSelectionList> referenceWells() {
		return referenceWells;
	}

	/**
	 * @return Auto/ manual genotype names
	 */
	public Prop<CList<HRMGenotype>> genotypes() {
		return genotypes;
	}
	
	public Prop<CList<HRMGenotype>> manualGenotypesByWell() {
		return manualGenotypesByWell;
	}
	
	public Prop<CList<ManualGenotypeOrigin>> manualGenotypeOriginsByWell() {
        return manualGenotypeOriginsByWell;
    }

   
	/**
	 * @return list of temperatureIntervals
	 */
	public Prop<CList<IntervalThreshold>> temperatureIntervals() {
		return temperatureIntervals;
	}
	
	/**
	 * @return a list of all thresholds including initial&final temperature intervals
	 * and the intensity Threshold (not an interval)
	 */
	public Prop<CList<Bean>> allThresholds() {
		return allThresholds;
	}

	/**
	 * @return list of intensityThresholds
	 */
	public Prop<CList<Bean>> intensityThresholds() {
		return intensityThresholds;
	}
	
	
	/**
	 * @return intensityThreshold 
	 */
	public Prop<CoordinateThreshold> intensityThreshold() {
		return intensityThreshold;
	}
	
	/**
	 * @return True if useTemperature correction
	 */
	public Prop<Boolean> useTemperatureShift() {
		return useTemperatureShift;
	}
	
	/**
	 * @return standard deviation for filtering
	 */
	public Prop<Double> filterSD() {
		return filterSD;
	}

	/**
	 * @return Illustration for analysis
	 */
	@Override
	public Prop<ImmutableIcon> illustration() {
		return illustration;
	}
	

	/**
	 * @param values    values in the ArrayList
	 * @param startIndex   start index
	 * @param endIndex     end index 
	 * @return Average of the numbers, ignoring null elements
	 */
	public double avg(ArrayList<Integer> values, int startIndex, int endIndex) {
	    // Averages the non-null entries in the half-open range startIndex to endIndex. For [2,
	    // null, 4] over 0 to 3 the result is 3.0; if every entry is null the count is 0 and the
	    // result is NaN.
	    double sum = 0;
	    int count=0;
	    for (int i = startIndex; i < endIndex; i++) {
	    	if(values.get(i)!=null) {
	    		sum += (double)values.get(i);
	    		count++;
	    	}
	    }
	    return sum / count;
	}
	/**
	 * @param values    values in the ArrayList
	 * @param startIndex   start index
	 * @param endIndex     end index 

	 * @return SD of the numbers
	 */
	public double std(ArrayList<Integer> values, int startIndex, int endIndex) {
	    // Population standard deviation, dividing by the count rather than count minus one, over
	    // non-null entries. For [2, null, 4] the mean is 3, the squared deviations sum to 2 and
	    // the result is 1.0.
	    double sum = 0,sd=0;
	    int count=0;
	    for (int i = startIndex; i < endIndex; i++){
	    	if(values.get(i)!=null) {
	    		sum += (double)values.get(i);
	    		count++;
	    	}
	    }
	    double mean = sum / count;
	    for (int i = startIndex; i < endIndex; i++){
	    	if(values.get(i)!=null) {
	    		sd+=Math.pow(values.get(i)-mean, 2);
	    	}
	    }
	    sd /= count;
	    return Math.sqrt(sd);
	}
	
	/**
	 * Joins overlapping clusters until no permitted overlap remains
	 * @param tree		Cluster tree
	 * @param rectHeight unused
	 * @param overseers overseers that may prevent a join
	 * @return Array indicating which overseers prevented a join
	 */
	public boolean[] ReduceOverlappingClusters(BayesClusterTree tree,double  rectHeight,ArrayList<ClusteringOverseer> overseers) {
		// The outer loop runs until a full scan of all cluster pairs finds no overlapping pair
		// that every overseer allows; each join restarts the scan.
		boolean oneDone=true;
		int nRemoved=0;

		// Stays null when no overseers are given. Otherwise entry k is set if overseer k blocked
		// any overlapping pair during the whole reduction, even if other pairs were later joined;
		// analyseNew reads entry 0, which is the left/right overseer when it is present.
		boolean preventions[]=null;
		if(overseers!=null) {
		 	preventions =new boolean[overseers.size()];
		 	for(int i=0;i<preventions.length;i++){
		 		preventions[i]=false;
		 	}
		 }

		// while there's still some reducing to do
		reduce: while(oneDone) {
			oneDone=false;
			// Ellipses are recalculated on every pass because a join changes the clusters they
			// describe.
			tree.calculateDisplayableEllipses();
			// find two overlapping elipses
			for(int i=0; i<tree.nClusters();i++) {
				for(int j=i+1; j<tree.nClusters();j++) {
					Ellipse ei=tree.displayableEllipse[i];
					Ellipse ej=tree.displayableEllipse[j];
					// check for overlapping non-null ellipses
					if(ei!=null && ej!=null &&
					   tree.clusters.get(i)!=null && tree.clusters.get(j)!=null &&
					   ei.overlapWith(ej)) {
						boolean allowed=true;
						if(overseers!=null) {
						 	for(int k=0;k<overseers.size();k++){
						 		// Every overseer is consulted without short-circuiting, so each
						 		// one that blocks the pair is recorded in preventions even after
						 		// the join is already refused.
						 		boolean prevented=!overseers.get(k).clusteringAllowed(tree.clusters.get(i),tree.clusters.get(j));
						 		allowed = allowed & !prevented;
						 		if(prevented) preventions[k]=true;
						 	}
						 }
						if(allowed) {
							// After a join the cluster indices and ellipses are stale, so the
							// labelled continue restarts the while loop rather than carrying on
							// with j.
							tree.forceJoinClusters(i, j);
							oneDone=true;
							nRemoved++;
							// the ellipses are stale after a join, so start again
							continue reduce;
						}
					}
				}
			}
		}
		return preventions;
	}
	

	/**
	 * @param cluster  the cluster
	 * @param mountByWell mount of each well
	 * @return - True if all wells in the cluster are from the same mount
	 */
	public boolean sameMount(BayesClusterNode cluster, Map <Integer,Integer> mountByWell)
	{
		// get 1st well
		int mount,loc,clusterSize;
		// The first leaf's mount is the reference; every leaf's point index must be a key of
		// mountByWell. A single-leaf cluster is always reported as one mount.
		mount=mountByWell.get(cluster.getLeaf(0).pointIndex());
		clusterSize=cluster.size();
		boolean sameMount=true;
		// look at the other merged wells 
		for(loc = 1; loc <clusterSize; loc++) {
			// see if the mount of this well is the same as the head node
			if(mountByWell.get(cluster.getLeaf(loc).pointIndex())!=mount){
					sameMount=false;
					break;
			}
		}
		return sameMount;
	}
	/**
	 * Depends only on the first leaf's point index, using integer division by 16; for example
	 * index 37 gives 2.
	 */
	public  int mountOf(BayesClusterNode cluster)
	{
		// get 1st well
		int mount=cluster.getLeaf(0).pointIndex()/16;
		return mount;
	}
	/**
	 * @param cluster
	 * @param intervalByWell
	 * @return the max melting interval for any member of the cluster
	 */
	public int maxWidth(BayesClusterNode cluster,List<IndexPair> intervalByWell)
	{
		// A null cluster has width 0. Otherwise every leaf's point index must be a valid position
		// in intervalByWell, and the widest IndexPair wins.
		if(cluster==null) {return 0;}
		int width=0;
		for(int m=0; m <cluster.size(); m++) {
			IndexPair pair=intervalByWell.get(cluster.getLeaf(m).pointIndex());
			if(pair.width()>width) {  width=pair.width();}
		}
		
		return width;
	}
	/**
	 * Width is the last cut point minus the first, taken from each member's fit; cut points {40,
	 * 55, 70, 90} give 50. Used to pick the alignment candidate with the widest melting regions.
	 */
	public  int maxWidth(BayesClusterNode cluster,Map <Integer,PieceWiseFit> fitByWell)
	{
		if(cluster==null) {return 0;}

		int width=0;
		for(int m=0; m <cluster.size(); m++) {
		    int cutPoints[]=fitByWell.get(cluster.getLeaf(m).pointIndex()).getCutPoints();
		    int w= cutPoints[cutPoints.length-1]-cutPoints[0] ;
			if(w>width) { width=w;}
		}
		return width;
	}

	/**
	 * An IndexPair that also records which point or curve it belongs to; the two-argument
	 * constructor leaves the index at 0.
	 */
	class indexedIndexPair extends IndexPair
	{
	    /** index of the point/curve that the pair refers to */
	    public int index=0;
	    public indexedIndexPair(int i1, int i2) {
            super(i1, i2);
        }
	    public indexedIndexPair(int i1, int i2, int index) {
	        super(i1, i2);
	        this.index=index;
	    }
	    public indexedIndexPair(IndexPair pair, int index) {
            super(pair.i1, pair.i2);
            this.index=index;
        }
	}
	/** Utility function to check if a pair of melting intervals is good for mount alignment 
	 * returns true if the enclosing interval keeps at least 8 points clear of each end
	 */
	static boolean goodIndices(List<indexedIndexPair> indexPairs,List<indexedIndexPair> indexPairsRev,
	        int nPoints,int rev,int kk) {
		// The left end comes from indexPairs at position rev and the right end from indexPairsRev
		// at the mirrored position. With left 30 and right 50, halfSide is 10 and the enclosing
		// interval is 20 to 60; for 100 points and a margin of 8 both 20 >= 8 and 60 <= 92 hold,
		// so the pair is accepted.
		boolean good=true;
		int margin=8;

		indexedIndexPair leftPair=indexPairs.get(rev);
		indexedIndexPair rightPair=indexPairsRev.get(indexPairsRev.size()-1-rev);
		int left=leftPair.i1;
		int right=rightPair.i2;
		// distance of larger extension from centre
		int halfSide=(right-left)/2;
		// The enclosing interval would be left-halfSide,right+halfSide
		// If this goes within margin of either end - reject
		if( (left-halfSide<margin) || (right+halfSide>nPoints-margin )) { return false;}
		return good;
	}

	// ***************************************************************
	// bayesian clustering
	// ***************************************************************


	/**  Weighted low rank approximation of the curves.
	 * Rows are centred and weighted by their standard deviation, then
	 * each curve is projected onto the first two left singular vectors.
     * 
     * @param data - curves by well
     * @param nWells - number of wells in the result
     * @param equalizeAxes - rescale both axes of the projection to [-1,1]
     * @return projection for each well, null where there is no data
     */
    private static List<Vec> WLRA(TreeMap<Integer,List<Vec> > data, int nWells,boolean equalizeAxes) {
    	// Projects every well in data with none left out of the decomposition.
    	return WLRA(data, nWells, equalizeAxes,null);
    }
    /** Device aware wlra 
    *   iterates over the wells of each device passing them to WLRA
    *   If devices map is null or empty behaves as original WLRA
    */
    private static List<Vec> WLRA_dev(TreeMap<Integer,List<Vec> > data, int nWells,boolean equalizeAxes,Map<Integer,List<Integer>> devices){
    	// With a device map, each device's wells are renumbered 0, 1, 2 and so on in the order of
    	// the device's list, projected on their own, and written back at their well numbers. Each
    	// device therefore gets its own axes and, with equalizeAxes, its own rescaling to [-1, 1];
    	// wells missing from data stay null, and every listed well must be below nWells.
    	if(devices==null || devices.isEmpty()) return WLRA(data, nWells, equalizeAxes);
		List<Vec> projs=new ArrayList<Vec>(nWells);
    	for(int i=0;i<nWells;i++){
    		projs.add(null);			
    	}
    	for(Map.Entry<Integer,List<Integer>> entry:devices.entrySet()){
    		//collect data
    		TreeMap<Integer,List<Vec>> deviceData = new TreeMap<Integer,List<Vec>>();
    		int idx=0;
    		for(Integer well: entry.getValue()){
    			if(data.containsKey(well)){
	    			deviceData.put(idx, data.get(well));
	    			idx++;
	    		}
			}
			List<Vec> projections=WLRA(deviceData, deviceData.size(),equalizeAxes);
			idx=0;
			for(Integer well: entry.getValue()){
    			if(data.containsKey(well)){
    				projs.set(well,projections.get(idx));
					idx++;
    			}
    		}
    	}
    	return projs;
    }
    /**
     * Core weighted low rank approximator
     * @param toUse wells left out of the decomposition but still projected
     */
	private static List<Vec> WLRA(TreeMap<Integer,List<Vec> > data, int nWells,boolean equalizeAxes,List<Integer> toUse) {
		// The toUse argument lists wells left out of the decomposition. If no wells would remain,
		// each well present in data gets (0, 0) and every other position is null, so callers
		// always receive a list of size nWells.
		if(data.size()-((toUse==null)?0:toUse.size())<=0) {
			List<Vec> projs=new ArrayList<Vec>(nWells);
			for(int i=0;i<nWells;i++){
				if(data.containsKey(i)) {
					projs.add(Vecs.xy(0, 0));
				} else {
					projs.add(null);
				}
			}
			return projs;
		}
		// The copy lets excluded wells be removed without altering the caller's map.
		TreeMap<Integer,List<Vec>> dataMod = new TreeMap<>(data);
		// remove all wells intended to be excluded
		if (toUse!=null && toUse.size()>0) {
		    for(Integer i:toUse) {
		        dataMod.remove(i);
		    }
		}

		// create Jama matrix
        final Matrix X=new Matrix(dataMod.firstEntry().getValue().size(),dataMod.size());
		int j=0;
		for(List<Vec> mount: dataMod.values()) {
			int i=0;
			for(Vec p:mount) {
				X.set(i, j, p.y());
				i++;
			}
			j++;
		}
		
		//calculate mean and rmsd of each row of matrix
		double stds[]=new double[X.getRowDimension()];
		double means[]=new double[X.getRowDimension()];
		double stdMax=Double.NEGATIVE_INFINITY;
		// For each sample point, the mean and population standard deviation are taken across the
		// wells.
		for(int i=0; i<X.getRowDimension();i++){
			means[i]=0.0;
			stds[i]=0.0;
			for(j=0; j<X.getColumnDimension();j++) {
				means[i]+=X.get(i, j);
			}
			means[i]=means[i]/X.getColumnDimension();
			for(j=0; j<X.getColumnDimension();j++) {
				stds[i]+=Math.pow(X.get(i, j)-means[i],2);
			}
			stds[i]=stds[i]/X.getColumnDimension();
			stds[i]=Math.sqrt(stds[i]);
			stdMax=Math.max(stdMax, stds[i]);
		}

		// centre and weight matrix
		for(int i=0; i<X.getRowDimension();i++){
			for(j=0; j<X.getColumnDimension();j++) {
				// Each row is centred and multiplied by 0.9 times the largest row spread plus 0.1
				// times its own; with a largest spread of 2 and a row spread of 0.5 the weight is
				// 1.85, so no row's weight falls below 0.9 of the largest spread.
				X.set(i,j, (X.get(i,j)-means[i])*(0.9*stdMax+0.1*stds[i]));
			}
		}
		
		SingularValueDecomposition svd=X.svd();
		
		List<Vec> projs=new ArrayList<Vec>(nWells);
		for(int i=0;i<nWells;i++){
			projs.add(null);			
		}

		Matrix U=svd.getU();
		double xMin=Double.POSITIVE_INFINITY, xMax=Double.NEGATIVE_INFINITY,yMin=Double.POSITIVE_INFINITY,yMax=Double.NEGATIVE_INFINITY;
		j=0;
		for(int k:dataMod.keySet()){
			double x=0,y=0;
			// Each well's column is projected onto the first two left singular vectors; when only
			// one exists, y stays 0.
			if(U.getColumnDimension()>=2){
				for(int i=0;i<X.getRowDimension();i++){
					x+=X.get(i, j)*U.get(i, 0);
					y+=X.get(i, j)*U.get(i, 1);
				}
			} else if (U.getColumnDimension()==1){
				for(int i=0;i<X.getRowDimension();i++){
					x+=X.get(i, j)*U.get(i, 0);
				}
			}
			xMin=Math.min(xMin, x);
			yMin=Math.min(yMin,y);
			xMax=Math.max(xMax, x);
			yMax=Math.max(yMax,y);
			// Results are stored at the well's own key, which must be below nWells.
			projs.set(k,Vecs.xy(x, y));
			j++;
		}
        // Calculate projections of excluded curves
        if (toUse!=null && toUse.size()>0) {
            // Excluded wells are centred and weighted with the same means, spreads and singular
            // vectors, so they land in the same plane without shaping its axes; they also do not
            // contribute to the minimum and maximum used for rescaling.
            for(int k:toUse) {
                double x=0,y=0;
                List<Vec> vector=data.get(k);
                if(vector!=null){
                    for(int i=0;i<X.getRowDimension();i++){
                        double scaledPoint=(vector.get(i).y()-means[i]) * ( 0.9*stdMax+0.1* stds[i]);
                        x+=scaledPoint*U.get(i, 0);
                        y+=scaledPoint*U.get(i, 1);
                    }
                }
                projs.set(k,Vecs.xy(x, y));
            }
        }

		// Rescaling runs only when both ranges are finite and positive. For x between -4 and 6, x
		// = 1 maps to 2 * 5 / 10 - 1 = 0. Because the limits come from included wells only,
		// excluded wells can fall outside [-1, 1].
		if(equalizeAxes && !Double.isNaN(xMin) && !Double.isNaN(xMax)&& !Double.isNaN(yMin) && !Double.isNaN(yMax) && !Double.isInfinite(xMin) && !Double.isInfinite(xMax)&& !Double.isInfinite(yMin) && !Double.isInfinite(yMax) && xMax>xMin && yMax>yMin) {
			for(int k:data.keySet()){
				double x=projs.get(k).x();
				double y=projs.get(k).y();
				projs.set(k,Vecs.xy(2*(x-xMin)/(xMax-xMin)-1, 2*(y-yMin)/(yMax-yMin)-1));
			}
		}

		return projs;
	}

	private static final double LROVERSEERPARAM=0.35;
	/**
	 * Compares the x of get(0) on each node. If either lies within 0.35 of zero the join is
	 * allowed but not mandatory. Otherwise the XOR is true only for equal signs: -0.5 with -0.8 is
	 * allowed and mandatory, while -0.5 with 0.8 is blocked.
	 */
	private static final ClusteringOverseer LR_OVERSEER_PARAM = new ClusteringOverseer() {
		@Override
		public boolean clusteringAllowed(BayesClusterNode leftNode, BayesClusterNode rightNode) {
			if(Math.abs(leftNode.get(0).x())<LROVERSEERPARAM || Math.abs(rightNode.get(0).x())<LROVERSEERPARAM) { return true;}
			return (leftNode.get(0).x()<0) ^(rightNode.get(0).x()>0);
		}
		
		@Override
		public boolean clusteringMandatory(BayesClusterNode leftNode, BayesClusterNode rightNode) {
			if(Math.abs(leftNode.get(0).x())<LROVERSEERPARAM || Math.abs(rightNode.get(0).x())<LROVERSEERPARAM) return false;
			return  (leftNode.get(0).x()<0) ^(rightNode.get(0).x()>0);
		}
		
		@Override
		public String overseerName() {
			return "Left/right clustering";
		}
	};

	/**
	 * Each PathStep maps a settings object to one of its Props, so code holding only a path can
	 * reach the Prop; the steps below follow the same pattern.
	 */
	public static final PathStep<HRMAutoAnalysisSettings, Integer> toBackgroundPolynomialPower = new PathStep<HRMAutoAnalysisSettings, Integer>() {
		@Override
		public Prop<Integer> transform(HRMAutoAnalysisSettings settings) {
			return settings.backgroundPolynomialPower();
		}
	};
	public static final PathStep<HRMAutoAnalysisSettings, Boolean> toShowShapeOnly = new PathStep<HRMAutoAnalysisSettings, Boolean>() {
		@Override
		public Prop<Boolean> transform(HRMAutoAnalysisSettings settings) {
			return settings.showShapeOnly();
		}
	};
	public static final PathStep<HRMAutoAnalysisSettings, Double> toMinConf = new PathStep<HRMAutoAnalysisSettings, Double>() {
		@Override
		public Prop<Double> transform(HRMAutoAnalysisSettings settings) {
			return settings.minConf();
		}
	};
	public static final PathStep<HRMAutoAnalysisSettings, NormalisationSetting> toDoNormalisation = new PathStep<HRMAutoAnalysisSettings, NormalisationSetting>() {
		@Override
		public Prop<NormalisationSetting> transform(HRMAutoAnalysisSettings settings) {
			return settings.doNormalisation();
		}
	};
	public static final PathStep<HRMAutoAnalysisSettings, Boolean> toShowNormalizingCurves = new PathStep<HRMAutoAnalysisSettings, Boolean>() {
		@Override
		public Prop<Boolean> transform(HRMAutoAnalysisSettings settings) {
			return settings.showNormalizingCurves();
		}
	};
	public static final PathStep<HRMAutoAnalysisSettings, Boolean> toShowTriLineCuts = new PathStep<HRMAutoAnalysisSettings, Boolean>() {
		@Override
		public Prop<Boolean> transform(HRMAutoAnalysisSettings settings) {
			return settings.showTriLineCuts();
		}
	};
	public static final PathStep<HRMAutoAnalysisSettings, Integer> toNumLineSegments = new PathStep<HRMAutoAnalysisSettings, Integer>() {
		@Override
		public Prop<Integer> transform(HRMAutoAnalysisSettings settings) {
			return settings.numLineSegments();
		}
	};
	public static final PathStep<HRMAutoAnalysisSettings, Boolean> toExcludeNegatives = new PathStep<HRMAutoAnalysisSettings, Boolean>() {
		@Override
		public Prop<Boolean> transform(HRMAutoAnalysisSettings settings) {
			return settings.excludeNegatives();
		}
	};
	public static final PathStep<HRMAutoAnalysisSettings, Boolean> toClusterNegatives = new PathStep<HRMAutoAnalysisSettings, Boolean>() {
		@Override
		public Prop<Boolean> transform(HRMAutoAnalysisSettings settings) {
			return settings.clusterNegatives();
		}
	};
	public static final PathStep<HRMAutoAnalysisSettings, PCRTarget> toTarget = new PathStep<HRMAutoAnalysisSettings, PCRTarget>() {
		@Override
		public Prop<PCRTarget> transform(HRMAutoAnalysisSettings settings) {
			return settings.target();
		}
	};
	public static final PathStep<HRMAutoAnalysisSettings, Well> toReferenceWell = new PathStep<HRMAutoAnalysisSettings, Well>() {
		@Override
		public Prop<Well> transform(HRMAutoAnalysisSettings settings) {
			return settings.referenceWell();
		}
	};
	public static final PathStep<HRMAutoAnalysisSettings, Boolean> toUseSetpoint = new PathStep<HRMAutoAnalysisSettings, Boolean>() {
		@Override
		public Prop<Boolean> transform(HRMAutoAnalysisSettings settings) {
			return settings.useSetpoint();
		}
	};
	public static final PathStep<HRMAutoAnalysisSettings, CList<IntervalThreshold>> toTemperatureIntervals = new PathStep<HRMAutoAnalysisSettings, CList<IntervalThreshold>>() {
		@Override
		public Prop<CList<IntervalThreshold>> transform(HRMAutoAnalysisSettings settings) {
			return settings.temperatureIntervals();
		}
	};
	public static final PathStep<HRMAutoAnalysisSettings, CList<Bean>> toAllThresholds = new PathStep<HRMAutoAnalysisSettings, CList<Bean>>() {
		@Override
		public Prop<CList<Bean>> transform(HRMAutoAnalysisSettings settings) {
			return settings.allThresholds();
		}
	};
	public static final PathStep<HRMAutoAnalysisSettings, CList<Bean>> toIntensityThresholds = new PathStep<HRMAutoAnalysisSettings, CList<Bean>>() {
		@Override
		public Prop<CList<Bean>> transform(HRMAutoAnalysisSettings settings) {
			return settings.intensityThresholds();
		}
	};
	public static final PathStep<HRMAutoAnalysisSettings, Double> toFilterSD = new PathStep<HRMAutoAnalysisSettings, Double>() {
		@Override
		public Prop<Double> transform(HRMAutoAnalysisSettings settings) {
			return settings.filterSD();
		}
	};
	public static final PathStep<HRMAutoAnalysisSettings, Boolean> toUseTemperatureShift = new PathStep<HRMAutoAnalysisSettings, Boolean>() {
		@Override
		public Prop<Boolean> transform(HRMAutoAnalysisSettings settings) {
			return settings.useTemperatureShift();
		}
	};
	public static final PathStep<HRMAutoAnalysisSettings, Boolean> toUseBilinearNormalisation = new PathStep<HRMAutoAnalysisSettings, Boolean>() {
		@Override
		public Prop<Boolean> transform(HRMAutoAnalysisSettings settings) {
			return settings.useBilinearNormalisation();
		}
	};
	public static final PathStep<HRMAutoAnalysisSettings, CoordinateThreshold> toIntensityThreshold = new PathStep<HRMAutoAnalysisSettings, CoordinateThreshold>() {
		@Override
		public Prop<CoordinateThreshold> transform(HRMAutoAnalysisSettings settings) {
			return settings.intensityThreshold();
		}
	};
	public static final PathStep<HRMAutoAnalysisSettings, AnalysisExclusionList> toExclusions = new PathStep<HRMAutoAnalysisSettings, AnalysisExclusionList>() {
		@Override
		public Prop<AnalysisExclusionList> transform(HRMAutoAnalysisSettings settings) {
			return settings.exclusions();
		}
	};
	public static final PathStep<HRMAutoAnalysisSettings, AnalysisSelectionList> toReferenceWells = new PathStep<HRMAutoAnalysisSettings, AnalysisSelectionList>() {
		@Override
		public Prop<AnalysisSelectionList> transform(HRMAutoAnalysisSettings settings) {
			return settings.referenceWells();
		}
	};
	public static PathStep<HRMAutoAnalysisSettings, CList<HRMGenotype>> toGenotypes = new PathStep<HRMAutoAnalysisSettings, CList<HRMGenotype>>() {
		@Override
		public Prop<CList<HRMGenotype>> transform(HRMAutoAnalysisSettings settings) {
			return settings.genotypes();
		}
	};
	public static PathStep<HRMAutoAnalysisSettings, CList<HRMGenotype>> toManualGenotypesByWell = new PathStep<HRMAutoAnalysisSettings, CList<HRMGenotype>>() {
		@Override
		public Prop<CList<HRMGenotype>> transform(HRMAutoAnalysisSettings settings) {
			return settings.manualGenotypesByWell();
		}
	};

	/**
	 * Looks only at the mount entries for the first leaf of each node and never makes a join
	 * mandatory; used to cluster the mount-shifted projections during alignment.
	 */
	private static final ClusteringOverseer LR_OVERSEER(Map<Integer,Integer> mounts) {
		return new ClusteringOverseer() {
			@Override
			public boolean clusteringAllowed(	BayesClusterNode leftNode, BayesClusterNode rightNode) {
				return mounts.get(leftNode.getLeaf(0).pointIndex()) ==  mounts.get(rightNode.getLeaf(0).pointIndex()) ;
			}
			 
			@Override
			public boolean clusteringMandatory(	BayesClusterNode leftNode, BayesClusterNode rightNode) {
				 return false;
			}
			
			@Override
			public String overseerName() {
				return "Prevent inter-mount clustering";
			}
		};
	}
	
	/**
	 * The wrapped overseer is consulted first and can veto a join; the device check then compares
	 * the first leaf of each node. A join is mandatory only when it is allowed here and the
	 * wrapped overseer also demands it.
	 */
	private static final ClusteringOverseer DEVICE_OVERSEER( final Map<Integer,Integer> devices,  final ClusteringOverseer lr) {
		return  new ClusteringOverseer() {
			@Override
			public boolean clusteringAllowed(	BayesClusterNode leftNode, BayesClusterNode rightNode) {
				if(!lr.clusteringAllowed(leftNode, rightNode)) return false;

				return devices.get(leftNode.getLeaf(0).pointIndex()) ==  devices.get(rightNode.getLeaf(0).pointIndex()) ;
			}
			 

			@Override
			public boolean clusteringMandatory(	BayesClusterNode left, BayesClusterNode right) {
				 return clusteringAllowed(left,right) && lr.clusteringMandatory(left, right);
			}
			
			@Override
			public String overseerName() {
				return "Prevent inter-device clustering";
			}
		};
	}

	/** 
	 * Normalises the curve section yPoints according to the selected normalisation.
	 * With showNormalizingcurves set, the points of originalTrace are replaced by
	 * NormVecs carrying the lower and upper backgrounds.
	 */
	private List<Vec> makeNormalized(List<Vec> yPoints, PieceWiseFit piecewiseFit, int[] backgroundIndices, List<Vec> originalTrace, int backgroundPower, List<Problem> problems) {
		// NONE returns a copy of the whole original trace rather than the section in yPoints, so
		// its length is the full curve length.
		if (NormalisationSetting.NONE.equals(doNormalisation().get())) {

			return new ArrayList<Vec>(originalTrace);

		} else if (NormalisationSetting.RESCALE.equals(doNormalisation().get())) {

			// RESCALE divides every point of the whole trace by the trace maximum; with a maximum
			// of 8, a value of 4 becomes 0.5.
			List<Vec> result = new ArrayList<Vec>(originalTrace.size());
			double maxIntensity = Double.NEGATIVE_INFINITY;

			// locate maxIntensity
			for (Vec p : originalTrace) {
				maxIntensity = Math.max(maxIntensity, p.y());
			}

			for (Vec p : originalTrace) {
				result.add(Vecs.xy(p.x(), p.y() / maxIntensity));
			}

			return result;
		  
		} else if (NormalisationSetting.LEASTSQUARES.equals(doNormalisation().get())) {
		 
			// least-squares fit of the trace plus a polynomial background to the average raw curve
			Matrix A = new Matrix(originalTrace.size(), backgroundPower + 1);
			Matrix r = new Matrix(originalTrace.size(), 1);

			for (int j = 0; j < originalTrace.size(); j++) {
				A.set(j, 0, originalTrace.get(j).y());
				for (int i = 1; i <= backgroundPower; i++) {
					A.set(j, i,
							     Math.pow((avgRawCurve.get(j).x() - avgRawCurve.get(0).x()) /
										 (avgRawCurve.get(avgRawCurve.size() - 1).x() - avgRawCurve.get(0).x()), i - 1));
				}
				r.set(j, 0, avgRawCurve.get(j).y());
			}

			// Jama's solve gives the least-squares solution for a non-square matrix, so the fitted
			// coefficients best match the average raw curve.
			Matrix solution = A.solve(r);
			List<Vec> result = new ArrayList<Vec>(originalTrace.size());
			for (Vec p : originalTrace) {
				// rescale x to range of avg data 
				double xNew=(p.x() - avgRawCurve.get(0).x()) /
						(avgRawCurve.get(avgRawCurve.size() - 1).x() - avgRawCurve.get(0).x());

				// Applies the fitted scale and background polynomial to every point of the whole
				// trace, using each point's own x rescaled to the average curve's range.
				double yNew=solution.get(0, 0)*(p.y());
				for (int j = 1; j <= backgroundPower; j++) {
					yNew += solution.get(j, 0) * Math.pow(xNew, j - 1);
				}
				result.add(Vecs.xy(p.x(), yNew));
			}
			return result;
		} else {
		
			List<Vec> result = new ArrayList<Vec>(yPoints.size());
	
			// Background fraction times curve length, with a floor of 3; 0.2 of 200 points gives
			// 40.
			int leftIndex = (int)(MIN_BACKGROUND_POINTS.get() * originalTrace.size());
			if (leftIndex < 3) {
		        problems.add(PCR.numberProblem("Minimum number of background too low ("
		                        + leftIndex +
		                        "&lt;3) for curve with "+originalTrace.size()+" points.",
		                        "Normalizing",
		                        Problem.ProblemSeverity.INFO,
		                        MIN_BACKGROUND_POINTS,
		                        MIN_BACKGROUND_POINTS_MIN,
		                        MIN_BACKGROUND_POINTS_MAX, 
		                        "Minimum fraction of data used as background"));
			    leftIndex=3;
			}
			//check that the background indices are acceptable
			if (backgroundIndices[0] < leftIndex) {
			    problems.add(PCR.numberProblem("Check for minimum number of background points failed ("
                                + backgroundIndices[0] +
                                "&lt;" + leftIndex +
			                    ") for curve with "+originalTrace.size()+" points.",
                                "Normalizing",
                                Problem.ProblemSeverity.INFO,
                                MIN_BACKGROUND_POINTS,
                                MIN_BACKGROUND_POINTS_MIN,
                                MIN_BACKGROUND_POINTS_MAX, 
                                "Minimum fraction of data used as background"));
            }
			if (backgroundIndices[1] > piecewiseFit.nPoints() - leftIndex) {
                problems.add(PCR.numberProblem("Check for minimum number of background points failed ("
                                + backgroundIndices[1] +
                                "&gt;" + (piecewiseFit.nPoints() - leftIndex) +
                                ") for curve with "+originalTrace.size()+" points.",
                                "Normalizing",
                                Problem.ProblemSeverity.INFO,
                                MIN_BACKGROUND_POINTS,
                                MIN_BACKGROUND_POINTS_MIN,
                                MIN_BACKGROUND_POINTS_MAX, 
                                "Minimum fraction of data used as background"));
            }

			// The left background is fitted from the start of the trace and the right background
			// up to piecewiseFit.nPoints(); each fit has degree backgroundPower.
			double l1[] = PolyTools.fit(originalTrace, 0, Math.max(backgroundIndices[0], leftIndex), backgroundPower);
			double l2[] = PolyTools.fit(originalTrace, Math.min(backgroundIndices[1], piecewiseFit.nPoints() - leftIndex), piecewiseFit.nPoints(), backgroundPower);

			// tangents to the background fits at the ends of the region of interest
			double[] leftTangent = PolyTools.tangent(l1, yPoints.get(0).x());
			// Each tangent is used as intercept at index 0 and slope at index 1, evaluated at the
			// first and last x of the section.
			double[] rightTangent = PolyTools.tangent(l2, yPoints.get(yPoints.size()-1).x());

			double midX= (yPoints.get(0).x()+yPoints.get(yPoints.size()-1).x())/2.0;
			// the tangents' values at midX
			double ml1b0=leftTangent[1]*midX+leftTangent[0];
			// With a left tangent 1 + 0.01x and a right tangent 0.2 - 0.002x at midX 50, these
			// values are 1.5 and 0.1.
			double ml2b0=rightTangent[1]*midX+rightTangent[0];
			// each tangent moved parallel to pass through the other tangent's value at midX
			double[] leftMoved = {leftTangent[0]-ml1b0+ml2b0, leftTangent[1]};
			// In that example the moved left line has intercept 1 - 1.5 + 0.1 = -0.4 and passes
			// through 0.1 at midX, while the moved right line has intercept 1.6 and passes through
			// 1.5.
			double[] rightMoved = {rightTangent[0]-ml2b0+ml1b0, rightTangent[1]};

			// upper and lower background lines on each side
			double[] leftUpper;
			double[] leftLower;
			// Each tangent and its moved copy share a slope, so comparing intercepts orders them
			// at every x. In the example, the left tangent (intercept 1) is upper; on the right,
			// the moved line (1.6) is upper.
			if (leftTangent[0] > leftMoved[0]) {
				leftUpper=leftTangent;
				leftLower=leftMoved;
			} else {
				leftUpper=leftMoved;
				leftLower=leftTangent;
			}
			double[] rightUpper;
			double[] rightLower;
			if (rightTangent[0] > rightMoved[0]) {
				rightUpper=rightTangent;
				rightLower=rightMoved;
			} else {
				rightUpper=rightMoved;
				rightLower=rightTangent;
			}

			double startX=yPoints.get(0).x();
			double endX=yPoints.get(yPoints.size()-1).x();
			// control points of the quadratic Bezier curves for the upper and lower backgrounds
			double upperStart=leftUpper[1]*startX+leftUpper[0];
			double upperMid=leftUpper[1]*midX+leftUpper[0];
			double upperEnd=rightUpper[1]*endX+rightUpper[0];
			double lowerStart=leftLower[1]*startX+leftLower[0];
			double lowerMid=leftLower[1]*midX+leftLower[0];
			double lowerEnd=rightLower[1]*endX+rightLower[0];

			for (Vec p : yPoints) {
			    double x=p.x();
			    double y=p.y();
			    double vx=(x-startX)/(endX-startX);
			    // vx runs from 0 at startX to 1 at endX and weights the quadratic Bezier between
			    // the start, middle and end values. Dividing then maps the lower background to 0
			    // and the upper to 1; y = 0.8 with backgrounds 0.1 and 1.5 becomes 0.5.
			    double maxBackground=Math.pow(1-vx,2)*upperStart+2*(1-vx)*vx*upperMid+vx*vx*upperEnd;
			    double minBackground=Math.pow(1-vx,2)*lowerStart+2*(1-vx)*vx*lowerMid+vx*vx*lowerEnd;
			    result.add(Vecs.xy(x, (y-minBackground)/(maxBackground-minBackground)));
			}
			// Replaces the caller's originalTrace elements in place with NormVecs carrying the
			// point, lower background and upper background, so the curve lists passed to
			// analyseNew are modified. Points before startX or after endX use the straight side
			// lines and the rest use the Bezier curves.
			if(showNormalizingcurves.get()) {
				ListIterator<Vec> li=originalTrace.listIterator();
				while(li.hasNext()) {
					Vec p=li.next();
					Vec pi=Vecs.xy(p.x(),p.y());
					if(pi.x()<startX) {
						li.set(new NormVec(pi,Vecs.xy(pi.x(), leftLower[1]*pi.x()+leftLower[0]),Vecs.xy(pi.x(), leftUpper[1]*pi.x()+leftUpper[0])));
					} else if (pi.x()>endX) {
						li.set(new NormVec(pi,Vecs.xy(pi.x(), rightLower[1]*pi.x()+rightLower[0]),Vecs.xy(pi.x(), rightUpper[1]*pi.x()+rightUpper[0])));
					} else {
						double x=p.x();
						double vx=(x-startX)/(endX-startX);
						double maxBackground=Math.pow(1-vx,2)*upperStart+2*(1-vx)*vx*upperMid+vx*vx*upperEnd;
						double minBackground=Math.pow(1-vx,2)*lowerStart+2*(1-vx)*vx*lowerMid+vx*vx*lowerEnd;
						li.set(new NormVec(pi,Vecs.xy(x, minBackground),Vecs.xy(x, maxBackground)));
					}
				}
			}

			return result;
		}
	}
	/**
	 * Returns (x / (max - min)) raised to the number of ranges. Ranges {1, 3, 5} with x = 1 give
	 * (1/4)^3 = 1/64; analyseNew always passes at least two ranges here.
	 */
	private static double rectP(List<Double> ranges,double x) {
		double min=Double.POSITIVE_INFINITY;
		double max=Double.NEGATIVE_INFINITY;
		for(Double r:ranges) {
			min=Math.min(min, r);
			max=Math.max(max, r);
		}
		return Math.pow(x/(max-min),ranges.size());
	}
	/**
	 * Product over the ranges of x times rate times exp(-rate * r), with the rate equal to one
	 * over the mean range. For ranges {1, 3} and x = 0.5 the rate is 0.5 and the result is about
	 * 0.1516 * 0.0558 = 0.0085.
	 */
	private static double expP(List<Double> ranges,double x) {
		double sum=0;
		for(Double r:ranges) {
			sum+=r;
		}
		double mean=1.0/(sum/ranges.size());
		double p=1;
		for(Double r:ranges) {
			p*=x*mean*Math.exp(-mean*r);
		}
		return p;
	}

	/**
	 * Averages x and y point by point across all entries; the length comes from the first entry,
	 * so every curve must be at least that long. Returns null for an empty map.
	 */
	private static List<Vec> avg(TreeMap<Integer,List<Vec> >  mountsToAvg) {
		List<Vec> result = null;
		if(mountsToAvg.size()==0) return null;
		int length=mountsToAvg.firstEntry().getValue().size();
		result = new ArrayList<Vec>(length);
		
		for (int i = 0; i < length; i++) {
			double avgY = 0;
			double sumX = 0;
			for (int j : mountsToAvg.keySet()) {
				avgY +=mountsToAvg.get(j).get(i).y();
				sumX += mountsToAvg.get(j).get(i).x();
		    }

			avgY = avgY/mountsToAvg.size();

			result.add(Vecs.xy(sumX / mountsToAvg.size(), avgY));
		}
		return result;
	}
	
	/**
	 * Analyse the list of curve data on the given layout
	 * @param originalCurves passed on when the analysis is rerun
	 * @param curves curve of each well, null for wells without data
	 * @param listener progress listener
	 * @param cancelled set when the analysis should stop
	 * @param layout plate layout
	 * @param index layout index
	 * @return result of the analysis
	 */
	public ListAnalysisResult<BayesClusterTree,HRMCall> analyseNew(List<List<Vec>> originalCurves,
		      List<List<Vec>> curves,
			  ListAnalysis.AnalysisProgressListener listener,
			  AtomicBoolean cancelled, Prop<Layout> layout,
			  Prop<Integer> index) {
	    // Only bilinear Bezier normalisation tries mount shifting. The manual suppression flag
	    // disables it and passes the Prop's name as the reason that appears in god-mode problems.
	    if (!NormalisationSetting.BILINEAR_BEZIER.equals(doNormalisation().get())) {
	        return analyseNew(originalCurves, curves, listener, cancelled, layout, index, false, "");
	    } else if (manuallySuppressMountBiasCorrection.get()) {
            return analyseNew(originalCurves, curves, listener, cancelled, layout, index, false, 
                    manuallySuppressMountBiasCorrection.getName().getString());
	    }
        return analyseNew(originalCurves, curves, listener, cancelled, 
            layout, index, true);
	}
	
	/**
	 * @param mountShift Should we apply mount shifts
	*/
    private ListAnalysisResult<BayesClusterTree,HRMCall> analyseNew(List<List<Vec>> originalCurves,
            List<List<Vec>> curves, ListAnalysis.AnalysisProgressListener listener,
            AtomicBoolean cancelled, Prop<Layout> layout, Prop<Integer> index,
            boolean mountShift) {
        // Delegates with an empty reason, which the god-mode diagnostics treat as no reason given.
        return analyseNew(originalCurves, curves, listener, cancelled, layout, index, mountShift, "");
    }
	
    
    /**
     * Cuts each well's curve to the interval shifted by its mount's shift, normalises it,
     * subtracts the mean curve and stores the projections under MOUNTSHIFTED in pcaPoints.
     * @param wells			wells to process
     * @param shifts		shift for each mount
     * @param mounts		mount of each well
     * @param leftEnd		left end of the interval of interest
     * @param rightEnd		right end of the interval of interest
     * @param original		original curves
     * @param data			curves by processing stage. Fills MOUNTSHIFTED,
     * 							NORMALIZED|MOUNTSHIFTED and NORMALIZED|SUBTRACTED|MOUNTSHIFTED,
     * 							which must already be allocated.
     * @param fits			piecewise fits of the original curves
     * @param devices		whether the layout has a device level
     * @param pcaPoints		projections by processing stage
     * @param nWells		number of wells
     * @param wellsByDevice	wells of each device
     * @param first			whether this is the first pass
     * @param issues		problems found
     * @return false if a shifted interval lies outside its curve
     */
    private boolean makeShiftCurves (
    		Set<Integer> wells,
    		int[] shifts,
    		Map<Integer, Integer> mounts,
    		int leftEnd, int rightEnd,
    		List<List<Vec>> original,
    		TreeMap<Integer, TreeMap<Integer, List<Vec>>> data,
    		TreeMap<Integer, PieceWiseFit> fits,
    		boolean devices,
    		TreeMap<Integer,List<Vec>> pcaPoints,
    		int nWells,
    		Map<Integer,List<Integer>> wellsByDevice,boolean first,List<Problem>issues
    		) {
    	// Every shifted window is checked and stored before any normalisation; the method returns
    	// false at the first window outside its curve. With ends 40 and 160 and a shift of 5, the
    	// window is points 35 to 155.
    	for (int well : wells) {
    		int shift = shifts[mounts.get(well)];
    		if (leftEnd - shift < 0 || rightEnd - shift > original.get(well).size()) return false;
    		
    		data.get(MOUNTSHIFTED).put(well, new ArrayList<Vec>(original.get(well).subList(leftEnd - shift, rightEnd - shift)));
    	}
    	
    	for (int well : wells) {
    		int shift = shifts[mounts.get(well)];
    		// The shifted window ends also serve as the background limits, so the background
    		// regions move with the mount.
    		List<Vec> points = makeNormalized(
    				data.get(MOUNTSHIFTED).get(well),
    				fits.get(well),
    				new int[]{leftEnd - shift, rightEnd - shift},
    				original.get(well),(Integer)backgroundPolynomialPower().get(),issues);
    		data.get(NORMALIZED|MOUNTSHIFTED).put(well, points);
    	}
    	// The average is taken over every curve in the normalised map, which analyseNew fills with
    	// the same set of wells on each pass.
    	List<Vec> avgShifted = avg(data.get(NORMALIZED|MOUNTSHIFTED));
    	
    	for (int well : wells) {
    		List<Vec> curve = data.get(NORMALIZED|MOUNTSHIFTED).get(well);
    		List<Vec> subtracted = new ArrayList<Vec>(curve.size());
    		for (int i = 0; i < curve.size(); ++i) {
    			// The average's x replaces each well's own x, so differently shifted windows share
    			// a common axis.
    			subtracted.add(Vecs.xy(avgShifted.get(i).x(), curve.get(i).y() - avgShifted.get(i).y()));
    		}
    		data.get(NORMALIZED|SUBTRACTED|MOUNTSHIFTED).put(well, subtracted);
    	}
    	
    	// The normalised curves are rewritten in place with the average x as well, so later
    	// HRMCalls see the common axis.
    	for (int well : wells) {
    		List<Vec> curve = data.get(NORMALIZED|MOUNTSHIFTED).get(well);
    		for (int i = 0; i < curve.size(); ++i) {
    			curve.set(i, Vecs.xy(avgShifted.get(i).x(), curve.get(i).y()));
    		}
    	}

    	// Only the first pass with a device level projects each device separately; the second pass
    	// projects the whole plate together.
    	if (first&&devices) {
    	    pcaPoints.put(MOUNTSHIFTED, WLRA_dev(data.get(NORMALIZED|SUBTRACTED|MOUNTSHIFTED), nWells,true,wellsByDevice));
    	} else {
    	    pcaPoints.put(MOUNTSHIFTED, WLRA(data.get(NORMALIZED|SUBTRACTED|MOUNTSHIFTED), nWells,true));
    	}
    	return true;
    }
    
    /** Returns index of the only cluster of refTree that all the given clusters belong to.
     * If there is no such cluster, returns -1.
     */
    private int joined(Iterable<BayesClusterNode> clusters, BayesClusterTree refTree) {
    	// Every leaf of every given cluster is looked up in refTree's classifier. If all land in
    	// cluster 2 the result is 2, a single leaf in another cluster gives -1, and no leaves at
    	// all also gives -1.
    	int clusterId = -1;
    
    	for (BayesClusterNode cluster : clusters) {
    		for (int index = 0; index < cluster.size(); ++index) {
    			int refClusterId = refTree.classifier(cluster.getLeaf(index).pointIndex());
    			if (clusterId < 0) clusterId = refClusterId;
    			if (clusterId != refClusterId) return -1;
    		}
    	}
    	
    	return clusterId;
    }
	/**
	 * @param mountShift Should we apply mount shifts
	 * @param reason why mount bias correction is suppressed, reported in god mode
	*/
	private ListAnalysisResult<BayesClusterTree,HRMCall> analyseNew(List<List<Vec>> originalCurves,
		    List<List<Vec>> curves,
			ListAnalysis.AnalysisProgressListener listener,AtomicBoolean cancelled,Prop<Layout> layout,Prop<Integer> index,
			boolean mountShift,String reason) {
		System.out.println("Analyse called!");
		// the issues found during this analysis that need to be passed back to the host
		List<Problem> issues = new ArrayList<Problem>();
		// The same map instance is handed to every HRMCallDefault created below.
		Map<String,Double> deviceMap = new HashMap<String,Double>();

		List<HRMCall> hrmCalls=new ArrayList<HRMCall>(curves==null?0:curves.size());
		// top level cluster tree for result model
		BayesClusterTree clusters = new BayesClusterTree();
		if(curves!=null && curves.size()>0) {
			DetailedAnalysisProgressListener progress;
			// use the detailed listener if given, otherwise wrap the plain one
			if(listener instanceof DetailedAnalysisProgressListener){
				progress=(DetailedAnalysisProgressListener)listener;
			} else {
				progress=new DetailedAnalysisProgressListener() {
					@Override
					public void progress(double progress) {
						listener.progress(progress);
					}
					@Override
					public void progress(DetailedProgress progress) {
				    	listener.progress(progress.progressOnTask());
					}
				};
			}
        	progress.progress(new DetailedProgress(1, 10, 0, "Initializing"));
			TreeMap<Integer,Integer> wellMounts =new TreeMap<Integer,Integer>();
			int nMounts=0;
			TreeMap<Integer,Integer> wellDevices =new TreeMap<Integer,Integer>();
			// wells of each device
			Map<Integer,List<Integer>> wellsByDevice = new TreeMap<Integer,List<Integer>>();
			// mounts of each device
			Map<Integer,NavigableSet<Integer>> mountMapDev = new TreeMap<Integer,NavigableSet<Integer>>();
			WellHierarchy hierarchy;
			hierarchy = layout.get().getWellHierarchy(curves.size());
			// check if we have a device level in our hierarchy
			boolean hasDeviceLevel=hierarchy.localIndices(0).containsKey(WellHierarchy.WellHierarchyLevel.DEVICE);
			int nDevices=1;
			// Records each well's global mount and device. Without a device level, every well is
			// in device 0. nMounts and nDevices are one more than the largest index seen.
			for(int i=0; i<curves.size();i++) {
		        int mountIndex = hierarchy.globalIndices(i).get(WellHierarchy.WellHierarchyLevel.MOUNT);
		        listener.progress((double)i/curves.size()/2d+0.d);
				wellMounts.put(i,mountIndex);
				nMounts=Math.max(nMounts,mountIndex+1);
				int deviceIndex=0;
				if(hasDeviceLevel) {
					deviceIndex=hierarchy.globalIndices(i).get(WellHierarchy.WellHierarchyLevel.DEVICE);
					nDevices=Math.max(nDevices,deviceIndex+1);
				} 
				wellDevices.put(i,deviceIndex);
				if( wellsByDevice.containsKey(deviceIndex)) {
					wellsByDevice.get(deviceIndex).add(i);
				} else  {
					List<Integer> devList=new LinkedList<>();
					wellsByDevice.put(deviceIndex,devList);
					devList.add(i);
				}
				if( mountMapDev.containsKey(deviceIndex)) {
					mountMapDev.get(deviceIndex).add(mountIndex);
				} else  {
					NavigableSet<Integer> mounts=new TreeSet<Integer>(); 
					mountMapDev.put(deviceIndex,mounts);
					mounts.add(mountIndex);
				}
			} 
			int nWells=curves.size();
			int[] mountPopulations = new int[nMounts];
			TreeSet<Integer> populatedMounts =new TreeSet<Integer>();
			TreeSet<Integer> validWells =new TreeSet<Integer>();			
			int nPoints=0;
			int j=0;
		    // nPoints ends up as the length of the last non-null curve, so all curves are expected
		    // to share one length.
		    for(List<Vec> curve : curves) {
				listener.progress((double)j/curves.size()/2d+.5d);
				if(curve!=null) {
					validWells.add(j);
					int mount=wellMounts.get(j);
			    	mountPopulations[mount]++;
			    	populatedMounts.add(mount);
			        nPoints=curve.size();
				}
				j++;
			}
			
			// Fewer than 20 points, including the case of no valid curves at all, ends the
			// analysis unsuccessfully with an error problem.
			if (nPoints < 20) {
				issues.add(new ProblemDefault("Insufficient data (only "+nPoints+" points)", "HRM melt", Problem.ProblemSeverity.ERROR));
				return new ListAnalysisResult<BayesClusterTree, HRMCall>(clusters,hrmCalls,issues,false);
			}

	        // The average y over the non-null curves at each sample point, with x taken from the
	        // last non-null curve. It is stored in the field that the least-squares branch of
	        // makeNormalized reads.
	        avgRawCurve = new ArrayList<>(nPoints);
	        
	        for(int i=0;i<nPoints;i++){
	        	double y=0;
	        	double x=0;
	        	int nPopulated=0;
	        	for(List<Vec> inputC:curves){
	        		if(inputC!=null) 	{
	        			y+=inputC.get(i).y();
		        		x=inputC.get(i).x();
		        		nPopulated++;
		        	}
	        	}
	        	avgRawCurve.add(Vecs.xy(x,y/nPopulated));
	        }

	        // mount bias correction needs several mounts, all with data
	        boolean applyMountShift = mountShift && nMounts > 1 && populatedMounts.size() == nMounts;
	        // Explains in god mode only why shifting was off, giving the first matching cause.
	        // When shifting was requested but skipped for mount reasons, no problem is added here.
	        if (!mountShift && PCR.godModeEnabled()) {
	            if (manuallySuppressMountBiasCorrection.get()) {
	                issues.add(PCR.ignorableProblem("Mount bias correction manually suppressed.",
	                        "Estimation",
	                        Problem.ProblemSeverity.INFO,
	                        manuallySuppressMountBiasCorrection,
	                        "Suppress MBC."));
	            } else if (nMounts <= 1) {
	                issues.add(new ProblemDefault(
	                        "Mount bias correction suppressed because number of mounts <= 1.",
                            "Estimation",
                            Problem.ProblemSeverity.INFO));
	            } else if (populatedMounts.size() != nMounts) {
	                issues.add(new ProblemDefault(
	                        "Mount bias correction suppressed because there are "
	                                + (nMounts - populatedMounts.size())
	                                + " mounts without valid data.",
                            "Estimation",
                            Problem.ProblemSeverity.INFO));
	            } else if (!mountShift && (reason != null) && !"".equals(reason)) {
	                issues.add(new ProblemDefault(
	                        "Mount bias correction suppressed because " + reason + ".",
                            "Estimation",
                            Problem.ProblemSeverity.INFO));
                } else {
                    issues.add(new ProblemDefault(
                            "Mount bias correction suppressed.",
                            "Estimation",
                            Problem.ProblemSeverity.INFO));
                }
            }
	        
			// Every cancellation check returns an unsuccessful result carrying the problems
			// gathered so far.
			if(cancelled.get()) {
				return new ListAnalysisResult<BayesClusterTree, HRMCall>(clusters,hrmCalls,issues,false);
			}
			progress.progress(new DetailedProgress(2, 10, 0, "Normalizing (1/2)"));
			TreeMap<Integer,PieceWiseFit> fits=new TreeMap<Integer,PieceWiseFit>();
			for(Integer i:validWells) {
				listener.progress(i/(double)curves.size());
				// The second fit argument is a tenth of the curve length, capped at 100: a
				// 300-point curve gives 30 and a 2000-point curve gives 100.
				fits.put(i, new PiecewiseLinearFit(curves.get(i), numLineSegments.get(), Math.min(100, curves.get(i).size() / 10)));
				if(cancelled.get()) {
					return new ListAnalysisResult<BayesClusterTree, HRMCall>(clusters,hrmCalls,issues,false);
				}
			}
		
			progress.progress(new DetailedProgress(3, 10, 0, "Amplification test"));
			// test for null samples
			if(validWells.size()>5) {
				List<Double> ranges = new ArrayList<Double>(validWells.size());
				TreeMap<Integer, Double> rangesByWell = new TreeMap<Integer, Double>();
				List<Double> egfs = new ArrayList<Double>(validWells.size());
			
				for(Integer whichCurve:validWells) {
					// find the range of values for this curve
					double max = Double.NEGATIVE_INFINITY;
					double min = Double.POSITIVE_INFINITY;
					for(Vec p:curves.get(whichCurve)) {
						max = Math.max(p.y(), max);
						min = Math.min(p.y(), min);
					}
					ranges.add(max-min);
					rangesByWell.put(whichCurve,max-min);
					egfs.add(0.0);
				}
			
	        	Collections.sort(ranges);
				
	        	listener.progress(0.2);
				for(int i=1; i<ranges.size()-1;i++) {
					double split=i/(double)ranges.size();
					// For split i, the lower i ranges are scored with expP and the upper ones with
					// rectP. Entries 0 and n - 1 stay 0, so a split always leaves at least one
					// range on each side.
					egfs.set(i,expP(ranges.subList(0,i),split)*rectP(ranges.subList(i,ranges.size()),1-split));
				}
				// Scores the model in which every range belongs to the upper, rectangular group.
				double rectSum=rectP(ranges,1);
				
				listener.progress(0.4);
				final double rectRatio = 0.999999;
				final double factor = 0.000001 / egfs.size();
				// The all-rectangular model gets weight 0.999999 and the remaining 0.000001 is
				// shared equally among the splits; dExpMix is the weighted total used to normalise
				// them.
				double dExpMix=rectSum*rectRatio;
				for(int i=0;i<egfs.size();i++) {
					dExpMix+=egfs.get(i)*factor;
				}
				listener.progress(0.6);
				double maxDens=0;
				int maxDensity=-1;
				for(int i=0;i<egfs.size();i++) {
					// Picks the split with the largest normalised share. It stays at -1 when every
					// split scores 0, because the comparison is strict.
					double dens=egfs.get(i)*factor/dExpMix;
					if(dens>maxDens) {
						maxDens=dens;
						maxDensity=i;
					}
				}
				listener.progress(0.8);
				double bgMix=rectSum*rectRatio/dExpMix;
	
				double amplificationThreshold=0;
				// Don't report none or all amplified
				if(!(bgMix>maxDens) 
						&& maxDensity>0) {
					amplificationThreshold=(ranges.get(maxDensity-1)+ranges.get(maxDensity))*0.5;
				}
			
	        	// A threshold of 0 means no split was accepted and no well is flagged.
	        	if(amplificationThreshold!=0) {
	        		List<Integer> discarded=new LinkedList<Integer>();
	        		Iterator<Integer> wellIter=validWells.iterator();
	        		while(wellIter.hasNext()) {
	        			Integer wellNum=wellIter.next();
	        			// Wells below the threshold leave validWells unless the suppression flag
	        			// is set; they are listed in discarded either way so that the report names
	        			// them.
	        			if(rangesByWell.get(wellNum)<amplificationThreshold) {
	                            if (!manuallySuppressNonAmplifiedCorrection.get()) {
	                                wellIter.remove();
	                            }
	        				discarded.add(wellNum);
	        			}
	        		}
	        		if(discarded.size()>0) {
		        		String reportStr="";
						if(discarded.size()>1) {
							if(manuallySuppressNonAmplifiedCorrection.get()) {
								reportStr=discarded.size()+" samples appear unamplified.";
							} else {
								reportStr="Excluding "+discarded.size()+" samples because of their apparent lack of amplification.";
							}
						} else {
						    if (manuallySuppressNonAmplifiedCorrection.get()) {
		        			    reportStr="Sample ";
						    } else {
			        			reportStr="Excluding sample ";
						    }
							for(Integer excl:discarded) {
								// A lone flagged well is named by its layout position for the
								// given layout index.
								reportStr+=layout.get().position(excl, index.get()).name();
							}
							if (manuallySuppressNonAmplifiedCorrection.get()) {
							    reportStr+=" appears unamplified.";
							} else {
								reportStr+=" because of its apparent lack of amplification.";
							}
						}
							// The problem carries the flagged wells and the suppression Prop; its
							// severity is INFO when the wells were kept and WARNING when they were
							// excluded.
							issues.add(IgnorableProblemWithSelection.ignorableProblemWithSelection(
								reportStr,
								"Estimation",
								manuallySuppressNonAmplifiedCorrection.get()
								? Problem.ProblemSeverity.INFO : Problem.ProblemSeverity.WARNING,
								manuallySuppressNonAmplifiedCorrection,
								"Suppress automatic amplification detection.",
								new TreeSet<Integer>(discarded)));
	        		}
	        	}
			}
			
			if(cancelled.get()) {
				return new ListAnalysisResult<BayesClusterTree, HRMCall>(clusters,hrmCalls,issues,false);
			}
			progress.progress(new DetailedProgress(4, 10, 0, "Normalizing (2/2)"));
			
			// Spans from the earliest first cut point to the latest last cut point over all valid
			// fits; least 80 and greatest 120 give length 40 and an interval of 60 to 140.
			int least=nPoints+1, greatest=-1;
			for (int curve : validWells) {
				int[] extremes = fits.get(curve).getCutPoints();
				least = Math.min(least, extremes[0]);
				greatest = Math.max(greatest, extremes[extremes.length - 1]);
			}
			//check that the minimum number of background indices is met
            int leftIndex = (int)(MIN_BACKGROUND_POINTS.get() * nPoints);
            // The same background floor of 3 points as in makeNormalized, here applied to the
            // whole curve length.
            if (leftIndex < 3) {
                issues.add(PCR.numberProblem("Minimum number of background too low ("
                                + leftIndex +
                                "<3).",
                                "Normalizing",
                                Problem.ProblemSeverity.INFO,
                                MIN_BACKGROUND_POINTS,
                                MIN_BACKGROUND_POINTS_MIN,
                                MIN_BACKGROUND_POINTS_MAX, 
                                "Minimum fraction of data used as background"));
                leftIndex=3;
            }
            int length = greatest - least;
	        int intervalOfInterest[] = new int[] {
	                least - length / 2,
	                greatest + length / 2
	        };
            // Clipping always happens, but the problem is only reported for bilinear Bezier
            // normalisation. With 200 points and leftIndex 40, the interval 60 to 140 stays within
            // 40 to 160 unchanged.
            if (intervalOfInterest[0] < leftIndex) {
                if ( doNormalisation.get().equals(NormalisationSetting.BILINEAR_BEZIER)) {
                    issues.add(PCR.numberProblem("Check for minimum number of background points failed ("
                                    + intervalOfInterest[0] +
                                    "<" + leftIndex +
                                    ").",
                                    "Background",
                                    Problem.ProblemSeverity.INFO,
                                    MIN_BACKGROUND_POINTS,
                                    MIN_BACKGROUND_POINTS_MIN,
                                    MIN_BACKGROUND_POINTS_MAX, 
                                    "Minimum fraction of data used as background"));
                }
                intervalOfInterest[0] = leftIndex;
            }
            if (intervalOfInterest[1] > nPoints - leftIndex) {
                if ( doNormalisation.get().equals(NormalisationSetting.BILINEAR_BEZIER)) {
                    issues.add(PCR.numberProblem("Check for minimum number of background points failed ("
                                    + intervalOfInterest[1] +
                                    ">" + (nPoints - leftIndex) +
                                    ").",
                                    "Background",
                                    Problem.ProblemSeverity.INFO,
                                    MIN_BACKGROUND_POINTS,
                                    MIN_BACKGROUND_POINTS_MIN,
                                    MIN_BACKGROUND_POINTS_MAX, 
                                    "Minimum fraction of data used as background"));
                }
                intervalOfInterest[1] = nPoints - leftIndex;
            }

			System.out.println("intervalOfInterest="+intervalOfInterest[0]+" "+intervalOfInterest[1]);

			// curves of each well, keyed by the combination of processing stage flags
			TreeMap<Integer, TreeMap<Integer, List<Vec>>> data = new TreeMap<Integer, TreeMap<Integer, List<Vec>>>();
			data.put(RAW, new TreeMap<Integer, List<Vec>>());
			data.put(RAW|MOUNTSHIFTED, new TreeMap<Integer, List<Vec>>());
			data.put(RAW|WELLSHIFTED, new TreeMap<Integer, List<Vec>>());
			data.put(RAW|NORMALIZED,  new TreeMap<Integer,List<Vec>>());
			data.put(RAW|NORMALIZED|MOUNTSHIFTED,  new TreeMap<Integer,List<Vec>>());
			data.put(RAW|NORMALIZED|WELLSHIFTED,  new TreeMap<Integer,List<Vec>>());
			data.put(RAW|NORMALIZED|SUBTRACTED|MOUNTSHIFTED,  new TreeMap<Integer,List<Vec>>()); 
			data.put(RAW|NORMALIZED|SUBTRACTED|WELLSHIFTED,  new TreeMap<Integer,List<Vec>>()); 
			data.put(RAW|NORMALIZED|SUBTRACTED,  new TreeMap<Integer,List<Vec>>());
			data.put(RAW|NORMALIZED|SUBTRACTED|CORRESPONDENCEEXCLUDED, new TreeMap<Integer,List<Vec>>());
			data.put(RAW|NORMALIZED|SUBTRACTED|OUTLIERREDUCED, new TreeMap<Integer,List<Vec>>());

			// largest half widths around each well's melt centre that stay inside every curve
			int intervalLength = intervalOfInterest[1] - intervalOfInterest[0];
			int halfLeft = intervalLength / 2;
			int halfRight = intervalLength / 2;
			for (Integer well : validWells) {
				int[] cutPoints = fits.get(well).getCutPoints();
				int centre = (cutPoints[0] + cutPoints[cutPoints.length - 1]) / 2;
				if (centre - halfLeft < 0) {
					halfLeft = centre;
				}
				if (centre + halfRight > curves.get(well).size()) {
					halfRight = curves.get(well).size() - centre;
				}
			}
			for (Integer well : validWells) {
				// RAW holds the common interval for every well, while WELLSHIFTED holds a window
				// of the same final width centred on each well's own first-to-last cut point
				// midpoint.
				data.get(RAW).put(well, new ArrayList<Vec>(curves.get(well).subList(intervalOfInterest[0], intervalOfInterest[1])));
				int[] cutPoints = fits.get(well).getCutPoints();
				int centre = (cutPoints[0] + cutPoints[cutPoints.length - 1]) / 2;
				data.get(WELLSHIFTED).put(well, new ArrayList<Vec>(curves.get(well).subList(centre - halfLeft, centre + halfRight)));
			}
			
			listener.progress(.4);
			if(cancelled.get()) {
				return new ListAnalysisResult<BayesClusterTree, HRMCall>(clusters,hrmCalls,issues,false);
			}

			// Both stages use the common interval as their background limits, even for the
			// per-well centred windows.
			for (int stage : new int[] {RAW, WELLSHIFTED}) {
		        for(Integer curve:validWells) {
					List<Vec> c=makeNormalized(data.get(stage).get(curve),
						fits.get(curve),
						intervalOfInterest,
						curves.get(curve), (Integer)backgroundPolynomialPower().get(),issues);
	                data.get(stage|NORMALIZED).put(curve,c);
				}
			}
			listener.progress(.5);			
			if(cancelled.get()) {
				return new ListAnalysisResult<BayesClusterTree, HRMCall>(clusters,hrmCalls,issues,false);
			}

			progress.progress(new DetailedProgress(5, 10, 0, "Subtracting"));

	        // subtract the average of the normalized curves
			List<Vec> subtracted ;
			// RAW is 0, so these keys are NORMALIZED and NORMALIZED|WELLSHIFTED; each stage
			// subtracts its own average curve.
			for(int i:new int[] {RAW,WELLSHIFTED}){
				List<Vec> average=avg(data.get(RAW|NORMALIZED|i));
				for(Integer well: validWells) {
					List<Vec> c2=data.get(RAW|NORMALIZED|i).get(well);
					subtracted=new ArrayList<Vec>(c2.size());
					for(j = 0; j < c2.size(); j++) {
	            		subtracted.add(Vecs.xy(c2.get(j).x(), c2.get(j).y()-average.get(j).y()));
					}
		            data.get(RAW|NORMALIZED|SUBTRACTED|i).put(well,subtracted);
				}
			}
        	
			// projections by processing stage
			TreeMap<Integer,List<Vec>> pcaPoints = new TreeMap<Integer,List<Vec>>();
			// clusters chosen for alignment on each device
			Map<Integer,NavigableSet<BayesClusterNode>> bestPairsByDevice = new TreeMap<Integer,NavigableSet<BayesClusterNode>>();
			BayesClusterTree clusteringWlraForShift=null;
			
			progress.progress(new DetailedProgress(6, 10, 0, "Shape clustering"));
			// The shape-only clustering of the per-well centred curves is needed both to guide
			// mount alignment and for the shape-only display.
			if(applyMountShift  || showShapeOnly().get()) { 
				pcaPoints.put(WELLSHIFTED, WLRA_dev(data.get(RAW|NORMALIZED|SUBTRACTED|WELLSHIFTED), nWells,true,wellsByDevice));

				// cluster the shapes without mount bias
				clusteringWlraForShift= new BayesClusterTree();	        	
	        	// A failed reset reruns the entire analysis without mount shifting and with the
	        	// reason "reset failed".
	        	if(!clusteringWlraForShift.resetAll(pcaPoints.get(WELLSHIFTED))) return analyseNew(originalCurves, curves, listener, cancelled, layout, index,false,"reset failed");
				int n = clusteringWlraForShift.nClusters();
				// With a device level, joins must also stay within one device, while this object's
				// genotype rule still applies through the wrapped overseer.
				ClusteringOverseer sub=hasDeviceLevel ? DEVICE_OVERSEER(wellDevices,this) : this;
				clusteringWlraForShift.priors.Lambda0.set(1, 1,clusteringWlraForShift.priors.Lambda0.get(1,1)*25.0);
				// Joining continues while the tree can cluster and each step's probability reaches
				// MINCONF; the first step below it ends clustering.
				while (clusteringWlraForShift.canCluster()) {
					listener.progress( (double)(n-clusteringWlraForShift.nSingularClusters())/n);
					double p=clusteringWlraForShift.cluster(MINCONF.get().doubleValue(),sub).p;
    	    		// If the model couldn't be improved, assume we have the right classification
					if(p<MINCONF.get().doubleValue()) {
    	    			break;
					}
				}
			}

			if (applyMountShift) {
				// centre of the aligning clusters on each mount
				int[] mountCentres = new int[nMounts];
				int[] shifts = new int[nMounts];
				
				// Pass 0 builds curves with all shifts zero, clusters them and computes new
				// shifts; pass 1 rebuilds the curves with those shifts and stops. makeShiftCurves
				// receives a copy of the shifts.
				for (int pass = 0; pass < 2; ++pass) {
					progress.progress(new DetailedProgress(7, 10, 0, "Mnt. corr. (" + (pass + 1) + "/2)"));
					int[] tmpShifts = new int[nMounts];
					System.arraycopy(shifts, 0, tmpShifts, 0, nMounts);
					if (!makeShiftCurves(validWells,
							tmpShifts,
							wellMounts,
							intervalOfInterest[0], intervalOfInterest[1],
							curves, data,
							fits,
							hasDeviceLevel, pcaPoints,
							nWells,
							wellsByDevice,pass==0,issues)) {
						// A shifted window outside its curve reruns the analysis without mount
						// shifting.
						return analyseNew(originalCurves, curves, listener, cancelled, layout, index, false, "correction shifts are out of range");
					}
					if (pass == 1) break;

					BayesClusterTree clusteringMountsShared = new BayesClusterTree();
					if(! clusteringMountsShared.resetAll(pcaPoints.get(MOUNTSHIFTED),0.015))  return analyseNew(originalCurves, curves, listener, cancelled,layout, index,false,"reset failed");
					int n = clusteringMountsShared.nClusters();
					// Joins are limited by mount entry, so the clusters used for alignment are
					// built within mounts.
					ClusteringOverseer mountOverseer = LR_OVERSEER(wellMounts);
					while (clusteringMountsShared.canCluster()) {
						listener.progress( (double)(n-clusteringMountsShared.nSingularClusters())/n);
						if(clusteringMountsShared.cluster(MINCONF.get().doubleValue(),mountOverseer).p<MINCONF.get().doubleValue()) {
							break;
						}
					}

					// device-wide sets of mount clusters that all lie in one shape cluster
					TreeMap<Integer,NavigableSet<BayesClusterNode>> clustersByPair = new TreeMap<Integer,NavigableSet<BayesClusterNode>>();
					List<List<BayesClusterNode>> clustersByMount=new ArrayList<List<BayesClusterNode>>(nMounts);
					List<List<Integer>> clusterIndicesByMount=new ArrayList<List<Integer>>(nMounts);
					for(int m=0;m<nMounts;m++){
					    clustersByMount.add(new ArrayList<BayesClusterNode>());
					    clusterIndicesByMount.add(new ArrayList<Integer>());
					}
					System.out.println("Making clustersByMount");
					// Only clusters whose wells all share one mount are kept, grouped under that
					// mount.
					for(int k=0; k<clusteringMountsShared.clusters.size(); k++){
						BayesClusterNode cluster=clusteringMountsShared.clusters.get(k);
						if(cluster!=null && sameMount(cluster,wellMounts) ) {
							int clusterMount=wellMounts.get(cluster.getLeaf(0).pointIndex());
							System.out.println("Adding to mount "+clusterMount);
							clustersByMount.get(clusterMount).add(cluster);
							clusterIndicesByMount.get(clusterMount).add(k);
						} else {
							System.out.println("Not added "+cluster);
						}
					}

					// An odometer over one cluster index per mount of each device: the first index
					// is incremented and carries into the next. Two mounts with 2 and 3 clusters
					// give 6 combinations, and any mount with no clusters gives none.
					int clusteringIndices[][] = new int[nDevices][];
					for(int dev=0; dev < nDevices; dev++ ) {
					    List<Integer> devMounts=new ArrayList<Integer>(mountMapDev.get(dev));
						int nMountsOnDevice=devMounts.size();
						clusteringIndices[dev]=new int[nMountsOnDevice];
						// iterate over all combinations of one cluster per mount on this device
						combinations: while(true) {
							// stop if any mount has no cluster left at its index
							for(int mountPtr=0;mountPtr < nMountsOnDevice; mountPtr++ ) {
								if(clusteringIndices[dev][mountPtr] >= clustersByMount.get(devMounts.get(mountPtr)).size()) {
									break combinations;
								}
							}
					    	List<BayesClusterNode> row=new LinkedList<BayesClusterNode>();
					    	for(int mountPtr=0;mountPtr < nMountsOnDevice; mountPtr++ ) { 
					    		row.add(clustersByMount.get(devMounts.get(mountPtr)).get(clusteringIndices[dev][mountPtr]));
					    	}
					    	// A combination counts only when all its wells fall in one shape
					    	// cluster, and it is added to the set kept for that shape cluster.
					    	int rowStatus=joined(row,clusteringWlraForShift);
					    	if(rowStatus>=0) { 
			                    if(!clustersByPair.containsKey(rowStatus)) {
			                        clustersByPair.put(rowStatus,new TreeSet<BayesClusterNode>(row));
			                    } else {
			                        clustersByPair.get(rowStatus).addAll(row);
			                    }
						    }
					    	// advance to the next combination
					        clusteringIndices[dev][0]++;
					        for(int mountPtr=0;mountPtr < nMountsOnDevice; mountPtr++ ) {
					        	if(clusteringIndices[dev][mountPtr] >= clustersByMount.get(devMounts.get(mountPtr)).size()) {
					        		if(mountPtr+1>=nMountsOnDevice) {
					        			break combinations;
					        		}
					        		clusteringIndices[dev][mountPtr]=0;
					        		clusteringIndices[dev][mountPtr+1]++;
					        	}
					        }
					    }
					}
					// candidate sets of end members for each device
					Map<Integer,List<NavigableSet<BayesClusterNode>>> endPairsByDevice = new TreeMap<Integer,List<NavigableSet<BayesClusterNode>>>();
					// Each combination contributes one cluster per mount, so a set whose size
					// equals the device's mount count holds exactly one cluster from each mount.
					for(Map.Entry<Integer, NavigableSet<BayesClusterNode>> item : clustersByPair.entrySet() ) {
						NavigableSet<BayesClusterNode> clustersInRow=item.getValue();
						int rowDev=wellDevices.get(clustersInRow.first().getLeaf(0).pointIndex());
						// one cluster for each mount on the device
						if(clustersInRow.size()==mountMapDev.get(rowDev).size()) {
							if (!endPairsByDevice.containsKey(rowDev)) {
								endPairsByDevice.put(rowDev, new LinkedList<NavigableSet<BayesClusterNode>>());
							}
							endPairsByDevice.get(rowDev).add(clustersInRow);
						}
					}
					for(int dev=0; dev< nDevices; dev++) {
						if(endPairsByDevice.containsKey(dev)) {
							System.out.println("A. There are "+endPairsByDevice.get(dev).size()+" suitable mappings for device "+dev);
						}
						else { 
							// When no exact match exists, sets with one extra cluster are accepted
							// if their first cluster in set order has a single well and the second
							// has more.
							endPairsByDevice.put(dev,new LinkedList<NavigableSet<BayesClusterNode>>());
							// accept one extra cluster if the first is a single well and the next is not
							for(Map.Entry<Integer, NavigableSet<BayesClusterNode>> item : clustersByPair.entrySet() ) {
								NavigableSet<BayesClusterNode> clustersInRow=item.getValue();
								int rowDev=wellDevices.get(clustersInRow.first().getLeaf(0).pointIndex());
								if(rowDev==dev) {
									int nMountsOnDevice=mountMapDev.get(rowDev).size();
									if(clustersInRow.size()==nMountsOnDevice+1) {
										BayesClusterNode first=clustersInRow.first();
										BayesClusterNode second=clustersInRow.higher(first);
										if(first.size()<=1 && second.size()>1) {
											endPairsByDevice.get(rowDev).add(clustersInRow);
										}
									}
								}
							}
							System.out.println("B. There are "+endPairsByDevice.get(dev).size()+" suitable mappings for device "+dev);
						}
					}

					// pick for each device the candidate with the widest melting intervals
					for(int dev=0; dev< nDevices; dev++) {
						List<NavigableSet<BayesClusterNode>> candidates=endPairsByDevice.get(dev);
						if(candidates.size()>0) {
							int bestWidth=0;
							for( NavigableSet<BayesClusterNode> candidate:candidates) {
								BayesClusterNode bestMinus=candidate.last();
								BayesClusterNode bestPlus=candidate.lower(bestMinus);
								int clusterMinusWidth=maxWidth(bestMinus,fits);
								int clusterPlusWidth=maxWidth(bestPlus,fits);
								if((clusterMinusWidth+clusterPlusWidth)>bestWidth) {
									bestWidth=clusterMinusWidth+clusterPlusWidth;
									bestPairsByDevice.put(dev, candidate);
								}
							}
							// mean melt centre of each chosen cluster
							for(BayesClusterNode node:bestPairsByDevice.get(dev)) {
								int mount = wellMounts.get(node.getLeaf(0).pointIndex());
								mountCentres[mount]=0;
								for(int loc=0; loc<node.size(); loc++) {
									int[] cutPoints=fits.get(node.getLeaf(loc).pointIndex()).getCutPoints();
									mountCentres[mount]+=cutPoints[0]+cutPoints[cutPoints.length-1];
								}
								mountCentres[mount]/=2*node.size();
							}
						}
					}

					// Average centre over the chosen clusters
					int shiftSum=0;
					int tmpCount=0;
					for(int dev=0; dev< nDevices; dev++) {
						if(bestPairsByDevice.containsKey(dev)) {
							for(BayesClusterNode node:bestPairsByDevice.get(dev)) {
								shiftSum+=mountCentres[wellMounts.get(node.getLeaf(0).pointIndex())];
								tmpCount++;
							}
						}
					}
					if(tmpCount>0) {
						// Each chosen mount is shifted by the average minus its own centre:
						// centres 62 and 66 average 64, giving shifts +2 and -2. A shift of +2
						// starts that mount's window 2 points earlier, so its melt sits where the
						// others' do; mounts outside every chosen set keep shift 0.
						int shiftAvg=shiftSum/tmpCount;
					    Set<Integer>shiftedDevices=new TreeSet<Integer>();
						for(int dev=0; dev< nDevices; dev++) {
							if(bestPairsByDevice.containsKey(dev)) {
								for(BayesClusterNode node:bestPairsByDevice.get(dev)) {
									int mount = wellMounts.get(node.getLeaf(0).pointIndex());
									shifts[mount]=shiftAvg-mountCentres[mount];
									if(shifts[mount]!=0) {
									    shiftedDevices.add(dev);
									}
								}
							}
						}
						// Devices are numbered from 1 in the message, and it only appears when
						// some mount actually moved.
						if(PCR.godModeEnabled() && shiftedDevices.size()>0) {
			                if(nDevices==1) {
			                    issues.add(PCR.ignorableProblem("Mount bias correction used",
			                            "Analysis",
			                            Problem.ProblemSeverity.INFO,
			                            this.manuallySuppressMountBiasCorrection,
			                            "Suppress MBC."
			                            ));
			                }else {
			                    String message="Mount bias correction used on devices ";
			                    for(Integer dName:shiftedDevices) {
			                        message+=(dName+1)+" ";
			                    }
			                    issues.add(PCR.ignorableProblem(message,
			                            "Analysis",
			                            Problem.ProblemSeverity.INFO,
			                            this.manuallySuppressMountBiasCorrection,
			                            "Suppress MBC."
			                            ));
			                }
			            }
					} else if (PCR.godModeEnabled()) {
					    // No chosen cluster leaves every shift at zero, so pass 1 rebuilds the
					    // same unshifted curves.
					    issues.add(new ProblemDefault("Mount bias correction failed",
					            "Analysis",
					            Problem.ProblemSeverity.INFO));
					}
				}
			} else {
				// This branch does the same work as makeShiftCurves with zero shifts, but it keeps
				// each curve's own x values and always projects the whole plate together.
				for (Integer well : validWells) {
					data.get(MOUNTSHIFTED).put(well, new ArrayList<Vec>(curves.get(well).subList(intervalOfInterest[0], intervalOfInterest[1])));
				}
				for (Integer well : validWells) {
					List<Vec> points = makeNormalized(data.get(MOUNTSHIFTED).get(well),
							fits.get(well),
							new int[]{intervalOfInterest[0], intervalOfInterest[1]},
							curves.get(well),(Integer)backgroundPolynomialPower().get(),issues);
					data.get(NORMALIZED|MOUNTSHIFTED).put(well, points);
				}
				List<Vec> average = avg(data.get(NORMALIZED|MOUNTSHIFTED));
				for (Integer well : validWells) {
					List<Vec> curve = data.get(NORMALIZED|MOUNTSHIFTED).get(well);
					List<Vec> subtractedCurve = new ArrayList<Vec>(curve.size());
					for (int i = 0; i < curve.size(); i++) {
						subtractedCurve.add(Vecs.xy(average.get(i).x(), curve.get(i).y() - average.get(i).y()));
					}
					data.get(NORMALIZED|SUBTRACTED|MOUNTSHIFTED).put(well, subtractedCurve);
				}
				pcaPoints.put(MOUNTSHIFTED, WLRA(data.get(NORMALIZED|SUBTRACTED|MOUNTSHIFTED), nWells, true));
			}

			listener.progress(.5);
			if(cancelled.get()) {
				return new ListAnalysisResult<BayesClusterTree, HRMCall>(clusters,hrmCalls,issues,false);
			}

			// the subtracted curves without the wells used for alignment
			for (Map.Entry<Integer, List<Vec>> entry : data.get(NORMALIZED|SUBTRACTED|MOUNTSHIFTED).entrySet()) {
				data.get(NORMALIZED|SUBTRACTED|CORRESPONDENCEEXCLUDED).put(entry.getKey(), entry.getValue());
			}
			for (NavigableSet<BayesClusterNode> bestPair : bestPairsByDevice.values()) {
				for (BayesClusterNode node : bestPair) {
					for (int k = 0; k < node.size(); k++) {
						data.get(NORMALIZED|SUBTRACTED|CORRESPONDENCEEXCLUDED).remove(node.getLeaf(k).pointIndex());
					}
				}
			}
			pcaPoints.put(CORRESPONDENCEEXCLUDED, WLRA(data.get(NORMALIZED|SUBTRACTED|CORRESPONDENCEEXCLUDED), nWells, true));

			BayesClusterTree finalClustering = null;
			// wells left as single clusters by the previous attempt
			List<Integer> excludableWells = null;
			int attempts=0;
			// Runs at most two attempts. The second attempt leaves out the wells that the first
			// attempt's final tree left as single clusters.
			attemptLoop: while(attempts<2) {
				progress.progress(new DetailedProgress(8+attempts, 10, 0, "Clustering (" + (attempts + 1) + "/2)"));
				if(cancelled.get()) {
					return new ListAnalysisResult<BayesClusterTree, HRMCall>(clusters,hrmCalls,issues,false);
				}
				if(excludableWells !=null) {
					Set<Integer> remainingShape = new TreeSet<Integer>(data.get(NORMALIZED|SUBTRACTED|CORRESPONDENCEEXCLUDED).keySet());
					remainingShape.removeAll(excludableWells);
					Set<Integer> remainingShifted = new TreeSet<Integer>(data.get(NORMALIZED|SUBTRACTED|MOUNTSHIFTED).keySet());
					remainingShifted.removeAll(excludableWells);
					// If two or fewer wells would remain, the retry is abandoned and the previous
					// final clustering is kept.
					if(remainingShape.size()<=2 || remainingShifted.size()<=2) break;
					// Left-out wells are still projected onto the new axes but do not shape them.
					// They are then nulled in the shape projections, while the mount-shifted
					// projections keep them for the final tree.
					pcaPoints.put(CORRESPONDENCEEXCLUDED, WLRA(data.get(NORMALIZED|SUBTRACTED|CORRESPONDENCEEXCLUDED), nWells,true,excludableWells));
					pcaPoints.put(MOUNTSHIFTED, WLRA(data.get(NORMALIZED|SUBTRACTED|MOUNTSHIFTED), nWells,true,excludableWells));
					for(Integer excl:excludableWells) {
						pcaPoints.get(CORRESPONDENCEEXCLUDED).set(excl, null);
					}
				}
				// On the first attempt the overseer receives null, as no wells have been singled
				// out yet.
				SingularClusteringOverseer singleClusterPreventer = new SingularClusteringOverseer(excludableWells);

				// first shape clustering, dropping the left/right overseer if it blocks joins
				boolean useLeftRight=true;
				BayesClusterTree clustering;
				// Shape clustering is tried first with the left/right overseer at index 0. If that
				// overseer blocked any overlap reduction, or everything ended in one cluster, it
				// is rerun without it.
				while(true) {
					ArrayList<ClusteringOverseer> overseers=new ArrayList<ClusteringOverseer>();
					if(useLeftRight) {
						overseers.add(LR_OVERSEER_PARAM);
					}
					overseers.add(this);
					clustering = new BayesClusterTree();
					// If the tree cannot be reset, clustering stops and finalClustering keeps its
					// last value. Without an earlier value the analysis ends unsuccessfully.
					if(!clustering.resetAll(pcaPoints.get(CORRESPONDENCEEXCLUDED),0.6)) {
						// A reset failure on the first attempt returns an unsuccessful result; on
						// a later attempt the earlier final clustering is kept.
						if(finalClustering==null) return new ListAnalysisResult<BayesClusterTree, HRMCall>(clusters,hrmCalls,issues,false);
						break attemptLoop;
					}
					int n = clustering.nClusters();
					while (clustering.canCluster()) {
						listener.progress( (n-clustering.nSingularClusters())/(4.0*n)+0.00);
						if(clustering.cluster(MINCONF.get().doubleValue(),overseers).p<MINCONF.get().doubleValue()) {
							break; 
						}
					}
					boolean oversersPreventedOverlap[]=ReduceOverlappingClusters(clustering,MINCONF.get().doubleValue(),overseers);
					if(useLeftRight && (oversersPreventedOverlap[0]||clustering.nNonNullClusters()==1)) {
						useLeftRight=false;
						continue;
					}
					break;
				}

				// second shape clustering, the same way
				boolean useLeftRightAgain=true;
				BayesClusterTree clusteringAgain;
				while(true) {
					ArrayList<ClusteringOverseer> overseers=new ArrayList<ClusteringOverseer>();
					if(useLeftRightAgain) {
						overseers.add(LR_OVERSEER_PARAM);
					}
					overseers.add(this);
					clusteringAgain = new BayesClusterTree();
					if(!clusteringAgain.resetAll(pcaPoints.get(CORRESPONDENCEEXCLUDED),0.6)) break attemptLoop;
					int n = clusteringAgain.nClusters();
					while (clusteringAgain.canCluster()) {
						listener.progress( (n-clusteringAgain.nSingularClusters())/(4.0*n)+0.25);
						if(clusteringAgain.cluster(MINCONF.get().doubleValue(),overseers).p<MINCONF.get().doubleValue()) {
							break; 
						}
					}
					boolean oversersPreventedOverlap[]=ReduceOverlappingClusters(clusteringAgain,MINCONF.get().doubleValue(),overseers);
					if(useLeftRightAgain && (oversersPreventedOverlap[0]||clusteringAgain.nNonNullClusters()==1)) {
						useLeftRightAgain=false;
						continue;
					}
					break;
				}

				// Only when neither run dropped the left/right overseer is the second tree
				// considered. Its leaves get their points reset from the shape projections and its
				// ellipses recalculated; it replaces the first tree only if none of its ellipses
				// overlap.
				if(useLeftRight && useLeftRightAgain) {
					int nSame=0;
					int nDifferent=0;
					for(int w=0; w<clustering.classifier.get(0).length; w++) {
						if(clustering.classifier.get(0)[w]==clusteringAgain.classifier.get(0)[w]) {
							nSame++;
						} else {
							nDifferent++;
						}
					}
					int nMismatched = nSame<nDifferent ? nSame : nDifferent;
					for(BayesClusterNode node:clusteringAgain.clusters) {
						if(node!=null) {
							for(int k=0; k<node.size(); k++) {
								node.getLeaf(k).setPoint(pcaPoints.get(CORRESPONDENCEEXCLUDED).get(node.getLeaf(k).pointIndex()));
							}
						}
					}
					clusteringAgain.calculateDisplayableEllipses();
					boolean overlapping=false;
					for(int i=0; i<clusteringAgain.nClusters();i++) {
						for(int k=i+1; k<clusteringAgain.nClusters();k++) {
							Ellipse ei=clusteringAgain.displayableEllipse[i];
							Ellipse ek=clusteringAgain.displayableEllipse[k];
							if(ei!=null && ek!=null && ei.overlapWith(ek)) {
								overlapping=true;
								break;
							}
						}
					}
					// use the second clustering if none of its clusters overlap
					if(!overlapping) {
						clustering=clusteringAgain;
					}
				}

				// cluster the mount shifted projections guided by the shape clustering
				DefaultClusteringOverseer shapeOverseer=new DefaultClusteringOverseer(clustering);
				shapeOverseer.behaviour=DefaultOverseerBehaviour.DEFAULT;
				BayesClusterTree guidedClustering=new BayesClusterTree();
				ArrayList<ClusteringOverseer> guidedOverseers=new ArrayList<ClusteringOverseer>(3);
				guidedOverseers.add(singleClusterPreventer);
				guidedOverseers.add(shapeOverseer);
				guidedOverseers.add(this);
				guidedClustering.resetAll(pcaPoints.get(MOUNTSHIFTED));
				int nGuided = guidedClustering.nClusters();
				while (guidedClustering.canCluster()) {
					listener.progress( (nGuided-guidedClustering.nSingularClusters())/(4.0*nGuided)+0.5);
					if(guidedClustering.cluster(MINCONF.get().doubleValue(),guidedOverseers).p<MINCONF.get().doubleValue()) {
						break; 
					}
				}
				ReduceOverlappingClusters(guidedClustering,MINCONF.get().doubleValue(),guidedOverseers);

				shapeOverseer.behaviour=DefaultOverseerBehaviour.SPLIT_ONLY;
				finalClustering=new BayesClusterTree();
				ArrayList<ClusteringOverseer> finalOverseers=new ArrayList<ClusteringOverseer>(3);
				finalOverseers.add(singleClusterPreventer);
				finalOverseers.add(shapeOverseer);
				finalOverseers.add(this);
				// The final tree clusters the mount-shifted projections under the same three
				// overseers, now with SPLIT_ONLY behaviour, and then merges permitted overlaps.
				finalClustering.resetAll(pcaPoints.get(MOUNTSHIFTED));
				int nFinal = finalClustering.nClusters();
				while (finalClustering.canCluster()) {
					listener.progress( (nFinal-finalClustering.nSingularClusters())/(4.0*nFinal)+0.75);
					if(finalClustering.cluster(MINCONF.get().doubleValue(),finalOverseers).p<MINCONF.get().doubleValue()) {
						break; 
					}
				}
				ReduceOverlappingClusters(finalClustering,MINCONF.get().doubleValue(),finalOverseers);

				// retry without the wells that were left as single clusters
				if(finalClustering.nSingularClusters()>0) {
					excludableWells=new LinkedList<Integer>();
					for(BayesClusterNode node:finalClustering.clusters) {
						if(node!=null && node.size()==1) {
							excludableWells.add(node.pointIndex());
						}
					}
					attempts++;
					continue;
				}
				break;
			}

			// Counts, for each final cluster, how many wells from the alignment clusters it holds.
			if (applyMountShift) {
				// count the alignment wells in each final cluster
				TreeMap<Integer,Integer> correspondenceCounts = new TreeMap<Integer,Integer>();
				TreeSet<Integer> correspondenceWells = new TreeSet<Integer>();
				for (NavigableSet<BayesClusterNode> bestPair : bestPairsByDevice.values()) {
					for (BayesClusterNode node : bestPair) {
						for (int k = 0; k < node.size(); k++) {
							int pointIndex = node.getLeaf(k).pointIndex();
							int classifier = finalClustering.classifier(pointIndex);
							if (!correspondenceCounts.containsKey(classifier)) {
								correspondenceCounts.put(classifier, 1);
							} else {
								correspondenceCounts.put(classifier, correspondenceCounts.get(classifier) + 1);
							}
							correspondenceWells.add(pointIndex);
						}
					}
				}
				List<Integer> singletons = new LinkedList<Integer>();
				// Only the first cluster with exactly one alignment well is dropped, because of
				// the break.
				for (Map.Entry<Integer,Integer> entry : correspondenceCounts.entrySet()) {
					if (entry.getValue() == 1) {
						singletons.add(entry.getKey());
						break;
					}
				}
				for (Integer singleton : singletons) {
					correspondenceCounts.remove(singleton);
				}
				// Alignment wells spread over more than one remaining cluster rerun the analysis
				// without mount shifting.
				if (correspondenceCounts.size() > 1) {
					return analyseNew(originalCurves, curves, listener, cancelled, layout, index, false,
							"no unique correspondence cluster could be found");
				}
				// With one remaining cluster, any well in it that is not an alignment well also
				// reruns the analysis; for counts A 4 and B 1, B is dropped and A must hold
				// alignment wells only.
				if (correspondenceCounts.size() == 1) {
					for (BayesClusterNode node : finalClustering.clusters) {
						if (node != null) {
							for (int k = 0; k < node.size(); k++) {
								int pointIndex = node.getLeaf(k).pointIndex();
								if (finalClustering.classifier(pointIndex) == correspondenceCounts.firstKey()
										&& !correspondenceWells.contains(pointIndex)) {
									return analyseNew(originalCurves, curves, listener, cancelled, layout, index, false,
											"no correspondence cluster could be found");
								}
							}
						}
					}
				}
			}

            // The shape tree is reported only in shape-only mode and only when it was built;
            // otherwise the final mount-shifted tree is reported.
            BayesClusterTree mainTree = showShapeOnly().get() && clusteringWlraForShift != null ? clusteringWlraForShift : finalClustering;
            for (int k = 0; k < curves.size(); ++k) {
                if (validWells.contains(k)) {
                    List<Vec> mp = new ArrayList<Vec>();
                    // The point list holds the single projection matching the reported tree.
                    mp.add(pcaPoints.get(showShapeOnly().get() ? WELLSHIFTED : MOUNTSHIFTED).get(k));
                    boolean present = false;
                    // Marks wells that belonged to an alignment cluster on any device; the break
                    // only leaves the innermost loop.
                    for (NavigableSet<BayesClusterNode> bestPair : bestPairsByDevice.values()) {
                        for (BayesClusterNode endnodes : bestPair) {
                            for (int el = 0; el < endnodes.size(); ++el) {
                                if (endnodes.getLeaf(el).pointIndex() == k) {
                                    present = true;
                                    break;
                                }
                            }
                        }
                    }

                    // Each valid well carries its input curve, normalised and raw windows,
                    // subtracted curve, projection, class from the reported tree, alignment flag
                    // and cut points.
                    hrmCalls.add(new HRMCallDefault(deviceMap,
                            curves.get(k),
                            data.get(NORMALIZED | MOUNTSHIFTED).get(k),
                            data.get(RAW).get(k),
                            data.get(NORMALIZED | SUBTRACTED | MOUNTSHIFTED).get(k),
                            mp,
                            0.0,
                            mainTree.classifier(k),
                            present,
                            fits.get(k).getCutPoints()));
                } else {
                    // Wells without data still get a call with empty curves and no cut points, so
                    // the list has one entry per input curve.
                    hrmCalls.add(new HRMCallDefault(deviceMap,
                            new LinkedList<Vec>(),
                            new LinkedList<Vec>(),
                            new LinkedList<Vec>(),
                            new LinkedList<Vec>(),
                            new LinkedList<Vec>(),
                            0.0,
                            mainTree.classifier(k),
                            false,
                            new int[] {}));
                }
            }

	        // Reports a changed background fraction for bilinear Bezier normalisation, unless a
	        // number problem already points at the same Prop instance.
	        if (doNormalisation.get().equals(NormalisationSetting.BILINEAR_BEZIER)
	                && !MIN_BACKGROUND_POINTS.get().equals(MIN_BACKGROUND_POINTS_DEFAULT.get())) {
	            // report the changed setting unless a background problem already refers to it
	            boolean alreadyBad = false;
	            for (Problem p : issues) {
	                if (p instanceof NumberProblem) {
	                    NumberProblem numProb = (NumberProblem)p;
	                    if (numProb.number() == MIN_BACKGROUND_POINTS) {
	                        alreadyBad = true;
	                        break;
	                    }
	                }
	            }
	            if (!alreadyBad) {
	                issues.add(PCR.numberProblem("Minimum number of background points was changed by the user (originally "
	                                + MIN_BACKGROUND_POINTS_DEFAULT.get() +
	                                ", now " + MIN_BACKGROUND_POINTS.get() + ").",
	                                "Background",
	                                Problem.ProblemSeverity.INFO,
	                                MIN_BACKGROUND_POINTS,
	                                MIN_BACKGROUND_POINTS_MIN,
	                                MIN_BACKGROUND_POINTS_MAX,
	                                "Minimum fraction of data used as background"));
	            }
	        }
	        // The only successful return; every early exit above passes false.
	        return new ListAnalysisResult<BayesClusterTree,HRMCall>(mainTree,hrmCalls,issues,true);

		} else {
			
			// Reached when curves is null or empty.
			issues.add(new ProblemDefault(
					"No data", 
					"HRM melt",
   		  					Problem.ProblemSeverity.ERROR));
			
			return new ListAnalysisResult<BayesClusterTree, HRMCall>(clusters,hrmCalls,issues,false);
		}
	}
    
    public Prop<Integer> backgroundPolynomialPower() {
    	return backgroundPolynomialPower;
    }

	public Prop<Boolean> showShapeOnly() {
		return showShapeOnly;
	}

    public Prop<Boolean> showTriLineCuts() {
        return showTriLineCuts;
    }

    public Prop<Boolean> showNormalizingCurves() {
        return showNormalizingcurves;
    }

	public  Prop<NormalisationSetting> doNormalisation() {
    	return doNormalisation;
    }
    
	public Prop<Integer> numLineSegments() {
		return numLineSegments;
	}
	
	public Prop<Double> minConf() {
		return MINCONF;
	}
	
	public Prop<PCRTarget> target() {
		return target;
	}
	
	public Prop<Well> referenceWell() {
		return referenceWell;
	}

    public Prop<Boolean> excludeNegatives() {
        return excludeNegatives;
    }

    public Prop<Boolean> clusterNegatives() {
        return clusterNegatives;
    }

	public Prop<Boolean> useSetpoint() {
		return useSetpoint;
	}
	
    public Prop<Boolean> useBilinearNormalisation() {
        return useBilinearNormalisation;
    }

    @Override
    	public boolean clusteringAllowed(
    			BayesClusterNode leftNode,BayesClusterNode rightNode) {
    		
    		// A null node is never joined.
    		if(leftNode==null|| rightNode==null) {
    			System.out.println("ERROR in clusteringAllowed");
    			return false;
    		}

    			// last manually assigned genotype in each node
    			HRMGenotype genl=null;
    			// Takes the last non-null manual genotype among each node's leaves, so a later
    			// leaf's genotype overrides an earlier one.
    			for(int i=0;i<leftNode.size();i++) {
    				int leftNodeIndex=leftNode.getLeaf(i).pointIndex();
    				HRMGenotype gen=manualGenotypesByWell.get().get(leftNodeIndex);
    				if(gen!=null) {
    					genl=gen;
    				}
    			}
    			HRMGenotype genr=null;
    			for(int i=0;i<rightNode.size();i++) {
    				int rightNodeIndex=rightNode.getLeaf(i).pointIndex();
    				HRMGenotype gen=manualGenotypesByWell.get().get(rightNodeIndex);
    				if(gen!=null) {
    					genr=gen;
    				}
    			}
    			// Two nodes whose genotypes are both set may only join if the genotypes are equal;
    			// if either side has none, the join is allowed.
    			if(genl!=null && genr!=null) {
    				return genl.equals(genr);
    			}
    		return true;
    	}
    	@Override
    	public boolean clusteringMandatory(
    			BayesClusterNode leftNode,BayesClusterNode rightNode) {
    		// A null node never forces a join.
    		if(leftNode==null|| rightNode==null) {
    			System.out.println("ERROR in clusteringMandatory");
    			return false;
    		}
			// last manually assigned genotype in each node
			HRMGenotype genl=null;
			for(int i=0;i<leftNode.size();i++) {
				int leftNodeIndex=leftNode.getLeaf(i).pointIndex();
				HRMGenotype gen=manualGenotypesByWell.get().get(leftNodeIndex);
				if(gen!=null) {
					genl=gen;
				}
			}
			HRMGenotype genr=null;
    			for(int i=0;i<rightNode.size();i++) {
    				int rightNodeIndex=rightNode.getLeaf(i).pointIndex();
    				HRMGenotype gen=manualGenotypesByWell.get().get(rightNodeIndex);
    				if(gen!=null) {
    					genr=gen;
    				}
    			}
    			// A join is forced only when both nodes carry manual genotypes and they are equal;
    			// in every other case it is left to the tree.
    			if(genl!=null && genr!=null) {
    				return genl.equals(genr);
    			}
    			return false;
    	}

    @Override
    	public String overseerName() {
			// Name reported for this genotype overseer.
			return "User-defined overseer";
		}

    /**
     * Keeps exclusions, manual genotypes and their origins sized to the well count, so that
     * lookups by well index in clusteringAllowed stay in range.
     */
    @Override
	public void resizeToWellCount(int nWells) {
		
		// all the changes are made in a single transaction
		Props.acquire();
		// The Props lock is held for all edits and released in finally, even if a resize throws.
		try {
			exclusions().get().resizeToWellCount(nWells);

			int desiredSize=nWells;
			List<HRMGenotype> newManualGenotypes =
				        new ArrayList<>(manualGenotypesByWell().get());
	    	// Lists are trimmed from the end or padded with null and are only replaced when the
	    	// size differs; going from 96 to 384 wells adds 288 nulls.
	    	if (newManualGenotypes.size() != desiredSize) {
	    		if (newManualGenotypes.size() > desiredSize) {
	    			newManualGenotypes = newManualGenotypes.subList(0, desiredSize);
	    		} else if (newManualGenotypes.size() < desiredSize) {
	    			int increaseSize = desiredSize - (newManualGenotypes.size());
	    			for (int i = 0; i < increaseSize; i ++) {
	    				newManualGenotypes.add(null);
	    			}
	    		}
	    		
		        manualGenotypesByWell().get().replace(newManualGenotypes);
	        }
	    	
	    	List<ManualGenotypeOrigin> newManualGenotypeOrigins =
                    new ArrayList<>(manualGenotypeOriginsByWell().get());
	    	// Origins are resized with the same rule as the genotypes, so both lists keep the same
	    	// length.
	    	if (newManualGenotypeOrigins.size() != desiredSize) {
                if (newManualGenotypeOrigins.size() > desiredSize) {
                    newManualGenotypeOrigins = newManualGenotypeOrigins.subList(0, desiredSize);
                } else if (newManualGenotypeOrigins.size() < desiredSize) {
                    int increaseSize = desiredSize - (newManualGenotypeOrigins.size());
                    for (int i = 0; i < increaseSize; i ++) {
                        newManualGenotypeOrigins.add(null);
                    }
                }
                
                manualGenotypeOriginsByWell().get().replace(newManualGenotypeOrigins);
            }
	    	
		} finally {
			Props.release();
		}
	}
}

/*
 * Registers the automatic high resolution melt analysis with the workspace: its view, its analysis
 * settings factory and, on the Swing event thread, four report views. The constructor fills the
 * plugin's descriptive properties from the messages bundle and the project revision, and load
 * reads name, description and icon back from those properties when registering. Each report view
 * owns a map holding one null-valued Analysis property, and the view is built against a reference
 * to that property.
 */
package com.norratro.pcr.analysis.hrmauto.impl;

import com.norratro.pcr.PCR;
import com.norratro.pcr.analysis.AnalysisCompatibilityPredictorDefault;
import com.norratro.pcr.analysis.AnalysisSettingsFactoryDefault;
import com.norratro.pcr.analysis.AnalysisType;
import com.norratro.pcr.analysis.hrmauto.HRMCall;
import com.norratro.pcr.icons.PCRIcons;
import com.norratro.pcr.profile.PhaseType;
import com.norratro.pcr.project.report.ReportView;
import com.norratro.pcr.project.report.ReportViewDefault;
import com.norratro.pcr.view.analysis.hrmauto.HRMAnalysisViewFactory;
import com.norratro.plugin.NamedAndIllustrated;
import com.norratro.plugin.Plugin;
import com.norratro.plugin.WorkspaceRegistryDefault;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.SwingUtilities;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.collection.CList;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Changeable;
import org.tornetro.reference.Reference;
import org.tornetro.reference.impl.ReferenceDefault;
import org.tornetro.system.Props;
import org.tornetro.transformer.PathStep;
import org.tornetro.ui.IconFactory;
import org.tornetro.ui.impl.ImmutableIcon;
import org.tornetro.vector.Vec;
import org.tornetro.view.JView;
import org.tornetro.view.JViewSource;

/**
 * Plugin registering the automatic high resolution melt analysis, its view
 * and its report views.
 * 
 *
 */
public class MeltHRMAutoPlugin extends BeanDefault implements Plugin {

	
	 @Override
	 public Prop<Boolean> hasUserSettings ()
	    {
	        return hasUserSettings;
	    }
	    /**
	     * Fixed at false, so the plugin reports no user settings.
	     */
	    private final Prop<Boolean> hasUserSettings = this.create("hasUserSettings", false);

	private static final int MANUAL_HRM_PRIORITY = 500;
	
	/** Plugin id */
	private static final String ID = "plugin-itis-melt-hrm-auto";
	
	private final Prop<String> id;
	private final Prop<Integer> version;
	private final Prop<String> author;
	private final Prop<String> description;
	private final Prop<ImmutableIcon> icon;
	private final Prop<String> name;
	private final Prop<NamedAndIllustrated> type;

	/**
	 * Loaded once when the class initialises and shared by every instance as the icon property's
	 * value.
	 */
	private static final ImmutableIcon iconRaw =
		ImmutableIcon.fromImage(PCRIcons.getImage(IconFactory.IconSize.MEDIUM, "analysis", "hrm"));
	

	public MeltHRMAutoPlugin()
	{
		author = this.create("author", "IT-IS");
		description = this.create("description", Messages.getString("MeltHRMAutoPlugin.description"));
		icon = this.create(ImmutableIcon.class, "icon", iconRaw);
		name = this.create("name", Messages.getString("MeltHRMAutoPlugin.name"));
		type = this.create(NamedAndIllustrated.class, "type", TYPE_ANALYSIS);
		
		id = this.create("id", ID);
		// The version is the project revision looked up by the plugin ID constant.
		version = this.create("version", PCR.revisionOfProject(MeltHRMAutoPlugin.class, ID));
	}
	
	
	
	@Override
	public Prop<String> id() {
		return id;
	}

	@Override
	public Prop<Integer> version() {
		return version;
	}

	@Override
	public Prop<String> author() {
		return author;
	}

	@Override
	public Prop<String> description() {
		return description;
	}

	@Override
	public Prop<ImmutableIcon> icon() {
		return icon;
	}

	@Override
	public Prop<String> name() {
		return name;
	}

	@Override
	public Prop<NamedAndIllustrated> type() {
		return type;
	}

	@Override
	public void init(WorkspaceRegistryDefault loader) {
	}

	@Override
	public void applySettings() {
	}

	@Override
	public void load(WorkspaceRegistryDefault loader) {
		// Each HRMAutoAnalysis reference that needs a view is handed to
		// HRMAnalysisViewFactory.makeView.
		loader.registerView(HRMAutoAnalysis.class, new JViewSource<HRMAutoAnalysis>() {
			@Override
			public JView get(Reference<? extends HRMAutoAnalysis> target) {
				return HRMAnalysisViewFactory.makeView(target);
			}
		});
		
		// The predictor records two requirements for compatibility: a melt phase, and a constant
		// melt range.
		AnalysisCompatibilityPredictorDefault acpd = new AnalysisCompatibilityPredictorDefault();
		//Note: A spec is a requirement
		acpd.mustHave(PhaseType.MELT);
		acpd.mustHaveConstantMeltRange(true);
		// Registers an automatic-type settings factory producing HRMAutoAnalysisSettings, reusing
		// the name, description and icon held in this plugin's properties.
		loader.registerAnalysis(
			new AnalysisSettingsFactoryDefault(name().get(), description().get(),
				icon.get(), 4500, HRMAutoAnalysisSettings.class, AnalysisType.AUTOMATIC,
				acpd
			)
		);

		
		// SwingUtilities.invokeLater runs this on the event dispatch thread after load returns, so
		// the report views are not yet registered when load finishes.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Add the class/classification report view
				{
					Map<String, Prop<HRMAutoAnalysis>> mProps = new TreeMap<String, Prop<HRMAutoAnalysis>>();
					// The property starts empty; the classification table view is built against a
					// reference to it rather than to a concrete analysis.
					mProps.put("Analysis", Props.editable(HRMAutoAnalysis.class, "Analysis", (Changeable)null));

					ReportViewDefault<?> rvd = new ReportViewDefault<>(
							(Map) mProps,
							HRMAnalysisViewFactory.makeCallView(ReferenceDefault.create(mProps.get("Analysis")),null),
							ReportView.ReportViewType.TABLE, Messages.getString("MeltHRMAutoPlugin.pos")
					);
				
					// Registered against HRMAutoAnalysis under the localised classification table
					// title.
					PCR.registerReportView(HRMAutoAnalysis.class, Messages.getString("MeltHRMAutoPlugin.classification_table"), rvd);
				}
				
							
				// curveTypes and graphNames are parallel lists: index 0 pairs the difference curve
				// with its graph title, index 1 the normalised curve, so both must keep the same
				// length and order.
				List <PathStep<HRMCall,CList<Vec>>> curveTypes = Arrays.asList(			
							HRMCall.toCurve,
							HRMCall.toNormalisedCurve);
				List <String> graphNames = Arrays.asList(			
						Messages.getString("MeltHRMAutoPlugin.difference_graph"),
						Messages.getString("MeltHRMAutoPlugin.normalized_graph"));
						
				for (int i = 0; i < curveTypes.size(); i++) {
					// A fresh map and property per iteration keeps the two graphs from sharing one
					// Analysis property.
					Map<String, Prop<HRMAutoAnalysis>> type = new TreeMap<String, Prop<HRMAutoAnalysis>>();
					type.put("Analysis", Props.editable(HRMAutoAnalysis.class, "Analysis", (Changeable) null));
		
					ReportViewDefault<?> rvd = new ReportViewDefault<>(
							(Map) type, HRMAnalysisViewFactory.buildGraph(
									ReferenceDefault.create(type.get("Analysis")),
									null, curveTypes.get(i)),
							ReportView.ReportViewType.GRAPH,
							Messages.getString("MeltHRMAutoPlugin.Position"));
					
					// Each graph's title comes from graphNames at the same index as its curve
					// type.
					PCR.registerReportView(HRMAutoAnalysis.class, graphNames.get(i), rvd);
				}
				
				{
					Map<String, Prop<HRMAutoAnalysis>> ssType = new TreeMap<String, Prop<HRMAutoAnalysis>>();
					ssType.put("Analysis", Props.editable(HRMAutoAnalysis.class, "Analysis", (Changeable)null));
	
					// The cluster graph takes no curve path step, unlike the two graphs built in
					// the loop.
					ReportViewDefault<?> rvd = new ReportViewDefault<>(
							(Map) ssType, HRMAnalysisViewFactory.buildClusterGraph(ReferenceDefault.create(ssType.get("Analysis")),
									null),
							ReportView.ReportViewType.GRAPH,
							Messages.getString("MeltHRMAutoPlugin.Position"));
					
					PCR.registerReportView(HRMAutoAnalysis.class, Messages.getString("MeltHRMAutoPlugin.wlra_clusters"), rvd);
				}
			}
		});
	}

	@Override
	public void unload() {
		//no action
	}

}

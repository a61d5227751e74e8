/*
 * Plugin that adds the automatic standard melt-peak analysis to a workspace. The constructor fills
 * the descriptive properties: id, version, author, localized name and description, icon and plugin
 * type. load then registers, in order, a view source for MeltAnalysisAutoStd, an analysis factory
 * for HMeltAnalysisSettingsAutoStd that is gated on a melt phase and given a settings adjuster,
 * two report views queued onto the Swing event thread, and string aliases for four classes.
 * unload, init and applySettings do nothing.
 */
package com.norratro.pcr.analysis.melt.auto.std;

import com.norratro.pcr.PCR;
import com.norratro.pcr.analysis.AnalysisCompatibilityPredictorDefault;
import com.norratro.pcr.analysis.AnalysisSettings;
import com.norratro.pcr.analysis.AnalysisSettingsAdjuster;
import com.norratro.pcr.analysis.AnalysisSettingsFactoryDefault;
import com.norratro.pcr.analysis.AnalysisType;
import com.norratro.pcr.analysis.melt.auto.std.impl.HMeltAnalysisSettingsAutoStd;
import com.norratro.pcr.analysis.melt.auto.std.impl.MeltAnalysisAutoStd;
import com.norratro.pcr.analysis.melt.auto.std.impl.MeltAnalysisViewSettingsAutoStd;
import com.norratro.pcr.analysis.melt.auto.std.impl.MeltPeakRegionAutoStd;
import com.norratro.pcr.icons.PCRIcons;
import com.norratro.pcr.profile.PhaseType;
import com.norratro.pcr.project.report.ReportView;
import com.norratro.pcr.project.report.ReportViewDefault;
import com.norratro.pcr.view.analysis.melt.auto.std.MeltAnalysisViewFactoryAutoStd;
import com.norratro.plugin.NamedAndIllustrated;
import com.norratro.plugin.Plugin;
import com.norratro.plugin.WorkspaceRegistryDefault;

import java.util.Map;
import java.util.TreeMap;

import javax.swing.SwingUtilities;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Changeable;
import org.tornetro.reference.Reference;
import org.tornetro.reference.impl.ReferenceDefault;
import org.tornetro.system.Props;
import org.tornetro.ui.IconFactory;
import org.tornetro.ui.impl.ImmutableIcon;
import org.tornetro.view.JView;
import org.tornetro.view.JViewSource;

public class MeltPeakPluginAutoStd extends BeanDefault implements Plugin
{
	private final Prop<String> id;
	private final Prop<Integer> version;
	
	private final Prop<String> author;
	private final Prop<String> description;
	private final Prop<ImmutableIcon> icon;
	private final Prop<String> name;
	private final Prop<NamedAndIllustrated> type;
	private static final int MELT_PEAKS_PRIORITY = 500;
	/**
	 * Used both as the id property and as the key for the revision lookup that sets version.
	 */
	private static final String ID = "plugin-itis-melt-peaks-auto-std";
	
	/**
	 * Loaded once when the class initializes and shared by all plugin instances as the icon value.
	 */
	private static final ImmutableIcon iconRaw = ImmutableIcon.fromImage(
			PCRIcons.getImage(IconFactory.IconSize.MEDIUM, "analysis", "melt"));
	
	
	private final Prop<Boolean> hasUserSettings = create("hasUserSettings", false);
	@Override
	public Prop<Boolean> hasUserSettings()
	{
		return hasUserSettings;
	}
	
	public MeltPeakPluginAutoStd()
	{
		author = create("author", "Acme Instruments");
		// If the bundle lacks a key, Messages returns the key wrapped in exclamation marks rather
		// than failing.
		description = create("description", Messages.getString("MeltPeakPluginAutoStd.description"));
		icon = create(ImmutableIcon.class, "icon", iconRaw); 
		name = create("name", Messages.getString("MeltPeakPluginAutoStd.name"));
		type = create(NamedAndIllustrated.class, "type", TYPE_ANALYSIS	);
		
		id = create("id", ID);
		// Version is the project revision that PCR looks up for this class and ID.
		version = create("version", PCR.revisionOfProject(MeltPeakPluginAutoStd.class, ID));
	}
	
	public Prop<String> id()
	{
		return id;
	}
	
	public Prop<Integer> version()
	{
		return version;
	}
	
	public Prop<String> author()
	{
		return author;
	}
	
	public Prop<String> description()
	{
		return description;
	}
	
	public Prop<ImmutableIcon> icon()
	{
		return icon;
	}
	
	public Prop<String> name()
	{
		return name;
	}
	
	public Prop<NamedAndIllustrated> type()
	{
		return type;
	}
	
	
	@Override
	public void load(WorkspaceRegistryDefault registry)
	{
	    // For any reference to a MeltAnalysisAutoStd, the registry gets a fresh view from the view
	    // factory on each call to get.
	    registry.registerView(MeltAnalysisAutoStd.class, new JViewSource<MeltAnalysisAutoStd>()
	        {
		        @Override
			    public JView get(Reference<? extends MeltAnalysisAutoStd> reference)
			    {
				    return MeltAnalysisViewFactoryAutoStd.makeView(reference);
			    }
	        });
		
		AnalysisCompatibilityPredictorDefault compat = new AnalysisCompatibilityPredictorDefault();
		// Requires a melt phase in the profile for the analysis to be predicted compatible.
		compat.mustHave(PhaseType.MELT);
		
		// Only HMeltAnalysisSettingsAutoStd settings are changed, and they are changed in place;
		// any other settings object is returned untouched. Both branches turn off independent
		// errors and turn on the manual log10 lambda. Only when PCR.pfExtensionsEnabled() is true
		// is the manual value also set, to 5.0; otherwise the existing value stays.
		AnalysisSettingsAdjuster adjuster = new AnalysisSettingsAdjuster()
	    {

			@Override
			public AnalysisSettings adjustSettings(AnalysisSettings settings)
			{
				if (settings instanceof HMeltAnalysisSettingsAutoStd) {
					HMeltAnalysisSettingsAutoStd hSettings = ((HMeltAnalysisSettingsAutoStd) settings);
					if(PCR.pfExtensionsEnabled()) {
						// for lambda values...
						hSettings.assumeIndependentErrors().set(false);
						hSettings.useManualLog10LambdaValue().set(true);
						hSettings.manualLog10LambdaValue().set(5.0);
					} else {
						hSettings.assumeIndependentErrors().set(false);
						hSettings.useManualLog10LambdaValue().set(true);
					}
				}
				return settings;
			}
			
	    };
		
		// Name, description and icon are read from this plugin's properties once, at load time, so
		// later changes to them do not reach the registered factory.
		registry.registerAnalysis(new AnalysisSettingsFactoryDefault(name().get(), description().get(), icon.get(), 
				2500, HMeltAnalysisSettingsAutoStd.class, AnalysisType.AUTOMATIC, compat, adjuster));
		
		/*Runs on the event dispatch thread*/
		SwingUtilities.invokeLater(new Runnable()
		{

			@Override
			public void run()
			{
			     // Register report view showing the Tm table
			     Map editTmPos = new TreeMap();
			     // The map holds one editable analysis property that starts null; the same
			     // property is fetched back and wrapped as the view's reference, so the map entry
			     // and the table view share one property.
			     editTmPos.put("Analysis", Props.<MeltAnalysisAutoStd> editable(MeltAnalysisAutoStd.class,
			                     "Analysis", (Changeable) null));
			     
			     //Make the view from the view factory
			     JView posView = MeltAnalysisViewFactoryAutoStd.makeCallView(ReferenceDefault.create((Prop) editTmPos
			                     .get("Analysis")), null);
				 PCR.registerReportView(MeltAnalysisAutoStd.class, Messages.getString("MeltPeakPluginAutoStd.tm_table"), //$NON-NLS-1$
				                 new ReportViewDefault<>(editTmPos, posView, ReportView.ReportViewType.TABLE,
				                                 Messages.getString("MeltPeakPluginAutoStd.pos"))); //$NON-NLS-1$
				 
				 //register new report view where analysis graph is shown
				 Map editTmPos2 = new TreeMap();
				 // A second map and property give the graph view its own analysis slot, separate
				 // from the table view's.
				 editTmPos2.put("Analysis", Props.<MeltAnalysisAutoStd> editable(MeltAnalysisAutoStd.class,
					                     "Analysis", (Changeable) null));
				 
				 JView posView2 = MeltAnalysisViewFactoryAutoStd.makePeakGraph(ReferenceDefault.create((Prop) editTmPos2
				                     .get("Analysis")), null);
				 PCR.registerReportView(MeltAnalysisAutoStd.class, Messages.getString("MeltPeakPluginAutoStd.tm_graph"), //$NON-NLS-1$
				                 new ReportViewDefault<>(editTmPos2, posView2, ReportView.ReportViewType.GRAPH,
				                		 Messages.getString("MeltPeakPluginAutoStd.position"))); //$NON-NLS-1$
			}
		});
		
		// Each alias ties a short string name to a class in the registry.
		registry.alias("MeltAnalysisAutoStd", MeltAnalysisAutoStd.class);
		registry.alias("HMeltAnalysisSettingsAutoStd", HMeltAnalysisSettingsAutoStd.class);
		registry.alias("MeltAnalysisViewSettingsAutoStd", MeltAnalysisViewSettingsAutoStd.class);
		registry.alias("MeltPeakRegionAutoStd", MeltPeakRegionAutoStd.class);
		
	}

	@Override
	public void unload()
	{
		
	}

	@Override
	public void init(WorkspaceRegistryDefault registry)
	{
		
	}

	@Override
	public void applySettings()
	{
		
	}
	

}

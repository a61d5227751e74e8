/*
 * Builds the display view for a ModelAmpQAnalysis by handing the analysis reference, its settings,
 * dye-settings and dye-result classes, and two dye-settings view sources to QAnalysisViews, then
 * returning that object's main view. A single JViewSource exposes makeView so callers can request
 * views without calling it directly.
 */
package com.norratro.pcr.view.analysis.modelamp;

import com.norratro.pcr.analysis.cq.modelamp.impl.ModelAmpDyeResult;
import com.norratro.pcr.analysis.cq.modelamp.impl.ModelAmpDyeSettings;
import com.norratro.pcr.analysis.quantification.modelamp.impl.ModelAmpQAnalysis;
import com.norratro.pcr.analysis.quantification.modelamp.impl.ModelAmpQSettings;
import com.norratro.pcr.view.analysis.quantification.QAnalysisViews;

import org.tornetro.reference.Reference;
import org.tornetro.view.JView;
import org.tornetro.view.JViewSource;

/**
 * Factory for making {@link JView} to display {@link ModelAmpQAnalysis}.
 */
public class ModelAmpQAnalysisViewFactory {

   /**
    * Holds no state of its own, so one shared instance serves every caller.
    */
   private final static JViewSource<ModelAmpQAnalysis> SOURCE = new JViewSource<ModelAmpQAnalysis>() {
      public JView get(Reference<? extends ModelAmpQAnalysis> model) {
         return makeView(model);
      }
   };

   /**
    * Returns the same SOURCE instance on each call.
    */
   public final static JViewSource<ModelAmpQAnalysis> source() {
      return SOURCE;
   }

   public static JView makeView(Reference<? extends ModelAmpQAnalysis> model) {
      // The four class arguments follow the order of the type parameters; the plain dye-settings
      // source comes before the QPI source.
      return new QAnalysisViews<ModelAmpQSettings, ModelAmpDyeSettings, ModelAmpDyeResult, ModelAmpQAnalysis>(
         ModelAmpQSettings.class, ModelAmpDyeSettings.class,
         ModelAmpDyeResult.class, ModelAmpQAnalysis.class, model,
         ModelAmpDyeSettingsViewFactory.source(),
         ModelAmpDyeSettingsViewFactoryQPI.source()).mainView();
   }

}

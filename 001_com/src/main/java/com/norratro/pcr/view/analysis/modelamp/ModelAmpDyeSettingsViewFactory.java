package com.norratro.pcr.view.analysis.modelamp;

import com.norratro.pcr.analysis.cq.modelamp.impl.ModelAmpDyeSettings;

import org.tornetro.reference.Reference;
import org.tornetro.view.JView;
import org.tornetro.view.JViewSource;
import org.tornetro.view.bean.impl.BeanEditor;

/** Factory for making view to display and edit {@link ModelAmpDyeSettings} */
public class ModelAmpDyeSettingsViewFactory {

   /**
    * One shared, stateless source; every call to get builds a fresh editor view.
    */
   private final static JViewSource<ModelAmpDyeSettings> SOURCE =
         new JViewSource<ModelAmpDyeSettings>() {
            @Override
            public JView get(Reference<? extends ModelAmpDyeSettings> model) {
               return makeView(model);
            }
         };

   /** @return Source for view for {@link ModelAmpDyeSettings} */
   public final static JViewSource<ModelAmpDyeSettings> source() {
      return SOURCE;
   }

   /** Creates a view to display and edit given {@link ModelAmpDyeSettings}
    * @param model - Reference holding settings for this dye / target
    */
   public static JView makeView(Reference<? extends ModelAmpDyeSettings> model) {
      // Column layout for the bean editor: right-aligned labels that grow, a gap, then a 200px
      // editor column.
      return BeanEditor.create(model, "right:pref:grow, $lcgap, 200px");
   }
}

/*
 * Builds a one-row panel for a referenced SteinhartParameters: a label view of the model, an Open
 * button that loads parameters from file, and a Choose Calibration button that takes the current
 * selection from a list-selection source. Both buttons ignore null and copy values into the
 * existing model object with copyFrom rather than replacing it. The panel is returned inside a
 * CompositeView whose element list holds the label view.
 */
package com.norratro.pcr.driver.real32.keithley.view;

import com.norratro.pcr.temperature.SteinhartParameters;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JPanel;

import org.tornetro.collection.CList;
import org.tornetro.collection.impl.CListDefault;
import org.tornetro.io.view.OpenToTargetAction;
import org.tornetro.properties.Prop;
import org.tornetro.reference.Reference;
import org.tornetro.system.Props;
import org.tornetro.util.ListSelectionSource;
import org.tornetro.util.Target;
import org.tornetro.view.JView;
import org.tornetro.view.impl.CompositeView;
import org.tornetro.view.impl.LabelView;
import org.tornetro.view.table.impl.TableRowViewDirect;

/**
 * Creates views for SteinhartParameters
 *
 */
public class SteinhartParametersViewFactory {

  /**
   * @param model
   * @return View that shows the parameters as a label
   */
  public static JView makeView(final Reference<? extends SteinhartParameters> model) {
    // Only the label view is registered here as a child view of the returned composite.
    List<JView> elements = new LinkedList<JView>();        
    final LabelView view = new LabelView(model);
    elements.add(view);
    
    ArrayList<SteinhartParameters> list = 
      new ArrayList<SteinhartParameters>();    
    final CListDefault<SteinhartParameters> compositions = 
      CListDefault.create(list);

    final Prop<CList<SteinhartParameters>> compositionProp =
      Props.createList(
          SteinhartParameters.class, 
          "calibrationListProp", 
          compositions);
    
    TableRowViewDirect<SteinhartParameters> compositionRowView = 
      new TableRowViewDirect<SteinhartParameters>(
          SteinhartParameters.class, "Parameters");

    // Selection source over compositionProp, with rows shown by compositionRowView; the Choose
    // Calibration button reads its current selection through get().
    final ListSelectionSource<SteinhartParameters> source = 
      new ListSelectionSource<SteinhartParameters>(
          null, 
          "Select probe serial", 
          compositionProp, 
          SteinhartParameters.class, 
          compositionRowView, 
          false);      
    
    // Button to copy the selected calibration into the model
    final JButton selectButton = new JButton(new AbstractAction("Choose Calibration") {
      public void actionPerformed(ActionEvent arg0) {
        // A null selection leaves the model untouched; otherwise the values are copied into the
        // object the reference currently holds, so anything else holding that object sees the
        // change.
        SteinhartParameters selection = source.get();
        if(selection != null) {
          model.value().get().copyFrom(selection);          
        }
      }      
    });
    
    // Button to open parameters from file
    Target<SteinhartParameters> openTarget = new Target<SteinhartParameters>() {
      // Receives parameters loaded by the open action; null is ignored, and otherwise the copy
      // works the same way as for a selection.
      public void put(SteinhartParameters newValue) {
        if(newValue != null) {
          model.value().get().copyFrom(newValue);
        }
      }
    };
    // The loader list given to OpenToTargetAction holds only SteinhartParameters.fileLoader().
    List compositionLoaders = new ArrayList();
    compositionLoaders.add(SteinhartParameters.fileLoader());
    OpenToTargetAction openAction = new OpenToTargetAction<SteinhartParameters>(
        compositionLoaders, openTarget, "Open", null, 
        "Open Steinhart Parameters from file", null);
    JButton openButton = new JButton(openAction);
            
    CellConstraints cc = new CellConstraints();      
    // Five columns: a growing label column of at least 10dlu, then the Open and Choose buttons at
    // preferred width, separated by 3dlu gaps, in a single row of preferred height.
    FormLayout layout = new FormLayout("fill:10dlu:grow, 3dlu, pref, 3dlu, pref", "pref");
    DefaultFormBuilder builder = new DefaultFormBuilder(layout);
    // Columns 1, 3 and 5 hold the components, so the 3dlu gap columns 2 and 4 stay empty.
    builder.add(view.getComponent(), cc.xy(1, 1));
    builder.add(openButton, cc.xy(3, 1));
    builder.add(selectButton, cc.xy(5, 1));      
    return new CompositeView<JPanel>(
        elements, builder.getPanel(), false);
  }

}

package com.norratro.pcr.view.analysis.quantification;

import javax.swing.JComboBox;

import org.tornetro.collection.CList;
import org.tornetro.properties.Prop;
import org.tornetro.view.combo.impl.ListComboBoxModel;

/**
 * A JComboBox that never selects an element with an index not included in selectableIndices. This
 * is used to prevent selection of non-displayed targets
 * 
 */
class JComboBoxUns extends JComboBox {
  private Prop<CList<Integer>> selectableIndices;

  public JComboBoxUns(ListComboBoxModel model, Prop<CList<Integer>> selectableIndices) {
    super(model);
    this.selectableIndices = selectableIndices;
  }
  
  /**
   * Requests for indices outside selectableIndices are ignored, leaving the current selection in
   * place; a null property or a null list allows any index, including -1.
   */
  public void setSelectedIndex(int index) {
    if (selectableIndices == null || selectableIndices.get() == null || selectableIndices.get().contains(index)) {
      super.setSelectedIndex(index);
    }
  }
}

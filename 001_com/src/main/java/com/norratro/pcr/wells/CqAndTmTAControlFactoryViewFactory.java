/*
 * Builds the Swing form for editing a CqAndTmTAControlFactory. The user either picks an existing
 * custom control as a template or defines a new control: its name, abbreviation, icon, target
 * type, Cq condition with min/max cycle bounds, a genotype flag and a table of Tm peak conditions.
 * Each editor is bound through PathPropBuilder to a property of the referenced factory, and three
 * lock props (spinnersLocked, newLocked, existingLocked) decide which editors accept input. The
 * radio buttons set the locks through an item listener. Three tasks react to prop changes: one
 * unlocks the Cq spinners, one copies a chosen template into the factory, and one keeps the new
 * name unique.
 */
package com.norratro.pcr.wells;

import com.norratro.pcr.view.wells.TextIcon;
import com.norratro.pcr.view.wells.TextIconColorEditor;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JRadioButton;
import javax.swing.ListCellRenderer;

import org.tornetro.collection.CList;
import org.tornetro.collection.impl.CListDefault;
import org.tornetro.concurrency.CancellableResponse;
import org.tornetro.properties.Prop;
import org.tornetro.properties.list.selection.impl.ListAndSelectionAndValueReferenceDefault;
import org.tornetro.properties.path.impl.PathPropBuilder;
import org.tornetro.reference.Reference;
import org.tornetro.system.Props;
import org.tornetro.task.Task;
import org.tornetro.task.impl.BuildTask;
import org.tornetro.task.impl.SynchronousTaskExecutor;
import org.tornetro.util.NoInstanceAvailableException;
import org.tornetro.util.Source;
import org.tornetro.util.StringUtilities;
import org.tornetro.view.JView;
import org.tornetro.view.View;
import org.tornetro.view.combo.impl.ListComboView;
import org.tornetro.view.list.impl.ListEditView;
import org.tornetro.view.primitive.impl.BooleanPropCheckboxEditor;
import org.tornetro.view.primitive.impl.NumberPropSpinnerEditor;
import org.tornetro.view.primitive.impl.StringPropTextFieldEditor;
import org.tornetro.view.table.TableRowView;
import org.tornetro.view.table.TableRowViewListener;

/**
 * Builds views for {@link CqAndTmTAControlFactory}
 * 
 */
@SuppressWarnings("javadoc")
public class CqAndTmTAControlFactoryViewFactory {

  /**
   * Creates the two radio buttons with "New control" selected and puts them in one ButtonGroup, so
   * selecting one deselects the other, then delegates to the full overload.
   */
  public static JView makeView(final Reference<CqAndTmTAControlFactory> controlFactory,
      final Prop<CList<TAControl>> existingCustomControlsList,
      final Prop<CList<TAControl>> existingDefaultControlsList) {
    JRadioButton existingControl = new JRadioButton("Existing control", false);
    JRadioButton newControl = new JRadioButton("New control", true);
    ButtonGroup buttonGroup1 = new ButtonGroup();
    buttonGroup1.add(existingControl);
    buttonGroup1.add(newControl);
    return makeView(controlFactory, existingCustomControlsList, existingDefaultControlsList, existingControl, newControl);
  }

  /**
   * Takes radio buttons owned by the caller, attaches the lock listener to them and reads their
   * selection, but does not group them itself.
   */
  public static CqAndTmTAControlFactoryView makeView(final Reference<CqAndTmTAControlFactory> controlFactory,
      final Prop<CList<TAControl>> existingCustomControlsList,
      final Prop<CList<TAControl>> existingDefaultControlsList, JRadioButton existingControl, JRadioButton newControl) {
    // Collects every sub-view created below so they can be handed together to the returned
    // CqAndTmTAControlFactoryView.
    final List<View> allViews = new LinkedList<View>();
    // Defines three label/field column pairs separated by gaps, 11 columns in all, with
    // right-aligned label columns 1, 5 and 9. Content rows alternate with 3dlu gap rows, and row
    // 13 is the fixed 140px row that holds the peak table.
    FormLayout layout = new FormLayout("right:pref:none, $lcgap,pref:grow," + "$lcgap,right:pref:none, $lcgap,pref:grow,"
        + "$lcgap,right:pref:none, $lcgap,pref:grow",
        "pref, 3dlu," + "pref, 3dlu," + "pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu,"
            + "140px, 3dlu," + "pref, 3dlu, pref");
    DefaultFormBuilder ret = new DefaultFormBuilder(layout);
    // Editable path props write edits straight back into the factory held by the reference.
    Prop<TextIcon> fGraphic = PathPropBuilder.editableFromRef(TextIcon.class, controlFactory).to(CqAndTmTAControlFactory.toIcon);
    TextIconColorEditor iconDisplay = new TextIconColorEditor(fGraphic);
    allViews.add(iconDisplay);
    // spinnersLocked starts true, so min/max Cq stay read-only until the Cq condition is "Should
    // amplify between". The other two locks are overwritten by the initial listener call at the
    // end.
    final Prop<Boolean> spinnersLocked = Props.editable("spinnersLocked", true);
    final Prop<Boolean> newLocked = Props.editable("newLocked", false);
    final Prop<Boolean> existingLocked = Props.editable("existingLocked", false);

    final Prop<Double> minCyclesProp = PathPropBuilder.editableFromRef(Double.class, controlFactory).to(CqAndTmTAControlFactory.toMinCq);
    final Prop<Double> maxCyclesProp = PathPropBuilder.editableFromRef(Double.class, controlFactory).to(CqAndTmTAControlFactory.toMaxCq);
    final NumberPropSpinnerEditor ppMinCycleSpinner = NumberPropSpinnerEditor.createDouble(minCyclesProp, spinnersLocked);
    allViews.add(ppMinCycleSpinner);
    final NumberPropSpinnerEditor ppMaxCycleSpinner = NumberPropSpinnerEditor.createDouble(maxCyclesProp, spinnersLocked);
    allViews.add(ppMaxCycleSpinner);

    // Despite its name, stringProp holds the factory's amplification code as an Integer, which
    // indexes amplificationTexts.
    final Prop<Integer> stringProp = PathPropBuilder.editableFromRef(Integer.class, controlFactory)
        .to(CqAndTmTAControlFactory.toAmplification);
    // Offers codes 0 to 3, each matching the entry at the same index in amplificationTexts.
    final Prop<CList<Integer>> cqTypeList = Props.createList(Integer.class, "cqTypeList",
        new CListDefault<Integer>(Arrays.asList(
            new Integer[] { 0, 1, 2, 3 })));
    final ListComboView cqTypeListProp = ListComboView.create(Integer.class, cqTypeList, stringProp, newLocked);
    allViews.add(cqTypeListProp);
    final String[] amplificationTexts = new String[] { "Should amplify", "Should not amplify",
        "Should amplify between",
        "No condition" };

    // Keeps the combo's original renderer and only swaps the value for its text, so code 2 is
    // drawn as "Should amplify between". Any value outside 0..3 would fail the array index.
    final ListCellRenderer lcr = cqTypeListProp.getComponent().getRenderer();
    cqTypeListProp.getComponent().setRenderer(new ListCellRenderer() {

      @Override
      public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
          boolean cellHasFocus) {
        return lcr.getListCellRendererComponent(list, amplificationTexts[(Integer) value], index, isSelected, cellHasFocus);
      }
    });

    // Min/max Cq spinners are only editable for "Should amplify between"
    Task cycleLockT = BuildTask.on(stringProp).withResponse(new CancellableResponse() {

      @Override
      public void respond(AtomicBoolean cancelled) {
        // Unlocks the spinners only when the code is 2, they are currently locked and the
        // new-control fields are editable. Otherwise it locks them if they are unlocked. Checking
        // the current state first avoids setting a prop to a value it already has.
        if (stringProp.get().equals(2) && spinnersLocked.get() && !newLocked.get()) {
          spinnersLocked.set(false);
        } else if (!spinnersLocked.get()) {
          spinnersLocked.set(true);
        }
      }
    });
    // The type combo offers only UNKNOWN, STANDARD and NEGATIVE, and it is locked together with
    // the other new-control fields.
    final Prop<TargetType> typeProp = PathPropBuilder.editableFromRef(TargetType.class, controlFactory).to(CqAndTmTAControlFactory.toType);
    final Prop<CList<TargetType>> baseTypes = Props.createList(TargetType.class, "baseTypeList", new CListDefault<TargetType>(
        Arrays.asList(new TargetType[] { TargetType.UNKNOWN, TargetType.STANDARD, TargetType.NEGATIVE })));
    final ListComboView typeListProp = ListComboView.create(TargetType.class, baseTypes, typeProp, newLocked);
    allViews.add(typeListProp);

    // Lists the existing custom controls; this combo is locked by existingLocked.
    final ListComboView existingControls = ListComboView.create(existingCustomControlsList, TAControl.class, true, true,
        existingLocked);
    // Reruns when the selection or existingLocked changes. While the existing side is unlocked, it
    // loads the selected control into the factory via fromTemplate. A null selection, or a control
    // that is not a CqAndTmTAControl, leaves the factory unchanged.
    Task lockT = BuildTask.on(existingControls.getReference(), existingLocked).withResponse(new CancellableResponse() {

      @Override
      public void respond(AtomicBoolean cancelled) {
        if (!existingLocked.get()) {
          TAControl tt = (TAControl) existingControls.getReference().selection().get();
          if (tt != null && tt instanceof CqAndTmTAControl) {
            controlFactory.value().get().fromTemplate((CqAndTmTAControl) tt);
          }
        }
      }
    });
    CellConstraints cc = new CellConstraints();
    ret.add(existingControl, new CellConstraints(1, 1, CellConstraints.LEFT, CellConstraints.DEFAULT));
    // Shows each control by name with its illustration as the icon. A null entry, such as no
    // selection, renders as empty text.
    existingControls.getComponent().setRenderer(new DefaultListCellRenderer() {
      @Override
      public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
          boolean cellHasFocus) {
        if (value == null) {
          return super.getListCellRendererComponent(list, "", index, isSelected, cellHasFocus);
        }
        JLabel ret = (JLabel) super.getListCellRendererComponent(list, ((TAControl) value).name().get(), index, isSelected,
            cellHasFocus);
        ret.setIcon(((TAControl) value).illustration().get());
        return ret;
      }
    });

    // The name prop is both edited here and watched by the searchName task below.
    Prop<String> prop = PathPropBuilder.editableFromRef(String.class, controlFactory).to(CqAndTmTAControlFactory.toName);
    StringPropTextFieldEditor nameProp = StringPropTextFieldEditor.create(prop, false, newLocked);
    allViews.add(nameProp);

    StringPropTextFieldEditor abbrProp = StringPropTextFieldEditor.create(PathPropBuilder
        .editableFromRef(String.class, controlFactory).to(CqAndTmTAControlFactory.toAbbr), false, newLocked);
    allViews.add(abbrProp);
    // Increment the name until it clashes with no existing control
    Task searchName = BuildTask.on(prop, existingCustomControlsList, existingDefaultControlsList, newLocked).withResponse(
        new CancellableResponse() {

          @Override
          public void respond(AtomicBoolean cancelled) {
            // Nothing is renamed while the new-control fields are locked.
            if (newLocked.get()) {
              return;
            }
            String newName = prop.get();
            boolean nameExists;
            // A name clashes if any custom control has it, or if any default control has it. A
            // custom control's name is not counted when the "Existing control" button is selected
            // and the selected template has that same name, so a template does not clash with
            // itself. On a clash, incrementName is applied and the new name is checked again
            // against both lists, until neither list contains it.
            do {
              nameExists = false;
              for (TAControl tt : existingCustomControlsList.get()) {
                if (tt.name().get().equals(newName)
                    && (!existingControl.isSelected() || existingControls.getReference().selection().get() == null
                        || !((String) ((TAControl) existingControls.getReference().selection()
                        .get()).name().get()).equals(newName))) {
                  nameExists = true;
                  break;
                }
              }
              if (!nameExists) {
                for (TAControl tt : existingDefaultControlsList.get()) {
                  if (tt.name().get().equals(newName)) {
                    nameExists = true;
                    break;
                  }
                }
              }
              if (nameExists) {
                newName = StringUtilities.incrementName(newName);
              }
            } while (nameExists);
            // Writes back only when the name changed. The write retriggers this task, which then
            // finds the name free and leaves it alone, so the loop ends after one extra pass.
            if (!newName.equals(prop.get())) {
              prop.set(newName);
            }
          }
        });

    // The template combo spans columns 3 through 11 of row 1, next to its radio button.
    ret.add(existingControls.getComponent(), cc.xyw(3, 1, 9));
    allViews.add(existingControls);

    ret.add(newControl, new CellConstraints(1, 3, CellConstraints.LEFT, CellConstraints.DEFAULT));

    // Row 5 holds name and abbreviation, row 7 type and icon, row 9 the Cq condition with its min
    // and max, row 11 the genotype flag and row 13 the peak table.
    ret.add(new JLabel("Name"), cc.xy(1, 5));
    ret.add(nameProp.getComponent(), cc.xyw(3, 5, 5));
    ret.add(new JLabel("Abbreviation"), cc.xy(9, 5));
    ret.add(abbrProp.getComponent(), cc.xy(11, 5));
    ret.add(new JLabel("Icon"), cc.xy(9, 7));
    ret.add(iconDisplay.getComponent(), cc.xy(11, 7));
    ret.add(new JLabel("Type"), cc.xy(1, 7));
    ret.add(typeListProp.getComponent(), cc.xy(3, 7));
    ret.add(new JLabel("Cq"), cc.xy(1, 9));
    ret.add(cqTypeListProp.getComponent(), cc.xy(3, 9));
    ret.add(new JLabel("Min Cq"), cc.xy(5, 9));
    ret.add(ppMinCycleSpinner.getComponent(), cc.xy(7, 9));
    ret.add(new JLabel("Max Cq"), cc.xy(9, 9));
    ret.add(ppMaxCycleSpinner.getComponent(), cc.xy(11, 9));
    // The genotype checkbox is bound to the factory flag and gets its label from a constant prop.
    // Like the other new-control editors, it is locked by newLocked.
    final BooleanPropCheckboxEditor genotypeControl = BooleanPropCheckboxEditor.create(PathPropBuilder
        .editableFromRef(Boolean.class, controlFactory).to(CqAndTmTAControlFactory.toGenotypeControl), Props.create("genCtrlViewName",
        "Genotype control"), newLocked);
    allViews.add(genotypeControl);
    ret.add(genotypeControl.getComponent(), cc.xy(3, 11));

    // tm0 is the factory's own list of Tm peak conditions, edited in place by the table below.
    final Prop<CList<TAControlPeak>> tm0 = PathPropBuilder.editableListFromRef(TAControlPeak.class, controlFactory).to(
        CqAndTmTAControlFactory.toPeaks);
    // Column 0 shows one of these two texts, chosen from the peak's shouldHavePeak flag.
    final String[] tmStrings = { "There must be a peak between", "There must not be a peak between" };
    ListEditView<TAControlPeak> tmPeaks = ListEditView.create(new ListAndSelectionAndValueReferenceDefault<TAControlPeak>(
        TAControlPeak.class, tm0), TAControlPeak.class, new TableRowView<TAControlPeak>() {

      // The three columns are the condition text and the min and max temperatures.
      @Override
      public int getColumnCount() {
        return 3;
      }

      @Override
      public boolean isEditable(TAControlPeak row, int column) {
        // Every cell is editable exactly when the new-control fields are unlocked.
        return !newLocked.get();
      }

      @Override
      public Class<?> getColumnClass(int column) {
        switch (column) {
        case 0:
          return String.class;
        case 1:
          return Double.class;
        case 2:
          return Double.class;
        default:
          return null;
        }
      }

      @Override
      public String getColumnName(int column) {
        switch (column) {
        case 0:
          return "Tm condition";
        case 1:
          return "min (℃)";
        case 2:
          return "max (℃)";
        default:
          return null;
        }

      }

      @Override
      public Object getColumn(TAControlPeak row, int column) {
        switch (column) {
        case 0:
          // A true flag maps to index 0 and false to index 1.
          return tmStrings[row.shouldHavePeak().get() ? 0 : 1];
        case 1:
          return row.tMin().get();
        case 2:
          return row.tMax().get();
        default:
          return null;
        }
      }

      @Override
      public void setColumn(TAControlPeak row, int column, Object value) {
        switch (column) {
        case 0: {
          // Only the first text sets the flag to true; any other value, including null, sets it to
          // false.
          row.shouldHavePeak().set(tmStrings[0].equals(value));
          break;
        }
        case 1: {
          // The cast relies on this column being declared as Double, so its editor returns a
          // Double.
          row.tMin().set((java.lang.Double) value);
        }
          break;
        case 2: {
          row.tMax().set((java.lang.Double) value);
        }
          break;
        }

      }

      // The listener methods and dispose are empty, so this row view never sends notifications of
      // its own.
      @Override
      public void addListener(TableRowViewListener listener) {
      }

      @Override
      public void removeListener(TableRowViewListener listener) {
      }

      @Override
      public void dispose() {
      }
    }, new Source<TAControlPeak>() {

      // Supplies a new default TAControlPeak each time the list view asks for one.
      @Override
      public TAControlPeak get() throws NoInstanceAvailableException {
        return new TAControlPeak();
      }
    }, false, newLocked);
    // The condition column is edited through a combo holding only the two texts, so setColumn
    // always receives one of them.
    tmPeaks.setDefaultEditor(String.class, new DefaultCellEditor(new JComboBox(tmStrings)));
    allViews.add(tmPeaks);
    ret.add(tmPeaks.getComponent(), cc.xyw(1, 13, 11));
    // existingLocked is false only while "Existing control" is selected, and newLocked is true
    // only when neither button is selected. With "New control" selected, existingLocked is true
    // and newLocked is false. With "Existing control" selected, both are false.
    ItemListener buttonChanged = new ItemListener() {

      @Override
      public void itemStateChanged(ItemEvent e) {
        existingLocked.set(!existingControl.isSelected());
        newLocked.set(!newControl.isSelected() && !existingControl.isSelected());
        iconDisplay.getComponent().setEnabled(!newLocked.get());
      }
    };
    existingControl.addItemListener(buttonChanged);
    newControl.addItemListener(buttonChanged);
    // Runs once with a null event, which the listener never reads, so the locks match the initial
    // button selection before the view is returned.
    buttonChanged.itemStateChanged(null);
    // Each task is wrapped in its own SynchronousTaskExecutor and passed to the view along with
    // the sub-views, the panel and the template combo.
    return new CqAndTmTAControlFactoryView(allViews, ret.getPanel(), false, Arrays.asList(new SynchronousTaskExecutor[] {
        new SynchronousTaskExecutor(cycleLockT), new SynchronousTaskExecutor(lockT), new SynchronousTaskExecutor(searchName) }),
        existingControls);
  }
}

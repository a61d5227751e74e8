/*
 * Shows the items of a list property as a two-level tree, with items grouped under category nodes
 * beneath a hidden root, and exposes the selected item as a property. Model changes mark the tree
 * for a rebuild when the list or its membership changed, then ask the shared update manager to
 * call update, which either rebuilds every node or only refreshes the display. Selecting an item
 * node stores it in actualValue on a later event-queue turn, and value recalculates from it.
 * Renderers registered per class draw node contents, chosen by closest superclass.
 */
package com.norratro.plugin.view;

import com.norratro.plugin.TypeLookup;

import java.awt.Component;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.tornetro.collection.CList;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Change;
import org.tornetro.properties.change.ChangeListener;
import org.tornetro.properties.change.Changeable;
import org.tornetro.properties.immutable.impl.PropImmutable;
import org.tornetro.system.Props;
import org.tornetro.transformer.Transformer;
import org.tornetro.util.SimpleCalculation;
import org.tornetro.view.CompletionException;
import org.tornetro.view.JView;

public class SingleSelectionCategoryTreeView<T, C> implements JView,
        ChangeListener {

    private final JTree tree;
    private final Prop<CList<T>> model;
    private final Prop<T> actualValue;
    private final Prop<T> value;
    private final DefaultMutableTreeNode root;
    private final Comparator<C> sorter;
    private final Transformer<T, C> category;
    private final TypeLookup<TreeCellRenderer> renderers;
    private boolean rebuild;

    public SingleSelectionCategoryTreeView(Class<T> clazz, Prop<CList<T>> model,
            Transformer<T, C> category, Comparator<C> sorter) {
        this.model = model;
        this.category = category;
        this.sorter = sorter;
        actualValue = PropImmutable.editable(clazz, "value", null);
        renderers = new TypeLookup<>();

        // Create tree and model
        root = new DefaultMutableTreeNode();
        tree = new JTree();
        tree.setShowsRootHandles(true);
        tree.setRootVisible(false);
        tree.getSelectionModel()
                .setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        // Registering with the update manager and the model lets change() request update calls;
        // dispose undoes both and must be called to stop them.
        Props.getPropSystem().getUpdateManager().registerUpdatable(this);
        model.features().addListener(this);
        // Set before the update() call at the end of the constructor, so the tree is built once at
        // creation.
        rebuild = true;

        tree.addTreeSelectionListener(new TreeSelectionListener() {

            @Override
            public void valueChanged(TreeSelectionEvent event) {
                // Only leaf nodes (root, category, value) hold a selectable value
                final Object object;
                final TreePath path = event.getNewLeadSelectionPath();
                // Depth three is root, category, item; a category node or an empty or cleared
                // selection yields null.
                if (path != null && path.getPathCount() == 3) {
                    object =
                            ((DefaultMutableTreeNode) path
                                    .getLastPathComponent()).getUserObject();
                } else {
                    object = null;
                }
                // The set is deferred to a later event-queue turn, so actualValue changes after
                // this listener and the tree's own selection handling have returned.
                SwingUtilities.invokeLater(new Runnable() {

                    @SuppressWarnings("unchecked")
                    @Override
                    public void run() {
                        actualValue.set((T) object);
                    }
                });
            }
        });

        // Build selected value
        value =
                SimpleCalculation.calculate(clazz, "value-selected",
                        new SimpleCalculation<T>(actualValue, model) {

                            @Override
                            public T calculate() {
                                return actualValue.get();
                            }
                        });

        tree.setCellRenderer(new DefaultTreeCellRenderer() {
            @Override
            public Component getTreeCellRendererComponent(
                    JTree tree,
                    Object value,
                    boolean selected,
                    boolean expanded,
                    boolean leaf,
                    int rowIndex,
                    boolean hasFocus) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
                if (node == null) {
                    return super.getTreeCellRendererComponent(tree, value,
                            selected, expanded, leaf, rowIndex, hasFocus);
                }
                Object nodeValue = node.getUserObject();
                if (nodeValue == null) {
                    return super.getTreeCellRendererComponent(tree, value,
                            selected, expanded, leaf, rowIndex, hasFocus);
                }
                // Looks up by the user object's class through TypeLookup, so a renderer registered
                // for a supertype such as Object serves every non-root node; the renderer receives
                // the user object, not the node.
                TreeCellRenderer renderer =
                        renderers.get(nodeValue.getClass());
                if (renderer == null) {
                    return super.getTreeCellRendererComponent(tree, value,
                            selected, expanded, leaf, rowIndex, hasFocus);
                }
                return renderer.getTreeCellRendererComponent(tree, nodeValue,
                        selected, expanded, leaf, rowIndex,
                        hasFocus);
            }
        });

        update();
    }

    @Override
    public Format format() {
        return Format.LARGE;
    }

    @Override
    public JTree getComponent() {
        return tree;
    }

    @Override
    public boolean selfNaming() {
        return false;
    }

    @Override
    public void cancel() {
        // No-op
    }

    @Override
    public void commit() throws CompletionException {
        // No-op
    }

    @Override
    public boolean isEditing() {
        return false;
    }

    @Override
    public void dispose() {
        model.features().removeListener(this);
        Props.getPropSystem().getUpdateManager().deregisterUpdatable(this);
    }

    @Override
    public void update() {
        if (rebuild) {
            // Tree entirely out-of-date, build everything again
            root.removeAllChildren();
            // The sorter decides both order and identity: items whose categories compare as equal
            // share one node. With a null sorter the TreeMap falls back to natural ordering.
            final Map<C, DefaultMutableTreeNode> categories =
                    new TreeMap<>(sorter);
            for (T val : model.get()) {
                C cat = category.transform(val);
                if (!categories.containsKey(cat)) {
                    categories.put(cat, new DefaultMutableTreeNode(cat));
                }
                categories.get(cat).add(new DefaultMutableTreeNode(val));
            }

            // Populate tree
            for (C cat : categories.keySet()) {
                root.add(categories.get(cat));
            }

            // Setting a new model on the reused root makes JTree clear its selection. If something
            // was selected, this fires the selection listener with no path and so clears
            // actualValue; expansion state is also reset.
            tree.setModel(new DefaultTreeModel(root));
            rebuild = false;
        } else {
            ((DefaultTreeModel) tree.getModel()).nodeChanged(root);
        }
    }

    public Prop<T> value() {
        return value;
    }

    @Override
    public void change(List<Changeable> path, Map<Changeable, Change> changes) {
        // A new list instance in the model forces a rebuild. Otherwise the list's own change entry
        // is checked, and a change that does not keep the same instances also forces one. Any
        // other change only refreshes the display.
        if (!changes.get(model).sameInstances()) {
            rebuild = true;
        } else {
            Change listChanges = changes.get(model.get());
            if (listChanges != null && !listChanges.sameInstances()) {
                rebuild = true;
            }
        }
        Props.getPropSystem().getUpdateManager().updateRequiredBy(this);
    }

    @SuppressWarnings("rawtypes")
    public void register(Class<?> clazz, TreeCellRenderer provider) {
        renderers.put(clazz, provider);
    }
}

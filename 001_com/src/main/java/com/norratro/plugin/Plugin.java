/*
 * Defines the plugin contract: metadata exposed as bean properties, lifecycle methods that receive
 * the workspace registry, and applySettings for user-edited settings. The static category
 * constants build their icons from the view icon factory when the interface is first initialised,
 * and TYPE_UTILITY and TYPE_VIEWS share the same icon image. The two transformers turn a plugin
 * into its category value or into its description property, for grouping and property-chaining
 * code such as the plugin settings view. Example is a minimal implementation with placeholder
 * values and empty lifecycle methods.
 */
package com.norratro.plugin;

import com.norratro.pcr.icons.PCRIcons;

import org.tornetro.bean.Bean;
import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.properties.Prop;
import org.tornetro.transformer.Transformer;
import org.tornetro.ui.IconFactory;
import org.tornetro.ui.impl.ImmutableIcon;
import org.tornetro.view.Views;

public interface Plugin extends Bean {
    public Prop<Integer> version();
    public Prop<NamedAndIllustrated> type();
    public Prop<String> author();
    public Prop<String> name();
    public Prop<String> id();
    public Prop<ImmutableIcon> icon();
    public Prop<String> description();
    /**
     * Plugins whose property holds false are dropped from the settings list built by
     * PluginsViewFactory.
     */
    public Prop<Boolean> hasUserSettings();

    public void applySettings();
    public void load(WorkspaceRegistryDefault workspaceRegistryDefault);
    public void init(WorkspaceRegistryDefault workspaceRegistryDefault);
    public void unload();

    public static NamedAndIllustrated TYPE_ANALYSIS =
            new NamedAndIllustrated("Analysis", ImmutableIcon.fromImage(
                    Views.getIconFactory().getImage(
                            IconFactory.IconSize.LARGE, "actions", "system-search")));
    public static NamedAndIllustrated TYPE_DRIVER = new NamedAndIllustrated(
            "Driver", ImmutableIcon.fromImage(Views.getIconFactory().getImage(
                    IconFactory.IconSize.LARGE, "categories", "applications-system")));
    public static NamedAndIllustrated TYPE_UTILITY = new NamedAndIllustrated(
            "Utility", ImmutableIcon.fromImage(Views.getIconFactory().getImage(
                    IconFactory.IconSize.LARGE, "categories", "preferences-system")));
    public static NamedAndIllustrated TYPE_VIEWS = new NamedAndIllustrated(
            "Views", ImmutableIcon.fromImage(Views.getIconFactory().getImage(
                    IconFactory.IconSize.LARGE, "categories", "preferences-system")));

    /**
     * Reads the current value of the type property, so the category reflects the plugin at the
     * moment of the call.
     */
    public static Transformer<Plugin, NamedAndIllustrated> toCategory =
            new Transformer<Plugin, NamedAndIllustrated>() {

                @Override
                public NamedAndIllustrated transform(Plugin plugin) {
                    return plugin.type().get();
                }
            };
    /**
     * Returns the property itself rather than its value, so callers can bind to it and see later
     * edits; PluginsViewFactory chains it from the selected plugin to edit that plugin's
     * description.
     */
    public static Transformer<Plugin, Prop<String>> toDescription =
            new Transformer<Plugin, Prop<String>>() {

                @Override
                public Prop<String> transform(Plugin plugin) {
                    return plugin.description();
                }
            };

    public static class Example extends BeanDefault implements Plugin {
        private static final String ID = "plugin-itis-example";
        private final Prop<String> id;
        /**
         * Static, so every Example instance shares one icon, which is also reused for its type
         * value.
         */
        private static final ImmutableIcon iconRaw =
                ImmutableIcon.fromImage(PCRIcons.getImage(IconFactory.IconSize.MEDIUM,
                        "analysis", "melt"));
        private final Prop<Integer> version;
        private final Prop<String> author = create("author", "author");
        private final Prop<String> description = create("description",
                "description");
        private final Prop<ImmutableIcon> icon;
        private final Prop<String> name;
        private final Prop<NamedAndIllustrated> type;
        private final Prop<Boolean> hasUserSettings;

        public Example() {
            // The description property already exists here because field initialisers run before
            // the constructor body; the flag is attached to that property's features.
            description.features().putMetadata("OMIT_FROM_TABLE_ROW_VIEW");
            icon = create(ImmutableIcon.class, "icon", iconRaw);
            name = create("name", "name");
            // A fresh category named type rather than one of the TYPE_ constants, so under
            // name-based equality it groups apart from Analysis, Driver, Utility and Views.
            type = create(NamedAndIllustrated.class, "type",
                    new NamedAndIllustrated("type", iconRaw));
            id = create("id", ID);
            version = create("version", 1);
            hasUserSettings = create("hasUserSettings", false);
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
        public void load(WorkspaceRegistryDefault workspaceRegistryDefault) {
        }

        @Override
        public void init(WorkspaceRegistryDefault workspaceRegistryDefault) {

        }

        @Override
        public void unload() {

        }

        @Override
        public Prop<Boolean> hasUserSettings() {
            return hasUserSettings;
        }

        @Override
        public void applySettings() {
        }
    }
}

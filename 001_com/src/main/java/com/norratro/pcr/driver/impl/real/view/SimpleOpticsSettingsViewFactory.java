/*
 * Builds the settings view for SimpleOpticsSettings by passing the work to
 * SimpleOpticsSettingsPreRunViewFactory and giving it two renderers. Dye brightness values are
 * shown with the icon and HTML of the Real32 acquisition preset they map to. Acquisition quality
 * values are shown as bold text with no icon. The view returned is the pre-run view itself.
 */
package com.norratro.pcr.driver.impl.real.view;

import com.norratro.pcr.acquisition.AcquisitionQuality;
import com.norratro.pcr.acquisition.DyeBrightness;
import com.norratro.pcr.driver.impl.real.Real32AcquisitionPresetRenderer;
import com.norratro.pcr.driver.impl.real.Real32Driver;
import com.norratro.pcr.driver.impl.real.SimpleOpticsSettings;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

import org.tornetro.properties.Prop;
import org.tornetro.reference.Reference;
import org.tornetro.ui.IconAndHTMLRenderer;
import org.tornetro.view.JView;

/**
 * Factory for {@link JView}s associated with {@link SimpleOpticsSettings}.
 */
public class SimpleOpticsSettingsViewFactory
{

	public static JView makeView(Reference<? extends SimpleOpticsSettings> settings,
		Prop<Boolean> isDryRunnable, Prop<Boolean> saveToFileByDefault, Prop<Integer> defaultTotalCycles)
	{
		final List<Object> disposables = new ArrayList<Object>();

		// The first renderer handles dye brightness and the second handles acquisition quality.
		// isDryRunnable and defaultTotalCycles are passed straight through.
		final JView prerun = SimpleOpticsSettingsPreRunViewFactory.makeView(
			settings, new IconAndHTMLRenderer() {
				@Override
				public Icon getIcon(Object obj) {
					if (obj instanceof DyeBrightness) {
						DyeBrightness dyeBrightness = (DyeBrightness) obj;
						// The brightness is mapped to its preset first, so it is drawn exactly the
						// way the preset renderer draws that preset.
						return Real32AcquisitionPresetRenderer.get(false).getIcon(
								Real32Driver.presetForDyeBrightness(dyeBrightness));
					}
					return null;
				}

				@Override
				public String getHTML(Object obj) {
					if (obj instanceof DyeBrightness) {
						DyeBrightness dyeBrightness = (DyeBrightness) obj;
						return Real32AcquisitionPresetRenderer.get(false).getHTML(
								Real32Driver.presetForDyeBrightness(dyeBrightness));
					}
					return obj.toString();
				}

				@Override
				public boolean canRender(Object obj) {
					return obj instanceof DyeBrightness;
				}

			},
			new IconAndHTMLRenderer(){

				@Override
				public boolean canRender(Object obj) {
					return obj instanceof AcquisitionQuality;
				}

				@Override
				public Icon getIcon(Object obj) {
					return null;
				}

				@Override
				public String getHTML(Object obj) {
					// For example, a quality whose toString is "X" yields "<html><b>X</b></html>".
					return "<html><b>" + obj.toString() + "</b></html>";
				}
			},
			isDryRunnable, defaultTotalCycles);
		disposables.add(prerun);

		return prerun;
	}
}

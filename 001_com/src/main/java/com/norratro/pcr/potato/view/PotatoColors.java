/*
 * Defines a fixed Swing palette, and installColors writes it into the UIManager defaults under
 * Nimbus and "itis." keys. Most colours are HSB values built from one shared pane hue and
 * saturation, so the panes, header and unselected text share a tint and differ only in brightness.
 * That hue and saturation depend on PCR.settings().isTemplateDeveloper(), which is read once when
 * the class initialises; changing the setting afterwards does not affect these colours. Each
 * accessor returns the same static Color instance, apart from outline.
 */
package com.norratro.pcr.potato.view;

import com.norratro.pcr.PCR;

import java.awt.Color;

import javax.swing.UIManager;

import org.joda.time.format.DateTimeFormat;

public class PotatoColors {
    /**
     * Hue is a fraction of the colour wheel. Normally 7/90 ≈ 0.078, with saturation 0.01, which is
     * nearly grey. In template-developer mode the hue is 0.15 and saturation 0.40, a clearly
     * visible tint.
     */
    private static final float paneHue =
			PCR.settings().isTemplateDeveloper() ? 0.150f : (7.0f / 90.0f);
	private static final float paneSaturation =
			PCR.settings().isTemplateDeveloper() ? 0.40f : (1.0f / 100.0f);	
	private static final float paneBrightnessBase = 0.81f;
	/**
	 * The three pane tones step up from the base brightness: 0.81, 0.87 and 0.93.
	 */
	private static final float paneBrightnessInc = 0.06f;
	private static final float workspaceHeaderBrightness = 0.97f;

	private static final float textBrightness = 0.25f;

	/**
	 * 110/180 ≈ 0.611 of the wheel; this one selection colour is used for every selected
	 * background and for the Nimbus base keys.
	 */
	private static final float selectionHue = 110.0f / 180.0f;
	private static final float selectionSaturation = 0.24f;
	private static final float selectionBrightness = 0.60f;
	
	/**
	 * Gray level for the unselected background, so it renders as RGB (250, 250, 250).
	 */
	private static final int bg = 250;
	
	private static final Color tabOutline = new Color(120, 120, 120);
	
	private static final Color paneDarkest = 
			Color.getHSBColor(paneHue, paneSaturation, paneBrightnessBase);
	private static final Color paneMedium = 
			Color.getHSBColor(paneHue, paneSaturation,
					paneBrightnessBase + paneBrightnessInc);
	private static final Color paneLightest = 
			Color.getHSBColor(paneHue, paneSaturation,
					paneBrightnessBase + 2 * paneBrightnessInc);
	private static final Color workspaceHeaderPanel = 
			Color.getHSBColor(paneHue, paneSaturation,
					workspaceHeaderBrightness);
	private static final Color selectedBG = 
			Color.getHSBColor(selectionHue, selectionSaturation,
					selectionBrightness);
	private static final Color unselectedBG = 
			new Color(bg, bg, bg);
	/**
	 * Uses the pane hue at brightness 0.25, a dark shade of the pane tint.
	 */
	private static final Color unselectedText = 
			Color.getHSBColor(paneHue, paneSaturation,
					textBrightness);
	private static final Color selectedText = 
			new Color(255, 255, 255);

	/**
	 * Pane - darkest
	 */
	public static Color paneDarkest() {
		return paneDarkest;
	}

	/**
	 * Pane - medium
	 */
	public static Color paneMedium() {
		return paneMedium;
	}

	/**
	 * Pane - lightest
	 */
	public static Color paneLightest() {
		return paneLightest;
	}
	
	/**
	 * Selected background
	 */
	public static Color selectedBG() {
		return selectedBG;
	}
	
	/**
	 * Unselected background
	 */
	public static Color unselectedBG() {
		return unselectedBG;
	}
	
	/**
	 * Unselected text
	 */
	public static Color unselectedText() {
		return unselectedText;
	}
	
	/**
	 * Selected text
	 */
	public static Color selectedText() {
		return selectedText;
	}
	
	/**
	 * Outline color
	 */
	public static Color outline() {
		// Builds no field; it returns the standard white constant whatever the pane tint is.
		return Color.white;
	}
	
	/**
	 * Workspace header background
	 */
	public static Color workspaceHeaderPanel() {
		return workspaceHeaderPanel;
	}
	
	/**
	 * tab outline
	 */
	public static Color tabOutline() {
		return tabOutline;
	}
	
	/**
	 * Install colors into the {@link UIManager}, overriding previous
	 * defaults.
	 */
	public static void installColors() {
		
		// Nimbus uses nimbusBase, nimbusOrange and nimbusSelectionBackground to derive many of its
		// shades, so setting all three to selectedBG gives the look one accent colour.
		UIManager.put("control", paneLightest());
		UIManager.put("nimbusSelectionBackground", selectedBG());
		UIManager.put("nimbusBase", selectedBG());
		UIManager.put("nimbusOrange", selectedBG());
		UIManager.put("itis.outer.color", paneMedium());
		UIManager.put("itis.foreground.unselected", unselectedText());
		UIManager.put("itis.foreground.selected", selectedText());
		UIManager.put("itis.tab.flat", true);
		UIManager.put("itis.tab.outline", tabOutline());
		// The 0 and 3 are stored as boxed Integers, so code reading these keys must expect Integer
		// rather than a string.
		UIManager.put("itis.tab.shadowalpha", 0);
		UIManager.put("itis.roundsize", 3);
		UIManager.put("itis.background", unselectedBG());
		UIManager.put("itis.background.selected", selectedBG());
		UIManager.put("itis.background.cardtab.selected", selectedBG());
		// Stores a Joda DateTimeFormatter object, not a pattern string, so readers of this key get
		// a ready-made formatter.
		UIManager.put("itis.datetime.format", 
				DateTimeFormat.forPattern("YYYY-MM-dd HH:mm:ss"));
		
	}
}

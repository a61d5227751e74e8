/*
 * Checks that Pattern.createIcon makes an icon of exactly the requested width when that width is
 * larger than the layout's preferred size.
 */
package com.norratro.pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.tornetro.ui.impl.ImmutableIcon;

import com.norratro.pcr.view.sample.Layout32;
import com.norratro.pcr.view.sample.WellStamp;
import com.norratro.pcr.wells.Well;

class PatternTest {

	@Test
	void iconLargerThanTheLayoutIsMade() {
		Layout32 layout = new Layout32();
		// The icon is 40 pixels wider than the layout prefers, and no wells are drawn.
		int width = layout.preferredSize(0, 1, 1).width + 40;
		ImmutableIcon icon = Pattern.createIcon(width, width, layout, Collections.<Well>emptyList(), WellStamp.get());
		assertEquals(width, icon.getIconWidth());
	}

}

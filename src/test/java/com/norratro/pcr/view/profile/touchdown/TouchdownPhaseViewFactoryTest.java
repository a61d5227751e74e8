/*
 * Builds the touchdown phase editor with profile editing turned off in settings and walks its
 * component tree, failing on any text component that is both editable and enabled. The setting is
 * read first and restored in finally, so later tests see their prior value.
 */
package com.norratro.pcr.view.profile.touchdown;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.Component;
import java.awt.Container;

import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;
import org.tornetro.reference.impl.ReferenceDefault;
import org.tornetro.system.Props;

import com.norratro.pcr.PCR;
import com.norratro.pcr.profile.touchdown.impl.TouchdownPhase;

/**
 * The touchdown phase editor, built as the Profile page builds it
 */
class TouchdownPhaseViewFactoryTest
{
	private static void assertNoEditableText(Component c)
	{
		if (c instanceof JTextComponent)
			assertFalse(((JTextComponent) c).isEditable() && c.isEnabled(), "editable " + c.getName());
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
				assertNoEditableText(child);
	}

	@Test
	void unlockedPhaseStaysReadOnlyWhenSettingsForbidProfileEditing() throws Exception
	{
		boolean editable = PCR.settings().canEditProfile();
		PCR.settings().setCanEditProfile(false);
		try
		{
			// The view is built and checked on the event thread.
			SwingUtilities.invokeAndWait(() -> assertNoEditableText(TouchdownPhaseViewFactory.makeView(
					ReferenceDefault.create(Props.create("phase", new TouchdownPhase())), () -> PCR.thermalStage(true))
					.getComponent()));
		}
		finally
		{
			PCR.settings().setCanEditProfile(editable);
		}
	}
}

/*
 * Checks that the label view renders the HTML markup of its value, so the document holds the words
 * without tags.
 */
package org.tornetro.view.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.swing.text.Document;

import org.junit.jupiter.api.Test;
import org.tornetro.system.Props;

class SelectableLabelViewTest {

	@Test
	void showsTheMarkupOfItsValueRendered() throws Exception {
		SelectableLabelView view = new SelectableLabelView(Props.create("analyses", "<html>Cq <i>created today</i></html>"));
		view.update();
		Document document = view.getComponent().getDocument();
		assertEquals("Cq created today", document.getText(0, document.getLength()).trim());
	}
}

package com.norratro.pcr.project.report;

import java.awt.Graphics2D;

import org.apache.batik.dom.GenericDOMImplementation;
import org.apache.batik.svggen.SVGGraphics2D;
import org.tornetro.util.Source;

/**
 * Gives each page of a report its own SVGGraphics2D, on a new SVG document.
 */
public class SVGGraphics2DSource implements Source<Graphics2D> {

	@Override
	public Graphics2D get() {
		// A new document on every call, so no two pages share elements or drawing state.
		return new SVGGraphics2D(GenericDOMImplementation.getDOMImplementation().createDocument("http://www.w3.org/2000/svg", "svg", null));
	}
}

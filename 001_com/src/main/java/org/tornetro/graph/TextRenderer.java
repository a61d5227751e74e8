package org.tornetro.graph;

import java.util.Map;

/**
 * Renders object to grid
 * 
 * @param <T>
 */
public interface TextRenderer<T> extends Renderer<T> {

	/**
	 * @param value
	 * @return raw text data in grid where keys are titles
	 */
	Map<String, String> getRenderedData(T value);

}

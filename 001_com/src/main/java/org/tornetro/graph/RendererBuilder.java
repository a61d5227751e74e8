package org.tornetro.graph;

import java.util.List;

import org.tornetro.transformer.Transformer;

/**
 * Builds renderers
 * 
 * @param <T>
 */
public interface RendererBuilder<T> {

	/**
	 * Register a renderer for values with a given ID
	 * 
	 * @param id
	 * @param r
	 */
	void register(String id, Renderer<?> r);

	/**
	 * Register a renderer for values with a given class
	 * 
	 * @param cls
	 * @param r
	 */
	void register(Class<?> cls, Renderer<?> r);

	/**
	 * @param toValues
	 * @param bg
	 * @return a renderer
	 */
	Renderer<T> create(Transformer<T, List<Value>> toValues, boolean bg);

	/**
	 * @param toValues
	 * @return a renderer
	 */
	Renderer<T> create(Transformer<T, List<Value>> toValues);
}

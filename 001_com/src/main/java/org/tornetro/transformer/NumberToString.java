package org.tornetro.transformer;

/**
 * Formats numbers as strings
 */
public interface NumberToString extends Transformer<Number, String> {
}

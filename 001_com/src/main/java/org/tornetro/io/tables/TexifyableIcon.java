/*
 * Combines Icon and Texifyable, so one object both paints itself and supplies LaTeX text.
 */
package org.tornetro.io.tables;

import javax.swing.Icon;

public interface TexifyableIcon extends Texifyable, Icon {
}

package org.tornetro.ui.impl;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;

import javax.swing.Icon;

/**
 * A progress icon: a pie filled clockwise from the top in proportion to the progress, inside a
 * round outline. Given a number of tasks, the outline is split into one arc per task, with the
 * tasks before the current one drawn dark.
 */
public class Piecon implements Icon
{
	private static final Color PIE = new Color(60, 110, 200);
	private static final Color DONE = new Color(40, 40, 40);
	private static final Color TODO = new Color(170, 170, 170);

	private final int size;
	private final int gap;
	private final int outline;
	private final double progress;
	private final int nthTask;
	private final int nTasks;
	private final float alpha;

	/**
	 * Icon of 30 pixels, drawn with an opacity
	 * @param alpha opacity from 0 (invisible) to 1
	 * @param progress progress from 0 to 1
	 */
	public Piecon(float alpha, double progress)
	{
		this(30, 3, 2, progress, 0, 0, alpha);
	}

	/**
	 * @param size width and height in pixels
	 * @param gap pixels between the outline and the pie
	 * @param outline width of the outline in pixels
	 * @param progress progress from 0 to 1
	 */
	public Piecon(int size, int gap, int outline, double progress)
	{
		this(size, gap, outline, progress, 0, 0, 1f);
	}

	/**
	 * @param size width and height in pixels
	 * @param gap pixels between the outline and the pie
	 * @param outline width of the outline in pixels
	 * @param progressOnTask progress of the current task, from 0 to 1
	 * @param nthTask index of the current task, from 0
	 * @param nTasks number of tasks
	 */
	public Piecon(int size, int gap, int outline, double progressOnTask, int nthTask, int nTasks)
	{
		this(size, gap, outline, progressOnTask, nthTask, nTasks, 1f);
	}

	private Piecon(int size, int gap, int outline, double progress, int nthTask, int nTasks,
			float alpha)
	{
		this.size = size;
		this.gap = gap;
		this.outline = outline;
		// Clamped to 0..1, so the pie never sweeps more than a full turn; for example 1.7 draws a
		// full pie and -0.2 draws none.
		this.progress = Math.max(0, Math.min(1, progress));
		this.nthTask = nthTask;
		this.nTasks = nTasks;
		this.alpha = Math.max(0f, Math.min(1f, alpha));
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y)
	{
		// Works on a copy, so the translation, hints and composite never reach the caller's
		// Graphics; the copy is disposed in the finally block even if drawing throws.
		Graphics2D g2 = (Graphics2D) g.create();
		try
		{
			g2.translate(x, y);
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
			// A stroke is centred on the shape's edge, so the outline's shape is inset by half the
			// stroke and shrunk by the whole stroke. With size 30 and outline 2, the ring lies at
			// 1,1 with a diameter of 28, and its stroke covers 0..30.
			double half = outline / 2.0;
			double ring = size - outline;
			g2.setStroke(new BasicStroke(outline));
			// A task count of 0 or less draws one plain grey ring and no task arcs.
			if (nTasks > 0)
			{
				// Each task gets an equal share of the turn. Arcs start at 90 degrees (the top),
				// and a negative extent runs clockwise; with 4 tasks the first runs from 90 to 0
				// and the second from 0 to -90.
				double extent = 360.0 / nTasks;
				for (int i = 0; i < nTasks; i++)
				{
					// Tasks before the current one are dark; the current task and those after it
					// are grey.
					g2.setColor(i < nthTask ? DONE : TODO);
					g2.draw(new Arc2D.Double(half, half, ring, ring, 90 - i * extent, -extent,
							Arc2D.OPEN));
				}
			}
			else
			{
				g2.setColor(TODO);
				g2.draw(new Ellipse2D.Double(half, half, ring, ring));
			}
			// The pie sits inside the outline plus the gap. With size 30, outline 2 and gap 3, the
			// inset is 5 and the pie's diameter is 20.
			double inset = outline + gap;
			double pie = size - 2 * inset;
			g2.setColor(PIE);
			g2.fill(new Arc2D.Double(inset, inset, pie, pie, 90, -360 * progress, Arc2D.PIE));
		}
		finally
		{
			g2.dispose();
		}
	}

	@Override
	public int getIconWidth()
	{
		return size;
	}

	@Override
	public int getIconHeight()
	{
		return size;
	}
}

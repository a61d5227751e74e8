/*
 * Table cell renderer that turns a List of booleans into one image, with a 34-pixel slot for each
 * entry. Each slot shows the illustration of the run at the same position in the runs list: drawn
 * normally when the value is true and greyed out when it is false. Any other value falls back to
 * the default text rendering.
 */
package com.norratro.pcr.driver.fusion;

import com.norratro.pcr.experiment.impl.NamedRun;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.Iterator;
import java.util.List;

import javax.swing.GrayFilter;
import javax.swing.ImageIcon;
import javax.swing.table.DefaultTableCellRenderer;

import org.tornetro.collection.CList;
import org.tornetro.properties.Prop;
import org.tornetro.ui.impl.ImmutableIcon;

/**
 * Renders a list of booleans as a row of run icons, greyed out where the value is false
 *
 */
class BooleanListTableCellRenderer extends DefaultTableCellRenderer {

	/**
	 * Read each time a cell is rendered. Values are paired with runs by position, so the order of
	 * this list must match the order of the booleans.
	 */
	Prop<CList<NamedRun>> runs;	
	
	public BooleanListTableCellRenderer(Prop<CList<NamedRun>> runs)
	{
		super();
		this.runs = runs;
	}
	
  @Override public void setValue(Object value) {

	  if(value instanceof List)
	  {
		  List<Boolean> valList = (List<Boolean>) value;
		  
		  int numIcons = valList.size();
		  // For three values the image is 102 by 34 pixels.
		  int width = 34 * numIcons;
		  int height = 34;
		  
		  BufferedImage img = new BufferedImage(
				  width, height, 
	                java.awt.image.BufferedImage.TYPE_INT_ARGB);
		  Graphics2D g2d = img.createGraphics();
		  
		  Iterator<NamedRun> runIt = runs.get().iterator();
		  Iterator<Boolean> valIt = valList.iterator();
		  int i = 0;
		  while(runIt.hasNext())
		  {
			  
			  NamedRun run = runIt.next();
			  boolean val = valIt.next();
			  
			  if(val)
			  {
				  ImmutableIcon icon = run.illustration().get();
				  
				  icon.paintIcon(this, g2d, 34*i + 1, 1);
				  
			  } else {
				  // The icon is painted into its own 34 by 34 image at (1,1) so GrayFilter can
				  // grey it. That image is then drawn at the slot origin, which keeps the same
				  // one-pixel inset as the true case.
				  BufferedImage img2 = new BufferedImage(
						  34, 34, 
			                java.awt.image.BufferedImage.TYPE_INT_ARGB);
				  ImmutableIcon icon = run.illustration().get();
				  
				  icon.paintIcon(this, img2.getGraphics(), 1, 1);
				  
				  Image grayImg = GrayFilter.createDisabledImage(img2);
				  
				  new ImageIcon(grayImg).paintIcon(this, g2d, 34*i + 0, 0);
			  }
			  
			  i++;
		  }
		  
		  this.setText("");
		  this.setIcon(new ImageIcon(img));
		  
	  } else {
		  // Clears the icon left by an earlier list cell, because the same renderer instance is
		  // reused across cells.
		  this.setIcon(null);
		  super.setValue(value);
	  }
    
  }
}

package com.norratro.pcr.driver.fusion;

import com.norratro.pattern.Layout;
import com.norratro.pattern.Position;
import com.norratro.pattern.WellHierarchy;
import com.norratro.pattern.impl.PositionDefault;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class FusionLayout implements Layout
{
	private List<Layout> layouts;
	private List<Integer> nDat;
	private int scrollPaneWidth = 0;
	private int nLayoutsPerColumn = 0;
	private int nColumns = 0;
	private int maxW = 1;
	private int maxH = 1;
	
	public FusionLayout(List<Layout> layouts, List<Integer> nDat)
	{
		this.layouts = layouts;
		this.nDat = nDat;
		Iterator<Layout> iterL = layouts.iterator();
		Iterator<Integer> iterInt = nDat.iterator(); 
		while(iterL.hasNext())
		{
			// nDat is read in step with layouts, so it needs at least as many entries as layouts
			// or next() throws NoSuchElementException.
			final int nwells = iterInt.next();
			final int nHL = iterL.next().getWellHierarchy(nwells).nLevelsInHierarchy();
			if(nHL != 2) 
				throw new IllegalArgumentException("FusionLayout only accepts layouts with 2 hierarchical levels (wells within mounts)");
		}
	}
	
	//recalculate nColumns and nLayoutsPerColumn
	private void checkTable()
	{
		if(layouts.size() > 0)
		{
			// nColumns can be 0 here when scrollPaneWidth is narrower than maxW; it is forced to 1
			// before being used as a divisor.
			if(nColumns < 1) nColumns = 1;
			nLayoutsPerColumn = layouts.size() / nColumns;
			while(nLayoutsPerColumn*nColumns < layouts.size()) nLayoutsPerColumn++;
			while(nLayoutsPerColumn*(nColumns-1) >= layouts.size()) nColumns--;		
		}
		else
		{
			nColumns = 1;
			nLayoutsPerColumn = 1;
		}
	}

	/**
	 * Where is the layout located; callers translate the Graphics object into the region of the given 
	 * layout before calling its background. 
	 * @param iLayout - index of layout
	 * @param d - preferred size of the layout
	 * @return Rectangle describing the area for its layout - translate into this value 
	 */
	private Rectangle locationOfLayout(int iLayout, Dimension d)
	{
		//make sure valid
		//the int divisions should make integer valued x and y values
		checkTable();
		// Layouts fill down a column first, so the remainder is the row and the quotient is the
		// column. Each layout is centred in its maxW by maxH cell, which means preferredSize must
		// have run first to set maxW and maxH.
		final int iG = iLayout % nLayoutsPerColumn;
		final int iSubG = iLayout / nLayoutsPerColumn;
		return new Rectangle(iSubG*maxW + maxW/2 - d.width/2,iG*maxH + maxH/2 - d.height/2,d.width, d.height);
	}
	
	@Override
	public Set<Integer> makeSelectionSet()
	{
		return new FusionSelectionSet(layouts, nDat);
	}

	@Override
	public Dimension preferredSize(int nWells, int width, int height )
	{
		maxW = 1;
		maxH = 1;
		Iterator<Layout> iterL = layouts.iterator();
		Iterator<Integer> iterInt = nDat.iterator(); 
		while(iterL.hasNext())
		{
			int nwells = iterInt.next();
			Layout gl = iterL.next();
			final Dimension d = gl.preferredSize(nwells, width, height);
			//find maximum width
			maxW = Math.max(d.width, maxW);
			maxH = Math.max(d.height, maxH);
		}
		
		
		// scrollPaneWidth stays 0 until setScrollPaneWidth is called, which gives 0 columns and
		// leaves checkTable to fall back to a single column.
		nColumns = scrollPaneWidth/maxW;
		checkTable();

		// Shape depends on nColumns: at most one column returns the width of the widest sub-layout
		// and one maxH cell per layout, several columns return a grid of equal cells, maxW by maxH each.
		// For example, 5 layouts whose widest is 200 wide in a 650 pixel pane give 3 columns of 2
		// rows, so 600 by 2*maxH.
		if(nColumns <= 1)
			//if multiple columns won't fit, stack all layouts in one column
			return new Dimension(maxW, maxH*layouts.size());
		else
		{
			//create rectangle
			return new Dimension(maxW*nColumns, maxH*nLayoutsPerColumn);
		}
	}

	@Override
	public void background(Graphics2D g, int nWells, int width, int height)
	{
		Iterator<Layout> iterL = layouts.iterator();
		Iterator<Integer> iterInt = nDat.iterator();
		int iLayout = 0;
		while(iterL.hasNext())
		{
			Layout gl = iterL.next();
			final int nwells = iterInt.next();
			final Rectangle r = locationOfLayout(iLayout, gl.preferredSize(nwells, width, height));
			g.translate(r.x, r.y);
			gl.background(g, nwells, width, height);
			g.translate(-r.x, -r.y);
			iLayout++;
		}
	}

	
	@Override
	public void fill(Set<Integer> indices, int min, int max, int wellsInGroup)
	{
		if(!(indices instanceof FusionSelectionSet))
			throw new ClassCastException("Error in FusionLayout.fill : indicesSet is not a FusionSelectionSet");
		FusionSelectionSet s = (FusionSelectionSet)indices;
		
	
		//only fills when the whole range lies within one sub-layout
		Iterator<Integer> iterInt = nDat.iterator();
		Iterator<Layout> iter = layouts.iterator();
		int iLayout = 0;
		int ndatSoFar = 0;
		while(iter.hasNext())
		{
			final Layout gl = iter.next();

			final int nwells = iterInt.next();
			// Both ends of the range have to fall inside the same sub-layout, and the indices are
			// then made local to it. A range that spans two sub-layouts, or lies outside them all,
			// fills nothing.
			if(max < ndatSoFar + nwells && max >= ndatSoFar &&
			   min < ndatSoFar + nwells && min >= ndatSoFar )
			{
				// The selection set must have been built by makeSelectionSet, so that nthSet(i)
				// lines up with layout i.
				gl.fill(s.nthSet(iLayout), min-ndatSoFar,  max-ndatSoFar, nwells);
				break;
			}
			else
				ndatSoFar += nwells;
			iLayout++;
		}
	}

	/**
	 * Width of the well at the given index, taken from the sub-layout that contains it.
	 */
	@Override
	public int width(int nWells, int width, int height)
	{
		final Iterator<Integer> iterI = nDat.iterator();
		final Iterator<Layout> iter = layouts.iterator();
		int cumulWells = 0;
		while(iter.hasNext())
		{
			final Layout gl = iter.next();
			final int nwells = iterI.next();
			// The height argument is used as the global well index here. It is mapped to a local
			// index, and 0 is returned when it lies beyond every sub-layout.
			if(height < cumulWells + nwells)
				return gl.width(nwells, width, height - cumulWells);
			else
				cumulWells += nwells;
		}
		return 0;
	}

	/**
	 * Height of the well at the given index, taken from the sub-layout that contains it.
	 */
	@Override
	public int height(int nWells, int width, int height)
	{
		final Iterator<Integer> iterI = nDat.iterator();
		final Iterator<Layout> iter = layouts.iterator();
		int cumulWells = 0;
		while(iter.hasNext())
		{
			final Layout gl = iter.next();
			final int nwells = iterI.next();
			// Same lookup as width: height acts as the global well index, and 0 is returned when
			// no sub-layout holds it.
			if(height < cumulWells + nwells)
				return gl.height(nwells, width, height - cumulWells);
			else
				cumulWells += nwells;
		}
		return 0;
	}

	
	/**
	 * Area around the well at the given index, translated into the region of its sub-layout.
	 */
	@Override
	public Area surroundings(int wellIndex, int nWells, int width, int height)
	{
		checkTable();
		//must cumulate well counts per layout to find out which layout holds the well
		int sumH = 0;
		final Iterator<Integer> iterI = nDat.iterator();
		final Iterator<Layout> iter = layouts.iterator();
		int cumulWells = 0;
		int iLayout = 0;
		while(iter.hasNext())
		{
			final Layout gl = iter.next();
			final int nwells = iterI.next();
			final Dimension d = gl.preferredSize(nwells, width, height);
			if(wellIndex < cumulWells + nwells)
			{
				Area o = gl.surroundings(wellIndex - cumulWells, nwells, width, height);
				final Rectangle r = locationOfLayout(iLayout, d);
				// The sub-layout's area is local to it, so it is shifted to the layout's cell.
				// null is returned when wellIndex lies past the last well.
				o.transform( AffineTransform.getTranslateInstance(r.x, r.y) );
				return o;
			}
			else
			{
				sumH += d.height;
				cumulWells += nwells;
				iLayout++;
			}
		}
		return null;
	}
	
	//see documentation of Layout interface:
	@Override
	public int what(Point p, int nWells, int width, int height)
	{
		//loop through the layouts until the point is inside one,
		//then pass it on to the appropriate subgroup
		int sumH = 0;
		int cumulWells = 0;
		int iLayout = 0;
		Iterator<Integer> iterInt = nDat.iterator();
		Iterator<Layout> iter = layouts.iterator();
		while(iter.hasNext())
		{
			Layout gl = iter.next();
			final int nwells = iterInt.next();
			final Dimension d = gl.preferredSize(nwells, width, height);
			final Rectangle r = locationOfLayout(iLayout, d);
			// Only the preferred-size rectangle counts as a hit, not the rest of its grid cell. A
			// miss on every layout returns -1.
			if(r.contains(p))
			{
				Point p2 = new Point(p.x - r.x, p.y - r.y);
				final int well = gl.what(p2, nwells, width, height);
				//negative
				if(well < 0) return well;
				//counting from zero - 
				else if(well >= nwells) return cumulWells + nwells - 1;
				//report index within range
				else return cumulWells + well;
			}
			else
			{
				sumH += d.height;
				cumulWells += nwells;
				iLayout++;
			}
		}
		return -1;
	}

	/**
	 * Identify the position of the center of the well at given index.
	 * @return
	 */
	@Override
	public Point where(int wellIndex, int nWells, int width, int height)
	{
		//for the designated region, there are nDatForThatRegion number of wells.
		int sumH = 0;
		final Iterator<Integer> iterI = nDat.iterator();
		final Iterator<Layout> iter = layouts.iterator();
		int cumulWells = 0;
		int iLayout = 0;
		while(iter.hasNext())
		{
			final Layout gl = iter.next();
			final int nwells = iterI.next();
			final Dimension d = gl.preferredSize(nwells, width, height);
			if(wellIndex < cumulWells + nwells)
			{
				final Point p = gl.where(wellIndex - cumulWells, nwells, width, height);
				final Rectangle r = locationOfLayout(iLayout, d);
				// The point is returned by the sub-layout and moved in place. null is returned
				// when wellIndex lies past the last well.
				p.translate(r.x, r.y);
				return p;
			}
			else
			{
				sumH += d.height;
				cumulWells += nwells;
				iLayout++;
			}
		}
		return null;
	}

	@Override
	public Position position(int iWell, int nWellsTotal)
	{
		final Iterator<Integer> iterInt = nDat.iterator();
		final Iterator<Layout> iterLayout = layouts.iterator();
		int wellsSoFar = 0;
		int iLayout = 0;
		int mountsSoFar = 0;
		while(iterLayout.hasNext())
		{
			final Layout l = iterLayout.next();
			final int nWells = iterInt.next();
			if(iWell < wellsSoFar + nWells)
			{
				Position pLocal = l.position(iWell - wellsSoFar, nWells);
				// Names take the form "<1-based layout number>-<local name>", for example "2-B3"
				// for a well in the second layout.
				return new PositionDefault(iWell,"" + (iLayout + 1) + "-" + pLocal.name());
			}
			else
			{
				wellsSoFar += nWells;
				iLayout++;
				mountsSoFar += nMounts(l,nWells);
			}
		}
		return null;
	}
	
	/**
	 * Mount count is the highest global mount index plus one. It assumes mount indices start at 0
	 * and every well reports a MOUNT entry. When nWells is 0 the result is 1.
	 */
	private final static int nMounts(Layout l, int nWells)
	{
		int m = 0;
		final WellHierarchy h = l.getWellHierarchy(nWells);
		for(int iWell = 0; iWell < nWells; iWell++)
			m = Math.max(m, h.globalIndices(iWell).get(WellHierarchy.WellHierarchyLevel.MOUNT));
		return m + 1;	
	}
	

	@Override
	public boolean isConstantSizeLayout()
	{
		return false;
	}
	
	/**
	 * @see com.norratro.pattern.Layout#getWellHierarchy(int)
	 */
	@Override
	public WellHierarchy getWellHierarchy(int nWells)
	{
		return new WellHierarchy()
		{
			/**
			 * Map from well to the upper level parameters for the device that contains the well. 
			 */
			@Override
			public Map<WellHierarchyLevel, Integer> localIndices(int iWell)
			{
				final Map<WellHierarchyLevel, Integer> result = new TreeMap<WellHierarchyLevel, Integer>();
				final Iterator<Integer> iterInt = nDat.iterator();
				final Iterator<Layout> iterLayout = layouts.iterator();
				int wellsSoFar = 0;
				int iLayout = 0;
				int mountsSoFar = 0;
				while(iterLayout.hasNext())
				{
					final Layout l = iterLayout.next();
					final int nWells = iterInt.next();
					final WellHierarchy lower = l.getWellHierarchy(nWells);
					if(iWell < wellsSoFar + nWells)
					{
						//in this sub-group
						Map<WellHierarchyLevel, Integer> indices = lower.localIndices(iWell - wellsSoFar);
						result.put(WellHierarchyLevel.WELL, indices.get(WellHierarchyLevel.WELL));
						result.put(WellHierarchyLevel.MOUNT, indices.get(WellHierarchyLevel.MOUNT));
						// DEVICE is the 0-based sub-layout index. WELL and MOUNT are taken from
						// the sub-layout unchanged.
						result.put(WellHierarchyLevel.DEVICE, iLayout);
						return result;
					}
					else
					{
						wellsSoFar += nWells;
						iLayout++;
						mountsSoFar += nMounts(l,nWells);
					}
				}
				return null;
			}
			
			@Override
			public Map<WellHierarchyLevel, Integer> globalIndices(int iWell)
			{
				final Map<WellHierarchyLevel, Integer> result = new TreeMap<WellHierarchyLevel, Integer>();
				final Iterator<Integer> iterInt = nDat.iterator();
				final Iterator<Layout> iterLayout = layouts.iterator();
				int wellsSoFar = 0;
				int iLayout = 0;
				int mountsSoFar = 0;
				while(iterLayout.hasNext())
				{
					final Layout l = iterLayout.next();
					final int nWells = iterInt.next();
					final WellHierarchy lower = l.getWellHierarchy(nWells);
					if(iWell < wellsSoFar + nWells)
					{
						//in this sub-group
						result.put(WellHierarchyLevel.WELL, iWell);	//overall well number
						// Mount numbers are made unique across layouts by offsetting them with the
						// mounts of all earlier layouts. For example, if layout 0 has mounts 0 to
						// 3, mount 1 of layout 1 becomes 5.
						result.put(WellHierarchyLevel.MOUNT, mountsSoFar + lower.globalIndices(iWell - wellsSoFar).get(WellHierarchyLevel.MOUNT));
						result.put(WellHierarchyLevel.DEVICE, iLayout);
						return result;
					}
					else
					{
						wellsSoFar += nWells;
						iLayout++;
						mountsSoFar += nMounts(l,nWells);
					}
				}
				return null;
			}
			
			@Override
			public int nLevelsInHierarchy()
			{
				// This adds the DEVICE level on top of the two levels every sub-layout must have,
				// as checked in the constructor.
				return 3;
			}

		};
	}

	public void setScrollPaneWidth(int i)
	{
		// Reserves 30 pixels of the pane, and the result is never below 1.
		if(i > 30) scrollPaneWidth = i - 30;
		else scrollPaneWidth = 1;	
	}

	/**
	 * Calls its sublayouts as well and if all the column counts are the same, 
	 * then this returns the sum of the rowcounts, otherwise it returns the total well count (list rendering).
	 */
	@Override
	public int rowCount(int nWells)
	{
		
		int nRows = 0;
		boolean isTable = true;
		int rcol = -1;
		Iterator<Integer> iterI = nDat.iterator();
		for(Layout l : layouts)
		{
			final int nwells = iterI.next();
			final int cols = l.columnCount(nwells);
			nRows += l.rowCount(nwells);
			if(rcol < 0) rcol = cols;
			else if(rcol != cols) isTable = false;
		}
		// Falls back to one row per well, using the caller's nWells, whenever the sub-layouts
		// disagree on column count.
		return isTable ? nRows : nWells;
	}

	/**
	 * Calls its sublayouts as well and if all the column counts are the same, 
	 * then this returns that column count, otherwise it returns 1 (list rendering).
	 */
	@Override
	public int columnCount(int nWells)
	{
		boolean isTable = true;
		int rcol = -1;
		Iterator<Integer> iterI = nDat.iterator();
		for(Layout l : layouts)
		{
			final int cols = l.columnCount(iterI.next());
			if(rcol < 0) rcol = cols;
			else if(rcol != cols) isTable = false;
		}
		// With no layouts, rcol stays -1 and isTable stays true, so -1 is returned.
		return isTable ? rcol : 1;
	}
	

}

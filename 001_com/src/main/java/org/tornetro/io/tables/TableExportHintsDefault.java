package org.tornetro.io.tables;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.io.Using;
import org.tornetro.properties.Prop;

/**
 * Hints that either stretch a narrow table to the full width or split a wide one into groups, each
 * of which repeats column 0.
 */
public class TableExportHintsDefault extends BeanDefault implements
		TableExportHints
{
	
	private final Prop<Boolean> drawAlternatingRowBackgrounds;

	Prop<Boolean> drawHeaders = editable("drawHeaders", true);
	Prop<Boolean> drawIcons = editable("drawIcons", true);
	
	@Using({"drawAlternatingRowBackgrounds"})
	public TableExportHintsDefault(boolean drawAlternatingRowBackgrounds)
	{
		this.drawAlternatingRowBackgrounds = editable("drawAlternatingRowBackgrounds", drawAlternatingRowBackgrounds);
	}

	private static int sum(List<Integer> nums)
	{
		int sum = 0;
		for (Integer i : nums)
			sum += i;
		return sum;
	}
	
	/**
	 * Changes colSizes in place to the scaled widths, and returns groups of column indices.
	 */
	@Override
	public List<List<Integer>> distributeTable(List<Integer> colSizes,
			int maxWidth, boolean redistribute)
	{	
		int totalTableWidth = 0;
		for(int i = 0; i<colSizes.size(); i++)
		{
			totalTableWidth += colSizes.get(i);
		}
		
		List<List<Integer>> columnGroupSizes = null;
		
		//If the table already fits in the page, stretch the columns to fill it. 
		if(totalTableWidth < maxWidth)
		{
			// A total of zero divides by zero here; an empty list therefore gives an infinite
			// factor but no columns to scale.
			double augmentFactor = maxWidth/((double)totalTableWidth);
			for(int i = 0; i<colSizes.size(); i++)
			{
				// Rounding each column on its own can leave the new total a few pixels above or
				// below maxWidth.
				colSizes.set(i, (int)Math.round(colSizes.get(i) * augmentFactor));
			}
			
			totalTableWidth = 0;
			for(int i = 0; i<colSizes.size(); i++)
			{			
				totalTableWidth += colSizes.get(i);
			}
		}
		else if(redistribute)
		{
			//Split the columns after the first into groups that fit the page next to the first column,
			//which is repeated at the start of every group. 
			int curGroupsWidth = 0;
			List<List<Integer>> groups = new ArrayList<List<Integer>>();
			groups.add(new LinkedList<Integer>());
			
			int curGroupCtr = 1;
			int startCol = 0;
			int tableMod = 0;
			for(startCol = 0; startCol <colSizes.size(); startCol++)
			{	
				//To make any of this work, every column must fit into page separately.
				if(colSizes.get(startCol) >= maxWidth)
				{
					// Any single column at least as wide as the page disables splitting, and the
					// table is returned as a single group.
					startCol = tableMod = -1;
					curGroupCtr = -1;
					break;
				}

				if(curGroupsWidth + colSizes.get(startCol) >= maxWidth)
				{
					// A new group starts with column 0's width, because column 0 is repeated in
					// every group.
					curGroupsWidth = colSizes.get(0);
					curGroupCtr++;
					groups.add(new LinkedList<Integer>());
				}
				
				// Column 0 is never put into a group list; it is added as index 0 to every result
				// group below.
				if(startCol!=0)
				{
					List<Integer> curGroup = groups.get(groups.size()-1);
					curGroup.add(colSizes.get(startCol));	
				}
				
				curGroupsWidth += colSizes.get(startCol);	 
			}
			
			if(curGroupCtr>0)
			{
				//Balance the groups by moving the last column of a wider group to the start of the next group, 
				//as long as that group still fits next to the first column. 
				//Do this only if the group in question has more than one column. 
				int numMoves = -1;
				// Repeats passes until nothing moves; a move only goes forward and only while the
				// group giving it keeps a column.
				while(numMoves!=0)
				{
					numMoves = 0;
					for(int groupInd = 0; groupInd<groups.size()-1; groupInd++)
					{
						if(sum(groups.get(groupInd)) > sum(groups.get(groupInd+1)) && groups.get(groupInd).size()>1)
						{
							int colToMoveVal = sum(groups.get(groupInd+1)) + groups.get(groupInd).get(groups.get(groupInd).size()-1);
							if(colToMoveVal < maxWidth - colSizes.get(0))
							{
								groups.get(groupInd+1).add(0, groups.get(groupInd).get(groups.get(groupInd).size()-1));
								groups.get(groupInd).remove(groups.get(groupInd).size()-1);
								numMoves++;
							}
						}
					}
				}
				
				int currentCols = 1;
				for(int groupInd = 0; groupInd<groups.size(); groupInd++)
				{
					int colsInGroup = groups.get(groupInd).size();
					if(columnGroupSizes == null)
						columnGroupSizes = new ArrayList<List<Integer>>();
					
					//Divide the width left beside the first column to the columns of this group 
					List<Integer> curColsGroup = new ArrayList<Integer>();
					int groupWidth = sum(groups.get(groupInd));
					int maxW = maxWidth - colSizes.get(0);
					
					curColsGroup.add(0);
					for(int i = 0; i<colsInGroup; i++)
					{
						// Integer scaling toward the free width: with maxW 600, groupWidth 400 and
						// a column of 150, the result is 225.
						colSizes.set(currentCols + i, colSizes.get(currentCols + i)*maxW/groupWidth);
						curColsGroup.add(currentCols + i);
					}
					
					currentCols += colsInGroup;
					columnGroupSizes.add(curColsGroup);
				}
				
				tableMod = maxWidth;
			}
		}
		
		// Without splitting, one group holds every column.
		if(columnGroupSizes == null)
		{
			columnGroupSizes = new ArrayList<List<Integer>>();
			
			List<Integer> curColsGroup = new ArrayList<Integer>();
			for(int i = 0; i<colSizes.size(); i++)
				curColsGroup.add(i);
			columnGroupSizes.add(curColsGroup);
		}
		
		return columnGroupSizes;
	}

	@Override
	public Prop<Boolean> drawAlternatingRowBackgrounds()
	{
		return drawAlternatingRowBackgrounds;
	}

	@Override
	public Prop<Boolean> drawHeaders()
	{
		return drawHeaders;
	}

	@Override
	public Prop<Boolean> drawIcons()
	{
		return drawIcons;
	}
}

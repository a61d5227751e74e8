/*
 * Splits a table across pages after bundling its columns into blocks. The first initialColumns
 * columns stand alone, and the rest are grouped in runs of joinedColumns. distributeTable sums the
 * widths of each block and lets TableExportHintsDefault split those block widths into page groups.
 * It then expands every block index back to its real column indices, so a block is never split
 * across groups.
 */
package org.tornetro.io.tables;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.io.Using;
import org.tornetro.properties.Prop;

public class TableExportHintsJoined extends BeanDefault implements
		TableExportHints
{
	
	private final Prop<Integer> initialColumns;
	private final Prop<Integer> joinedColumns;
	private final Prop<Boolean> drawAlternatingRowBackgrounds;

	Prop<Boolean> drawHeaders = editable("drawHeaders", true);
	Prop<Boolean> drawIcons = editable("drawIcons", true);
	
	/**
	 * joinedColumnsV serves as a divisor in the index mappings, so it must be positive.
	 */
	@Using({"initialColumns", "joinedColumns", "drawAlternatingRowBackgrounds"})
	public TableExportHintsJoined(int initialColumnsV, int joinedColumnsV, boolean drawAlternatingRowBackgrounds)
	{
		this.initialColumns = create("initialColumns", initialColumnsV);
		this.joinedColumns = create("joinedColumns", joinedColumnsV);
		this.drawAlternatingRowBackgrounds = create("drawAlternatingRowBackgrounds", drawAlternatingRowBackgrounds);
	}


	@Override
	public List<List<Integer>> distributeTable(List<Integer> colSizes,
			int maxWidth, boolean redistribute)
	{
		
		// Example: 10 columns, 2 initial and 4 joined give 2 + 8/4 = 4 joined columns; a remainder
		// that is not a full block forms one more joined column.
		int joinedCount = (colSizes.size()-this.initialColumns.get()+this.joinedColumns.get()-1)/this.joinedColumns.get() +
				this.initialColumns.get();
		// One slot per block; each slot starts at zero and accumulates the widths of its real
		// columns.
		List<Integer> joinedColumns = new ArrayList<Integer>(joinedCount);
		for(int i = 0; i<joinedCount; i++)
			joinedColumns.add(0);
		
		int pos = 0;
		for(Integer s: colSizes)
		{
			int ind = realIndexToJoinedIndex(pos);
			joinedColumns.set(ind, joinedColumns.get(ind) + s);
			pos++;
		}
		
		// The default hints may rescale the summed widths in place; only the index groups it
		// returns are used here.
		List<List<Integer>> joinedGroups = (new TableExportHintsDefault(this.drawAlternatingRowBackgrounds().get())).
				distributeTable(joinedColumns, maxWidth, redistribute);
		
		List<List<Integer>> realGroups = new LinkedList<List<Integer>>();
		for(List<Integer> set: joinedGroups)
		{
			// The last block may be partial, so indices past the real column count are dropped.
			List<Integer> realSet = new LinkedList<Integer>();
			for(Integer ind: set)
				for(Integer real: joinedIndexToRealIndices(ind))
					if(real < colSizes.size())
						realSet.add(real);
			
			realGroups.add(realSet);
		}
		return realGroups;
	}

	/**
	 * Inverse of realIndexToJoinedIndex. With 2 initial and 4 joined columns, block 3 starts at 2
	 * + (3 - 2) * 4 = 6 and yields 6, 7, 8, 9. Indices below initialColumns map to themselves.
	 */
	private List<Integer> joinedIndexToRealIndices(int ind)
	{
		List<Integer> ii = new LinkedList<Integer>();
		
		if(ind < initialColumns.get())
		{
			ii.add(ind);
			return ii;
		}
		
		int initialIndex = initialColumns.get()+ (ind - initialColumns.get())*joinedColumns.get();
		for(int i = 0; i<joinedColumns.get(); i++)
			ii.add(i + initialIndex);
		
		return ii;
	}
	
	/**
	 * With 2 initial and 4 joined columns, real index 7 gives (7 - 2) / 4 + 2 = 3. Integer
	 * division puts indices 6 to 9 in block 3.
	 */
	private int realIndexToJoinedIndex(int ind)
	{
		if(ind < initialColumns.get())
			return ind;
		
		return  (ind - initialColumns.get())/joinedColumns.get() + initialColumns.get();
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

/*
 * An immutable holder pairing a displayed cell value with its name, its type and an id used for
 * lookup.
 */
package org.tornetro.graph.generic;

/** A tuple holding a cell, a name for display, 
 * its type and an ID for lookup.
 */
public final class Value 
{
	private final String name;
	private final Object cell;
	private final String lookupID;
	private final Class<?> type;
	
	private Value(String name, Object cell, Class<?> type, String lookupID)
	{
		this.name = name;
		this.cell = cell;
		this.lookupID = lookupID;
		this.type = type;
	}
	
	public Object cell()
	{
		return cell;
	}
	
	public String name()
	{
		return name;
	}
	
	public String id()
	{
		return lookupID;
	}
	
	public Class<?> type()
	{
		return type;
	}
	
	public static Value of(String name, Object cell, Class<?> type)
	{
		// type must be non-null. The id defaults to its canonical name, which Java gives as null
		// for anonymous and local classes.
		return new Value(name, cell, type, type.getCanonicalName());
	}
	
	public static Value of(String name, Object cell, Class<?> type, String lookupID)
	{
		return new Value(name, cell, type, lookupID);
	}
}

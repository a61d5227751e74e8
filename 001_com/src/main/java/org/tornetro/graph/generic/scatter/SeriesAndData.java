package org.tornetro.graph.generic.scatter;

/**
 * A pair consisting of a series and the dataItem in that series at a particular
 * position.
 * 
 */
public class SeriesAndData<T extends Comparable<T>>
{
    private final ScatterData<T> series;
    private final T data;

    SeriesAndData(ScatterData<T> series, T data)
    {
        this.series = series;
        this.data = data;
    }
    
    /**
     * @return the data item
     */
    public T data(){
        return data;
    }
    
    /**
     * @return series
     */
    public ScatterData<T> series()
    {
        return series;
    }
    
    @Override
    public boolean equals(Object obj)
    {
    	// Equality compares only series ids and ignores the data item; hashCode is overridden
    	// to match.
    	if(obj != null && obj instanceof SeriesAndData<?>)
    	{
    		return (((SeriesAndData<?>)obj).series.id().equals(series.id()));
    	}
    	return false;
    }

    @Override
    public int hashCode()
    {
    	return series.id().hashCode();
    }
}

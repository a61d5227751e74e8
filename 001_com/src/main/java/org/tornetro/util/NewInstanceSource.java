package org.tornetro.util;

/**
 * {@link Source} that makes a new instance of a class through its no-argument constructor
 *
 * @param <T> type of instance
 */
public class NewInstanceSource<T> implements Source<T>
{
	private final Class<? extends T> clazz;

	/**
	 * Private, so create ties the class to T.
	 */
	private NewInstanceSource(Class<? extends T> clazz)
	{
		this.clazz = clazz;
	}

	/**
	 * @param clazz class to instantiate
	 * @return source of new instances of clazz
	 */
	public static <T> NewInstanceSource<T> create(Class<T> clazz)
	{
		return new NewInstanceSource<T>(clazz);
	}

	@Override
	public T get() throws NoInstanceAvailableException
	{
		try
		{
			// Needs an accessible no-argument constructor. A missing constructor, an abstract
			// class or a constructor that throws all end in NoInstanceAvailableException.
			return clazz.getDeclaredConstructor().newInstance();
		}
		catch (ReflectiveOperationException e)
		{
			throw new NoInstanceAvailableException("Cannot create instance of " + clazz.getName(), e);
		}
	}
}

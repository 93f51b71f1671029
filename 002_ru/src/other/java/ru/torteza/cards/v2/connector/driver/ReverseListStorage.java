package ru.torteza.cards.v2.connector.driver;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Noname reverse storage ReverseStorage
 */
public class ReverseListStorage<T extends Serializable> 
{
	/**
	 * The copy-on-write list lets several threads add without extra locking; removing and
	 * clearing are synchronized so a size check stays valid until the removal. Each add or
	 * remove copies the list.
	 */
	private final List<T> data = new CopyOnWriteArrayList<T>();;
	
	public ReverseListStorage() {}
	
	@Deprecated
	public ReverseListStorage(File f) throws IOException{}
	
	public boolean hasReverse()
	{
		return !data.isEmpty();
	}
	
	public void addReverse(final T req)
	{
		data.add(req);
	}
	
	/**
	 * Last in, first out: removes and returns the newest entry, or null when empty.
	 */
	public synchronized T getReverse()
	{
		if (!data.isEmpty())
		{
			return data.remove(data.size() - 1);
		}
		else
		{
			return null;
		}
	}
	
	public synchronized void clear()
	{
		data.clear();
	}

}

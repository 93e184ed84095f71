package com.zalberio.iterators;

import java.util.List;
import java.util.ListIterator;

/**
 * An iterator that iterates through a List in reverse.
 *
 */
public final class ReversedListIterator implements ListIterator
{
	/**
	 * Movement calls are forwarded to this iterator in the opposite direction.
	 */
	private final ListIterator m_listIterator;

	/**
	 * Constructs a new ReversedListIterator for the given List.
	 */
	public ReversedListIterator(List input)
	{
		// Starting at index size places the cursor after the last element, so the first next()
		// returns the last element.
		this(input.listIterator(input.size()));
	}

	/**
	 * Constructs a new ReversedListIterator for the given ListIterator.
	 * @param arg The ListIterator to use. This ListIterator should be positioned
	 * after the last element in the list.
	 */
	public ReversedListIterator(ListIterator arg)
	{
		m_listIterator = arg;
	}

	public int nextIndex()
	{
		// Indexes stay those of the underlying list, so nextIndex counts down as iteration
		// proceeds.
		return m_listIterator.previousIndex();
	}

	public int previousIndex()
	{
		return m_listIterator.nextIndex();
	}

	public void remove()
	{
		// Read-only view: remove, add and set always throw.
		throw new UnsupportedOperationException();
	}

	public boolean hasNext()
	{
		return m_listIterator.hasPrevious();
	}

	public boolean hasPrevious()
	{
		return m_listIterator.hasNext();
	}

	public Object next()
	{
		return m_listIterator.previous();
	}

	public Object previous()
	{
		return m_listIterator.next();
	}

	public void add(Object o)
	{
		throw new UnsupportedOperationException();
	}

	public void set(Object o)
	{
		throw new UnsupportedOperationException();
	}

}

package org.tritonus.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

/**
   Like LinkedHashSet, but based on ArrayList.

   Use this Set for collecting data in order of adding
   and still checking duplicates. This Set will probably
   be useful only for small Sets.
 */
public class ArraySet<T>
extends ArrayList<T>
implements Set<T>
{
    private static final long serialVersionUID = -1750274099805348041L;



    public ArraySet()
    {
	super();
    }

    public ArraySet(Collection<T> col)
    {
	this();
	addAll(col);
    }

    /**
     * Each add scans linearly via contains(). A duplicate is rejected with false, so the first
     * insertion position is kept.
     */
    public boolean add(T e)
    {
	if (! contains(e))
	{
	    super.add(e);
	    return true;
	}
	return false;
    }

    /**
     * Goes through add(), so a collection holding an element twice adds it once.
     */
    public boolean addAll(Collection<? extends T> col)
    {
	boolean changed = false;
	for (T e : col)
	{
	    changed |= add(e);
	}
	return changed;
    }
}

/*** ArraySet.java ***/

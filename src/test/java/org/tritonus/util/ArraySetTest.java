package org.tritonus.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

public class ArraySetTest
{
	/** An element given twice, at once or later, is kept once, in its first place. */
	@Test
	public void keepsEachElementOnce()
	{
		ArraySet<String> set = new ArraySet<String>(Arrays.asList("a", "b", "a"));
		assertEquals(Arrays.asList("a", "b"), set);
		set.addAll(Arrays.asList("c", "b", "c"));
		assertEquals(Arrays.asList("a", "b", "c"), set);
		assertFalse(set.addAll(Arrays.asList("a")));
	}
}

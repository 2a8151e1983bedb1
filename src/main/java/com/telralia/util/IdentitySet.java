package com.telralia.util;

import java.util.AbstractSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A Set whose members are compared by identity (==), not by equals.
 */
public class IdentitySet<E> extends AbstractSet<E> {

	private final Map<E, Boolean> map = new IdentityHashMap<>();

	@Override
	public boolean add(E e) {
		// Returns true only if this exact object was absent. Two equal but distinct objects are
		// both kept.
		return map.put(e, Boolean.TRUE) == null;
	}

	@Override
	public Iterator<E> iterator() {
		return map.keySet().iterator();
	}

	@Override
	public int size() {
		return map.size();
	}
}

package com.pelretix.vectordraw.icon;

import java.util.ArrayList;

/**
 * Like map but uses Object identity and has two keys per entry.
 *
 * @param <KA> The first key
 * @param <KB> The second key
 * @param <V> The value
 */
public class PairMap<KA, KB, V> {
	
	private ArrayList<Entry> entries = new ArrayList<>(16);
	
	public PairMap() {
	}
	
	public V find(KA a, KB b) {
		
		for (Entry entry : entries) {
			if (entry.matches(a, b))
				return (V) entry.value;
		}
				
		return null;
	}
	
	public void put(KA a, KB b, V value) {
		entries.add(new Entry(a, b, value));
	}
	
	private class Entry {
	
		Object first, second;
		Object value;
		
		public Entry(Object first, Object second, Object value) {
			this.first = first;
			this.second = second;
			this.value = value;
		}
		
		public boolean matches(Object first, Object second) {
			return this.first == first && this.second == second;
		}
	}
}

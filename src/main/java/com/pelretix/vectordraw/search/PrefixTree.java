package com.pelretix.vectordraw.search;

import java.util.ArrayList;
import java.util.Collections;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;

/*
 * A specialized tree to allow prefix searching of string keys back to a list of values.
 */

public class PrefixTree<V extends Comparable<V>> {

	public class Search {

		String prefix = null;

		/**
		 * The key count at creation is only an initial capacity. results grows with the values
		 * found.
		 */
		ArrayList<V> results = new ArrayList<V>(size());

		public ArrayList<String> keys() {
			ArrayList<String> list = new ArrayList<String>();
			PrefixTree.this.listKeys(prefix, list);
			return list;
		}

		public void distinctValues(ArrayList<V> out) {
			// This sorts results in place so equal values sit next to each other, and only the
			// first of each run is appended to out. out is not cleared first.
			Collections.sort(results);
			V lastValue = null;
			for (V val : results) {
				if (!val.equals(lastValue)) {
					out.add(val);
					lastValue = val;
				}
			}
		}

		/*
		 * Set the new prefix and return true if it is a new value, return false and do nothing if unchanged.
		 */
		public boolean setPrefix(String prefix) {
			// While the stored prefix is null, every call recollects, even setPrefix(null). A null
			// or empty prefix collects the values of every key.
			if (this.prefix == null || !this.prefix.equals(prefix)) {
				this.prefix = prefix;
				results.clear();
				collectValues(this.prefix, results);
				return true;
			}
			return false;
		}

	}

	public class ValueList extends ArrayList<V> {

		public ValueList() {
			super();
		}

	}

	TreeMap<String, ValueList> entries = new TreeMap<String, ValueList>();

	/*
	 * Returns the key which is the smallest one outside the range preceeded with the supplied prefix,
	 * by incrementing the last character of the prefix.
	 * 
	 * Examples: "AB" -> "AC" "xc" -> "xd"
	 */
	static String prefixUpperBound(String prefix) {
		// Callers must pass a non-empty prefix, since an empty one makes charAt(-1) throw.
		// prefixMap handles null and "" itself and never calls this with them.
		int cix = prefix.length() - 1;
		int otherPoint = prefix.charAt(cix) + 1;
		char newch = (char) otherPoint;

		return prefix.substring(0, cix) + newch;

	}

	private NavigableMap<String, ValueList> prefixMap(String prefix) {
		NavigableMap<String, ValueList> selection;
		if (prefix == null || prefix.equals("")) {
			selection = entries;
		} else {
			// The lower bound is inclusive and the upper is exclusive, so "ab" selects "ab", "abc"
			// and "abz" but not "ac".
			selection = entries.subMap(prefix, true, prefixUpperBound(prefix), false);
		}
		return selection;
	}

	public void listKeys(String prefix, ArrayList<String> out) {
		listKeysUpTo(prefix, out, 0);
	}

	public void listKeysUpTo(String prefix, ArrayList<String> out, int maxResults) {
		NavigableMap<String, ValueList> selection = prefixMap(prefix);
		Set<String> keys = selection.keySet();

		// A maxResults of zero or less means no limit. Keys come out in sorted order, so a limit
		// keeps the smallest ones.
		if (maxResults > 0 && keys.size() > maxResults) {
			int i = 0;
			for (String s : keys) {
				out.add(s);
				if (++i >= maxResults) {
					return;
				}
			}
		} else {
			out.addAll(keys);
		}
	}

	public void collectValues(String prefix, ArrayList<V> out) {
		NavigableMap<String, ValueList> msg = prefixMap(prefix);

		for (ValueList str : msg.values()) {
			out.addAll(str);
		}
	}

	public Search newSearch() {
		return new Search();
	}

	/**
	 * Items are appended, so the same item put twice under one key is kept twice.
	 */
	public void put2(String key, V item) {
		ValueList values = entries.get(key);
		if (values == null) {
			values = new ValueList();
			values.add(item);
			entries.put(key, values);
		} else {
			values.add(item);
		}
	}

	/**
	 * Counts keys, not values.
	 */
	public int size() {
		return entries.size();
	}

}

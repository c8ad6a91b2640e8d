package com.melviza.common;

/**
 * Classes that implement this interface should return some numeric value that
 * can be sorted under normal circumstances.
 *
 */
public interface SortKeyed {
	/**
	 * Compared as plain longs. SegmentSorter places larger keys first.
	 */
	public long getSortKey();
}

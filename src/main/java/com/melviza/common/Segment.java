package com.melviza.common;

/**
 * Range queued by SegmentSorter: a start index and an element count.
 */
public final class Segment {
	/** The start location, inclusive */
	public int start;
	/** The number of elements in the segment. */
	public int length;

	Segment(int start, int length) {
		this.start = start;
		this.length = length;
	}
}

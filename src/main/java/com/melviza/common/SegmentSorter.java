package com.melviza.common;

import java.util.ArrayList;

public final class SegmentSorter {

	public static void addSegment(ArrayList segments, int start, int length) {
		segments.add(new Segment(start, length));
	}
	
	/**
	 * Partitions items[start, start+length) around the first item's key in descending order.
	 * Greater keys are shifted in front of it, keeping their relative order. While the pivot lands
	 * first or last, the range narrows by one and repeats. The unsorted sides are appended as
	 * (start, length). length must be at least 1.
	 */
	public static void sortAndSplit(ArrayList segments, SortKeyed[] items, int start, int length) {
		int end = start + length;
		int pivot;
		while (true) {
			// setup sort key we are sorting by
			long sk = items[start].getSortKey();
			pivot = start;

			// Move all items with a greater key in front of the pivot...
			for (int to = start + 1; to < end; to++) {
				SortKeyed item = items[to];
				if (item.getSortKey() > sk) {
					for (int i = to; i > pivot; i--) {
						items[i] = items[i - 1];
					}
					items[pivot] = item;
					pivot++;
				}
			}

			// Nothing was greater: the first item is in place, narrow from the front.
			if (pivot == start && length > 1) {
				start++;
				length--;
				continue;
			}

			// Everything else was greater: the pivot is last, narrow from the back.
			if (pivot != end - 1 || length <= 1) {
				break;
			}
			end--;
			length--;
		}

		if (pivot > start) {
			addSegment(segments, start, pivot - start);
		}

		if (pivot < end - 1 && pivot > start) {
			addSegment(segments, pivot + 1, end - pivot - 1);
		}
	}

}

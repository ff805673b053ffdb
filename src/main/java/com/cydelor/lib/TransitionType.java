package com.cydelor.lib;

/**
 * One local-time type of a tzfile: its abbreviation, its offset in seconds east of UTC, and
 * whether it is daylight time.
 */
final class TransitionType {

	final String id;
	final int offset;
	final boolean dst;

	TransitionType(String id, int offset, boolean dst) {
		this.id = id;
		this.offset = offset;
		this.dst = dst;
	}
}

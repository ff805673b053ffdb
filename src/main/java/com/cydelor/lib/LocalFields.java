package com.cydelor.lib;

import java.time.LocalDate;

/**
 * A broken-down local time in the manner of C's struct tm: year since 1900, month 0-11, day
 * 1-31, the second of the day, weekday (0 = Sunday), 0-based day of the year, DST flag and zone.
 */
final class LocalFields {

	int year;
	int month;
	int day;
	int secondOfDay;
	int weekday;
	int yearDay;
	boolean dst;
	String zoneId;

	LocalFields() {
	}

	LocalFields(int year, int month, int day, int secondOfDay) {
		this.year = year;
		this.month = month;
		this.day = day;
		this.secondOfDay = secondOfDay;
	}

	/** Fills year to yearDay for the local time utcSeconds + offsetSeconds. */
	final void set(long utcSeconds, int offsetSeconds) {
		long local = utcSeconds + offsetSeconds;
		LocalDate date = LocalDate.ofEpochDay(Math.floorDiv(local, 86400L));
		year = date.getYear() - 1900;
		month = date.getMonthValue() - 1;
		day = date.getDayOfMonth();
		secondOfDay = (int) Math.floorMod(local, 86400L);
		weekday = date.getDayOfWeek().getValue() % 7;
		yearDay = date.getDayOfYear() - 1;
	}

	/** Orders by year, month, day, then second of the day: negative, 0 or positive. */
	final int compare(LocalFields other) {
		if (year != other.year) return Integer.compare(year, other.year);
		if (month != other.month) return Integer.compare(month, other.month);
		if (day != other.day) return Integer.compare(day, other.day);
		return Integer.compare(secondOfDay, other.secondOfDay);
	}

	@Override
	public final String toString() {
		return String.format("%04d-%02d-%02d %02d:%02d:%02d %s", year + 1900, month + 1, day,
				secondOfDay / 3600, secondOfDay / 60 % 60, secondOfDay % 60, zoneId);
	}
}

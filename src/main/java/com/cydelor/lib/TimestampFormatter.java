/*
 * Formats the instant last given to setMillis (the creation time until then) in the JVM default
 * time zone as "yyyy-MM-dd HH:mm:ss", keeping mutable Calendar state per instance.
 */
package com.cydelor.lib;

import java.text.DecimalFormat;
import java.util.Calendar;

public final class TimestampFormatter {

	private Calendar calendar = Calendar.getInstance();
	private DecimalFormat twoDigit = new DecimalFormat("00");
	private DecimalFormat fourDigit = new DecimalFormat("0000");

	public final String format(){
		// Calendar.MONTH is zero-based, hence the +1; for example, March gives "03".
		return		fourDigit.format(calendar.get(Calendar.YEAR)) + "-" + twoDigit.format(calendar.get(Calendar.MONTH)+1) + "-" + twoDigit.format(calendar.get(Calendar.DAY_OF_MONTH)) + " " +
				  	twoDigit.format(calendar.get(Calendar.HOUR_OF_DAY)) + ":" + twoDigit.format(calendar.get(Calendar.MINUTE)) + ":" + twoDigit.format(calendar.get(Calendar.SECOND));
	}
	
	public final void setMillis(long milliseconds){
		calendar.setTimeInMillis(milliseconds);
	}
}

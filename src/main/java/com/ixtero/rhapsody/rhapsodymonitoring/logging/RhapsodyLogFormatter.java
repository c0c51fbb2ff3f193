/*
 * Renders each log record as one line: time of formatting, level name, a colon and the raw
 * message, ended by the system line separator.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.logging;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class RhapsodyLogFormatter extends Formatter {

	@Override
	public String format(LogRecord rec) {
		// Stamped when the record is formatted, not from the record's own time field.
		String recordDateTime = formattedDate();
		String logLevel = "" + rec.getLevel();
		String message = rec.getMessage();
		return recordDateTime + " " + logLevel + ": " + message + System.getProperty("line.separator");
	}

	@SuppressLint("SimpleDateFormat")
	private String formattedDate() {
		// Gives a 12-hour clock with milliseconds and an AM/PM marker.
		SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss.SSS a");
		sdf.setTimeZone(TimeZone.getDefault());
		return sdf.format(new Date());
	}
}

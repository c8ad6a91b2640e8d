package com.melviza.common.logging;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * A LogRecord is a low level representation of a single log line. Messages are
 * split into LogRecords, one per non-blank line.
 */
public final class LogRecord {
	// -------------------------------------------------------------------------
	// Attributes
	// -------------------------------------------------------------------------

	/**
	 * Counter used to give each record its own id.
	 */
	private static long nextId = 0;

	/**
	 * A unique identifier.
	 */
	private long id = nextId++;

	/**
	 * Time the record was created (ms).
	 */
	private long time = System.currentTimeMillis();

	/**
	 * The message we are trying to log in this record.
	 */
	private String message;

	// -------------------------------------------------------------------------
	// Constructors
	// -------------------------------------------------------------------------

	/**
	 * Create a LogRecord.
	 *
	 * @param message
	 *            the message to be logged.
	 */
	private LogRecord(String message) {
		this.message = message;
	}

	/**
	 * Splits a message into records, each one prefixed with the given prefix
	 * (padded to 8 characters when shorter).
	 */
	public static LogRecord[] split(String prefix, String message) {
		// A null prefix becomes empty, and a prefix of 8 or more characters is used unchanged,
		// without the ": " separator.
		if (prefix == null) {
			prefix = "";
		} else if (prefix.length() < 8) {
			// Right-aligns the prefix in 8 columns: "net" gets 5 spaces in front and becomes "
			// net: ".
			final String padding = "        ".substring(prefix.length());
			prefix = padding + prefix + ": ";
		}

		LogRecord[] ret = {};

		// An empty message yields no records; a null message throws NullPointerException here.
		if (message.length() == 0) {
			ret = new LogRecord[] {};
		} else {
			// When the only newline is the last character and the message does not start with a
			// space, it yields one record without it: "done\n" gives prefix + "done".
			final int index = message.indexOf('\n');
			if (index == 0) {
				if (message.trim().length() == 0) {
					// just a newline - forget it
					ret = new LogRecord[0];
				} else {
					ret = new LogRecord[] { new LogRecord(prefix + message) };
				}
			} else if (index > 0 && message.charAt(0) != ' '
					&& index == message.length() - 1) {
				// This string ends with a newline so we can assume the user
				// just wanted a carriage return as part of the string.
				ret = new LogRecord[] {
						new LogRecord(
							prefix
							+ message.substring(0,
								message.length() - 1)),
						};
			} else {
				// Split the string and send a record for each individual
				// line.
				final StringTokenizer st = new StringTokenizer(message, "\n");
				// Every other message is split on newlines, and empty or whitespace-only lines are
				// dropped: "a\n\n  \nb" gives two records, prefix + "a" and prefix + "b".
				final ArrayList<LogRecord> records = new ArrayList<>();
				while (st.hasMoreTokens()) {
					final String str = st.nextToken();
					if (str.trim().length() != 0) {
						records.add(new LogRecord(prefix + str));
					}
				}
				ret = records.toArray(new LogRecord[0]);
			}
		}

		// Never null; callers get an empty array when there is nothing to log.
		return ret;
	}
}

package com.lorririo.provider;

import android.net.Uri;

/**
 * Contract of the calendar app's provider, which the app syncs through.
 */
public final class Calendar {
	public static final String AUTHORITY = "com.lorririo.calendar";

	private static final int[] DEFAULT_COLORS = {
		0xFF2952A3, 0xFFB1365F, 0xFF0D7813, 0xFFBE6D00, 0xFF7A367A, 0xFF1B887A
	};

	/** A new calendar's colour, taken in turn from a fixed palette by its row id. */
	public static int getDefaultCalendarColor(int calendarId) {
		return DEFAULT_COLORS[Math.abs(calendarId) % DEFAULT_COLORS.length];
	}

	public static final class Calendars {
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/calendars");
		public static final Uri DELETED_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/deleted_calendars");
	}

	public static final class Events {
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/events");
		public static final Uri DELETED_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/deleted_events");
	}

	public static final class Reminders {
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/reminders");
	}
}

/*
 * Stand-in for the phone's call log provider (call_log, CallLog.Calls.CONTENT_URI), which the host
 * (Robolectric) lacks: one table of calls with their number, date, type and duration.
 */
package com.lorririo.stubs;

public class CallLogStore extends Store {

	@Override
	protected String[] schema() {
		return new String[] {
			"CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER, type INTEGER, duration INTEGER)",
		};
	}
}

/*
 * Parses an RFC 5545 duration into milliseconds: an optional sign, then P, then number-and-unit
 * pairs. A T is skipped wherever it appears, so M always counts as minutes. If parse throws, the
 * stored value is left unchanged; before any successful parse it is 0.
 */
package com.lorririo.missingsync.util;

/**
 * An RFC 5545 duration such as "P1DT2H", "-PT15M" or "P2W". The event model's own form "P3600S"
 * (seconds without the T) is read as well.
 */
public class Duration {
	private long mMillis = 0;

	public void parse(String rfc2445Duration) throws DateException {
		if (rfc2445Duration == null || rfc2445Duration.length() == 0)
			throw new DateException("empty duration");
		String s = rfc2445Duration;
		int sign = 1;
		int i = 0;
		if (s.charAt(0) == '-' || s.charAt(0) == '+') {
			if (s.charAt(0) == '-') sign = -1;
			i++;
		}
		if (i >= s.length() || s.charAt(i) != 'P')
			throw new DateException("duration must start with P: " + s);
		long seconds = 0;
		// -1 means no digit is pending; a unit letter resets n back to -1. Example: "-P1DT2H"
		// gives 86400 + 7200 = 93600 seconds.
		long n = -1;
		for (i++; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c >= '0' && c <= '9') {
				n = (n < 0 ? 0 : n * 10) + (c - '0');
				continue;
			}
			if (c == 'T') continue;
			if (n < 0) throw new DateException("number expected before " + c + ": " + s);
			switch (c) {
				case 'W': seconds += n * 7 * 24 * 3600; break;
				case 'D': seconds += n * 24 * 3600; break;
				case 'H': seconds += n * 3600; break;
				case 'M': seconds += n * 60; break;
				case 'S': seconds += n; break;
				default: throw new DateException("bad duration unit " + c + ": " + s);
			}
			n = -1;
		}
		if (n >= 0) throw new DateException("duration ends without a unit: " + s);
		// The sign is applied last, so "-P1DT2H" becomes -93,600,000 ms.
		mMillis = sign * seconds * 1000;
	}

	public long getMillis() {
		return mMillis;
	}
}

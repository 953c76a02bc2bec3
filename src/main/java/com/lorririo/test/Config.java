package com.lorririo.test;

/**
 * Logging switches. MissingSyncApp turns them on when the log tag's level allows it.
 */
public class Config {
	public static boolean D = false;
	public static boolean V = false;
}

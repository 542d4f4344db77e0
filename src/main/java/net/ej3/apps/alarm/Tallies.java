/*
 * Holds the same pair of static elapsed and count fields, with no methods.
 */
package net.ej3.apps.alarm;

public class Tallies {
	public static long elapsed = 0;
	public static int count = 0;
}

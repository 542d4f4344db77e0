/*
 * Holds a shared elapsed total and count as plain static fields, with no logic.
 */
package net.ej3.apps.alarm;

public class Counters {

	public static long elapsed = 0;
	public static int count = 0;

}

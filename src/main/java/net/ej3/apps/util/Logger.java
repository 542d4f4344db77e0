package net.ej3.apps.util;

import android.text.format.Time;
import android.util.Log;

import net.ej3.apps.nightalarmclock.ActMain;

/**
 *
 * In debug builds, will write to log based on the level, and always append to an
 * in-memory buffer.
 */
public class Logger {
	/**
	 * Buffer of logging messages to keep track of this run.
	 */
	private static StringBuilder buffer = new StringBuilder(2048);
	
	/**
	 * One shared Time is reused for every call.
	 */
	private static Time now = new Time();
	/**
	 * Associated string for the log level (to provided more readable output
	 * in the log).  Note, these values should match up with the Log methods
	 * as well.
	 */
	private static final String[] LEVEL_NAMES = {"ERROR","WARNING","INFO","DEBUG","VERBOSE"};
	 
	private static void write(int level, String classname, String text) {
		now.setToNow();
		// Level indexes LEVEL_NAMES, so it must be 0..4. The buffer is appended in every build and
		// is never cleared in this class.
		buffer.append("[" + now.format2445() + "][" + LEVEL_NAMES[level] + "][" + classname + "] " + text + "\n");
		// System log output goes only to debug builds, under the tag "NAC".
		if (ActMain.debugBuild) {
			switch(level) {
			case 0:
				Log.e("NAC", "["+classname+"] " + text);
				break;
			case 1:
				Log.w("NAC", "["+classname+"] " + text);
				break;
			case 2:
				Log.i("NAC", "["+classname+"] " + text);
				break;
			case 3:
				Log.d("NAC", "["+classname+"] " + text);
				break;
			case 4:
				Log.v("NAC", "["+classname+"] " + text);
				break;
			}
		}
	}
	
	public static void debug(String classname, String text) {
		write(3, classname, text);
	}

	public static void info(String classname, String text) {
		write(2, classname, text);
	}
	
	public static void warning(String classname, String text) {
		write(1, classname, text);
	}
	
	public static void error(String classname, String text) {
		write(0, classname, text);
	}
}

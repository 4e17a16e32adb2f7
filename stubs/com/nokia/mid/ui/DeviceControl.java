// Stand-in for the Nokia phone's UI API, which the phone itself supplies; never part of the reader's jar.
package com.nokia.mid.ui;

public class DeviceControl {

	private static int lastLevel = -1;

	/** Keeps the level of the light and prints it when it changes. */
	public static void setLights(int light, int level) {
		if (level != lastLevel)
			System.out.println("backlight " + light + ": " + level);
		lastLevel = level;
	}
}

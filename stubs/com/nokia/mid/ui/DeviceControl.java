/*
 * Stand-in for the Nokia UI API's DeviceControl, which no registry serves: the phone's lights are
 * a device, so this only keeps the level last set. Only what the games use.
 */
package com.nokia.mid.ui;

public class DeviceControl {

	static int lights;

	public static void setLights(int num, int level) {
		lights = level;
	}
}

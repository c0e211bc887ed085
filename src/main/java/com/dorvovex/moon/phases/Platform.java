/*
 * Reports a fixed platform flag: the single check always returns true without inspecting the
 * device.
 */
package com.dorvovex.moon.phases;

public class Platform {
	public static boolean isAmazon() {
		return true;
	}
}

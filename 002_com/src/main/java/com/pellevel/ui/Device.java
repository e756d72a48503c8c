/*
 * Holds fixed device settings: a type label, soft-key layout and buffering flags, and two soft-key
 * codes.
 */
package com.pellevel.ui;

public class Device {
	public static final String DEVICE_TYPE = "General";
	public static final boolean SOFT_BACK_ON_RIGHT = true;
	public static final boolean DOUBLE_BUFFERING = true;
	public static final int KEY_SOFT_ENTER = -6;
	public static final int KEY_SOFT_BACK = -7;
}

// Stand-in for the phone's Nokia UI API class com.nokia.mid.ui.DeviceControl: the emulator has no backlight, so it does nothing.
package com.nokia.mid.ui;

public class DeviceControl {

	public static void setLights( int num, int level ) {
	}
}

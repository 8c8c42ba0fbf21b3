/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves. The
 * backlight is the device: this keeps the level last asked for and lights nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {

  /** The backlight level last asked for, 0 to 100. */
  public static int lights;

  public static void setLights(int num, int level) {
    lights = level;
  }
}

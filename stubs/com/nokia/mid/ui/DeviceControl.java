package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DeviceControl, which no registry serves. The lights and the
 * vibrator are the phone's devices: this prints one line for each thing they would do.
 */
public class DeviceControl {
  public static void setLights(int num, int level) {
    System.out.println("[lights] " + num + " level " + level);
  }

  public static void startVibra(int freq, long duration) {
    System.out.println("[vibra] " + freq + " for " + duration + " ms");
  }
}

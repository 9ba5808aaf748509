/*
 * Maps system sound codes 0 to 5 to their constant names and back. toString returns the name for a
 * known code; for any other code it logs through Logger.assert_ and returns an empty string.
 * fromString scans VALUES and compares each name with the input after lowercasing both with
 * Locale.US and trimming, returning UNKNOWN when nothing matches.
 */
package com.ralrevio.common.display;

import com.ralrevio.common.log.Logger;

import java.util.Locale;

public abstract class DisplaySystemSoundKey {

  public static final int UNKNOWN = 0;
  public static final int systemSoundPowerOn = 1;
  public static final int systemSoundPowerOff = 2;
  public static final int systemSoundButton = 3;
  public static final int systemSoundNotApplicable = 4;
  public static final int systemSoundAlertDefault = 5;

  /**
   * Search order for fromString; UNKNOWN is last, so the input "unknown" maps to 0 only after
   * every real key has failed.
   */
  public static final int VALUES[] = new int[] {

      systemSoundPowerOn, //
      systemSoundPowerOff, //
      systemSoundButton, //
      systemSoundNotApplicable, //
      systemSoundAlertDefault, //

      UNKNOWN //
  };

  /**
   * The input must be non-null. For example, " POWERON " does not match, but " SYSTEMSOUNDPOWERON
   * " trims and lowercases to the name of code 1 and returns 1.
   */
  public static int fromString(String string) {
    for (int key : VALUES) {
      if (toString(key).toLowerCase(Locale.US).trim().equals(string.toLowerCase(Locale.US).trim())) {
        return key;
      }
    }
    return UNKNOWN;
  }

  public static String toString(int value) {
    switch (value) {
    case UNKNOWN:
      return "UNKNOWN";
    case systemSoundPowerOn:
      return "systemSoundPowerOn";
    case systemSoundPowerOff:
      return "systemSoundPowerOff";
    case systemSoundButton:
      return "systemSoundButton";
    case systemSoundNotApplicable:
      return "systemSoundNotApplicable";
    case systemSoundAlertDefault:
      return "systemSoundAlertDefault";
    default:
      Logger.assert_(value);
      return "";
    }
  }

}

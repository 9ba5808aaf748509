/*
 * Gives each section of a display configuration's binary form a fixed code from 0 to 4, and maps a
 * code back to its name.
 */
package com.ralrevio.common.display;

import com.ralrevio.common.log.Logger;

/**
 * Codes of the sections of a display configuration's binary form.
 */
public abstract class DisplaySection {

  public static final int PAGES = 0;
  public static final int SOUNDS = 1;
  public static final int STRINGS = 2;
  public static final int BITMAPS = 3;
  public static final int FONTS = 4;

  public static String toString(int value) {
    switch (value) {
    case PAGES:
      return "PAGES";
    case SOUNDS:
      return "SOUNDS";
    case STRINGS:
      return "STRINGS";
    case BITMAPS:
      return "BITMAPS";
    case FONTS:
      return "FONTS";
    default:
      // An unknown code is passed to Logger.assert_; if that returns, the name is an empty string.
      Logger.assert_(value);
      return "";
    }
  }

}

/*
 * Names the kinds of display update as int codes 0 to 11 and turns a code back into its constant
 * name. Any other code is reported through Logger.assert_ and yields an empty string.
 */
package com.ralrevio.common.display;

import com.ralrevio.common.log.Logger;

public abstract class DisplayUpdateType {

  /**
   * VALUE takes 0, so there is no separate unknown code, and an int left at its default of 0
   * equals VALUE.
   */
  public static final int VALUE = 0;
  public static final int FRAME = 1;
  public static final int ALIGN = 2;
  public static final int FONT = 3;
  public static final int FORMAT = 4;
  public static final int MASK = 5;
  public static final int SCROLL = 6;
  public static final int DELAY = 7;
  public static final int ENABLED = 8;
  public static final int HIDDEN = 9;
  public static final int VALUE_UINT8 = 10;
  public static final int VALUE_DECIMAL8 = 11;

  public static String toString(int value) {
    switch (value) {
    case VALUE:
      return "VALUE";
    case FRAME:
      return "FRAME";
    case ALIGN:
      return "ALIGN";
    case FONT:
      return "FONT";
    case FORMAT:
      return "FORMAT";
    case MASK:
      return "MASK";
    case SCROLL:
      return "SCROLL";
    case DELAY:
      return "DELAY";
    case ENABLED:
      return "ENABLED";
    case HIDDEN:
      return "HIDDEN";
    case VALUE_UINT8:
      return "VALUE_UINT8";
    case VALUE_DECIMAL8:
      return "VALUE_DECIMAL8";
    default:
      Logger.assert_(value);
      return "";
    }
  }

}

/*
 * Masks an int to its low 16 bits, e.g. -1 becomes 65535.
 */
package com.ralrevio.connector.util;

import com.ralrevio.common.log.Logger;

public abstract class WFUtility {
    
    public final static Logger L = new Logger("WFUtility");
    
    public static int USHORT(int ushort) {
        return 0xFFFF & ushort;
    }
}

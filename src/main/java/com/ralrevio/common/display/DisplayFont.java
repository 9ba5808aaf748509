/*
 * Translates between numeric font ids and their names in both directions. A static block builds
 * the name-to-id map by running each id in values through getString. fromString looks names up
 * case-insensitively and falls back to parsing a number, then to 255.
 */
package com.ralrevio.common.display;

import com.ralrevio.common.log.Logger;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 *	Display font ids and their names. 255 is reserved and has an empty name.
 */
public abstract class DisplayFont {
	
	public static final Logger L = new Logger("DisplayFont");

    /**
     * The ids are not contiguous: they run 0 to 7, then 19 to 28, then 255.
     */
    public static int[] values = new int[] { 
    	0, 1, 2, 3, 4, 5, 6, 7, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 255 };
    
    /**
     * Keys are upper-cased names. Because 255 maps to "", an empty string looks up as 255.
     */
    public final static Map STRINGS = new HashMap();
    
    static {
    	// values is declared above this block, and static initializers run in text order, so the
    	// array is already filled when the loop runs.
    	for (int val : values) {
    		STRINGS.put(getString(val).toUpperCase(Locale.US), val);
    	}
    }
    
    public static String getString(int value) {
    	switch (value) {
    		case 0: return "System10";
    		case 1: return "System19";
    		case 2: return "System26";
    		case 3: return "System33";
    		case 4: return "System48";
    		case 5: return "System12";
    		case 6: return "System14";
    		case 7: return "System16";
    		case 19: return "System18";
    		case 20: return "System24";
    		case 21: return "System30";
    		case 22: return "System36";
    		case 23: return "System42";
    		case 24: return "System52";
    		case 25: return "System62";
    		case 26: return "System76";
    		case 27: return "System94";
    		case 28: return "System39";
    		case 255: return "";
    	}
    	Logger.assert_(value);
    	return "";
    }
    
    public static int fromString(String str) {
    	// str must not be null. Matching ignores case, so "system18" gives 19. Any numeric text
    	// such as "9" is accepted even if it is not among the listed ids.
    	Integer ret = (Integer) STRINGS.get(str.toUpperCase(Locale.US));
    	if (ret == null) {
    		try {
    			ret = Integer.parseInt(str);
    		} catch(Exception ex) {
    			L.e("fromString unrecognized font string", str);
    			ret = 255;
    		}
    	}
    	return ret;
    }
}

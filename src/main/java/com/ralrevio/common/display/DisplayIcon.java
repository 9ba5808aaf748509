/*
 * Turns a predefined icon id into an Android bitmap. The pixel data for each id comes from encode,
 * two bits per pixel. toBitmap decodes it, unpacks the bits into a color grid and paints every
 * non-white pixel with its Android color.
 */
package com.ralrevio.common.display;

import android.graphics.Bitmap;
import android.util.Base64;

import com.ralrevio.common.log.Logger;

/**
 *	Predefined 18 x 12 px icons, 2 bits per pixel, Base64 encoded.
 */
public abstract class DisplayIcon {
	
	/**
	 * Lists every id that encode handles, 0 to 16.
	 */
	public static final int[] VALUES = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 };
	
    public static String encode(int value) {
    	switch (value) {
    	case 0: return "////////////AwAAwD/////A8///zzz////M8///zzz////M8///DzwAAAD8////////////";
    	case 1: return "/w8A//8PAAD/P8A/wP/ADz/wA//wDzz8D//Dw/8APzzw/8DAD/z/A/8D/AP8/wAA8P//APD/";
    	case 2: return "P8AP8P8AMAD8AwAAAD8AAADwAwAAAP8AAAD8PwAA8P8PAMD//wMA////APz//z/w////z///";
    	case 3: return "//////////8/////P/D//z8A////8PD//8AP///A//D/wP8P/8P///AD//8PA////wAAAAAA";
    	case 4: return "/z//////w///DwDw/z8AAAzwAwDwADz8w//Dwz//Pzz8///Dw///PzwAAADADwAAAP//////";
    	case 5: return "//8P////P/z////w////A////w/8//8/APz//z8A/P//P/D////A////D////z/8////8P//";
    	case 6: return "////8P///wD///8A/P//AMD//wMA//8DAPD/DwDA////A/z////w////D//////8////////";
    	case 7: return "/////////w////8/wP///zD8/8MPD/8DAPzwD//wP/zw///Dw////wD///8PAAAAAPD/////";
    	case 8: return "////////AADw/w8AAP//8P/w/w//D///8P/w/w//D///8A/w/wAPAP8A8AP/P/D/////////";
    	case 9: return "//8A////8A///8P/8/8///z8//PDz/8/D/z8/zPw8///ww///w8D/////P//PwD8////////";
    	case 10:return "VVVVVVVV/19VVX/VX1X1V/1VVVXVX1VV1V9VVVV/VVVV9VVVVVVVVVVV/VdVVdV/VVVVVVVV";
    	case 11:return "////////A/z//wD/8//D/w//D/8/PD/8/8DD8P8D/wD/D/wP8D/A/wD/D/8P////////////";
    	case 12:return "/w/8////DPz//8/8////wP///w/A////wP///w/8////wP///wPw//8PAPz//wDA//8/AP//";
    	case 13:return "/z/A//8/AMD//8Aw8P8DDw/8D//wD///D//////w////D//////w////D//////w////D///";
    	case 14:return "//////8/APD/P/z/8P/wADz8wwMADz8PAMDz8wAAPD88APDwDw/Aw//D/w///wMA////////";
    	case 15:return "////////APD/PwAPwP8A8ADwAwAPADwA8ADAAwAPADwAAADADwAPAP8D8AD8/wMA/P//////";
    	case 16:return "////////////////////////////////////////////////////////////////////////";
    	}
    	Logger.assert_(value);
    	// Ids outside 0 to 16 produce null.
    	return null;
    }
    

    public static Bitmap toBitmap(int value) {
    	    	
    	final byte[] bb = Base64.decode(encode(value), Base64.DEFAULT);

    	if (bb == null || bb.length == 0) {
    		return null;
    	}
    	
    	final int w = 18, h = 12;
    	
    	// The grid is indexed [x][y]. At 18 x 12 pixels and 2 bits each, the data must be at least
    	// 54 bytes.
    	final int[][] cc = new int[w][h];
    	
        int cp, ip;
        for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                        // Pixel (x, y) starts at bit y*36 + x*2, stored least-significant bits
                        // first. For x = 5, y = 1 that is bit 46, giving byte 5 and offset 6.
                        // Offsets are always even, so a pixel never spans two bytes.
                        cp = (y * (w*2) + (x * 2)) >> 3;
                        ip = (y * (w*2) + (x * 2)) & 0x7;
                        cc[x][y] = (bb[cp] & (3 << ip)) >> ip;
                }
        }
        
        // A new ARGB_8888 bitmap starts fully transparent, which is why unpainted pixels stay
        // clear.
        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        
        // Color code 3 is left transparent
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                    if (cc[x][y] != DisplayColor.WHITE) {
                            bm.setPixel(x, y, DisplayColor.getAndroidColorCode(cc[x][y]));
                    }
            }
    	}
        
    	return bm;
    }
    	
}

/*
 * Converts between coordinate lists and the compact polyline text format: each point is stored as
 * latitude and longitude deltas from the previous point, scaled by 1e5, sign-folded and written as
 * 5-bit chunks in printable characters.
 */
package com.altaza.ghostracer.shared.geographic;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class PolyUtil {

  /**
   *
   * Decodes a polyline that has been encoded using Google's algorithm
   * into a list of LatLng points.
   *
   * @param polyline An encoded polyline
   * @return a list of LatLng points
   */
  public static List<LatLng> decode(final String polyline) {
    int len = polyline.length();
    int index = 0;
    List<LatLng> decoded = new ArrayList<LatLng>();
    int lat = 0;
    int lng = 0;

    while (index < len) {
      int b;
      int shift = 0;
      int result = 0;
      
      // Each character minus 63 carries 5 data bits, least significant first; bit 0x20 set means
      // more chunks follow.
      do {
        b = polyline.charAt(index++) - 63;
        result |= (b & 0x1f) << shift;
        shift += 5;
      } while (b >= 0x20);
      
      // A set low bit marks a negative value, restored by inverting the shifted remainder.
      int dlat = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
      lat += dlat;

      shift = 0;
      result = 0;
      
      do {
        b = polyline.charAt(index++) - 63;
        result |= (b & 0x1f) << shift;
        shift += 5;
      } while (b >= 0x20);
      
      int dlng = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
      lng += dlng;

      decoded.add(new LatLng(
              lat * 1e-5, lng * 1e-5
      ));
    }
    
    return decoded;
  }

  public static String encode(final List<LatLng> path) {
    long lastLat = 0;
    long lastLng = 0;
    final StringBuffer result = new StringBuffer();
    
    for (final LatLng point : path) {
      long lat = Math.round(point.latitude * 1e5);
      long lng = Math.round(point.longitude * 1e5);
      
      long dLat = lat - lastLat;
      long dLng = lng - lastLng;

      encode(dLat, result);
      encode(dLng, result);

      lastLat = lat;
      lastLng = lng;
    }
    return result.toString();
  }

  private static void encode(final long v, final StringBuffer result) {
    long x = v;
    // Folds the sign into the low bit: -1 becomes ~(-2) = 1, written as the single character 1 +
    // 63.
    x = (v < 0) ? ~(x << 1) : x << 1;
    while (x >= 0x20) {
        result.append(Character.toChars((int)((0x20 | (x & 0x1f)) + 63)));
      x >>= 5;
    }
    result.append(Character.toChars((int)(x + 63)));
  }
}

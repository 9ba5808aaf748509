/*
 * Holds a sound display object whose tone text is kept in value, loaded from and saved to JSON,
 * and written out as a length-prefixed binary record. fromJson builds an instance and fills value
 * through populateWithJson. binaryRepresentationForVersion then calls tones, which parses value
 * into frequency and duration pairs, either by comma-separated segments or, when value has no
 * comma, by the space-separated tonesOld. A frequency comes from the DisplaySoundNote lookup when
 * that gives nonzero, otherwise from the token read as an integer, and any token that cannot be
 * read becomes 0. value must be non-null before tones is called, because both parsers call methods
 * on it.
 */
package com.ralrevio.common.display;

import android.util.Pair;

import com.ralrevio.common.codecs.Encode;
import com.ralrevio.common.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DisplaySound extends DisplayObject {

    public static final Logger L = new Logger("DisplaySound");

    /**
     * Raw tone text read by tones and tonesOld and stored in JSON under the key "value";
     * populateWithJson sets it to an empty string when the key is absent.
     */
    public String value;

    /**
     * The body is built first in bos so that its length is known before the header is written. The
     * body holds the source, the binary key, a 16-bit little-endian tone count, and then each
     * tone's frequency and duration as 16-bit little-endian values. The result is the type byte 8,
     * the body length as 16-bit little-endian, and then the body; the length does not count those
     * three leading bytes. For two tones, the tone section is 2 + 2*4 = 10 bytes after the source
     * and key.
     */
    @Override
    public byte[] binaryRepresentationForVersion(int version) throws IOException {
        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();

        List<Pair<Integer, Integer>> tones = tones();
        int size = tones.size();

        bos.write(getSource());
        bos.write(getBinaryKey());
        bos.write(Encode.uint16_LE(size));
        for (Pair<Integer, Integer> p : tones) {
            bos.write(Encode.uint16_LE(p.first));
            bos.write(Encode.uint16_LE(p.second));
        }

        // Type id of a sound object
        outputStream.write(8);

        byte[] byteArray = bos.toByteArray();
        outputStream.write(Encode.uint16_LE(byteArray.length));
        outputStream.write(byteArray);

        return outputStream.toByteArray();
    }

    /**
     * Returns null instead of throwing when a JSONException occurs, so callers must check the
     * result for null.
     */
    @Override
    public JSONObject toJson() {
        try {
            JSONObject jobj = super.toJson();
            jobj.put("value", value);
            return jobj;
        } catch (JSONException e) {
            L.e("toJson" + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String toString() {
        return "DisplaySound [value=" + value + ", getBinaryKey()="
                + getBinaryKey() + ", getKey()=" + getKey() + "]";
    }

    /**
     * Fills the inherited fields first and then value. A missing key gives an empty string, which
     * tones passes to tonesOld, and tonesOld returns an empty list for it.
     */
    private void populateWithJson(JSONObject jobj) {
        super.populateFromJson(jobj);
        value = jobj.optString("value", "");
    }

    /** Parses comma separated "note duration" pairs; falls back to the space separated format. */
    public final List<Pair<Integer, Integer>> tones() {
        if (!value.contains(",")) {
            L.d("tones need to use tonesOld");
            return tonesOld();
        } else {
            L.d("tones using new method");
            List<Pair<Integer, Integer>> tones = new ArrayList<Pair<Integer, Integer>>();

            String rep = value.replaceAll("/s", "0");
            rep = rep.trim();
            String[] notes = rep.split(",");
            for (String note : notes) {
                String trimmedNote = note.trim();
                // Each comma segment is trimmed and split on single spaces, and only segments with
                // exactly two parts are kept. "440  100" with two spaces splits into three parts
                // and is dropped without a log. A trailing comma adds nothing, because split
                // discards trailing empty strings.
                String[] toneParts = trimmedNote.split(" ");

                if (toneParts.length == 2) {
                    int frequency = 0;
                    int duration = 0;

                    String freq = toneParts[0];
                    int frequencyLookUp = (int) DisplaySoundNote.getFreq(DisplaySoundNote
                            .fromString(freq));
                    // A lookup result of zero is taken to mean the token is not a note name, so
                    // the token is parsed as a plain integer; if that also fails, the frequency
                    // stays 0.
                    if (frequencyLookUp != 0) {
                        frequency = frequencyLookUp;
                    } else {
                        try {
                            frequency = Integer.valueOf(freq);
                        } catch (Exception e) {
                        }
                    }

                    // A non-numeric duration leaves duration at 0, and the pair is still added.
                    try {
                        duration = Integer.valueOf(toneParts[1]);
                    } catch (Exception e) {
                    }

                    tones.add(new Pair<Integer, Integer>(frequency, duration));
                }

            }

            return tones;
        }

    }

    /**
     * Reads value as alternating frequency and duration tokens separated by single spaces; for
     * example, "440 100 880 50" splits into four tokens and yields two pairs. An odd token count
     * logs an error and returns an empty list. This covers the empty string, which splits into one
     * empty token, and text with a leading or doubled space, which adds an empty token.
     */
    public final List<Pair<Integer, Integer>> tonesOld() {
        List<Pair<Integer, Integer>> tones = new ArrayList<Pair<Integer, Integer>>();

        String rep = value.replaceAll("/s", "0");
        String[] notes = rep.split(" ");

        if (notes.length % 2 == 0) {
            for (int i = 0; i < notes.length; i += 2) {
                int frequency = 0;
                int duration = 0;

                String freq = notes[i];
                int frequencyLookUp = (int) DisplaySoundNote.getFreq(DisplaySoundNote
                        .fromString(freq));
                if (frequencyLookUp != 0) {
                    frequency = frequencyLookUp;
                } else {
                    try {
                        frequency = Integer.valueOf(freq);
                    } catch (Exception e) {
                    }
                }

                try {
                    duration = Integer.valueOf(notes[i + 1]);
                } catch (Exception e) {
                }

                tones.add(new Pair<Integer, Integer>(frequency, duration));
            }
        } else {
            L.e("tonesOld error decoding tones");
        }

        return tones;
    }

    /**
     * Creates an instance and fills it from jobj without checking value, so a badly formed tone
     * string shows up only when tones is called.
     */
    public static DisplaySound fromJson(JSONObject jobj) {
        DisplaySound sound = new DisplaySound();
        sound.populateWithJson(jobj);
        return sound;
    }

}

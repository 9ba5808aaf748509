package com.ralrevio.common.display;

import android.util.Base64;

import com.ralrevio.common.codecs.Encode;
import com.ralrevio.common.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <u>Synopsis</u>:<br>
 * A bitmap element.
 * <p>
 * The image is held as a base-64 string.
 */
public class DisplayElementBitmap extends DisplayElement {
    /**
     * Logger for bitmap elements.
     */
    public static final Logger L = new Logger("DisplayElementBitmap");

    public String imageBase64; // NOSONAR

    public int transparentColor = DisplayColor.NONE; // NOSONAR

    /**
     * Decoding from the base64 string.
     * 
     * @return a byte-array of the decoded image, or null if the base-64 is not the correct length.
     *         THIS should be length division by 4.
     */
    public byte[] decodeBitmapString() {
        // Rejects base-64 whose length is not a multiple of 4 before decoding. imageBase64 must be
        // non-null.
        if ((imageBase64.length() % 4) != 0) {
            return null;
        }
        return Base64.decode(imageBase64, Base64.DEFAULT);
    }

    /**
     * Creates a byte array of this object and all children.
     * 
     * @param version
     * @throws IOException
     */
    @Override
    public byte[] binaryRepresentationForVersion(int version) throws IOException {
        // A missing image is hidden only while serializing so the base class writes hidden flag 1.
        // The previous flag is restored afterwards.
        boolean revertToHidden = isHidden();
        if (imageBase64 == null || imageBase64.isEmpty()) {
            // This image is not suitable for displaying to the user. Treat it as hidden.
            setHidden(true);
        }

        ByteArrayOutputStream os = new ByteArrayOutputStream();

        os.write(super.binaryRepresentationForVersion(version));
        byte[] imageBytes = new byte[0];
        if (hasValidBitsPerPixel()) {
            imageBytes = decodeBitmapString();
        }
        if (imageBytes == null) {
            imageBytes = new byte[0];
        }

        // Transparent color
        os.write(getTransparentDisplayColor());
        os.write(Encode.uint16_LE(imageBytes.length));
        os.write(imageBytes);

        setHidden(revertToHidden);

        return os.toByteArray();
    }

    /**
     * @return the TransparentColor, defaults to 4
     */
    public int getTransparentDisplayColor() {
        return transparentColor;
    }

    /**
     * @return "bitmap"
     * @see "DisplayElement"
     */
    @Override
    public String getType() {
        return "bitmap";
    }

    // SETTER

    @Override
    public void populateFromJson(JSONObject jo) {
        super.populateFromJson(jo);

        // An empty or missing value keeps the default color 4.
        transparentColor = DisplayColor.fromString(jo.optString("transparentColor", ""),
                DisplayColor.NONE);

        imageBase64 = jo.optString("value", "");
    }

    /**
     * For setting the image, into the base-64 value.
     * 
     * @param value
     */
    public void setValue(String value) {
        this.imageBase64 = value;
    }

    @Override
    public JSONObject toJson() {
        try {
            JSONObject jo = super.toJson();

            jo.put("transparentColor", transparentColor);
            jo.put("value", imageBase64);

            return jo;
        } catch (JSONException e) {
            L.e("toJson " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String toString() {
        return "DisplayElementBitmap [type=" + "bitmap" + ", key=" + getKey() + ", value=" + imageBase64
                + ", transparentColor=" + transparentColor + "]";
    }

    public final boolean hasValidBitsPerPixel() {
        return true;
    }

    @Override
    public int getDisplayElementType() {
        // Element type code written as the first binary byte.
        return 6;
    }

}

/*
 * Describes one firmware release from the server list and turns the server's JSON into a sorted
 * list of releases. The constructor normalises the fields and builds a download URL prefix, to
 * which getDownloadUrl adds a file extension, while getDownloadFile maps the same name to a path
 * under the app's data directory. matches lets FirmwareChecker2 compare a device's version by name
 * or by numeric code.
 */
package com.ralrevio.connector.firmware;

import android.content.Context;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Convert;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FirmwareVersion {

    public static Logger L = new Logger("FirmwareVersion");
    
    public enum FirmwareFileType { BIN, WFFIRMWARE };
    
    public final String mName;
    
    public final String mDirectory;
    
    public final String mVendor;
    
    public final String mVersionName;
    
    /**
     * -1 when the JSON had no usable simple version code; matches then compares by name only.
     */
    public final int mVersionCode;
    
    public final String mComment;
    
    public final boolean mIsCurrentVersion;
    
    public final String mDownloadUrl;

    public final boolean mIsBetaVersion;

    /**
     * Only whether it is null is used here: a non-null value puts the download under a private/
     * path.
     */
    public final String mPassword;
    
    public FirmwareVersion(String name, String directory, String vendor, String versionName, int versionCode, String comment, boolean isCurrentVersion, boolean isBetaVersion, String password) {
        mName = name.trim();
        mDirectory = directory.trim();
        mVendor = vendor.trim();
        mVersionName = fixVersionString(versionName);
        mVersionCode = versionCode;
        mComment = comment.trim();
        mIsCurrentVersion = isCurrentVersion;
        mIsBetaVersion = isBetaVersion;
        mPassword = password;
        // Example: directory fw, name N, vendor V, version 1.2.3 give host/fw/N_V.1.2.3, or
        // host/fw/private/N_V.1.2.3 when a password is set. A null name, directory, vendor,
        // version or comment throws, since each is trimmed or split.
        mDownloadUrl = FirmwareChecker2.getFirmwareHost() + "/" + mDirectory + "/" + (mPassword != null ? "private/" : "") + mName + "_" + mVendor + "." + mVersionName;
    }
    
    public File getDownloadFile(Context context, FirmwareFileType type) {
        StringBuilder sb = new StringBuilder();
        sb.append(context.getApplicationInfo().dataDir);
        sb.append("/");
        sb.append(mDirectory);
        sb.append("/");
        sb.append(mName);
        sb.append("_");
        sb.append(mVendor);
        sb.append(".");
        sb.append(mVersionName);
        switch (type) {
        case BIN:
            sb.append(".bin");
            break;
        case WFFIRMWARE:
            sb.append(".WFFirmware");
            break;
        }
        File file = new File(sb.toString());
        // A directory or name from the server containing .. could resolve outside the data
        // directory; such a path is refused with IllegalArgumentException instead of returned.
        if (!isWithinDirectory(new File(context.getApplicationInfo().dataDir), file)) {
            throw new IllegalArgumentException("Firmware file outside data directory: " + sb.toString());
        }
        return file;
    }

    private static boolean isWithinDirectory(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // Appending the separator keeps a sibling such as /data/app2 from passing as inside
            // /data/app; the base directory itself does not pass either.
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return filePath.startsWith(prefix);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside, so getDownloadFile throws.
            return false;
        }
    }
    
    public String getDownloadUrl(FirmwareFileType type) {
        switch (type) {
        case BIN:
            return mDownloadUrl + ".bin";
        case WFFIRMWARE:
            return mDownloadUrl + ".WFFirmware";
        }
        throw new AssertionError(type);
    }

    public String getVersion() {
        return mVersionName;
    }

    public boolean matches(String versionNameOrCode) {
        if (mVersionName.equals(versionNameOrCode)) {
            return true;
        }
        
        // Comparison by code is possible only when the server gave one; otherwise an unequal name
        // is final.
        if (mVersionCode == -1) {
            return false;
        }
        
        // Example: with code 120, input "120" matches; input that Convert.toInt turns into -1
        // never matches by code.
        int versionCode = Convert.toInt(versionNameOrCode, -1);
        if (versionCode == -1) {
            return false;
        }
        
        return (versionCode == mVersionCode);
    }
    
    public static String fixVersionString(String version) {
        // drop the leading component of four-part versions
        String[] components = version.split("\\.");
        if (components.length == 4) {
            return components[1] + "." + components[2] + "." + components[3];
        } else {
            return version;
        }
    }

    public boolean isBetaVersion() {
        return mIsBetaVersion;
    }
    
    public boolean isCurrentVersion() {
        return mIsCurrentVersion;
    }

    @Override
    public String toString() {
        return "FirmwareVersion [mName=" + mName + ", mDirectory=" + mDirectory + ", mVendor=" + mVendor //$NON-NLS-1$ //$NON-NLS-2$
                + ", mVersionName=" + mVersionName + ", mComment=" + mComment + ", mIsCurrentVersion=" + mIsCurrentVersion + ", mIsBetaVersion=" + mIsBetaVersion + "]"; //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Convert JSON data to a list of firmware versions.
     * @param json
     * @return null if an error occurs
     */
    public static List<FirmwareVersion> fromJson(String json) {
        // remove trailing commas before closing braces and brackets
        json = json.replaceAll(",\\s*?\\}", "\\}");
        // With the line above, drops a comma that precedes a closing brace or bracket after
        // optional whitespace, so [{"a":1,},] becomes [{"a":1}] before parsing.
        json = json.replaceAll(",\\s*?\\]", "\\]");
        
        try {
            JSONArray array = new JSONArray(json);
            
            List<FirmwareVersion> versions = new ArrayList<FirmwareVersion>();
            
            int num = array.length();
    
            // An element that is not an object, lacks one of the five required string keys or has
            // a field of the wrong type is logged and skipped; only a top-level parse failure
            // returns null.
            for (int i = 0; i < num; i++) {
                try {
                    JSONObject obj = array.getJSONObject(i);
    
                    String name = obj.getString("firmware_name"); //$NON-NLS-1$
                    String directory = obj.getString("firmware_directory"); //$NON-NLS-1$
                    String vendor = obj.getString("firmware_vendor"); //$NON-NLS-1$
                    String version = obj.getString("firmware_version"); //$NON-NLS-1$
                    String comment = obj.getString("firmware_comment"); //$NON-NLS-1$
                    // optInt yields -1 when the key is absent or not convertible to a number.
                    int versionCode = obj.optInt("firmware_version_simple", -1); //$NON-NLS-1$
    
                    boolean isCurrentVer = false;
                    if (obj.has("firmware_current_version")) { //$NON-NLS-1$
                        isCurrentVer = obj.getBoolean("firmware_current_version"); //$NON-NLS-1$
                    }
    
                    boolean isBetaVer = false;
                    if (obj.has("firmware_beta_version")) { //$NON-NLS-1$
                        isBetaVer = obj.getBoolean("firmware_beta_version"); //$NON-NLS-1$
                    }
    
                    String password = null;
                    if (obj.has("firmware_password")) { //$NON-NLS-1$
                        password = obj.getString("firmware_password"); //$NON-NLS-1$
                    }
    
                    FirmwareVersion fwv = new FirmwareVersion(name, directory, vendor, version, versionCode, comment, isCurrentVer, isBetaVer, password);
    
                    versions.add(fwv);
                    
                } catch (JSONException ex) {
                    L.e("fromJson failed to parse JSON element", ex.getMessage()); //$NON-NLS-1$
                    ex.printStackTrace();
                }
            }
    
            // sort versions by version name
            Collections.sort(versions, new Comparator<FirmwareVersion>() {
                @Override
                public int compare(FirmwareVersion a, FirmwareVersion b) {
                    // Plain string order, for example 1.2.18 before 1.2.20; getRecommendedVersion
                    // picks the first current entry in this order.
                    return a.getVersion().compareTo(b.getVersion());
                }
            });
            
            return versions;
        } catch (JSONException ex) {
            L.e("fromJson failed to parse JSON array", ex.getMessage()); //$NON-NLS-1$
            ex.printStackTrace();
            return null;
        }
    }
}

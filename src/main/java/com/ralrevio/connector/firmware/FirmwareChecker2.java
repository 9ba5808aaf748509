/*
 * Asks a firmware server which versions exist for one product and reports, through
 * onFirmwareUpdateRequired or onFirmwareUpToDate, whether a given current version needs an
 * upgrade. Each public check method builds a query URL from device info bytes, a product ID plus
 * hardware version, or a firmware name, and passes it to checkFirmware. The first successfully
 * parsed download is cached in ML, and later checks answer from that cache without contacting the
 * server, whatever URL they pass. ML also holds the single download allowed in flight; both fields
 * are touched only while synchronized on ML.
 */
package com.ralrevio.connector.firmware;

import android.content.Context;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Convert;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.packets.dfu4.DFU4CP_RequestProductInfoPacket;
import com.ralrevio.connector.packets.firmware.response.FCPR_ReadDeviceInfoPacket;
import com.ralrevio.connector.util.net.AsyncDownload;
import com.ralrevio.connector.util.net.AsyncStringDownload;
import com.ralrevio.connector.util.net.UrlBuilder;
import com.ralrevio.crux.sensor.CruxWahooProductTypeDevice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * Checks if firmware updates are available by connecting to the firmware service.
 */
public abstract class FirmwareChecker2 {
    
    public final static Logger L = new Logger("FirmwareChecker2");
    
    /**
     * Lock and shared state in one object; it is per instance, so each checker has its own cache
     * and its own in-flight download.
     */
    public final MustLock ML = new MustLock();
    
    public final Context mContext;

    public final ProductType mProductType;
    
    public FirmwareChecker2(Context context, ProductType productType) {
        mContext = context;
        mProductType = productType;
    }

    /**
     * Start a background to compare the passed device info to our records.
     * WARNING: this operation can fail and onFirmwareUpdateRequired or onFirmwareUpToDate may not be called.
     * @param legacyDeviceInfo
     * @return true if the operation started ok (subsequently onFirmwareUpdateRequired or onFirmwareUpToDate may be called)
     */
    public boolean checkFirmwareUsingDeviceInfo(FCPR_ReadDeviceInfoPacket legacyDeviceInfo, String versionNameOrCode) {
        L.i("checkFirmwareUsingDeviceInfo", legacyDeviceInfo, versionNameOrCode);

        // Device info is the hex of eight fields joined in a fixed order: product ID byte 1 before
        // byte 0, then vendor ID, hardware version, model number bytes 0 and 1, and capability
        // bytes 0 and 1.
        String productId1Hex = Convert.byteToHexString(legacyDeviceInfo.getProductId(1));

        String productId0Hex = Convert.byteToHexString(legacyDeviceInfo.getProductId(0));
        String vendorIdHex = Convert.byteToHexString(legacyDeviceInfo.getVendorId());
        String hardwareVersionHex = Convert.byteToHexString(legacyDeviceInfo.getHardwareVersion());
        String modelNumber0Hex = Convert.byteToHexString(legacyDeviceInfo.getModelNumber(0));
        String modelNumber1Hex = Convert.byteToHexString(legacyDeviceInfo.getModelNumber(1));
        String capabilities0Hex = Convert.byteToHexString(legacyDeviceInfo.getDeviceCapabilities(0));
        String capabilities1Hex = Convert.byteToHexString(legacyDeviceInfo.getDeviceCapabilities(1));
        
        String deviceInfo = productId1Hex + productId0Hex + vendorIdHex + hardwareVersionHex + modelNumber0Hex + modelNumber1Hex + capabilities0Hex + capabilities1Hex;
        
        String url = createUrlBuilder().addQuery("legacy", "0").addQuery("device_info", deviceInfo).buildUrl();
        
        return checkFirmware(url, versionNameOrCode);
    }
    
    public boolean forceCheckFirmwareUsingDeviceInfo(DFU4CP_RequestProductInfoPacket dfuInfo) {
        // A fixed placeholder is compared with the server list, so any recommended version that
        // does not match "0.0.0" is reported as an update.
        String versionNameOrCode = "0.0.0";
        int hardwareVersion = dfuInfo.getHardwareVersion();

        int productId = dfuInfo.getProductId();

        L.i("checkFirmwareUsingDeviceInfo", mProductType, "versionNameOrCode=" + versionNameOrCode, "hardwareVersion=" + hardwareVersion);

        // -1 from the packet means no product ID; nothing is started and false is returned.
        if (productId == -1) {
            L.w("checkFirmwareUsingDeviceInfo no product ID match for", mProductType);
            return false;
        }
        
        // Builds 16 hex digits: four of product ID, two zeros, two of hardware version, then eight
        // zeros. Product ID 0x1A with hardware version 3 gives 001A000300000000.
        String deviceInfo = String.format(Locale.US, "%04X%02X%02X%04X%04X", productId, 0, hardwareVersion, 0, 0);
        
        String url = createUrlBuilder().addQuery("legacy", "0").addQuery("device_info", deviceInfo).buildUrl();
        
        return checkFirmware(url, versionNameOrCode);
    }
    
    public boolean checkFirmwareUsingDeviceInfo(String versionNameOrCode, int hardwareVersion) {

        L.i("checkFirmwareUsingDeviceInfo", mProductType, "versionNameOrCode=" + versionNameOrCode, "hardwareVersion=" + hardwareVersion);

        // Here the product ID comes from the product type rather than the device; null means the
        // type has no mapping, so nothing is started.
        Integer productId = CruxWahooProductTypeDevice.fromProductType(mProductType);
        
        if (productId == null) {
            L.w("checkFirmwareUsingDeviceInfo no product ID match for", mProductType);
            return false;
        }
        
        String deviceInfo = String.format(Locale.US, "%04X%02X%02X%04X%04X", productId, 0, hardwareVersion, 0, 0);
        
        String url = createUrlBuilder().addQuery("legacy", "0").addQuery("device_info", deviceInfo).buildUrl();
        
        return checkFirmware(url, versionNameOrCode);
    }
    
    /**
     * Start a background to compare the passed productType/ver5sion to our records.
     * @param versionNameOrCode
     * @return true if the operation started ok (subsequently onFirmwareUpdateRequired or onFirmwareUpToDate may be called)
     */
    public boolean checkFirmwareUsingProductType(String versionNameOrCode) {
        L.i("checkFirmwareProductType", versionNameOrCode);

        String firmwareName = getFirmwareNameFromProductType(mProductType);

        if (firmwareName != null) {
            // legacy=1 selects lookup by firmware name instead of device_info; a type with no name
            // returns false without any request.
            String url = createUrlBuilder().addQuery("legacy", "1").addQuery("device_name", firmwareName).buildUrl();
            return checkFirmware(url, versionNameOrCode);
        } else {
            L.e("checkFirmwareProductType failed to find firmware name for productType", mProductType);
            return false;
        }
    }
    
    /**
     * List of available versions. NB retrieved using asynch network call hence may be empty.
     * @return
     */
    public Collection<FirmwareVersion> getAvailableVersions() {
        // Returns a copy made under the lock, so callers can iterate it while a download replaces
        // the cache; before any successful download the result is an empty list.
        synchronized (ML) {
            if (ML.availableVersions == null) {
                return new ArrayList<FirmwareVersion>();
            } else {
                return new ArrayList<FirmwareVersion>(ML.availableVersions); 
            }
        }
    }
    
    /**
     * The recommended firmware version. This may not be the current version.
     * @return
     */
    public FirmwareVersion getRecommendedVersion() {
        // FIXME for now we recommend the current version but this may need to get more sophisticated
        Collection<FirmwareVersion> availableVersions = getAvailableVersions();
        // The list keeps the sorted order from FirmwareVersion.fromJson. The two RFLKT types take
        // a pinned version name regardless of the current flag; every other type takes the first
        // entry flagged current. null comes back when no entry qualifies, including before any
        // download.
        for (FirmwareVersion availableVersion : availableVersions) {
            if (mProductType == ProductType.WAHOO_RFLKT) {
                if (availableVersion.getVersion().equals("1.2.18")) {
                    return availableVersion;
                }
            } else if (mProductType == ProductType.WAHOO_RFLKT_PLUS) {
                if (availableVersion.getVersion().equals("1.2.20")) {
                    return availableVersion;
                }
            } else {
                if (availableVersion.isCurrentVersion()) {
                    return availableVersion;
                }
            }
        }
        
        return null;
    }
    
    /**
     * Compare the passed info to see if an upgrade is required.
     * @param currentVersionNameOrCode 
     * @return null if no upgrade is required otherwise recommended version
     */
    public String isFirmwareUpgradeRequired(String currentVersionNameOrCode) {
        Collection<FirmwareVersion> availableVersions = getAvailableVersions();
        // A device running any version the server marks beta is never told to upgrade, even when a
        // different current version exists.
        for (FirmwareVersion availableVersion : availableVersions) {
            if (availableVersion.isBetaVersion()) {
                if (availableVersion.matches(currentVersionNameOrCode)) {
                    L.v("isFirmwareUpgradeRequired current version is BETA, no need to upgrade", currentVersionNameOrCode);
                    return null;
                }
            }
        }

        // version assesment needs to follow version status recommendations
        FirmwareVersion recommendedVersion = getRecommendedVersion(); 

        // Example: an RFLKT on 1.2.15 with 1.2.18 in the list gets "1.2.18"; on 1.2.18 it gets
        // null. With no recommended version the answer is also null, so the device counts as up to
        // date.
        if (recommendedVersion != null) {
            if (recommendedVersion.matches(currentVersionNameOrCode)) {
                return null;
        } else {
                return recommendedVersion.getVersion();
            }
        }
        
        return null;
    }

    /**
     * Called when firmware update is required
     * @param currentVer
     * @param requiredVer
     */
    public abstract void onFirmwareUpdateRequired(String currentVer, String requiredVer);
    
    /**
     * Called when firmware is up to date
     */
    public void onFirmwareUpToDate() { }

    /**
     * Returns true only when an answer was given at once from the cache or a download actually
     * started; false means no callback will follow.
     */
    public final boolean checkFirmware(String url, final String versionNameOrCode) {
        L.i("checkFirmware", url, versionNameOrCode);
        if (versionNameOrCode.isEmpty()) {
            L.e("checkFirmware invalid arg versionNameOrCode '", versionNameOrCode, "'");
            return false;
        }

        final Collection<FirmwareVersion> availableVersions;
        // Takes one snapshot of the cache under the lock so the decision below does not hold the
        // lock during callbacks.
        synchronized (ML) { availableVersions = ML.availableVersions; }
        
        // With versions cached, the callback runs on the caller's thread before true is returned,
        // and url goes unused.
        if (availableVersions != null) {
            L.w("checkFirmware versions have already been downloaded");
            String requiredVer = isFirmwareUpgradeRequired(versionNameOrCode);
            if (requiredVer != null) {
                onFirmwareUpdateRequired(versionNameOrCode, requiredVer);
            } else {
                onFirmwareUpToDate();
            }
            return true;
        } else {
            // The download is built before the in-flight slot is checked; if the slot is taken it
            // is simply never begun.
            final AsyncStringDownload versionsDownload = new AsyncStringDownload(url, mContext, new AsyncStringDownload.Observer() {
                @Override
                public void onDownloadComplete(AsyncStringDownload download, String body) {
                    L.i("checkFirmware onDownloadComplete", body);
                    
                    List<FirmwareVersion> availableVersions = FirmwareVersion.fromJson(body);
                    
                    // Stores a copy of the parsed list before deciding; on a parse failure nothing
                    // is cached, no callback runs, and the next check downloads again.
                    if (availableVersions != null) {
                        synchronized (ML) { ML.availableVersions = new ArrayList<FirmwareVersion>(availableVersions); }
                        
                        String requiredVer = isFirmwareUpgradeRequired(versionNameOrCode);
                        if (requiredVer != null) {
                            onFirmwareUpdateRequired(versionNameOrCode, requiredVer);
                    } else {
                        onFirmwareUpToDate();
                    }
                    } else {
                        // failed to parse JSON
                        L.e("checkFirmware onDownloadComplete failed to parse JSON '", body, "'");
                    }
                    
                    // Clearing the slot last lets a new check start a download; a check that
                    // arrives after the cache write is answered from the cache anyway.
                    synchronized (ML) { ML.versionDownLoad = null; }
                }
                
                @Override
                public void onDownloadFailed(AsyncStringDownload download, AsyncDownload.AsyncDownloadError error) {
                    L.e("checkFirmware onDownloadFailed", error);
                    // On failure only the slot is cleared: neither callback is called and the
                    // cache stays empty, so the next check retries.
                    synchronized (ML) { ML.versionDownLoad = null; }
                }
                
                @Override
                public void onDownloadProgressChanged(AsyncStringDownload download, int percent) {
                    L.d("checkFirmware onDownloadProgressChanged", percent);
                }
            });
            
            boolean bStarted = false;
            
            // Claiming the slot under the lock means only one download runs at a time; a
            // concurrent caller finds it taken and gets false.
            synchronized (ML) {
                if (ML.versionDownLoad == null) {
                    ML.versionDownLoad = versionsDownload;
                    bStarted = true;
                }
            }
            
            if (bStarted) {
                L.i("checkFirmware starting download of versions", url);
                AsyncDownload.AsyncDownloadError error = versionsDownload.begin();
                if (error.success()) {
                    L.i("checkFirmware download started OK");
                    return true;
                } else {
                    L.i("checkFirmware download start FAILED");
                    // A download that failed to start gives up the slot so later checks can try
                    // again.
                    synchronized (ML) { ML.versionDownLoad = null; }
                    return false;
                }
            } else {
                L.e("checkFirmware download already in progress");
                return false;
            }
        }
    }

    public static String getFirmwareNameFromProductType(ProductType productType) {
        // Maps only the product types that have a firmware name on the server; any other type logs
        // an error and yields null.
        switch (productType) {
            case MAGELLAN_ECHO:
                return "Echo";
            case MAGELLAN_BOISE:
                return "Boise";
            case STAGES_POWER:
                return "stages";
            case WAHOO_KICKR:
                return "KICKR";
            case WAHOO_RFLKT:
                return "RFLKT";
            case WAHOO_RPM:
                return "CadencePod";
            case WAHOO_RFLKT_PLUS:
                return "RFLKTPlus";
            default:
                L.e("getFirmwareNameFromDeviceName Unexpected device", productType);
                return null;
        }
    }
    
    /**
     * The firmware server, from the system property "ralrevio.firmware.host" when it is set, so a
     * run can point it at a server of its own.
     */
    public static String getFirmwareHost() {
        return System.getProperty("ralrevio.firmware.host", "https://update.vendor.example");
    }

    public static UrlBuilder createUrlBuilder() {
        return new UrlBuilder().setUrl(getFirmwareHost() + "/firmware.php");
    }
    
    /**
     * Groups the fields that may be touched only while holding the instance's ML lock; the private
     * constructor limits creation to the enclosing class.
     */
    public static class MustLock {
        public AsyncStringDownload versionDownLoad;
        public Collection<FirmwareVersion> availableVersions;

        private MustLock() {}
    }
}

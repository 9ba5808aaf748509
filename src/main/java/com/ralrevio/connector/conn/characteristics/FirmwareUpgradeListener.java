package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.connector.capabilities.FirmwareUpgrade;

/**
 * Listener of a firmware upgrade: download and flash progress in percent, and failure.
 */
public interface FirmwareUpgradeListener {

    void onFirmwareDownloadProgressChanged(int progress, boolean finished);

    void onFirmwareFlashProgressChanged(int progress, boolean finished);

    void onFirmwareUpgradeFailed(FirmwareUpgrade.FirmwareUpgradeResult reason);

}

package com.ralrevio.connector.conn.characteristics.bolt;

import com.ralrevio.connector.capabilities.bolt.BoltFileTransfer;
import com.ralrevio.connector.capabilities.bolt.BoltFolderTransfer;

/**
 * Listener of BFileHelper's transfers. folderTransfer is null for a single file transfer.
 */
public interface BoltFileListener {

    /**
     * @param fileTransferResult a BoltFile.BoltFileTransferResult code
     */
    void onBoltFileTransferResult(String clientId, BoltFolderTransfer folderTransfer, BoltFileTransfer fileTransfer,
            int fileTransferResult);

    void onBoltFileTransferProgress(String clientId, BoltFolderTransfer folderTransfer, BoltFileTransfer fileTransfer,
            int percentTransferred);

}

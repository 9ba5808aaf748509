package com.ralrevio.connector.conn.characteristics.bolt;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.connector.capabilities.bolt.BoltCfg;
import com.ralrevio.crux.plan.CruxPlanId;
import com.ralrevio.crux.plan.CruxPlanManager;
import com.ralrevio.crux.product_specific.bolt.CruxBoltPrefs;

/**
 * Listener of BCfgHelper, called on the helper's callback thread. Result codes are
 * StdBlobResultCode values unless named otherwise.
 */
public interface BCfgHelperListener {

    void onBoltCfg(BoltCfg.BBoltCfg cfgType, Object value);

    void onSensorCfg(int sensorId, BoltCfg.BSensorCfg cfgType, Object value);

    void onCompCfg(BoltCfg.BCompCfg cfgType, Object value, TimeInstant updateTime);

    void onDisplayCfg(int requestId, byte[] data);

    void onDisplayCfgReset(int blobResultCode);

    void onCruxBoltPrefs(int requestId, CruxBoltPrefs cruxBoltPrefs);

    void onCruxBoltPrefsRsp(int requestId, int blobResultCode);

    void onSetDisplayCfgRsp(int requestId, int blobResultCode);

    void onMapPackVersion(int mapPackVersion);

    /**
     * @param mapTilePackSyncState a BoltCfg.BMapTilePackSyncState code
     */
    void onMapSyncStateChanged(int mapTilePackSyncState);

    void onUpgradeActionRsp(int upgradeAction, boolean success);

    /**
     * previousStatus is null for the first status of a tile pack.
     */
    void onMapTilePackStatusRsp(BoltCfg.BMapTilePackStatus previousStatus, BoltCfg.BMapTilePackStatus status);

    /**
     * @param partitionType a BoltCfg.BPartitionType code
     */
    void onPartitionInfoRsp(int partitionType, long freeSpaceBytes, long totalSpaceBytes);

    void onRouteInfo(int requestId, byte[] data);

    /**
     * @param resultType a CruxRouteResultType code
     */
    void onSetRouteInfoRsp(int requestId, int resultType);

    /**
     * planId is null when no plan is set.
     */
    void onPlanId(int requestId, CruxPlanId planId);

    void onSetPlanIdRsp(int requestId, CruxPlanManager.CruxPlanManagerSelectPlanResult result);

}

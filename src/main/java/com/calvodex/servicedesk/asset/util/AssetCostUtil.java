package com.calvodex.servicedesk.asset.util;

/**
 * Asset cost arithmetic.
 */
public class AssetCostUtil {

    private static AssetCostUtil assetCostUtil = null;

    public static synchronized AssetCostUtil getInstance() {
        if (assetCostUtil == null) {
            assetCostUtil = new AssetCostUtil();
        }
        return assetCostUtil;
    }

    /** The total cost of an asset: purchase, operational, disposal and component costs (absent ones count 0). */
    public Double getTotalCost(Double purchaseCost, Double operationalCost, Double disposalCost, Double componentCost) {
        double total = 0d;
        for (Double cost : new Double[] {purchaseCost, operationalCost, disposalCost, componentCost}) {
            total += cost == null ? 0d : cost;
        }
        return total;
    }
}

package com.calvodex.sdpod.v3api.bean;

/**
 * The bean of an asset's CI (assetci): an asset bean whose input may change the product.
 */
public class AssetCIBean extends AssetBean {

    /** True when the caller gave a product (the CI type follows it). */
    public boolean getProductChange() {
        return isUserGivenField("product") && has("ci_type");
    }
}

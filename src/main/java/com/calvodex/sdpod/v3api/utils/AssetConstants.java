package com.calvodex.sdpod.v3api.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Names shared by the asset entities of the v3 API.
 */
public class AssetConstants {

    /** The entities whose records are assets (their ids are resource ids, or CI ids for the CI views). */
    public static final List<String> ASSET_ENTITY_LIST = Arrays.asList("asset", "workstation", "virtual_host", "virtual_machine", "assetci", "workstationci");

    /** The fields of an asset that lead to sub-entities (offered as filter groups). */
    public static final List<String> ASSET_SUBENTITY_LIST = Arrays.asList("ci", "network_adapters", "costs", "contracts");

    /** The asset fields a user-defined reference field may show. */
    public static final ArrayList<String> ASSET_UDF_REQUIRED_FIELDS = new ArrayList<String>(Arrays.asList("id", "name", "product", "product_type", "state", "site"));

    /** Fields never offered in the advanced filter. */
    public static final List<String> EXCLUDE_FIELD_LIST = Arrays.asList("state_history_comments", "dataFrom", "is_loaned", "depreciation", "purchase_order");
}

// Stand-in for the maker's SCTX SDK settings: it keeps the product id it is given.
package com.amap.sctx;

public final class SCTXConfig {
    public static String productId;

    public static void setProductId(String id) {
        productId = id;
    }
}

package com.torvizo.wkhelper.common;

/**
 * Brand tests on build properties.
 */
public final class BrandMatcher {

    /**
     * True when the lowercased product + model carries the Baidu marker.
     */
    public static boolean isBaiduDevice(String productModel) {
        return productModel.contains("baidu");
    }
}

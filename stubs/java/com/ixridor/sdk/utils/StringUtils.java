// Stand-in for the ad SDK (com.ixridor.sdk, not available here): string helpers.
package com.ixridor.sdk.utils;

public class StringUtils {
    /** True for null or "" (whitespace is not empty). */
    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }
}

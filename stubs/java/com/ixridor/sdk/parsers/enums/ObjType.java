// Stand-in for the ad SDK (com.ixridor.sdk, not available here): whether a bound field holds one value or a list.
package com.ixridor.sdk.parsers.enums;

public enum ObjType {
    SINGLE, ARRAY
}

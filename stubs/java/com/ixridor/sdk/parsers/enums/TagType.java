// Stand-in for the ad SDK (com.ixridor.sdk, not available here): where a bound value comes from in the XML.
package com.ixridor.sdk.parsers.enums;

public enum TagType {
    TAG, TEXT, ATTRIBUTE
}

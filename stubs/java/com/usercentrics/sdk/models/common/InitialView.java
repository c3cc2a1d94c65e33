// Stand-in for the Usercentrics consent SDK (com.usercentrics.sdk, not available here): which consent layer is due first.
package com.usercentrics.sdk.models.common;

public enum InitialView {
    FIRST_LAYER, NONE
}

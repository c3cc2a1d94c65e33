// Stand-in for the Usercentrics consent SDK (com.usercentrics.sdk, not available here): the error initialize reports.
package com.usercentrics.sdk;

public class UCError extends Exception {
    public UCError(String message) {
        super(message);
    }
}

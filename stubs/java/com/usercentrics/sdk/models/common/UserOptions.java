// Stand-in for the Usercentrics consent SDK (com.usercentrics.sdk, not available here): the SDK options (order of the arguments as the app passes them).
package com.usercentrics.sdk.models.common;

public class UserOptions {
    public UserOptions(String controllerId, String defaultLanguage, String version, Boolean debugMode,
                       Long timeoutMillis, Boolean predefinedUI, Boolean noCache) {
    }
}

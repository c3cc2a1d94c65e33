// Stand-in for the Usercentrics consent SDK (com.usercentrics.sdk, not available here): the arguments of the consent screen.
package com.usercentrics.sdk;

import com.usercentrics.sdk.models.common.UserOptions;

public class UsercentricsActivityArguments {
    public UsercentricsActivityArguments(String settingsId, UserOptions options, Object predefinedUISettings) {
    }
}

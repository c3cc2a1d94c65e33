// Stand-in for the Usercentrics consent SDK (com.usercentrics.sdk, not available here): with no consent server reachable, initialize fails as the real SDK does offline.
package com.usercentrics.sdk;

import android.content.Context;

import com.usercentrics.sdk.models.common.InitialUIValues;
import com.usercentrics.sdk.models.common.UserOptions;
import com.usercentrics.sdk.models.settings.UCService;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class Usercentrics {
    public Usercentrics(String settingsId, UserOptions options, Context context) {
    }

    public void initialize(Function1<InitialUIValues, Unit> onSuccess, Function1<UCError, Unit> onFailure) {
        onFailure.invoke(new UCError("No connection to the consent server"));
    }

    /** Null: no services are known without the server. */
    public List<UCService> getServices() {
        return null;
    }

    /** Null: no TCF string without the server. */
    public String getTCString() {
        return null;
    }
}

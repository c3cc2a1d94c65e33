// Stand-in for the Usercentrics consent SDK (com.usercentrics.sdk, not available here): the consent screen. Without the server it has nothing to show and closes at once, cancelled.
package com.usercentrics.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.usercentrics.sdk.models.common.UserOptions;

import java.util.List;

public class UsercentricsActivity extends Activity {
    public static final int REQUEST_CODE = 6539;
    /** Result extra: an ArrayList of UCServiceConsentStatus. */
    public static final String EXTRA_RESULT = "consents";
    public static final Companion Companion = new Companion();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }

    public static final class Companion {
        private Companion() {
        }

        /** Starts the screen for a result with request code 6539 from the given activity. */
        public void start(Context context, String settingsId, UserOptions options, Object predefinedUISettings,
                          Object font, Object logo, Boolean force) {
            ((Activity) context).startActivityForResult(new Intent(context, UsercentricsActivity.class), REQUEST_CODE);
        }

        @SuppressWarnings("unchecked")
        public List<UCServiceConsentStatus> getResult(Intent data) {
            return data != null ? (List<UCServiceConsentStatus>) data.getSerializableExtra(EXTRA_RESULT) : null;
        }
    }
}

/*
 * Wraps the Usercentrics consent SDK and keeps a per-service consent set that the app reads
 * through the is…Enabled checks. The constructor builds the SDK instance and loads the stored
 * consent set from the settings manager. initialize() must run, directly or through
 * startUsercentricsActivity, before those checks see live data. After SDK init, whether it
 * succeeds or fails, and after a consent activity result, the same steps run: rebuild mConsents
 * from the SDK's data, hand the TCF string to the Adform SDK, and write the consents back to
 * settings. When consent management is disabled in the fair configuration, the five service checks
 * all return true.
 */
package com.misalia.messefrankfurt.utils;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;

import com.ixridor.sdk.AdformSDK;
import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.SettingsManager;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.model.ICallback;
import com.usercentrics.sdk.UCServiceConsentStatus;
import com.usercentrics.sdk.Usercentrics;
import com.usercentrics.sdk.UsercentricsActivity;
import com.usercentrics.sdk.UsercentricsActivityArguments;
import com.usercentrics.sdk.models.common.InitialView;
import com.usercentrics.sdk.models.common.UserOptions;
import com.usercentrics.sdk.models.settings.UCService;

import java.util.List;
import java.util.Set;

public class UserCentricsUtils {

    private static final String TAG = UsercentricsActivity.class.getSimpleName();

    /**
     * Service ids compared with UCService and consent-result ids; these are the strings stored in
     * mConsents.
     */
    private static final String SERVICE_ID_USERCENTRICS = "H1Vl5NidjWX";
    private static final String SERVICE_ID_ADFORM = "H1dDqVjOjWX";
    private static final String SERVICE_ID_CRASHLYTICS = "8K4QDDTlf";
    private static final String SERVICE_ID_WEBTREKK = "rJOZc4jOiWQ";
    private static final String SERVICE_ID_ONE_SIGNAL = "_SUFlQuxf";

    // Request code of the Usercentrics consent activity result
    private static final int REQUEST_CODE_CONSENT = 6539;

    private final SettingsManager mSettings;
    private final FairConfiguration fairConfig;
    private final boolean         mEnabled;
    /**
     * Set to true only in the SDK's success callback and never reset, so a failed init leaves the
     * gated checks false.
     */
    private boolean               mInitialized;
    private boolean               mFirstLayer;
    private String                mSettingsId;
    private UserOptions           mUserOptions;
    private Usercentrics          mUsercentrics;
    /**
     * Set loaded from settings and changed in place by clearConsent/setConsent, then persisted by
     * storeConsents; each access checks it for null.
     */
    private final Set<String>     mConsents;
    /**
     * Last TCF string read from the SDK; once initialized, a non-empty value alone makes
     * isAdformEnabled true.
     */
    private String                mTcString;
    private String                mError;

    public UserCentricsUtils(MesseFrankfurtApp theApp, FairConfiguration fairConfigArg) {
        fairConfig = fairConfigArg;
        mSettingsId = theApp.getString(R.string.usercentrics_settings_id);
        mEnabled = fairConfigArg.isUsercentricsEnabled();
        mUserOptions = new UserOptions(
                null,
                null,
                null,
                true,
                null,
                true,
                null
        );
        mUsercentrics = new Usercentrics(mSettingsId, mUserOptions, theApp.getApplicationContext());
        mSettings = theApp.getSettingsManager();
        mConsents = mSettings.getUsercentricsConsents();
    }

    /**
     * onSuccess runs on all three outcomes (disabled, SDK success, SDK error), so it acts as a
     * completion callback; callers read isInitialized() to tell them apart.
     */
    public void initialize(Runnable onSuccess) {
        if (!mEnabled) {
            mError = "Usercentrics not enabled in CMS";
            onSuccess.run();
            return;
        }
        mUsercentrics.initialize(
                initialUIValues -> {
                    mError = null;
                    mInitialized = true;
                    // Records whether the SDK chose the first layer as its initial view;
                    // isFirstLayer exposes it.
                    mFirstLayer = initialUIValues.getInitialLayer() == InitialView.FIRST_LAYER;
                    updateServices();
                    onSuccess.run();
                    return null;
                },
                ucError -> {
                    mError = ucError.getMessage();
                    // Services are still read on error, so consents can be refreshed and stored
                    // even though mInitialized stays false.
                    updateServices();
                    onSuccess.run();
                    return null;
                }
        );
    }

    private void updateServices() {
        List<UCService> services = mUsercentrics.getServices();
        // A null list changes nothing; an empty list keeps the old consents but still re-reads the
        // TCF string and stores them.
        if (services != null) {
            readServiceConsent(services);
            readTcfData();
            storeConsents();
        }
    }

    private void readTcfData() {
        mTcString = mUsercentrics.getTCString();
        // An empty TC string leaves the Adform GDPR settings untouched; otherwise the string's
        // bytes go to Adform as unwrapped Base64.
        if (!TextUtils.isEmpty(mTcString)) {
            AdformSDK.setGdpr(true);
            final String media = Base64.encodeToString(mTcString.getBytes(), Base64.NO_WRAP);
            AdformSDK.setGdprConsent(media);
        }
    }

    public void startUsercentricsActivity(AppCompatActivity activityContext,
                                          ICallback<Boolean> completionHandler) {
        if (mUsercentrics != null && mSettingsId != null) {
            // Already initialized: launch at once and report true without re-initializing.
            if (mInitialized) {
                startActivity(activityContext);
                completionHandler.result(true);
                return;
            }
            // Initializes first; the callback launches and reports true only on SDK success. When
            // disabled, mInitialized stays false, so it reports false and shows nothing.
            initialize(() -> {
                if (mInitialized) {
                    startActivity(activityContext);
                }
                completionHandler.result(mInitialized);
            });
            return;
        }
        completionHandler.result(false);
    }

    /**
     * Launcher-based variant: it does not check mInitialized, and it passes null for the last
     * argument.
     */
    public void startActivity(ActivityResultLauncher<UsercentricsActivityArguments> launcher) {
        if (launcher != null) {
            UsercentricsActivityArguments usercentricsActivityArguments =
                    new UsercentricsActivityArguments(
                            mSettingsId,
                            mUserOptions,
                            null
                    );
            launcher.launch(usercentricsActivityArguments);
        }
    }


    private void startActivity(AppCompatActivity activityContext) {
        final String settingsId = mSettingsId;
        final Boolean force = false;
        UsercentricsActivity.Companion.start(
                activityContext,
                settingsId,
                mUserOptions,
                null,
                null,
                null,
                force
        );
    }

    public boolean isFirstLayer() {
        return mEnabled && mInitialized && mFirstLayer;
    }

    public boolean isAdformEnabled() {
        // Unlike the other checks, the stored Adform consent counts even before initialize
        // completes, because isConsent is not gated on mInitialized.
        return !mEnabled || (mInitialized && !TextUtils.isEmpty(mTcString)) || isConsent(SERVICE_ID_ADFORM);
    }

    public boolean isUsercentricsEnabled() {
        return !mEnabled || (mInitialized && isConsent(SERVICE_ID_USERCENTRICS));
    }

    public boolean isOneSignalEnabled() {
        return !mEnabled || (mInitialized && isConsent(SERVICE_ID_ONE_SIGNAL));
    }

    public boolean isWebtrekkEnabled() {
        return !mEnabled || (mInitialized && isConsent(SERVICE_ID_WEBTREKK));
    }

    public boolean isCrashlyticsEnabled() {
        return !mEnabled || (mInitialized && isConsent(SERVICE_ID_CRASHLYTICS));
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public boolean isInitialized() {
        return mInitialized;
    }


    /**
     * Only handles the consent request code with RESULT_OK; any other result is ignored and stored
     * consents stay as they are.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_CONSENT) {
            if (resultCode == Activity.RESULT_OK) {
                List<UCServiceConsentStatus> results =
                        UsercentricsActivity.Companion.getResult(data);
                if (results != null) {
                    readResultConsent(results);
                    readTcfData();
                    storeConsents();
                }
            }
        }
    }

    private boolean isConsent(String serviceId) {
        return mConsents != null && mConsents.contains(serviceId);
    }
    private void setConsent(String serviceId, boolean consentStatus) {
        if (mConsents != null) {
            if (consentStatus) {
                mConsents.add(serviceId);
            }
            else {
                mConsents.remove(serviceId);
            }
        }
    }

    private void clearConsent() {
        if (mConsents != null) {
            mConsents.clear();
        }
    }

    private void storeConsents() {
        if (mSettings != null) {
            if (mConsents != null) {
                mSettings.setUsercentricsConsents(mConsents);
            }
        }
    }

    /**
     * An empty result list keeps the existing consents instead of clearing them; otherwise the set
     * is rebuilt from scratch, so ids missing from the results lose consent.
     */
    private void readResultConsent(List<? extends UCServiceConsentStatus> results) {
        if (results != null && results.size() > 0) {
            clearConsent();
            for (UCServiceConsentStatus result : results) {
                setConsent(result.getId(), result.getConsentStatus());
            }
        }
    }

    /**
     * Same rebuild as readResultConsent, taking each id's status from the service's consent
     * object.
     */
    private void readServiceConsent(List<UCService> services) {
        if (services != null && services.size() > 0) {
            clearConsent();
            for (UCService service : services) {
                setConsent(service.getId(), service.getConsent().getStatus());
            }
        }
    }
}

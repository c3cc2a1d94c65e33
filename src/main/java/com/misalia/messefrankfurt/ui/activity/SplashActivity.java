/*
 * Runs the start-up screen: it either reuses the fair configuration already held by the app or
 * syncs the configurations and picks one. A single matching configuration is used at once, and
 * several are offered in a list. The chosen configuration is stored on the app and its data
 * imported; on success the data model is cleared, consent handling is initialised and MainActivity
 * is started. Callbacks from sync and import change the UI only through runOnUiThread, so they are
 * safe from any thread. Every failure goes through onError to handleError, which either offers a
 * fair upgrade by re-running updateData with an upgrade flag or shows an alert and closes the
 * screen.
 */
package com.misalia.messefrankfurt.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.DataSyncManager;
import com.misalia.messefrankfurt.manager.RateManager;
import com.misalia.messefrankfurt.manager.SettingsManager;
import com.misalia.messefrankfurt.model.Error;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.net.ConfigResponse;
import com.misalia.messefrankfurt.utils.UserCentricsUtils;

import java.util.List;

public class SplashActivity extends AbstractBaseActivity {

    private static final String TAG = AbstractBaseActivity.class.getName();
    /**
     * Boolean intent extra; when true and a configuration already exists, the sync step is skipped
     * and that configuration is imported with checkUpdate 0.
     */
    public static final String KEY_KEEP_CONFIG = "KEY_KEEP_CONFIG";
    private static final String KEY_BEACON_ID = "beacon_id";
    private static final String KEY_BEACON_ENTER_REGION = "beacon_enter_region";

    private ProgressBar mProgressBar;
    private TextView mProgressText;
    private LinearLayout mListLayout;
    private ListView mListView;
    /**
     * Assigned only after a successful import, so it is still null if a result arrives earlier;
     * onActivityResult checks for that.
     */
    private UserCentricsUtils mUserCentricsUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        mProgressBar = findViewById(R.id.progressBar);
        mListLayout = findViewById(R.id.listLayout);
        mProgressText = findViewById(R.id.progressText);
        mListView = findViewById(R.id.listView);

        Intent intent = getIntent();
        boolean keepConfig = false;
        if (intent != null) {
            keepConfig = intent.getBooleanExtra(KEY_KEEP_CONFIG, false);
        }

        // Without an existing configuration, a keep-config request falls back to a full sync.
        if (keepConfig && getFairConfiguration() != null) {
            onConfigSelected(getFairConfiguration(), 0);
        } else {
            updateData(0);
        }

        // On each creation of this screen the start counter is set to 1 and the db counter to 0,
        // when settings are available.
        SettingsManager settingsManager = MesseFrankfurtApp.getSettingsManager(this);
        if (settingsManager != null) {
            RateManager.setStartCounter(1, settingsManager);
            RateManager.setDbCounter(0, settingsManager);
        }

        setStatusBarTextColor(Color.BLACK);
    }

    private void updateData(final int checkUpdate) {
        final DataSyncManager dataSyncManager = MesseFrankfurtApp.getDataSyncManager(this);
        // A fixed label is shown while configurations sync; importData later replaces it with the
        // loading text.
        setProgressText("4.10.2.1837");
        if (dataSyncManager != null) {
            dataSyncManager.syncData(new DataSyncManager.DataSyncCallback<ConfigResponse>() {
                @Override
                public void onError(Error error) {
                    SplashActivity.this.onError(error);
                }

                @Override
                public void onSuccess(ConfigResponse response) {
                    // Only configurations used for this app's fair id (from resources) are
                    // considered.
                    final List<FairConfiguration> fairConfigurations = response.getUsedConfigurations(getString(R.string.application_fair_id));

                    if (fairConfigurations.size() > 1) {
                        showConfigList(fairConfigurations, checkUpdate);
                    } else if (fairConfigurations.size() == 1) {
                        FairConfiguration configuration = fairConfigurations.get(0);
                        onConfigSelected(configuration, checkUpdate);
                    } else {
                        // Inside this callback the call resolves to the callback's own onError,
                        // which forwards to the activity; an empty list becomes a NO_CONFIG load
                        // error.
                        onError(new Error(Error.ACTION_LOAD, Error.NO_CONFIG, "Configuration", null));
                    }
                }

                @Override
                public void onProgress(float progress) {
                    showProgress(progress);
                }
            }, checkUpdate);
        }
    }

    private void showConfigList(final List<FairConfiguration> fairConfigurations, final int checkUpdate) {
        // The list item layout must be a TextView, since ArrayAdapter labels each row with the
        // configuration's toString().
        final ArrayAdapter<FairConfiguration> adapter = new ArrayAdapter<FairConfiguration>(this, R.layout.list_item_fair_select, fairConfigurations);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mListLayout.setVisibility(View.VISIBLE);
                mListView.setAdapter(adapter);
            }
        });

        // A tap hides the list and continues with the same checkUpdate value that the sync used.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mListLayout.setVisibility(View.GONE);
                onConfigSelected(adapter.getItem(position), checkUpdate);
            }
        });
    }

    /**
     * A null configuration gives a search error, and a deprecated one gives APP_IS_DEPRECATED,
     * which handleError answers with a Play Store link; any other configuration is stored on the
     * app before its data is imported.
     */
    private void onConfigSelected(FairConfiguration configuration, final int checkUpdate) {
        // Without a configuration, report an error
        if (configuration == null) {
            onError(new Error(Error.ACTION_SEARCH, null));
        } else if (configuration != null) {
            if (configuration.isDeprecated()) {
                onError(new Error(Error.ACTION_SEARCH, Error.APP_IS_DEPRECATED, "Configuration", null));
            } else {
                final MesseFrankfurtApp fairApp = getFairApp();
                if (fairApp != null) {
                    fairApp.setFairConfiguration(configuration);
                }
                importData(configuration, checkUpdate);
            }
        }
    }

    private void importData(FairConfiguration configuration, final int checkUpdate) {
        DataSyncManager dataSyncManager = MesseFrankfurtApp.getDataSyncManager(this);
        if (dataSyncManager != null) {
            setProgressText(getString(R.string.splash_loading));
            if (configuration != null) {
                // Text and progress bar take the configuration's highlight colour during the
                // import.
                setProgressColor(configuration.getHighlightColor());
            }
            //Start importing data
            dataSyncManager.importData(new DataSyncManager.IDataSyncCallback<FairConfiguration>() {
                @Override
                public void onError(Error error) {
                    SplashActivity.this.onError(error);
                }

                @Override
                public void onSuccess(FairConfiguration configuration) {
                    // the screens read the imported data afresh
                    MesseFrankfurtApp.getDataModelManager(SplashActivity.this).clear();
                    // The next screen opens only after consent handling finishes.
                    initializeUsercentrics();
                }

                @Override
                public void onProgress(float progress) {
                    showProgress(progress);
                }
            }, checkUpdate);
        }
    }

    /**
     * Crashlytics collection is switched on or off to match consent. If the first consent layer
     * must be shown, MainActivity starts here only when launching that screen fails; otherwise
     * onActivityResult starts it once the consent screen returns.
     */
    private void initializeUsercentrics() {
        mUserCentricsUtils = MesseFrankfurtApp.getTrackingManager(this).getUsercentrics();
        mUserCentricsUtils.initialize(() -> {
            boolean isTrackingEnabled = mUserCentricsUtils.isCrashlyticsEnabled();
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(isTrackingEnabled);

            if (mUserCentricsUtils.isInitialized() && mUserCentricsUtils.isFirstLayer()) {
                mUserCentricsUtils.startUsercentricsActivity(this, isSuccess -> {
                    if (!isSuccess) {
                        startMainActivity();
                    }
                });
            } else {
                startMainActivity();
            }
        });
    }

    private void setProgressText(final String text) {
        runOnUiThread(() -> {
            if (mProgressText != null) {
                mProgressText.setText(text);
            }
        });
    }

    /**
     * Sets the progress color dynamically
     *
     * @param progressColor The progressColor to set
     */
    private void setProgressColor(final int progressColor) {
        runOnUiThread(() -> {
            if (mProgressText != null) {
                mProgressText.setTextColor(progressColor);
            }

            if (mProgressBar != null) {
                Drawable progressDrawable = mProgressBar.getProgressDrawable();
                if (progressDrawable != null) {
                    progressDrawable.setColorFilter(progressColor, PorterDuff.Mode.SRC_IN);
                }
            }
        });
    }

    /**
     * handleError shows dialogs, so it is posted to the main thread.
     */
    private void onError(final Error error) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handleError(error);
            }
        });
    }

    private void handleError(Error error) {
        String message = Error.buildMessage(this, error);
        Log.d(TAG, message);

        int errorCode = Error.NO_ERROR;
        if (error != null) {
            errorCode = error.getCode();
        }

        // Error codes are bit flags, so a code may carry several; a null error counts as
        // Error.NO_ERROR. If the FAIR_UPGRADE bit is set, the sync re-runs with
        // FAIR_UPGRADE_ALLOWED when the positive button is pressed, otherwise with
        // FAIR_UPGRADE_IGNORE.
        if ((errorCode & Error.FAIR_UPGRADE) > 0) {
            showSimpleQueryDialog(R.string.app_name, R.string.fair_upgrade, R.string.update, ((dialog, which) -> {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    updateData(DataSyncManager.FAIR_UPGRADE_ALLOWED);
                } else {
                    updateData(DataSyncManager.FAIR_UPGRADE_IGNORE);
                }
            }));
        } else {
            // errorCode is reassigned above, so the lambda needs this final copy.
            final int finalErrorCode = errorCode;
            String errorText = Error.getErrorText(this, errorCode);
            showSimpleAlertDialog(getString(R.string.title_error), errorText, android.R.string.ok, (dialog, which) -> {
                if ((finalErrorCode & Error.APP_IS_DEPRECATED) > 0) {
                    RateManager.showAppInPlayStore(SplashActivity.this, getPackageName());
                }
                // Any other error ends the splash screen after OK, whether or not the store was
                // opened.
                finish();
            });
        }
    }

    private void showProgress(float progress) {
        // Progress arrives as a fraction and is truncated to a percentage: 0.425 gives 42, 0.999
        // gives 99.
        int progressStatus = (int) (100.0f * progress);
        if (mProgressBar != null) {
            mProgressBar.setProgress(progressStatus);
        }
    }

    private void startMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        // These flags start MainActivity in a new task, or reuse it if it is already at the top of
        // the back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        Intent restartIntent = getIntent();
        // A deep-link target is forwarded only if both "fragment" and "id" extras are present.
        if (restartIntent != null && restartIntent.hasExtra("fragment") && restartIntent.hasExtra("id")) {
            intent.putExtra("fragment", restartIntent.getStringExtra("fragment"));
            intent.putExtra("id", restartIntent.getStringExtra("id"));
        }
        startActivity(intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mUserCentricsUtils != null) {
            mUserCentricsUtils.onActivityResult(requestCode, resultCode, data);
        }

        // Runs for every result, whatever the request code, so any return to this screen moves on
        // to MainActivity.
        startMainActivity();
    }
}

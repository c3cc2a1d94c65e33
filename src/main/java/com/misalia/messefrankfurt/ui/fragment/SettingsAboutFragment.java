/*
 * Builds the about screen. It fills in the fair period and the last import date from the
 * exhibition data, shows a fixed build version, build date and database version, and wires two
 * actions and a hidden one to a single click handler. onClick picks the action by comparing the
 * clicked view with the stored fields, so onCreateView and initHiddenElements must have set those
 * fields before any click arrives. Clearing the cache and resetting the app both go through
 * deleteCache. The reset also wipes the app's file folders, resets the application and its
 * managers, and relaunches the splash screen.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.DataModelManager;
import com.misalia.messefrankfurt.model.Exhibition;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.activity.SplashActivity;
import com.misalia.messefrankfurt.utils.FileUtils;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SettingsAboutFragment extends AbstractBaseFragment implements View.OnClickListener {

    /**
     * Click threshold for the hidden animation; handleRobot compares with greater-than, so the
     * fourth click on the version row starts it.
     */
    public static final int HIDDEN_CLICKS_REQUIRED = 3;

    private TextView mPeriod;
    private TextView mLastUpdate;

    private TextView mClearCache;
    private TextView mResetApp;

    private TextView mBuildDate;
    private TextView mBuildVersion;
    private TextView mDataBaseVersion;

    private LinearLayout mBuildVersionLayout;

    private ImageView mRobot;
    /**
     * Counts clicks on the version row. It is set to -1 while the robot animation runs, which
     * makes handleRobot ignore clicks, and back to 0 when the animation ends.
     */
    private int mClickCounter;

    public SettingsAboutFragment() {
    }

    public static SettingsAboutFragment newInstance() {
        return new SettingsAboutFragment();
    }

    @Override
    public @Nullable
    View onCreateView(LayoutInflater inflater, ViewGroup container,
                      Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_about, container, false);

        mPeriod = view.findViewById(R.id.time);
        // The exhibition stays null when there is no data model manager or it has no exhibition;
        // the period and last-update texts then keep their layout defaults.
        Exhibition exhibition = null;
        final DataModelManager dataModelManager = getDataModelManager();
        if (dataModelManager != null) {
            exhibition = dataModelManager.getExhibition();
        }
        if (exhibition != null) {
            mPeriod.setText(exhibition.getDatePeriod());
        }

        // Both action buttons take the same highlight colour from the base class.
        int color = getHighlightColor();

        // init buttons
        mClearCache = view.findViewById(R.id.clear_cache);
        mClearCache.setTextColor(color);
        mClearCache.setOnClickListener(this);
        mResetApp = view.findViewById(R.id.reset);
        mResetApp.setTextColor(color);
        mResetApp.setOnClickListener(this);

        // show version info
        mBuildVersion = view.findViewById(R.id.buildVersionText);
        mBuildVersion.setText("4.10.2.1837");
        mBuildDate = view.findViewById(R.id.buildDateText);
        // The build date is a fixed epoch-millisecond value, formatted through getDate the same
        // way as the import time.
        mBuildDate.setText(getDate(1635163114286L));

        mLastUpdate = view.findViewById(R.id.last_update);
        if (exhibition != null) {
            mLastUpdate.setText(getDate(exhibition.getLastImport()));
        }

        mDataBaseVersion = view.findViewById(R.id.dbVersionText);
        mDataBaseVersion.setText("20");

        initHiddenElements(view);
        return view;
    }

    /**
     * Formats an epoch-millisecond time as a two-digit day, a two-digit month and a four-digit
     * year joined by dots, in the default time zone that Calendar.getInstance uses. A new
     * formatter is made on each call, so the method shares no state between calls.
     */
    public String getDate(long timeStamp) {
        DateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeStamp);
        return formatter.format(calendar.getTime());
    }

    @Override
    public void onClick(View view) {
        // Views are matched by identity against the fields assigned in onCreateView and
        // initHiddenElements.
        if (view == mClearCache) {
            // The confirmation dialog appears only when deleteCache reports success. With no
            // attached activity nothing happens, and a failed deletion leaves only the toast from
            // deleteCache.
            if ((getLifecycleActivity() != null) && deleteCache(getLifecycleActivity())) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getLifecycleActivity());
                builder.setTitle(getString(R.string.settings_clear_cache));
                builder.setMessage(getString(R.string.settings_cache_cleared));
                builder.setPositiveButton(getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                builder.show();
            }
        } else if (view == mResetApp) {
            if (getLifecycleActivity() != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getLifecycleActivity());
                builder.setTitle(getString(R.string.settings_reset_app));
                builder.setMessage(getString(R.string.settings_confirm_reset));
                // Nothing is deleted until the user presses the positive button; the negative
                // button only closes the dialog.
                builder.setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                    // delete cached data
                    deleteCache(getLifecycleActivity());
                    // Besides the caches, the reset removes the internal and external files
                    // folders through FileUtils.deleteFolder.
                    FileUtils.deleteFolder(getLifecycleActivity().getFilesDir());
                    FileUtils.deleteFolder(getLifecycleActivity().getExternalFilesDir(null));

                    // reset app
                    MesseFrankfurtApp app = getFairApp();
                    if (app != null) {
                        app.resetApp();
                        app.resetManagers();
                        app.getSettingsManager().resetSettings();
                        app.getPushManager();
                    }

                    // restart app
                    getLifecycleActivity().finishAndRemoveTask();
                    Intent intent = new Intent(getLifecycleActivity(), SplashActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                });
                builder.setNegativeButton(getString(R.string.no), (dialog, which) -> {
                    dialog.dismiss();
                });
                builder.show();
            }
        } else if (view == mBuildVersionLayout) {
            handleRobot();
        }
    }

    /**
     * Deletes the internal cache folder, then the external one, and returns true. A null context
     * deletes nothing and returns false. If either deletion throws, it shows a short toast and
     * returns false, and a failure on the external folder still leaves the internal one deleted.
     */
    public boolean deleteCache(Context context) {
        boolean isDeleted = false;
        try {
            if (context != null) {
                File dir = context.getCacheDir();
                FileUtils.deleteFolder(dir);
                dir = context.getExternalCacheDir();
                FileUtils.deleteFolder(dir);
                isDeleted = true;
            }
        } catch (Exception e) {
            isDeleted = false;
            Toast.makeText(context, "failed", Toast.LENGTH_SHORT).show();
        }
        return isDeleted;
    }

    public String getTitle(MainActivity parent) {
        return parent.getString(R.string.settings_about_app);
    }

    @Override
    public int getFragmentType() {
        return TYPE_SUB;
    }

    /**
     * Registers the version row as the click target for the hidden animation and keeps the robot
     * image that the animation plays on.
     */
    private void initHiddenElements(View view) {
        mBuildVersionLayout = view.findViewById(R.id.buildVersionLayout);
        mBuildVersionLayout.setOnClickListener(this);
        mRobot = view.findViewById(R.id.robot);
    }

    /**
     * Starting from 0, clicks one to three raise the counter to 1, 2 and 3. The fourth click makes
     * it 4, which exceeds HIDDEN_CLICKS_REQUIRED and starts the animation.
     */
    private void handleRobot() {
        if (mClickCounter < 0) {
            return;
        }
        ++mClickCounter;
        if (mClickCounter > HIDDEN_CLICKS_REQUIRED) {
            // Setting -1 blocks further counting until onAnimationEnd puts the counter back to 0,
            // so another round of four clicks can replay the animation.
            mClickCounter = -1;
            Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.robot);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    Toast.makeText(getContext(), "Hello there fellow easter egg hunter!", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mClickCounter = 0;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            mRobot.startAnimation(anim);
        }
    }

}

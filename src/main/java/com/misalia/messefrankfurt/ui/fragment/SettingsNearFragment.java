/*
 * Shows three switches for the nearby feature: vibration, notifications and a foreground-service
 * option, each backed by a settings key. A switch can be on only while the fair is running today.
 * On other days the switches start unchecked and dimmed, and onCheckedChanged turns any switch
 * straight back off. The settings manager is fetched lazily from the app object and cached.
 * onCreateView sets the initial states before it attaches the listener, so restoring them writes
 * nothing back.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.SettingsManager;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.utils.TintUtils;

/**
 * The near fragment shows the nearby settings
 */
public class SettingsNearFragment extends AbstractBaseFragment implements CompoundButton.OnCheckedChangeListener {

    private SwitchCompat mSwitchVibrate;
    private SwitchCompat mSwitchNotification;
    private SwitchCompat mSwitchForeground;

    /**
     * Cached once by createSettingsManager and reused by every later change.
     */
    private SettingsManager mSettingsManager;
    private ColorStateList tintList;
    /**
     * Reassigned from getFairApp on every createSettingsManager call.
     */
    private MesseFrankfurtApp mApp;

    public static SettingsNearFragment newInstance() {
        return new SettingsNearFragment();
    }

    @Override
    public @Nullable
    View onCreateView(LayoutInflater inflater, ViewGroup container,
                      Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_near, container, false);

        createSettingsManager();

        getFairApp().isFairToday();

        // vibration
        mSwitchVibrate = view.findViewById(R.id.switchVibration);
        // Checked only when the fair is today and the stored value is true. The state is set
        // before the listener is attached, so it stores nothing.
        mSwitchVibrate.setChecked(getFairApp().isFairToday() && mSettingsManager.getNearbyBooleanValue("nearby_vibration"));
        mSwitchVibrate.setOnCheckedChangeListener(this);
        mSwitchVibrate.setActivated(getFairApp().isFairToday());
        // On days without the fair the switch is deactivated and drawn at 20 percent opacity.
        mSwitchVibrate.setAlpha(getFairApp().isFairToday() ? 1f : 0.2f);

        // notifications
        mSwitchNotification = view.findViewById(R.id.switchNotification);
        mSwitchNotification.setChecked(mApp.isFairToday() && mSettingsManager.getNearbyBooleanValue("nearby_notification"));
        mSwitchNotification.setOnCheckedChangeListener(this);
        mSwitchNotification.setActivated(getFairApp().isFairToday());
        mSwitchNotification.setAlpha(getFairApp().isFairToday() ? 1f : 0.2f);

        // foreground service
        mSwitchForeground = view.findViewById(R.id.switchForeground);
        mSwitchForeground.setChecked(getFairApp().isFairToday() && mSettingsManager.getBooleanValue("nearby_disable_foreground"));
        mSwitchForeground.setOnCheckedChangeListener(this);
        mSwitchForeground.setActivated(getFairApp().isFairToday());
        mSwitchForeground.setAlpha(getFairApp().isFairToday() ? 1f : 0.2f);

        // init switch
        int grey = getResources().getColor(R.color.gray_subtitle);
        int highlightColor = getHighlightColor();

        TintUtils.tintSwitch(mSwitchVibrate, grey, highlightColor);
        TintUtils.tintSwitch(mSwitchNotification, grey, highlightColor);
        TintUtils.tintSwitch(mSwitchForeground, grey, highlightColor);

        return view;
    }

    /**
     * Refreshes the app reference on each call but fetches the settings manager only while it is
     * still null. If the app is null at first, the manager stays null until a later call finds the
     * app.
     */
    private void createSettingsManager() {
        mApp = getFairApp();
        if ((mSettingsManager == null) && (mApp != null)) {
            mSettingsManager = mApp.getSettingsManager();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        createSettingsManager();
        if ((mApp != null) && (mSettingsManager != null)) {
            // Outside the fair day the change is undone and nothing is stored. setChecked(false)
            // re-enters this method with false, lands in this branch again and changes nothing
            // more.
            if (!mApp.isFairToday()) {
                buttonView.setChecked(false);
            } else if (buttonView == mSwitchNotification) {
                mSettingsManager.storeBooleanValue("nearby_notification", isChecked);
            } else if (buttonView == mSwitchVibrate) {
                mSettingsManager.storeBooleanValue("nearby_vibration", isChecked);
            } else if (buttonView == mSwitchForeground) {
                // The checked state is stored under nearby_disable_foreground and passed straight
                // to setBackgroundScanning.
                mSettingsManager.storeBooleanValue("nearby_disable_foreground", isChecked);
                mApp.setBackgroundScanning(isChecked);

                // Turning the switch off also stores nearby_foreground as true. If the app reports
                // a foreground service as active, it shows the restart dialog, whose callback
                // checks the switch again and so runs this method with true.
                if (!isChecked) {
                    mSettingsManager.storeBooleanValue("nearby_foreground", true);
                    if (mApp.isForegroundActive()) {
                        mApp.showRestartDialog(getLifecycleActivity(), () -> {
                            mSwitchForeground.setChecked(true);
                        });
                    }
                }
            }
        }
    }

    public String getTitle(MainActivity parent) {
        return parent.getString(R.string.settings_near);
    }

    @Override
    public int getFragmentType() {
        return TYPE_SUB;
    }
}

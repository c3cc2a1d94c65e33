/*
 * Shows a single switch that turns app tracking on or off, stored inverted as the
 * tracking_disabled setting. onResume copies the stored flag into the switch each time the
 * fragment returns to the foreground. onCheckedChanged writes the switch state back and then hands
 * the settings to the tracking manager.
 */
package com.misalia.messefrankfurt.ui.fragment;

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
import com.misalia.messefrankfurt.manager.TrackingManager;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.utils.TintUtils;

/**
 * The tracking fragment lets the user switch app tracking on or off
 */
public class SettingsAppTrackingFragment extends AbstractBaseFragment implements CompoundButton.OnCheckedChangeListener {

    private SwitchCompat mSwitchTracking;

    public static SettingsAppTrackingFragment newInstance() {
        return new SettingsAppTrackingFragment();
    }

    @Override
    public @Nullable
    View onCreateView(LayoutInflater inflater, ViewGroup container,
                      Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_data, container, false);

        // init switch
        mSwitchTracking = (SwitchCompat) view.findViewById(R.id.switchTracking);
        mSwitchTracking.setOnCheckedChangeListener(this);

        // tint switch
        int grey = getResources().getColor(R.color.gray_subtitle);
        int highlightColor = getHighlightColor();

        TintUtils.tintSwitch(mSwitchTracking, grey, highlightColor);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        SettingsManager sm = MesseFrankfurtApp.getSettingsManager(getLifecycleActivity());
        if (sm != null) {
            if (mSwitchTracking != null) {
                // A checked switch means tracking is on, so the stored flag is negated; without a
                // settings manager the switch keeps its current state.
                mSwitchTracking.setChecked(!sm.getBooleanValue("tracking_disabled"));
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        SettingsManager sm = MesseFrankfurtApp.getSettingsManager(getLifecycleActivity());
        if (sm != null) {
            if (buttonView == mSwitchTracking) {
                // Stores the negated switch state first, then passes the settings manager to the
                // tracking manager so it sees the updated flag.
                sm.storeBooleanValue("tracking_disabled", !mSwitchTracking.isChecked());

                TrackingManager tm = MesseFrankfurtApp.getTrackingManager(getLifecycleActivity());
                if (tm != null) {
                    tm.onSettingsChanged(sm);
                }
            }
        }
    }

    public String getTitle(MainActivity parent) {
        return parent.getString(R.string.menu_entry_privacy_policy);
    }

    @Override
    public int getFragmentType() {
        return TYPE_MAIN;
    }
}

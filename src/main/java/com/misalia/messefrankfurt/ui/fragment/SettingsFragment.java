/*
 * Builds the main settings menu and routes each entry's click. The about and nearby entries open
 * sub-fragments through showFragment, licenses opens the open-source licenses screen, rate passes
 * the package name to RateManager, and recommend shares a text with a store link. One listener
 * serves all the entries and tells them apart by comparing the clicked view with the stored
 * fields. The nearby entry is clickable only when the fair configuration enables the near
 * dashboard item; otherwise its whole row is hidden.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.RateManager;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.ui.activity.MainActivity;

/**
 * The settings fragment shows the various settings
 */
public class SettingsFragment extends AbstractBaseFragment implements View.OnClickListener {

    private TextView mAboutApp;
    private TextView mNear;
    private TextView mLicenses;
    private TextView mRateApp;
    private TextView mRecommendApp;
    private LinearLayout mNearLayout;

    public SettingsFragment() {
    }

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public @Nullable
    View onCreateView(LayoutInflater inflater, ViewGroup container,
                      Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        mAboutApp = view.findViewById(R.id.about_app);
        mAboutApp.setOnClickListener(this);

        // Near
        mNearLayout = view.findViewById(R.id.nearLayout);
        mNear = view.findViewById(R.id.near);
        // showNearEntry becomes true when the configuration is missing or the near item is
        // disabled, and in that case the row is hidden below. Only when the item is enabled does
        // mNear get the click listener.
        boolean showNearEntry = false;
        FairConfiguration config = getFairConfiguration();
        if ((config != null) && config.isDashboardItemEnabled("near")) {
            mNear.setOnClickListener(this);
        } else {
            showNearEntry = true;
        }

        if (showNearEntry) {
            mNearLayout.setVisibility(View.GONE);
        }

        mLicenses = view.findViewById(R.id.license);
        mLicenses.setOnClickListener(this);

        // init buttons
        int color = getHighlightColor();
        mRateApp = view.findViewById(R.id.rate);
        mRateApp.setTextColor(color);
        mRateApp.setOnClickListener(this);
        mRecommendApp = view.findViewById(R.id.recommend);
        mRecommendApp.setTextColor(color);
        mRecommendApp.setOnClickListener(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public String getTitle(MainActivity parent) {
        return parent.getString(R.string.menu_entry_settings);
    }

    @Override
    public void onClick(View view) {
        if (view == mAboutApp) {
            showFragment(SettingsAboutFragment.newInstance());
        } else if (view == mNear) {
            showFragment(SettingsNearFragment.newInstance());
        } else if (view == mLicenses) {
            // startActivity only queues the launch, so the title set right after it is already in
            // place when the licenses screen builds its UI.
            Intent i = new Intent(getContext(), OssLicensesMenuActivity.class);
            startActivity(i);
            OssLicensesMenuActivity.setActivityTitle(getString(R.string.settings_licenses));
        } else if (view == mRateApp) {
            // Without an attached activity there is no package name to pass, so the click is
            // ignored.
            final Activity activity = getLifecycleActivity();
            if (activity != null) {
                RateManager.showAppInPlayStore(activity, activity.getPackageName());
            }
        } else if (view == mRecommendApp) {
            if (getLifecycleActivity() != null) {
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                // The shared text is the recommend string, a space, and the link built from this
                // app's package name.
                shareIntent.putExtra(
                        Intent.EXTRA_TEXT,
                        getString(R.string.settings_recommend_text)
                                + " "
                                + MesseFrankfurtApp
                                .createPlayStoreLink(getLifecycleActivity().getPackageName()));
                shareIntent.setType("text/plain");

                // The share starts only when isIntentAvailable returns true; otherwise the click
                // does nothing.
                if (MesseFrankfurtApp.isIntentAvailable(getLifecycleActivity(), shareIntent)) {
                    startActivity(shareIntent);
                }
            }
        }
    }

    @Override
    public int getFragmentType() {
        return TYPE_MAIN;
    }
}

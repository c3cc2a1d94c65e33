/*
 * Builds the dashboard screen: a grid of dashboard items taken from the fair configuration, a
 * sliding banner about nearby beacons or about switching on Bluetooth and location, a collapsible
 * audio guide player, an ad container and pull-to-refresh. onCreateView colors and wires the
 * views. onResume fills the grid, either from the cached mItems or by loading them, and registers
 * the fragment as beacon and audio listener and the adapter as download listener; onPause drops
 * those registrations and stops the timer. Beacon callbacks all end in showNotification, whose
 * slide animations switch the banner's visibility and clickability through onAnimationStart and
 * onAnimationEnd. Audio callbacks show, update or hide the player, and a one-second Timer keeps
 * its time labels and seek bar in step with playback.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.BeaconApp;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.AudioGuideManager;
import com.misalia.messefrankfurt.manager.DataDownloadManager;
import com.misalia.messefrankfurt.manager.RateManager;
import com.misalia.messefrankfurt.manager.SettingsManager;
import com.misalia.messefrankfurt.model.AudioGuide;
import com.misalia.messefrankfurt.model.BeaconListItemModel;
import com.misalia.messefrankfurt.model.DashboardItem;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.ui.activity.AbstractBaseActivity;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.adapter.DashboardRecyclerViewAdapter;
import com.misalia.messefrankfurt.ui.decoration.DividerItemDecoration;
import com.misalia.messefrankfurt.utils.TintUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The fragment is its own listener for five sources: the two banner animations, beacon events, the
 * drop-down checkbox, audio guide events and ad view updates. The host activity must implement
 * OnDashboardItemClickListener, or onAttach throws.
 */
public class DashboardFragment extends AbstractAdFragment implements
        Animation.AnimationListener, BeaconApp.FairBeaconListener,
        CompoundButton.OnCheckedChangeListener, AudioGuideManager.AudioGuideListener,
        AbstractBaseActivity.OnAdViewUpdatedListener {

    /**
     * Set in onAttach from the host context and cleared in onDetach. Every new adapter gets it, so
     * item taps reach the activity.
     */
    private OnDashboardItemClickListener mListener;
    private DashboardRecyclerViewAdapter mAdapter;
    /**
     * The list last shown in the grid. onResume and orientation changes rebuild the adapter from
     * it without reloading; onDetach clears it, so the next resume loads again from the
     * configuration.
     */
    private List<DashboardItem> mItems;
    private RecyclerView mRecyclerView;
    private RateManager mRateManager;
    private TextView mBeaconInfo;
    private LinearLayout mBeaconNotificationLayout;
    private ImageView mCloseBeaconInfo;
    private ImageView mImageDashboard;

    /**
     * Shared by every banner transition. onAnimationStart and onAnimationEnd tell the two apart by
     * identity.
     */
    private Animation mSlideDown;
    private Animation mSlideUp;

    private LinearLayout mAudioInfoLayout;
    private LinearLayout mAudioControllLayout;
    /**
     * Taken from the app. setupAudioPlayer registers this fragment as its listener and onPause
     * unregisters it.
     */
    private AudioGuideManager mAudioManager;

    /**
     * Checked expands the player's control row and unchecked collapses it; see onCheckedChanged.
     */
    private CheckBox mDropDownToggle;

    private SeekBar mSeekBar;
    private ImageView mSkipForward;
    private ImageView mSkipBackward;
    private ImageView mPlayPause;
    private TextView mCurrentTime;
    private TextView mTotalTime;
    private ImageView mAudioImage;
    private TextView mAudioTitle;
    /**
     * Color of the grid text and dividers. It keeps the int default 0 when no fair configuration
     * is found.
     */
    private int dashboardForeColor;
    private View mDashboardFrame;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Runs the once-a-second player update. updateTime replaces it and destroyTimer cancels it, so
     * at most one instance is referenced.
     */
    private Timer mTimer;

    /**
     * Takes no arguments; the view reads all its state from the app and its configuration when it
     * is created.
     */
    public static DashboardFragment newInstance() {
        return new DashboardFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflates without attaching; the fragment manager adds the returned view to the
        // container.
        View view = inflater.inflate(R.layout.fragment_dashboard, container,
                false);

        mImageDashboard = (ImageView) view.findViewById(R.id.dashboard_image);

        FairConfiguration fairConfiguration = null;

        // When no app object is found, the image, the fore color, the banner animations and the
        // banner setup below are all skipped.
        MesseFrankfurtApp fairApp = MesseFrankfurtApp
                .fromActivity(getLifecycleActivity());
        if (fairApp != null) {
            fairConfiguration = fairApp.getFairConfiguration();
        }

        if (fairConfiguration != null) {
            fairApp.loadImageInto(fairConfiguration.getStyle()
                    .getDashboardUrl(), mImageDashboard);

            // A configured color of 0 counts as unset and falls back to white.
            if (fairConfiguration.getDashboardForeColor() != 0) {
                dashboardForeColor = fairConfiguration.getDashboardForeColor();
            } else {
                dashboardForeColor = Color.WHITE;
            }
        }

        mDashboardFrame = view.findViewById(R.id.dashboard_frame);

        // The frame behind the items gets the opposing color of the fore color, with alpha value
        // 175, so it sits semi-transparent over the dashboard image.
        mDashboardFrame.setBackgroundColor(TintUtils.setColorAlpha(
                TintUtils.opposingColor(dashboardForeColor), 175.0F));

        mRecyclerView = (RecyclerView) view.findViewById(R.id.dashboard_view);
        mRecyclerView.setBackgroundColor(Color.TRANSPARENT);
        if (mRecyclerView != null) {
            RecyclerView.LayoutManager layoutManager;
            // Starts with a linear layout. setData later swaps in a grid whose span count comes
            // from the adapter.
            layoutManager = new LinearLayoutManager(getLifecycleActivity());
            mRecyclerView.setLayoutManager(layoutManager);
            // Two divider decorations in the fore color that differ only in their second argument,
            // 0 and 1.
            mRecyclerView.addItemDecoration(new DividerItemDecoration(
                    getContext(), 0,
                    dashboardForeColor));
            mRecyclerView.addItemDecoration(new DividerItemDecoration(
                    getContext(), 1,
                    dashboardForeColor));
        }

        int primaryForeColor = getPrimaryForeColor();

        // The banner uses the primary color as background and the primary fore color for its text,
        // icon and close button.
        mBeaconNotificationLayout = (LinearLayout) view
                .findViewById(R.id.beaconNotification);
        mBeaconNotificationLayout.setBackgroundColor(getPrimaryColor());
        mBeaconInfo = (TextView) view.findViewById(R.id.beaconText);
        mBeaconInfo.setTextColor(primaryForeColor);
        ImageView beaconIcon = (ImageView) view
                .findViewById(R.id.beaconNearByIcon);
        TintUtils.tintImage(beaconIcon, primaryForeColor);
        mCloseBeaconInfo = (ImageView) view.findViewById(R.id.closeNotification);
        mCloseBeaconInfo.setColorFilter(primaryForeColor);
        // The lambda reads mSlideDown at click time, so the field can still be assigned further
        // down. When the slide ends, onAnimationEnd hides the banner.
        mCloseBeaconInfo.setOnClickListener(v -> mBeaconNotificationLayout.startAnimation(mSlideDown));

        if (fairApp != null) {
            // Both animations load from the app context and report to this fragment, which drives
            // the banner state.
            mSlideDown = AnimationUtils.loadAnimation(fairApp, R.anim.slide_down);
            mSlideDown.setAnimationListener(this);

            mSlideUp = AnimationUtils.loadAnimation(fairApp, R.anim.slide_up);
            mSlideUp.setAnimationListener(this);

            // Without BLE support the banner is hidden here; otherwise showNotification decides
            // its text and action.
            if (fairApp.deviceIsBleReady()) {
                showNotification(fairApp);
            } else {
                mBeaconNotificationLayout.setVisibility(View.GONE);
            }
        }

        mAudioInfoLayout = (LinearLayout) view.findViewById(R.id.audioInfo);
        mAudioImage = (ImageView) view.findViewById(R.id.audio_image);
        mAudioTitle = (TextView) view.findViewById(R.id.audioTitle);

        mDropDownToggle = (CheckBox) view
                .findViewById(R.id.dropDownToggle);
        mDropDownToggle.setOnCheckedChangeListener(this);

        mAudioControllLayout = (LinearLayout) view
                .findViewById(R.id.audioControll);
        // The control row starts collapsed until the drop-down toggle is checked.
        mAudioControllLayout.setVisibility(View.GONE);

        mSeekBar = (SeekBar) view.findViewById(R.id.timeBar);

        int highlightColor = getHighlightColor();

        // SRC_IN keeps the shape of the progress and thumb drawables and replaces their color with
        // the highlight color.
        mSeekBar.getProgressDrawable().setColorFilter(highlightColor,
                PorterDuff.Mode.SRC_IN);
        mSeekBar.getThumb().setColorFilter(highlightColor,
                PorterDuff.Mode.SRC_IN);
        mSeekBar.requestFocus();

        mSkipBackward = (ImageView) view.findViewById(R.id.skipBack);
        mSkipBackward.setColorFilter(highlightColor);
        mSkipForward = (ImageView) view.findViewById(R.id.skipForward);
        mSkipForward.setColorFilter(highlightColor);
        mPlayPause = (ImageView) view.findViewById(R.id.playPause);
        mPlayPause.setColorFilter(highlightColor);

        mCurrentTime = (TextView) view.findViewById(R.id.currentTime);
        mTotalTime = (TextView) view.findViewById(R.id.fullTime);

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        // A pull starts checkForUpdates; onCheckForUpdatesFinished stops the spinner again.
        mSwipeRefreshLayout.setOnRefreshListener(() -> checkForUpdates());

        SettingsManager settingsManager = MesseFrankfurtApp
                .getSettingsManager(getLifecycleActivity());

        if (settingsManager != null) {
            // When RateManager says it is time, the counter is set to 1, and if the rate state
            // check also passes the popup is shown. The manager is created once, lazily, and only
            // with an activity and a non-zero highlight color; without it no popup appears.
            if (RateManager.timeToShow(settingsManager)) {
                RateManager.setDbCounter(1, settingsManager);

                if (RateManager.checkRateState(settingsManager)) {
                    FragmentActivity lifecycleActivity = getLifecycleActivity();
                    if (mRateManager == null) {
                        if (lifecycleActivity != null) {
                            if (getHighlightColor() != 0) {
                                mRateManager = new RateManager(lifecycleActivity,
                                        getHighlightColor());
                            }
                        }
                    }

                    if (mRateManager != null) {
                        mRateManager.showRatingPopUp();
                    }
                }
            }
        }

        // The ad goes into adContainer. onAdLoaded and onAdViewUpdated later reattach the grid
        // adapter.
        initAdView((FrameLayout) view.findViewById(R.id.adContainer));

        return view;
    }

    @Override
    protected void onCheckForUpdatesFinished(com.misalia.messefrankfurt.model.Error error) {
        // Stops the refresh spinner whether or not the check failed, then leaves the error to the
        // base class.
        if(mSwipeRefreshLayout != null){
            mSwipeRefreshLayout.setRefreshing(false);
        }
        super.onCheckForUpdatesFinished(error);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // For any defined orientation the grid is rebuilt 250 ms later on the calling thread's
        // looper, so the adapter's column count is read again.
        if (newConfig.orientation != Configuration.ORIENTATION_UNDEFINED) {
            new Handler().postDelayed(() -> updateData(), 250);
        }
    }

    private void updateData() {
        setData(mItems);
    }

    /**
     * Each call makes a new adapter and a new grid layout manager. mItems is stored even when
     * there is no view or activity yet, so a later onResume can use it.
     */
    private void setData(List<DashboardItem> items) {
        mItems = items;
        if (mRecyclerView != null && getLifecycleActivity() != null) {
            // While resumed, the new adapter takes the old one's place as download listener.
            DataDownloadManager downloadManager = MesseFrankfurtApp
                    .getDownloadManager(getLifecycleActivity());
            if (downloadManager != null && mAdapter != null) {
                downloadManager.removeDownloadListener(mAdapter);
            }
            mAdapter = new DashboardRecyclerViewAdapter(getLifecycleActivity(),
                    items, mListener, dashboardForeColor, getPrimaryColor());
            mAdapter.setFrameLayout(mDashboardFrame);

            // The span count comes from the adapter's getColumnCount, which is why a configuration
            // change needs a full rebuild.
            GridLayoutManager layoutManager = new GridLayoutManager(
                    getLifecycleActivity(), mAdapter.getColumnCount());

            mRecyclerView.setLayoutManager(layoutManager);
            mRecyclerView.setAdapter(mAdapter);
            // When the fragment is not resumed, registration is left to onResume.
            if (downloadManager != null && isResumed()) {
                downloadManager.addDownloadListener(mAdapter);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        MesseFrankfurtApp fairApp = getFairApp();
        if (fairApp != null) {
            // Reuses the cached list when there is one; otherwise, on first use or after a detach,
            // it loads from the configuration.
            if (mItems != null) {
                setData(mItems);
            } else {
                loadData();
            }

            // While the dashboard is resumed, the fragment takes beacon events and the app's own
            // beacon notifications are turned off; onPause reverses both.
            if (fairApp.deviceIsBleReady()) {
                fairApp.setBeaconListener(this);
                fairApp.disableNotifications();
            }

            isNetworkAvailable();

            setupAudioPlayer();

            DataDownloadManager downloadManager = MesseFrankfurtApp
                    .getDownloadManager(getLifecycleActivity());

            if (downloadManager != null && mAdapter != null) {
                downloadManager.addDownloadListener(mAdapter);
            }

            // On a fair day with BLE, the nearby dialog is offered unless the "nearby_foreground"
            // setting is true.
            if (fairApp.isFairToday() && fairApp.deviceIsBleReady()
                    && !fairApp.getSettingsManager().getBooleanValue("nearby_foreground")) {
                fairApp.showNearbyDialog(getLifecycleActivity());
            }
        }
    }

    /**
     * With a track playing, the player is shown for it; otherwise both info and control layouts
     * are hidden. The listener is set in both cases, so a later play reaches onAudioPlay.
     */
    private void setupAudioPlayer() {
        MesseFrankfurtApp fairApp = getFairApp();

        if (fairApp != null) {
            mAudioManager = fairApp.getAudioManager();

            if (mAudioManager.isPlaying()) {
                AudioGuide audio = mAudioManager.getPlayingTrack();
                showMediaController(audio);
            } else {
                mAudioInfoLayout.setVisibility(View.GONE);
                mAudioControllLayout.setVisibility(View.GONE);
            }

            mAudioManager.setAudioGuideListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        MesseFrankfurtApp fairApp = getFairApp();

        if (fairApp != null) {
            // Mirrors onResume: app notifications come back on, and beacon and download events
            // stop reaching this fragment and its adapter.
            if (fairApp.deviceIsBleReady()) {
                fairApp.enableNotifications();
                fairApp.removeBeaconListener();
            }

            DataDownloadManager downloadManager = MesseFrankfurtApp
                    .getDownloadManager(getLifecycleActivity());

            if (downloadManager != null && mAdapter != null) {
                downloadManager.removeDownloadListener(mAdapter);
            }
        }

        // This stops the per-second updates and the audio callbacks while the fragment is hidden.
        // onResume brings them back through setupAudioPlayer and showMediaController when a track
        // is playing.
        destroyTimer();
        if (mAudioManager != null) {
            mAudioManager.setAudioGuideListener(null);
        }
    }

    /**
     * Nothing is shown when the configuration or the settings are missing. Otherwise it fills
     * mItems through setData from the enabled dashboard items.
     */
    private void loadData() {
        MesseFrankfurtApp fairApp = getFairApp();

        if (fairApp != null) {
            FairConfiguration fairConfiguration = getFairConfiguration();
            SettingsManager settingsManager = fairApp.getSettingsManager();

            if (fairConfiguration != null && settingsManager != null) {

                // Copies the job-offer flag into the configuration before its enabled items are
                // read. The key joins "has_job_offers", the configuration id and the lang string;
                // for example id 7 with lang "de" gives "has_job_offers7de".
                fairConfiguration
                        .setHasJobOffers(settingsManager
                                .getBooleanValue("has_job_offers"
                                        + fairConfiguration.getId()
                                        + getString(R.string.lang)));
                setData(fairConfiguration.getEnabledDashboardItems());
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Only a host that implements the interface is accepted; any other context fails fast at
        // attach time.
        if (context instanceof OnDashboardItemClickListener) {
            mListener = (OnDashboardItemClickListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnDashboardItemClickListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // Clearing mItems makes the next onResume call loadData.
        mItems = null;
    }

    public interface OnDashboardItemClickListener {
        void onDashboardItemClick(DashboardItem item);
    }

    /**
     * Returns early when the app, the banner, the slide-up animation or the text view is missing.
     */
    private void showNotification(final MesseFrankfurtApp fairApp) {
        if (fairApp == null || mBeaconNotificationLayout == null
                || mSlideUp == null || mBeaconInfo == null) {
            return;
        }

        // Outside fair days the banner is left as it is.
        if (fairApp.isFairToday()) {
            // Bluetooth status 1 means enabled, 0 means disabled
            boolean isBTEnabled = fairApp.getBluetoothStatus() == 1;
            boolean isLocationEnabled = fairApp.isLocationServicesEnabled();

            // With Bluetooth and location both on, the number of detected beacons decides: one
            // gives its title and a link to its details, several give a count and a link to the
            // tabs, and none slides a visible banner down.
            if (isBTEnabled && isLocationEnabled) {
                final ArrayList<BeaconListItemModel> items = fairApp
                        .getDetectedBeacons();
                final int size = items.size();

                // Slides up for one beacon or more; the branches below then set the text and the
                // tap action.
                if (size >= 1) {
                    mBeaconNotificationLayout.startAnimation(mSlideUp);
                }

                if (size == 1) {
                    final BeaconListItemModel beacon = items.get(0);

                    mBeaconInfo.setText(beacon.getDisplayTitle());

                    mBeaconNotificationLayout
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Shows the tabs first and then the details for this beacon,
                                    // passing its id under "id". The tracking label is the id and
                                    // tracking name joined by a dot.
                                    Bundle args = new Bundle();
                                    args.putString("id", beacon.getId());

                                    showFragment(NearTabsFragment.class, null);
                                    showFragment(NearDetailsFragment.class,
                                            args);
                                    trackAction("dashboard_beacon_click", "32", beacon.getId() + "." + beacon.getTrackingName());
                                }
                            });
                } else if (size > 1) {
                    mBeaconInfo.setText(items.size() + " "
                            + getString(R.string.near_new_messages));

                    mBeaconNotificationLayout
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showFragment(NearTabsFragment.class, null);

                                    // Joins "id.trackingName" for each beacon with a trailing ";"
                                    // and then cuts off the last character. For example, beacons
                                    // a/x and b/y give "a.x;b.y;" and then "a.x;b.y". An empty
                                    // string sends no event.
                                    String tracking = "";

                                    for (BeaconListItemModel item : items) {
                                        tracking = tracking + item.getId() + "." + item.getTrackingName() + ";";
                                    }

                                    if (tracking.length() > 0) {
                                        tracking = tracking.substring(0, tracking.length() - 1);
                                        trackAction("dashboard_beacon_click", "32", tracking);
                                    }
                                }
                            });
                } else {
                    if (mBeaconNotificationLayout.getVisibility() == View.VISIBLE) {
                        mBeaconNotificationLayout.startAnimation(mSlideDown);
                    }
                }
            } else {
                // Reached when Bluetooth status is not 1 or location is off. A status of 0 or
                // disabled location shows a prompt, whose text also mentions location when
                // location is off. Any other status with location on hides the banner.
                if (fairApp.getBluetoothStatus() == 0
                        || !fairApp.isLocationServicesEnabled()) {
                    mBeaconNotificationLayout.startAnimation(mSlideUp);

                    String title = getString(!isLocationEnabled ? R.string.near_enable_bluetooth_and_location : R.string.near_enable_bluetooth);
                    mBeaconInfo.setText(title);

                    mBeaconNotificationLayout
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // A tap requests Bluetooth activation and then slides the
                                    // prompt away.
                                    askForBLuetoothActivation();
                                    mBeaconNotificationLayout
                                            .startAnimation(mSlideDown);
                                }
                            });
                } else {
                    mBeaconNotificationLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (mBeaconNotificationLayout != null) {
            if (animation == mSlideUp) {
                mBeaconNotificationLayout.setClickable(true);
            } else if (animation == mSlideDown) {
                mBeaconNotificationLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
        if (mBeaconNotificationLayout != null) {
            if (animation == mSlideDown) {
                mBeaconNotificationLayout.setClickable(false);
            } else if (animation == mSlideUp) {
                mBeaconNotificationLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void addBeacon(BeaconListItemModel model) {
        showNewNotification();
    }

    @Override
    public void removeBeacon(BeaconListItemModel model) {
        showNewNotification();
    }

    @Override
    public void onBluetoothStatusChange(boolean enabled) {
        showNotification(getFairApp());
    }

    /**
     * A visible banner is refreshed after 5000 ms through a runnable posted on the banner view; a
     * hidden one is refreshed at once.
     */
    private void showNewNotification() {
        if (mBeaconNotificationLayout != null) {
            if (mBeaconNotificationLayout.getVisibility() == View.VISIBLE) {
                mBeaconNotificationLayout.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        showNotification(getFairApp());

                    }
                }, 5000);
            } else {
                showNotification(getFairApp());
            }
        }
    }

    @Override
    public void onAdViewUpdated() {
        // Setting the same adapter again makes the RecyclerView drop its views and bind every item
        // anew.
        if (mRecyclerView != null && mAdapter != null) {
            mRecyclerView.setAdapter(mAdapter);
        }
    }

    /**
     * Needs the info layout, a track and the app, and does nothing otherwise. It shows the info
     * layout, fills in the track and the play/pause icon, wires the controls, starts the timer and
     * sets both time labels.
     */
    private void showMediaController(AudioGuide audio) {
        final MesseFrankfurtApp fairApp = getFairApp();

        if (mAudioInfoLayout != null && audio != null && fairApp != null) {
            mAudioInfoLayout.setVisibility(View.VISIBLE);
            mAudioControllLayout.bringToFront();

            if (mAudioManager == null) {
                mAudioManager = fairApp.getAudioManager();
            }

            updateTrack(audio.getImage_small(), audio.getTitle());

            updatePlayPause();

            mSkipForward.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    playNext(AudioGuideManager.PLAY_NEXT);
                }
            });

            mSkipBackward.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    playNext(AudioGuideManager.PLAY_PREVIOUS);
                }
            });

            mPlayPause.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Toggles playback. Resuming also restarts the timer through updateTime;
                    // pausing leaves it running.
                    if (!mAudioManager.isPlayPaused()) {
                        mAudioManager.pausePlaying();
                    } else {
                        mAudioManager.resumePlaying();
                        updateTime();
                    }

                    updatePlayPause();
                }
            });

            mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // The seek bar runs 0 to 100 as a percentage. On release the target is
                    // progress*duration/100; for example 40 with 180000 gives 72000. When the
                    // duration is 0 or less, no seek happens.
                    int duration = mAudioManager.getPlayDuration();

                    if (duration > 0) {
                        int toPos = seekBar.getProgress() * duration / 100;

                        mAudioManager.setPlayTime(toPos);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // While the user drags, only the current-time label follows, using the target
                    // position divided by 1000; the seek itself waits until the touch is released.
                    if (fromUser && mAudioManager != null) {
                        if (mCurrentTime != null) {
                            int duration = mAudioManager.getPlayDuration();

                            int toPos = seekBar.getProgress() * duration / 100;
                            String timeString = mAudioManager
                                    .getPlayTimeString(toPos / 1000);

                            mCurrentTime.setText(timeString);
                        }
                    }
                }
            });

            // The timer's first tick runs on a background thread and then posts to the UI thread,
            // so both labels are also set here right away. The total label shows the track length
            // until a tick with a known duration replaces it with the remaining time.
            updateTime();

            mCurrentTime.setText(mAudioManager.getPlayTimeString());

            mTotalTime.setVisibility(View.VISIBLE);
            mTotalTime.setText(mAudioManager.getPlayTimeString(audio
                    .getLength()));
        }
    }

    private void hideMediaController() {
        if (mAudioInfoLayout != null) {
            if (mAudioManager != null) {
                mAudioManager.stopPlaying();
            }

            // Playback is stopped first. The control row is hidden as the slide starts and the
            // info layout when it ends.
            Animation anim = AnimationUtils.loadAnimation(
                    getLifecycleActivity(), R.anim.slide_up_to_top);

            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if (mAudioControllLayout != null) {
                        mAudioControllLayout.setVisibility(View.GONE);
                        mAudioControllLayout.clearFocus();
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mAudioInfoLayout.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            if (anim != null) {
                mAudioInfoLayout.startAnimation(anim);
            } else {
                mAudioInfoLayout.setVisibility(View.GONE);
            }
        }
    }

    private void updatePlayPause() {
        if (mPlayPause != null && mAudioManager != null) {
            // Shows pause while playing and play while paused. The highlight filter is applied
            // again after the image resource changes.
            if (!mAudioManager.isPlayPaused()) {
                mPlayPause
                        .setImageResource(R.drawable.ic_audio_pause);
            } else {
                mPlayPause
                        .setImageResource(R.drawable.ic_audio_play);

            }

            int highlightColor = getHighlightColor();

            mPlayPause.setColorFilter(highlightColor);
        }
    }

    private void updateTime() {
        // Only one timer may run at a time
        destroyTimer();
        // Starts at once and then runs every 1000 ms on the Timer thread. Each tick posts the UI
        // work to the activity and is skipped while no activity is attached.
        mTimer = new Timer();

        TimerTask updateTimer = new TimerTask() {
            public void run() {
                if (getLifecycleActivity() != null) {
                    getLifecycleActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            mCurrentTime.setText(mAudioManager
                                    .getPlayTimeString());
                            int currentPos = mAudioManager.getPlayTime();
                            int duration = mAudioManager.getPlayDuration();

                            // Remaining seconds are (duration - position) / 1000, and progress is
                            // 100*position/duration. For example position 30000 and duration
                            // 120000 give "- " plus the string for 90, and progress 25. An unknown
                            // duration hides the total label and resets the bar to 0.
                            if (duration > 0) {
                                String timeString = mAudioManager
                                        .getPlayTimeString((duration-currentPos) / 1000);
                                mTotalTime.setVisibility(View.VISIBLE);
                                mTotalTime.setText("- " + timeString);

                                mSeekBar.setProgress(100 * currentPos / duration);
                            } else {
                                mTotalTime.setVisibility(View.INVISIBLE);
                                mSeekBar.setProgress(0);
                            }
                        }
                    });

                }
            }
        };

        mTimer.scheduleAtFixedRate(updateTimer, 0, 1000);
    }

    private void destroyTimer() {
        // A cancelled Timer runs no further tasks; nulling the field marks that no timer is
        // running.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Immediately step to next or previous
     */
    private void playNext(int direction) {
        // Refreshes the icon and the track details from whatever track the manager now reports;
        // the time labels follow on the next timer tick.
        mAudioManager.playNext(direction);
        updatePlayPause();

        AudioGuide nextTrack = mAudioManager.getPlayingTrack();
        updateTrack(nextTrack.getImage_small(), nextTrack.getTitle());
    }

    /**
     * The image loads through loadLogoInto and the title text is set directly; without the app
     * nothing changes.
     */
    private void updateTrack(final String albumArt, final String artistSong) {
        MesseFrankfurtApp fairApp = getFairApp();

        if (fairApp != null) {
            if (mAudioImage != null) {
                fairApp.loadLogoInto(albumArt, mAudioImage);
            }

            if (mAudioTitle != null) {
                mAudioTitle.setText(artistSong);
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView,
                                 boolean isChecked) {
        // bringToFront keeps the expanded control row drawn above the views next to it.
        if (isChecked) {
            mAudioControllLayout.setVisibility(View.VISIBLE);
            mAudioControllLayout.bringToFront();
        } else {
            mAudioControllLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAudioPlay(AudioGuide audioGuide) {
        // When the player is already visible, only the image and title change; otherwise the full
        // setup runs, including listeners and the timer.
        if (mAudioInfoLayout != null) {
            if (mAudioInfoLayout.getVisibility() == View.VISIBLE) {
                updateTrack(audioGuide.getImage_small(), audioGuide.getTitle());
            } else {
                showMediaController(audioGuide);
            }
        }
    }

    @Override
    public void onAudioError(String audioGuide) {
        // The error text is shown only when the host is a MainActivity; with any other host it is
        // dropped.
        if (getLifecycleActivity() instanceof MainActivity) {
            ((MainActivity) getLifecycleActivity()).showNotification(audioGuide);
        }
    }

    @Override
    public void onAudioComplete() {
        // When a track completes, playback is stopped and the player slides away.
        hideMediaController();
    }

    @Override
    protected int getMasterTagId() {
        // The ad tag id comes from an integer resource.
        return getResources().getInteger(R.integer.ad_dashboard);
    }

    @Override
    protected void onAdLoaded() {
        super.onAdLoaded();

        // Once the ad has loaded, the adapter is set again so the grid is rebound.
        if (mRecyclerView != null && mAdapter != null) {
            mRecyclerView.setAdapter(mAdapter);
        }
    }

    @Override
    public int getFragmentType() {
        // Reports this fragment as a main screen.
        return TYPE_MAIN;
    }
}

/*
 * Shows the audio guide: a preview panel whose button slides up a list of tracks, and a
 * bottom-sheet media controller that plays them through the app-wide AudioGuideManager. Tapping a
 * track either offers a download dialog or starts playback, and a Timer refreshes the controller's
 * time labels and seek bar once per second. Download events from DataDownloadManager write
 * progress into the shared track objects and refresh the matching adapter rows. While some track
 * file is missing, a sticky footer decoration and a gesture detector offer a download-all action.
 * Playback and download listeners are registered in onResume and cleared in onPause, where the
 * timer is also stopped.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.AudioGuideManager;
import com.misalia.messefrankfurt.manager.DataDownloadManager;
import com.misalia.messefrankfurt.manager.DataModelManager;
import com.misalia.messefrankfurt.model.AudioGuide;
import com.misalia.messefrankfurt.model.DashboardItem;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.adapter.ListContentFooterViewAdapter;
import com.misalia.messefrankfurt.ui.adapter.ListContentRecyclerViewAdapter;
import com.misalia.messefrankfurt.ui.decoration.DividerDecoration;
import com.misalia.messefrankfurt.ui.decoration.StickyFooterDecoration;
import com.misalia.messefrankfurt.widget.RecyclerViewGestureDetector;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The fragment is its own listener for item clicks, playback events, download events, touches
 * intercepted on the list and per-row download icon taps.
 */
public class AudioGuideFragment extends AbstractBaseFragment implements IListContent.OnClickListener,
        AudioGuideManager.AudioGuideListener, DataDownloadManager.DataDownloadListener, RecyclerView.OnItemTouchListener, ListContentRecyclerViewAdapter.OnIconClickListener {

    /**
     * newInstance sets no arguments, so mFragmentType keeps TYPE_DASH unless arguments are
     * supplied some other way.
     */
    private static final String ARG_FRAGMENT_TYPE = "fragmentType";

    /**
     * Filled in onCreateView. When it is null, the list, controller and seek bar views are never
     * looked up and stay null.
     */
    private AudioGuide.AudioGuideList mPlaylist;
    /**
     * Fetched in onResume, or on demand in showMediaController. Its listener is pointed at this
     * fragment only between onResume and onPause.
     */
    private AudioGuideManager mAudioManager;

    private int mFragmentType = TYPE_DASH;

    /**
     * Drives the once-per-second controller refresh. updateTime cancels any previous instance
     * first, so at most one runs.
     */
    private Timer mTimer;

    private CoordinatorLayout mAudioGuideLayout;
    private Button mAudioGuideButton;
    private BottomSheetBehavior mBottomSheetBehavior;
    /**
     * True while the download dialog is open. A track click during that time goes straight to the
     * controller instead of opening a second dialog.
     */
    private boolean mBottomSheetIsVisible;
    private NestedScrollView mMediaController;
    private ImageView mAudioImage;
    private TextView mAudioTitle;
    private TextView mAudioSubTitle;
    private ImageView mSkipBackward;
    private ImageView mPlayPause;
    private ImageView mSkipForward;
    private TextView mCurrentTime;
    private TextView mTotalTime;
    private SeekBar mSeekBar;
    private ImageView mPreviewImage;
    private TextView mPreviewTitle;
    private TextView mPreviewSubtitle;
    private RecyclerView mRecyclerView;


    private ListContentFooterViewAdapter mAdapter;
    /**
     * Present only while at least one track file is missing. It is set back to null when removed,
     * which also stops onConfigurationChanged from rebuilding it.
     */
    private StickyFooterDecoration mDecor;
    /**
     * Wraps mDecor. It sees touches only while this fragment is registered as the list's item
     * touch listener.
     */
    private GestureDetector mRecyclerViewGestureDetector;

    /**
     * Its bottom edge is the offset handed to every StickyFooterDecoration this fragment builds.
     */
    RelativeLayout mPreviewLayout;

    public static AudioGuideFragment newInstance() {
        return new AudioGuideFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // The current value is the fallback, so a missing key leaves TYPE_DASH in place.
            mFragmentType = getArguments().getInt(ARG_FRAGMENT_TYPE, mFragmentType);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_audio_guide, container, false);
        final MesseFrankfurtApp fairApp = getFairApp();
        // Without the app object no view is bound, and every view field used later stays null.
        if (fairApp != null) {

            // Get Data Model Manager
            DataModelManager dataModelManager = fairApp.getDataModelManager();
            // A missing manager leaves mPlaylist null, which skips the whole list and controller
            // setup below.
            if (dataModelManager != null) {
                mPlaylist = dataModelManager.getAudioGuideData();
            }

            int highlightColor = getHighlightColor();

            // Get Views
            mAudioGuideLayout = view.findViewById(R.id.audioguide_layout);
            // The list layout stays hidden until the preview button is pressed, or until onResume
            // finds a track already playing or paused.
            mAudioGuideLayout.setVisibility(View.GONE);
            // Update views
            if (mPlaylist != null) {
                // Get audio guide list recycler view
                mRecyclerView = view.findViewById(R.id.audio_guide_list);
                DividerDecoration otherItemDecor = new DividerDecoration.Builder(getLifecycleActivity())
                        .setHeight(R.dimen.line_width)
                        .setColorResource(R.color.divider)
                        .build();
                mRecyclerView.setHasFixedSize(true);
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getLifecycleActivity()));
                mRecyclerView.addItemDecoration(otherItemDecor);
                RecyclerView.ItemAnimator animator = mRecyclerView.getItemAnimator();
                // Change animations are turned off so the frequent notifyItemChanged calls from
                // download progress redraw rows in place.
                if (animator instanceof SimpleItemAnimator) {
                    ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
                }

                // The adapter gets its own list, but the AudioGuide objects in it are the same
                // ones as in mPlaylist. Progress set through the adapter is therefore what
                // mPlaylist.resetProgress clears.
                mAdapter = new ListContentFooterViewAdapter(fairApp, new ArrayList<IListContent>(mPlaylist), this, R.layout.list_item_audio, null, null, getHighlightColor(), this);
                mRecyclerView.setAdapter(mAdapter);

                mMediaController = view.findViewById(R.id.audioControll);
                mAudioImage = view.findViewById(R.id.audio_image);
                mAudioTitle = view.findViewById(R.id.audioTitle);
                mAudioSubTitle = view.findViewById(R.id.audioSubTitle);

                mSkipBackward = view.findViewById(R.id.skipBack);
                mSkipBackward.setColorFilter(highlightColor);
                mPlayPause = view.findViewById(R.id.playPause);
                mPlayPause.setColorFilter(highlightColor);
                mSkipForward = view.findViewById(R.id.skipForward);
                mSkipForward.setColorFilter(highlightColor);

                mCurrentTime = view.findViewById(R.id.currentTime);
                mTotalTime = view.findViewById(R.id.fullTime);
                mSeekBar = view.findViewById(R.id.timeBar);

                mSeekBar.getProgressDrawable().setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                mSeekBar.getThumb().setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);

                mBottomSheetBehavior = BottomSheetBehavior.from(mMediaController);
                // The controller starts hidden. It is made non-hideable once a track is shown, and
                // hideable again only in onAudioComplete.
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                mBottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {

                    @Override
                    public void onStateChanged(View bottomSheet, int newState) {

                    }

                    @Override
                    public void onSlide(View bottomSheet, float slideOffset) {
                        if (mRecyclerView != null && mMediaController != null) {
                            // Bottom padding equals the part of the list the sheet currently
                            // covers. For example, a list 1000 px tall with the sheet top at 700
                            // gets 300 px of padding, so the last rows can still scroll into view.
                            mRecyclerView.setPadding(0, 0, 0, mRecyclerView.getHeight() - mMediaController.getTop());
                        }
                    }
                });

            }

            // Get text content
            FairConfiguration fairConfiguration = getFairConfiguration();

            String headerText = null;
            String footerText = null;
            String buttonText = null;

            if (fairConfiguration != null) {
                // All three texts come from the enabled "audio_guide" dashboard item. Without that
                // item they stay null.
                DashboardItem audioItem = fairConfiguration.findEnabledDashboardItem("audio_guide");
                if (audioItem != null) {
                    headerText = audioItem.getHeaderText();
                    footerText = audioItem.getFooterText();
                    buttonText = audioItem.getButtonText();
                }
            }

            // Get Preview Layout
            mPreviewLayout = view.findViewById(R.id.audio_guide_preview);

            // Get header view
            mPreviewTitle = view.findViewById(R.id.title);
            // A null header hides the title view; the highlight colour is still applied to it
            // below.
            if (headerText != null) {
                mPreviewTitle.setText(headerText);
            } else {
                mPreviewTitle.setVisibility(View.GONE);
            }
            mPreviewTitle.setTextColor(highlightColor);

            // Get footer view
            mPreviewSubtitle = view.findViewById(R.id.subtitle);
            if (footerText != null) {
                mPreviewSubtitle.setText(footerText);
            } else {
                mPreviewSubtitle.setVisibility(View.GONE);
            }
            mPreviewSubtitle.setTextColor(highlightColor);

            mPreviewImage = view.findViewById(R.id.previewImage);
            mPreviewImage.setColorFilter(highlightColor);

            // Update button
            mAudioGuideButton = view.findViewById(R.id.audio_guide_button);
            mAudioGuideButton.setBackgroundColor(highlightColor);

            if (buttonText != null) {
                mAudioGuideButton.setText(buttonText);
            }

            // The button works only with a playlist and non-empty button text. Otherwise it is
            // hidden, and the list can appear only through the playback check in onResume.
            if (mPlaylist != null && buttonText != null && !buttonText.isEmpty()) {

                mAudioGuideButton.setOnClickListener(v -> {
                    // The list becomes visible before the slide-up animation starts, so it
                    // animates in over the preview.
                    mAudioGuideLayout.setVisibility(View.VISIBLE);
                    trackPage(AudioGuideFragment.this);
                    Animation animation = AnimationUtils.loadAnimation(fairApp, R.anim.slide_up);
                    animation.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The preview is hidden only once the slide finishes, so it stays
                            // visible under the moving list.
                            mPreviewLayout.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                    });
                    mAudioGuideLayout.startAnimation(animation);
                });
            } else {
                mAudioGuideButton.setVisibility(View.GONE);
            }
        }

        // allFilesAreOffline also returns false when there is no playlist, so the null check on
        // mRecyclerView is what guards that case.
        if (!allFilesAreOffline() && mRecyclerView != null) {
            // Posting defers the work until after layout, so mPreviewLayout.getBottom() returns a
            // measured position rather than 0.
            mRecyclerView.post(() -> {
                mDecor = new StickyFooterDecoration(mAdapter, mPreviewLayout.getBottom());
                mRecyclerView.addItemDecoration(mDecor);
                mRecyclerViewGestureDetector = new GestureDetector(getLifecycleActivity(), new RecyclerViewGestureDetector(mDecor));
                // Registering the fragment routes list touches through onInterceptTouchEvent,
                // where the footer gesture triggers downloadAll.
                mRecyclerView.addOnItemTouchListener(AudioGuideFragment.this);
            });
        }

        return view;
    }

    /**
     * Check if Audio Guide List is currently visible
     */

    public boolean isAudioListVisible() {
        // False before onCreateView has bound the layout, and whenever the list is GONE or
        // INVISIBLE.
        return ((mAudioGuideLayout != null) && (mAudioGuideLayout.getVisibility() == View.VISIBLE));
    }

    /**
     * Show the Bottom Sheet if user clicks on an audio guide track
     */

    @Override
    public void onListContentClick(IListContent item) {

        MesseFrankfurtApp fairApp = getFairApp();
        if (item instanceof AudioGuide && fairApp != null) {
            AudioGuide audioTrack = (AudioGuide) item;
            // A track counts as downloaded when the file derived from its title exists. A missing
            // file with no dialog open offers to download; every other case plays the track,
            // streaming it if the file is absent.
            if (!fairApp.createAudioFile(audioTrack.getTitle()).exists() && !mBottomSheetIsVisible) {
                createBottomSheetDialog(audioTrack); // show download file dialog
            } else {
                showMediaController(audioTrack);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Pairs with removeDownloadListener in onPause, so download callbacks arrive only while
        // the fragment is resumed.
        DataDownloadManager downloadManager = MesseFrankfurtApp.getDownloadManager(getLifecycleActivity());
        if (downloadManager != null) {
            downloadManager.addDownloadListener(this);
        }

        final MesseFrankfurtApp fairApp = getFairApp();
        if (fairApp != null) {
            mAudioManager = fairApp.getAudioManager();
            // show media controller if audio is playing or paused
            if (mAudioManager.isPlaying() || mAudioManager.isPlayPaused()) {
                // When returning while the shared manager still has a track playing or paused, the
                // list and controller are restored directly and the preview is skipped.
                mPreviewLayout.setVisibility(View.INVISIBLE);
                mAudioGuideLayout.setVisibility(View.VISIBLE);
                showMediaController(mAudioManager.getPlayingTrack());

            }
            // The listener is set after showMediaController, and onPause clears it again.
            mAudioManager.setAudioGuideListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the UI refresh while the fragment is paused. The timer restarts only through
        // showMediaController or the resume button.
        destroyTimer();
        if (mAudioManager != null) {
            mAudioManager.setAudioGuideListener(null);
        }

        DataDownloadManager downloadManager = MesseFrankfurtApp.getDownloadManager(getLifecycleActivity());
        if (downloadManager != null) {
            downloadManager.removeDownloadListener(this);
            // Clears the per-track progress values when downloads stop reporting to this fragment.
            if (mPlaylist != null) {
                mPlaylist.resetProgress();
            }
        }
        Activity activity = getLifecycleActivity();
        if (activity instanceof MainActivity) {
            // Hides the activity's overall download progress bar, which completeProgress otherwise
            // keeps updating.
            activity.runOnUiThread(((MainActivity) activity)::hideProgressBar);
        }
    }

    private void createBottomSheetDialog(final AudioGuide audio) {

        if (audio != null && getLifecycleActivity() != null) {
            // Set before the dialog is shown and cleared by its dismiss listener. Both dialog
            // buttons dismiss first, so either choice clears the flag.
            mBottomSheetIsVisible = true;
            final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(getLifecycleActivity(), R.style.AppBottomSheetDialogTheme);
            View view = getLifecycleActivity().getLayoutInflater().inflate(R.layout.download_file_dialog, null);
            TextView info = view.findViewById(R.id.info);
            TextView loadNow = view.findViewById(R.id.loadNow);
            // Downloads this single track with all false, so the action is tracked. If the file
            // already exists, the controller opens instead.
            loadNow.setOnClickListener(v -> {
                bottomSheetDialog.dismiss();
                downloadAudio(audio, false);
            });
            TextView reserve = view.findViewById(R.id.reserve);
            // Skips the download and plays the track straight away, which streams it while the
            // file is absent.
            reserve.setOnClickListener(v -> {
                bottomSheetDialog.dismiss();
                showMediaController(audio);
            });
            info.setText(audio.getTitle());
            loadNow.setText(getString(R.string.audio_guide_download));
            reserve.setText(getString(R.string.audio_guide_listen));
            bottomSheetDialog.setContentView(view);
            bottomSheetDialog.setOnDismissListener(dialogInterface -> mBottomSheetIsVisible = false);
            bottomSheetDialog.show();
        }
    }

    /**
     * Binds the controller to a track: it sets labels and button handlers, starts the timer, and
     * starts playback unless this exact track is already loaded. It then expands and pins the
     * sheet once the manager has a track.
     */
    private void showMediaController(final AudioGuide currentTrack) {

        MesseFrankfurtApp fairApp = getFairApp();
        if (mMediaController != null && currentTrack != null && fairApp != null) {

            if (mAudioManager == null) {
                mAudioManager = fairApp.getAudioManager();
            }

            updateTrack(currentTrack.getImage_small(), currentTrack.getTitle(), currentTrack.getDisplaySubTitle());

            // The handlers are reassigned on every call; each one only forwards to the manager, so
            // reassigning is harmless.
            mSkipForward.setOnClickListener(v -> playNext(AudioGuideManager.PLAY_NEXT));

            mSkipBackward.setOnClickListener(v -> playNext(AudioGuideManager.PLAY_PREVIOUS));

            // Toggles between pause and resume. Resuming restarts the timer, which may have been
            // cancelled by onPause in the meantime.
            mPlayPause.setOnClickListener(v -> {
                if (!mAudioManager.isPlayPaused()) {
                    mAudioManager.pausePlaying();
                } else {
                    mAudioManager.resumePlaying();
                    updateTime();
                }
                updatePlayPause();
            });

            // Seek bar progress is treated as a 0–100 percentage of the track duration.
            mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && mAudioManager != null && mCurrentTime != null) {
                        // Converts the percentage to milliseconds for the label while dragging.
                        // For example, progress 25 of a 200000 ms track gives 50000 ms, shown via
                        // getPlayTimeString(50).
                        int currentPlayTime = seekBar.getProgress() * mAudioManager.getPlayDuration() / 100;
                        String playTime = mAudioManager.getPlayTimeString(currentPlayTime / 1000);
                        mCurrentTime.setText(playTime);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Seeking happens only when the drag ends, so playback does not jump on every
                    // move.
                    if (mAudioManager != null) {
                        int currentPlayTime = seekBar.getProgress() * mAudioManager.getPlayDuration() / 100;
                        mAudioManager.setPlayTime(currentPlayTime);
                    }
                }
            });

            // The timer's first tick runs at once on the timer thread and posts its UI update. The
            // labels set just below may therefore be overwritten almost immediately.
            updateTime();
            mCurrentTime.setText(mAudioManager.getPlayTimeString());
            mTotalTime.setVisibility(View.VISIBLE);
            mTotalTime.setText(mAudioManager.getPlayTimeString(currentTrack.getLength()));

            // Tracks are compared by reference. Playback restarts unless this very object is
            // already the playing or paused track, so tapping the current track does not restart
            // it.
            if (!((mAudioManager.isPlaying() || mAudioManager.isPlayPaused()) && mAudioManager.getPlayingTrack() == currentTrack)) {
                mAudioManager.startPlaying(mPlaylist, mPlaylist.indexOf(currentTrack));
            }

            // The sheet is expanded only when the manager actually holds a track.
            if (mAudioManager.getPlayingTrack() != null) {

                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);

                // Posted so the controller height is measured before it becomes the list's bottom
                // padding. Making the sheet non-hideable then stops the user from swiping it away.
                mMediaController.post(() -> {
                    if (mRecyclerView != null) {
                        mRecyclerView.setPadding(0, 0, 0, mMediaController.getHeight());
                    }
                    mBottomSheetBehavior.setHideable(false);
                });

            }

            updatePlayPause();
        }
    }

    /**
     * The pause icon shows whenever the manager is not paused, which includes after the track
     * finishes. The play icon shows only while paused.
     */
    private void updatePlayPause() {

        if (mPlayPause != null && mAudioManager != null) {
            if (!mAudioManager.isPlayPaused()) {
                mPlayPause.setImageResource(R.drawable.ic_audio_pause);
            } else {
                mPlayPause.setImageResource(R.drawable.ic_audio_play);
            }
            mPlayPause.setColorFilter(getHighlightColor());
        }
    }

    private void updateTime() {

        // only one timer may run at a time
        destroyTimer();

        mTimer = new Timer();

        // Runs with no initial delay and a 1000 ms period on the Timer's own thread. Each tick
        // posts its view updates to the UI thread, and nothing runs when the fragment has no
        // activity.
        mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {

                if (getLifecycleActivity() != null) {
                    getLifecycleActivity().runOnUiThread(() -> {

                        String currentTime = mAudioManager.getPlayTimeString();
                        mCurrentTime.setText(currentTime);

                        int duration = mAudioManager.getPlayDuration();

                        // A duration of 0 or less means nothing is loaded yet, and that branch
                        // also avoids dividing by zero.
                        if (duration > 0) {
                            // Example: a duration of 180000 ms at 45000 ms played gives 135000 ms
                            // remaining, shown with a "- " prefix. The bar goes to 45000 * 100 /
                            // 180000 = 25.
                            int remainingTime = duration - mAudioManager.getPlayTime();
                            String playTimeRemaining = mAudioManager.getPlayTimeString(remainingTime / 1000);

                            mTotalTime.setVisibility(View.VISIBLE);
                            mTotalTime.setText(String.format("- %s", playTimeRemaining));

                            mSeekBar.setProgress(mAudioManager.getPlayTime() * 100 / duration);

                            // Check if track is finished
                            if (mSeekBar.getProgress() == 100) {
                                // Integer division reaches 100 only when the play time equals the
                                // duration. At that point the icon is refreshed; the timer itself
                                // keeps running.
                                updatePlayPause();
                            }
                        } else {
                            // The remaining-time label is hidden without being cleared, and the
                            // bar is reset to the start.
                            mTotalTime.setVisibility(View.INVISIBLE);
                            mSeekBar.setProgress(0);
                        }
                    });
                }
            }
        }, 0, 1000);
    }

    private void destroyTimer() {

        if (mTimer != null) {
            // Cancelling stops future runs. Nulling the field tells updateTime that no timer is
            // active.
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * direction is one of the manager's PLAY_NEXT or PLAY_PREVIOUS values.
     */
    private void playNext(int direction) {
        mAudioManager.playNext(direction);
        updatePlayPause();
        AudioGuide currentTrack = mAudioManager.getPlayingTrack();
        // This path shows the formatted track length as the subtitle, whereas showMediaController
        // and onAudioPlay show the track's display subtitle.
        updateTrack(currentTrack.getImage_small(), currentTrack.getTitle(), mAudioManager.getPlayTimeString(currentTrack.getLength()));
    }

    /**
     * The third argument fills the subtitle view; callers pass either a display subtitle or a
     * formatted length.
     */
    private void updateTrack(String image, String title, String duration) {
        MesseFrankfurtApp fairApp = getFairApp();
        if (fairApp != null) {
            if (mAudioImage != null) {
                fairApp.loadLogoInto(image, mAudioImage);
            }
            if (mAudioTitle != null) {
                mAudioTitle.setText(title);
            }
            if (mAudioSubTitle != null) {
                mAudioSubTitle.setText(duration);
            }
        }
    }

    /**
     * all is true when called from downloadAll. That suppresses the per-track analytics event and
     * the opening of the controller for a file that already exists.
     */
    private void downloadAudio(AudioGuide audioTrack, boolean all) {
        DataDownloadManager downloadManager = MesseFrankfurtApp.getDownloadManager(getLifecycleActivity());
        MesseFrankfurtApp fairApp = getFairApp();

        if (downloadManager != null && fairApp != null) {
            String name = audioTrack.getTitle();
            File audioFile = fairApp.createAudioFile(name);
            Uri uri = Uri.fromFile(audioFile);

            // Nothing happens when the file is missing and there is no network; no message is
            // shown.
            if (!audioFile.exists()) {
                if (isNetworkAvailable()) {
                    // The track id goes with the request, and progress and finish callbacks use it
                    // to find the row in setDownloadProgress.
                    downloadManager.downloadFile(Uri.parse(audioTrack.getStream_url()), name, uri, audioTrack.getId(), AudioGuide.TAG, fairApp);
                    if (!all) {
                        trackAction("audio_guide", "28", String.format("%s%s", "download_", audioTrack.getTitle()));
                    }
                }
            } else if (!all) {
                showMediaController(audioTrack);
            }
        }
    }

    /**
     * Returns true only when every track's title-derived file exists, and for an empty playlist.
     * It returns false when the playlist or app is null.
     */
    private boolean allFilesAreOffline() {

        MesseFrankfurtApp fairApp = getFairApp();
        if (mPlaylist != null && fairApp != null) {
            for (AudioGuide track : mPlaylist) {
                File audioFile = fairApp.createAudioFile(track.getTitle());
                if (!audioFile.exists()) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    private void downloadAll() {
        if (mPlaylist != null) {
            if (isNetworkAvailable()) {
                trackAction("audio_guide", "28", "download_all");

                // The footer and its gesture are removed before queueing, so a second gesture
                // cannot start the downloads again.
                removeFooterDecoration();

                // Files already present are skipped inside downloadAudio, so only missing tracks
                // are requested.
                for (AudioGuide track : mPlaylist) {
                    downloadAudio(track, true);
                }
            }
        }
    }

    private void removeFooterDecoration() {
        // This needs the same three conditions as the removal in onDownloadFinished. The gesture
        // detector is kept, but it no longer receives touches once the listener is removed.
        if (mRecyclerView != null && mDecor != null && mRecyclerViewGestureDetector != null) {
            mRecyclerView.removeItemDecoration(mDecor);
            mRecyclerView.removeOnItemTouchListener(this);
            mDecor = null;
        }
    }


    /**
     * Returns null when the activity has no fair configuration.
     */
    @Override
    public String getTitle(MainActivity mainActivity) {
        String title = null;

        FairConfiguration fairConfiguration = mainActivity.getFairConfiguration();
        if (fairConfiguration != null) {
            title = fairConfiguration.getTitle("audio_guide");
        }

        return title;
    }

    @Override
    public int getFragmentType() {
        return mFragmentType;
    }

    /**
     * Keeps the controller text in step when the manager moves on to another track by itself.
     */
    @Override
    public void onAudioPlay(AudioGuide audioTrack) {
        updateTrack(audioTrack.getImage_small(), audioTrack.getTitle(), audioTrack.getDisplaySubTitle());
    }

    @Override
    public void onAudioError(String error) {
        if (getLifecycleActivity() instanceof MainActivity) {
            ((MainActivity) getLifecycleActivity()).showNotification(error);
        }
    }

    @Override
    public void onAudioComplete() {
        // The sheet is made hideable first, because a non-hideable bottom sheet does not accept
        // the hidden state. The manager is stopped only when the sheet exists.
        if (mBottomSheetBehavior != null) {
            mBottomSheetBehavior.setHideable(true);
            mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            if (mAudioManager != null) {
                mAudioManager.stopPlaying();
            }
        }
    }

    /**
     * Marks the row as complete and then redraws the whole list so download icons update. Once
     * every file exists, the footer and its touch handling are removed.
     */
    @Override
    public void onDownloadFinished(String id) {
        setDownloadProgress(id, 100);
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
            if (allFilesAreOffline() && mRecyclerView != null && mDecor != null && mRecyclerViewGestureDetector != null) {
                mRecyclerView.removeItemDecoration(mDecor);
                mRecyclerView.removeOnItemTouchListener(this);
                mDecor = null;
            }
        }
    }

    @Override
    public void onProgress(String id, int progress) {
        setDownloadProgress(id, progress);
    }

    /**
     * Forwards overall progress to the activity's bar on the UI thread, because download callbacks
     * may arrive on another thread.
     */
    @Override
    public void completeProgress(int progress) {
        Activity activity = getLifecycleActivity();
        if (activity instanceof MainActivity) {
            activity.runOnUiThread(() -> ((MainActivity) activity).setDownloadProgress(progress));
        }
    }

    @Override
    public void onDownloadFailed(String error) {
        showNotification(error);
    }

    // Download progress

    public void setDownloadProgress(String id, int progress) {
        // Searches the rows linearly and stops at the first id match. A row is redrawn only when
        // its value actually changed, so repeating 40 then 40 triggers a single notify. A position
        // of -1 means no match or no change.
        if (mAdapter != null && isAdded()) {
            int position = -1;
            for (int i = 0; i < mAdapter.getItemCount(); i++) {
                IListContent content = mAdapter.getItem(i);
                if (content instanceof AudioGuide) {
                    AudioGuide track = (AudioGuide) content;
                    if (TextUtils.equals(track.getId(), id)) {
                        if (track.getProgress() != progress) {
                            track.setProgress(progress);
                            position = i;
                        }
                        break;
                    }
                }
            }
            if (position >= 0) {
                final int itemPosition = position;
                // The adapter notification is posted to the UI thread because progress callbacks
                // may come from a background thread.
                getLifecycleActivity().runOnUiThread(() -> mAdapter.notifyItemChanged(itemPosition));
            }
        }
    }

    /**
     * RecyclerView On Touch Listener //
     */

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        if (mRecyclerViewGestureDetector != null && mRecyclerViewGestureDetector.onTouchEvent(e)) {
            downloadAll();
            return true;
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Waits 250 ms so the new layout settles, then rebuilds the footer at the new preview
        // bottom. Nothing happens once mDecor has been removed.
        if (newConfig.orientation != Configuration.ORIENTATION_UNDEFINED) {
            new Handler().postDelayed(() -> {
                if (mRecyclerView != null && mDecor != null) {
                    mRecyclerView.removeItemDecoration(mDecor);
                    mDecor = new StickyFooterDecoration(mAdapter, mPreviewLayout.getBottom());
                    mRecyclerView.addItemDecoration(mDecor);
                }
            }, 250);
        }
    }

    @Override
    public void onListContentClick(String id, String type, IListContent content) {

    }

    /**
     * A tap on a row's icon downloads that single track, or opens the controller if its file
     * already exists.
     */
    @Override
    public void onIconClick(IListContent item) {
        if (item instanceof AudioGuide) {
            downloadAudio((AudioGuide) item, false);
        }
    }

}

/*
 * Bottom sheet offering two actions for one saved download entry: open it now, or reserve it for
 * later. The caller must pass the app through setApp and the entry through setMyDownload before
 * the view is created, because onCreateView decodes the entry's JSON into either a Video or a
 * Download and labels the buttons from that. onClick then routes the tapped button to showVideo,
 * downloadFile or saveDownload and dismisses the sheet. downloadFile relies on the hosting
 * MainActivity for the fair configuration, notifications and opening files, and on the app's
 * download manager for fetching.
 */
package com.misalia.messefrankfurt.widget;

import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.DataDownloadManager;
import com.misalia.messefrankfurt.manager.DatabaseManager;
import com.misalia.messefrankfurt.model.Download;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.model.MyDownload;
import com.misalia.messefrankfurt.model.Video;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.utils.GsonUtils;

import java.io.File;

public class CustomBottomSheetDialogFragment extends BottomSheetDialogFragment
        implements View.OnClickListener {

    /**
     * Returns the host activity; showVideo and downloadFile cast it to MainActivity, and it is
     * null while the fragment is detached.
     */
    public final FragmentActivity getLifecycleActivity() { return getActivity(); }

    private TextView mInfo;
    private TextView mLoadNow;
    private TextView mReserve;

    /**
     * Needed by every action; while it is null the buttons do nothing and the sheet stays open.
     */
    private MesseFrankfurtApp mApp;
    private MyDownload mMyDownload;

    /**
     * The entry's download type; "Video" selects the video branch in updateButtonText, any other
     * value the file branch.
     */
    private String mType;
    /**
     * updateButtonText clears one of these two and decodes the other, and which one is set decides
     * what each button does in onClick.
     */
    private Download mDownload;
    private Video mVideo;

    public void setApp(MesseFrankfurtApp app) {
        mApp = app;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.download_file_dialog, container, false);

        mInfo = v.findViewById(R.id.info);

        mLoadNow = v.findViewById(R.id.loadNow);
        mLoadNow.setOnClickListener(this);

        mReserve = v.findViewById(R.id.reserve);
        mReserve.setOnClickListener(this);

        updateButtonText();

        return v;
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setStyle(STYLE_NO_TITLE, R.style.AppBottomSheetDialogTheme);

        return super.onCreateDialog(savedInstanceState);
    }

    /**
     * A null argument is ignored, so an entry set earlier is kept.
     */
    public void setMyDownload(MyDownload myDownload) {
        if (myDownload != null) {
            mMyDownload = myDownload;
        }
    }

    /**
     * Sets the file to act on directly; updateButtonText overwrites it whenever an entry and the
     * app are both present.
     */
    public void setDownload(Download object) {
        mDownload = object;
    }

    /**
     * Runs only from onCreateView, so an entry set after the view exists changes neither the
     * labels nor the decoded objects.
     */
    private void updateButtonText() {
        if (mMyDownload != null && mApp != null) {
            // Get download type
            mType = mMyDownload.getDownloadType();

            // The entry must carry a download type here; a null type makes this comparison throw.
            if (mType.equals("Video")) {
                mInfo.setText(getString(R.string.common_video));
                mLoadNow.setText(getString(R.string.near_watch_video));

                // Unpacking the video info and store it locally for use in onClick
                mVideo = GsonUtils.getInstance().fromJson(mMyDownload.getJson(), Video.class);

                // Cleared so onClick cannot act on a file left over from setDownload when the
                // entry is a video.
                mDownload = null;
            } else {
                mVideo = null;

                // Unpacking the download info and store it locally for use in onClick
                mDownload = GsonUtils.getInstance().fromJson(mMyDownload.getJson(), Download.class);

                // Build the name for the local file
                String saveName = Download.createSaveName(mDownload.getTitle(), mDownload.getFile());
                // When the file named from the title and file name already exists locally, the
                // first button is relabelled to show it; otherwise the layout's default label
                // stays.
                File file = mApp.createFile(saveName);
                if (file.exists()) {
                    mLoadNow.setText(getString(R.string.show));
                }
            }
        }
    }

    /**
     * The first button prefers the video and the second prefers the file; with mApp null nothing
     * happens and the sheet is not dismissed.
     */
    public void onClick(View v) {
        // Click on one of the two buttons
        if (mApp != null) {

            if (v == mLoadNow) {
                // Show the video
                if (mVideo != null) {
                    showVideo();
                } else if (mDownload != null) {
                    // Fetch the download, or open it if it is already stored
                    downloadFile(true);
                }
            } else if (v == mReserve) {
                if (mDownload != null) {
                    // Fetch download later
                    downloadFile(false);
                } else if (mVideo != null) {
                    // Save the video for later use
                    saveDownload();
                }
            }

            // Dismisses after either button, even when no action ran because neither object was
            // set.
            dismiss();
        }
    }

    private void showVideo() {
        ((MainActivity) getLifecycleActivity()).showVideo(mVideo);
    }

    /**
     * Downloads the selected file, or opens it if it is already stored locally
     */
    private void downloadFile(boolean directRequest) {
        // directRequest is true for the first button (download, or open if already stored) and
        // false for the reserve button, which also stores the entry. Every step needs a file name,
        // a MainActivity host, a fair configuration and a download manager; if any is missing
        // nothing happens, not even the save.
        String fileName = mDownload.getFile();
        if (fileName != null && getLifecycleActivity() instanceof MainActivity) {
            if (mApp != null) {
                String title = mDownload.getTitle();

                // Build the url to load from
                FairConfiguration fairConfiguration =
                        ((MainActivity) getLifecycleActivity()).getFairConfiguration();
                if (fairConfiguration != null) {
                    String downloadUrl = fairConfiguration.buildDownloadUrl(fileName);

                    // Fetch the download manager
                    DataDownloadManager downloadManager =
                            MesseFrankfurtApp.getDownloadManager(getLifecycleActivity());
                    if (downloadManager != null) {
                        // Build the name for the local file
                        String saveName = Download.createSaveName(title, fileName);

                        // The local name is built the same way as in updateButtonText, so this
                        // existence check matches the label shown on the button.
                        File file = mApp.createFile(saveName);
                        if (!file.exists()) {
                            // Without network only a notification is shown and no download is
                            // queued.
                            if (mApp.isNetworkAvailable()) {
                                Uri fileUri = Uri.fromFile(file);

                                // Picks the type string handed to the download manager: "Download"
                                // for the first button, "reserve_download" for the reserve button.
                                String downloadType =
                                        (directRequest) ? "Download" : "reserve_download";

                                downloadManager.downloadFile(Uri.parse(downloadUrl), saveName,
                                        fileUri, mDownload.getId(), downloadType, mApp);
                            } else {
                                ((MainActivity)getLifecycleActivity()).
                                        showNotification(getString(R.string.no_network));
                            }

                            // Even if nothing was downloaded, the reserve button saved the dl
                            if (!directRequest) {
                                saveDownload();
                            }
                        } else {
                            // An existing file is opened only for the first button, after a
                            // documentdetail page view is tracked with the title.
                            if (!directRequest) {
                                // Already downloaded. Try to save it.
                                saveDownload();
                            } else if (getLifecycleActivity() instanceof MainActivity) {
                                MesseFrankfurtApp.getTrackingManager(getLifecycleActivity()).
                                        trackPage("documentdetail", title);

                                // open file
                                ((MainActivity) getLifecycleActivity()).openFile(file);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Stores the entry in the database; if the app or entry is missing a short toast appears
     * instead, while a missing database manager ends the call without any message.
     */
    private void saveDownload() {
        if (mApp != null && mMyDownload != null) {
            DatabaseManager databaseManager = mApp.getDatabaseManager();
            if (databaseManager != null) {
                databaseManager.insertDownload(mMyDownload);
            }
        } else {
            Toast.makeText(getLifecycleActivity(), "Fail", Toast.LENGTH_SHORT).show();
        }
    }
}

package com.misalia.messefrankfurt.ui.fragment;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.DataDownloadManager;
import com.misalia.messefrankfurt.manager.DatabaseManager;
import com.misalia.messefrankfurt.model.Download;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.model.Video;
import com.misalia.messefrankfurt.net.RequestFactory;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.adapter.MyDownloadsStickyViewAdapter;
import com.misalia.messefrankfurt.ui.decoration.DividerDecoration;
import com.misalia.messefrankfurt.ui.decoration.StickyHeaderDecoration;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The Overview with all MyDownloads
 */
public class MyDownloadsOverviewFragment extends AbstractBaseFragment implements IListContent.OnClickListener, View.OnClickListener, Animation.AnimationListener {
    //User Interface
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private LinearLayout mButtonLayout;
    private TextView mDeleteButton;
    private TextView mCheckAllButton;
    //Animation
    private Animation mSlideUp;
    private Animation mSlideDown;
    //Adapter and Helper
    private MyDownloadsStickyViewAdapter mAdapter;
    private StickyHeaderDecoration mDecor;
    private ArrayList<IListContent> mItems;
    //Other Values
    private String mTitle;

    public MyDownloadsOverviewFragment() {
    }

    /**
     * Create a new Instance from the MyDownloadsOverviewFragment
     * @return the new Instance
     */
    public static MyDownloadsOverviewFragment newInstance() {
        return new MyDownloadsOverviewFragment();
    }

    /**
     * Saves the contents and the title for the MyDownloadsOverviewFragment
     * @param title the title for the fragment
     * @param items the contents for the fragment
     */
    public void setItems(String title, ArrayList<IListContent> items) {
        // Keeps the list as passed. It must be set before onCreateView, because loadItems reads
        // mItems only there, and the update task reads it on a background thread.
        mTitle = title;
        mItems = items;
    }

    public String getTitle() {
        return mTitle;
    }

    @Override
    public int getFragmentType() {
        return TYPE_SUB;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Inflate Fragment
        View view = inflater.inflate(R.layout.fragment_my_downloads_overview, container, false);

        //Create a Divider for the RecyclerView
        DividerDecoration itemDecoration = new DividerDecoration.Builder(getLifecycleActivity())
                .setHeight(R.dimen.line_width)
                .setColorResource(R.color.divider)
                .build();
        //Set the divider to the RecyclerView
        mRecyclerView = (RecyclerView) view.findViewById(R.id.downloadList);
        mRecyclerView.addItemDecoration(itemDecoration);

        // The one highlight color is applied to the button bar and to both button texts below.
        int highlightColor = getHighlightColor();

        //Set the background for the bottom Layout
        mButtonLayout = (LinearLayout) view.findViewById(R.id.buttonLayout);
        mButtonLayout.setBackgroundColor(highlightColor);

        //Set the CheckAll Button at the bottom with the highlight Color
        mCheckAllButton = (TextView) view.findViewById(R.id.checkAll);
        mCheckAllButton.setTextColor(highlightColor);
        mCheckAllButton.setOnClickListener(this);

        //Set the Delete Button at the bottom with the highlight Color
        mDeleteButton = (TextView) view.findViewById(R.id.delete);
        mDeleteButton.setTextColor(highlightColor);
        mDeleteButton.setOnClickListener(this);

        //Create Animation Slide up
        mSlideUp = AnimationUtils.loadAnimation(getLifecycleActivity(),
                R.anim.slide_up);
        // This fragment is the listener, so onAnimationStart and onAnimationEnd can show or hide
        // the button bar and adjust the list padding.
        mSlideUp.setAnimationListener(this);

        //Create Animation Slide down
        mSlideDown = AnimationUtils.loadAnimation(getLifecycleActivity(),
                R.anim.slide_down);
        mSlideDown.setAnimationListener(this);

        //Set the SwipeToRefresh Function to the RecyclerView
        mSwipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        // Pull to refresh runs the update check; the spinner is stopped in the task's
        // onPostExecute.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                //Check for updated Downloads
                checkForDownloadUpdates();
            }
        });

        //Load the items to the RecyclerView
        loadItems();

        return view;
    }

    /**
     * Checks if the Downloads needs to be Updated
     */
    private void checkForDownloadUpdates() {
        // onPostExecute runs on the main thread, so the spinner is reset there. This happens even
        // when the check found nothing or had no items.
        new CheckForDownloadUpdatesTask(){
            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }.execute();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        MesseFrankfurtApp app = getFairApp();
        if(app != null){
            // onPause hides the toolbar button, so it is shown again on every resume. The rebind
            // picks up changes made while another screen was open.
            showToolbarButton(R.string.edit, this);
            if(mAdapter != null){
                mAdapter.notifyDataSetChanged();
            }
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        hideToolbarButton();
    }

    private void loadItems() {
        MesseFrankfurtApp app = getFairApp();
        if (app != null) {
            // With a null or empty list no adapter or layout manager is set. All later adapter
            // calls are guarded, so edit, check all and delete do nothing.
            if (mItems != null && mItems.size() > 0) {
                //Sets the RecyclerView Adapter to a new MyDownloadsStickyViewAdapter with the right items in it
                mAdapter = new MyDownloadsStickyViewAdapter(app, mItems, this, R.layout.list_item_download, getHighlightColor());
                mDecor = new StickyHeaderDecoration(mAdapter);
                // Index 1 places the sticky header after the divider added in onCreateView, so the
                // header is drawn over the dividers.
                mRecyclerView.addItemDecoration(mDecor, 1);
                mAdapter.setSectionsEnabled(true, false);
                LinearLayoutManager manager = new LinearLayoutManager(getLifecycleActivity());
                mRecyclerView.setLayoutManager(manager);
                mRecyclerView.setAdapter(mAdapter);
            }
        }
    }

    @Override
    public void onListContentClick(IListContent item) {
        //If the clicked item is a Video open it, otherwise open the Download
        if (item instanceof Video) {
            openVideo((Video) item);
        } else if (getLifecycleActivity() instanceof MainActivity) {
            if (item instanceof Download) {
                ((MainActivity) getLifecycleActivity()).openDownload((Download) item);
            }
        }
    }

    /**
     * Opens the clicked video and sends the Id, Url, Title, Value and the Description to the new Fragment
     * @param video object with all informations from a Video
     */
    private void openVideo(Video video) {
        String videoId = video.getId();
        //Saves Informations for the video fragment
        Bundle data = new Bundle();
        // VideoFragment receives these values under these exact keys.
        data.putString("id", videoId);
        data.putString("url", video.getUrl());
        data.putString("title", video.getTitle());
        data.putString("value", video.getValue());
        data.putString("description", video.getDescription());
        //The new Fragment with the video is open
        if (getLifecycleActivity() instanceof MainActivity)
            ((MainActivity) getLifecycleActivity()).showFragment(VideoFragment.class, data);
    }

    @Override
    public void onListContentClick(String sectionTitle, String sectionSubtitle, IListContent data) {

    }

    @Override
    public String getTitle(MainActivity activity) {
        return mTitle;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The toolbar button enters edit mode. The cancel listener undoes each step and reinstalls
        // this fragment as the edit handler.
        if (id == R.id.toolbarButton) {
            showCheckBoxes(true);
            mButtonLayout.startAnimation(mSlideUp);
            hideNavigationIcon();
            showToolbarButton(R.string.cancel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCheckBoxes(false);
                    mButtonLayout.startAnimation(mSlideDown);
                    showNavigationIcon(R.drawable.ic_navbar_back);
                    showToolbarButton(R.string.edit, MyDownloadsOverviewFragment.this);
                }
            });
        } else if (id == R.id.checkAll) {
            checkAll();
        } else if (id == R.id.delete) {
            // Deleting first means showNormalView sees the reduced item count and can leave the
            // screen if nothing remains.
            delete();
            showNormalView();
        }
    }

    /**
     * Saves the checked items and calls the delete Function
     */
    private void delete() {
        if (mAdapter != null) {
            ArrayList<IListContent> toDelete = mAdapter.getCheckedItems();
            deleteDownloads(toDelete);
        }
    }

    /**
     * Set if the CheckBoxes should be visible to the user
     * @param toggle if true the CheckBoxes are visible otherwise not
     */
    private void showCheckBoxes(boolean toggle) {
        if (mAdapter != null) {
            mAdapter.showCheckBoxes(toggle);
        }
    }

    /**
     * Checks all items in the recyclerview
     */
    private void checkAll() {
        if (mAdapter != null) {
            mAdapter.checkAll(true);
        }
    }

    /**
     * Shows the normal Toolbar
     */
    private void showNormalView() {
        int count = 0;
        if (mAdapter != null)
            count = mAdapter.getItemCount();
        //If the Overview is empty go back
        if (count == 0 && getLifecycleActivity() != null)
            getLifecycleActivity().onBackPressed();
        else {
            showCheckBoxes(false);
            mButtonLayout.startAnimation(mSlideDown);
            showNavigationIcon(R.drawable.ic_navbar_back);
            showToolbarButton(R.string.edit, this);
        }
    }

    /**
     * Deletes the given Items from the list
     * @param items the selected Items to be deleted
     */
    private void deleteDownloads(ArrayList<IListContent> items) {
        if (items != null) {
            MesseFrankfurtApp app = getFairApp();
            if (app != null) {
                DatabaseManager manager = app.getDatabaseManager();
                if (manager != null) {
                    // Items with a null or empty id are skipped. The row and file are removed only
                    // when the database delete returns true, so a failed delete keeps both.
                    // mAdapter is non-null here because delete() checks it.
                    for (IListContent download : items) {
                        String id = download.getId();
                        if (id != null && !id.isEmpty()) {
                            //Remove download from the database and if the execution was true delete the user selected file
                            boolean update = manager.deleteDownload(id);
                            if (update) {
                                mAdapter.removeItem(id);
                                // Only Download items have a local file; other content is removed
                                // from the database and the list only.
                                if (download instanceof Download) {
                                    Download dow = (Download) download;
                                    deleteFile(dow.getTitle(), dow.getFile());
                                }
                            }

                        }
                    }
                }
            }
        }
    }

    /**
     * Deletes the given file
     * @param title filename to be deleted
     * @param file full filename to be deleted
     */
    private void deleteFile(String title, String file) {
        MesseFrankfurtApp app = getFairApp();
        if (app != null) {
            // The name is rebuilt from title and file, so it must match the name used when the
            // file was saved. The result of delete() is ignored.
            String filename = Download.createSaveName(title, file);
            File fileToDelete = app.createFile(filename);
            if (fileToDelete.exists()) {
                fileToDelete.delete();
            }
        }
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // Made visible at the start so the slide up is seen.
        if (animation == mSlideUp)
            mButtonLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (animation == mSlideDown) {
            // After sliding down, the bar is removed, the padding reset and the rows rebound.
            mButtonLayout.setVisibility(View.GONE);
            mRecyclerView.setPadding(0, 0, 0, 0);
            if (mAdapter != null)
                mAdapter.notifyDataSetChanged();
        } else if (animation == mSlideUp) {
            // Bottom padding equal to the bar height keeps the last row from sitting under the
            // bar. The height is measured because the bar has been visible since the animation
            // started.
            mRecyclerView.setPadding(0, 0, 0, mButtonLayout.getHeight());
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    /**
     * Runs one HEAD request per Download in mItems on a worker thread.
     */
    private class CheckForDownloadUpdatesTask extends AsyncTask<Void, Void, Void>{

        public CheckForDownloadUpdatesTask(){}

        @Override
        protected Void doInBackground(Void... voids) {
            MesseFrankfurtApp app = getFairApp();
            FairConfiguration configuration = getFairConfiguration();
            if(app != null && configuration != null && mItems != null){
                for(IListContent item : mItems){
                    if(item instanceof Download){
                        Download download = (Download)item;
                        String saveName = download.getSaveName();
                        File file = app.createFile(saveName);
                        String url = configuration.buildDownloadUrl(download.getFile());
                        // Sends the local file's last-modified time, or 0 when no local copy
                        // exists.
                        Request request = RequestFactory.createModifiedHeadRequest(url, file != null && file.exists() ? file.lastModified() : 0);
                        Response response = null;
                        try {
                            Call call = app.getOkHttpClient().newCall(request);
                            response = call.execute();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // -1 marks a failed call with no response, so no download starts.
                        int errorCode = -1;
                        if(response != null){
                            errorCode = response.code();
                            // Closing the response releases its connection back to OkHttp.
                            response.close();
                        }

                        // Only 200 triggers a fresh download; every other code leaves the file as
                        // it is.
                        if(errorCode == 200){
                            DataDownloadManager downloadManager = app.getDownloadManager();
                            if(downloadManager != null){
                                // Downloads again into the same local file the check was made
                                // against.
                                downloadManager.downloadFile(Uri.parse(url), download.getTitle(), Uri.fromFile(file), download.getId(), "reserve_download", app);
                            }
                            Log.d("Download", "File Needs update: " + saveName);
                        }
                    }
                }
            }
            return null;
        }
    }
}

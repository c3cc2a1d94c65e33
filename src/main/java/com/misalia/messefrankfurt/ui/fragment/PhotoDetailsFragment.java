/*
 * Shows one photo stored for a favorited list entry and offers menu actions to delete it or to
 * share it. newInstance packs the content's sync key, content type and photo name into the
 * arguments. onCreateView reads them back, looks up the matching WatchListItem through the
 * FavoriteManager and loads the image file only if that item exists. Delete removes the photo name
 * from the item's photo list, stores the watch list for that type and navigates back. Share
 * records a tracking event and opens PhotoShareFragment with the same id, type and photo name.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.FavoriteManager;
import com.misalia.messefrankfurt.manager.TrackingManager;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.model.WatchListItem;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.adapter.ListContentRecyclerViewAdapter;
import com.misalia.messefrankfurt.utils.FileUtils;
import com.misalia.messefrankfurt.utils.TintUtils;

import java.util.ArrayList;

public class PhotoDetailsFragment extends AbstractBaseFragment {


    private static final String KEY_PHOTO = "photo";

    private static final String KEY_ID = "id";

    private static final String KEY_TYPE = "type";
    private FavoriteManager mFavMgr;
    private String mId;
    private String mType;
    private WatchListItem mWatchListItem;
    private ImageView mImageView;
    private String mPhoto;
    private ArrayList<FairConfiguration.Service> mSerivces;

    private RecyclerView mRecyclerView;
    private ListContentRecyclerViewAdapter mAdapter;


    public PhotoDetailsFragment() {
        // Required empty public constructor
    }

    /**
     * content must be non-null; its sync key and content type together form the key that
     * onCreateView later uses to find the WatchListItem.
     */
    public static PhotoDetailsFragment newInstance(IListContent content, String photo) {
        PhotoDetailsFragment fragment = new PhotoDetailsFragment();
        Bundle args = new Bundle();
        args.putString(KEY_ID, content.getSyncKey());
        args.putString(KEY_TYPE, content.getContentType());
        args.putString(KEY_PHOTO, photo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_photo_details, container, false);

        mImageView = view.findViewById(R.id.imagePhoto);

        // Arguments are read here rather than in onCreate, so the fields are filled again whenever
        // the view is recreated. Without arguments, the id, type and photo stay null and no image
        // is loaded.
        if (getArguments() != null) {
            mId = getArguments().getString(KEY_ID);
            mType = getArguments().getString(KEY_TYPE);
            mPhoto = getArguments().getString(KEY_PHOTO);
            mFavMgr = MesseFrankfurtApp.getFavoriteManager(getLifecycleActivity());

            if (mFavMgr != null) {
                mWatchListItem = mFavMgr.getWatchListItem(mId, mType);
            }

        }

        MesseFrankfurtApp app = getFairApp();
        // The image loads only when a watch list entry was found for the id and type, so a photo
        // whose entry no longer exists shows an empty view.
        if (mWatchListItem != null && mImageView != null && app != null && mPhoto != null) {
            app.loadFileImageInto(FileUtils.getImageFile(getLifecycleActivity(), mPhoto), mImageView);
        }

        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Both menus go into the same Menu, and tinting runs after inflation so the share and
        // delete icons get the foreground color as well.
        inflater.inflate(R.menu.share_menu, menu);
        inflater.inflate(R.menu.delete_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);

        TintUtils.tintAllIcons(menu, getPrimaryForeColor());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.options_delete) {
            if (mWatchListItem != null && mFavMgr != null) {
                // Removal matches the photo name by equality. If the name is not in the list,
                // nothing is removed but the watch list is still stored. The screen closes in
                // either case, and also when no entry was found.
                mWatchListItem.getPhotos().remove(mPhoto);
                mFavMgr.storeWatchList(mType);
            }
            getLifecycleActivity().onBackPressed();

        } else if (item.getItemId() == R.id.options_share_trends) {

            trackAction();

            PhotoShareFragment fragment = PhotoShareFragment.newInstance(mId, mType, mPhoto);
            showFragment(fragment);
        }

        // Always returns the superclass result rather than reporting the item as handled itself.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public String getTitle(MainActivity activity) {
        return activity.getString(R.string.common_action_photo);
    }

    private void trackAction() {
        // Tracking is skipped without any message when the app, the type or the watch list entry
        // is missing, for example when no entry matched the arguments.
        if (getFairApp() != null && mType != null && mWatchListItem != null) {
            TrackingManager trackingManager = getFairApp().getTrackingManager();
            if (trackingManager != null) {
                trackingManager.trackActionShare(mType, mWatchListItem, true);
            }
        }
    }

    @Override
    public int getFragmentType() {
        return TYPE_SUB;
    }


}

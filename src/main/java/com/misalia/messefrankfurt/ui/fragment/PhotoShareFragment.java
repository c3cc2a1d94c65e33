/*
 * Lets the user pick one or more of the photos stored for an exhibitor, exhibitor event or event
 * and send them to an app chosen from those that accept image shares. onCreate builds a list of
 * SharePhotoItem entries from the favorite manager, with the passed photo preselected.
 * onCreateView attaches a horizontal photo list and a horizontal grid of target apps. Each
 * selection change recounts the selected photos, queries the apps again for ACTION_SEND or
 * ACTION_SEND_MULTIPLE and updates the count text. Tapping an app builds file-provider URIs for
 * the selected photos and starts that app directly. A placeholder error found before the views
 * exist is held in mShowErrorLayout and shown once onCreateView runs.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.manager.DataModelManager;
import com.misalia.messefrankfurt.manager.FavoriteManager;
import com.misalia.messefrankfurt.model.AbstractBaseModel;
import com.misalia.messefrankfurt.model.SharePhotoItem;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.adapter.PhotoShareAdapter;
import com.misalia.messefrankfurt.ui.adapter.PhotoShareAppsAdapter;
import com.misalia.messefrankfurt.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoShareFragment extends AbstractBaseFragment implements PhotoShareAppsAdapter.OnShareAppClickedListener,
        PhotoShareAdapter.SharePhotoSelectionListener {

    private static final String KEY_PHOTO = "photo";

    private static final String KEY_TYPE = "type";

    private static final String KEY_ID = "id";

    /**
     * Stays null until createPhotosList finds at least one photo. getSelectedCount,
     * getFirstSelectedPosition and onShareAppClicked all read the selection state from these
     * items, and the same list is passed to PhotoShareAdapter.
     */
    private ArrayList<SharePhotoItem> mPhotos;

    /**
     * The placeholder hides the whole share layout and shows the error layout. The toast only
     * shows a short retry message and leaves the screen as it is.
     */
    private static final int SHOW_ERROR_PLACEHOLDER = 1;
    private static final int SHOW_ERROR_TOAST = 2;

    private RecyclerView mSharePhotosRecyclerView;
    private RecyclerView mShareAppsRecyclerView;
    private TextView mSelectionDetails;

    private PhotoShareAdapter mPhotoShareAdapter;
    private PhotoShareAppsAdapter mPhotoShareAppsAdapter;
    private RelativeLayout mShareLayout;
    private LinearLayout mErrorLayout;

    /**
     * Set when a placeholder error arrives before the layouts exist, which is always the case for
     * errors raised from onCreate, because it runs before onCreateView.
     */
    private boolean mShowErrorLayout = false;


    public PhotoShareFragment() {
        // Required empty public constructor
    }

    public static PhotoShareFragment newInstance(String id, String type, String photo) {
        PhotoShareFragment fragment = new PhotoShareFragment();
        Bundle args = new Bundle();
        args.putString(KEY_ID, id);
        args.putString(KEY_TYPE, type);
        args.putString(KEY_PHOTO, photo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            String id = getArguments().getString(KEY_ID);
            String photo = getArguments().getString(KEY_PHOTO);
            String type = getArguments().getString(KEY_TYPE);

            if (!TextUtils.isEmpty(id)) {
                createPhotosList(id, type, photo);
            } else {
                handleError(SHOW_ERROR_PLACEHOLDER);
            }

        } else {
            handleError(SHOW_ERROR_PLACEHOLDER);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_photo_share, container, false);
        mShareLayout = view.findViewById(R.id.shareLayout);
        mSharePhotosRecyclerView = view.findViewById(R.id.photosRecyclerView);
        mShareAppsRecyclerView = view.findViewById(R.id.shareRecyclerView);
        mSelectionDetails = view.findViewById(R.id.selectionDetails);
        mSharePhotosRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        // A change duration of zero makes toggling a photo's selection redraw its item without the
        // default cross-fade.
        mSharePhotosRecyclerView.getItemAnimator().setChangeDuration(0);
        // The grid gets two rows in portrait and one otherwise, so the app icons scroll sideways
        // in pages of two rows or one row.
        mShareAppsRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), getAppRows(), GridLayoutManager.HORIZONTAL, false));
        mErrorLayout = view.findViewById(R.id.errorLayout);

        // On the error path neither adapter is created. The fields stay null, so
        // onConfigurationChanged and onPhotoSelectionChanged skip any work that needs them.
        if (mShowErrorLayout) {
            handleError(SHOW_ERROR_PLACEHOLDER);
        } else {
            mPhotoShareAdapter = createPhotosAdapter();
            mPhotoShareAppsAdapter = createShareAppsAdapter();
            // If either adapter is null, no adapter is attached to either list.
            // createPhotosAdapter and createShareAppsAdapter have already switched to the
            // placeholder in that case.
            if (mPhotoShareAppsAdapter != null && mPhotoShareAdapter != null) {
                mSharePhotosRecyclerView.setAdapter(mPhotoShareAdapter);
                // Scrolls to the preselected photo. When nothing is selected,
                // getFirstSelectedPosition returns 0, so the list starts at its first item.
                mSharePhotosRecyclerView.scrollToPosition(getFirstSelectedPosition());
                mShareAppsRecyclerView.setAdapter(mPhotoShareAppsAdapter);
            }
        }

        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation != Configuration.ORIENTATION_UNDEFINED && mSharePhotosRecyclerView != null && mPhotoShareAdapter != null) {
            // Setting the same adapter again 100 ms after the change makes the photo list rebind
            // all its items once the new orientation has been laid out.
            mSharePhotosRecyclerView.postDelayed(() -> mSharePhotosRecyclerView.setAdapter(mPhotoShareAdapter), 100);
        }

        if (mShareAppsRecyclerView != null) {
            // Uses the same row rule as getAppRows. For an undefined or other orientation, the
            // current layout manager is kept.
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                mShareAppsRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2, GridLayoutManager.HORIZONTAL, false));
            } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                mShareAppsRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 1, GridLayoutManager.HORIZONTAL, false));
            }
        }
    }

    @Override
    public String getTitle(MainActivity activity) {
        return activity.getString(R.string.select_elements);
    }

    /**
     * For example, in portrait this returns 2, and in landscape or an undefined orientation it
     * returns 1.
     */
    private int getAppRows() {
        int rows = 1;
        if (getResources().getConfiguration() != null && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            rows = 2;
        }
        return rows;
    }

    /**
     * Only the types "Exhibitor", "ExhibitorEvent" and "Event" are looked up; any other type, a missing model or an
     * empty photo list shows the placeholder. The photo equal to the passed name starts selected,
     * and a null name selects none.
     */
    private void createPhotosList(String id, String type, String photo) {
        // error stays true unless a known type resolves to a model that has a non-empty photo
        // list. An unknown or null type leaves model null and so ends in the placeholder.
        boolean error = true;
        if (getFairApp() != null && id != null) {
            DataModelManager dataModelManager = getFairApp().getDataModelManager();
            if (dataModelManager != null) {
                AbstractBaseModel model = null;
                if ("Exhibitor".equals(type)) {
                    model = dataModelManager.getExhibitorBySyncKey(id);
                } else if ("ExhibitorEvent".equals(type)) {
                    model = dataModelManager.getExhibitorEventBySyncKey(id);
                } else if ("Event".equals(type)) {
                    model = dataModelManager.getEvent(id);
                }
                if (model != null) {
                    FavoriteManager favoriteManager = getFairApp().getFavoriteManager();
                    if (favoriteManager != null) {
                        List<String> photos = favoriteManager.getPhotos(model);
                        if (photos != null && photos.size() > 0) {
                            error = false;
                            mPhotos = new ArrayList<>();
                            for (String selectedPhoto : photos) {
                                // Each stored photo name becomes one item, selected only if it
                                // equals the passed name. For example, photos a and b with photo b
                                // give a unselected and b selected.
                                mPhotos.add(new SharePhotoItem(selectedPhoto, selectedPhoto.equals(photo)));
                            }
                        }
                    }
                }
            }
        }
        if (error) {
            handleError(SHOW_ERROR_PLACEHOLDER);
        }
    }

    private PhotoShareAdapter createPhotosAdapter() {
        // mPhotos is null or empty exactly when createPhotosList failed, so this repeats its
        // placeholder check for the view that now exists.
        if (mPhotos != null && mPhotos.size() > 0) {
            return new PhotoShareAdapter(getFairApp(), mPhotos, getHighlightColor(), this);
        } else {
            handleError(SHOW_ERROR_PLACEHOLDER);
        }
        return null;
    }

    private PhotoShareAppsAdapter createShareAppsAdapter() {
        if (getContext() != null) {
            PackageManager packageManager = getContext().getPackageManager();
            // The first query uses the preselected count. One preselected photo gives the
            // ACTION_SEND app list, and none selected gives that list too.
            return new PhotoShareAppsAdapter(getAppInfos(packageManager, getSelectedCount()), packageManager, this);
        } else {
            handleError(SHOW_ERROR_PLACEHOLDER);
        }
        return null;
    }

    private List<ResolveInfo> getAppInfos(PackageManager packageManager, int selected) {
        final Intent intent = createShareIntent(selected);
        // Flags of 0 apply no extra filter, so every activity whose intent filter matches the
        // action and the image MIME type is listed.
        return packageManager.queryIntentActivities(intent, 0);
    }

    private Intent createShareIntent(int selected) {
        final Intent intent = new Intent();
        // More than one selected photo needs ACTION_SEND_MULTIPLE. A count of 0 or 1 uses
        // ACTION_SEND, so with 3 selected the intent is SEND_MULTIPLE and with 1 it is SEND.
        intent.setAction(selected > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
        intent.setType("image/*");
        return intent;
    }

    @Override
    public void onShareAppClicked(ResolveInfo item) {
        if (getSelectedCount() > 0) {
            Intent intent = createShareIntent(getSelectedCount());
            // Naming the tapped app's activity makes the intent explicit, so it opens that app
            // directly instead of a system chooser.
            intent.setClassName(item.activityInfo.packageName, item.activityInfo.name);
            ArrayList<Uri> uris = new ArrayList<>();
            for (SharePhotoItem sharePhotoItem : mPhotos) {
                if (sharePhotoItem.isSelected()) {
                    File imageFile = FileUtils.getImageFile(getLifecycleActivity(), sharePhotoItem.getPhoto());
                    Uri fileProviderUri = FileUtils.getFileProviderUri(getContext(), imageFile);
                    uris.add(fileProviderUri);
                }
            }

            // Several URIs go as a list extra, which matches ACTION_SEND_MULTIPLE, and a single
            // URI goes as one Uri, which matches ACTION_SEND. The back stack is popped to the
            // details screen before the activity starts, so returning from the target app lands
            // there.
            if (uris.size() > 1) {
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                popToFragment(PhotoDetailsFragment.class);
                startActivity(intent);
            } else if (uris.size() == 1) {
                intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
                popToFragment(PhotoDetailsFragment.class);
                startActivity(intent);
            } else {
                // Reached when a positive count produced no URIs. Only a toast is shown, and the
                // user stays on this screen to retry.
                handleError(SHOW_ERROR_TOAST);
            }
        } else {
            handleError(SHOW_ERROR_TOAST);
        }
    }

    @Override
    public void onPhotoSelectionChanged() {
        int selectedCount = getSelectedCount();

        if (mShareAppsRecyclerView != null) {
            // With nothing selected, the app list is disabled and dimmed to 60 percent opacity.
            // Any selection restores full opacity.
            mShareAppsRecyclerView.setEnabled(selectedCount != 0);

            if (mShareAppsRecyclerView.isEnabled()) {
                mShareAppsRecyclerView.setAlpha(1f);
            } else {
                mShareAppsRecyclerView.setAlpha(0.6f);
            }

            if (getContext() != null && mPhotoShareAppsAdapter != null) {
                // The app list is queried again because the intent action switches between SEND
                // and SEND_MULTIPLE when the count crosses 1, and the set of matching apps can
                // differ.
                mPhotoShareAppsAdapter.updateItems(getAppInfos(getContext().getPackageManager(), selectedCount));
            }

        }
        if (mSelectionDetails != null) {
            // Exactly one selected photo uses the singular string. Every other count, including 0,
            // uses the formatted string with the number.
            if (selectedCount == 1) {
                mSelectionDetails.setText(R.string.select_elements_count_1);
            } else {
                mSelectionDetails.setText(getString(R.string.select_elements_count, selectedCount));
            }
        }
    }

    @Override
    public void onPhotoSelected(int position) {
        if (getContext() != null && mSharePhotosRecyclerView != null && mSharePhotosRecyclerView.getLayoutManager() != null) {
            // SNAP_TO_START scrolls until the chosen photo's leading edge lines up with the start
            // of the horizontal list.
            LinearSmoothScroller smoothScroller = new LinearSmoothScroller(getContext()) {
                @Override
                protected int getHorizontalSnapPreference() {
                    return SNAP_TO_START;
                }
            };
            smoothScroller.setTargetPosition(position);
            mSharePhotosRecyclerView.getLayoutManager().startSmoothScroll(smoothScroller);
        }
    }

    private int getSelectedCount() {
        int selected = 0;
        if (mPhotos != null) {
            for (final SharePhotoItem item : mPhotos) {
                if (item.isSelected()) {
                    selected++;
                }
            }
        }
        return selected;
    }

    private int getFirstSelectedPosition() {
        // Returns the index of the first selected item. With no selection or a null list it
        // returns 0.
        int selected = 0;
        if (mPhotos != null) {
            for (int i = 0; i < mPhotos.size(); i++) {
                if (mPhotos.get(i).isSelected()) {
                    return i;
                }
            }
        }
        return selected;
    }

    private void handleError(int type) {
        // If the layouts already exist, the error layout is shown and the share layout removed
        // from the layout at once. Otherwise only the flag is set for onCreateView to act on.
        if (type == SHOW_ERROR_PLACEHOLDER) {
            if (mErrorLayout != null && mShareLayout != null) {
                mErrorLayout.setVisibility(View.VISIBLE);
                mShareLayout.setVisibility(View.GONE);
            } else {
                mShowErrorLayout = true;
            }
        } else if (type == SHOW_ERROR_TOAST) {
            Toast.makeText(getContext(), getString(R.string.share_error_retry), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public int getFragmentType() {
        return TYPE_SHARING_MODAL;
    }

    @Override
    public boolean isUseTransitions() {
        return true;
    }
}

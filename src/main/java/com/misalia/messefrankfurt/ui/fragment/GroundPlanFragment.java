/*
 * Shows the fairground map with tappable halls, a drop-down list over the map, a bottom sheet for
 * taps that hit several halls, and an optional live location marker. onResume loads hall data and
 * the ground plan bitmap into the map view, wires the GPS button and the title click, and restarts
 * location updates if they were on; onPause removes the listeners and stops updates. The drop-down
 * layout is shared by the active-hall list and the bookmarked-exhibitor list, which swap adapter
 * and item decorations on one RecyclerView. Its VISIBLE or INVISIBLE state, set only by
 * showListAnimated, decides whether the options menu, GPS button and toolbar cancel button are
 * offered.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.Manifest;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.DataModelManager;
import com.misalia.messefrankfurt.manager.DatabaseManager;
import com.misalia.messefrankfurt.manager.FavoriteManager;
import com.misalia.messefrankfurt.manager.ImageLoader;
import com.misalia.messefrankfurt.manager.SettingsManager;
import com.misalia.messefrankfurt.model.Exhibitor;
import com.misalia.messefrankfurt.model.ExhibitorFilter;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.model.GroundPlan;
import com.misalia.messefrankfurt.model.Hall;
import com.misalia.messefrankfurt.model.HallData;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.model.SpecialListContent;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.adapter.FavoriteStickyViewAdapter;
import com.misalia.messefrankfurt.ui.adapter.ListContentStickyViewAdapter;
import com.misalia.messefrankfurt.ui.decoration.DividerDecoration;
import com.misalia.messefrankfurt.ui.decoration.StickyHeaderDecoration;
import com.misalia.messefrankfurt.utils.HallMapper;
import com.misalia.messefrankfurt.utils.LocationUtils;
import com.misalia.messefrankfurt.utils.TintUtils;
import com.misalia.messefrankfurt.widget.MapAreaView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GroundPlanFragment extends AbstractAdFragment implements MapAreaView.OnHallsSelectedListener,
        IListContent.OnClickListener, View.OnClickListener, MainActivity.OnTitleClickListener,
        FavoriteManager.OnWatchListChangeListener, LocationUtils.LocationChangeListener,
        TutorialBottomSheetFragment.OnTutorialDismissListener {

    /**
     * Request code for checkPermission; onPermissionGranted turns the location flag on only for
     * this code.
     */
    private static final int REQUEST_SHOW_LOCATION = 1;
    private static final int REQUEST_HIDE_LOCATION = 2;
    /**
     * Content type given to every favorite row built in getFavorites.
     */
    public static final String CONTENT_TYPE_FAVORITE = "FAVORITE";

    private MapAreaView mMapAreaView;
    private RecyclerView mHallList;
    private NestedScrollView mBottomSheet;
    private View mHallListLayout;
    private RecyclerView mHallRecyclerView;

    /**
     * Sticky header decorations for the shared list; setHalls and showFavorites swap them,
     * together with the divider, when the list changes content.
     */
    private StickyHeaderDecoration mHallDecor;
    private StickyHeaderDecoration mFavoritesDecor;
    private DividerDecoration mDevider;


    private int mTintColor;
    /**
     * Location display requested by the user. onPause stops updates but keeps this flag, so
     * onResume restarts them.
     */
    private boolean showLocationEnabled;

    /**
     * Non-null exactly while updates run; toggleShowLocation decides on this, not on the flag.
     */
    private LocationUtils mLocationUtils;
    private List<IListContent> mFavorites;

    private FloatingActionButton mGpsButton;
    private TextView mGpsInfo;

    private GroundPlan mGroundPlan;
    /**
     * Sorted in place and titled by setActiveHalls.
     */
    private List<Hall> mActiveHalls;
    private ListContentStickyViewAdapter<Hall> mHallAdapter;
    private FavoriteStickyViewAdapter mFavoriteAdapter;
    private BottomSheetBehavior mBottomSheetBehavior;

    public static GroundPlanFragment newInstance() {
        return new GroundPlanFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup vg, Bundle savedState) {
        View rootView;

        rootView = inflater.inflate(R.layout.fragment_ground_plan, vg, false);

        mTintColor = getHighlightColor();

        mMapAreaView = rootView.findViewById(R.id.groundPlan);
        mGpsButton = (FloatingActionButton)rootView.findViewById(R.id.gpsButton);
        mGpsInfo = (TextView) rootView.findViewById(R.id.gpsInfo);

        mHallListLayout = rootView.findViewById(R.id.hallListLayout);
        mHallRecyclerView = (RecyclerView)rootView.findViewById(R.id.hallList);
        mHallRecyclerView.setLayoutManager(new LinearLayoutManager(getLifecycleActivity()));

        mBottomSheet = (NestedScrollView) rootView.findViewById(R.id.bottomSheet);
        mHallList = (RecyclerView) rootView.findViewById(R.id.clickedHallList);
        mBottomSheetBehavior = BottomSheetBehavior.from(mBottomSheet);
        // The sheet starts hidden and is opened only by createBottomSheetDialog.
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        mBottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // Hiding the sheet clears the map selection so the highlighted halls do not stay
                // marked.
                if (newState == BottomSheetBehavior.STATE_HIDDEN && mMapAreaView != null) {
                    mMapAreaView.setSelectedAreas(null);
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

            }
        });

        initAdView((FrameLayout) rootView.findViewById(R.id.adContainer));

        return rootView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The menu is offered before the view exists, or while the list is hidden and at least one
        // exhibitor is bookmarked; while the list is open it stays off.
        if (mHallListLayout == null || (mHallListLayout.getVisibility() == View.INVISIBLE && checkFavorites())) {
            setHasOptionsMenu(true);
        }

        // Must run first: it sets mGroundPlan, which the location check below reads.
        loadGroundPlan();
        // The button only gets a click listener when a provider exists and the plan supports
        // location; otherwise it is hidden. loadGroundPlan may already have hidden it.
        if (LocationUtils.isLocationProviderAvailable(getLifecycleActivity()) && mGroundPlan != null
                && mGroundPlan.isLocationEnabled()) {
            mGpsButton.setOnClickListener(this);
        } else {
            mGpsButton.hide();
        }

        // The hall adapter is rebuilt with the current list, which may be null here.
        createHallAdapter(mActiveHalls);

        // Resumes updates that were on before the pause.
        if (showLocationEnabled) {
            startShowLocation();
        }

        if (getLifecycleActivity() instanceof MainActivity) {
            ((MainActivity) getLifecycleActivity()).setTitleClickListener(this);
        }
        updateLocateIcon();
    }

    /**
     * True when the watch list holds at least one "Exhibitor" key; a missing app, manager or key
     * list gives false.
     */
    private boolean checkFavorites() {
        boolean favoritesAvailable = false;

        MesseFrankfurtApp app = getFairApp();
        if (app != null) {
            FavoriteManager favoriteManager = app.getFavoriteManager();
            if (favoriteManager != null) {
                List<String> watchListKeys = favoriteManager.getWatchListKeys("Exhibitor");
                favoritesAvailable = watchListKeys != null && watchListKeys.size() > 0;
            }
        }
        return favoritesAvailable;
    }

    /**
     * Tints and pulses the GPS button while location is on, otherwise clears the tint and cancels
     * any running animation.
     */
    private void updateLocateIcon() {
        if (mGpsButton != null) {
            if (showLocationEnabled) {
                mGpsButton.setColorFilter(mTintColor);
                Animation animation = AnimationUtils.loadAnimation(getLifecycleActivity(), R.anim.pulsate);
                mGpsButton.startAnimation(animation);
            } else {
                mGpsButton.setColorFilter(null);
                if (mGpsButton.getAnimation() != null) {
                    mGpsButton.getAnimation().cancel();
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getLifecycleActivity() instanceof MainActivity) {
            ((MainActivity) getLifecycleActivity()).setTitleClickListener(null);
        }

        // getFavorites registered this listener; removing it keeps watch-list changes from
        // reaching a paused fragment.
        FavoriteManager favoriteManager = MesseFrankfurtApp.getFavoriteManager(getLifecycleActivity());
        if (favoriteManager != null) {
            favoriteManager.removeOnWatchListChangeListener(this);
        }

        setHasOptionsMenu(false);
        // Clears mLocationUtils but not showLocationEnabled, which is what lets onResume restart.
        stopShowLocation();
    }

    @Override
    public String getTitle(MainActivity activity) {
        FairConfiguration config = activity.getFairConfiguration();
        if (config != null) {
            return config.getTitle("ground_plan");
        }
        return null;
    }

    /**
     * Needs the app, its configuration, the data model manager and the map view, and otherwise
     * does nothing. Hall data feeds the map and the active-hall list. The GPS button is hidden
     * when there is no hall data or no halls. The plan bitmap arrives later through the loader
     * callback, and only a non-null bitmap is applied.
     */
    private void loadGroundPlan() {
        FairConfiguration config = null;
        DataModelManager dataModelManager = null;
        MesseFrankfurtApp app = MesseFrankfurtApp.fromActivity(getLifecycleActivity());
        if (app != null) {
            config = app.getFairConfiguration();
        }
        if (app != null) {
            dataModelManager = app.getDataModelManager();
        }
        if (config != null && dataModelManager != null && mMapAreaView != null) {
            HallData hallData = dataModelManager.getHallData(config);
            if (hallData != null) {
                mGroundPlan = hallData.getGroundPlan();
                setActiveHalls(hallData.getActiveHalls());
                mMapAreaView.setHallData(hallData, mTintColor);
                mMapAreaView.setOnHallsSelectedListener(this);
                if (hallData.getHalls().isEmpty()) {
                    mGpsButton.hide();
                }
            } else {
                mGpsButton.hide();
            }

            // The image URL is built from the style's ground plan path.
            String groundPlanUrl = config.buildImageUrl(config.getStyle().getGroundPlanUrl());

            app.getImageLoader().loadBitmap(getContext(), groundPlanUrl, new ImageLoader.ImageLoaderCallback() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap) {
                    if (bitmap != null && mMapAreaView != null) {
                        mMapAreaView.setBitmap(bitmap);
                    }
                }
            });
        }
    }

    /**
     * Runs the map's press animation only when the configuration has an active hall; the settings
     * manager is used only in the null check.
     */
    private void showPressHallInfo() {
        SettingsManager settingsManager = MesseFrankfurtApp.getSettingsManager(getLifecycleActivity());
        FairConfiguration config = getFairConfiguration();
        if (settingsManager != null && config != null && config.hasActiveHall() && mMapAreaView != null) {
            mMapAreaView.startPressAnimation();
        }
    }

    @Override
    public void onListContentClick(IListContent listObject) {

        if (getLifecycleActivity() instanceof MainActivity && listObject instanceof SpecialListContent) {
            Exhibitor.Location location = ((SpecialListContent) listObject).getLocation();
            if (location != null) {
                // The location's hall name is mapped to a hall id; isActiveHall below checks that
                // id.
                String hallId = HallMapper.getHallId(getContext(), location.getHall());
                String boothId = location.getBoothId();

                hideToolbarButton();
                showListAnimated(false);

                FairConfiguration config = getFairConfiguration();
                if (config != null && config.isActiveHall(hallId)) {
                        openHallPlan(hallId, boothId, listObject);
                }
            }
        } else if (getLifecycleActivity() instanceof IListContent.OnClickListener) {
            hideToolbarButton();
            ((IListContent.OnClickListener) getLifecycleActivity()).onListContentClick(listObject);
        }
    }

    @Override
    public void onListContentClick(String contentType, String action, IListContent listObject) {

    }

    /**
     * Does nothing for a null or empty list. Otherwise it builds a fresh adapter for the tapped
     * halls and expands the sheet.
     */
    private void createBottomSheetDialog(List<Hall> halls) {

        MesseFrankfurtApp app = getFairApp();
        if (halls != null && !halls.isEmpty() && app != null) {
            mHallList.setLayoutManager(new LinearLayoutManager(getLifecycleActivity()));
            ListContentStickyViewAdapter adapter = new ListContentStickyViewAdapter<>(app, halls, this, R.layout.list_item_hall, mTintColor);
            mHallList.setAdapter(adapter);
            mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    @Override
    public void onHallsSelected(List<Hall> halls) {
        if (halls != null) {
            if (halls.size() > 1) {
                // show bottom sheet dialog
                createBottomSheetDialog(halls);
            } else if (halls.size() == 1) {
                Hall hall = halls.get(0);
                onListContentClick(hall);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.gpsButton) {
            toggleShowLocation();
        }
        if (v.getId() == R.id.toolbarButton) {
            showListAnimated(false);
        }
    }

    /**
     * Turning on calls startShowLocation before setting the flag. If the permission is not held
     * yet, mLocationUtils stays null while the flag is true, so the next onResume retries and
     * onPermissionDenied sets it back to false. Tracking is sent only when turning on.
     */
    private void toggleShowLocation() {
        if (mLocationUtils != null) {
            stopShowLocation();
            showLocationEnabled = false;
        } else {
            startShowLocation();
            showLocationEnabled = true;

            trackAction("fairground_location", "29", "fairground_location");
        }
        updateLocateIcon();
    }

    private void startShowLocation() {
        // Updates start only when checkPermission reports the fine location permission.
        if (checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, REQUEST_SHOW_LOCATION)) {
            mLocationUtils = new LocationUtils(getLifecycleActivity(), this);
            mLocationUtils.startLocationUpdates();
        }
    }

    private void stopShowLocation() {
        if (mLocationUtils != null) {
            mLocationUtils.stopLocationUpdates();
            mLocationUtils = null;
            // Passing null hides the GPS info text.
            showGpsInfo(null);
        }
    }

    /**
     * Messages are dropped while location is off, so no stale error shows. Null or empty text sets
     * the view to GONE.
     */
    private void showGpsInfo(String gpsErrorMessage) {
        if (mGpsInfo != null) {
            if (!showLocationEnabled) {
                gpsErrorMessage = null;
            }
            mGpsInfo.setText(gpsErrorMessage);
            mGpsInfo.setVisibility(TextUtils.isEmpty(gpsErrorMessage) ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    protected void onPermissionDenied(int requestCode) {
        showLocationEnabled = false;
    }

    @Override
    protected void onPermissionGranted(int requestCode) {
        // A grant for any other request code leaves location off.
        showLocationEnabled = requestCode == REQUEST_SHOW_LOCATION;
    }

    /**
     * Rebuilds mFavorites on each call. An adapter is made whenever the list is non-null, even if
     * it is empty; showFavorites checks the item count before showing it.
     */
    private void createFavoriteAdapter() {
        mFavorites = getFavorites();
        MesseFrankfurtApp app = getFairApp();
        if (mFavorites != null && app != null) {
            mFavoriteAdapter = new FavoriteStickyViewAdapter(app, mFavorites, this, R.layout.list_item_exhibitor, mTintColor);
            mFavoriteAdapter.setSectionsEnabled(true, true);
        }
    }


    /**
     * Replaces the hall adapter on each call. The list is passed as is.
     */
    private void createHallAdapter(List<Hall> activeHalls) {
        MesseFrankfurtApp app = getFairApp();
        if (app != null) {
            mHallAdapter = new ListContentStickyViewAdapter<>(app, activeHalls, this, R.layout.list_item_hall_dropdown, mTintColor);
        }
    }

    /**
     * A null or empty list just hides the drop-down. Otherwise the hall adapter is rebuilt, the
     * hall header replaces the favorites header and the divider, the adapter is attached and the
     * list slides in.
     */
    public void setHalls(List<Hall> activeHalls) {
        if (activeHalls != null && !activeHalls.isEmpty()) {
            if (mHallRecyclerView != null) {

                createHallAdapter(activeHalls);

                // First use creates the hall header. Later calls recreate it, because a decoration
                // built for the old adapter would read stale sections.
                if (mHallDecor == null) {
                    mHallDecor = new StickyHeaderDecoration(mHallAdapter);
                    mHallRecyclerView.addItemDecoration(mHallDecor);
                    if (mFavoritesDecor != null) {
                        mHallRecyclerView.removeItemDecoration(mFavoritesDecor);
                    }
                    if (mDevider != null) {
                        mHallRecyclerView.removeItemDecoration(mDevider);
                    }
                } else {
                    if (mHallDecor != null) {
                        mHallRecyclerView.removeItemDecoration(mHallDecor);
                        mHallDecor = new StickyHeaderDecoration(mHallAdapter);
                        mHallRecyclerView.addItemDecoration(mHallDecor);
                    }
                    if (mFavoritesDecor != null) {
                        mHallRecyclerView.removeItemDecoration(mFavoritesDecor);
                    }
                    if (mDevider != null) {
                        mHallRecyclerView.removeItemDecoration(mDevider);
                    }
                }

                mHallRecyclerView.setAdapter(mHallAdapter);
                // Null is a no-op in onHallsSelected.
                onHallsSelected(null);
                showListAnimated(true);
            }
        } else {
            showListAnimated(false);
        }
    }

    /**
     * The favorites header is rebuilt for the new adapter, the divider is kept, and the hall
     * header is removed. The adapter is attached and the list shown only when there is at least
     * one favorite row. With none, the decorations still change but the list stays as it was.
     */
    private void showFavorites() {
        if (mHallRecyclerView != null) {

            createFavoriteAdapter();

            if (mFavoritesDecor != null && mDevider != null) {
                // re-add favorites header and divider
                if (mFavoritesDecor != null) {
                    mHallRecyclerView.removeItemDecoration(mFavoritesDecor);
                    mFavoritesDecor = new StickyHeaderDecoration(mFavoriteAdapter);
                    mHallRecyclerView.addItemDecoration(mFavoritesDecor);
                }
                if (mDevider != null) {
                    mHallRecyclerView.removeItemDecoration(mDevider);
                    // Inserted at index 1 rather than appended. The favorites header was added
                    // just before, so the decoration list has at least one entry and index 1 is in
                    // range.
                    mHallRecyclerView.addItemDecoration(mDevider, 1);
                }

                if (mHallDecor != null) {
                    mHallRecyclerView.removeItemDecoration(mHallDecor);
                }
            } else {
                if (mFavoritesDecor == null) {
                    mFavoritesDecor = new StickyHeaderDecoration(mFavoriteAdapter);
                    mHallRecyclerView.addItemDecoration(mFavoritesDecor);
                }
                if (mDevider == null) {
                    mDevider = new DividerDecoration.Builder(getLifecycleActivity())
                            .setHeight(R.dimen.line_width)
                            .setColorResource(R.color.divider)
                            .build();
                    // Same index rule as above; mFavoritesDecor is already added by this point.
                    mHallRecyclerView.addItemDecoration(mDevider, 1);
                }

                if (mHallDecor != null) {
                    mHallRecyclerView.removeItemDecoration(mHallDecor);
                }
            }

            if (mFavoriteAdapter != null && mFavoriteAdapter.getItemCount() > 0) {
                mHallRecyclerView.setAdapter(mFavoriteAdapter);

                showListAnimated(true);
            }
            trackPage(this, "37", "fairground");
        } else {
            showListAnimated(false);
        }
    }

    /**
     * Returns null without the app, otherwise a list that may be empty. It also registers the
     * watch-list listener. Each booth location becomes its own row: an exhibitor booked in two
     * halls gives two rows, each sectioned by its mapped hall id, and exhibitors without locations
     * give none. Rows are then sorted by section in the configured hall order, or with a null
     * order if there is no configuration.
     */
    private List<IListContent> getFavorites() {
        List<IListContent> favorites = null;

        MesseFrankfurtApp app = getFairApp();
        if (app != null) {
            favorites = new ArrayList<>();

            FavoriteManager favoriteManager = app.getFavoriteManager();
            DataModelManager dataModelManager = app.getDataModelManager();
            DatabaseManager databaseManager = MesseFrankfurtApp.getDatabaseManager(getLifecycleActivity());
            if (favoriteManager != null && dataModelManager != null && databaseManager != null) {

                favoriteManager.addOnWatchListChangeListener(this);

                // read all bookmarked exhibitors
                List<String> keys = favoriteManager.getWatchListKeys("Exhibitor");
                for (String key : keys) {
                    IListContent exhibitor = dataModelManager.getExhibitorBySyncKey(key);
                    if (exhibitor instanceof Exhibitor) {
                        // The sync-key lookup gives the list item; the lookup by id with true is
                        // used to read the exhibitor's locations.
                        Exhibitor exhibitorDetails = dataModelManager.getExhibitorById(exhibitor.getId(), true);

                        if (exhibitorDetails != null) {
                            List<Exhibitor.Location> locations = exhibitorDetails.getLocations();

                            if (locations.size() > 0) {
                                for (Exhibitor.Location loc : locations) {
                                    SpecialListContent favorite = new SpecialListContent(exhibitor, CONTENT_TYPE_FAVORITE);
                                    favorite.setLocation(loc);
                                    favorite.setSection(HallMapper.getHallId(getContext(), loc.getHall()));
                                    favorites.add(favorite);
                                }
                            }
                        }
                    }
                }

                FairConfiguration config = getFairConfiguration();
                ExhibitorFilter.sortBySection(favorites, config != null ? config.getHallSortOrderArray() : null);
            }
        }
        return favorites;
    }

    /**
     * Returns early when the list is already in the requested state, so repeated calls do not
     * restart the animation. Showing sets VISIBLE when the animation starts and hides the bottom
     * sheet, menu and GPS button, adding a Cancel toolbar button handled by onClick. Hiding sets
     * INVISIBLE, not GONE, when the animation ends, because onResume, onClick and onBackPressed
     * test for INVISIBLE.
     */
    private void showListAnimated(final boolean show) {

        boolean isVisible = mHallListLayout.getVisibility() == View.VISIBLE;
        if (show && isVisible || (!show && !isVisible)) {
            return;
        }

        Animation animation;
        if (show) {
            animation = AnimationUtils.loadAnimation(getLifecycleActivity(), R.anim.slide_down_from_top);
        } else {
            animation = AnimationUtils.loadAnimation(getLifecycleActivity(), R.anim.slide_up_to_top);
        }

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (show) {
                    if (mBottomSheetBehavior != null) {
                        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                    }
                    setHasOptionsMenu(false);
                    mGpsButton.hide();
                    mHallListLayout.setVisibility(View.VISIBLE);

                    showToolbarButton(R.string.cancel, GroundPlanFragment.this);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!show) {
                    setHasOptionsMenu(true);
                    // Hiding shows the GPS button again.
                    mGpsButton.show();
                    mHallListLayout.setVisibility(View.INVISIBLE);

                    hideToolbarButton();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        mHallListLayout.startAnimation(animation);
    }

    /**
     * Keeps the same list reference and sorts it in place in the configured hall order; without a
     * configuration it stays unsorted. Each hall's title is then set from the mapper.
     */
    public void setActiveHalls(List<Hall> activeHalls) {
        mActiveHalls = activeHalls;
        if (mActiveHalls != null) {
            FairConfiguration config = getFairConfiguration();
            if (config != null) {
                ExhibitorFilter.sortBySection(mActiveHalls, config.getHallSortOrderArray());
            }

            for (Hall h : mActiveHalls) {
                h.setTitle(HallMapper.getHallName(getContext(), h.getId()));
            }
        }
    }

    @Override
    public void onClick() {
        if (mHallListLayout != null && mHallListLayout.getVisibility() == View.INVISIBLE) {
            // show dropdown list
            setHalls(mActiveHalls);
        } else {
            // hide dropdown list
            showListAnimated(false);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.ground_plan_menu, menu);

        // Prepares favorites, and registers the watch-list listener, as soon as the menu is built;
        // showFavorites rebuilds them again when the item is chosen.
        createFavoriteAdapter();
        TintUtils.tintAllIcons(menu, getPrimaryForeColor());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.options_ground_plan) {
            showFavorites();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onWatchListChanged(String id, boolean add) {
        if (mFavorites != null && mFavoriteAdapter != null) {
            if (!add && isAdded()) {
                Iterator<IListContent> iterator = mFavorites.iterator();
                while (iterator.hasNext()) {
                    IListContent object = iterator.next();
                    if (id.equals(object.getItem().getSyncKey())) {
                        mFavoriteAdapter.notifyItemRemoved(object);
                        iterator.remove();
                    }
                }
                if (mFavoriteAdapter.getItemCount() == 0) {
                    showListAnimated(false);
                }
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        if (mHallListLayout != null && mHallListLayout.getVisibility() == View.VISIBLE) {
            showListAnimated(false);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onLocationChanged(Location location, Float heading) {
        if (mMapAreaView != null && isAdded()) {
            mMapAreaView.setGpsLocation(location, heading);

            String errorMessage = null;
            // check gps provider enabled
            if (mLocationUtils != null && !mLocationUtils.isAnyProviderEnabled()) {
                errorMessage = getString(R.string.no_gps_provider);
            } else if (location == null) {
                // check gps signal
                errorMessage = getString(R.string.no_gps_signal);
            } else if (mGroundPlan != null && !mGroundPlan.isLocationOnPlan(location)) {
                // check location on ground plan
                errorMessage = getString(R.string.gps_outside_fair_ground);
            }

            showGpsInfo(errorMessage);
        }
    }

    @Override
    public int getFragmentType() {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null && fragmentManager.getBackStackEntryCount() > 1) {
            return TYPE_MAP;
        }

        return super.getFragmentType();
    }

    @Override
    public void onDismiss() {
        showPressHallInfo();
    }

    @Override
    protected int getMasterTagId() {
        return getResources().getInteger(R.integer.ad_ground_plan);
    }
}

/*
 * Shows the detail screen for one beacon. onCreateView inflates the layout, binds every view, then
 * passes the "id" argument to setBeaconId. setBeaconId loads the BeaconModel from the app's
 * DatabaseManager and hands it to showBeaconDetails, which fills each section (trends, audio
 * guide, description, exhibitor, special show, link, events, videos, downloads) and hides a
 * section when its data is missing. Row clicks come back to onClick, which picks the target screen
 * by comparing the clicked view with the stored fields and reads mBeacon to build arguments. The
 * app bar scroll listener calls onAlphaChanged and onTextSizeChanged to switch and scale the two
 * title headers.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.DatabaseManager;
import com.misalia.messefrankfurt.manager.FavoriteManager;
import com.misalia.messefrankfurt.model.BeaconModel;
import com.misalia.messefrankfurt.model.Booth;
import com.misalia.messefrankfurt.model.EventFilter;
import com.misalia.messefrankfurt.model.Exhibitor;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.model.IEvent;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.model.WatchListItem;
import com.misalia.messefrankfurt.ui.adapter.EventStickyViewAdapter;
import com.misalia.messefrankfurt.ui.adapter.ListContentRecyclerViewAdapter;
import com.misalia.messefrankfurt.ui.decoration.DividerDecoration;
import com.misalia.messefrankfurt.utils.HallMapper;
import com.misalia.messefrankfurt.utils.TintUtils;
import com.misalia.messefrankfurt.widget.AppBarLayoutScrollListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click listener for its own rows, as the event list's content-click listener, and as
 * the callback target of the app bar scroll listener.
 */
public class NearDetailsFragment extends AbstractBaseFragment implements View.OnClickListener, IListContent.OnClickListener,
        AppBarLayoutScrollListener.AppBarListener {

    // Model
    private BeaconModel mBeacon;
    /**
     * Fetched in showBeaconDetails and kept so the pin-toggle lambda can query and update the
     * watch list on each click.
     */
    private FavoriteManager mFavoriteManager;

    // Views
    private AppBarLayout mAppBarLayout;
    private CollapsingToolbarLayout mCollapsingToolbarLayout;
    /**
     * Shown only while the collapsing app bar reports full alpha; hidden otherwise (see
     * onAlphaChanged).
     */
    private LinearLayout mStickyHeader;
    private LinearLayout mNameLayoutSticky;
    /**
     * Found inside mNameLayoutSticky because both title views share the id toolbar_title; scoping
     * the lookup to each parent picks the right one.
     */
    private TextView mNameSticky;
    private LinearLayout mNameLayout;
    private TextView mName;
    private ImageView mBackButton;

    private LinearLayout mPinnedLayout;
    private ImageView mPinnedImage;
    private TextView mPinnedText;

    private LinearLayout mTrendsLayout;
    private TextView mTrendsName;
    private LinearLayout mAudioGuideLayout;
    private TextView mAudioGuideName;

    private LinearLayout mDescriptionLayout;
    private TextView mDescription;

    private LinearLayout mExhibitorLayout;
    private ImageView mExhibitorIcon;
    private TextView mExhibitorName;
    private TextView mExhibitorLocation;
    private ImageView mExhibitorFavoriteIcon;

    private LinearLayout mSpecialShowLayout;
    private TextView mSpecialShowName;
    private TextView mSpecialShowLocation;

    private LinearLayout mInternetLayout;
    private TextView mInternetName;

    private LinearLayout mEventsLayout;
    private RecyclerView mEventsRecyclerView;

    private LinearLayout mVideoLayout;
    private RecyclerView mVideoRecyclerView;
    /**
     * Stays null unless the beacon has videos; reset in onCreateView so a new view never reuses an
     * adapter from an earlier one.
     */
    private ListContentRecyclerViewAdapter mVideoAdapter;

    private LinearLayout mDownloadLayout;
    private RecyclerView mDownloadRecyclerView;
    /**
     * Stays null unless the beacon has downloads; onResume refreshes it only when it was created.
     */
    private ListContentRecyclerViewAdapter mDownloadAdapter;

    /**
     * Sets no arguments, so unless the caller adds a Bundle with "id", onCreateView passes a null
     * id to setBeaconId.
     */
    public static NearDetailsFragment newInstance() {
        return new NearDetailsFragment();
    }

    public NearDetailsFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The beacon id comes from the "id" argument; without arguments it is null and the
        // database lookup decides what happens.
        String beaconId = (getArguments() != null) ? getArguments().getString("id") : null;

        Context context = getLifecycleActivity();
        // A single decoration instance is added to the events, video and download lists, so all
        // three get the same divider height, padding and colour.
        DividerDecoration decoration = new DividerDecoration.Builder(context)
                .setHeight(R.dimen.line_width)
                .setPadding(R.dimen.mini_spacing)
                .setColorResource(R.color.divider)
                .build();

        View rootView = inflater.inflate(R.layout.fragment_near_details, container, false);
        mAppBarLayout = (AppBarLayout) rootView.findViewById(R.id.app_bar);
        mAppBarLayout.setBackgroundColor(Color.WHITE);
        mCollapsingToolbarLayout = (CollapsingToolbarLayout) rootView.findViewById(R.id.collapsing_toolbar_layout);
        mStickyHeader = (LinearLayout) rootView.findViewById(R.id.stickyHeader);
        mStickyHeader.setBackgroundColor(Color.WHITE);
        mNameLayoutSticky = (LinearLayout) rootView.findViewById(R.id.nameLayoutSticky);
        mNameSticky = (TextView) mNameLayoutSticky.findViewById(R.id.toolbar_title);
        mNameLayout = (LinearLayout) rootView.findViewById(R.id.nameLayout);
        mNameLayout.setBackgroundColor(Color.WHITE);
        mName = (TextView) mNameLayout.findViewById(R.id.toolbar_title);
        // The listener turns app bar offset changes into onAlphaChanged and onTextSizeChanged
        // calls on this fragment.
        AppBarLayoutScrollListener appBarListScrollLister = new AppBarLayoutScrollListener(this);
        mAppBarLayout.addOnOffsetChangedListener(appBarListScrollLister);

        mBackButton = (ImageView) rootView.findViewById(R.id.backButton);
        mBackButton.setOnClickListener(this);

        mPinnedLayout = (LinearLayout) rootView.findViewById(R.id.pinnedLayout);
        mPinnedImage = (ImageView) rootView.findViewById(R.id.imagePinned);
        mPinnedText = (TextView) rootView.findViewById(R.id.pinned);
        mTrendsLayout = (LinearLayout) rootView.findViewById(R.id.trendsLayout);
        mTrendsName = (TextView) rootView.findViewById(R.id.trends);
        mAudioGuideLayout = (LinearLayout) rootView.findViewById(R.id.audioGuideLayout);
        mAudioGuideName = (TextView) rootView.findViewById(R.id.audioGuide);

        mDescriptionLayout = (LinearLayout) rootView.findViewById(R.id.descriptionLayout);
        mDescription = (TextView) rootView.findViewById(R.id.description);

        mExhibitorLayout = (LinearLayout) rootView.findViewById(R.id.exhibitorLayout);
        mExhibitorIcon = (ImageView) rootView.findViewById(R.id.icon);
        mExhibitorName = (TextView) rootView.findViewById(R.id.title);
        mExhibitorLocation = (TextView) rootView.findViewById(R.id.subtitle);
        mExhibitorFavoriteIcon = (ImageView) rootView.findViewById(R.id.favoriteStar);
        // The star is tinted with the highlight colour but hidden; nothing in this class makes it
        // visible again.
        mExhibitorFavoriteIcon.setColorFilter(getHighlightColor());
        mExhibitorFavoriteIcon.setVisibility(View.GONE);

        mSpecialShowLayout = (LinearLayout) rootView.findViewById(R.id.specialShowLayout);
        mSpecialShowName = (TextView) rootView.findViewById(R.id.specialShowName);
        mSpecialShowLocation = (TextView) rootView.findViewById(R.id.specialShowLocation);

        mInternetLayout = (LinearLayout) rootView.findViewById(R.id.internetLayout);
        mInternetName = (TextView) rootView.findViewById(R.id.website);

        mEventsLayout = (LinearLayout) rootView.findViewById(R.id.eventsLayout);
        mEventsRecyclerView = (RecyclerView) rootView.findViewById(R.id.eventList);
        // Nested scrolling is off so each list scrolls with the surrounding content instead of on
        // its own.
        mEventsRecyclerView.setNestedScrollingEnabled(false);
        mEventsRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        mEventsRecyclerView.addItemDecoration(decoration);

        mVideoLayout = (LinearLayout) rootView.findViewById(R.id.videoLayout);
        mVideoRecyclerView = (RecyclerView) rootView.findViewById(R.id.videoList);
        mVideoRecyclerView.setNestedScrollingEnabled(false);
        mVideoRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        mVideoRecyclerView.addItemDecoration(decoration);
        mVideoAdapter = null;

        mDownloadLayout = (LinearLayout) rootView.findViewById(R.id.downloadLayout);
        mDownloadRecyclerView = (RecyclerView) rootView.findViewById(R.id.downloadList);
        mDownloadRecyclerView.setNestedScrollingEnabled(false);
        mDownloadRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        mDownloadRecyclerView.addItemDecoration(decoration);
        mDownloadAdapter = null;

        // Called last because showBeaconDetails writes into all the views bound above; calling it
        // earlier would hit null fields.
        setBeaconId(beaconId);

        return rootView;
    }

    @Override
    public int getFragmentType() {
        return TYPE_DETAILS;
    }

    /**
     * Set the beacon ID
     */
    public void setBeaconId(String beaconId) {
        MesseFrankfurtApp application = getFairApp();
        if (application != null) {
            DatabaseManager databaseManager = application.getDatabaseManager();
            if (databaseManager != null) {
                // Get the model for this beacon
                mBeacon = databaseManager.getBeacon(beaconId);
            }
        }

        if (mBeacon != null) {
            // Setup UI
            showBeaconDetails(mBeacon);
        }
    }

    /**
     * Expects the views from onCreateView to be bound. setBeaconId passes mBeacon, so reading some
     * values from the parameter and others from mBeacon reads the same object. Does nothing if the
     * beacon or database manager is missing.
     */
    private void showBeaconDetails(BeaconModel beacon) {
        MesseFrankfurtApp application = getFairApp();
        DatabaseManager databaseManager = (application != null) ? application.getDatabaseManager() : null;
        if ((beacon != null) && (databaseManager != null)) {
            Resources resources;
            int highlightColor = getHighlightColor();

            String name = beacon.getTitle();
            // A null title leaves both title views with the text from the layout.
            if (name != null) {
                mName.setText(name);
                mNameSticky.setText(name);
            }

            // The pin row is wired only when a FavoriteManager exists; otherwise it keeps its
            // layout state and has no click handler.
            mFavoriteManager = application.getFavoriteManager();
            if (mFavoriteManager != null) {
                mPinnedText.setTextColor(highlightColor);
                final String beaconId = beacon.getId();
                boolean isPinned = mFavoriteManager.isPinned(beaconId, "Beacon");
                setPinned(isPinned);
                // The lambda asks isPinned again on every click instead of reusing the value
                // captured above, so repeated taps toggle correctly. The icon changes only when
                // removeItem or storeItem returns true.
                mPinnedLayout.setOnClickListener(view -> {
                    if (mFavoriteManager.isPinned(beaconId, "Beacon")) {
                        if (mFavoriteManager.removeItem(beaconId, "Beacon", true)) {
                            setPinned(false);
                        }
                    } else {
                        // The watch-list entry stores the beacon id, title and description under
                        // the type "Beacon", the same type used by isPinned and removeItem, so the
                        // three calls refer to the same entry.
                        WatchListItem item = new WatchListItem(beacon.getId(), null, beacon.getTitle(),
                                beacon.getDescription(), "Beacon");
                        if (mFavoriteManager.storeItem(item)) {
                            setPinned(true);
                        }
                    }
                });
            }

            // Trends
            FairConfiguration fairConfiguration = application.getFairConfiguration();
            String trendsText = null;
            // The trends row needs three things: a non-empty trend id on the beacon, the "trends"
            // dashboard item enabled, and a non-empty configured title. If any is missing, the row
            // is hidden.
            if (!TextUtils.isEmpty(mBeacon.getTrendId()) && fairConfiguration.isDashboardItemEnabled(
                    "trends")) {
                trendsText = fairConfiguration.getTitle("trends");
            }
            if (!TextUtils.isEmpty(trendsText)) {
                mTrendsName.setText(trendsText);
                TintUtils.tintText(mTrendsName, highlightColor);
                Drawable trendsIcon = TintUtils.tintDrawable(this.getContext(), R.drawable.ic_dashboard_trends,
                        highlightColor);
                mTrendsName.setCompoundDrawablesWithIntrinsicBounds(trendsIcon, null, null, null);
                mTrendsLayout.setVisibility(View.VISIBLE);
                mTrendsLayout.setOnClickListener(this);
            } else {
                mTrendsLayout.setVisibility(View.GONE);
            }

            // Audio guide
            String audioGuideText = null;
            // Works like the trends row: the audio-guide field only has to be non-empty, whatever
            // its text, and the "audio_guide" dashboard item must be enabled and titled.
            if (!TextUtils.isEmpty(mBeacon.getAudioGuideEnabled()) && fairConfiguration.isDashboardItemEnabled(
                    "audio_guide")) {
                audioGuideText = fairConfiguration.getTitle("audio_guide");
            }
            if (!TextUtils.isEmpty(audioGuideText)) {
                mAudioGuideName.setText(audioGuideText);
                TintUtils.tintText(mAudioGuideName, highlightColor);
                Drawable audioGuideIcon = TintUtils.tintDrawable(this.getContext(), R.drawable.ic_dashboard_audioguide,
                        highlightColor);
                mAudioGuideName.setCompoundDrawablesWithIntrinsicBounds(audioGuideIcon, null, null, null);
                mAudioGuideLayout.setVisibility(View.VISIBLE);
                mAudioGuideLayout.setOnClickListener(this);
            } else {
                mAudioGuideLayout.setVisibility(View.GONE);
            }

            // Description
            String description = beacon.getDescription();
            // An empty or null description hides the whole description section, not just the text
            // view.
            if ((description != null) && !description.isEmpty()) {
                mDescription.setText(description);
            } else {
                mDescriptionLayout.setVisibility(View.GONE);
            }

            // Exhibitor
            String location = "";
            String hallId = beacon.getHall();
            String boothNumber = beacon.getNumber();
            if (!TextUtils.isEmpty(hallId)) {
                location += HallMapper.getHallName(getContext(), hallId);
            }
            if (!TextUtils.isEmpty(boothNumber)) {
                if (location.length() > 0) {
                    location += ", ";
                }
                resources = application.getResources();
                String booth = resources.getString(R.string.booth);
                location += booth + " " + boothNumber;
            }

            // The exhibitor is looked up by the beacon's exhibitor id. The location text built
            // above is shared by the exhibitor row and the special show row.
            Exhibitor exhibitor = databaseManager.getExhibitor(mBeacon.getExhibitorId());
            if (exhibitor != null) {
                String image = exhibitor.getDisplayIconUrl();
                if ((image != null) && !image.isEmpty()) {
                    // The logo is loaded only for a non-empty URL; otherwise the icon keeps its
                    // layout image.
                    application.loadLogoInto(image, mExhibitorIcon);
                }
                name = exhibitor.getDisplayTitle();
                if ((name != null) && !name.isEmpty()) {
                    mExhibitorName.setText(name);
                } else {
                    mExhibitorName.setVisibility(View.GONE);
                }
                if (location.length() > 0) {
                    mExhibitorLocation.setText(location);
                } else {
                    mExhibitorLocation.setVisibility(View.GONE);
                }
                mExhibitorLayout.setOnClickListener(this);
            } else {
                mExhibitorLayout.setVisibility(View.GONE);
            }

            // Video and download rows report clicks to the listener supplied by the base class,
            // while event rows report to this fragment.
            IListContent.OnClickListener listContentOnClickListener = getListContentOnClickListener();

            Booth special = databaseManager.getBooth(beacon.getSpecialShowID());
            // The special show row is visible exactly when a booth exists for the beacon's special
            // show id; its click opens the hall plan in onClick.
            mSpecialShowLayout.setVisibility((special != null) ? View.VISIBLE : View.GONE);
            if (special != null) {
                mSpecialShowName.setText(special.getDescription());
                if (location.length() > 0) {
                    mSpecialShowLocation.setText(location);
                } else {
                    mSpecialShowLocation.setVisibility(View.GONE);
                }
                mSpecialShowLayout.setOnClickListener(this);
            }

            String url = mBeacon.getLinkUrl();
            // The link row appears only for a non-empty URL and falls back to showing the URL
            // itself when no link title is set.
            mInternetLayout.setVisibility(TextUtils.isEmpty(url) ? View.GONE : View.VISIBLE);
            if (!TextUtils.isEmpty(url)) {
                String title = mBeacon.getLinkTitle();
                if (TextUtils.isEmpty(title)) {
                    title = url;
                }
                mInternetName.setText(title);
                mInternetLayout.setOnClickListener(this);
            }
            // Events are the group tied to the beacon's event id. They are sorted in place by
            // EventFilter before going to the adapter, so the list shows them in that order.
            List<IEvent> events = databaseManager.selectEventsGroup(mBeacon.getEventId());
            if ((events != null) && (events.size() > 0)) {
                EventFilter eventFilter = new EventFilter();
                eventFilter.sort(events, true);

                // Passing this as the listener routes event row clicks to
                // onListContentClick(IListContent), which forwards only "Event" content to the
                // activity.
                EventStickyViewAdapter rowAdapter = new EventStickyViewAdapter(application, events, this,
                        R.layout.list_item_exhibitor, getHighlightColor());
                rowAdapter.setShowProgram(true);
                rowAdapter.setShowDay(true);
                mEventsRecyclerView.setAdapter(rowAdapter);
            } else {
                mEventsLayout.setVisibility(View.GONE);
            }

            // Videos
            ArrayList contentList = new ArrayList<>(beacon.getVideos());
            if ((mVideoRecyclerView != null) && (contentList.size() > 0)) {
                mVideoAdapter = new ListContentRecyclerViewAdapter(application, contentList,
                        listContentOnClickListener, R.layout.list_item_video).id(beacon.getExhibitorId())
                        .type("Exhibitor").tintColor(highlightColor);
                mVideoRecyclerView.setAdapter(mVideoAdapter);
            } else {
                mVideoLayout.setVisibility(View.GONE);
            }

            // Downloads
            ArrayList downloadList = new ArrayList<>(beacon.getDownloads());
            if ((mDownloadRecyclerView != null) && (downloadList.size() > 0)) {
                mDownloadAdapter = new ListContentRecyclerViewAdapter(application, downloadList,
                        listContentOnClickListener, R.layout.list_item_download).id(beacon.getExhibitorId())
                        .type("Exhibitor").tintColor(highlightColor);
                mDownloadRecyclerView.setAdapter(mDownloadAdapter);
            } else {
                mDownloadLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MesseFrankfurtApp application = getFairApp();
        if ((application != null) && (mDownloadAdapter != null)) {
            mDownloadAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mBackButton) {
            Activity activity = this.getLifecycleActivity();
            if (activity != null) {
                activity.onBackPressed();
            }
        } else if (v == mExhibitorLayout) {
            String exhibitorId = (mBeacon != null) ? mBeacon.getExhibitorId() : null;
            if ((exhibitorId != null) && !exhibitorId.isEmpty()) {
                Bundle args = new Bundle();
                args.putString("id", exhibitorId);
                // Besides the exhibitor id, the exhibitor screen gets the beacon entity label
                // under "TopCompany" and the beacon id under "Beacon".
                args.putString("TopCompany", this.getString(R.string.entity_beacon));
                args.putString("Beacon", mBeacon.getId());
                showFragment(ExhibitorDetailsFragment.class, args);
            }
        } else if (v == mSpecialShowLayout) {
            String hallId = (mBeacon != null) ? mBeacon.getHall() : null;
            // Without a hall id the click does nothing, even when a special show booth exists.
            if (!TextUtils.isEmpty(hallId)) {
                Bundle args = new Bundle();
                args.putString("id", hallId);
                // Opens the hall plan at the beacon's hall, on the special show's booth.
                args.putString("boothId", mBeacon.getSpecialShowID());
                showFragment(HallPlanFragment.class, args);
            }
        } else if (v == mInternetLayout) {
            String url = mBeacon.getLinkUrl();
            if (!TextUtils.isEmpty(url)) {
                openLink(url, mBeacon.getLinkTitle());
            }
        } else if (v == mTrendsLayout) {
            Bundle args = new Bundle();
            // Trends and audio guide both open with fragmentType TYPE_SUB and no other arguments.
            args.putInt("fragmentType", TYPE_SUB);
            showFragment(TrendsFragment.class, args);
        } else if (v == mAudioGuideLayout) {
            Bundle args = new Bundle();
            args.putInt("fragmentType", TYPE_SUB);
            showFragment(AudioGuideFragment.class, args);
        }
    }

    /**
     * Shows pin state through the image's selected state and tints it with the highlight colour
     * while pinned; a null filter clears the tint when unpinned.
     */
    public void setPinned(boolean pinned) {
        if (mPinnedImage != null) {
            mPinnedImage.setSelected(pinned);
            if (pinned) {
                mPinnedImage.setColorFilter(getHighlightColor());
            } else {
                mPinnedImage.setColorFilter(null);
            }
        }
    }

    /**
     * This overload is left empty; clicks that carry an entity id and type do nothing here.
     */
    @Override
    public void onListContentClick(String entityId, String entityType, IListContent content) {

    }

    @Override
    public void onListContentClick(IListContent content) {
        if ("Event".equals(content.getContentType())) {
            Activity activity = getLifecycleActivity();
            if (activity instanceof IListContent.OnClickListener) {
                ((IListContent.OnClickListener)activity).onListContentClick(content);
            }
        }
    }
    @Override
    public void onAlphaChanged(float alphaX) {
        if (mNameLayoutSticky != null && mCollapsingToolbarLayout != null) {
            if (alphaX == 1) {
                mStickyHeader.setVisibility(View.VISIBLE);
            } else {
                mStickyHeader.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onTextSizeChanged(float textSize) {
        if (mName != null && mNameSticky != null) {
            mName.setScaleX(1 - textSize);
            mName.setScaleY(1 - textSize);
            mNameSticky.setScaleX(1 - textSize);
            mNameSticky.setScaleY(1 - textSize);
        }
    }
}

/*
 * Shows one hall's booth plan with favourites marked, a slide-down list for switching between the
 * fair's active halls, and a bottom sheet with details about the tapped booth or outlet. onResume
 * calls loadHallPlan, which fills HallPlanView with the hall, its booths, outlets, favourite
 * exhibitor ids and background bitmap, and registers this fragment as the booth listener. A booth
 * tap goes through onBoothSelected, which groups the booth's exhibitors into sections, and then
 * createBottomSheetDialog, which fills and opens the sheet. A title click toggles the hall list
 * through setHalls and showListAnimated, and picking a hall reloads the plan for that hall id. The
 * title-click and watch-list listeners are added in onResume and removed in onPause.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.DataModelManager;
import com.misalia.messefrankfurt.manager.FavoriteManager;
import com.misalia.messefrankfurt.model.Booth;
import com.misalia.messefrankfurt.model.Event;
import com.misalia.messefrankfurt.model.EventFilter;
import com.misalia.messefrankfurt.model.Exhibitor;
import com.misalia.messefrankfurt.model.ExhibitorFilter;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.model.Hall;
import com.misalia.messefrankfurt.model.HallData;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.model.Outlet;
import com.misalia.messefrankfurt.model.SpecialListContent;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.adapter.EventStickyViewAdapter;
import com.misalia.messefrankfurt.ui.adapter.HallPlanBottomSheetExhibitorAdapter;
import com.misalia.messefrankfurt.ui.adapter.ListContentStickyViewAdapter;
import com.misalia.messefrankfurt.ui.decoration.DividerDecoration;
import com.misalia.messefrankfurt.ui.decoration.StickyHeaderDecoration;
import com.misalia.messefrankfurt.utils.HallMapper;
import com.misalia.messefrankfurt.widget.HallPlanView;
import com.misalia.messefrankfurt.widget.LinkTransformationMethod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Serves as its own listener for booth taps, the toolbar cancel button, list item clicks, activity
 * title clicks and favourite changes, so each callback below works on the same fields.
 */
public class HallPlanFragment extends AbstractAdFragment implements HallPlanView.OnBoothSelectedListener,
        View.OnClickListener, IListContent.OnClickListener,
        MainActivity.OnTitleClickListener, FavoriteManager.OnWatchListChangeListener {

    private HallPlanView            mHallPlanView;
    /**
     * Id of the hall on screen; it keys the title, the booth and outlet lookups and the hall
     * lookup in HallData.
     */
    private String                  mHallId;
    /**
     * Booth to preselect; loadHallPlan applies it on every load, including loads after a different
     * hall was picked.
     */
    private String					mBoothId;
    private View                    mHallPlanScrollView;
    private View                    mHallListLayout;
    /**
     * Replaced on each loadHallPlan, sorted and given display titles in setActiveHalls, and used
     * as the hall list's content.
     */
    private List<Hall>              mActiveHalls;
    private RecyclerView            mHallRecyclerView;
    /**
     * Built once by createAdapter; later calls with another list keep this instance and its
     * original items.
     */
    private ListContentStickyViewAdapter<Hall>    mAdapter;
    /**
     * Hall object for mHallId, or null when HallData has no hall with that id; it marks and
     * scrolls to the selected row in the hall list.
     */
    private Hall					hall;
    private LinearLayout            mExhibitorListLayout;
    private RecyclerView            mExhibitorList;
    private LinearLayout            mDescriptionLayout;
    private TextView                mDescription;
    private TextView                mHall;
    private LinearLayout			mOutletLayout;
    private TextView				mOutletName;
    private TextView				mOutletLocation;
    private TextView				mOutletText;
    private TextView				mOutletPlaces;
    private LinearLayout			mOutletOpeningTimes;
    private TextView				mOpeningTimes;
    private LinearLayout            mEventsLayout;
    private RecyclerView            mEventList;
    /**
     * Sticky header decoration bound to mAdapter, kept so it can be removed before being added
     * again.
     */
    private StickyHeaderDecoration decor;
    private BottomSheetBehavior 	mBottomSheetBehavior;

    public HallPlanFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A value already set through setHallId or setBoothId wins over the fragment arguments,
        // which are read only to fill a field that is still null.
        if (mHallId == null && getArguments() != null) {
            mHallId = getArguments().getString("id");
        }
        if (mBoothId == null && getArguments() != null) {
            mBoothId = getArguments().getString("boothId");
        }

        View rootView = inflater.inflate(R.layout.fragment_hall_plan, container, false);
        mHallPlanView = (HallPlanView) rootView.findViewById(R.id.hallPlan);

        mHallPlanScrollView = rootView.findViewById(R.id.hallPlanScrollView);

        mHallListLayout = rootView.findViewById(R.id.hallListLayout);
        mHallRecyclerView  = (RecyclerView) rootView.findViewById(R.id.hallList);
        mHallRecyclerView.setLayoutManager(new LinearLayoutManager(getLifecycleActivity()));

        mExhibitorListLayout = (LinearLayout) rootView.findViewById(R.id.exhibitorListLayout);
        mExhibitorList = (RecyclerView) rootView.findViewById(R.id.exhibitorList);
        mExhibitorList.setLayoutManager(new LinearLayoutManager(getLifecycleActivity()));

        mDescriptionLayout = (LinearLayout) rootView.findViewById(R.id.descriptionLayout);
        mDescription = (TextView) rootView.findViewById(R.id.description);
        mHall = (TextView) rootView.findViewById(R.id.hall);

        mEventsLayout = (LinearLayout) rootView.findViewById(R.id.eventLayout);
        mEventList = (RecyclerView) rootView.findViewById(R.id.eventList);
        mEventList.setLayoutManager(new LinearLayoutManager(getLifecycleActivity()));

        mOutletLayout = (LinearLayout) rootView.findViewById(R.id.outlet);
        mOutletName = (TextView) rootView.findViewById(R.id.name);
        mOutletLocation = (TextView) rootView.findViewById(R.id.location);
        mOutletText = (TextView) rootView.findViewById(R.id.text);
        mOutletPlaces = (TextView) rootView.findViewById(R.id.places);
        mOutletOpeningTimes = (LinearLayout) rootView.findViewById(R.id.openingtimesLayout);
        mOpeningTimes = (TextView) rootView.findViewById(R.id.opening_times);

        NestedScrollView bottomSheet = (NestedScrollView) rootView.findViewById(R.id.bottomSheet);
        mBottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
        // The sheet starts hidden and is opened only by createBottomSheetDialog when a selection
        // has something to show.
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        // One divider instance is shared by both lists. In the exhibitor list it takes decoration
        // slot 0, which is why createBottomSheetDialog puts its sticky header at slot 1.
        if (getContext() != null) {
            DividerDecoration decoration = new DividerDecoration.Builder(getContext()).setHeight(R.dimen.line_width).
                    setColorResource(R.color.divider).build();

            mExhibitorList.addItemDecoration(decoration);
            mEventList.addItemDecoration(decoration);
        }

        FrameLayout adView = (FrameLayout) rootView.findViewById(R.id.adContainer);
        initAdView(adView);

        return rootView;
    }

    /**
     * Package-private setter; it takes effect before onCreateView because the argument is read
     * only while mHallId is null.
     */
    void setHallId(String hallId) {
        mHallId = hallId;
    }

    public String getHallId() {
        return mHallId;
    }

    /**
     * Stores only the booth id; the parent argument is not used.
     */
    void setBoothId(String boothId, IListContent parent) {
        mBoothId = boothId;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Factory method to create a new instance of this fragment.
     *
     * @return A new instance of fragment HallPlanFragment.
     */
    public static HallPlanFragment newInstance() {
        return new HallPlanFragment();
    }

    @Override
    public String getTitle(MainActivity activity) {
        // The title is the hall name that HallMapper gives for mHallId, so it changes whenever a
        // new hall id is loaded.
        return createHallName(activity);
    }

    private String createHallName(Context context) {
        return HallMapper.getHallName(context, mHallId);
    }

    /**
     * Does nothing when the app, the fair configuration, the data manager or the plan view is
     * missing. The booth preselection at the end runs even when HallData is null, as long as those
     * four exist.
     */
    private void loadHallPlan() {
        MesseFrankfurtApp app = MesseFrankfurtApp.fromActivity(getLifecycleActivity());
        FairConfiguration fairConfig = null;
        DataModelManager manager = null;

        if (app != null) {
            fairConfig = app.getFairConfiguration();
        }
        if (app != null) {
            manager = app.getDataModelManager();
        }

        if (fairConfig != null && manager != null && mHallPlanView != null) {
            HallData hallData = manager.getHallData(fairConfig);

            if (hallData != null) {
                // Refreshes the hall list's source each load, sorted and titled, before the
                // current hall is looked up.
                setActiveHalls(hallData.getActiveHalls());
                hall = hallData.getHallById(mHallId);

                FavoriteManager favoriteManager = getFavoriteManager();
                List<Booth> booths = manager.getBooths(mHallId);

                // Applies the hall's view-port booths before the hall is handed to the view.
                updateViewPort(hall, booths);

                List<String> favoriteBooths;
                if (favoriteManager != null) {
                    // The view gets exhibitor ids, not watch-list keys; with no favourite manager
                    // it gets an empty list.
                    favoriteBooths = getFavoriteExhibitorIds(favoriteManager);
                } else {
                    favoriteBooths = Collections.emptyList();
                }

                mHallPlanView.setHallData(app, hall, booths, manager.getOutlets(mHallId), favoriteBooths, getHighlightColor());
                mHallPlanView.setOnBoothSelectedListener(this);

                // imageUrl stays null when the hall or its plan is missing, and it is still passed
                // to the image loader.
                Hall.HallPlan plan = hall != null ?
                        hall.getPlan() : null;
                String imageUrl = plan != null ?
                        plan.getBackgroundUrl(fairConfig.getHallImageBaseUrl()) : null;

                app.getImageLoader().loadBitmap(getContext(), imageUrl, bitmap -> {
                    // The callback may run later, so it checks both the bitmap and the view before
                    // use.
                    if (bitmap != null && mHallPlanView != null) {
                        mHallPlanView.setBitmap(bitmap);
                    }
                });
            }

            if (mBoothId != null) {
                mHallPlanView.setSelectedBoothId(mBoothId);
            }
        }
    }

    /**
     * Each booth of type "VIEW_PORT" passes its path to hall.updateViewPort in list order; nothing
     * happens when the hall or the booth list is null.
     */
    private void updateViewPort(Hall hall, List<Booth> booths) {
        if (hall != null && booths != null) {
            for (Booth booth : booths) {
                if ("VIEW_PORT".equals(booth.getType())) {
                    hall.updateViewPort(booth.getPath());
                }
            }
        }
    }

    /**
     * Only the first call with a non-null app builds the adapter. Position 0 gets a
     * "TopGroundplan" entry that onListContentClick turns into navigation back to the ground plan;
     * its title is empty when there is no fair configuration.
     */
    private void createAdapter(List<Hall> items) {
        MesseFrankfurtApp app = getFairApp();

        if (mAdapter == null && app != null) {
            mAdapter = new ListContentStickyViewAdapter<>(app, items, this,  R.layout.list_item_hall_dropdown, getHighlightColor());
            String hallPlanTitle = getFairConfiguration() != null ?
                    getFairConfiguration().getTitle("ground_plan") : "";

            SpecialListContent topContent = new SpecialListContent(hallPlanTitle, "TopGroundplan");
            mAdapter.setTopContent(0, topContent);
        }
    }

    /**
     * A null or empty list only hides the hall list. Otherwise the adapter is bound and the
     * current hall is marked selected, then the bottom sheet is cleared and the list slides in.
     */
    public void setHalls(List<Hall> items) {
        if (items != null && !items.isEmpty()) {
            if (mHallRecyclerView != null) {
                createAdapter(items);

                // Removing the decoration before adding it again keeps exactly one sticky header
                // decoration on the list across repeated calls.
                if (decor == null) {
                    decor = new StickyHeaderDecoration(mAdapter);
                    mHallRecyclerView.addItemDecoration(decor);
                } else {
                    mHallRecyclerView.removeItemDecoration(decor);
                    mHallRecyclerView.addItemDecoration(decor);
                }
                mHallRecyclerView.setAdapter(mAdapter);
                mAdapter.setSelectedItem(hall);
                mAdapter.notifyItemChanged(mAdapter.getItemPosition(hall));
                // With a null booth and outlet, no exhibitors are gathered and showBottomSheet
                // stays false, so the sheet is hidden behind the list.
                onBoothSelected(null, null);
                showListAnimated(true);
            }
        } else {
            showListAnimated(false);
        }
    }

    /**
     * Returns early when the list is already in the requested state. Showing makes the list
     * visible when the animation starts; hiding makes it INVISIBLE only when the animation ends,
     * so during a hide it still counts as visible.
     */
    private void showListAnimated(final boolean show) {
        boolean isVisible = mHallListLayout.getVisibility() == View.VISIBLE;

        if ((show && isVisible) || (!show && !isVisible)) {
            return;
        }

        // The same variable holds either the slide-down animation for showing or the slide-up
        // animation for hiding.
        Animation slideDownAnimation = show ? AnimationUtils.loadAnimation(getLifecycleActivity(), R.anim.slide_down_from_top) :
                AnimationUtils.loadAnimation(getLifecycleActivity(), R.anim.slide_up_to_half_top);

        Animation.AnimationListener listener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (show) {
                    if (mBottomSheetBehavior != null) {
                        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                    }

                    // The options menu is switched off while the list is open and switched back on
                    // after the hide animation.
                    setHasOptionsMenu(false);
                    mHallListLayout.setVisibility(View.VISIBLE);

                    //Scroll to selected hall
                    int index = mAdapter.getItemPosition(hall);
                    if (index >= 0) {
                        mHallRecyclerView.smoothScrollToPosition(index);
                    }
                    // The cancel button routes its click back to onClick(View), which hides the
                    // list.
                    showToolbarButton(R.string.cancel, HallPlanFragment.this);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!show) {
                    setHasOptionsMenu(true);
                    // INVISIBLE rather than GONE, because the title-click handler onClick() opens
                    // the list only when it finds exactly INVISIBLE.
                    mHallListLayout.setVisibility(View.INVISIBLE);
                    hideToolbarButton();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };
        slideDownAnimation.setAnimationListener(listener);
        mHallListLayout.startAnimation(slideDownAnimation);
    }

    /**
     * Item clicks come from the hall list, from the sheet's exhibitor list and from its event
     * list, and they are told apart by their type.
     */
    @Override
    public void onListContentClick(IListContent item) {
        hideToolbarButton();

        if (getLifecycleActivity() instanceof MainActivity && item instanceof Hall) {
            // Only the hall id changes; mBoothId stays set and is applied again to the newly
            // loaded plan.
            mHallId = item.getId();

            loadHallPlan();
            getLifecycleActivity().setTitle(createHallName(getLifecycleActivity()));
            showListAnimated(false);
        } else if ((item instanceof SpecialListContent) && item.getContentType().equals("TopGroundplan")) {
            // When a ground plan sits on the back stack, popping to it ends this fragment's
            // resumed state, so the fallback below runs only when nothing was popped.
            popToFragment(GroundPlanFragment.class);
            // Opened from an exhibitor, event or beacon, no ground plan is on the back stack to pop to.
            if (isResumed()) {
                showFragment(GroundPlanFragment.class, null);
            }
        } else if (getLifecycleActivity() instanceof IListContent.OnClickListener) {
            ((IListContent.OnClickListener)getLifecycleActivity()).onListContentClick(item);
        }
    }

    @Override
    public void onListContentClick(String viewType, String actionKey, IListContent item) {
        // Not supported
    }

    @Override
    public void onClick(View v) {
        // Only the toolbar cancel button is handled here; clicks from other views are ignored.
        if (v.getId() == R.id.toolbarButton) {
            showListAnimated(false);
        }
    }

    /**
     * Each section's visibility is reset before filling, so nothing from the previous selection
     * remains shown. showBottomSheet becomes true for any non-empty exhibitor list, any non-null
     * booth (even one without a description), any booth with events and any non-null outlet.
     */
    private void createBottomSheetDialog(List<IListContent> exhibitors, Booth booth, Outlet outlet) {
    	MesseFrankfurtApp app = getFairApp();
        boolean showBottomSheet = false;

    	if (mExhibitorListLayout != null && mOutletLayout != null && mDescriptionLayout != null &&
                mEventsLayout != null && app != null) {
            mExhibitorListLayout.setVisibility(booth != null ? View.VISIBLE : View.GONE);
            mOutletLayout.setVisibility(outlet != null ? View.VISIBLE : View.GONE);
            mEventsLayout.setVisibility(View.GONE);
            mDescriptionLayout.setVisibility(View.GONE);

            if (mExhibitorList != null) {
                // Slot 1 holds the sticky header from the previous selection; removing it first
                // keeps one header decoration on top of the divider in slot 0.
                if (mExhibitorList.getItemDecorationCount() > 1) {
                    mExhibitorList.removeItemDecorationAt(1);
                }
                if (exhibitors == null || exhibitors.isEmpty()) {
                    mExhibitorListLayout.setVisibility(View.GONE);
                } else {
                    showBottomSheet = true;

                    HallPlanBottomSheetExhibitorAdapter adapter = new HallPlanBottomSheetExhibitorAdapter(app, exhibitors, this,
                            R.layout.list_item_exhibitor, getHighlightColor());
                    adapter.setSectionsEnabled(true, false);
                    StickyHeaderDecoration decoration = new StickyHeaderDecoration(adapter);
                    // A new adapter and header decoration are made for each selection, and the
                    // header is bound to that adapter.
                    mExhibitorList.addItemDecoration(decoration, 1);
                    mExhibitorList.setAdapter(adapter);
                    mExhibitorList.setVisibility(View.VISIBLE);
                }
            }


            // The sheet is shown for any booth, even when the description is empty and the
            // description section stays hidden.
            if (mDescription != null && mHall != null &&  booth != null) {
                String description = booth.getDescription();

                if (description != null && !description.isEmpty()) {
                    mDescriptionLayout.setVisibility(View.VISIBLE);
                    mDescription.setText(description);
                    mDescription.setTransformationMethod(new LinkTransformationMethod(getLifecycleActivity()));
                    mDescription.setMovementMethod(LinkMovementMethod.getInstance());
                    mDescription.setLinkTextColor(getHighlightColor());

                    mHall.setText(createBoothString(booth));
                }
                showBottomSheet = true;
            }

            if (mEventList != null && booth != null) {
                DataModelManager manager = getDataModelManager();
                if (manager != null) {
                    // Events are filtered from the full event list by booth id, so a booth without
                    // events hides the event section.
                    List<Event> events = EventFilter.getEventsForBooth(manager.getEvents(), booth.getId());

                    if (events != null && events.size() > 0) {
                        showBottomSheet = true;

                        EventStickyViewAdapter adapter = new EventStickyViewAdapter(app, events, this, R.layout.list_item_exhibitor, getHighlightColor());
                        adapter.setShowProgram(true);
                        adapter.setShowDay(true);
                        mEventList.setAdapter(adapter);
                        mEventsLayout.setVisibility(View.VISIBLE);
                    } else {
                        mEventsLayout.setVisibility(View.GONE);
                    }
                }
            }

            if (mOutletName != null && mOutletLocation != null && mOutletText != null &&  
            		mOutletPlaces != null && mOutletOpeningTimes != null && mOpeningTimes != null && outlet != null) {
                showBottomSheet = true;
            	String name = outlet.getName();
                if (name != null && !name.isEmpty()) {
                    mOutletName.setVisibility(View.VISIBLE);
                    mOutletName.setText(outlet.getName());
                } else {
                	mOutletName.setVisibility(View.GONE);
                }
                String location = outlet.getLocation();
                if (location != null && !location.isEmpty()) {
                    mOutletLocation.setVisibility(View.VISIBLE);
                    mOutletLocation.setText(outlet.getLocation());
                } else {
                	mOutletLocation.setVisibility(View.GONE);
                }
                String text = outlet.getText();
                if (text != null && !text.isEmpty()) {
                    mOutletText.setVisibility(View.VISIBLE);
                    mOutletText.setText(outlet.getText());
                } else {
                	mOutletText.setVisibility(View.GONE);
                }
                String places = outlet.getPlaces();
                if (places != null && !places.isEmpty()) {
                    mOutletPlaces.setVisibility(View.VISIBLE);
                    mOutletPlaces.setText(outlet.getPlaces());
                } else {
                	mOutletPlaces.setVisibility(View.GONE);
                }
                
                // Each time entry becomes one line of "date:", two tabs, "open - close" and a
                // newline. For example, entries (Mon, 9:00, 18:00) and (Tue, 9:00, 17:00) give
                // "Mon:\t\t9:00 - 18:00\nTue:\t\t9:00 - 17:00\n".
                List<Outlet.OutletTime> times = outlet.getTime();
                if (times != null && times.size() > 0) {
                    mOutletOpeningTimes.setVisibility(View.VISIBLE);
                    StringBuilder sb = new StringBuilder();
                    for (Outlet.OutletTime time : times) {

                    	sb.append(time.getDate());
                    	sb.append(":\t\t");
                    	sb.append(time.getOpen());
                    	sb.append(" - ");
                    	sb.append(time.getClose());
                    	sb.append("\n");
                    }
                    
                    mOpeningTimes.setText(sb.toString());
                } else {
                	mOutletOpeningTimes.setVisibility(View.GONE);
                }
            }

            if (mBottomSheetBehavior != null) {
                if (showBottomSheet) {
                    // The peek height is half the plan area's height, for example 450 px for a 900
                    // px area. At 100 px or less, for example 75 px from a 150 px area or 0 before
                    // layout, -1 is used, which BottomSheetBehavior treats as its automatic peek
                    // height.
                    int peekHeight = mHallPlanScrollView != null ? mHallPlanScrollView.getHeight() / 2 : 0;

                    if (peekHeight > 100) {
                        mBottomSheetBehavior.setPeekHeight(peekHeight);
                    } else {
                        mBottomSheetBehavior.setPeekHeight(-1);
                    }
                    mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                } else {
                    mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                }
            }
        }
    }

    /**
     * Builds "<hall name> <booth number>", taking the hall name from HallMapper for the booth's
     * own hall id.
     */
    private String createBoothString(Booth booth) {
        return HallMapper.getHallName(getContext(), booth.getHall()) + " " + booth.getNumber();
    }

    /**
     * Called by HallPlanView on a tap and by setHalls with two nulls to clear the sheet.
     * Exhibitors are gathered as main exhibitors first, then exhibitors, then represented
     * exhibitors, so an id found in several lists appears once per list.
     */
    @Override
    public void onBoothSelected(Booth booth, Outlet outlet) {
        List<IListContent> exhibitorItems = new ArrayList<>();
        DataModelManager manager = getDataModelManager();
        if (booth != null && manager != null) {
        	boolean hasMainExhibitor 		= booth.getMainExhibitor() != null && booth.getMainExhibitor().size() > 0;
        	boolean hasExhibitor 			= booth.getExhibitor() != null && booth.getExhibitor().size() > 0;
         	boolean hasRepresentedExhibitor = booth.getRepresentedExhibitors() != null && booth.getRepresentedExhibitors().size() > 0;
        	
        	if (hasMainExhibitor) {
                exhibitorItems.addAll(manager.getExhibitorList(booth.getMainExhibitor(), true));
            }
            if (hasExhibitor) {
                exhibitorItems.addAll(manager.getExhibitorList(booth.getExhibitor(), true));
            }
            if (hasRepresentedExhibitor) {
                exhibitorItems.addAll(manager.getExhibitorList(booth.getRepresentedExhibitors(), true));
            }  

            // Section labels follow a fixed priority: represented, then exhibitor, then main. Each
            // copy of a duplicated id gets the label of the highest-priority list holding it.
            // Items that match no rule get "no_section".
            for (IListContent item : exhibitorItems) {

            	if (hasRepresentedExhibitor && booth.getRepresentedExhibitors().contains(item.getId())) {
            		item.setSection(getString(R.string.hallplan_represented_exibitor_info));
            	} else if (hasExhibitor && booth.getExhibitor().contains(item.getId())) {
            		// With one main exhibitor and two exhibitors, the main item becomes the
            		// main-exhibitor label, and each exhibitor gets the co-exhibitor count text
            		// formatted with 2.
            		if (booth.getExhibitor().size() > 1) {
                		if (hasMainExhibitor) {
                			item.setSection(getString(R.string.groundplan_co_exhibitor_count, booth.getExhibitor().size()));
                		} else {
                			item.setSection(getString(R.string.groundplan_group_stand));
                		}
                	} else if (booth.getExhibitor().size() == 1) {
                		if (hasMainExhibitor) {
                			item.setSection(getString(R.string.groundplan_co_exhibitor));
                		} else {
                			item.setSection("no_section");
                		}
                	}
           		} else if (hasMainExhibitor && booth.getMainExhibitor().contains(item.getId())) {
           			if (booth.getMainExhibitor().size() > 1) {
           				item.setSection(getString(R.string.groundplan_group_stand));
           			} else {
           				// A single main exhibitor is labelled only when the booth also has
           				// exhibitors or represented exhibitors; when it stands alone, it gets
           				// "no_section".
           				if (hasExhibitor || hasRepresentedExhibitor) {
           					item.setSection(getString(R.string.hallplan_main_exhibitor));
           				} else {
           					item.setSection("no_section");
           				}
           			}
           		} else {
           			item.setSection("no_section");
           		}
            }
        }

        // Runs even when no manager or booth exists, so an outlet-only tap still fills the sheet.
        createBottomSheetDialog(exhibitorItems, booth, outlet);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads the plan on every resume so the hall data and favourites are current;
        // createAdapter after it is a no-op once the adapter exists.
        loadHallPlan();

        createAdapter(mActiveHalls);

        if (getLifecycleActivity() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) getLifecycleActivity();
            // Both listeners registered here are removed in onPause, so callbacks arrive only
            // while the fragment is resumed.
            mainActivity.setTitleClickListener(this);
        }

        FavoriteManager favoriteManager = getFavoriteManager();
        if (favoriteManager != null) {
            favoriteManager.addOnWatchListChangeListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (getLifecycleActivity() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) getLifecycleActivity();
            mainActivity.setTitleClickListener(null);
        }

        FavoriteManager favoriteManager = getFavoriteManager();
        if (favoriteManager != null) {
            favoriteManager.removeOnWatchListChangeListener(this);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back first closes the hall list, then an open bottom sheet; false lets the caller handle
        // back when neither is open.
        if (mHallListLayout != null && mHallListLayout.getVisibility() == View.VISIBLE) {
            showListAnimated(false);

            return true;
        } else if (mBottomSheetBehavior != null && mBottomSheetBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
            mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

            return true;
        }

        return false;
    }

    /**
     * Sorts the list from HallData in place by the configured hall order, then overwrites each
     * hall's title with its HallMapper name for the hall list.
     */
    private void setActiveHalls(List<Hall> activeHalls) {
        mActiveHalls = activeHalls;

        if (mActiveHalls != null) {
            FairConfiguration fairConfig = getFairConfiguration();
            if (fairConfig != null) {
                ExhibitorFilter.sortBySection(mActiveHalls, fairConfig.getHallSortOrderArray());
            }

            for (Hall hall : mActiveHalls) {
                hall.setTitle(HallMapper.getHallName(getContext(), hall.getId()));
            }
        }
    }

	@Override
	public void onClick() {
		// A title click opens the list only when it is INVISIBLE, which is the state a finished
		// hide leaves; in any other state it asks for a hide, which returns early when the list is
		// not visible.
		if (mHallListLayout != null && mHallListLayout.getVisibility() == View.INVISIBLE) {
			setHalls(mActiveHalls);
		} else {
			showListAnimated(false);
		}
	}

    @Override
    public void onWatchListChanged(String key, boolean isWatched) {
        if (mHallPlanView != null) {
            FavoriteManager favoriteManager = getFavoriteManager();
            if (favoriteManager != null) {
                mHallPlanView.setFavorites(getFavoriteExhibitorIds(favoriteManager));
            }
        }
    }

    /** The watch list holds exhibitor sync keys; the booths list exhibitor ids. */
    private List<String> getFavoriteExhibitorIds(FavoriteManager favoriteManager) {
        List<String> ids = new ArrayList<>();
        DataModelManager manager = getDataModelManager();
        // A key whose exhibitor cannot be resolved, or any key when there is no manager, is added
        // as is, so the result always has one entry per watch-list key.
        for (String key : favoriteManager.getWatchListKeys("Exhibitor")) {
            Exhibitor exhibitor = manager != null ? manager.getExhibitorBySyncKey(key) : null;
            ids.add(exhibitor != null ? exhibitor.getId() : key);
        }
        return ids;
    }

    public FavoriteManager getFavoriteManager() {
        MesseFrankfurtApp app = getFairApp();
        return app != null ? app.getFavoriteManager() : null;
    }

    @Override
    protected int getMasterTagId() {
        // The ad tag comes from the integer resource shared with the ground plan ads.
        return getResources().getInteger(R.integer.ad_ground_plan);
    }

    @Override
    public int getFragmentType() {
        return TYPE_MAP;
    }
}

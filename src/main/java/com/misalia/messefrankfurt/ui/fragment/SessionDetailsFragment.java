/*
 * Shows one session's details on a screen with a collapsing app bar. onCreateView binds every
 * view. Each onResume reads the "id" argument, loads the matching Session into mSession and fills
 * the title, favourite star, time, location, type, chairman, description, sub-session list and
 * contact list, hiding each section that has no data. Clicks toggle the session's pin or go back,
 * and tapping the time opens a calendar editor prefilled from the session. App bar scroll
 * callbacks show a sticky title bar and shrink both titles, so the views must be bound before
 * setSessionId or those callbacks run.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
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
import com.misalia.messefrankfurt.manager.DataModelManager;
import com.misalia.messefrankfurt.manager.FavoriteManager;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.model.Session;
import com.misalia.messefrankfurt.model.SessionContact;
import com.misalia.messefrankfurt.ui.adapter.ListContentRecyclerViewAdapter;
import com.misalia.messefrankfurt.ui.adapter.SessionContactStickyViewAdapter;
import com.misalia.messefrankfurt.ui.adapter.SessionStickyViewAdapter;
import com.misalia.messefrankfurt.ui.decoration.DividerDecoration;
import com.misalia.messefrankfurt.widget.AppBarLayoutScrollListener;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Fragment for displaying detailed session.
 */
public class SessionDetailsFragment extends AbstractBaseFragment implements View.OnClickListener, ListContentRecyclerViewAdapter.OnIconClickListener, AppBarLayoutScrollListener.AppBarListener {

    public static final String INTENT_TAG_SESSION = "SessionDetailsFragment";

    private LinearLayout mFavorite;
    private TextView mFavoriteText;
    private ImageView mFavoriteStar;
    private LinearLayout mTimeLayout;
    private TextView mTime;
    private LinearLayout mLocationLayout;
    private TextView mLocationText;
    private LinearLayout mSessionTypeLayout;
    private TextView mSessionTypeText;
    private LinearLayout mChairmanLayout;
    private TextView mChairmanText;
    private LinearLayout mDescriptionLayout;
    private TextView mDescriptionText;
    private LinearLayout mSubSessionsLayout;
    private RecyclerView mSessionRecyclerView;
    private SessionStickyViewAdapter mSessionAdapter;
    private LinearLayout mContactLayout;
    private RecyclerView mContactRecyclerView;
    private SessionContactStickyViewAdapter mContactAdapter;
    private LinearLayout mStickyHeader;
    private LinearLayout mNameLayout;
    private TextView mName;

    private ImageView mBackButton;

    private AppBarLayout mAppBarLayout;
    private CollapsingToolbarLayout mCollapsingToolbarLayout;
    private LinearLayout mNameLayoutSticky;
    private TextView mNameSticky;

    /**
     * Set only by setSessionId; the favourite toggle, the calendar intent and getSession all read
     * it, and showSessionDetails takes its sub-sessions and contacts from here rather than from
     * its parameter.
     */
    private Session mSession;

    /**
     * Takes no id; the caller must put the session id under the "id" key of the arguments bundle,
     * which onResume reads.
     */
    public static SessionDetailsFragment newInstance() {
        return new SessionDetailsFragment();
    }

    public SessionDetailsFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * One divider decoration is built here and added to both the sub-session and the contact
     * lists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Create a new Dividers
        RecyclerView.ItemDecoration dividerItemDecoration = new DividerDecoration.Builder(getLifecycleActivity()).
                setHeight(R.dimen.line_width).
                setPadding(R.dimen.mini_spacing).
                setColorResource(R.color.divider).
                build();

        View view = inflater.inflate(R.layout.fragment_session_details, container, false);

        // Collapsing toolbar
        mAppBarLayout = (AppBarLayout) view.findViewById(R.id.app_bar);
        // The app bar, sticky header and name layout are all painted white, so the title area
        // keeps the same background.
        mAppBarLayout.setBackgroundColor(Color.WHITE);
        mCollapsingToolbarLayout = (CollapsingToolbarLayout) view.findViewById(R.id.collapsing_toolbar_layout);
        mStickyHeader = (LinearLayout) view.findViewById(R.id.stickyHeader);
        mStickyHeader.setBackgroundColor(Color.WHITE);
        mNameLayoutSticky = (LinearLayout) view.findViewById(R.id.nameLayoutSticky);
        // Both the sticky and the in-header title are views with the id toolbar_title, so each is
        // looked up inside its own parent layout to get the right one.
        mNameSticky = (TextView) mNameLayoutSticky.findViewById(R.id.toolbar_title);
        mNameLayout = (LinearLayout) view.findViewById(R.id.nameLayout);
        mNameLayout.setBackgroundColor(Color.WHITE);
        mName = (TextView) mNameLayout.findViewById(R.id.toolbar_title);

        //add Event Listener
        mAppBarLayout.addOnOffsetChangedListener(new AppBarLayoutScrollListener(this));

        // Back button
        mBackButton = (ImageView) view.findViewById(R.id.backButton);
        mBackButton.setOnClickListener(this);

        // Favorite
        mFavorite = (LinearLayout) view.findViewById(R.id.favoriteLayout);
        mFavoriteText = (TextView) view.findViewById(R.id.favorite);
        mFavoriteStar = (ImageView) view.findViewById(R.id.favoriteStar);
        mFavorite.setOnClickListener(this);

        // Time
        mTimeLayout = (LinearLayout) view.findViewById(R.id.timeLayout);
        mTime = (TextView) view.findViewById(R.id.timeText);

        // Location
        mLocationLayout = (LinearLayout) view.findViewById(R.id.locationLayout);
        mLocationText = (TextView) view.findViewById(R.id.textLocation);

        // Session Type
        mSessionTypeLayout = (LinearLayout) view.findViewById(R.id.sessionTypeLayout);
        mSessionTypeText = (TextView) view.findViewById(R.id.textSessionType);

        // Chairman
        mChairmanLayout = (LinearLayout) view.findViewById(R.id.chairmanLayout);
        mChairmanText = (TextView) view.findViewById(R.id.textChairman);

        // Description
        mDescriptionLayout = (LinearLayout) view.findViewById(R.id.descriptionLayout);
        mDescriptionText = (TextView) view.findViewById(R.id.textDescription);

        // Recycler View
        mSubSessionsLayout =  (LinearLayout) view.findViewById(R.id.subSessionsLayout);
        mSessionRecyclerView = (RecyclerView) view.findViewById(R.id.sessionList);
        mSessionRecyclerView.setLayoutManager(new LinearLayoutManager(getLifecycleActivity()));
        mSessionRecyclerView.addItemDecoration(dividerItemDecoration);
        // Nested scrolling is turned off so the list moves with the outer scrolling layout instead
        // of scrolling on its own.
        mSessionRecyclerView.setNestedScrollingEnabled(false);

        // Recycler View
        mContactLayout =  (LinearLayout) view.findViewById(R.id.contactsLayout);
        mContactRecyclerView = (RecyclerView) view.findViewById(R.id.contactList);
        mContactRecyclerView.setLayoutManager(new LinearLayoutManager(getLifecycleActivity()));
        mContactRecyclerView.addItemDecoration(dividerItemDecoration);
        mContactRecyclerView.setNestedScrollingEnabled(false);

        return view;
    }

    /**
     * The session is looked up and shown again on every resume, so the favourite star and other
     * fields are refreshed after returning from another screen; with no arguments the id passed is
     * null.
     */
    @Override
    public void onResume() {
        super.onResume();
        Bundle args = getArguments();
        setSessionId(args != null ? args.getString("id") : null);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Nothing happens unless the session, the app and the fair configuration are all available.
     * Each optional section (time, location, type, chairman, description, sub-sessions, contacts)
     * is filled when it has data and otherwise set to GONE; no branch sets a section back to
     * VISIBLE.
     */
    private void showSessionDetails(final Session session) {
        MesseFrankfurtApp messeFrankfurtApp = getFairApp();
        FairConfiguration fairConfiguration = getFairConfiguration();
        DataModelManager dataModelManager = messeFrankfurtApp != null ? messeFrankfurtApp.getDataModelManager() : null;

        if(session != null && messeFrankfurtApp != null && fairConfiguration != null) {
            final int nHighlightColor = getHighlightColor();

            final String sessionTitle = session.getTitle();
            if(sessionTitle != null) {
                mName.setText(sessionTitle);
                mNameSticky.setText(sessionTitle);
            }

            // The favourite label always gets the highlight colour; the star only gets it when the
            // session is pinned, via setFavorite.
            mFavoriteText.setTextColor(nHighlightColor);
            FavoriteManager favoriteManager = MesseFrankfurtApp.getFavoriteManager(getLifecycleActivity());
            if(favoriteManager != null) {
                setFavorite(favoriteManager.isPinned(session));
            }

            final Date startDate = session.getParsedStartDate();
            final Date endDate   = session.getParsedEndDate();
            // The start date is passed as a copy, so formatting cannot change the Date that the
            // calendar click handler captures below.
            String times = getCompleteTime(startDate != null ? new Date(startDate.getTime()) : null, session.getStartTime(), session.getEndTime());

            if(times != null && !times.isEmpty()) {
                mTime.setText(times);
                mTime.setTextColor(nHighlightColor);

                // Tracks the action before the calendar editor opens; startDate and endDate are
                // captured from this call, so a later setSessionId installs a new listener with
                // its own dates.
                mTimeLayout.setOnClickListener(view -> {
                    trackAction("event_scheduling", "27", String.format("date_%s", session.getTitle()));
                    saveDateInCalendar(startDate, endDate);
                });
            }
            else {
                mTimeLayout.setVisibility(View.GONE);
            }

            String location = session.getLocation();
            // The text is set even when empty, and the whole row is hidden in that case; the same
            // pattern is used for type and chairman.
            mLocationText.setText(location);
            if (TextUtils.isEmpty(location)) {
                mLocationLayout.setVisibility(View.GONE);
            }

            String type = session.getCategory();
            mSessionTypeText.setText(type);
            if (TextUtils.isEmpty(type)) {
                mSessionTypeLayout.setVisibility(View.GONE);
            }

            String chairman = session.getChairman();
            mChairmanText.setText(chairman);
            if (TextUtils.isEmpty(chairman)) {
                mChairmanLayout.setVisibility(View.GONE);
            }

            final String description = session.getDescription();
            if(!TextUtils.isEmpty(description)) {
                // The description is rendered as HTML, so tags in the session data become
                // formatted text rather than showing literally.
                mDescriptionText.setText(Html.fromHtml(description));
            }
            else {
                mDescriptionLayout.setVisibility(View.GONE);
            }

            //common for Sessions and Session Contacts
            final int highlightColor = getHighlightColor();
            final IListContent.OnClickListener onClickListener = getListContentOnClickListener();

            //Sessions
            final List<Session> sessions = mSession.getSubSessions();
            // The sub-session section is shown only when the list is non-empty and the
            // RecyclerView exists; in every other case it is hidden.
            if (sessions != null && sessions.size() > 0) {
                if(mSessionRecyclerView != null) {
                    mSessionAdapter = new SessionStickyViewAdapter<>(messeFrankfurtApp, sessions, onClickListener, R.layout.list_item_session, highlightColor);
                    mSessionRecyclerView.setAdapter(mSessionAdapter);
                }
                else {
                    mSubSessionsLayout.setVisibility(View.GONE);
                }
            }
            else {
                mSubSessionsLayout.setVisibility(View.GONE);
            }

            //Session Contacts
            final List<Session.SessionContactRef> contacts = mSession.getContacts();
            // Each contact reference is resolved by id through the data model manager, and
            // references that do not resolve are skipped. A reference typed "Author" or
            // "Co-Author" gets the localized role label; any other type keeps the contact's own
            // type.
            if (contacts != null) {
                ArrayList<SessionContact> sessionContacts = new ArrayList<>();

                for(Session.SessionContactRef sessionContactRef: contacts) {
                    SessionContact sessionContact = dataModelManager.getSessionContactById(sessionContactRef.getSessionContactId());
                    if (sessionContact == null) {
                        continue;
                    }
                    // A copy, so the role set below stays off the shared contact of other lists.
                    sessionContact = SessionContact.fromJson(com.misalia.messefrankfurt.utils.GsonUtils.getInstance().toJson(sessionContact));
                    sessionContact.updateCountry(getContext());
                    if("Author".equals(sessionContactRef.getType())) {
                        sessionContact.setType(getString(R.string.session_contact_details_author));
                    }
                    else if("Co-Author".equals(sessionContactRef.getType())) {
                        sessionContact.setType(getString(R.string.session_contact_details_co_author));
                    }

                    sessionContacts.add(sessionContact);
                }

                // If every reference was skipped, the list is empty and the contact section is
                // hidden, just as when the session has no contact list at all.
                if (sessionContacts.size() > 0 && mContactRecyclerView != null) {
                    mContactAdapter = new SessionContactStickyViewAdapter(messeFrankfurtApp, sessionContacts, onClickListener, highlightColor);
                    // Shows the role label set above on each contact row.
                    mContactAdapter.setShowType(true);
                    mContactRecyclerView.setAdapter(mContactAdapter);
                }
                else {
                    mContactLayout.setVisibility(View.GONE);
                }
            }
            else {
                mContactLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * With a null id, or when the app or data model manager is unavailable, mSession keeps its
     * previous value and that session is shown again. A lookup that returns null clears mSession
     * and leaves the views as they were.
     */
    public void setSessionId(String id) {
        MesseFrankfurtApp messeFrankfurtApp = getFairApp();
        if (messeFrankfurtApp != null && id != null) {
            DataModelManager dataModelManager = messeFrankfurtApp.getDataModelManager();
            if(dataModelManager != null) {
                mSession = dataModelManager.getSession(id);
            }
        }

        if(mSession != null) {
            showSessionDetails(mSession);
        }
    }

    @Override
    public void onClick(View view) {
        // Clicks that arrive after the fragment is detached are ignored, since both branches need
        // the activity.
        if (!isAdded()) {
            return;
        }

        if (view == mFavorite) {
            FavoriteManager favoriteManager = MesseFrankfurtApp.getFavoriteManager(getLifecycleActivity());
            if (favoriteManager != null) {
                // The star and the tracking call are updated only when togglePinned reports true,
                // and the star state is read back from the manager instead of being flipped
                // locally.
                if (favoriteManager.togglePinned(mSession)) {
                    setFavorite(favoriteManager.isPinned(mSession));
                    trackAction("session_watchlist", "ECOM_8", String.format("session_%s", mSession.getTitle()));
                }
            }
        }
        else if (view == mBackButton && getLifecycleActivity() != null) {
            getLifecycleActivity().onBackPressed();
        }
    }

    /**
     * An activated star gets the highlight colour as a tint; an inactive one has its tint removed
     * so it shows the drawable's own colour.
     */
    public void setFavorite(boolean fav) {
        mFavoriteStar.setActivated(fav);
        if(fav) {
            mFavoriteStar.setColorFilter(getHighlightColor());
        }
        else {
            mFavoriteStar.setColorFilter(null);
        }
    }

    @Override
    public void onIconClick(final IListContent listContent) {
        if (getLifecycleActivity() instanceof IListContent.OnClickListener) {
            ((IListContent.OnClickListener) getLifecycleActivity()).onListContentClick(listContent);
        }
    }

    /**
     * Builds a two-line string: a weekday prefix plus the short localized date, then the start and
     * end times joined by " - ". For times "10:00" and "11:30" the second line is "10:00 - 11:30".
     * With a null date the first line is empty, so the result begins with "\n".
     */
    private String getCompleteTime(Date date, String timeFrom, String timeTo) {
        SimpleDateFormat dayFormat = new SimpleDateFormat("EEE, ", Locale.getDefault());
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
        // Both the weekday prefix and the short date are formatted in UTC.
        dayFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The weekday and the date come from two formatters whose outputs are joined, because the
        // short date style has no weekday.
        String dateText = (date != null) ? (dayFormat.format(date) + dateFormat.format(date)) : "";
        String timeText = timeFrom + " - " + timeTo;
        return dateText + "\n" + timeText;
    }

    /**
     * Does nothing unless both dates are present. Both instants are shifted back by the Berlin
     * offset at the start instant, so a date whose UTC fields read 10:00 becomes the instant that
     * is 10:00 in Berlin. With a summer offset of 7,200,000 ms, 10:00 UTC becomes 08:00 UTC.
     */
    private void saveDateInCalendar(final Date startDate, final Date endDate) {
        if(startDate != null && endDate != null) {
            TimeZone germanTimeZone = TimeZone.getTimeZone("Europe/Berlin");
            // The same offset, taken at the start, is used for the end as well, so both times move
            // by the same amount.
            long offset = germanTimeZone.getOffset(startDate.getTime());
            long start = startDate.getTime() - offset;
            long end = endDate.getTime() - offset;

            Intent intent = new Intent(Intent.ACTION_EDIT);
            intent.setType("vnd.android.cursor.item/event");
            intent.putExtra("beginTime", start);
            // After the shift an end time at or before the epoch is left out, and the calendar app
            // picks its own end.
            if (end > 0)
                intent.putExtra("endTime", end);
            intent.putExtra("allDay", false);

            if(mSession != null) {
                String title = mSession.getTitle();
                if (title != null && !title.isEmpty()) {
                    intent.putExtra("title", title);
                }

                String description = mSession.getDescription();
                if (description != null && !description.isEmpty()) {
                    // The HTML description is converted to plain text, because calendar apps
                    // expect a plain string in this extra.
                    intent.putExtra("description", Html.fromHtml(description).toString());
                }

                String location = mSession.getLocation();
                if (location != null && !location.isEmpty()) {
                    intent.putExtra("eventLocation", location);
                }
            }

            // Starts an edit intent with the event item type; the user's calendar app handles it,
            // and the event is saved only if the user saves it there.
            startActivity(intent);
        }
    }

    public Session getSession() { return mSession; }

    /**
     * The sticky title bar is shown only when alpha is exactly 1.f, and is hidden at any other
     * value.
     */
    @Override
    public void onAlphaChanged(float alpha) {
        if(mNameLayoutSticky != null && mCollapsingToolbarLayout != null) {
            if (alpha == 1.f) {
                mStickyHeader.setVisibility(View.VISIBLE);
            }
            else {
                mStickyHeader.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Both titles shrink by the same amount; a ratio of 0.25 scales them to 0.75 of their size on
     * both axes.
     */
    @Override
    public void onTextSizeChanged(float ratio) {
        if(mName != null && mNameSticky != null) {
            mName.setScaleX(1.f - ratio);
            mName.setScaleY(1.f - ratio);
            mNameSticky.setScaleX(1.f - ratio);
            mNameSticky.setScaleY(1.f - ratio);
        }
    }

    @Override
    public int getFragmentType() { return TYPE_DETAILS; }
}

/*
 * Shows the details of one fair event on a scrolling page. onResume reads an event id, an optional
 * exhibitor id and a hide flag from the fragment arguments, loadEventId resolves the event through
 * the app's DataModelManager, and showEventDetails fills or hides each section: time, language,
 * location, descriptions, contacts and exhibitor. Views are looked up once in onCreateView and
 * reused on every resume. The app bar and favorites/notes controllers are created with the view
 * but initialised only once an event is found. addAppointment opens the system calendar editor for
 * the event; when it returns, the fragment requests calendar read permission, and a grant re-runs
 * the appointment check.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.provider.CalendarContract;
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

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.DataModelManager;
import com.misalia.messefrankfurt.model.Event;
import com.misalia.messefrankfurt.model.EventContact;
import com.misalia.messefrankfurt.model.Exhibitor;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.model.IEvent;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.adapter.ListContentRecyclerViewAdapter;
import com.misalia.messefrankfurt.ui.adapter.ListContentStickyViewAdapter;
import com.misalia.messefrankfurt.ui.decoration.DividerDecoration;
import com.misalia.messefrankfurt.utils.TintUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Acts as click listener for the back button and the time row, and as list-content listener for
 * the rows of the contact list built in showEventDetails.
 */
public class EventDetailsFragment extends AbstractBaseFragment implements View.OnClickListener,
IListContent.OnClickListener {

    public static EventDetailsFragment newInstance() {
        return new EventDetailsFragment();
    }

    private ImageView mBackButton, mPopupButton;
    private LinearLayout mTimeLayout;
    private LinearLayout mLanguageLayout;
    private LinearLayout mLocationLayout;
    private LinearLayout mEventDescriptionLayout;
    private LinearLayout mContactLayout;
    private LinearLayout mExhibitorLayout;
    private TextView mTimeText;
    private TextView mLanguage;
    private TextView mSimTranslations;
    private TextView mLocation;
    private TextView mEventDescription;
    private TextView mEventShortDescription;
    private View mEventDescriptionDivider;

    private ListContentRecyclerViewAdapter mContactAdapter;
    private RecyclerView mContactRecyclerView;
    private ListContentRecyclerViewAdapter mExhibitorAdapter;
    private RecyclerView mExhibitorRecyclerView;

    private CommonAppBarController mCommonAppBarController;
    private CommonFavoriteNotesController mCommonFavoriteNotesController;

    /**
     * Event shown on the page; set by loadEventId and read later by the permission and
     * contact-click callbacks, which have nothing to act on until an event has been loaded.
     */
    private IEvent mEvent;
    /**
     * Exhibitor whose event list supplied mEvent; looked up only when an exhibitorId argument is
     * present, and it feeds the single-row exhibitor section.
     */
    private Exhibitor mExhibitor;
    /**
     * Taken from the hideExhibitor argument, default false; when true the exhibitor section is
     * hidden even if an exhibitor was found.
     */
    private boolean mHideExhibitor;

    @Override
    public int getFragmentType() {
        return TYPE_DETAILS;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_event_details, container, false);

        mCommonAppBarController = new CommonAppBarController(view);
        // The favorites controller gets this fragment as its host and the highlight color; the
        // popup button and the time row both delegate to it.
        mCommonFavoriteNotesController = new CommonFavoriteNotesController(view, this, getHighlightColor());


        mBackButton = view.findViewById(R.id.backButton);
        mBackButton.setOnClickListener(this);
        mPopupButton = view.findViewById(R.id.popupButton);
        mPopupButton.setOnClickListener(v -> mCommonFavoriteNotesController.showMenuPopup(v));
        mEventShortDescription = view.findViewById(R.id.shortEventDescription);
        mEventDescriptionDivider = view.findViewById(R.id.eventDescriptionDivider);
        mTimeLayout = view.findViewById(R.id.timeLayout);
        mTimeLayout.setOnClickListener(this);
        mTimeText = view.findViewById(R.id.timeText);
        mLanguageLayout = view.findViewById(R.id.languageLayout);
        mLanguage = view.findViewById(R.id.languageText);
        mSimTranslations = view.findViewById(R.id.simTransText);
        mLocationLayout = view.findViewById(R.id.eventLocationLayout);
        mLocation = view.findViewById(R.id.eventLocation);
        mEventDescriptionLayout = view.findViewById(R.id.eventDescriptionLayout);
        mEventDescription = view.findViewById(R.id.eventDescription);
        mContactLayout = view.findViewById(R.id.contactButtonLayout);
        mContactRecyclerView = view.findViewById(R.id.contactList);
        mContactRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Nested scrolling is off on both lists, so they scroll with the surrounding page instead
        // of on their own.
        mContactRecyclerView.setNestedScrollingEnabled(false);
        // The divider needs a Context for its resources; without one the contact list gets no
        // dividers.
        if (getContext() != null) {
            RecyclerView.ItemDecoration itemDecoration = new DividerDecoration.Builder(getContext())
                    .setHeight(R.dimen.line_width)
                    .setPadding(R.dimen.mini_spacing)
                    .setColorResource(R.color.divider)
                    .build();
            mContactRecyclerView.addItemDecoration(itemDecoration);
        }
        mExhibitorLayout = view.findViewById(R.id.exhibitorLayout);
        mExhibitorRecyclerView = view.findViewById(R.id.exhibitorList);
        mExhibitorRecyclerView.setLayoutManager(new LinearLayoutManager(getLifecycleActivity()));
        mExhibitorRecyclerView.setNestedScrollingEnabled(false);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Arguments are read again on every resume, so the page is refilled from them each time
        // the fragment returns to the foreground.
        String eventId = null;
        String exhibitorId = null;
        Bundle args = getArguments();
        if (args != null) {
            eventId = args.getString("id");
            exhibitorId = args.getString("exhibitorId");
            mHideExhibitor = args.getBoolean("hideExhibitor", false);
        }
        loadEventId(exhibitorId, eventId);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Method to get the Event with given ID from Data Model Manager.
     */
    private void loadEventId(String exhibitorId, String eventId) {
        MesseFrankfurtApp app = getFairApp();
        DataModelManager dataModelManager = null;
        if (app != null)
            dataModelManager = app.getDataModelManager();
        if (dataModelManager != null) {
            if (exhibitorId != null) {
                mExhibitor = dataModelManager.getExhibitorById(exhibitorId, true);
                mEvent = mExhibitor != null ? mExhibitor.getExhibitorEvent(eventId) : null;
            }
            if (mEvent == null && eventId != null) {
                mEvent = dataModelManager.getEvent(eventId);
            }
        }

        if (mEvent != null) {
            // The appointment check runs before the sections are filled; the app bar then receives
            // the event image and the favorites controller the same event object.
            checkForAppointment(mEvent);
            showEventDetails(mEvent);
            String image = mEvent.getImage();
            mCommonAppBarController.init(app, null, image);
            mCommonFavoriteNotesController.init(mEvent, app);
        }
    }

    /**
     * Method to show details of the Event.
     * @param event The Event Object.
     */
    private void showEventDetails(IEvent event) {
        // Each section is either filled or set to GONE. Language, simultaneous translations and
        // contacts exist only on the concrete Event type, so for any other IEvent those sections
        // are hidden.
        MesseFrankfurtApp app = getFairApp();
        if (event == null || app == null) {
            return;
        }

        int textColor = getHighlightColor();
        String language = null;
        String locationDetails = null;
        List<IListContent> contacts = null;
        List<String> simultaneousTranslations = null;

        if (event instanceof Event) {
            Event eventObj = (Event) event;
            language = eventObj.getLanguage();
            simultaneousTranslations = eventObj.getSimultaneousTranslations();
            // The contacts are copied into a new ArrayList before being handed to the adapter.
            contacts = new ArrayList<>(eventObj.getContact());
        }

        mCommonAppBarController.setTitle(event.getDisplayTitle());
        mCommonAppBarController.setSubtitle(event.getProgram());

        String timeText = getCompleteTime(
                event.getParsedStartDate(), event.getParsedEndDate(),
                event.getStartTime(), event.getEndTime());

        // getCompleteTime returns an empty string only when both dates and both time strings are
        // empty, and that is the only case in which the time row is hidden.
        if (!timeText.isEmpty()) {
            mTimeText.setText(timeText);
            mTimeText.setTextColor(textColor);
        } else {
            mTimeLayout.setVisibility(View.GONE);
        }

        // Example: language "English" with translations [German, French] shows "English + " and
        // "German, French" side by side; with no language the first text is hidden and only the
        // translations show; with neither, the whole row is hidden.
        boolean hasSimTrans = (simultaneousTranslations != null && simultaneousTranslations.size() > 0);
        if (TextUtils.isEmpty(language) && !hasSimTrans) {
            mLanguageLayout.setVisibility(View.GONE);
        } else {
            mLanguageLayout.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(language)) {
                if (hasSimTrans)
                    language = language.concat(" + ");
                mLanguage.setText(language);
            } else
                mLanguage.setVisibility(View.GONE);

            if (hasSimTrans) {
                String translations = TextUtils.join(", ", simultaneousTranslations);
                mSimTranslations.setText(translations);
            } else
                mSimTranslations.setVisibility(View.GONE);
        }

        FairConfiguration fairConfiguration = getFairConfiguration();
        boolean showHallPlan = false;
        locationDetails = event.getLocation();
        // The location row needs both a non-empty location and a fair configuration, because the
        // configuration decides whether a plan can be opened from it.
        if (locationDetails == null || locationDetails.isEmpty() || fairConfiguration == null) {
            mLocationLayout.setVisibility(View.GONE);
        } else {
            mLocation.setText(locationDetails);
            // There are two clickable cases. A concrete Event whose hall is active records a
            // tracking action and opens the hall plan at the event's hall and booth. Otherwise, if
            // the fair has no active hall at all and the ground_plan dashboard item is enabled,
            // the general ground plan opens. In every other case the text is not clickable.
            if (event instanceof Event && fairConfiguration.isActiveHall(((Event) event).getHall())) {
                mLocation.setOnClickListener(v -> {
                    if (event != null) {
                        trackAction("event_scheduling", "27", "ort_" + event.getDisplayTitle());
                    }
                    Event eventObj = (Event) event;
                    openHallPlan(eventObj.getHall(), eventObj.getBoothId(), event);
                });
                showHallPlan = true;
            } else if (!fairConfiguration.hasActiveHall() && fairConfiguration.isDashboardItemEnabled("ground_plan")) {
                mLocation.setOnClickListener(v -> {
                    // The click can arrive after the fragment has been detached, and is ignored
                    // then.
                    if (!isAdded())
                        return;

                    showFragment(GroundPlanFragment.class, null);
                });
                showHallPlan = true;
            }
        }

        // The location's compound drawable signals that it can be tapped: it is tinted with the
        // highlight color when a plan can open, and removed otherwise.
        if (showHallPlan)
            TintUtils.tintDrawable(textColor, mLocation.getCompoundDrawablesRelative());
        else
            mLocation.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        // Both descriptions are rendered as HTML via Html.fromHtml, with links in the highlight
        // color. The shared divider is hidden when either text is missing, and the whole
        // description block only when both are.
        String shortDescription = event.getShortDescription();
        if (!TextUtils.isEmpty(shortDescription)) {
            mEventShortDescription.setText(Html.fromHtml(shortDescription));
            mEventShortDescription.setLinkTextColor(textColor);
        } else {
            mEventShortDescription.setVisibility(View.GONE);
            mEventDescriptionDivider.setVisibility(View.GONE);
        }
        String description = event.getDescription();
        if (description != null && !description.isEmpty()) {
            mEventDescription.setText(Html.fromHtml(description));
            mEventDescription.setLinkTextColor(textColor);
        } else {
            mEventDescription.setVisibility(View.GONE);
            mEventDescriptionDivider.setVisibility(View.GONE);
        }

        if ((shortDescription == null || shortDescription.isEmpty()) && (description == null || description.isEmpty())) {
            mEventDescriptionLayout.setVisibility(View.GONE);
        }

        // The rows use this fragment as listener, so taps arrive in
        // onListContentClick(IListContent).
        if (mContactRecyclerView != null && contacts != null && contacts.size() > 0) {
            mContactAdapter = new ListContentRecyclerViewAdapter(app, contacts, this, R.layout.list_item_contact_exhibitor);
            mContactRecyclerView.setAdapter(mContactAdapter);
        } else {
            mContactLayout.setVisibility(View.GONE);
        }

        // The early return means nothing below runs when the exhibitor section is hidden.
        if (mHideExhibitor || mExhibitor == null) {
            mExhibitorLayout.setVisibility(View.GONE);
            return;
        }

        // The exhibitor section is a one-row list; tapping it opens ExhibitorDetailsFragment with
        // the tapped object's id under the "id" argument key.
        List<Exhibitor> exhibitors = Arrays.asList(mExhibitor);
        ListContentStickyViewAdapter adapter = new ListContentStickyViewAdapter<>(getFairApp(), exhibitors,
                new IListContent.OnClickListener() {
                    @Override
                    public void onListContentClick(IListContent object) {
                        Bundle args = new Bundle();
                        args.putString("id", object.getId());
                        showFragment(ExhibitorDetailsFragment.class, args);
                    }

                    @Override
                    public void onListContentClick(String title, String action, IListContent object) {

                    }
                },
                R.layout.list_item_exhibitor_link, getHighlightColor());
        mExhibitorRecyclerView.setAdapter(adapter);
    }

    @Override
    public void addAppointment(IListContent object) {
        // Only an event with both a parsed start date and a parsed end date produces an intent;
        // anything else is ignored without feedback. The intent opens the system calendar's edit
        // screen, prefilled from the event.
        if (object instanceof IEvent) {
            IEvent event = (IEvent) object;
            Date startDate = event.getParsedStartDate();
            Date endDate = event.getParsedEndDate();

            if (startDate != null && endDate != null) {
                // Shift start and end by the Europe/Berlin offset at the start time.
                TimeZone timeZone = TimeZone.getTimeZone("Europe/Berlin");

                long start = startDate.getTime();
                // Example: a start value of 10:00 UTC during Berlin summer time gives an offset of
                // 7,200,000 ms, so the calendar receives 08:00 UTC, which is 10:00 in Berlin. The
                // end is shifted by the offset taken at the start instant, so an event that spans
                // a daylight-saving change uses the start's offset for both ends.
                long offset = timeZone.getOffset(start);
                long end = endDate.getTime() - offset;

                Intent intent = new Intent(Intent.ACTION_EDIT);
                intent.setData(CalendarContract.Events.CONTENT_URI);
                intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, start - offset);

                // The end time extra is added only when the shifted end is positive.
                if (end > 0) {
                    intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end);
                }
                intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false);

                String title = event.getDisplayTitle();
                if (title != null && !title.isEmpty()) {
                    intent.putExtra(CalendarContract.Events.TITLE, title);
                }

                // A footer of the form "filter-reference: <event id>" is appended after the event
                // description, which is flattened from HTML to plain text; with no description the
                // footer alone is used.
                String appointmentReference = String.format("\n\n---\n\n%s: %s", "filter-reference", object.getId());
                String description = event.getDescription();
                if (!TextUtils.isEmpty(description)) {
                    description = String.format("%s%s", Html.fromHtml(description).toString(), appointmentReference);
                } else {
                    description = appointmentReference;
                }
                intent.putExtra(CalendarContract.Events.DESCRIPTION, description);

                String location = event.getLocation();
                if (location != null && !location.isEmpty()) {
                    intent.putExtra(CalendarContract.Events.EVENT_LOCATION, location);
                }

                // Request code 5 is matched in onActivityResult.
                startActivityForResult(intent, 5);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Whatever the calendar editor returned, the fragment then asks MainActivity for
        // READ_CALENDAR; a grant comes back through onPermissionGranted.
        if (requestCode == 5) {
            if (getLifecycleActivity() instanceof MainActivity)
                ((MainActivity) getLifecycleActivity()).askForPermission(Manifest.permission.READ_CALENDAR, MainActivity.PERMISSION_REQUEST_READ_CALENDAR,
                        getString(R.string.permission_denied_title), getString(R.string.permission_read_calendar_text));
        }
    }

    @Override
    protected void onPermissionGranted(int permissionCode) {
        super.onPermissionGranted(permissionCode);
        if (permissionCode == MainActivity.PERMISSION_REQUEST_READ_CALENDAR) {
            // Re-checks the current event against the calendar now that the calendar can be read.
            checkForAppointment(mEvent);
        }
    }

    @Override
    public void onListContentClick(IListContent object) {
        // The tapped contact is found with indexOf, that is by equals, in the event's own contact
        // list, and that list element is passed on together with the event id. Taps on anything
        // other than an EventContact of a concrete Event are ignored.
        if (mEvent instanceof Event && object instanceof EventContact) {
            List<EventContact> contacts = ((Event) mEvent).getContact();
            if (contacts != null) {
                int index = contacts.indexOf(object);
                if (index >= 0) {
                    EventContact contact = contacts.get(index);
                    String eventId = mEvent.getId();
                    ContactPersonDetailsFragment fragment = ContactPersonDetailsFragment.newInstance(contact, eventId);
                    showFragment(fragment);
                }
            }
        }
    }

    @Override
    public void onListContentClick(String title, String action, IListContent object) {

    }

    /**
     * Method to build the date strings based on the start and end dates allowing for the display of multi-day events.
     * @param startDate The starting date in Date object.
     * @param endDate The ending date in Date object.
     * @param startTime The starting time
     * @param endTime The ending time
     * @return Fully constructed date in String
     */
    private String getCompleteTime(Date startDate, Date endDate, String startTime, String endTime) {
        // Example: dates on the same UTC day give "<weekday>, <date>", a line break, then "10:00 -
        // 12:00"; different days give "<weekday1>, <date1> 10:00 -", a line break, then
        // "<weekday2>, <date2> 12:00". When both dates are null but a time is set, both date
        // strings are empty and therefore equal, so the single-day form is used with an empty date
        // line.
        if (startDate == null && endDate == null && TextUtils.isEmpty(startTime) && TextUtils.isEmpty(endTime))
            return "";
        // The weekday ("EEEE, ") and the medium date part are both formatted in UTC. A null date
        // contributes an empty string.
        SimpleDateFormat offlineDateFormat = new SimpleDateFormat("EEEE, ", Locale.getDefault());
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());

        String date1 = "";
        String date2 = "";
        offlineDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        if (startDate != null) {
            date1 = offlineDateFormat.format(startDate) + dateFormat.format(startDate);
        }
        if (endDate != null) {
            date2 = offlineDateFormat.format(endDate) + dateFormat.format(endDate);
        }
        // Days are compared by their formatted text, so two instants on the same UTC calendar day
        // count as one day even when their times differ.
        if (date1.equals(date2)) {
            return String.format("%s\n%s - %s", date1, startTime, endTime);
        } else {
            return String.format("%s %s -\n%s %s", date1, startTime, date2, endTime);
        }
    }

    public IEvent getEvent() {
        return mEvent;
    }

    @Override
    public void onClick(View v) {
        // Clicks that arrive after detachment, or with no activity, are dropped.
        if (!isAdded() || getLifecycleActivity() == null)
            return;

        if (v == mBackButton) {
            getLifecycleActivity().onBackPressed();
        } else if (v == mTimeLayout) {
            if (mCommonFavoriteNotesController != null) {
                // The time row does not build the calendar intent itself; it hands the action to
                // the favorites controller.
                mCommonFavoriteNotesController.onAppointment();
            }
        }
    }
}

/*
 * Holds the user's event filter (selected programs, selected days, a free-text query and four
 * favorite flags) and applies it, plus a chosen sort order, to lists of IEvent. getFilteredEvents
 * runs matches on each event, which checks programs, then days, then favorite flags through the
 * FavoriteManager, and finally the query words that getQueries splits and caches. Every setter
 * that really changes a criterion sets mModified, and getFilteredEvents clears it, so callers can
 * tell when a list needs filtering again. sort dispatches on mSortOrder to static comparators, and
 * each sort also writes a section label on every event. Day handling normalizes dates to local
 * midnight using two shared calendars.
 */
package com.misalia.messefrankfurt.model;

import android.text.TextUtils;

import com.misalia.messefrankfurt.manager.FavoriteManager;
import com.misalia.messefrankfurt.utils.SortUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

public class EventFilter {
    public static final String SORT_BY_TIME = "time";
    public static final String SORT_BY_LOCATION = "location";
    public static final String SORT_BY_PROGRAM = "program";

    /**
     * Raw query text. Its word split is cached in mQueries, and setQuery throws that cache away
     * when the text changes.
     */
    private String mQuery;
    /**
     * Tri-state favorite flags. Null means never set and counts toward isEmpty, while only TRUE
     * turns a criterion on in matches.
     */
    private Boolean visited, note, photo, appointment;
    /**
     * Labels for active favorite flags. getSelectedFilterItems leaves out any flag whose label is
     * empty.
     */
    private String visitedDisplay, noteDisplay, photoDisplay, appointmentDisplay;

    private String mSortOrder = SORT_BY_TIME;

    /**
     * Transient, so serialization skips the last result, the split query and the dirty flag.
     */
    private transient List<IEvent> mFilteredList;
    private transient String[] mQueries;
    private transient boolean mModified;

    /**
     * Within each set the choices are alternatives, and across the sets every criterion must pass.
     * Days are stored after getDay, so Date equality in the set lines up with calendar days.
     */
    private final Set<String> mPrograms = new HashSet<>();
    private final Set<Date> mDays = new HashSet<>();

    public EventFilter() {
    }

    public String getSortOrder() {
        return mSortOrder;
    }

    public void setSortOrder(String sortOrder) {
        this.mSortOrder = sortOrder;
    }

    /**
     * When no criterion is set, returns the input list itself, not a copy, and leaves mModified
     * untouched. Otherwise builds a new list in input order and marks the filter as applied.
     */
    public List<IEvent> getFilteredEvents(List<IEvent> events, FavoriteManager favoriteManager) {
        if (isEmpty()) return events;
        if (events == null) return null;

        mFilteredList = new ArrayList<>();
        for (IEvent event : events) {
            if (matches(event, favoriteManager))
                mFilteredList.add(event);
        }
        setModified(false);
        return mFilteredList;
    }

    public static List<Event> getEventsForBooth(LinkedHashMap<String, Event> events, String boothId) {
        if (events == null || TextUtils.isEmpty(boothId)) return null;
        List<Event> result = new ArrayList<>();
        for (Event event : events.values()) {
            if (boothId.equals(event.getBoothId()))
                result.add(event);
        }
        return result;
    }

    /**
     * An empty program set or day set puts no limit on that field.
     */
    private boolean matches(IEvent item, FavoriteManager favoriteManager) {
        if (item == null) return false;
        if (mPrograms != null && !mPrograms.isEmpty() && !isProgramChecked(item.getProgram()))
            return false;
        if (mDays != null && !mDays.isEmpty() && !isDayChecked(item.getParsedStartDate()))
            return false;
        // Applies only when a manager is given and at least one flag is TRUE, and then any one
        // active flag is enough. Example: with visited and photo on, an event with a photo that is
        // not visited passes, while one with only a note fails.
        if (favoriteManager != null
                && !((isVisited() && favoriteManager.isVisited(item))
                || (isNote() && favoriteManager.isNote(item))
                || (isPhoto() && favoriteManager.isPhoto(item))
                || (isAppointment() && favoriteManager.isAppointment(item)))
                && (isVisited() || isNote() || isPhoto() || isAppointment()))
            return false;

        // With no query words the text criterion passes; otherwise the event must match every
        // word.
        String[] queries = getQueries();
        if (queries == null || queries.length <= 0) return true;
        return item.matchesAll(queries);
    }

    /**
     * Splits mQuery once and caches the result. An empty query caches a zero-length array, so no
     * split is tried again until setQuery resets the cache.
     */
    public String[] getQueries() {
        if (mQueries == null) {
            if (!TextUtils.isEmpty(mQuery)) {
                mQueries = SortUtils.splitWords(mQuery);
            } else {
                mQueries = new String[0];
            }
        }
        return mQueries;
    }

    /**
     * Any other sort order leaves the list and its section labels unchanged.
     */
    public void sort(List<IEvent> events, boolean sectionByDay) {
        if (SORT_BY_TIME.equals(mSortOrder)) {
            sortByTime(events, sectionByDay);
        } else if (SORT_BY_LOCATION.equals(mSortOrder)) {
            sortByLocation(events);
        } else if (SORT_BY_PROGRAM.equals(mSortOrder)) {
            sortByProgram(events);
        }
    }

    /**
     * Sorts in place, then stores each event's sort location as its section label.
     */
    public static void sortByLocation(List<IEvent> events) {
        Collections.sort(events, EventFilter::compareByLocation);
        for (IEvent item : events) {
            item.setSection(item.getSortLocation());
        }
    }

    /**
     * Keys are tried in turn, and each later one is used only on a tie: program position, stage
     * position, sort location, start date text, then display title. A null first argument sorts
     * first and is checked before the second.
     */
    public static int compareByLocation(IEvent event1, IEvent event2) {
        if (event1 == null) return -1;
        if (event2 == null) return 1;
        //compare by filter/sort position
        int compare = SortUtils.compareInt(event1.getProgramPos(), event2.getProgramPos());
        if (compare == 0)
            compare = SortUtils.compareInt(event1.getStagePosition(), event2.getStagePosition());
        if (compare == 0) {
            //compare by sort location
            compare = SortUtils.compareText(event1.getSortLocation(), event2.getSortLocation());
        }
        if (compare == 0) {
            //compare by start date ascending
            compare = SortUtils.compareText(event1.getStartDate(), event2.getStartDate());
        }
        if (compare == 0) {
            //compare by title ascending
            compare = SortUtils.compareText(event1.getDisplayTitle(), event2.getDisplayTitle());
        }
        return compare;
    }

    /**
     * Sorts in place, then uses each event's program as its section label.
     */
    public static void sortByProgram(List<IEvent> events) {
        Collections.sort(events, EventFilter::compareByProgram);
        for (IEvent item : events) {
            item.setSection(item.getProgram());
        }
    }

    /**
     * Keys are program position, program name, start date text, then title. Start dates are
     * compared as strings, so the order follows their text form.
     */
    public static int compareByProgram(IEvent event1, IEvent event2) {
        if (event1 == null) return -1;
        if (event2 == null) return 1;
        //compare by filter/sort position
        int compare = SortUtils.compareInt(event1.getProgramPos(), event2.getProgramPos());
        if (compare == 0) {
            //compare by program
            compare = SortUtils.compareText(event1.getProgram(), event2.getProgram());
        }
        if (compare == 0) {
            //compare by start date ascending
            compare = SortUtils.compareText(event1.getStartDate(), event2.getStartDate());
        }
        if (compare == 0) {
            //compare by title ascending
            compare = SortUtils.compareText(event1.getDisplayTitle(), event2.getDisplayTitle());
        }
        return compare;
    }

    /**
     * The section label is the start day when sectionByDay is true, and the start time otherwise.
     */
    public static void sortByTime(List<IEvent> events, final boolean sectionByDay) {
        Collections.sort(events, EventFilter::compareByTime);
        for (IEvent item : events) {
            item.setSection(sectionByDay ? item.getStartDay() : item.getStartTime());
        }
    }

    /**
     * Orders by start date text, then location, then display title.
     */
    public static int compareByTime(IEvent event1, IEvent event2) {
        if (event1 == null) return -1;
        if (event2 == null) return 1;
        int compare = SortUtils.compareText(event1.getStartDate(), event2.getStartDate());

        if (compare == 0) {
            //compare by location
            compare = SortUtils.compareText(event1.getLocation(), event2.getLocation());
        }

        if (compare == 0) {
            //compare by title ascending
            compare = SortUtils.compareText(event1.getDisplayTitle(), event2.getDisplayTitle());
        }
        return compare;
    }

    /**
     * Only a real change touches the set and sets mModified, so repeating the current state does
     * not force a refilter.
     */
    public void setProgramChecked(String program, boolean checked) {
        if (mPrograms.contains(program) != checked) {
            if (checked) {
                mPrograms.add(program);
            } else {
                mPrograms.remove(program);
            }
            mModified = true;
        }
    }

    public boolean isProgramChecked(String program) {
        return mPrograms.contains(program);
    }

    /**
     * Null days are ignored. The day is cut to midnight first, so 09:15 and 17:40 on one date both
     * become 00:00 of that date and select the same entry.
     */
    public void setDayChecked(Date day, boolean checked) {
        if (day != null) {
            day = getDay(day);
            if (mDays.contains(day) != checked) {
                if (checked) {
                    mDays.add(day);
                } else {
                    mDays.remove(day);
                }
                setModified(true);
            }
        }
    }

    /**
     * Normalizes the same way, so an event's full start timestamp can be tested against the stored
     * days.
     */
    public boolean isDayChecked(Date day) {
        if (day == null) return false;
        day = getDay(day);
        return mDays.contains(day);
    }

    /**
     * Shared by getDay, isSameDay and isSameDayAndFutureTime. Each call overwrites their contents.
     */
    private transient Calendar cal1, cal2;

    /**
     * TextUtils.equals treats two nulls as equal, so setting null again counts as no change.
     */
    public void setQuery(String query) {
        if (!TextUtils.equals(query, mQuery)) {
            mQuery = query;
            mQueries = null;
            mModified = true;
        }
    }

    public String getQuery() {
        return mQuery;
    }

    public boolean isModified() {
        return mModified;
    }

    public void setModified(boolean modified) {
        mModified = modified;
    }

    /**
     * clear() zeroes every field of cal2. After year, month and day are set, getTime gives a new
     * Date at 00:00:00.000 of that date in the default time zone.
     */
    public Date getDay(Date date) {
        if (date == null) return null;
        if (cal1 == null) cal1 = Calendar.getInstance();
        if (cal2 == null) cal2 = Calendar.getInstance();
        cal1.setTime(date);
        cal2.clear();
        cal2.set(cal1.get(Calendar.YEAR), cal1.get(Calendar.MONTH), cal1.get(Calendar.DAY_OF_MONTH));
        return cal2.getTime();
    }

    /**
     * Compares year and day of year in the default time zone, so two times a few minutes apart
     * across local midnight are different days.
     */
    public boolean isSameDay(Date date1, Date date2) {
        if (date1 == null || date2 == null) return false;
        if (cal1 == null) cal1 = Calendar.getInstance();
        if (cal2 == null) cal2 = Calendar.getInstance();
        cal1.setTime(date1);
        cal2.setTime(date2);
        return (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR));
    }

    /**
     * Compares instants only: true when date1's millis are at most date2's millis minus the
     * default zone's offset at date2, DST included. With a +2 h offset and date2 at 14:00, the
     * limit is 12:00, so 11:30 passes and 12:30 fails.
     */
    public boolean isSameDayAndFutureTime(Date date1, Date date2) {
        if (date1 == null || date2 == null) return false;
        if (cal1 == null) cal1 = Calendar.getInstance();
        if (cal2 == null) cal2 = Calendar.getInstance();
        cal1.setTime(date1);
        cal2.setTime(date2);

        long dstOffset = TimeZone.getDefault().getOffset(cal2.getTimeInMillis());//time zone offset including DST
        return (cal1.getTimeInMillis() <= (cal2.getTimeInMillis() - dstOffset));
    }

    /**
     * Adds programs first, then days formatted in the default locale, then active favorite flags
     * that have a label. HashSet iteration order is not defined, so the order of programs and of
     * days can vary.
     */
    public List<FilterItem> getSelectedFilterItems() {
        List<FilterItem> items = new ArrayList<>();
        for (String program : mPrograms) {
            items.add(new FilterItem(program, FilterItem.VIEW_TYPE_SELECT, FilterItem.FILTER_TYPE_PROGRAM, program));
        }
        Locale locale = Locale.getDefault();
        for (Date date : mDays) {
            String displayDay = formatDay(date, locale);
            items.add(new FilterItem(displayDay, FilterItem.VIEW_TYPE_SELECT, FilterItem.FILTER_TYPE_DAY, date));
        }
        if (isVisited() && !TextUtils.isEmpty(visitedDisplay)) {
            items.add(new FilterItem(visitedDisplay, FilterItem.VIEW_TYPE_SELECT, FilterItem.FILTER_TYPE_VISITED, visitedDisplay));
        }
        if (isNote() && !TextUtils.isEmpty(noteDisplay)) {
            items.add(new FilterItem(noteDisplay, FilterItem.VIEW_TYPE_SELECT, FilterItem.FILTER_TYPE_NOTE, noteDisplay));
        }
        if (isPhoto() && !TextUtils.isEmpty(photoDisplay)) {
            items.add(new FilterItem(photoDisplay, FilterItem.VIEW_TYPE_SELECT, FilterItem.FILTER_TYPE_PHOTO, photoDisplay));
        }
        if (isAppointment() && !TextUtils.isEmpty(appointmentDisplay)) {
            items.add(new FilterItem(appointmentDisplay, FilterItem.VIEW_TYPE_SELECT, FilterItem.FILTER_TYPE_APPOINTMENT, appointmentDisplay));
        }
        return items;
    }

    /**
     * A flag set explicitly to FALSE still makes the filter non-empty.
     */
    public boolean isEmpty() {
        return (mPrograms == null || mPrograms.isEmpty())
                && (mDays == null || mDays.isEmpty())
                && TextUtils.isEmpty(mQuery)
                && visited == null
                && note == null
                && photo == null
                && appointment == null;
    }

    /**
     * Resets selections and flags to null but keeps mQuery, so a filter that still has text is not
     * empty afterwards. It marks the filter modified so lists get filtered again.
     */
    public void clear() {
        mPrograms.clear();
        mDays.clear();
        mModified = true;
        visited = null;
        note = null;
        photo = null;
        appointment = null;
        visitedDisplay = noteDisplay = photoDisplay = appointmentDisplay = null;
    }

    /**
     * The weekday part uses SimpleDateFormat's default locale, while the short date uses the given
     * locale. Both formatters are created on every call.
     */
    public static String formatDay(Date day, Locale locale) {
        SimpleDateFormat dayFormat = new SimpleDateFormat("EEE, ");
        DateFormat dayFormatExtended = DateFormat.getDateInstance(DateFormat.SHORT, locale);
        return dayFormat.format(day) + dayFormatExtended.format(day);
    }

    /**
     * Returns the internal set itself, and changing it directly does not set mModified.
     */
    public Set<String> getSelectedPrograms() {
        return mPrograms;
    }

    public List<String> getSelectedDays(Locale locale) {
        List<String> days = new ArrayList<>();
        for (Date date : mDays) {
            days.add(formatDay(date, locale));
        }
        return days;
    }

    /**
     * A null flag counts as off.
     */
    public boolean isVisited() {
        return visited != null && visited;
    }

    public boolean isNote() {
        return note != null && note;
    }

    public boolean isPhoto() {
        return photo != null && photo;
    }

    public boolean isAppointment() {
        return appointment != null && appointment;
    }

    /**
     * Compares Boolean references. The label is kept only while the flag is TRUE, so switching the
     * flag off drops its label from getSelectedFilterItems.
     */
    public void setVisited(Boolean visited, String display) {
        if (this.visited != visited) {
            this.visited = visited;
            this.visitedDisplay = visited ? display : null;
            setModified(true);
        }
    }

    public void setNote(Boolean note, String display) {
        if (this.note != note) {
            this.note = note;
            this.noteDisplay = note ? display : null;
            setModified(true);
        }
    }

    public void setPhoto(Boolean photo, String display) {
        if (this.photo != photo) {
            this.photo = photo;
            this.photoDisplay = photo ? display : null;
            setModified(true);
        }
    }

    public void setAppointment(Boolean appointment, String display) {
        if (this.appointment != appointment) {
            this.appointment = appointment;
            this.appointmentDisplay = appointment ? display : null;
            setModified(true);
        }
    }
}

/*
 * Holds the user's session filter state (checked days, session types, locations, a morning or
 * afternoon choice and a free-text query), applies it to a collection of sessions, then sorts the
 * result and assigns list section headers. The day, type, location and query setters raise a
 * modified flag when they change state, and setDayTime raises it always. getFilteredSessions
 * rebuilds its cached list only when that flag is set or no list exists, then clears the flag.
 * Days are stored normalised to midnight through getDay, so a lookup matches any time on that day.
 * Two scratch Calendar fields are reused by the date helpers.
 */
package com.misalia.messefrankfurt.model;

import android.content.Context;
import android.text.TextUtils;

import com.misalia.messefrankfurt.utils.SortUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

public class SessionFilter {

    public static final String SORT_BY_TIME = "time";
    public static final String SORT_BY_LOCATION = "location";
    public static final String SORT_BY_RELEVANCE = "relevance";

    /**
     * An empty day-time value means no morning or afternoon restriction; matches tests it with
     * TextUtils.isEmpty, so null behaves the same way.
     */
    public static final String DAY_TIME_ALL = "";
    public static final String DAY_TIME_AM = "am";
    public static final String DAY_TIME_PM = "pm";

    private String mSortOrder = SORT_BY_TIME;
    private String mDayTime = DAY_TIME_ALL;
    /**
     * Label shown for the day-time chip in getSelectedFilterItems; clear resets it to null.
     */
    private String mDayTimeDisplay;

    /**
     * Each entry is a midnight Date produced by getDay, so equality only holds for values
     * normalised the same way.
     */
    private final Set<Date> mDays = new HashSet<>();
    private final Set<String> mSessionTypes = new HashSet<>();
    private final Set<String> mLocations = new HashSet<>();

    private String mQuery;

    /**
     * Words split from mQuery, built lazily by getQueries and dropped by setQuery; being
     * transient, it is excluded when the filter is serialized.
     */
    private transient String[] mQueries;

    /**
     * Scratch calendars shared by isAfternoon, getDay, isSameDay and isSameDayAndFutureTime; each
     * call overwrites them, so none of these methods keeps state in them between calls.
     */
    private transient Calendar cal1;
    private transient Calendar cal2;

    /**
     * Result of the last getFilteredSessions run, returned again until mModified is set.
     */
    private transient List<Session> mFilteredList;
    private transient boolean mModified;

    public SessionFilter() {
    }

    public String getSortOrder() {
        return mSortOrder;
    }

    public void setSortOrder(String sortOrder) {
        mSortOrder = sortOrder;
    }

    /**
     * Returns the cached list unless the filter changed; while the cache is valid the sessions
     * argument is not read, so passing a different collection still yields the old result. The
     * returned list is the cached instance itself, so sorting it in place also reorders the cache.
     */
    public List<Session> getFilteredSessions(Collection<Session> sessions) {
        if (mFilteredList == null  || isModified()) {
            mFilteredList = new ArrayList<Session>();
            for (Session session: sessions) {
                // Sessions with a non-empty parent id are sub-sessions and never appear at the top
                // level of the result.
                if (!TextUtils.isEmpty(session.getParentId())) {
                    continue;
                }
                if (matches(session)) {
                    mFilteredList.add(session);
                }
            }
            // Clearing the flag here is what makes the next call reuse mFilteredList.
            setModified(false);
        }
        return mFilteredList;
    }

    /**
     * All active criteria must hold together; within the day, type and location sets a single
     * checked value is enough. An empty set means that criterion is off.
     */
    private boolean matches(Session session) {
        boolean pmInfo = !TextUtils.isEmpty(mDayTime);
        if (pmInfo) {
            boolean afternoon = isAfternoon(session.getParsedStartDate());
            // Keeps the session only when its half of the day equals the chosen one: with mDayTime
            // "am" and a 14:00 start, afternoon is true but the PM test is false, so the session
            // is rejected. Any non-empty value other than "pm" behaves like "am".
            if (!(DAY_TIME_PM.equals(mDayTime) == afternoon)) {
                return false;
            }
        }
        if (mDays != null && !mDays.isEmpty()) {
            // isDayChecked normalises the start to midnight before the lookup, and a null start
            // date fails this test.
            if (!isDayChecked(session.getParsedStartDate())) {
                return false;
            }
        }
        if (mSessionTypes != null && !mSessionTypes.isEmpty()) {
            if (!isSessionTypeChecked(session.getCategory())) {
                return false;
            }
        }

        if (mLocations != null && !mLocations.isEmpty()) {
            if (!isLocationChecked(session.getLocation())) {
                return false;
            }
        }

        // Every query word must match the session; an empty query produces a zero-length array and
        // skips this test.
        String[] queries = getQueries();
        if (queries != null && queries.length > 0) {
            return session.matchesAll(queries);
        }

        return true;
    }

    /**
     * Splits the query once and caches the words until setQuery changes the text; a null or empty
     * query yields an empty array rather than null.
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
     * Dispatches on mSortOrder; an unrecognised value leaves the list in its current order and its
     * sections untouched.
     */
    public void sort(List<Session> list, boolean isShowDay) {
        if (SORT_BY_RELEVANCE.equals(mSortOrder)) {
            sortByRelevance(list);
        } else if (SORT_BY_TIME.equals(mSortOrder)) {
            sortByTime(list, isShowDay);
        } else if (SORT_BY_LOCATION.equals(mSortOrder)) {
            sortByLocation(list);
        }
    }

    /**
     * Sorts by sort key, then title, and clears every section so the list shows no group headers.
     */
    public static void sortByRelevance(List<Session> list) {
        Collections.sort(list, new Comparator<Session>() {
            public int compare(Session a, Session b) {
                return compareByRelevance(a, b);
            }
        });
        for (Session session : list) {
            session.setSection("");
        }
    }

    /**
     * A null first argument is ordered first; ties on sort key fall back to title.
     */
    public static int compareByRelevance(Session a, Session b) {
        if (a == null) {
            return -1;
        }
        if (b == null) {
            return 1;
        }
        int r = SortUtils.compareText(a.getSortKey(), b.getSortKey());
        if (r == 0) {
            r = SortUtils.compareText(a.getTitle(), b.getTitle());
        }
        return r;
    }

    /**
     * Groups by location and uses each location, or an empty string for null, as the section
     * header.
     */
    public static void sortByLocation(List<Session> list) {
        Collections.sort(list, new Comparator<Session>() {
            public int compare(Session a, Session b) {
                return compareByLocation(a, b);
            }
        });
        for (Session session : list) {
            String location = session.getLocation();
            if (location == null) {
                location = "";
            }
            session.setSection(location);
        }
    }

    /**
     * Orders by location text and breaks ties with compareByRelevance, that is by sort key and
     * then title.
     */
    public static int compareByLocation(Session a, Session b) {
        if (a == null) {
            return -1;
        }

        if (b == null) {
            return 1;
        }

        int r = SortUtils.compareText(a.getLocation(), b.getLocation());
        if (r == 0) {
            r = compareByRelevance(a, b);
        }
        return r;
    }

    /**
     * Groups by category; a null category becomes an empty section header.
     */
    public static void sortBySessionType(List<Session> list) {
        Collections.sort(list, new Comparator<Session>() {
            public int compare(Session a, Session b) {
                return compareBySessionType(a, b);
            }
        });

        for (Session session : list) {
            String category = session.getCategory();
            if (category == null) {
                category = "";
            }
            session.setSection(category);
        }
    }

    /**
     * Compares category, sort key, start day, start time and title in that order, moving to the
     * next key only on a tie.
     */
    public static int compareBySessionType(Session a, Session b) {
        if (a == null) {
            return -1;
        }
        if (b == null) {
            return 1;
        }

        int r = SortUtils.compareText(a.getCategory(), b.getCategory());

        if (r == 0) {
            r = SortUtils.compareText(a.getSortKey(), b.getSortKey());
        }

        if (r == 0) {
            r = SortUtils.compareText(a.getStartDay(), b.getStartDay());
        }

        if (r == 0) {
            r = SortUtils.compareText(a.getStartTime(), b.getStartTime());
        }

        if (r == 0) {
            r = SortUtils.compareText(a.getTitle(), b.getTitle());
        }
        return r;
    }

    /**
     * Orders chronologically; when showDay is true the section header is the start day, otherwise
     * the start time, so a multi-day list groups by day and a single-day list by time slot.
     */
    public static void sortByTime(List<Session> list, final boolean showDay) {
        Collections.sort(list, new Comparator<Session>() {
            public int compare(Session a, Session b) {
                return compareByTime(a, b);
            }
        });
        for (Session session : list) {
            session.getCategory();
            String section = showDay ? session.getStartDay() : session.getStartTime();
            session.setSection(section);
        }
    }

    public static int compareByTime(Session a, Session b) {
        if (a == null) {
            return -1;
        }
        if (b == null) {
            return 1;
        }
        // Compares the parsed start dates; equal starts fall back to sort key and title.
        int r = SortUtils.compareDate(a.getParsedStartDate(), b.getParsedStartDate());
        if (r == 0) {
            r = compareByRelevance(a, b);
        }

        return r;
    }

    /**
     * The modified flag is raised only on an actual change, so re-checking an already checked type
     * keeps the cached filter result.
     */
    public void setSessionTypeChecked(String sessionType, boolean checked) {
        boolean wasChecked = mSessionTypes.contains(sessionType);
        if (wasChecked != checked) {
            if (checked) {
                mSessionTypes.add(sessionType);
            } else {
                mSessionTypes.remove(sessionType);
            }
            mModified = true;
        }
    }

    public boolean isSessionTypeChecked(String sessionType) {
        return mSessionTypes.contains(sessionType);
    }

    /**
     * Follows the same change-only rule as setSessionTypeChecked.
     */
    public void setLocationChecked(String location, boolean checked) {
        boolean wasChecked = mLocations.contains(location);
        if (wasChecked != checked) {
            if (checked) {
                mLocations.add(location);
            } else {
                mLocations.remove(location);
            }
            mModified = true;
        }
    }

    public boolean isLocationChecked(String location) {
        return mLocations.contains(location);
    }

    /**
     * The day is normalised to midnight before it is stored, so checking any time on a day selects
     * that whole day; a null day is ignored.
     */
    public void setDayChecked(Date day, boolean checked) {
        if (day != null) {
            day = getDay(day);
            boolean wasChecked = mDays.contains(day);
            if (wasChecked != checked) {
                if (checked) {
                    mDays.add(day);
                } else {
                    mDays.remove(day);
                }
                mModified = true;
            }
        }
    }

    /**
     * Returns false for null; otherwise normalises the time and tests membership, so 09:00 and
     * 17:00 on one day give the same answer.
     */
    public boolean isDayChecked(Date day) {
        if (day == null) {
            return false;
        }
        day = getDay(day);
        return mDays.contains(day);
    }

    /**
     * Only a different value resets the word cache and marks the filter modified; TextUtils.equals
     * treats two nulls as equal.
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
     * Uses the default time zone of Calendar.getInstance, so 12:00 through 23:59 counts as
     * afternoon and 00:00 through 11:59 as morning.
     */
    public boolean isAfternoon(Date time) {
        if (cal1 == null) {
            cal1 = Calendar.getInstance();
        }
        cal1.setTime(time);
        int pmInt = cal1.get(Calendar.AM_PM);
        return pmInt == Calendar.PM;
    }

    /**
     * Returns midnight of the given time's calendar day in the default zone, or null for null
     * input.
     */
    public Date getDay(Date time) {
        if (time == null) {
            return null;
        }
        if (cal1 == null) {
            cal1 = Calendar.getInstance();
        }
        if (cal2 == null) {
            cal2 = Calendar.getInstance();
        }
        cal1.setTime(time);

        // clear resets hour, minute, second and millisecond; without it cal2 would keep the time
        // from its previous use, and equal days would not produce equal Dates.
        cal2.clear();
        cal2.set(cal1.get(Calendar.YEAR), cal1.get(Calendar.MONTH), cal1.get(Calendar.DAY_OF_MONTH));

        return cal2.getTime();
    }


    /**
     * True only when both dates are non-null and share year and day of year in the default time
     * zone.
     */
    public boolean isSameDay(Date dateOne, Date dateTwo) {
        if (dateOne == null || dateTwo == null) {
            return false;
        } else {
            if (cal1 == null) {
                cal1 = Calendar.getInstance();
            }
            if (cal2 == null) {
                cal2 = Calendar.getInstance();
            }
            cal1.setTime(dateOne);
            cal2.setTime(dateTwo);
            return (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)) &&
                    (cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR));
        }
    }


    /**
     * Compares dateOne's instant with dateTwo shifted back by the default zone's offset at
     * dateTwo: with an offset of +2 hours, dateTwo is treated as two hours earlier, and the result
     * is true when dateOne is at or before that instant. No calendar-day comparison is made.
     */
    public boolean isSameDayAndFutureTime(Date dateOne, Date dateTwo) {
        if (dateOne == null || dateTwo == null) {
            return false;
        } else {
            if (cal1 == null) {
                cal1 = Calendar.getInstance();
            }
            if (cal2 == null) {
                cal2 = Calendar.getInstance();
            }
            cal1.setTime(dateOne);
            cal2.setTime(dateTwo);

            long calOneTime = cal1.getTimeInMillis();
            long calTwoTime = cal2.getTimeInMillis() - TimeZone.getDefault().getOffset(cal2.getTimeInMillis());

            return calOneTime <= calTwoTime;
        }
    }

    /**
     * Builds one chip per active criterion, in the order session types, days, day time, locations;
     * within each set the order follows HashSet iteration and is not sorted. Days are labelled
     * with formatDay in the default locale.
     */
    public List<FilterItem> getSelectedFilterItems() {
        Locale locale = Locale.getDefault();
        List<FilterItem> items = new ArrayList<>();

        for (String sessionType: mSessionTypes) {
            items.add(new FilterItem(sessionType, FilterItem.VIEW_TYPE_SELECT, FilterItem.FILTER_TYPE_SESSION_TYPE, sessionType));
        }

        for (Date day: mDays) {
            String dayName = formatDay(day, locale);
            items.add(new FilterItem(dayName, FilterItem.VIEW_TYPE_SELECT, FilterItem.FILTER_TYPE_DAY, day));
        }

        if (!TextUtils.isEmpty(mDayTime)) {
            items.add(new FilterItem(mDayTimeDisplay, FilterItem.VIEW_TYPE_SELECT, FilterItem.FILTER_TYPE_DAY_TIME, mDayTime));
        }

        for (String location: mLocations) {
            items.add(new FilterItem(location, FilterItem.VIEW_TYPE_SELECT, FilterItem.FILTER_TYPE_SESSION_LOCATION, location));
        }
        return items;
    }

    /**
     * Session types, days, locations and day time are cleared. The query remains.
     */
    public void clear() {
        mSessionTypes.clear();
        mDays.clear();
        mLocations.clear();
        // setDayTime also resets the display label to null and sets the modified flag.
        setDayTime(DAY_TIME_ALL, null);
        mModified = true;
    }

    public String get(Context context) {
        return null;
    }

    /**
     * Joins a weekday abbreviation and ", " with the locale's short date; the weekday pattern is
     * built without a locale argument, so it uses the device default even when another locale is
     * passed. New formatters are created on every call.
     */
    public static String formatDay(Date day, Locale locale) {
        DateFormat weekdayFormat = new SimpleDateFormat("EEE, ");
        DateFormat shortDateFormat = DateFormat.getDateInstance(DateFormat.SHORT, locale);
        return weekdayFormat.format(day) + shortDateFormat.format(day);
    }

    /**
     * Returns formatted labels in mDays' iteration order; days that format to the same text
     * collapse into one entry.
     */
    public Set<String> getSelectedDays(Locale locale) {
        Set<String> days = new LinkedHashSet<>();
        for (Date day: mDays) {
            days.add(formatDay(day, locale));
        }
        return days;
    }

    /**
     * Returns the backing set itself, not a copy; edits made through it do not set the modified
     * flag.
     */
    public Set<String> getSelectedLocations() {
        return mLocations;
    }

    /**
     * Follows the same backing-set rule as getSelectedLocations.
     */
    public Set<String> getSelectedSessionTypes() {
        return mSessionTypes;
    }

    /**
     * Always marks the filter modified, even when the value is unchanged, which forces the next
     * getFilteredSessions call to rebuild.
     */
    public void setDayTime(String dayTime, String dayTimeDisplay) {
        mDayTime = dayTime;
        mDayTimeDisplay = dayTimeDisplay;
        setModified(true);
    }

    /**
     * Returns false for null; otherwise tests exact equality with the current day-time value.
     */
    public boolean isDayTime(String value) {
        return value != null && value.equals(mDayTime);
    }

    public String getDayTime() {
        return mDayTime;
    }

    public String getDayTimeDisplay() {
        return mDayTimeDisplay;
    }
}

/*
 * Holds one exhibition's fields and turns its yyyy-MM-dd date strings into Date values, a year and
 * a display period, caching the parsed results. The constants name a table, a JSON column, an id
 * column and an index for storing it. LastUpdate groups one long value per content kind.
 */
package com.misalia.messefrankfurt.model;

import com.misalia.messefrankfurt.utils.GsonUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class Exhibition {
    public static final String TAG = "Exhibiton";

    public static final String TABLE_NAME = "exhibiton";
    public static final String COLUMN_JSON = "json";
    public static final String COLUMN_ID = "id";
    public static final String INDEX_NAME = "idx_exhibiton";

    private String id, eventsExhibitionKey, eventId;
    private String name, startDate, endDate, href, logo;
    private boolean consistent;
    private String serverVersion;
    private long lastImport;
    private LastUpdate lastUpdate;

    /**
     * Filled lazily by the getters; transient so serialization leaves them out.
     */
    private transient Date mStartDate;
    private transient Date mEndDate;
    private transient String datePeriod;

    public String getId() {
        return id;
    }

    public String getEventId() {
        return eventId;
    }

    public String getName() {
        return name;
    }

    public String getStartDate() {
        return startDate;
    }

    /**
     * Only a non-null parse is cached, so an unparsable string is parsed again on every call.
     */
    public Date getParsedStartDate() {
        if (mStartDate == null) mStartDate = parseDate(startDate);
        return mStartDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public Date getParsedEndDate() {
        if (mEndDate == null) mEndDate = parseDate(endDate);
        return mEndDate;
    }

    public String getHref() {
        return href;
    }

    public String getLogo() {
        return logo;
    }

    public String getServerVersion() {
        return serverVersion;
    }

    public long getLastImport() {
        return lastImport;
    }

    public boolean isConsistent() {
        return consistent;
    }

    /**
     * Takes the text before the first '-', which is the year in the yyyy-MM-dd form that parseDate
     * expects. A null start date passes null to GsonUtils.parseInteger.
     */
    public int getYear() {
        return GsonUtils.parseInteger(startDate != null ? startDate.split("-")[0] : null);
    }

    public String getEventsExhibitionKey() {
        return eventsExhibitionKey;
    }

    /**
     * Creates an empty LastUpdate on first access, so this getter never returns null.
     */
    public LastUpdate getLastUpdate() {
        if (lastUpdate == null) lastUpdate = new LastUpdate();
        return lastUpdate;
    }

    public void setLastUpdate(LastUpdate lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    /**
     * Cached only once both dates parse. While either is missing it returns an empty string and
     * tries again on the next call. The pattern dd.M.yyyy leaves the month unpadded.
     */
    public String getDatePeriod() {
        if (datePeriod == null) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd.M.yyyy");
            Date start = getParsedStartDate();
            Date end = getParsedEndDate();
            if (start == null || end == null) return "";
            datePeriod = String.format("%s - %s", dateFormat.format(start), dateFormat.format(end));
        }
        return datePeriod;
    }

    /**
     * Parses in the default time zone, so the result is local midnight of that day. A
     * ParseException is printed, and the method then returns null.
     */
    private Date parseDate(String dateText) {
        if (dateText != null) {
            Calendar cal = Calendar.getInstance(TimeZone.getDefault());
            SimpleDateFormat serverTimeFormat = new SimpleDateFormat("yyyy-MM-dd");
            serverTimeFormat.setCalendar(cal); // set time zone
            Date time = null;
            try {
                cal.setTime(serverTimeFormat.parse(dateText));
                time = cal.getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return time;
        }
        return null;
    }

    /**
     * One long per content kind; every field starts at 0 when created through getLastUpdate.
     */
    public static class LastUpdate {
        public long exhibitor;
        public long product;
        public long category;
        public long news;
        public long booth;
        public long beacon;
        public long event;
        public long session;
        public long sessionContact;
        public long outlet;
        public long special;
    }
}

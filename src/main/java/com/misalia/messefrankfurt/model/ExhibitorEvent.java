/*
 * Models one event held by an exhibitor. fromReader and listFromReader read it field by field from
 * a JSON stream, keeping dates as raw strings. Those strings are parsed on demand through
 * GsonUtils and cached in transient fields. Display and time accessors build on the cached Date
 * values, and compareTo orders events by parsed start date, then by name. setExhibitor joins the
 * event id, the exhibitor's sync key and the fair id into one pipe-separated sync key. The static
 * helpers split that key back apart, and getExhibitorId falls back to it when no exhibitor was
 * set.
 */
package com.misalia.messefrankfurt.model;

import android.content.Context;
import android.text.TextUtils;
import android.util.JsonReader;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.utils.GsonUtils;
import com.misalia.messefrankfurt.utils.SortUtils;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ExhibitorEvent extends AbstractBaseModel implements IEvent, Comparable<ExhibitorEvent> {
    public static final String TAG = "ExhibitorEvent";

    private String id;

    private String eventTypeId;

    private String eventName;

    private String eventTypeName;

    private String description;

    private String location;

    private String startDate;

    private String endDate;

    private String imageFile;

    /**
     * Derived or cached values, marked transient so they are not serialized with the JSON-backed
     * fields; setExhibitor or the lazy getters fill them.
     */
    private transient String startTime, endTime, exhibitorId, syncKey;

    /**
     * Parsed forms of startDate and endDate, computed once and reused by every date and time
     * accessor.
     */
    private transient Date mStartDate, mEndDate;

    @Override
    public String getDisplayTitle() {
        return eventName;
    }

    @Override
    public String getDisplaySubTitle() {
        return description;
    }

    @Override
    public String getId() {
        return id;
    }

    /**
     * id must already be set, for example by fromReader, because it becomes the first part of the
     * key: id "e1", exhibitor sync key "x7" and fair "f2" give "e1|x7|f2". A null exhibitor leaves
     * exhibitorId and syncKey unchanged.
     */
    public void setExhibitor(Exhibitor exhibitor) {
        if (exhibitor != null) {
            exhibitorId = exhibitor.getId();
            syncKey = createSyncKey(id, exhibitor.getSyncKey(), exhibitor.getFairId());
        }
    }

    @Override
    public String getContentType() {
        return "ExhibitorEvent";
    }

    public String getExhibitorId() {
        // When setExhibitor was never called, the id is recovered from the second part of the sync
        // key; it stays null if there is no key either.
        if (exhibitorId == null) {
            exhibitorId = syncKeyToExhibitorId(syncKey);
        }
        return exhibitorId;
    }

    @Override
    public String getSyncKey() {
        return syncKey;
    }

    @Override
    public Date getParsedStartDate() {
        // Parsing happens only on the first call; with no startDate string the result stays null.
        if (mStartDate == null && startDate != null) {
            mStartDate = GsonUtils.getInstance().parseDate(startDate);
        }
        return mStartDate;
    }

    /**
     * Puts the weekday in <b> tags, appends the locale's medium date and the start time, and uses
     * the app's format resource when a context is given.
     */
    public String getFormattedStartDate(Context context) {
        DateFormat dayFormat = new SimpleDateFormat("EEEE, ");
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());

        String date = String.format("<b>%s</b>%s", dayFormat.format(getParsedStartDate()), dateFormat.format(getParsedStartDate()));
        String time = getStartTime();

        if (context != null) {
            return String.format(context.getString(R.string.exhibitor_event_format), date, time);
        }

        // Without a context the date and time are joined as "date, time".
        return String.format("%s, %s", date, time);
    }

    public boolean hasPassed() {
        // Compares the parsed end date with the current moment.
        return getParsedEndDate().before(new Date());
    }

    @Override
    public Date getParsedEndDate() {
        if (mEndDate == null && endDate != null) {
            mEndDate = GsonUtils.getInstance().parseDate(endDate);
        }
        return mEndDate;
    }

    @Override
    public String getStartTime() {
        // Derived from the parsed start date once and cached.
        if (startTime == null) {
            startTime = GsonUtils.getInstance().getEventTime(getParsedStartDate());
        }
        return startTime;
    }

    @Override
    public String getStartDay() {
        return GsonUtils.getInstance().getEventDay(getParsedStartDate());
    }

    @Override
    public String getStartDate() {
        return startDate;
    }

    /**
     * Exhibitor events carry no stage or program position, so these return 0, and term matching
     * returns false for every input.
     */
    @Override
    public int getStagePosition() {
        return 0;
    }

    @Override
    public int getProgramPos() {
        return 0;
    }

    @Override
    public boolean matchesAll(String[] terms) {
        return false;
    }

    @Override
    public String getSortLocation() {
        return location;
    }

    @Override
    public String getLocation() {
        return location;
    }

    @Override
    public String getShortDescription() {
        return description;
    }

    /**
     * The description text is served through getShortDescription and getDisplaySubTitle; this
     * full-description accessor returns null.
     */
    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public String getImage() {
        return imageFile;
    }

    @Override
    public String getEndTime() {
        if (endTime == null) {
            endTime = GsonUtils.getInstance().getEventTime(getParsedEndDate());
        }
        return endTime;
    }

    @Override
    public String getProgram() {
        return eventTypeName;
    }

    /**
     * The reader must be positioned at the start of an object. Known names are read as strings,
     * and any other name has its value skipped so extra fields don't break parsing.
     */
    public static ExhibitorEvent fromReader(JsonReader reader) throws IOException {
        ExhibitorEvent item = new ExhibitorEvent();

        reader.beginObject();
        while (reader.hasNext()) {
            String property = reader.nextName();
            if (TextUtils.equals(property, "id")) {
                item.id = reader.nextString();
            } else if (TextUtils.equals(property, "eventTypeId")) {
                item.eventTypeId = reader.nextString();
            } else if (TextUtils.equals(property, "eventName")) {
                item.eventName = reader.nextString();
            } else if (TextUtils.equals(property, "eventTypeName")) {
                item.eventTypeName = reader.nextString();
            } else if (TextUtils.equals(property, "description")) {
                item.description = reader.nextString();
            } else if (TextUtils.equals(property, "location")) {
                item.location = reader.nextString();
            } else if (TextUtils.equals(property, "startDate")) {
                item.startDate = reader.nextString();
            } else if (TextUtils.equals(property, "endDate")) {
                item.endDate = reader.nextString();
            } else if (TextUtils.equals(property, "imageFile")) {
                item.imageFile = reader.nextString();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        return item;
    }

    /**
     * Expects an array of event objects; an empty array yields an empty list.
     */
    public static List<ExhibitorEvent> listFromReader(JsonReader reader) throws IOException {
        List<ExhibitorEvent> list = new ArrayList<>();

        reader.beginArray();
        while (reader.hasNext()) {
            list.add(fromReader(reader));
        }
        reader.endArray();

        return list;
    }

    /**
     * The three helpers pick parts 0, 1 and 2 of a key built by createSyncKey: event id, exhibitor
     * id, fair id.
     */
    public static String syncKeyToEventId(String syncKey) {
        return getSyncKeyPart(syncKey, 0);
    }

    public static String syncKeyToExhibitorId(String syncKey) {
        return getSyncKeyPart(syncKey, 1);
    }

    public static String syncKeyToFairId(String syncKey) {
        return getSyncKeyPart(syncKey, 2);
    }

    private static String createSyncKey(String eventId, String exhibitorId, String fairId) {
        return String.format("%s|%s|%s", eventId, exhibitorId, fairId);
    }

    private static String getSyncKeyPart(String syncKey, int pos) {
        // The pipe is escaped because split takes a regular expression; String.split also drops
        // trailing empty parts.
        String[] parts = syncKey != null ? syncKey.split("\\|") : null;
        // A null key or too few parts gives null: "e1|x7" asked for part 2 has length 2, so null.
        return parts != null && parts.length > pos ? parts[pos] : null;
    }

    @Override
    public int compareTo(ExhibitorEvent o) {
        int ret;
        // Events with equal start dates fall back to ordering by eventName.
        if ((ret = SortUtils.compareDate(getParsedStartDate(), o.getParsedStartDate())) == 0) {
            return SortUtils.compareText(eventName, o.eventName);
        }
        return ret;
    }
}

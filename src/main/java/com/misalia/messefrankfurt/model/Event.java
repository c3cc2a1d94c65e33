/*
 * Holds one program event read from JSON by fromJson, together with the table and column names
 * used to store it and the accessors used for display, sorting and search. Start and end dates
 * arrive as raw strings. They are parsed and formatted on first request, and the results are
 * cached in transient fields that Gson skips when serializing. matches tests one filter word
 * against the text fields and the contacts, and matchesAll requires every word to match. keyToId
 * and keysToIds strip a suffix from entity keys to recover plain ids.
 */
package com.misalia.messefrankfurt.model;

import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.misalia.messefrankfurt.utils.GsonUtils;
import com.misalia.messefrankfurt.utils.SortUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Event extends AbstractBaseModel implements IEvent {

    public static final String TAG = "Event";

    // Table name and column names
    public static final String TABLE_NAME = "event";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_PROGRAM = "program";
    public static final String COLUMN_PROGRAM_POS = "programPos";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_LOCATION = "location";
    public static final String COLUMN_STAGE_TITLE = "stageTitle";
    public static final String COLUMN_GROUP_ID = "groupId";
    public static final String COLUMN_START_DATE = "startDate";
    public static final String COLUMN_END_DATE = "endDate";
    public static final String COLUMN_JSON = "json";

    public static final String INDEX_NAME = "idx_event";

    /**
     * Internal read only id property.
     */
    private String id;

    /**
     * Sync key of this event. Null value means the internal id is used instead.
     */
    private String syncKey;
    private String program;
    private int programPos;
    private String title;
    private String startDate;
    private String endDate;
    private String description;
    private String shortDescription;
    private String location;
    private String hall;
    private String booth;
    private String boothId;
    private String stageTitle;
    private String stageDescription;
    private String stageLocation;
    private String language;
    private String image;
    private int stagePosition;
    private boolean allDay;
    private boolean repeat;
    private boolean onlyTitle;

    /**
     * Group id of the event. Null value means the internal id is used instead.
     */
    private String groupId;

    private List<EventContact> contact;
    private List<String> simultaneousTranslations;

    // Some date-time utilities
    private transient Date mStartDate;
    private transient Date mEndDate;
    private transient String startTime;
    private transient String endTime;

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getSyncKey() {
        // Falls back to the internal id when no sync key was read, so the result is null only if
        // both are null.
        return syncKey != null ? syncKey : id;
    }

    /**
     * Returns group id if it's not null, otherwise the event id is returned.
     *
     * @return group id or event id
     */
    public String getGroupId() {
        return groupId != null ? groupId : id;
    }

    @Override
    public String getContentType() {
        return TAG;
    }

    @Override
    public String getProgram() {
        return program;
    }

    @Override
    public int getProgramPos() {
        return programPos;
    }

    @Override
    public String getDisplayTitle() {
        return title;
    }

    @Override
    public String getDisplaySubTitle() {
        return location;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Returns the start date in its literal view.
     *
     * @return start date as the raw string
     */
    @Override
    public String getStartDate() {
        return startDate;
    }

    /**
     * Returns the end date in its literal view.
     *
     * @return end date as the raw string
     */
    public String getEndDate() {
        return endDate;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getShortDescription() {
        return shortDescription;
    }

    @Override
    public String getLocation() {
        return location;
    }

    public String getHall() {
        return hall;
    }

    public String getBooth() {
        return booth;
    }

    public String getBoothId() {
        return boothId;
    }


    public String getStageTitle() {
        return stageTitle;
    }

    public String getStageDescription() {
        return stageDescription;
    }

    public String getStageLocation() {
        return stageLocation;
    }

    public String getLanguage() {
        return language;
    }

    public List<String> getSimultaneousTranslations() {
        return simultaneousTranslations;
    }

    public boolean isAllDay() {
        return allDay;
    }

    public boolean isRepeat() {
        return repeat;
    }

    public boolean isOnlyTitle() {
        return onlyTitle;
    }

    @Override
    public String getImage() {
        return image;
    }

    @Override
    public int getStagePosition() {
        return stagePosition;
    }

    /**
     * Creates and keeps an empty list when none was parsed, so callers get a non-null list they
     * can add to. fromJson leaves the field null when arrayFromJson receives no array.
     */
    public List<EventContact> getContact() {
        if (contact == null) {
            contact = new ArrayList<>();
        }

        return contact;
    }

    @Override
    public Date getParsedStartDate() {
        // Parses at most once per instance while the result is non-null. A null startDate yields
        // null, and a null parse result is retried on the next call.
        if (mStartDate == null && startDate != null) {
            mStartDate = GsonUtils.getInstance().parseDate(startDate);
        }

        return mStartDate;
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
        // Formatted once from the parsed start date and then reused; getStartDay below is
        // recomputed on every call instead.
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
    public String getEndTime() {
        if (endTime == null) {
            endTime = GsonUtils.getInstance().getEventTime(getParsedEndDate());
        }
        return endTime;
    }

    @Override
    public boolean matches(String filterWord) {
        // Checks title, description and shortDescription in turn, then each contact, and returns
        // on the first hit. Each field is split into words, and SortUtils.startsWithNormalized
        // decides whether the word matches. Null fields are skipped.
        if (title != null && SortUtils.startsWithNormalized(filterWord, SortUtils.splitWords(title))) {
            return true;
        }

        if (description != null && SortUtils.startsWithNormalized(filterWord, SortUtils.splitWords(description))) {
            return true;
        }

        if (shortDescription != null && SortUtils.startsWithNormalized(filterWord, SortUtils.splitWords(shortDescription))) {
            return true;
        }

        if (contact != null && contact.size() > 0) {
            for (EventContact c : contact) {
                if (c.matches(filterWord)) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public boolean matchesAll(String[] filterWords) {
        // True only if every word matches; a null or empty array gives false.
        if (filterWords != null && filterWords.length > 0) {
            for (String word : filterWords) {
                if (!matches(word)) {
                    return false;
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Returns null when the parser yields no element. Otherwise it copies each field from the JSON
     * key of the same name. groupId is not read, so getGroupId returns the id for events built
     * here.
     */
    public static Event fromJson(String json) {
        GsonUtils parser = GsonUtils.getInstance();

        JsonElement je = parser.fromJson(json, JsonElement.class);
        Event event = null;
        if (je != null) {
            event = new Event();

            event.id = parser.getString(je, "id");
            event.syncKey = parser.getString(je, "syncKey");
            event.program = parser.getString(je, "program");
            event.title = parser.getString(je, "title");
            event.startDate = parser.getString(je, "startDate");
            event.endDate = parser.getString(je, "endDate");
            event.description = parser.getString(je, "description");
            event.shortDescription = parser.getString(je, "shortDescription");
            event.location = parser.getString(je, "location");
            event.hall = parser.getString(je, "hall");
            event.booth = parser.getString(je, "booth");
            event.boothId = parser.getString(je, "boothId");
            event.stageTitle = parser.getString(je, "stageTitle");
            event.stageDescription = parser.getString(je, "stageDescription");
            event.stageLocation = parser.getString(je, "stageLocation");
            event.language = parser.getString(je, "language");
            event.image = parser.getString(je, "image");
            event.programPos = parser.getInt(je, "programPos");
            event.allDay = parser.getBoolean(je, "allDay");
            event.repeat = parser.getBoolean(je, "repeat");
            event.onlyTitle = parser.getBoolean(je, "onlyTitle");
            // Null when arrayFromJson gets no array; getContact replaces that with an empty list
            // on first access.
            event.contact = EventContact.arrayFromJson(parser.getArray(je, "contact"));
            event.stagePosition = parser.getInt(je, "stagePosition");
            event.simultaneousTranslations = parser.getStringArray(je, "simultaneousTranslations");
        }

        return event;
    }

    @Override
    public String getSortLocation() {
        // Prefers a non-empty stageTitle, then location, then "". For example, stageTitle "" with
        // location "Hall 3" gives "Hall 3", and both null gives "".
        return !TextUtils.isEmpty(stageTitle) ? stageTitle : location != null ? location : "";
    }

    /**
     * Strips the part after the first ':' from the key, if there is one.
     *
     * @param key Event data key
     * @return Event data ID with the suffix stripped
     */
    public static String keyToId(String key) {
        if (key != null) {
            int index = key.indexOf(':');
            // The test is index > 0 rather than >= 0, so a key that begins with ':', such as ":x",
            // is returned whole. "abc:1:2" becomes "abc" because only the first ':' counts.
            if (index > 0) {
                return key.substring(0, index);
            }
        }

        return key;
    }

    /**
     * Helper method to get entity IDs from the list of entity keys.
     *
     * @param keys Entity keys
     * @return List of IDs
     */
    public static List<String> keysToIds(List<String> keys) {
        // Returns null for a null list; otherwise a new list of the same size and order, with null
        // keys kept as null.
        if (keys != null) {

            List<String> result = new ArrayList<>();
            for (String key : keys) {
                result.add(keyToId(key));
            }

            return result;
        }

        return null;
    }
}

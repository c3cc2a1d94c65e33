/*
 * Models one conference session built from a JSON string, plus the contact references inside it.
 * fromJson reads each field by name and turns the "contacts" array into SessionContactRef objects.
 * The raw date strings are parsed into Date objects only when first asked for, and the formatted
 * times are cached the same way in transient fields. Other code links the parent and sub-sessions
 * through setParentSession and getSubSessions, since fromJson only stores the parentId string.
 * Search works on word prefixes of the title and description.
 */
package com.misalia.messefrankfurt.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.misalia.messefrankfurt.utils.GsonUtils;
import com.misalia.messefrankfurt.utils.SortUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Session extends AbstractBaseModel {

    public static final String TAG = "Session";

    public static final String TABLE_NAME = "session";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_JSON = "json";

    public static final String INDEX_NAME = "idx_session";


    private String id;

    private String title;

    private String startDate;

    private String endDate;

    private String location;

    private String sortKey;

    private String category;

    private String chairman;

    private String description;

    private String parentId;

    private List<SessionContactRef> contacts;

    private Boolean highlight;

    /**
     * The transient fields below are caches and links that fromJson never fills, and Gson skips
     * transient fields by default.
     */
    private transient String startTime;

    private transient String endTime;

    private transient Date mStartDate;

    private transient Date mEndDate;

    private transient List<Session> mSubSessions;

    private transient Session mParentSession;

    public Session() {
    }

    /**
     * Stores every argument as given and parses nothing. Passing non-null startTime or mStartDate
     * here means the lazy getters return those values without deriving them from the date strings.
     */
    public Session(String id, String title, String startDate, String endDate, String location, String sortKey, String category, String chairman, String description, String parentId, List<SessionContactRef> contacts, Boolean highlight, String startTime, String endTime, Date mStartDate, Date mEndDate, List<Session> mSubSessions, Session mParentSession) {
        this.id = id;
        this.title = title;
        this.startDate = startDate;
        this.endDate = endDate;
        this.location = location;
        this.sortKey = sortKey;
        this.category = category;
        this.chairman = chairman;
        this.description = description;
        this.parentId = parentId;
        this.contacts = contacts;
        this.highlight = highlight;
        this.startTime = startTime;
        this.endTime = endTime;
        this.mStartDate = mStartDate;
        this.mEndDate = mEndDate;
        this.mSubSessions = mSubSessions;
        this.mParentSession = mParentSession;
    }

    /**
     * Parses on first use and keeps the result. If parseDate gives null, mStartDate stays null, so
     * the parse is tried again on the next call.
     */
    public Date getParsedStartDate() {
        if (mStartDate == null && startDate != null) {
            mStartDate = GsonUtils.getInstance().parseDate(startDate);
        }
        return mStartDate;
    }

    public String getStartDate() {
        return startDate;
    }

    /**
     * Works like getParsedStartDate, but for the end date string.
     */
    public Date getParsedEndDate() {
        if (mEndDate == null && endDate != null) {
            mEndDate = GsonUtils.getInstance().parseDate(endDate);
        }
        return mEndDate;
    }

    public String getEndDate() {
        return endDate;
    }

    /**
     * Formats the parsed start date once and caches the text. A null result from getEventTime is
     * not cached, so it is computed again on the next call.
     */
    public String getStartTime() {
        if (startTime == null) {
            startTime = GsonUtils.getInstance().getEventTime(getParsedStartDate());
        }
        return startTime;
    }

    /**
     * Not cached, unlike getStartTime, so the day text is formatted again on every call.
     */
    public String getStartDay() {
        return GsonUtils.getInstance().getEventDay(getParsedStartDate());
    }

    public String getEndTime() {
        if (endTime == null) {
            endTime = GsonUtils.getInstance().getEventTime(getParsedEndDate());
        }
        return endTime;
    }

    @Override
    public String getDisplayTitle() {
        return title;
    }

    @Override
    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getLocation() {
        return location;
    }

    public String getSortKey() {
        return sortKey;
    }

    public String getCategory() {
        return category;
    }

    public String getChairman() {
        return chairman;
    }

    public String getDescription() {
        return description;
    }

    public String getParentId() {
        return parentId;
    }

    public List<SessionContactRef> getContacts() {
        return contacts;
    }

    public Boolean getHighlight() {
        return highlight;
    }

    /**
     * Checks the title words first. The description is only checked when the title is null or
     * gives no match, and a session with neither field never matches.
     */
    @Override
    public boolean matches(String query) {
        if (title != null) {
            String[] words = SortUtils.splitWords(title);
            if (SortUtils.startsWithNormalized(query, words)) {
                return true;
            }
        }
        if (description != null) {
            String[] words = SortUtils.splitWords(description);
            return SortUtils.startsWithNormalized(query, words);
        }
        return false;
    }

    /**
     * Each query must match on its own, but each may hit a different field. For ["cloud","data"],
     * "cloud" can match the title and "data" the description. A null or empty array returns false,
     * not true.
     */
    public boolean matchesAll(String[] queries) {
        if (queries != null && queries.length > 0) {
            for (String query : queries) {
                if (!matches(query)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public static class SessionContactRef {

        public static final String TAG = "SessionContactRef";

        private String sessionContactId;

        private String type;


        /**
         * Returns null, not an empty list, when the array is null. fromJson returns null only for
         * a null element, so only those elements are left out.
         */
        public static List<SessionContactRef> arrayFromJson(JsonArray array) {
            List<SessionContactRef> refs = null;
            if (array != null) {
                refs = new ArrayList<>();

                for (JsonElement element : array) {
                    SessionContactRef ref = fromJson(element);
                    if (ref != null) {
                        refs.add(ref);
                    }
                }
            }
            return refs;
        }

        private static SessionContactRef fromJson(JsonElement element) {
            SessionContactRef ref = null;
            GsonUtils utils = GsonUtils.getInstance();
            if (element != null) {
                ref = new SessionContactRef();
                ref.sessionContactId = utils.getString(element, "sessionContactId");
                ref.type = utils.getString(element, "type");
            }
            return ref;
        }


        public String getType() {
            return type;
        }

        public String getSessionContactId() {
            return sessionContactId;
        }
    }

    /**
     * Returns null when the parsed root is null. The date, time and link caches stay empty until
     * their getters or setters run.
     */
    public static Session fromJson(String jsonString) {
        Session session = null;
        GsonUtils utils = GsonUtils.getInstance();
        JsonElement root = utils.fromJson(jsonString, JsonElement.class);
        if (root != null) {
            session = new Session();
            session.id = utils.getString(root, "id");
            session.title = utils.getString(root, "title");
            session.startDate = utils.getString(root, "startDate");
            session.endDate = utils.getString(root, "endDate");
            session.sortKey = utils.getString(root, "sortKey");
            session.category = utils.getString(root, "category");
            session.chairman = utils.getString(root, "chairman");
            session.description = utils.getString(root, "description");
            session.location = utils.getString(root, "location");
            session.parentId = utils.getString(root, "parentId");
            session.highlight = utils.getBoolean(root, "highlight");
            JsonArray contactsArray = utils.getArray(root, "contacts");
            // contacts stays null when getArray gives null for the "contacts" field, because
            // arrayFromJson passes null through.
            session.contacts = SessionContactRef.arrayFromJson(contactsArray);
        }
        return session;
    }

    /**
     * Cuts the key at its last colon: "abc:12" gives "abc" and "a:b:c" gives "a:b". A key with no
     * colon, or whose only colon is at index 0 (such as ":x"), comes back unchanged, and null
     * stays null.
     */
    public static String keyToId(String key) {
        if (key != null) {
            int separatorPos = key.lastIndexOf(':');
            if (separatorPos > 0) {
                return key.substring(0, separatorPos);
            }
        }
        return key;
    }

    /**
     * Keeps the order, duplicates and size of the input. Each null key becomes a null id, and a
     * null list returns null.
     */
    public static List<String> keysToIds(List<String> keys) {
        if (keys != null) {
            List<String> ids = new ArrayList<>();
            for (String key : keys) {
                String id = keyToId(key);
                ids.add(id);
            }
            return ids;
        }
        return null;
    }

    /**
     * Creates the list on first call and returns the live list, so callers add sub-sessions
     * straight into it.
     */
    public List<Session> getSubSessions() {
        if (mSubSessions == null) {
            mSubSessions = new ArrayList<>();
        }
        return mSubSessions;
    }

    /**
     * The parent is only known through this link. fromJson stores parentId but never resolves it
     * to a Session.
     */
    public void setParentSession(Session parentSession) {
        mParentSession = parentSession;
    }

    public Session getParentSession() {
        return mParentSession;
    }

    @Override
    public String getDisplaySubTitle() {
        return location;
    }

    @Override
    public String getContentType() {
        return TAG;
    }
}

/*
 * Collects watch-list changes for one exhibition, together with a name and password, into insert
 * and delete lists per content type. addKey picks the entry type from the content-type string and
 * the target list from the action code. A list is created only when its first entry arrives, so a
 * list that gets no entries stays null.
 */
package com.misalia.messefrankfurt.model;

import java.util.ArrayList;
import java.util.List;

public class WatchListRequest {
    public static final int ACTION_INSERT = 1;
    public static final int ACTION_DELETE = 2;

    private final Type<WatchListEntryExhibitor> exhibitor = new Type<>();
    /**
     * Pair of lists created lazily; insert and delete stay null until an entry with that action is
     * added.
     */
    private static class Type<T> {
        private List<T> insert, delete;
    }

    private final Type<WatchListEntryEvent> event = new Type<>();
    private final String exhibitionKey;

    private String name;
    private String password;

    public WatchListRequest(String exhibitionKey) {
        this.exhibitionKey = exhibitionKey;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Only "Exhibitor" and "Event" are handled, and any other content type is ignored. The entry
     * constructor appends the exhibition key to event ids.
     */
    public void addKey(String id, String fairId, String contentType, int action) {
        if ("Exhibitor".equals(contentType)) {
            addEntry(new WatchListEntryExhibitor(id, fairId), action);
        } else if ("Event".equals(contentType)) {
            addEntry(new WatchListEntryEvent(id, exhibitionKey), action);
        }
    }

    /**
     * Action codes other than insert and delete are ignored without error.
     */
    public void addEntry(WatchListEntryEvent entry, int action) {
        if (ACTION_INSERT == action) {
            if (null == event.insert) {
                event.insert = new ArrayList<>();
            }
            event.insert.add(entry);
        } else if (ACTION_DELETE == action) {
            if (null == event.delete) {
                event.delete = new ArrayList<>();
            }
            event.delete.add(entry);
        }
    }

    /**
     * Same lazy insert and delete handling as the event overload, applied to the exhibitor lists.
     */
    public void addEntry(WatchListEntryExhibitor entry, int action) {
        if (ACTION_INSERT == action) {
            if (null == exhibitor.insert) {
                exhibitor.insert = new ArrayList<>();
            }
            exhibitor.insert.add(entry);
        } else if (ACTION_DELETE == action) {
            if (null == exhibitor.delete) {
                exhibitor.delete = new ArrayList<>();
            }
            exhibitor.delete.add(entry);
        }
    }
}

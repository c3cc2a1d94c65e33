/*
 * Local watch-list record that can stand in for any list content. It caches the content's id,
 * title, subtitle and type, and holds user data: note, visited flag, photos and appointments. The
 * wrapped content is transient, so after restore only the cached fields remain, and the exhibitor
 * accessors return empty values until setItem runs again. The inserted and deleted flags mark
 * pending changes, and the nested WatchList reconciles items against server entries.
 */
package com.misalia.messefrankfurt.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class WatchListItem
        extends AbstractBaseModel
        implements IExhibitor {
    /**
     * Left out of serialization, so it is null in restored items until setItem is called.
     */
    private transient IListContent item;

    private String id;
    private String fairId;
    private String type;
    private String displayTitle;
    private String subTitle;
    private boolean deleted;
    private boolean inserted;
    private boolean visited;
    private String note;
    private List<String> photos;
    private ArrayList<Appointment> appointments;

    /**
     * Builds an item from stored values with no wrapped content; synchronization uses it for
     * server entries that have no local item yet.
     */
    public WatchListItem(
            String id,
            String fairId,
            String displayTitle,
            String displaySubTitle,
            String type) {
        this.id = id;
        this.fairId = fairId;
        this.displayTitle = displayTitle;
        this.subTitle = displaySubTitle;
        this.type = type;
    }

    public WatchListItem(IListContent content) {
        setItem(content);
    }

    /**
     * Unwraps through getItem, so passing a wrapper stores its inner content. Cached fields are
     * overwritten only when inner content exists; a null argument clears the wrapped item but
     * keeps the old id and titles.
     */
    public void setItem(IListContent content) {
        item = content != null ? content.getItem() : null;
        if (item != null) {
            id = item.getSyncKey();
            displayTitle = item.getDisplayTitle();
            subTitle = item.getDisplaySubTitle();
            type = item.getContentType();
        }
        // The fair id check looks at the argument as given, not at the unwrapped item.
        if (content instanceof Exhibitor) {
            fairId = ((Exhibitor) content).getFairId();
        }
    }

    @Override
    public String getSortString() {
        // Falls back to the base model's sort string when no content is wrapped.
        return item != null ? item.getSortString() : super.getSortString();
    }

    @Override
    public String getDisplayTitle() {
        return displayTitle;
    }

    @Override
    public String getId() {
        return id;
    }

    public String getFairId() {
        return fairId;
    }

    @Override
    public String getContentType() {
        return type;
    }

    @Override
    public String getDisplaySubTitle() {
        return subTitle;
    }

    @Override
    public IListContent getItem() {
        return item;
    }

    /**
     * Exhibitor data comes only from wrapped exhibitor content. For any other content the hall
     * list is empty, while the country and specials are null.
     */
    @Override
    public List<String> getHalls() {
        if (item instanceof Exhibitor) {
            return ((Exhibitor) item).getHalls();
        }
        return Collections.emptyList();
    }

    @Override
    public String getCountryISO3() {
        if (item instanceof Exhibitor) {
            return ((Exhibitor) item).getCountryISO3();
        }
        return null;
    }

    @Override
    public List<String> getSpecials() {
        if (item instanceof Exhibitor) {
            return ((Exhibitor) item).getSpecials();
        }
        return null;
    }

    public void setContentType(String contentType) {
        this.type = contentType;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public boolean isInserted() {
        return inserted;
    }

    /**
     * Deleted and inserted exclude each other: setting one true clears the other, while setting
     * one false leaves the other unchanged.
     */
    public void setDeleted(boolean flag) {
        deleted = flag;
        if (flag) {
            inserted = false;
        }
    }

    public void setInserted(boolean flag) {
        inserted = flag;
        if (flag) {
            deleted = false;
        }
    }

    /**
     * Event keys are compared after Event.keyToId on both sides, so two keys reducing to the same
     * id match; other types need exact equality. An empty key never matches.
     */
    public boolean matchesId(String key) {
        if (TextUtils.isEmpty(key)) return false;
        if ("Event".equals(type)) {
            return TextUtils.equals(Event.keyToId(key), Event.keyToId(id));
        }
        return key.equals(id);
    }


    public boolean isVisited() {
        return visited;
    }

    public void setVisited(boolean is_visited) {
        this.visited = is_visited;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getNote() {
        return note;
    }

    /**
     * True when any user data exists: a non-empty note, at least one appointment, the visited
     * flag, or at least one photo.
     */
    public boolean hasData() {
        return
                !TextUtils.isEmpty(note) // has a note
                        ||
                        (appointments != null && appointments.size() > 0) // or have appointments
                        ||
                        visited // or be visited by user
                        ||
                        (photos != null && photos.size() > 0); //or contain photo scanns
    }

    /**
     * Creates the list on first access, so callers can add photos to the returned list directly.
     */
    public List<String> getPhotos() {
        if (photos == null) {
            photos = new ArrayList<>();
        }
        return photos;
    }

    public void setAppointments(ArrayList<Appointment> appointments) {
        this.appointments = appointments;
    }

    public ArrayList<Appointment> getAppointments() {
        return appointments;
    }


    /**
     * List of watch-list items with helpers to collect active keys and to reconcile the list
     * against server entries.
     */
    public static class WatchList
            extends ArrayList<WatchListItem> {

        public WatchList() {
        }

        /**
         * Shallow copy: the new list holds the same item objects as the source.
         */
        public WatchList(WatchList list) {
            super(list);
        }

        /**
         * Skips items flagged deleted, so pending removals are not reported; ids are added as they
         * are, null included.
         */
        public List<String> getKeys() {
            List<String> keys = new ArrayList<>();
            boolean deleted;
            for (WatchListItem item : this) {
                deleted = item.isDeleted();
                if (!deleted) {
                    keys.add(item.getId());
                }
            }
            return keys;
        }

        /**
         * Works in two passes. Items with a matching entry have both pending flags cleared and
         * stay; all others are removed, locally inserted ones included. Each entry with no
         * matching item is then added as a new item carrying only its id, fair id and the given
         * type. A null entry list changes nothing, while an empty one removes every item.
         */
        public void syncronizeByEntry(List<? extends WatchListEntry> entries, String type) {
            if (entries == null) {
                return;
            }
            // An explicit iterator lets items be removed during the loop without a
            // ConcurrentModificationException.
            Iterator<WatchListItem> items = this.iterator();
            while (items.hasNext()) {
                WatchListItem item = items.next();
                if (entryListContains(entries, item)) {
                    item.setDeleted(false);
                    item.setInserted(false);
                } else {
                    items.remove();
                }
            }
            for (WatchListEntry entry : entries) {
                if (!containsEntry(entry)) {
                    add(new WatchListItem(entry.getId(), entry.getFairId(), null, null, type));
                }
            }
        }

        /**
         * Relies on each entry's equals(WatchListItem) overload, so event entries also match items
         * that hold the key without its exhibition suffix.
         */
        private boolean entryListContains(List<? extends WatchListEntry> entries, WatchListItem item) {
            if (entries == null || item == null) return false;
            for (WatchListEntry entry : entries) {
                if (entry.equals(item)) return true;
            }
            return false;
        }

        /**
         * Linear scan of this list. Called once per entry during synchronization, its cost grows
         * with items times entries.
         */
        public boolean containsEntry(WatchListEntry entry) {
            if (entry != null) {
                for (WatchListItem o : this) {
                    if (entry.equals(o)) return true;
                }
            }
            return false;
        }
    }
}

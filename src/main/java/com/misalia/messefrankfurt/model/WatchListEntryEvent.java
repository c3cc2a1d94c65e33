/*
 * Watch-list entry for an event, keyed by a sync key that carries the exhibition key as a
 * colon-separated suffix.
 */
package com.misalia.messefrankfurt.model;

public class WatchListEntryEvent implements WatchListEntry {

    private final String syncKey;

    /**
     * The suffix is appended only when missing, so ("E1", "X") gives "E1:X" while ("E1:X", "X")
     * stays as it is. A null key with a non-null exhibition key throws.
     */
    public WatchListEntryEvent(String key, String exhibitionKey) {
        if (exhibitionKey != null && !key.endsWith(exhibitionKey)) {
            key += ":" + exhibitionKey;
        }
        syncKey = key;
    }

    @Override
    public boolean equals(WatchListItem item) {
        if (item != null && item.getId() != null && syncKey != null) {
            // Matches the full sync key or the part before the colon, so items "E1" and "E1:X"
            // both match "E1:X".
            return syncKey.equals(item.getId()) || syncKey.startsWith(item.getId() + ":");
        }
        return false;
    }

    @Override
    public String getId() {
        return syncKey;
    }

    @Override
    public String getFairId() {
        return null;
    }
}

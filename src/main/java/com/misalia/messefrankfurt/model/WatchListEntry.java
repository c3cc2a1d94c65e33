/*
 * Shape of a server watch-list entry that can be matched against a local WatchListItem and that
 * exposes its id and fair id.
 */
package com.misalia.messefrankfurt.model;

public interface WatchListEntry {
    public boolean equals(WatchListItem item);

    public String getId();
    public String getFairId();
}

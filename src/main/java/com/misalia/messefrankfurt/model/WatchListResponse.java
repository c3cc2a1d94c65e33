/*
 * Reply holding an account id and the server's exhibitor and event watch-list entries. The getters
 * return the stored lists themselves.
 */
package com.misalia.messefrankfurt.model;

import java.util.List;

public class WatchListResponse {

    private String accountId;

    private List<WatchListEntryExhibitor> exhibitor;

    public String getAccountId() {
        return accountId;
    }

    public List<WatchListEntryExhibitor> getExhibitorEntryList() {
        return exhibitor;
    }

    private List<WatchListEntryEvent> event;

    public List<WatchListEntryEvent> getEventEntryList() {
        return event;
    }
}

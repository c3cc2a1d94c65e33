/*
 * Event filter marked for watch-list use; all behaviour comes from EventFilter.
 */
package com.misalia.messefrankfurt.model;

public class WatchListEventFilter
        extends EventFilter
        implements IWatchListFilter {
}

/*
 * Holds one playable ad item: its URL, the media file it came from, the linear ad with its click
 * data, an optional skip tracking event, a duration and a sequence number. Both constructors
 * reject a null URL source, and the second copies the URL out of the media file's text.
 * Click-through and skip URLs are not stored but derived on demand: from the linear ad and from
 * the skip event. getSkipUrl returns a URL only when isSkipEnabled accepts the event.
 */
package com.ixridor.sdk.entities;

import com.ixridor.sdk.entities.vast.VASTCustomTracking;
import com.ixridor.sdk.entities.vast.VASTLinear;
import com.ixridor.sdk.entities.vast.VASTMediaFiles;
import com.ixridor.sdk.utils.StringUtils;

import java.io.Serializable;

/**
 * Vast ready class to group temporary Vast Objects
 */
public class VASTMediaObject implements Serializable, Comparable<VASTMediaObject> {
    String url;
    VASTMediaFiles.VASTMediaFile mediaFile;
    VASTLinear linear;
    /**
     * Set only through setSkipEvent; its text and event name decide isSkipEnabled and getSkipUrl.
     */
    VASTCustomTracking.VASTTracking skipEvent;
    long durationInMillis;
    int sequence;

    public VASTMediaObject(String url) throws IllegalArgumentException {
        if (url == null) throw new IllegalArgumentException("No url was provided!");
        this.url = url;
    }

    public VASTMediaObject(VASTMediaFiles.VASTMediaFile mediaFile) throws IllegalArgumentException {
        if (mediaFile == null) throw new IllegalArgumentException("Media file cannot be null!");

        // The URL is the media file's text, so a file with no text has nothing to play and is
        // rejected before any field is assigned.
        if (mediaFile.getText() == null) throw new IllegalArgumentException("Media file does not contain a valid url!");

        this.mediaFile = mediaFile;
        this.url = mediaFile.getText();
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public VASTMediaFiles.VASTMediaFile getMediaFile() {
        return mediaFile;
    }

    public void setMediaFile(VASTMediaFiles.VASTMediaFile mediaFile) {
        this.mediaFile = mediaFile;
    }

    public VASTLinear getLinear() {
        return linear;
    }

    public void setLinear(VASTLinear linear) {
        this.linear = linear;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    @Override
    public int compareTo(VASTMediaObject another) {
        return 0;
    }

    public void setSkipEvent(VASTCustomTracking.VASTTracking skipEvent) {
        this.skipEvent = skipEvent;
    }

    public long getDurationInMillis() {
        return durationInMillis;
    }

    public void setDurationInMillis(long durationInMillis) {
        this.durationInMillis = durationInMillis;
    }

    /**
     * Walks from the linear ad to its video clicks to the click-through, returning null at the
     * first missing link instead of throwing.
     */
    public String getClickThrough() {
        if (linear == null) return null;
        if (linear.getVideoClicks() == null) return null;
        if (linear.getVideoClicks().getClickThrough() == null) return null;
        return linear.getVideoClicks().getClickThrough().getText();
    }

    /**
     * Skip counts as enabled only when the event exists, has non-empty text and a non-empty event
     * name, and that name contains "skip" in lower case: "skip" passes, while "Skip" or "close" do
     * not.
     */
    public boolean isSkipEnabled() {
        if (skipEvent == null) return false;
        if (StringUtils.isEmpty(skipEvent.getText())) return false;
        if (StringUtils.isEmpty(skipEvent.getEvent())) return false;
        if (!skipEvent.getEvent().contains("skip")) return false;

        return true;
    }

    public String getSkipUrl() {
        // The event's text is used as the skip URL, so null here means skipping is not enabled.
        return !isSkipEnabled() ? null : skipEvent.getText();
    }
}

/*
 * Wraps a BeaconModel for list display, optionally paired with an exhibitor or a booth depending
 * on the constructor used. Title, subtitle, id, hall, booth number and counts all come from the
 * beacon, and each getter falls back to null or -1 when the beacon is null. Only the icon URL and
 * the names come from the exhibitor. isSingleTarget decides whether the beacon leads to exactly
 * one destination.
 */
package com.misalia.messefrankfurt.model;

import android.text.TextUtils;

/**
 * Beacon detail merged with exhibitor name
 */
public class BeaconListItemModel extends AbstractBaseModel {

    private final BeaconModel beacon;
    private Exhibitor exhibitor;
    private Booth booth;

    public BeaconListItemModel(BeaconModel model) {
        this.beacon = model;
    }

    public BeaconListItemModel(BeaconModel model, Exhibitor exhibitor) {
        this.beacon = model;
        this.exhibitor = exhibitor;
    }

    public BeaconListItemModel(BeaconModel model, Booth booth) {
        this.beacon = model;
        this.booth = booth;
    }

    public String getDisplayTitle() {
        return beacon != null ? beacon.getTitle() : null;
    }

    public String getId() {
        return beacon != null ? beacon.getId() : null;
    }

    @Override
    public String getDisplaySubTitle() {
        return beacon != null ? beacon.getDescription() : null;
    }

    public int getDownloadCount() {
        // Returns -1, not 0, when there is no beacon or no download list, so callers can tell
        // missing data from an empty list.
        return beacon != null && beacon.getDownloads() != null ? beacon.getDownloads().size() : -1;
    }

    public int getVideoCount() {
        return beacon != null && beacon.getVideos() != null ? beacon.getVideos().size() : -1;
    }

    public String getDisplayIconUrl() {
        return exhibitor != null ? exhibitor.getDisplayIconUrl() : null;
    }

    @Override
    public String getContentType() {
        return "Beacon";
    }

    public Exhibitor getExhibitor() {
        return exhibitor;
    }

    public String getName() {
        return exhibitor != null ? exhibitor.getName() : null;
    }

    public String getHall() {
        return beacon != null ? beacon.getHall() : null;
    }

    /**
     * Returns the beacon's number string; the Booth given to the constructor is not consulted.
     */
    public String getBooth() {
        return beacon != null ? beacon.getNumber() : null;
    }

    public int getMinor() {
        return beacon != null ? beacon.getMinor() : -1;
    }

    public boolean isSpecialShow() {
        return beacon != null && !TextUtils.isEmpty(beacon.getSpecialShowID());
    }

    /**
     * Prefers the exhibitor's name and falls back to the beacon title when no exhibitor is
     * attached.
     */
    public String getTrackingName() {
        return exhibitor != null ? exhibitor.getName() : getDisplayTitle();
    }

    /**
     * True only when the beacon has no downloads or videos and exactly one of exhibitor id, link
     * URL, event id and trend id is non-empty. Any download or video forces count to 2 and so
     * gives false; an exhibitor id plus a link URL also gives 2 and false, and a null beacon
     * leaves count at 0.
     */
    public boolean isSingleTarget() {
        boolean targetExists = false;
        int count = 0;
        if (beacon != null) {
            if (beacon.getDownloads() == null || beacon.getDownloads().size() <= 0) {
                if (beacon.getVideos() == null || beacon.getVideos().size() <= 0) {
                    if (!TextUtils.isEmpty(beacon.getExhibitorId())) {
                        count++;
                    }
                    if (!TextUtils.isEmpty(beacon.getLinkUrl())) {
                        count++;
                    }
                    if (!TextUtils.isEmpty(beacon.getEventId())) {
                        count++;
                    }
                    if (!TextUtils.isEmpty(beacon.getTrendId())) {
                        count++;
                    }
                } else {
                    count = 2;
                }
            } else {
                count = 2;
            }
        }

        if (count == 1) {
            targetExists = true;
        }
        return targetExists;
    }

    public BeaconModel getBeacon() {
        return beacon;
    }
}

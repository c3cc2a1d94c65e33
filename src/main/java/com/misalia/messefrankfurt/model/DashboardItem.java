/*
 * Holds the settings of one dashboard tile: title, key, icon, link, an enabled flag limited by
 * platform, and optional Extras. The getters for Extras fields return null when there are no
 * extras, instead of failing.
 */
package com.misalia.messefrankfurt.model;

import java.util.ArrayList;

public class DashboardItem {

    public static final String KEY_SESSIONS = "sessions";
    public static final String KEY_TRENDS = "trends";
    public static final String KEY_WATCH_LIST = "watch_list";
    public static final String KEY_EVENTS = "events";
    public static final String KEY_EXHIBITOR = "exhibitor";
    public static final String KEY_SPECIALS = "specials";
    public static final String KEY_GROUND_PLAN = "ground_plan";
    public static final String KEY_CONNECT = "connect";
    public static final String KEY_NEWS = "news";
    public static final String KEY_DOWNLOADS = "downloads";
    public static final String KEY_LAYAR = "layar";
    public static final String KEY_JOB_OFFER = "job_offers";
    public static final String KEY_NEAR = "near";
    public static final String KEY_SCANNER = "scanner";
    public static final String KEY_AUDIO_GUIDE = "audio_guide";

    public static final String HEADER_TEXT = "header_text";
    public static final String FOOTER_TEXT = "footer_text";
    public static final String BUTTON_TEXT = "button_text";

    private static final String OS_ANDROID = "android";
    private String title;
    private String key;
    private String icon;
    private boolean enabled;
    private String os;
    private String link;
    private Extras extras;

    public DashboardItem() {
    }

    public DashboardItem(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public String getKey() {
        return key;
    }

    public String getIcon() {
        return icon;
    }

    /**
     * Enabled only when the flag is set and os is unset or "android" in any case, so items for
     * other platforms count as disabled.
     */
    public boolean isEnabled() {
        return enabled && (os == null || os.equalsIgnoreCase(OS_ANDROID));
    }

    public String getLink() {
        return link;
    }

    public ArrayList<String> getTypeOrder() {
        return extras != null ? extras.typeOrder : null;
    }

    public String getHeaderText() {
        return extras != null ? extras.headerText : null;
    }

    public String getFooterText() {
        return extras != null ? extras.footerText : null;
    }

    public String getButtonText() {
        return extras != null ? extras.buttonText : null;
    }

    public String getLayarUrl() {
        return extras != null ? extras.layarUrl : null;
    }

    /**
     * Falls back to key when there are no extras or the extras carry no trackingKey.
     */
    public String getTrackingKey() {
        return extras != null && extras.trackingKey != null ? extras.trackingKey : key;
    }

    /**
     * Returns null without extras; an Extras object whose defaultSort was never replaced keeps
     * "time".
     */
    public String getDefaultSort() {
        return extras != null ? extras.defaultSort : null;
    }

    public Extras getExtras() {
        return extras;
    }

    /**
     * Inner, non-static class, so each Extras holds a reference to its enclosing DashboardItem.
     */
    public class Extras {

        String defaultSort = "time";
        ArrayList<String> typeOrder;
        String layarUrl;
        String headerText;
        String footerText;
        String buttonText;
        String trackingKey;
    }
}

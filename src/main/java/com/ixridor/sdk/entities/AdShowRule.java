package com.ixridor.sdk.entities;

import com.ixridor.sdk.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Entity class that contains information how ad should be served to the user
 */
public class AdShowRule implements Comparable<AdShowRule> {
    public static final String URL_ERROR = "Url is mandatory";

    Type showType;
    /**
     * The factories store -1 for START and END, and MID requires a value above 0.
     */
    long timeToShow = -1; // Relevant only for MID type
    List<String> ruleUrls;
    int createIndex;

    private AdShowRule() {
    }

    /**
     * This constructor performs no checks. Only the create* factories enforce non-empty urls and a
     * positive MID time.
     */
    public AdShowRule(int createIndex, Type showType, long timeToShow, List<String> ruleUrls) {
        this.createIndex = createIndex;
        this.showType = showType;
        this.timeToShow = timeToShow;
        this.ruleUrls = ruleUrls;
    }

    /**
     * Creates start rule where ad will be shown in the beginning.
     * Empty Urls are skipped; at least one non-empty Url is required.
     *
     * @param createIndex index of rule creation. Needed for sorting
     * @param ruleUrls    list of Urls for the ad
     */
    public static AdShowRule createStartRule(int createIndex, String... ruleUrls) throws IllegalArgumentException {
        if (ruleUrls == null) throw new IllegalArgumentException(URL_ERROR);
        if (ruleUrls.length == 0) {
            throw new IllegalArgumentException(URL_ERROR);
        }

        // A fresh list is built, so the caller's array is never kept and entries for which
        // StringUtils.isEmpty is true are dropped.
        List<String> urls = new ArrayList<String>();
        for (String url : ruleUrls) {
            if (!StringUtils.isEmpty(url)) {
                urls.add(url);
            }
        }

        // An array holding only empty or null entries is rejected the same way as an empty array.
        if (urls.size() == 0) {
            throw new IllegalArgumentException(URL_ERROR);
        }

        return new AdShowRule(createIndex, Type.START, -1, urls);
    }

    /**
     * Creates end rule where ad will be shown in the end.
     * Empty Urls are skipped; at least one non-empty Url is required.
     *
     * @param createIndex index of rule creation. Needed for sorting
     * @param ruleUrls    list of Urls for the ad
     */
    public static AdShowRule createEndRule(int createIndex, String... ruleUrls) throws IllegalArgumentException {
        if (ruleUrls == null) throw new IllegalArgumentException(URL_ERROR);
        if (ruleUrls.length == 0) throw new IllegalArgumentException(URL_ERROR);

        List<String> urls = new ArrayList<String>();
        for (String url : ruleUrls) {
            if (!StringUtils.isEmpty(url)) {
                urls.add(url);
            }
        }

        if (urls.size() == 0) {
            throw new IllegalArgumentException(URL_ERROR);
        }

        return new AdShowRule(createIndex, Type.END, -1, urls);
    }

    /**
     * Creates rule to show ad while content is played.
     * Empty Urls are skipped; at least one non-empty Url is required.
     *
     * @param createIndex index of rule creation. Needed for sorting
     * @param timeToShow  time when ad will be shown in a video, must be higher than 0
     * @param ruleUrls    list of Urls for the ad
     */
    public static AdShowRule createMidRule(int createIndex, long timeToShow, String... ruleUrls) throws IllegalArgumentException {
        if (ruleUrls == null) throw new IllegalArgumentException(URL_ERROR);
        if (ruleUrls.length == 0) throw new IllegalArgumentException(URL_ERROR);
        // The time is checked before urls are filtered, so a bad time fails even when the urls are
        // valid.
        if (timeToShow <= 0) throw new IllegalArgumentException("Time when to show the ad is mandatory and should be higher than 0");

        List<String> urls = new ArrayList<String>();
        for (String url : ruleUrls) {
            if (!StringUtils.isEmpty(url)) {
                urls.add(url);
            }
        }

        if (urls.size() == 0) {
            throw new IllegalArgumentException(URL_ERROR);
        }

        return new AdShowRule(createIndex, Type.MID, timeToShow, urls);
    }

    public int getCreateIndex() {
        return createIndex;
    }

    public Type getShowType() {
        return showType;
    }

    public long getTimeToShow() {
        return timeToShow;
    }

    public List<String> getRuleUrls() {
        return ruleUrls;
    }

    /**
     * Defines the type of the ad insertion
     * start - ad should be played before target content
     * mid - ad should be played while target content is playing
     * end - ad should be played after target content
     */
    public enum Type {
        /**
         * These values decide the order in compareTo: START 0, MID 1, END 2.
         */
        START(0), MID(1), END(2);
        private int value;

        Type(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Orders rules as all START, then MID, then END. MID rules sort by time to show and all rules
     * fall back to createIndex. For example, MID(5000, index 3) comes before MID(10000, index 1),
     * and START(index 2) comes before END(index 0).
     */
    @Override
    public int compareTo(AdShowRule o) {
        if (this.getShowType() == o.getShowType()) {
            // Only MID rules compare times, because START and END rules are always built with -1.
            if (this.getShowType() == Type.MID) {
                if (this.getTimeToShow() > o.getTimeToShow()) {
                    return 1;
                } else if (this.getTimeToShow() < o.getTimeToShow()) {
                    return -1;
                }
            }

            // Ties are broken by creation order, so rules of the same type and time keep the order
            // they were created in.
            if (this.getCreateIndex() > o.getCreateIndex()) {
                return 1;
            } else if (this.getCreateIndex() < o.getCreateIndex()) {
                return -1;
            }

            return 0;
        } else if (this.getShowType().getValue() < o.getShowType().getValue()) {
            return -1;
        } else if (this.getShowType().getValue() > o.getShowType().getValue()) {
            return 1;
        }

        return 0;
    }
}

/*
 * Keeps an on/off switch for each social network and applies the switches to news collections.
 * Each setter also raises the modified flag. isModified additionally reports true while any switch
 * is off or before any filtered list has been built. getFilteredList stores its result in
 * mNewsList. The static helpers sort by sort string and search by subtitle words, independently of
 * any filter instance.
 */
package com.misalia.messefrankfurt.model;

import android.text.TextUtils;

import com.misalia.messefrankfurt.utils.SortUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class NewsFilter {
    /**
     * Marked transient together with mNewsList, so only the six network switches are serialised.
     */
    private transient boolean modified;

    private boolean facebook = true;
    private boolean twitter = true;
    private boolean instagram = true;
    private boolean pinterest = true;
    private boolean youTube = true;
    private boolean xing = true;

    private transient ArrayList<INews> mNewsList;

    public boolean isModified() {
        // Nothing in this class clears modified, so after any setter call, even one that sets a
        // switch back to true, this stays true. Without a setter call it is true until
        // getFilteredList has run, or while any switch is off.
        return modified || mNewsList == null || !facebook || !twitter || !instagram || !pinterest || !youTube || !xing;
    }

    public boolean isFacebook() {
        return facebook;
    }

    public boolean isInstagram() {
        return instagram;
    }

    public void setInstagram(boolean instagram) {
        this.instagram = instagram;
        modified = true;
    }

    public boolean isPinterest() {
        return pinterest;
    }

    public void setPinterest(boolean pinterest) {
        this.pinterest = pinterest;
        modified = true;
    }

    public boolean isYouTube() {
        return youTube;
    }

    public void setYouTube(boolean youTube) {
        this.youTube = youTube;
        modified = true;
    }

    public boolean isXing() {
        return xing;
    }

    public void setXing(boolean xing) {
        this.xing = xing;
        modified = true;
    }

    public void setFacebook(boolean facebook) {
        this.facebook = facebook;
        modified = true;
    }

    public boolean isTwitter() {
        return twitter;
    }

    public void setTwitter(boolean twitter) {
        this.twitter = twitter;
        modified = true;
    }

    /**
     * Only the six base network names are recognised. Query types, news, blog or unknown strings
     * are silently ignored. Switching off "twitter" also hides "twitterQuery" items in
     * getFilteredList.
     */
    public void setFilter(String filter, boolean value) {
        if (News.TYPE_FACEBOOK.equals(filter)) {
            setFacebook(value);
        } else if (News.TYPE_XING.equals(filter)) {
            setXing(value);
        } else if (News.TYPE_YOUTUBE.equals(filter)) {
            setYouTube(value);
        } else if (News.TYPE_INSTAGRAM.equals(filter)) {
            setInstagram(value);
        } else if (News.TYPE_PINTEREST.equals(filter)) {
            setPinterest(value);
        } else if (News.TYPE_TWITTER.equals(filter)) {
            setTwitter(value);
        }
    }

    /**
     * Unknown types return false, so isFilter(TYPE_NEWS) is false even though news items are never
     * hidden.
     */
    public boolean isFilter(String filter) {
        if (News.TYPE_FACEBOOK.equals(filter)) {
            return isFacebook();
        } else if (News.TYPE_XING.equals(filter)) {
            return isXing();
        } else if (News.TYPE_YOUTUBE.equals(filter)) {
            return isYouTube();
        } else if (News.TYPE_INSTAGRAM.equals(filter)) {
            return isInstagram();
        } else if (News.TYPE_PINTEREST.equals(filter)) {
            return isPinterest();
        } else if (News.TYPE_TWITTER.equals(filter)) {
            return isTwitter();
        }
        return false;
    }

    public static void sortNews(List<INews> data, final boolean newestFirst) {
        // In ascending order, a null lhs ranks first and a null rhs ranks last. newestFirst
        // negates every comparison, which reverses the whole order, nulls included.
        Collections.sort(data, (lhs, rhs) -> {
            int sort = 0;
            if (lhs == null) {
                sort = -1;
            } else if ((rhs == null)) {
                sort = +1;
            } else {
                sort = SortUtils.compareTextNormalized(lhs.getSortString(), rhs.getSortString());
            }
            return newestFirst ? (sort * -1) : sort;
        });
    }

    /**
     * Get the entities visible to this filter.
     */
    public List<INews> getFilteredList(Collection<News> dataset) {
        // The returned list is the one kept in mNewsList. It is rebuilt on every call so that a
        // refreshed dataset is always reflected. A null dataset gives an empty list.
        mNewsList = new ArrayList<>();
        if (dataset != null) {
            for (INews entity : dataset) {
                String type = entity.getType();
                // An item passes unless its own network's switch is off, so news, blog and any
                // other type always pass. For example, with twitter off, "twitter" and
                // "twitterQuery" items are dropped and "facebook" items are kept.
                if ((facebook || (!News.TYPE_FACEBOOK.equals(type) && !News.TYPE_FACEBOOK_QUERY.equals(type)))
                        && (twitter || (!News.TYPE_TWITTER.equals(type) && !News.TYPE_TWITTER_QUERY.equals(type)))
                        && (instagram || !News.TYPE_INSTAGRAM.equals(type))
                        && (pinterest || !News.TYPE_PINTEREST.equals(type))
                        && (youTube || !News.TYPE_YOUTUBE.equals(type))
                        && (xing || !News.TYPE_XING.equals(type))) {
                    mNewsList.add(entity);
                }
            }
        }
        return mNewsList;
    }

    /**
     * Keeps items whose subtitle, or any space-separated word of it, starts with text, ignoring
     * case. For News the subtitle is the formatted date, so "mon" matches a subtitle that begins
     * with the weekday "Monday". Items with an empty subtitle never match, and an empty text
     * matches all others.
     */
    public static List<INews> getFilteredListBySearch(List<INews> dataset, String text) {
        List<INews> filteredList = new ArrayList<>();
        for (INews news : dataset) {
            String displaySubtitle = news.getDisplaySubTitle();
            if (!TextUtils.isEmpty(displaySubtitle)) {
                String[] splitStrings = displaySubtitle.split(" ");
                String filterPattern = text.toLowerCase();
                for (String string : splitStrings) {
                    string = string.toLowerCase();
                    if (string.startsWith(filterPattern) || displaySubtitle.toLowerCase().startsWith(filterPattern)) {
                        filteredList.add(news);
                        break;
                    }
                }
            }

        }
        return filteredList;
    }
}

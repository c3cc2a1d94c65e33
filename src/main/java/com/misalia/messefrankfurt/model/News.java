/*
 * Holds one feed item, such as a news, blog or social network post, and maps it onto the list
 * display fields. The author becomes the title, a formatted date becomes the subtitle, the title
 * becomes the description and the image becomes the icon. The subtitle is built on first request
 * from the ISO date through the shared static formatters in getTime, then cached in the transient
 * time field. Sorting uses the raw date string.
 */
package com.misalia.messefrankfurt.model;

import android.text.TextUtils;

import com.misalia.messefrankfurt.utils.GsonUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A News content.
 */
public class News extends AbstractBaseModel implements INews {
    /**
     * getContentType reports this value for every News item.
     */
    public static final String TAG = "Outlet";

    public static final String TABLE_NAME = "news";
    public static final String INDEX_NAME = "idx_news";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_JSON = "json";

    /**
     * These values are compared against type by NewsFilter, which groups each query variant with
     * its base network.
     */
    public static final String TYPE_NEWS = "news";
    public static final String TYPE_BLOG = "blog";
    public static final String TYPE_TWITTER = "twitter";
    public static final String TYPE_TWITTER_QUERY = "twitterQuery";
    public static final String TYPE_FACEBOOK = "facebook";
    public static final String TYPE_FACEBOOK_QUERY = "facebookQuery";
    public static final String TYPE_YOUTUBE = "youtube";
    public static final String TYPE_XING = "xing";
    public static final String TYPE_INSTAGRAM = "instagram";
    public static final String TYPE_PINTEREST = "pinterest";

    public static final String MEDIA_TYPE_VIDEO = "video";

    private String type;
    private String title;
    private String description;
    private String summary;
    private String link;
    private String author;
    private String mediaType;
    private List<String> categories;
    private String image;
    private String picture;
    private String date;

    private boolean userContent;
    private String id;

    /**
     * Cache for getDisplaySubTitle; it is transient, so serialisation skips it and it is rebuilt
     * after loading.
     */
    private transient String time;

    @Override
    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getSummary() {
        return summary;
    }

    @Override
    public String getLink() {
        return link;
    }

    public String getAuthor() {
        return author;
    }

    public String getMediaType() {
        return mediaType;
    }

    @Override
    public List<String> getCategories() {
        return categories == null ? Collections.<String>emptyList() : categories;
    }

    public String getImage() {
        return image;
    }

    @Override
    public String getPicture() {
        return picture;
    }

    public String getDate() {
        return date;
    }

    @Override
    public boolean isUserContent() {
        return userContent;
    }

    @Override
    public String getDisplayTitle() {
        return author;
    }

    @Override
    public String getDisplaySubTitle() {
        // time is set to "" before parsing, so an empty or unparsable date yields "" and is not
        // parsed again on later calls.
        if (time == null) {
            time = "";
            try {
                if (!TextUtils.isEmpty(date)) {
                    // When parsing throws, the stack trace is printed and the cached "" stays as
                    // the subtitle.
                    Calendar calendar = GsonUtils.getInstance().parseIsoDateTime(date);
                    time = getTime(calendar);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return time;
    }

    @Override
    public String getDisplayDescription() {
        return title;
    }

    @Override
    public String getDisplayIconUrl() {
        return image;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getSortString() {
        // The date is returned unparsed, so sort order depends only on how these strings compare.
        return date;
    }

    @Override
    public String getContentType() {
        return TAG;
    }

    /**
     * Created lazily by the first getTime call and shared by all instances; they keep the default
     * locale that was current at that moment.
     */
    private static DateFormat dateFormat;
    private static DateFormat timeFormat;
    private static SimpleDateFormat dateFormatExtended;

    private static String getTime(Calendar calendar) {
        if (dateFormat == null) {
            dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
        }
        if (timeFormat == null) {
            timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
        }
        if (dateFormatExtended == null) {
            // Yields the full weekday name followed by ", ", with no explicit locale given, so the
            // result has the shape "<weekday>, <short date>, <short time>".
            dateFormatExtended = new SimpleDateFormat("EEEE, ");
        }
        // A null calendar gives an empty string instead of failing.
        return calendar != null ?
                dateFormatExtended.format(calendar.getTime()) + dateFormat.format(calendar.getTime()) + ", " + timeFormat.format(calendar.getTime()) : "";
    }
}

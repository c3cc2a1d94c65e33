/*
 * Video model read field by field from a streaming JSON reader and exposed through the shared
 * base-model display accessors. listFromReader consumes a JSON array and hands each element to
 * fromReader, which consumes exactly one object. The display title is the title, the icon URL is
 * the thumbnail, the id is the numeric videoId as text, and the content type is the constant tag.
 */
package com.misalia.messefrankfurt.model;

import android.text.TextUtils;
import android.util.JsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Video extends  AbstractBaseModel{
    public static final String TAG = "Video";
    private String title;
    private String lang;
    private String thumbnail;
    private String description;
    private String value;
    private String url;
    private long videoId;

    public String getTitle() {
        return title;
    }

    public long getVideoId() {
        return videoId;
    }

    public String getLang() {
        return lang;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getDescription() {
        return description;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String getDisplayTitle() {
        return title;
    }

    @Override
    public String getDisplayIconUrl() {
        return thumbnail;
    }

    @Override
    public String getId() {
        // Concatenating with an empty string turns the long into decimal text, so 42 becomes "42";
        // a video read without a videoId key gives "0".
        return videoId + "";
    }

    @Override
    public String getContentType() {
        return TAG;
    }

    public String getUrl() {
        return url;
    }

    /**
     * The reader must sit at the start of an array and is left just past its end. An empty array
     * gives an empty list.
     */
    public static List<Video> listFromReader(JsonReader jsonReader) throws IOException {
        List<Video> videoList = new ArrayList<>();
        jsonReader.beginArray();
        while (jsonReader.hasNext()) {
            Video video = Video.fromReader(jsonReader);
            if (video != null) videoList.add(video);
        }
        jsonReader.endArray();

        return videoList;
    }

    /**
     * The reader must sit at an object start and is consumed through its end, so the array loop
     * can continue with the next element. Unknown keys go through skipValue, which keeps the
     * reader aligned even past nested values. String fields use nextString, which throws on a JSON
     * null instead of storing it.
     */
    public static Video fromReader(JsonReader jsonReader) throws IOException {
        Video video = new Video();
        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            String key = jsonReader.nextName();
            if (TextUtils.equals(key, "title")) {
                video.title = jsonReader.nextString();
            } else if (TextUtils.equals(key, "lang")) {
                video.lang = jsonReader.nextString();
            } else if (TextUtils.equals(key, "thumbnail")) {
                video.thumbnail = jsonReader.nextString();
            } else if (TextUtils.equals(key, "description")) {
                video.description = jsonReader.nextString();
            } else if (TextUtils.equals(key, "value")) {
                video.value = jsonReader.nextString();
            } else if (TextUtils.equals(key, "url")) {
                video.url = jsonReader.nextString();
            } else if (TextUtils.equals(key, "videoId")) {
                video.videoId = jsonReader.nextLong();
            } else {
                jsonReader.skipValue();
            }
        }// while next key
        jsonReader.endObject();
        return video;
    }

}

/*
 * Describes one audio guide entry with a title, a length, two image URLs, a stream URL and a sort
 * key, plus a playback progress kept out of serialization. The nested list type gathers the
 * entries' image URLs and resets the progress of every entry.
 */
package com.misalia.messefrankfurt.model;

import java.util.ArrayList;
import java.util.List;

public class AudioGuide extends AbstractBaseModel {

    public static String TAG = "Audioguide";

    private String title;
    private int length;
    private String image_small;
    private String image_large;
    private String stream_url;
    private int sort_key;
    /**
     * Transient, so it is not serialized with the other fields; resetProgress sets it to -1.
     */
    private transient int progress;

    public String getTitle() {
        return title;
    }

    public int getLength() {
        return length;
    }

    public String getImage_small() {
        return image_small;
    }

    public String getImage_large() {
        return image_large;
    }

    public String getStream_url() {
        return stream_url;
    }

    public int getSort_key() {
        return sort_key;
    }

    @Override
    public String getDisplayIconUrl() {
        return image_large;
    }

    @Override
    public String getDisplayTitle() {
        return title;
    }

    @Override
    public String getDisplaySubTitle() {
        // Length is split as seconds, so 125 gives "2:05" and 59 gives "0:59"; a negative length
        // shows an empty subtitle.
        if (length >= 0) {
            int minutes = length / 60;
            int secounds = length % 60;
            return String.format("%d:%02d", minutes, secounds);
        } else {
            return "";
        }

    }

    /**
     * The stream URL doubles as the id and the inherited sync key.
     */
    @Override
    public String getId() {
        return stream_url;
    }

    @Override
    public String getContentType() {
        return TAG;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getProgress() {
        return progress;
    }


    public static class AudioGuideList extends ArrayList<AudioGuide> {

        /**
         * Skips null entries and entries whose large image URL is null; the result keeps list
         * order.
         */
        public List<String> getAllImageUrls() {
            List<String> imageUrls = new ArrayList<>();
            for (AudioGuide audioGuide : this) {
                if (audioGuide != null) {
                    String iconUrl = audioGuide.getDisplayIconUrl();
                    if (iconUrl != null) imageUrls.add(iconUrl);
                }
            }
            return imageUrls;
        }

        public void resetProgress() {
            for (AudioGuide audioGuide : this) {
                audioGuide.setProgress(-1);
            }
        }
    }
}

/*
 * Groups one exhibitor's videos and downloads into a single list entry. Items are added one at a
 * time through addVideo and addDownload into two lists created empty by the constructor. The
 * subtitle counts both lists together. The title and icon come from the exhibitor only when it is
 * an Exhibitor, while getExhibitorId works for any IListContent.
 */
package com.misalia.messefrankfurt.model;

import java.util.ArrayList;

public class MyDownloadListModel extends AbstractBaseModel {

    private static final String Tag = "MY_DOWNLOAD_MODEL";
    private final IListContent exhibitor;
    private final String id;
    private final ArrayList<IListContent> videos;
    private final ArrayList<IListContent> downloads;

    /**
     * Both lists start empty and the fields are final, so getVideos and getDownloads always hand
     * out the same live lists that the add methods fill.
     */
    public MyDownloadListModel(IListContent exhibitor, String id) {
        this.exhibitor = exhibitor;
        this.id = id;
        this.videos = new ArrayList<>();
        this.downloads = new ArrayList<>();
    }

    public void addVideo(Video element) {
        if (videos != null) videos.add(element);
    }

    public void addDownload(Download element) {
        if (downloads != null) downloads.add(element);
    }

    public ArrayList<IListContent> getVideos() {
        return videos;
    }

    public ArrayList<IListContent> getDownloads() {
        return downloads;
    }

    @Override
    public String getDisplayTitle() {
        if (exhibitor instanceof Exhibitor) {
            return ((Exhibitor) exhibitor).getName();
        }
        return null;
    }

    @Override
    public String getDisplaySubTitle() {
        if (videos != null && downloads != null) {
            // Videos and downloads are counted together. For example, 2 videos and 1 download give
            // "3 Downloads", 1 video and no downloads give "1 Download", and an empty entry gives
            // "0 Download".
            if ((videos != null ? videos.size() : 0) + downloads.size() > 1) {
                return (videos.size() + downloads.size()) + " Downloads";
            } else {
                return (videos.size() + downloads.size()) + " Download";
            }
        }
        return null;
    }

    @Override
    public String getDisplayIconUrl() {
        if (exhibitor instanceof Exhibitor) {
            return exhibitor.getDisplayIconUrl();
        }
        return null;
    }

    @Override
    public String getId() {
        return this.id;
    }

    /**
     * Returns null only when no exhibitor was given; unlike the title and icon, no Exhibitor type
     * check is made here.
     */
    public String getExhibitorId() {
        if (exhibitor != null) {
            return exhibitor.getId();
        }
        return null;
    }

    @Override
    public String getContentType() {
        return Tag;
    }
}

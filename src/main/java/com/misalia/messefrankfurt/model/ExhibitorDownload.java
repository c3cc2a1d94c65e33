/*
 * Wraps a downloadable file of an exhibitor, such as a press release or job offer, so that it can
 * appear as a news entry. The display text comes from this wrapper: the document title as title,
 * the exhibitor name as subtitle, and the exhibitor logo as icon. The id, link and description
 * come from the wrapped Download.
 */
package com.misalia.messefrankfurt.model;

import android.text.TextUtils;

import com.misalia.messefrankfurt.utils.SortUtils;

import java.util.List;
import java.util.Locale;

public class ExhibitorDownload extends AbstractBaseModel implements INews {

    /**
     * Values passed in as type and returned by getType.
     */
    public static final String TYPE_PRESS_RELEASE = "press_release";
    public static final String TYPE_JOB_OFFER = "job_offer";

    private final String name;
    private final String logo;
    private final String title;
    private final String exhibitorId;
    private final String type;
    private final Download download;


    /**
     * download must not be null, because getId, getLink and getDisplayDescription call it
     * directly.
     */
    public ExhibitorDownload(String name, String logo, Download download, String title, String exhibitorId, final String type) {
        this.name = name;
        this.logo = logo;
        this.download = download;
        this.title = title;
        this.exhibitorId = exhibitorId;
        this.type = type;
    }

    @Override
    public String getDisplayTitle() {
        return title;
    }

    @Override
    public String getDisplaySubTitle() {
        return name;
    }

    @Override
    public String getDisplayIconUrl() {
        return logo;
    }

    @Override
    public String getId() {
        return download.getId();
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getLink() {
        return download.getFile();
    }

    @Override
    public String getDisplayDescription() {
        return download.getDisplayTitle();
    }

    @Override
    public String getSortString() {
        return name;
    }

    public Download getDownload() {
        return download;
    }

    public String getExhibitorId() {
        return exhibitorId;
    }

    /**
     * A section already stored in mSection wins. Otherwise it is the first alphanumeric character
     * of the exhibitor name, upper-cased with Locale.US so the letter does not depend on the
     * device locale. With no name it is null.
     */
    @Override
    public String getSection() {
        if (mSection != null) return mSection;

        if (!TextUtils.isEmpty(name)) {
            return SortUtils.getFirstAlphanumeric(name).toUpperCase(Locale.US);
        }

        return null;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public List<String> getCategories() {
        return null;
    }

    @Override
    public String getContentType() {
        return "Outlet";
    }

    @Override
    public String getPicture() {
        return null;
    }

    @Override
    public boolean isUserContent() {
        return false;
    }
}

/*
 * Holds one beacon's identity (id, uuid, major, minor) and its content: title and description,
 * hall and number, linked exhibitor, event, trend and special show ids, a link, an audio guide
 * flag, and video and download lists. The static names describe a storage table with a json
 * column, identity columns and an index.
 */
package com.misalia.messefrankfurt.model;

import java.util.Collections;
import java.util.List;

public class BeaconModel {
	public static final String TAG = "Beacon";

	public static final String TABLE_NAME = "beacon";

	public static final String INDEX_NAME = "idx_beacon";

	public static final String COLUMN_UUID = "uuid";

	public static final String COLUMN_ID = "id";

	public static final String COLUMN_JSON = "json";

	public static final String COLUMN_MAJOR = "major";

	public static final String COLUMN_MINOR = "minor";

	private String id;

	private String uuid;

	private int major;

	private int minor;

	private String description;

	private String title;

	private String hall;

    private String number;

    private String exhibitorId;

	/**
	 * Final and set to Collections.EMPTY_LIST by both constructors; that list is immutable, so
	 * adding to it throws UnsupportedOperationException.
	 */
	private final List<Video> video;

	private final List<Download> download;

	private String specialShowID;

	private String trendId;

	private String eventId;
	
	private String linkTitle;
	
	private String linkUrl;
	
	private String audioGuideEnabled;

	@SuppressWarnings("unchecked")
	public BeaconModel() {
		video = Collections.EMPTY_LIST;
		download = Collections.EMPTY_LIST;
	}

	/**
	 * Sets only the identity fields; all text and id fields stay null.
	 */
	@SuppressWarnings("unchecked")
	public BeaconModel(String id, String uuid, int major, int minor) {
		this.id = id;
		this.uuid = uuid;
		this.major = major;
		this.minor = minor;
		video = Collections.EMPTY_LIST;
		download = Collections.EMPTY_LIST;
	}

	public String getId() {
		return id;
	}

	public String getUuid() {
		return uuid;
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}

	public String getDescription() {
		return description;
	}

	public String getTitle() {
		return title;
	}

	public String getHall() {
		return hall;
	}

	public String getNumber() {
		return number;
	}

    public String getExhibitorId() {
        return exhibitorId;
    }

	public String getSpecialShowID() {
		return specialShowID;
	}

	public List<Video> getVideos() {
		return video;
	}

	public List<Download> getDownloads() {
		return download;
	}

	public String getTrendId() {
		return trendId;
	}

	public String getEventId() {
		return eventId;
	}
	
	public String getLinkTitle() { return linkTitle; }

	public String getLinkUrl() { return linkUrl; }

	/**
	 * Kept as a String, so it can be null or any text; no parsing happens here.
	 */
	public String getAudioGuideEnabled() { return audioGuideEnabled; }
}

/*
 * Describes a downloadable file with a title, a file path and an optional tag, parsed from a
 * streaming JsonReader one object or one array at a time. The id and sort key come from file and
 * title. The name to save under is derived once by createSaveName and cached, and a transient
 * progress value keeps download state on the object without serializing it.
 */
package com.misalia.messefrankfurt.model;

import android.text.TextUtils;
import android.util.JsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Download extends AbstractBaseModel {

    public static final String TAG = "Download";

    public static final String RESERVE = "reserve_download";

    private String title;
    private String file;
    private transient String saveName;

    private transient int progress;

    private String tag;

    public Download(String title, String file) {
        this.title = title;
        this.file = file;
    }

    public Download() {
    }

    public String getTitle() {
        return title;
    }

    public String getFile() {
        return file;
    }

    public String getTag() {
        return tag;
    }

    @Override
    public String getContentType() {
        return TAG;
    }

    @Override
    public String getDisplayTitle() {
        return title;
    }

    @Override
    public String getSortString() {
        return title;
    }

    @Override
    public String getId() {
        return file;
    }

    public String getSaveName() {
        // Computed on the first call from title and file, then reused.
        if (saveName == null) {
            saveName = createSaveName(title, file);
        }
        return saveName;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getProgress() {
        return progress;
    }

    /**
     * An empty or null title is replaced by file. If they still differ, the title is used, with
     * ".pdf" added when file ends in .pdf: title "Guide", file "/a/b.pdf" gives "Guide.pdf". If
     * they are equal, slashes are removed: empty title, file "/a/b.pdf" gives "ab.pdf". A null
     * file gives "".
     */
    public static String createSaveName(String title, String file) {
        if (TextUtils.isEmpty(title)) {
            title = file;
        }
        String saveName = "";
        if (file != null && title != null) {
            if (!TextUtils.equals(title, file)) {
                saveName = file.endsWith(".pdf") ? (title + ".pdf") : title;
            } else {
                saveName = file.replace("/", "");
            }
        }
        return saveName;
    }

    /**
     * The reader must be at the start of an object; only title, file and tag are kept, and other
     * names are skipped.
     */
    public static Download fromReader(JsonReader reader) throws IOException {
        Download download = new Download();

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (TextUtils.equals(name, "title")) {
                download.title = reader.nextString();
            } else if (TextUtils.equals(name, "file")) {
                download.file = reader.nextString();
            } else if (TextUtils.equals(name, "tag")) {
                download.tag = reader.nextString();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return download;
    }

    /**
     * Reads a JSON array in which every element is a download object, keeping the array order.
     */
    public static List<Download> listFromReader(JsonReader reader) throws IOException {
        List<Download> result = new ArrayList<>();

        reader.beginArray();
        while (reader.hasNext()) {
            result.add(fromReader(reader));
        }
        reader.endArray();
        return result;
    }
}

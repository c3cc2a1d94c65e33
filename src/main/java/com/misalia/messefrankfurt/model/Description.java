/*
 * Holds a text and a list of image references, read either from a Gson JsonElement through
 * GsonUtils or by streaming from an Android JsonReader.
 */
package com.misalia.messefrankfurt.model;

import android.text.TextUtils;
import android.util.JsonReader;

import com.google.gson.JsonElement;
import com.misalia.messefrankfurt.utils.GsonUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Description {

    private String text;
    private List<String> images;

    public String getText() {
        return text;
    }

    public List<String> getImages() {
        return images;
    }

    /**
     * Returns null for a null element; otherwise fields absent from the element stay null.
     */
    public static Description fromJson(JsonElement jsonElement) {
        if (jsonElement != null) {
            GsonUtils gson = GsonUtils.getInstance();
            Description description = new Description();
            description.text = gson.getString(jsonElement, "text");
            description.images = gson.getStringArray(jsonElement, "images");
            return description;
        }
        return null;
    }

    /**
     * The reader must be at the start of an object; the loop consumes it through endObject,
     * leaving the reader just after it. Names other than text and images are skipped.
     */
    public static Description fromReader(JsonReader reader) throws IOException {
        Description description = new Description();

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (TextUtils.equals(name, "text")) {
                description.text = reader.nextString();
            } else if (TextUtils.equals(name, "images")) {
                description.images = getImages(reader);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return description;
    }

    /**
     * Reads an array of strings; an empty array gives an empty list, not null.
     */
    private static List<String> getImages(JsonReader reader) throws IOException {
        List<String> images = new ArrayList<>();

        reader.beginArray();
        while (reader.hasNext()) {
            images.add(reader.nextString());
        }
        reader.endArray();

        return images;
    }

    @Override
    public String toString() {
        return text;
    }
}

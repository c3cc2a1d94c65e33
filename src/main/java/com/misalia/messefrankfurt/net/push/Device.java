package com.misalia.messefrankfurt.net.push;

import android.content.Context;

import com.misalia.messefrankfurt.utils.GsonUtils;

import java.util.List;

/**
 * The push registration of this device: its uuid and the tags it is registered with. Stored as
 * JSON in the default preferences.
 */
public class Device {
    private final String uuid;
    private List<String> tags;

    public Device(Context context, String uuid) {
        this.uuid = uuid;
    }

    public String getUuid() {
        return uuid;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public String toJson() {
        return GsonUtils.getInstance().toJson(this);
    }

    public static Device fromJSON(Context context, String json) {
        return GsonUtils.getInstance().fromJson(json, Device.class);
    }
}

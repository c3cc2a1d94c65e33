// Stand-in for the ad SDK (com.ixridor.sdk, not available here): joins MRAID properties into one "{...}" body.
package com.ixridor.sdk.network.builders;

import com.ixridor.sdk.network.mraid.properties.MraidBaseProperty;

import java.util.LinkedHashMap;

public class RequestPropertyBuilder2 {
    private final LinkedHashMap<String, MraidBaseProperty> properties;

    private RequestPropertyBuilder2(LinkedHashMap<String, MraidBaseProperty> properties) {
        this.properties = properties;
    }

    public static RequestPropertyBuilder2 init(LinkedHashMap<String, MraidBaseProperty> properties) {
        return new RequestPropertyBuilder2(properties);
    }

    /** "{" + the non-null toJson() of each property, joined by "," + "}". */
    public String build() {
        StringBuilder body = new StringBuilder("{");
        for (MraidBaseProperty property : properties.values()) {
            String json = property.toJson();
            if (json == null) continue;
            if (body.length() > 1) body.append(",");
            body.append(json);
        }
        return body.append("}").toString();
    }
}

// Stand-in for the ad SDK (com.ixridor.sdk, not available here): an object the XML parser fills.
package com.ixridor.sdk.parsers.interfaces;

import com.ixridor.sdk.parsers.enums.TagType;

public interface XmlParsable {
    void defineObject(TagType type, String key, Object data);
}

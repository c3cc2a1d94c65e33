/*
 * Binds a VAST TrackingEvents element and its Tracking children to Java objects. For each piece of
 * parsed XML, the parser calls defineObject with the tag type, key and data, and XmlBinder.bind
 * assigns it using the XmlProperty annotations. Tracking children collect into the events list,
 * and each Tracking takes its text content and its event and offset attributes. VASTTracking then
 * reads offset as either a time or a percentage, and identifyOffsetType decides which reading
 * applies.
 */
package com.ixridor.sdk.entities.vast;

import com.ixridor.sdk.parsers.annotations.XmlClass;
import com.ixridor.sdk.parsers.annotations.XmlProperty;
import com.ixridor.sdk.parsers.enums.ObjType;
import com.ixridor.sdk.parsers.enums.TagType;
import com.ixridor.sdk.parsers.interfaces.XmlParsable;
import com.ixridor.sdk.parsers.vast.XmlBinder;
import com.ixridor.sdk.utils.StringUtils;
import com.ixridor.sdk.utils.TimeSplitObject;

import java.io.Serializable;
import java.util.ArrayList;

@XmlClass(tagName = "TrackingEvents")
public class VASTTrackingEvents implements XmlParsable, Serializable {
    @XmlProperty(classType = VASTTracking.class, objType = ObjType.ARRAY, tagName = "Tracking", tagType = TagType.TAG)
    ArrayList<VASTTracking> events;

    public ArrayList<VASTTracking> getEvents() {
        // The list is created on first access, so callers get an empty list instead of null when
        // no Tracking tags were bound. The stored list is returned, so changes to it persist.
        if (events == null) {
            events = new ArrayList<VASTTracking>();
        }
        return events;
    }

    public void setEvents(ArrayList<VASTTracking> events) {
        this.events = events;
    }

    @Override
    public void defineObject(TagType type, String key, Object data) {
        XmlBinder.bind(this, key, data);
    }

    @XmlClass(tagName = "Tracking")
    public static class VASTTracking implements XmlParsable, Serializable {
        /**
         * "__self-text" maps the element's own text content rather than a child tag or an
         * attribute.
         */
        @XmlProperty(classType = String.class, tagName = "__self-text", tagType = TagType.TEXT)
        String text;

        @XmlProperty(classType = String.class, tagName = "event", tagType = TagType.ATTRIBUTE)
        String event;

        @XmlProperty(classType = String.class, tagName = "offset", tagType = TagType.ATTRIBUTE)
        String offset;

        public String getEvent() {
            return event;
        }

        public String getText() {
            return text;
        }

        public String getOffset() {
            return offset;
        }

        public long getOffsetAsTime() {
            return new TimeSplitObject(offset).calcMillis();
        }

        /**
         * Removes every "%" and parses what remains as a whole number: "25%" gives 25. An empty
         * offset, or one that does not parse such as "12.5%" or "00:00:10", gives 0.
         */
        public long getOffsetAsPercent() {
            if (StringUtils.isEmpty(offset)) {
                return 0;
            } else {
                String percent = offset.replaceAll("%", "");
                try {
                    return Long.parseLong(percent);
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
        }

        /**
         * A "%" anywhere makes the offset a percentage. Otherwise it counts as a time only if
         * TimeSplitObject yields more than zero milliseconds, so a zero time falls through to
         * UNIDENTIFIED.
         */
        public OffsetType identifyOffsetType() {
            if (StringUtils.isEmpty(getOffset())) return OffsetType.UNIDENTIFIED;

            if (getOffset().contains("%")) {
                return OffsetType.PERCENT;
            } else if (new TimeSplitObject(offset).calcMillis() > 0) {
                return OffsetType.TIME;
            }

            return OffsetType.UNIDENTIFIED;
        }

        @Override
        public void defineObject(TagType type, String key, Object data) {
            XmlBinder.bind(this, key, data);
        }

        public enum OffsetType {
            /**
             * getValue exposes -1, 0 and 1 for the three kinds.
             */
            UNIDENTIFIED(-1), TIME(0), PERCENT(1);

            int value;

            OffsetType(int value) {
                this.value = value;
            }

            public int getValue() {
                return value;
            }
        }
    }
}

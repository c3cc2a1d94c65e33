/*
 * A lazily created shared instance that wraps Gson. It covers whole-document conversion to and
 * from JSON, null-tolerant readers for single members of a parsed JsonObject, and parsing and
 * formatting of HTTP, ISO 8601 and event dates, plus static parsers from strings to numbers and
 * colors. Most methods catch their expected exceptions, print them and return a fallback such as
 * null, 0, -1, false, black or a given default. parseIsoDateTime instead passes ParseException on
 * to parseDate. Date formatters are created on first use and then reused; the ISO formatter is
 * shared by formatting and parsing.
 */
package com.misalia.messefrankfurt.utils;

import android.graphics.Color;
import android.text.TextUtils;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;

import java.io.Reader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class GsonUtils {

    /**
     * Lazily created singleton. clearInstance drops it, so the next getInstance builds a new
     * object with fresh instance formatters.
     */
    private static GsonUtils instance;

    /**
     * These event formatters are static, unlike the fields below, so they and the locale captured
     * at creation are kept across clearInstance.
     */
    private static SimpleDateFormat dateFormatEvent;
    private static DateFormat timeFormatEvent;
    private static DateFormat dateFormatEventExtended;

    /**
     * Created lazily: both GMT formatters together in parseGMTDateTime, and the ISO one by
     * whichever ISO method runs first.
     */
    private SimpleDateFormat dateFormatGMT1;
    private SimpleDateFormat dateFormatGMT2;
    private SimpleDateFormat dateFormatISO;

    public static GsonUtils getInstance() {
        if (null == instance) {
            instance = new GsonUtils();
        }

        return instance;
    }

    public static void clearInstance() {
        instance = null;
    }

    private GsonUtils() {
        // done here
    }

    // serializers
    public String toJson(Object o) {
        // A default-configured Gson is built on every call.
        String result = null;
        try {
            GsonBuilder gsonBuilder = new GsonBuilder();

            result = gsonBuilder.create().toJson(o);

        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Null or empty input returns null without touching Gson. Malformed JSON is printed and also
     * gives null, so callers cannot tell the two cases apart.
     */
    public <T> T fromJson(String json, Class<T> jsonClass) {
        T result = null;
        try
        {
            if (!TextUtils.isEmpty(json))
            {
                GsonBuilder gsonBuilder = new GsonBuilder();


                result = gsonBuilder.create().fromJson(json, jsonClass);
            }

        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }

    /**
     * Unlike the String variant, there is no empty check here, and the reader is not closed by
     * this method.
     */
    public <T> T fromJson(Reader json, Class<T> jsonClass) {
        T result = null;
        try
        {
            GsonBuilder gsonBuilder = new GsonBuilder();

            result = gsonBuilder.create().fromJson(json, jsonClass);

        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }

    public JsonArray fromJsonToArray(String json) {

        JsonArray result = fromJson(json, JsonArray.class);

        return result;
    }

    // helper methods
    public String getString(JsonElement parent, String memberName) {

        return getString(parent, memberName, null);
    }

    /**
     * A null parent, a non-object parent or an absent member all keep defaultValue. A present
     * member is converted by getAsString, so a number 5 comes back as "5".
     */
    public String getString(JsonElement parent, String memberName, String defaultValue) {

        String result = defaultValue;
        try {
            if (null != parent && parent.isJsonObject()) {
                JsonPrimitive primitive = parent.getAsJsonObject().getAsJsonPrimitive(memberName);
                result = null != primitive ? primitive.getAsString() : defaultValue;
            }
        } catch (UnsupportedOperationException e) {
            // swallow
            e.printStackTrace();
        }

        return result;
    }

    /**
     * The two fallbacks differ: -1 when parent is null or not an object, 0 when the member is
     * absent. For example, getInt(obj, "count") returns 0 on {} and -1 on a JSON array.
     */
    public int getInt(JsonElement parent, String memberName) {

        int result = -1;
        try {
            if (null != parent && parent.isJsonObject()) {
                JsonPrimitive primitive = parent.getAsJsonObject().getAsJsonPrimitive(memberName);
                result = null != primitive ? primitive.getAsInt() : 0;
            }
        } catch (UnsupportedOperationException e) {
            // swallow
            e.printStackTrace();
        }

        return result;
    }

    /**
     * False is returned both for a missing parent and for a missing member.
     */
    public boolean getBoolean(JsonElement parent, String memberName) {

        boolean result = false;
        try {
            if (null != parent && parent.isJsonObject()) {
                JsonPrimitive primitive = parent.getAsJsonObject().getAsJsonPrimitive(memberName);
                result = null != primitive ? primitive.getAsBoolean() : false;
            }
        } catch (UnsupportedOperationException e) {
            // swallow
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 0 is returned both for a missing parent and for an absent member, so neither can be told
     * apart from a stored 0.
     */
    public long getLong(JsonElement parent, String memberName) {

        long result = 0L;
        try {
            if (null != parent && parent.isJsonObject()) {
                JsonPrimitive primitive = parent.getAsJsonObject().getAsJsonPrimitive(memberName);
                result = null != primitive ? primitive.getAsLong() : 0L;
            }
        } catch (UnsupportedOperationException e) {
            // swallow
            e.printStackTrace();
        }

        return result;
    }

    public float getFloat(JsonElement parent, String memberName) {

        return getFloat(parent, memberName, 0.0f);
    }

    /**
     * Same fallback rules as getString, with defaultValue covering every missing case.
     */
    public float getFloat(JsonElement parent, String memberName, float defaultValue) {

        float result = defaultValue;
        try {
            if (null != parent && parent.isJsonObject()) {
                JsonPrimitive primitive = parent.getAsJsonObject().getAsJsonPrimitive(memberName);
                result = null != primitive ? primitive.getAsFloat() : defaultValue;
            }
        } catch (UnsupportedOperationException e) {
            // swallow
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 0.0 for every missing case, so it is indistinguishable from a stored 0.
     */
    public double getDouble(JsonElement parent, String memberName) {

        double result = 0.0;
        try {
            if (null != parent && parent.isJsonObject()) {
                JsonPrimitive primitive = parent.getAsJsonObject().getAsJsonPrimitive(memberName);
                result = null != primitive ? primitive.getAsDouble() : 0.0;
            }
        } catch (UnsupportedOperationException e) {
            // swallow
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns the raw member of any JSON type, or null when the member is absent or parent is not
     * an object. A member stored as JSON null comes back as JsonNull rather than null.
     */
    public JsonElement getElement(JsonElement parent, String memberName) {

        JsonElement result = null;

        try {
            if (null != parent && parent.isJsonObject()) {
                result = parent.getAsJsonObject().get(memberName);
            }
        } catch (UnsupportedOperationException e) {
            // swallow
            e.printStackTrace();
        }

        return result;
    }


    public JsonArray getArray(JsonElement parent, String memberName) {

        JsonArray result = null;

        try {
            if (null != parent && parent.isJsonObject()) {
                JsonArray array = parent.getAsJsonObject().getAsJsonArray(memberName);

                result = array;
            }
        } catch (UnsupportedOperationException e) {
            // swallow
            e.printStackTrace();
        }

        return result;
    }


    /**
     * Never returns null: a missing array gives an empty list. Each element is read with
     * getAsString, so [1, "a"] yields ["1", "a"]. An exception partway through keeps the items
     * collected so far.
     */
    public List<String> getStringArray(JsonElement parent, String memberName) {

        List<String> result = new ArrayList<>();

        try {
            JsonArray array = getArray(parent, memberName);
            if (null != array) {
                Iterator<JsonElement> it = array.iterator();
                while (it.hasNext()) {
                    JsonElement element = it.next();
                    String item = element.getAsString();
                    if (null != item) {
                        result.add(item);
                    }
                }
            }
        } catch (UnsupportedOperationException e) {
            // swallow
            e.printStackTrace();
        }

        return result;
    }

    /**
     * English names and GMT are fixed regardless of device settings, as the HTTP date format
     * requires.
     */
    public String formatHttpDate(Date dt) {

        // An HTTP date (If-Modified-Since): month name, in GMT.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(dt);
    }


    /**
     * Tries the month-name pattern first and the numeric-month pattern only if that fails. Returns
     * epoch milliseconds, or 0 when the string is empty or neither pattern matches, so 0 stands
     * for unknown. Each failed attempt prints its stack trace.
     */
    public long parseGMTDateTime(String dtString) {

        // Both GMT formatters are created together, so checking only the first one is enough.
        if (null == dateFormatGMT1) {
            dateFormatGMT1 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
            dateFormatGMT2 = new SimpleDateFormat("EEE, dd MM yyyy HH:mm:ss z", Locale.US);
        }

        Date tmp = null;

        if (!TextUtils.isEmpty(dtString)) {
            try {
                tmp = dateFormatGMT1.parse(dtString);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            if (null == tmp) {
                try {
                    tmp = dateFormatGMT2.parse(dtString);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }

        return (null == tmp ? 0L : tmp.getTime());
    }

    /**
     * Formats in the device's default time zone with a colon-free numeric offset such as "+0100",
     * which parseIsoDateTime can read back directly.
     */
    public String formatIsoDateTime(Date dt) {

        if (null == dateFormatISO) {
            dateFormatISO = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        }

        return dateFormatISO.format(dt);
    }


    /**
     * Normalises the string to the one shape the Z pattern parses: seconds followed by a
     * colon-free offset. A "Z" becomes "+00:00". A 29-character form with ".SSS" milliseconds and
     * a colon offset loses the four characters starting at index 19, leaving 25. A 25-character
     * form then loses the offset colon at index 22. For example, "…T10:15:30.123+01:00" becomes
     * "…T10:15:30+0100". Strings of other lengths are parsed unchanged and may throw
     * ParseException. The argument must not be null.
     */
    public Calendar parseIsoDateTime(String isoDateTime) throws ParseException {

        Date date = null;

        String cleanedIsoDate = isoDateTime.replace("Z", "+00:00");

        if (cleanedIsoDate.length() == 29) {
            cleanedIsoDate = cleanedIsoDate.substring(0, 19) + cleanedIsoDate.substring(23);
        }
        if (cleanedIsoDate.length() == 25) {
            cleanedIsoDate = cleanedIsoDate.substring(0, 22) + cleanedIsoDate.substring(23);
        }

        if (null == dateFormatISO) {
            dateFormatISO = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        }

        date = dateFormatISO.parse(cleanedIsoDate);

        Calendar result = Calendar.getInstance();
        result.setTime(date);

        return result;
    }

    /**
     * Joins the string form of each array element with separator, so ["A","B"] with ", " gives "A,
     * B". Returns null when parent is null or not an object, but an empty string when the member
     * array is absent.
     */
    public String getJoined(String separator, JsonElement parent, String memberName) {

        String result = null;

        try {
            if (null != parent && parent.isJsonObject()) {

                List<String> list = new ArrayList<>();

                JsonArray array = parent.getAsJsonObject().getAsJsonArray(memberName);
                if (null != array) {
                    Iterator<JsonElement> it = array.iterator();
                    while (it.hasNext()) {
                        JsonElement child = it.next();
                        String item = child.getAsString();
                        list.add(item);
                    }
                }

                result = TextUtils.join(separator, list);
            }

        } catch (UnsupportedOperationException e) {
            // swallow
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Accepts what Color.parseColor accepts, such as "#RRGGBB", "#AARRGGBB" or a few color names.
     * Empty or unparsable input gives opaque black.
     */
    public static int parseColor(String s) {

        int result = Color.BLACK;

        if (null != s && !TextUtils.isEmpty(s)) {
            try {
                result = Color.parseColor(s);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        return result;
    }


    /**
     * Null, empty or non-numeric input gives 0, so a real 0 and a failure look the same.
     */
    public static float parseFloat(String s) {

        float result = 0.0f;

        if (null != s && !TextUtils.isEmpty(s)) {
            try {
                result = Float.valueOf(s);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Same fallback of 0 as parseFloat.
     */
    public static double parseDouble(String s) {

        double result = 0.0;

        if (null != s && !TextUtils.isEmpty(s)) {
            try {
                result = Double.valueOf(s);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        return result;
    }


    /**
     * Integer.valueOf rejects decimals and surrounding spaces, so "12.5" or " 3" gives 0.
     */
    public static int parseInteger(String s) {

        int result = 0;

        if (null != s && !TextUtils.isEmpty(s)) {
            try {
                result = Integer.valueOf(s);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        return result;
    }


    /**
     * Uses the short time style of the device locale, formatted in UTC rather than the device time
     * zone. The formatter is cached on first use, so a later locale change is not picked up.
     */
    public String getEventTime(Date date) {

        if (null == timeFormatEvent) {
            timeFormatEvent = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
            timeFormatEvent.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        return (null != date ? timeFormatEvent.format(date) : null);
    }


    /**
     * Combines the abbreviated weekday, ", " and the locale's short date, both in UTC. Both
     * formatters are static and built only once. A null date gives null.
     */
    public String getEventDay(Date date) {

        if (null == dateFormatEventExtended) {
            dateFormatEventExtended = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
            dateFormatEventExtended.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        if (null == dateFormatEvent) {
            dateFormatEvent = new SimpleDateFormat("EEE, ");
            dateFormatEvent.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        return (null != date ? dateFormatEvent.format(date) + dateFormatEventExtended.format(date) : null);

    }


    /**
     * Null input, or a string that parseIsoDateTime cannot read, yields null instead of an
     * exception.
     */
    public Date parseDate(String dt) {

        Date result = null;
        if (null != dt) {
            try {
                Calendar calendar = parseIsoDateTime(dt);
                if (null != calendar) {
                    result = calendar.getTime();
                }

            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return result;
    }
}

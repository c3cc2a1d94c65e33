/*
 * Describes an outlet or service point in a hall. Its map area is the rectangle from (x1, y1) to
 * (x2, y2), which hitTest checks against a point. It also holds a list of opening entries, whose
 * dates OutletTime turns into a display form from a "yyyy-MM-dd" string. The fields have only
 * getters here, so they are filled from outside.
 */
package com.misalia.messefrankfurt.model;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Represents an outlet.
 */
public class Outlet {
    public static final String TAG = "Outlet";

    public static final String TABLE_NAME = "outlet";
    public static final String INDEX_NAME = "idx_outlet";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_JSON = "json";
    public static final String COLUMN_HALL = "hall";

    public static final String TYPE_SERVICE = "service";

    private String id;
    private String name;
    private String title;
    private String hall;
    private String location;
    private String text;
    private String places;
    private String type;
    private String timeinfo;
    private String foto;
    private float x1;
    private float y1;
    private float x2;
    private float y2;
    /**
     * Opening entries; getTime replaces null with an empty list and keeps it, so every later
     * caller receives that same list.
     */
    private List<OutletTime> time;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getHall() {
        return hall;
    }

    public String getLocation() {
        return location;
    }

    public String getText() {
        return text;
    }

    public String getPlaces() {
        return places;
    }

    public String getType() {
        return type;
    }

    public String getTimeinfo() {
        return timeinfo;
    }

    public String getFoto() {
        return foto;
    }

    public float getX1() {
        return x1;
    }

    public float getY1() {
        return y1;
    }

    public float getX2() {
        return x2;
    }

    public float getY2() {
        return y2;
    }

    public List<OutletTime> getTime() {
        if (time == null) {
            time = new ArrayList<>();
        }
        return time;
    }


    /**
     * All four edges count as inside, and the test assumes x1 <= x2 and y1 <= y2; if a pair is
     * reversed, no point can match. For example, with (0,0)-(10,5), the point (10,5) hits and
     * (11,2) misses.
     */
    public boolean hitTest(float x, float y) {
        return x >= x1 && x <= x2 && y >= y1 && y <= y2;
    }

    public static class OutletTime {

        private String date;
        private String open;
        private String close;
        private SimpleDateFormat mDayFormat;

        /**
         * Returns the formatted date, or the raw string when formatting produced "".
         */
        public String getDate() {
            String templeteDate = formateDateFromstring(date);
            if (!templeteDate.isEmpty())
                return templeteDate;
            return date;
        }

        public String getOpen() {
            return open;
        }

        public String getClose() {
            return close;
        }

        private String formateDateFromstring(String inputDate) {

            Date parsed = null;
            String outputDate = "";

            // Both formatters are created on every call and use the default locale, so weekday
            // abbreviations follow the device language.
            SimpleDateFormat df_input = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            SimpleDateFormat df_output = new SimpleDateFormat("EEE, \tdd.MM.yyyy", Locale.getDefault());

            try {
                // DateFormat.parse reads from the start and ignores trailing text, so a date-time
                // string in ISO form still yields its date part.
                parsed = df_input.parse(inputDate);
                outputDate = df_output.format(parsed);

            } catch (ParseException e) {
                // outputDate stays "", which getDate uses as the signal to fall back to the raw
                // value.
                Log.i(TAG, "ParseException - dateFormat");
            }

            return outputDate;

        }
    }
}

/*
 * Stores a closed polygon as a list of points and tests whether a point lies inside it. A polygon
 * can be built from another list, from a string of "x,y" pairs separated by spaces, or from a JSON
 * array of objects with x and y. The static parse helpers turn malformed numbers into 0 instead of
 * failing. getBounds gives the enclosing rectangle.
 */
package com.misalia.messefrankfurt.model;

import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.misalia.messefrankfurt.utils.GsonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A polygon element with "point in polygon" test
 */
public class Polygon extends ArrayList<PointF> {

    public Polygon() {
        super();
    }

    public Polygon(List<PointF> source) {
        super(source);
    }

    /**
     * Parses input like "0,0 4,0 4,4". Each token becomes one point, and a token lacking a comma
     * or a number adds a point at 0 for the missing coordinate instead of being skipped.
     */
    public Polygon(String source) {
        super();
        if (source != null) {
            String[] points = TextUtils.split(source, " ");
            for (String point : points) {
                PointF pt = parsePoint(point);
                add(pt);
            }
        }
    }

    /**
     * Uses even-odd ray casting: the result toggles for each edge that crosses the horizontal line
     * through the test point to its right. Because j trails i, every edge including the closing
     * one from the last point to the first is visited once. For example, for the square
     * (0,0),(4,0),(4,4),(0,4) and point (2,2), only the edge at x=4 lies to the right, giving one
     * crossing, so the point is inside.
     */
    public boolean hitTest(float testx, float testy) {
        int i, j;
        boolean result = false;
        int count = size();
        for (i = 0, j = count - 1; i < count; j = i++) {
            PointF ptA = get(i);
            PointF ptB = get(j);
            // The first condition requires the edge to straddle testy, which also guarantees ptB.y
            // != ptA.y before the division.
            if (((ptA.y > testy) != (ptB.y > testy)) &&
                    (testx < (ptB.x - ptA.x) * (testy - ptA.y) / (ptB.y - ptA.y) + ptA.x)) {
                result = !result;
            }
        }
        return result;
    }

    /**
     * Returns null for an empty polygon. top takes the minimum y and bottom the maximum y.
     */
    public RectF getBounds() {
        int count = size();
        RectF bounds = null;
        if (count > 0) {
            for (PointF pt : this) {
                if (bounds == null) {
                    bounds = new RectF(pt.x, pt.y, pt.x, pt.y);
                } else {
                    bounds.left = Math.min(bounds.left, pt.x);
                    bounds.right = Math.max(bounds.right, pt.x);
                    bounds.top = Math.min(bounds.top, pt.y);
                    bounds.bottom = Math.max(bounds.bottom, pt.y);
                }
            }
        }
        return bounds;
    }

    public static PointF parsePoint(String strPoint) {
        return parsePoint(strPoint, new PointF());
    }

    /**
     * Fills and returns the given point. With fewer than two comma-separated values the point is
     * left unchanged, and values after the second are ignored.
     */
    public static PointF parsePoint(String strPoint, PointF pt) {
        if (pt != null && strPoint != null) {
            String[] values = TextUtils.split(strPoint, ",");
            if (values.length > 1) {
                pt.set(parseFloat(values[0]), parseFloat(values[1]));
            }
        }
        return pt;
    }

    /**
     * Empty or unparsable text yields 0 after the stack trace is printed.
     */
    public static float parseFloat(String value) {
        float result = 0;
        if (!TextUtils.isEmpty(value)) {
            try {
                result = Float.valueOf(value);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * A null array gives null, while an empty array gives an empty polygon.
     */
    public static Polygon fromJson(JsonArray data) {
        Polygon result = null;
        if (data != null) {
            GsonUtils gsonUtils = GsonUtils.getInstance();
            result = new Polygon();
            for (JsonElement element : data) {
                float x = gsonUtils.getFloat(element, "x");
                float y = gsonUtils.getFloat(element, "y");
                PointF pointF = new PointF(x, y);
                result.add(pointF);
            }
        }
        return result;
    }
}

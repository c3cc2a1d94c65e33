/*
 * Booth models one booth of a hall floor plan, built from a JSON element. fromJson copies the
 * scalar fields and exhibitor lists, then builds the outline Polygon, an optional Logo, the
 * BoothText labels and the BoothNumber. Drawing code asks a booth for colors by active and
 * selected state, and for outlines and label positions mapped through a Matrix; each mapped result
 * is computed on the first call and then cached on the object. hitTest is passed on to the outline
 * polygon, and the static color fields are shared by every booth.
 */
package com.misalia.messefrankfurt.model;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.misalia.messefrankfurt.utils.GsonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Booth {

    public static final String TAG = "Booth";

    public static final String TABLE_NAME = "booth";

    public static final String INDEX_NAME = "idx_booth";

    public static final String COLUMN_ID = "id";
    public static final String COLUMN_HALL = "hall";
    public static final String COLUMN_JSON = "json";

    private String id;
    private String hall;
    private String type;
    private String number;
    private String number2;
    private String description;
    private List<String> mainExhibitor;
    private List<String> exhibitor;
    private Polygon path;
    /**
     * Outline in mapped coordinates; transient, so serialization leaves it out, and filled lazily
     * by getTransformedPath.
     */
    private transient Path transformedPath;
    private Logo logo;
    private BoothNumber boothNumber;
    private List<BoothText> text;
    private List<String> representedExhibitors;

    public static final String TYPE_SPECIAL_EVENT = "SPECIAL_EVENT";
    public static final String TYPE_VIEW_PORT = "VIEW_PORT";

    /**
     * Palette as public static, non-final ARGB ints: assigning one changes the color that every
     * booth reports from then on.
     */
    public static int FillColor = 0xffe8e8e8;
    public static int TextColor = 0xff808080;
    public static int StrokeColor = 0xff808080;
    public static int SelectedFillColor = 0xff50555f;
    public static int SelectedTextColor = 0xffffffff;
    public static int InactiveFillColor = 0xfff2f2f2;
    public static int InactiveStrokeColor = 0xff888888;

    /**
     * Returns null when the id is missing or empty, so callers can skip that entry. Absent fields
     * stay null; text stays null only when there is no text array at all.
     */
    public static Booth fromJson(JsonElement je) {
        final GsonUtils gu = GsonUtils.getInstance();

        String uid = gu.getString(je, "id");
        if (!TextUtils.isEmpty(uid)) {

            Booth booth = new Booth();
            booth.id = uid;
            booth.hall = gu.getString(je, "hall");
            booth.type = gu.getString(je, "type");
            booth.number = gu.getString(je, "number");
            booth.number2 = gu.getString(je, "number2");
            booth.description = gu.getString(je, "description");
            booth.mainExhibitor = gu.getStringArray(je, "mainExhibitor");
            booth.exhibitor = gu.getStringArray(je, "exhibitor");
            booth.representedExhibitors = gu.getStringArray(je, "representedExhibitors");
            booth.path = Polygon.fromJson(gu.getArray(je, "path"));
            // The outline comes from path; specialPath is read only when Polygon.fromJson yields
            // null for path.
            if (booth.path == null) {
                booth.path = Polygon.fromJson(gu.getArray(je, "specialPath"));
            }

            booth.logo = Logo.fromJson(gu.getElement(je, "logo"));

            JsonArray textArray = gu.getArray(je, "text");
            if (textArray != null) {
                booth.text = new ArrayList<>();
                // Entries for which BoothText.fromJson returns null are dropped, so the list can
                // be shorter than the JSON array.
                for (JsonElement jsonElement : textArray) {
                    BoothText boothText = BoothText.fromJson(jsonElement);
                    if (boothText != null) {
                        booth.text.add(boothText);
                    }
                }
            }

            booth.boothNumber = BoothNumber.fromJson(gu.getElement(je, "boothNumber"));

            return booth;
        }
        return null;
    }

    public String getId() {
        return id;
    }

    public String getHall() {
        return hall;
    }

    public String getNumber() {
        return number;
    }

    public String getNumber2() {
        return number2;
    }

    public String getDescription() {
        return description;
    }

    public String getType() {
        return type;
    }

    /**
     * Never returns null: a booth without text gets the immutable empty list, so callers must not
     * add to the result.
     */
    public List<BoothText> getText() {
        return text == null ? Collections.<BoothText>emptyList() : text;
    }

    public List<String> getMainExhibitor() {
        return mainExhibitor;
    }

    public List<String> getExhibitor() {
        return exhibitor;
    }

    public List<String> getRepresentedExhibitors() {
        return representedExhibitors;
    }

    public List<PointF> getPath() {
        return path;
    }

    /**
     * Inactive wins over selection: active=false gives InactiveFillColor even when isSelected is
     * true.
     */
    public int getFillColor(boolean active, boolean isSelected) {
        return !active ? InactiveFillColor : isSelected ? SelectedFillColor : FillColor;
    }

    public int getStrokeColor(boolean active) {
        return !active ? InactiveStrokeColor : StrokeColor;
    }

    /**
     * Text color depends on selection only, not on whether the booth is active.
     */
    public int getTextColor(boolean isSelected) {
        return isSelected ? SelectedTextColor : TextColor;
    }

    /**
     * The first non-null result is kept and returned by later calls, whatever matrix they pass. A
     * null transform yields null, which is not kept, so a later call with a matrix still builds
     * the path.
     */
    public Path getTransformedPath(Matrix transform) {
        if (transformedPath == null) {
            transformedPath = transformPath(path, transform);
        }
        return transformedPath;
    }

    /**
     * Returns null when transform is null, and an empty Path when the polygon has fewer than two
     * points.
     */
    private static Path transformPath(Polygon plgn, Matrix transform) {
        Path transformed = null;
        if (transform != null) {
            transformed = new Path();
            float[] points = toPointArray(plgn);
            // The flat array holds x,y pairs, so more than 3 entries means at least two points.
            // For three points the array has 6 entries: moveTo uses entries 0 and 1, the loop
            // calls lineTo with 2,3 and 4,5, and close joins back to the start.
            if (points.length > 3) {
                // mapPoints rewrites the array in place, so from here on the coordinates are
                // already transformed.
                transform.mapPoints(points);

                transformed.moveTo(points[0], points[1]);
                for (int i = 2; i < points.length - 1; i+=2) {
                    transformed.lineTo(points[i], points[i+1]);
                }
                transformed.close();
            }
        }
        return transformed;
    }

    private static float[] toPointArray(Polygon plgn) {
        // Two floats per point; a null polygon gives an empty array, which transformPath treats as
        // too short to draw.
        float[] ret = new float[(plgn != null ? plgn.size() : 0) * 2];
        int i = 0;
        if (plgn != null) {
            for (PointF p : plgn) {
                ret[i++] = p.x;
                ret[i++] = p.y;
            }
        }
        return ret;
    }

    public boolean hitTest(float x, float y) {
        return path != null && path.hitTest(x, y);
    }

    /**
     * A booth is active when it has a main exhibitor, an exhibitor or a non-empty description;
     * representedExhibitors, logo and text play no part.
     */
    public boolean isActive() {
        return (mainExhibitor != null && mainExhibitor.size() > 0)
                || (exhibitor != null && exhibitor.size() > 0)
                || (description != null && description.length() > 0);
    }

    public Logo getLogo() {
        return logo;
    }

    public BoothNumber getBoothNumber() {
        return boothNumber;
    }

    /**
     * Logo image URL plus the polygon it is drawn into, with the same lazy, cached transform as
     * the booth outline.
     */
    public static class Logo {

        private String url;
        private Polygon path;
        private transient Path transformedPath;

        /**
         * Returns null only for a null element; a present element gives a Logo even when url and
         * path are missing.
         */
        public static Logo fromJson(JsonElement je) {
            if (je != null) {
                GsonUtils gu = GsonUtils.getInstance();
                Logo logo = new Logo();
                logo.url = gu.getString(je, "url");
                logo.path = Polygon.fromJson(gu.getArray(je, "path"));
                return logo;
            }
            return null;
        }

        public String getUrl() {
            return url;
        }

        public Polygon getPath() {
            return path;
        }

        public Path getTransformedPath(Matrix transform) {
            if (transformedPath == null) {
                transformedPath = transformPath(path, transform);
            }
            return transformedPath;
        }
    }

    /**
     * Position, rotation, alignment and value of the booth number label; its size is fixed at 8.
     */
    public static class BoothNumber {

        private PointF numberPos;
        private float rotation;
        private String align;
        private String value;
        private final float size = 8f;
        private PointF transformedPoints;

        public BoothNumber() {
        }

        /**
         * rotation defaults to 0 when absent; numberPos stays null when there is no pos object.
         */
        public static BoothNumber fromJson(JsonElement je) {
            BoothNumber result = null;
            if (je != null) {
                result = new BoothNumber();
                GsonUtils gu = GsonUtils.getInstance();
                result.rotation = gu.getFloat(je, "rotation", 0f);
                JsonElement pos = gu.getElement(je, "pos");
                if (pos != null) {
                    float x = gu.getFloat(pos, "x");
                    float y = gu.getFloat(pos, "y");
                    result.numberPos = new PointF(x, y);
                }
                result.align = gu.getString(je, "align");
                result.value = gu.getString(je, "value");
            }
            return result;
        }

        public float getRotation() {
            return rotation;
        }

        public PointF getNumberPos() {
            return numberPos;
        }

        /**
         * Maps numberPos through transform once and caches the point; later calls return it
         * whatever matrix they pass. numberPos and transform must be non-null on the first call.
         */
        public PointF getTransformedPos(Matrix transform) {
            if (transformedPoints == null) {
                float[] points = new float[] { numberPos.x, numberPos.y };
                transform.mapPoints(points);
                transformedPoints = new PointF(points[0], points[1]);
            }
            return transformedPoints;
        }

        public String getAlign() {
            return align;
        }

        public String getValue() {
            return value;
        }

        /**
         * align is read as a two-character code: the first character is checked for 'U'
         * (isAlignTop) or 'L' (isAlignBottom), the second for 'L' (isAlignLeft) or 'R'
         * (isAlignRight). For "UR", isAlignTop and isAlignRight are true; a missing or other
         * character makes both checks for that position false.
         */
        public boolean isAlignBottom() {
            return align != null && align.length() > 0 && align.charAt(0) == 'L';
        }

        public boolean isAlignTop() {
            return align != null && align.length() > 0 && align.charAt(0) == 'U';
        }

        public boolean isAlignLeft() {
            return align != null && align.length() > 1 && align.charAt(1) == 'L';
        }

        public boolean isAlignRight() {
            return align != null && align.length() > 1 && align.charAt(1) == 'R';
        }

        public float getSize() {
            return size;
        }
    }

    /**
     * A free text label on a booth; its alignment uses the same two-character code as BoothNumber.
     */
    public static class BoothText {

        private String value;
        private String color;
        private String align;
        private float rotation = 0f;
        private float size = 10f;

        public static BoothText fromJson(JsonElement je) {
            BoothText result = null;
            if (je != null) {
                result = new BoothText();
                GsonUtils gu = GsonUtils.getInstance();
                result.value = gu.getString(je, "value");
                result.color = gu.getString(je, "color");
                result.align = gu.getString(je, "align");
                result.rotation = gu.getFloat(je, "rotation");
                // size falls back to 10 when absent, while rotation is read without an explicit
                // default.
                result.size = gu.getFloat(je, "size", 10f);
            }
            return result;
        }

        public String getValue() {
            return value;
        }

        public String getColor() {
            return color;
        }

        public String getAlign() {
            return align;
        }

        public float getRotation() {
            return rotation;
        }

        public float getSize() {
            return size;
        }

        public boolean isAlignBottom() {
            return align != null && align.length() > 0 && align.charAt(0) == 'L';
        }

        public boolean isAlignTop() {
            return align != null && align.length() > 0 && align.charAt(0) == 'U';
        }

        public boolean isAlignLeft() {
            return align != null && align.length() > 1 && align.charAt(1) == 'L';
        }

        public boolean isAlignRight() {
            return align != null && align.length() > 1 && align.charAt(1) == 'R';
        }
    }
}

/*
 * Draws an interactive fairground map: an optional background bitmap, the ground-plan areas filled
 * and outlined in colours taken from the hall data, their rotated labels, and the GPS position
 * with an accuracy circle and a heading arrow. setHallData supplies the plan and sizes the
 * underlying ZoomView from the plan frame. Areas are drawn in plan coordinates under the current
 * zoom scale, while the location marker is placed by multiplying by the scale itself, so its pixel
 * size stays fixed. A single tap selects the areas under the point and reports their active halls
 * to the listener, and startPressAnimation pulses the fill of the "hall" colour data for four
 * seconds.
 */
package com.misalia.messefrankfurt.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Shader;
import android.location.Location;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import com.misalia.messefrankfurt.model.Fairground;
import com.misalia.messefrankfurt.model.GroundPlan;
import com.misalia.messefrankfurt.model.Hall;
import com.misalia.messefrankfurt.model.HallData;
import com.misalia.messefrankfurt.utils.SortUtils;
import com.misalia.messefrankfurt.utils.TintUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MapAreaView extends ZoomView {

    /**
     * Side length in pixels of the square tile used to hatch clearway areas.
     */
    private static final int PATTERN_WIDTH = 6;
    private final Paint mPaintBitmap;
    private final Paint mPaintFill;
    private final Paint mPaintLine;
    private final Paint mPaintText;
    private final Paint mPaintPattern;
    private final Rect dst;
    private final Rect textBounds;
    private final float density;
    /**
     * Hatch shaders keyed by ARGB colour, so each colour's tile is built only once; entries are
     * never removed.
     */
    private final HashMap<Integer, BitmapShader> mBitmapShaders;
    private Bitmap bitmap;
    /**
     * Null means nothing is selected; isAreaSelected then returns false for every area.
     */
    private List<GroundPlan.Area> mSelectedAreas;
    private HallData hallData;
    private GroundPlan groundPlan;
    private Location gpsLocation;
    /**
     * When null, the position is still drawn but without the heading arrow.
     */
    private Float azimuth;
    /**
     * Built on first use; its size depends only on density, so one path serves every later frame.
     */
    private Path arrowPath;
    private int primaryColor;
    private Fairground.ColorData mHallColor;

   private OnHallsSelectedListener onHallsSelectedListener;

    /**
     * Stores the selection, then joins the active halls of every selected area into one list for
     * the listener. A null selection is reported as null rather than an empty list, and a hall
     * returned by two areas appears twice.
     */
    public void setSelectedAreas(final List<GroundPlan.Area> areas) {
        mSelectedAreas = areas;
        if (onHallsSelectedListener != null) {
            List<Hall> selectedHalls = null;
            if (mSelectedAreas != null) {
                selectedHalls = new ArrayList<>();
                for (final GroundPlan.Area area : mSelectedAreas) {
                    selectedHalls.addAll(area.getActiveHalls());
                }
            }
            onHallsSelectedListener.onHallsSelected(selectedHalls);
        }
        invalidate();
    }

    public void setGpsLocation(final Location location, final Float azimuth) {
        gpsLocation = location;
        this.azimuth = azimuth;
        invalidate();
    }

    /**
     * Nothing here calls invalidate. The size changes only when the plan has a frame, so null data
     * leaves the previous size in place.
     */
    public void setHallData(final HallData hallData, final int primaryColor) {
        this.hallData = hallData;
        this.primaryColor = primaryColor;
        groundPlan = hallData != null ? hallData.getGroundPlan() : null;
        final GroundPlan.Frame frame = (groundPlan != null) ? groundPlan.getFrame() : null;
        if (frame != null) {
            setSize(frame.getWidth(), frame.getHeight());
        }
    }

    public MapAreaView(final Context context) {
        this(context, null);
    }

    public MapAreaView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // density scales the location marker so that it keeps the same physical size on every
        // screen.
        final DisplayMetrics metrics = SortUtils.getDisplayMetrics(context);
        density = metrics.density;
        dst = new Rect();
        textBounds = new Rect();
        mPaintBitmap = new Paint();
        mPaintBitmap.setAntiAlias(true);
        mPaintBitmap.setFilterBitmap(true);
        mPaintBitmap.setDither(true);
        // The red and blue colours set below are starting values only; drawAreas and drawLocation
        // set the colour before every use.
        mPaintLine = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintLine.setAntiAlias(true);
        mPaintLine.setStyle(Paint.Style.STROKE);
        mPaintLine.setStrokeWidth(1F);
        mPaintLine.setColor(0xFFFF0000);
        mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintFill.setAntiAlias(true);
        mPaintFill.setStyle(Paint.Style.FILL);
        mPaintFill.setColor(0xFF0000FF);
        mPaintText = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintText.setAntiAlias(true);
        mPaintText.setFakeBoldText(true);
        mPaintText.setTextAlign(Paint.Align.CENTER);
        mBitmapShaders = new HashMap<>();
        mPaintPattern = new Paint(Paint.FILTER_BITMAP_FLAG);
    }

    /**
     * Builds the hatch tile and shader for a colour lazily on its first request and returns the
     * cached one afterwards.
     */
    private BitmapShader getBitmapShader(final int color) {
        BitmapShader shader = mBitmapShaders.get(color);
        if (shader == null) {
            final Bitmap pattern = makeFillPattern(color);
            shader = new BitmapShader(pattern,
                    Shader.TileMode.REPEAT,
                    Shader.TileMode.REPEAT);
            mBitmapShaders.put(color, shader);
        }
        return shader;
    }

    // Builds a small tile with diagonal lines used to hatch clearway areas.
    private Bitmap makeFillPattern(final int color) {
        // With PATTERN_WIDTH 6, spacing is 11. The first line follows x+y=5 and overshoots the 6x6
        // tile by a pixel at each end. The second follows x+y=11 and only clips the bottom-right
        // corner. Under REPEAT tiling, the tile to the right has its own x+y=5 stroke at global
        // x+y=11, so the stripes join into continuous diagonals.
        final int spacing = PATTERN_WIDTH * 2 - 1;
        final Bitmap pattern = Bitmap.createBitmap(PATTERN_WIDTH, PATTERN_WIDTH, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(pattern);
        canvas.drawColor(Color.TRANSPARENT);
        final Paint paint = new Paint();
        paint.setColor(color);
        float s = -1;
        float e = spacing;
        canvas.drawLine(s, PATTERN_WIDTH, PATTERN_WIDTH, s, paint);
        s = 0;
        canvas.drawLine(s, e, e, s, paint);
        return pattern;
    }

    /**
     * The bitmap is stretched into the rectangle from getDrawingRect. Areas are drawn under a
     * scaled canvas, and the scale is restored before drawLocation, because drawLocation already
     * multiplies its coordinates by the scale and would otherwise be scaled twice. The marker is
     * drawn last so it sits above the areas.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap != null && !bitmap.isRecycled()) {
            getDrawingRect(dst);
            canvas.drawBitmap(bitmap, null, dst, mPaintBitmap);
        }
        canvas.save();
        final float scale = getScale();
        canvas.scale(scale, scale);
        drawAreas(canvas);
        canvas.restore();
        drawLocation(canvas);
    }

    private void drawLocation(final Canvas canvas) {
        // For example, at density 2 the marker dot has a radius of 16 px, the white ring 20.8 px,
        // and the accuracy circle at least 32 px.
        final float markerSize = 8 * density;
        if (gpsLocation != null && groundPlan != null) {
            final PointF pos = groundPlan.locationToPoint(gpsLocation);
            if (pos != null) {
                final float scale = getScale();
                final float x = pos.x * scale;
                final float y = pos.y * scale;
                final float radius = gpsLocation.getAccuracy();
                // Keeps the RGB of primaryColor and forces alpha to 0x40, so 0xFF3366CC becomes a
                // translucent 0x403366CC halo.
                int color = (primaryColor & 0xFFFFFF) | 0x40000000;
                mPaintFill.setColor(color);
                canvas.drawCircle(x, y, Math.max(radius * scale, markerSize * 2), mPaintFill);
                mPaintFill.setColor(Color.WHITE);
                canvas.drawCircle(x, y, markerSize * 1.3F, mPaintFill);
                // The arrow below is painted with this same primary colour, because mPaintFill
                // still holds it.
                mPaintFill.setColor(primaryColor);
                canvas.drawCircle(x, y, markerSize, mPaintFill);
                if (arrowPath == null) {
                    arrowPath = new Path();
                    arrowPath.moveTo(-markerSize * 0.6F, 0);
                    arrowPath.lineTo(0, -markerSize);
                    arrowPath.lineTo(markerSize * 0.6F, 0);
                    arrowPath.close();
                }
                if (azimuth != null) {
                    canvas.save();
                    // The canvas is rotated by the azimuth in degrees around the marker centre,
                    // then moved to the top edge of the white ring. The arrow's base (y=0) sits on
                    // that edge, and its tip points a further markerSize outward in the heading
                    // direction.
                    canvas.rotate(azimuth, x, y);
                    canvas.translate(x, y - markerSize * 1.3F);
                    canvas.drawPath(arrowPath, mPaintFill);
                    canvas.restore();
                }
            }
        }
    }

    /**
     * hallData is non-null whenever groundPlan is, because setHallData derives groundPlan from it.
     * Fill colour, border colour and text colour each depend on whether the area is enabled and
     * whether it is selected.
     */
    private void drawAreas(final Canvas canvas) {
        if (groundPlan != null) {

            for (final GroundPlan.Area area : groundPlan.getAreas()) {
                final boolean isClearway = "clearway".equals(area.getType());
                final boolean activatedArea = hallData.isAreaEnabled(area);
                final boolean selectedArea = isAreaSelected(area);
                final Fairground.ColorData col = getFairgroundColor(area.getType());
                mPaintLine.setColor(col.getBorderColor(activatedArea));
                if (isClearway) {
                    final int adjustedColor = col.getFillColor(activatedArea, selectedArea);
                    mPaintPattern.setShader(getBitmapShader(adjustedColor));
                } else {
                    mPaintFill.setColor(col.getFillColor(activatedArea, selectedArea));
                }
                mPaintText.setColor(col.getTextColor(activatedArea, selectedArea));
                for (Path path : area.getDrawPaths()) {
                    // Each path is filled first and then outlined, so the border stays visible on
                    // top of the fill or hatch.
                    canvas.drawPath(path, (isClearway ? mPaintPattern : mPaintFill));
                    canvas.drawPath(path, mPaintLine);
                }
                for (GroundPlan.AreaText text : area.getText()) {
                    final String textLine = text.getText();
                    mPaintText.setTextSize(text.getSize());
                    mPaintText.getTextBounds(textLine, 0, textLine.length(), textBounds);
                    // The rotation comes in radians and is converted to degrees for Canvas.rotate.
                    final float angle = (float) Math.toDegrees(text.getRotate());
                    final float centerX = text.getX();
                    final float centerY = text.getY();
                    canvas.save();
                    canvas.rotate(angle, centerX, centerY);
                    // Text bounds are measured from the baseline, so exactCenterY is negative.
                    // Shifting down by its magnitude centres the glyphs vertically on centerY,
                    // just as the CENTER alignment centres them horizontally on centerX.
                    canvas.translate(0, -textBounds.exactCenterY());
                    canvas.drawText(textLine, centerX, centerY, mPaintText);
                    canvas.restore();
                }
            }
        }
    }

    private Fairground.ColorData getFairgroundColor(final String type) {
        return hallData != null ? hallData.getColor(type) : null;
    }

    private boolean isAreaSelected(final GroundPlan.Area area) {
        return mSelectedAreas != null && mSelectedAreas.contains(area);
    }

    /**
     * Only a new non-null bitmap triggers a redraw. Setting null takes effect at the next redraw
     * from elsewhere, and a recycled bitmap is skipped in onDraw.
     */
    public void setBitmap(final Bitmap mBitmap) {
        if (bitmap != mBitmap) {
            bitmap = mBitmap;
            if (bitmap != null) {
                invalidate();
            }
        }
    }

    @Override
    protected void onSingleTap(final float x, final float y) {
        if (hallData != null) {
            setSelectedAreas(hallData.getAreasAtPoint(x, y));
        }
    }

    public interface OnHallsSelectedListener {
        public void onHallsSelected(List<Hall> halls);
    }

    public void setOnHallsSelectedListener(final OnHallsSelectedListener listener) {
        onHallsSelectedListener = listener;
    }

    /**
     * Each call starts a separate animation. Its first frame comes after 50 ms, and it then posts
     * itself every 50 ms.
     */
    public void startPressAnimation() {
        new PressAnimation().start(50);
    }

    private class PressAnimation implements Runnable {

        private long startTime;
        private int color;
        private long delay;
        private float elapsedFraction;
        private double blendRatio;
        private Handler handler;
        private int color1, color2;
        private int steps;

        /**
         * Resets the hall colour data and takes its active and inactive fill colours as the two
         * blend end points. If there is no "hall" colour, no handler is created and the animation
         * never runs.
         */
        public void start(final long delay) {
            blendRatio = 1.;
            elapsedFraction = 0;
            startTime = System.currentTimeMillis();
            this.delay = delay;
            final Fairground.ColorData col = getFairgroundColor("hall");
            if (col != null) {
                col.reset();
                color1 = col.getFillColor(true, false);
                color2 = col.getFillColor(false, false);
                handler = new Handler();
                handler.postDelayed(this, delay);
            }
        }

        @Override
        public void run() {
            final Fairground.ColorData col = getFairgroundColor("hall");
            if (col != null) {
                // The animation lasts 4000 ms. blendRatio first rises along a sine from 0 to 1
                // over the first seventh, about 571 ms. It then swings along (2+cos)/3 between 1
                // and 1/3 three times, ending at 1.
                elapsedFraction = (System.currentTimeMillis() - startTime) / 4000f;
                if (elapsedFraction < 1) {
                    // For example, after 1000 ms elapsedFraction is 0.25 and blendRatio is 1.75, giving (2 +
                    // cos(0.75π)) / 3 ≈ 0.43.
                    blendRatio = elapsedFraction * 7;
                    if (blendRatio < 1) {
                        blendRatio = Math.sin(blendRatio * Math.PI / 2);
                    } else {
                        blendRatio = (2 + Math.cos((blendRatio - 1) * Math.PI)) / 3d;
                    }
                    color = TintUtils.blendColors(color1, color2, (float) blendRatio);
                    col.setFillColor(color);
                    handler.postDelayed(this, delay);
                } else {
                    // Once the time is up, the colour data is reset and nothing more is posted,
                    // which ends the animation. Every frame and the final one also invalidate the
                    // view.
                    col.reset();
                }
                invalidate();
            }
        }
    }


}

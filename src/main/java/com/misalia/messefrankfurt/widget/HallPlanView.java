/*
 * Draws a zoomable trade-fair hall plan and lets the user pick booths on it. setHallData supplies
 * the hall, booths, outlets and favourites, and onDraw paints, through the hall's transformation
 * matrix, the background bitmap, the unselected booths, the selected booth on top, the cached
 * exhibitor logos and finally the outlet icons. Logos are fetched lazily while booths are drawn
 * and stored per booth ID, with a generation counter discarding fetches that finish after the data
 * changed. Taps are mapped back through the inverse matrix to find a booth and an outlet, which
 * update the selection and notify the listener.
 */
package com.misalia.messefrankfurt.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.model.Booth;
import com.misalia.messefrankfurt.model.BoothLogo;
import com.misalia.messefrankfurt.model.Hall;
import com.misalia.messefrankfurt.model.Outlet;

import java.util.HashMap;
import java.util.List;

public class HallPlanView extends ZoomView {

    private final Paint mPaintBitmap;
    private final Paint mPaintBitmapLogo;
    private final Paint mPaintLine;
    /**
     * After drawBooth this still holds that booth's fill colour, and drawText reuses it to paint
     * the box behind each label.
     */
    private final Paint mPaintFill;
    private final Paint mPaintText;
    private Paint mPaintAnchorPoint;

    /**
     * Scratch rectangles shared by the drawing and logo-loading code; each user overwrites them
     * before reading, so they carry no lasting state.
     */
    private final RectF rect = new RectF();
    private final RectF bounds = new RectF();
    private final Rect textBounds = new Rect();
    private MesseFrankfurtApp mApp;
    private Hall hall;
    private int primaryColor;
    private List<Booth> booths;
    private List<Outlet> outlets;
    private List<String> favorites;

    /**
     * Background image, stretched into backgroundRect taken from the hall plan; drawn only when
     * both are set and the bitmap is not recycled.
     */
    private Bitmap bitmap;
    private RectF backgroundRect;

    /**
     * Logos keyed by booth ID and filled by loadBoothLogo callbacks; null until the first logo
     * arrives and reset by setHallData.
     */
    private HashMap<String,BoothLogo> boothLogos;
    private Path logoPath;
    /**
     * Incremented by setHallData; each logo request captures the value and drops its result if it
     * has changed since.
     */
    private int logoGeneration;

    // Drawables
    private Drawable drawableAccenteService;
    /**
     * Outlet icons, loaded from resources on first use by getOutletImage and reused afterwards.
     */
    private Drawable drawableAccenteSelfService;

    // Text drawn coords
    private float boothNumberRotation;
    /**
     * Written by drawBoothNumber for the booth currently being drawn and overwritten for the next
     * one.
     */
    private float boothNumberX;
    private float boothNumberY;
    private float boothNumberAnchorX;
    private float boothNumberAnchorY;

    /**
     * Holds only an active booth or null; it is drawn separately so it appears above the others.
     */
    private Booth mSelectedBooth;

    public interface OnBoothSelectedListener {
        void onBoothSelected(Booth clickedBooth, Outlet clickedOutlet);
    }
    private OnBoothSelectedListener onBoothSelectedListener;

    /**
     * The listener receives the booth and outlet as given, even an inactive or null booth that
     * does not become the selection.
     */
    public void setSelectedBooth(Booth booth, Outlet outlet) {
        // Only active booths can be selected
        mSelectedBooth = null;
        if (booth != null && booth.isActive()) {
            mSelectedBooth = booth;
        }

        if (onBoothSelectedListener != null) {
            onBoothSelectedListener.onBoothSelected(booth, outlet);
        }
        invalidate();
    }

    // Can be a booth ID or either of the booth numbers
    public void setSelectedBoothId(String boothId) {
        // Passes no outlet, so the listener gets null for it.
        setSelectedBooth(getBoothById(boothId), null);
    }

    /**
     * Replacing the data drops the background bitmap, cached logos and selection, and bumps
     * logoGeneration so logo downloads still running for the previous hall are ignored. The view
     * size comes from the plan's display size truncated to whole pixels; without a plan the
     * previous size and background frame remain.
     */
    public void setHallData(MesseFrankfurtApp app, Hall hall, List<Booth> booths,
                            List<Outlet> outlets, List<String> favorites, int primaryColor) {
        mApp = app;

        this.hall = hall;
        this.booths = booths;
        this.outlets = outlets;
        this.favorites = favorites;
        this.primaryColor = primaryColor;

        bitmap = null;
        boothLogos = null;
        logoGeneration++;
        mSelectedBooth = null;

        if (hall != null && hall.getPlan() != null) {
            backgroundRect = hall.getPlan().getBackgroundFrame();
            PointF size = hall.getPlan().getDisplaySize();
            setSize((int) size.x, (int) size.y);
        }
    }

    /**
     * Redraws at once so favourite colouring follows the new list.
     */
    public void setFavorites(List<String> favorites) {
        this.favorites = favorites;
        invalidate();
    }

    public HallPlanView(Context context) {
        this(context, null);
    }

    public HallPlanView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mPaintBitmap= new Paint();
        mPaintBitmap.setAntiAlias(true);
        mPaintBitmap.setFilterBitmap(true);
        mPaintBitmap.setDither(true);

        mPaintBitmapLogo = new Paint();
        mPaintBitmapLogo.setAntiAlias(true);
        mPaintBitmapLogo.setFilterBitmap(true);
        mPaintBitmapLogo.setDither(true);

        mPaintLine = new Paint();
        mPaintLine.setAntiAlias(true);
        mPaintLine.setStyle(Paint.Style.STROKE);
        mPaintLine.setStrokeWidth(1);
        mPaintLine.setColor(Color.RED);

        mPaintFill = new Paint();
        mPaintFill.setAntiAlias(true);
        mPaintFill.setStyle(Paint.Style.FILL);
        mPaintFill.setColor(Color.BLUE);

        mPaintText = new Paint();
        mPaintText.setAntiAlias(true);
        mPaintText.setFakeBoldText(true);
        mPaintText.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();

        final float scale = getScale();
        // Shapes already placed by the hall transformation are scaled by the zoom factor here, and
        // the clip keeps all drawing inside the frame; restore at the end undoes both.
        canvas.scale(scale, scale);
        canvas.clipRect(0, 0, getFrameWidth(), getFrameHeight());

        if (bitmap != null && !bitmap.isRecycled() && backgroundRect != null) {
            canvas.drawBitmap(bitmap, null, backgroundRect, mPaintBitmap);
        }

        // The selected booth is drawn after the others so its black outline is not covered; logos
        // and outlets follow and sit on top of every booth.
        drawBooths(canvas);

        drawSelectedBooth(canvas);

        drawLogos(canvas);

        drawOutlets(canvas);

        canvas.restore();
    }

    private void drawOutlets(Canvas canvas) {
        if (outlets != null && hall != null) {
            Matrix transformation = hall.getTransformation();

            for (Outlet outlet : outlets) {
                // Normal view
                bounds.set(
                        outlet.getX1(),
                        outlet.getY1(),
                        outlet.getX2(),
                        outlet.getY2()
                );

                // Retrieves the image to draw
                Drawable drawable = getOutletImage(outlet.getType());
                if (drawable != null) {
                    // Replace the bounds with a fixed-size square around their center
                    bounds.set(
                            bounds.centerX() - 1.1f * 2,
                            bounds.centerY() - 1.1f * 2,
                            bounds.centerX() + 1.1f * 2,
                            bounds.centerY() + 1.1f * 2
                    );
                    // The square is sized in plan units before mapping, so the icon scales with
                    // the plan: an outlet centred at (10, 20) becomes 7.8 to 12.2 by 17.8 to 22.2
                    // before the transformation.
                    transformation.mapRect(rect, bounds);

                    // Place the bounds in the image
                    drawable.setBounds((int) rect.left, (int) rect.top,
                            (int) rect.right, (int) rect.bottom);

                    // Finally draw it
                    drawable.draw(canvas);
                }
            }
        }
    }

    /**
     * Any type other than "service", null included, falls back to the self-service icon.
     */
    private Drawable getOutletImage(String type) {
        if ("service".equals(type)) {
            // Standard
            if (drawableAccenteService == null) {
                drawableAccenteService = getResources().getDrawable(R.drawable.img_accente_service);
            }
            return drawableAccenteService;
        } else  {
            // Fallback
            if (drawableAccenteSelfService == null) {
                drawableAccenteSelfService = getResources().getDrawable(R.drawable.img_accente_self_service);
            }
            return drawableAccenteSelfService;
        }
    }

    private void drawBooths(Canvas canvas) {
        if (booths != null && hall != null) {
            Matrix transformation = hall.getTransformation();
            for (Booth booth : booths) {
                // Draw standard type/no type as booths and special event booths but not spaces
                String type = booth.getType();
                // TextUtils.isEmpty treats null as empty, so booths without a type pass this
                // filter.
                if (!TextUtils.isEmpty(type) && !"SPECIAL_EVENT".equals(type)) {
                    continue;
                }
                boolean isOwnBooth = mSelectedBooth == booth;
                boolean isFavorite = isFavorite(booth);
                // A favourite counts as having data even when the booth is inactive, which changes
                // its fill and stroke colours.
                boolean hasData = isFavorite || booth.isActive();

                // The selected booth is left out here and drawn later by drawSelectedBooth.
                if (!isOwnBooth) {
                    drawBooth(canvas, booth, transformation, false, isFavorite, hasData);
                }
            }
        }
    }

    private void drawSelectedBooth(Canvas canvas) {
        if (mSelectedBooth != null && hall != null) {
            drawBooth(canvas, mSelectedBooth, hall.getTransformation(), true,
                    isFavorite(mSelectedBooth), mSelectedBooth.isActive() || isFavorite(mSelectedBooth));
        }
    }

    private void drawBooth(
            Canvas canvas,
            Booth booth,
            Matrix transformation,
            boolean isSelected,
            boolean isFavorite,
            boolean hasData
    ) {
        Path path = booth.getTransformedPath(transformation);
        // Booths without a transformed path are skipped entirely, text and logo included.
        if (path != null) {
            int textColor = booth.getTextColor(isSelected || isFavorite);
            // Unselected favourites take the primary colour; when selected, the booth's selected
            // fill is used instead and the outline turns black at width 2.
            int fillColor = isFavorite && !isSelected ? primaryColor : booth.getFillColor(hasData, isSelected);
            int lineColor = booth.getStrokeColor(hasData);

            // Color
            if (isSelected) {
                lineColor = Color.BLACK;
                mPaintLine.setStrokeWidth(2);
            } else {
                mPaintLine.setStrokeWidth(1);
            }

            // Draw
            mPaintFill.setColor(fillColor);
            canvas.drawPath(path, mPaintFill);

            mPaintLine.setColor(lineColor);
            canvas.drawPath(path, mPaintLine);

            // Draw text
            if (booth.getBoothNumber() == null
                    || TextUtils.isEmpty(booth.getBoothNumber().getValue())
                    || booth.getBoothNumber().getNumberPos() == null) {
                // No number or position defined, draw the alternative texts instead
                path.computeBounds(bounds, true);

                for (Booth.BoothText bt : booth.getText()) {
                    drawText(canvas, bounds, bt, textColor);
                }
            } else {
                // The booth number uses the non-highlighted text colour whatever the selection or
                // favourite state.
                drawBoothNumber(canvas, booth.getBoothNumber(), transformation, booth.getTextColor(false));
            }

            // Draw logo
            loadBoothLogo(booth.getId(), booth.getLogo(), transformation);
        }
    }

    /**
     * Places a label inside rect by its alignment flags, with a 2-unit margin at the edges. textX
     * is about half the text width and textY about half its height above the baseline (negative),
     * so for centre alignment y = centerY - textY puts the text's middle on the box's middle:
     * bounds from -10 to 0 give textY -5 and a baseline 5 below the centre.
     */
    private void drawText(Canvas canvas, RectF rect, Booth.BoothText boothText, int textColor) {
        String text = boothText.getValue();

        float fontSize = boothText.getSize();
        mPaintText.setTextSize(fontSize);
        mPaintText.setColor(textColor);
        mPaintText.getTextBounds(text, 0, text.length(), textBounds);
        mPaintText.setTextAlign(Paint.Align.CENTER);

        float textX = textBounds.exactCenterX();
        float textY = textBounds.exactCenterY();
        int heightOffset = textBounds.height();

        float x,y;
        if (boothText.isAlignBottom()) {
            y = rect.bottom - 2;
        } else if (boothText.isAlignTop()) {
            y = rect.top + heightOffset + 2;
        } else {
            y = rect.centerY() - textY;
        }

        if (boothText.isAlignLeft()) {
            x = rect.left + textX + 2;
        } else if (boothText.isAlignRight()) {
            x = rect.right - textX - 2;
        } else {
            x = rect.centerX();
        }

        // The box runs from the baseline up by the text height and half the width either side of
        // x, matching the centred text.
        canvas.drawRect(x - textX, y - heightOffset, x + textX, y, mPaintFill);
        canvas.drawText(text, x, y, mPaintText);
    }

    /**
     * Draws the number at its transformed position, rotated by the negated rotation about that
     * position.
     */
    private void drawBoothNumber(Canvas canvas, Booth.BoothNumber boothNumber, Matrix transformation, int textColor) {
        mPaintText.setTextSize(boothNumber.getSize());
        mPaintText.setColor(textColor);
        mPaintText.getTextBounds(boothNumber.getValue(), 0, boothNumber.getValue().length(), textBounds);

        boothNumberX = boothNumber.getTransformedPos(transformation).x;
        boothNumberY = boothNumber.getTransformedPos(transformation).y;

        boothNumberAnchorX = boothNumberX;
        boothNumberAnchorY = boothNumberY;

        boothNumberRotation = -boothNumber.getRotation();
        if (boothNumber.isAlignLeft()) {
            mPaintText.setTextAlign(Paint.Align.LEFT);
        } else if (boothNumber.isAlignRight()) {
            mPaintText.setTextAlign(Paint.Align.RIGHT);
        } else {
            mPaintText.setTextAlign(Paint.Align.CENTER);
        }

        if (boothNumber.isAlignTop()) {
            // Top alignment lowers the baseline by half the text height (integer division) plus 3,
            // e.g. height 11 gives 8, after the anchor was fixed, so the rotation pivot stays on
            // the original point.
            boothNumberY += (textBounds.height() / 2 + 3);
        }

        canvas.save();
        canvas.rotate(boothNumberRotation, boothNumberAnchorX, boothNumberAnchorY);
        canvas.drawText(boothNumber.getValue(), boothNumberX, boothNumberY, mPaintText);
        canvas.restore();
    }

    /**
     * Each logo is stretched into its stored rectangle; recycled bitmaps are skipped.
     */
    private void drawLogos(Canvas canvas) {
        if (boothLogos != null && boothLogos.size() > 0) {
            for (BoothLogo boothLogo : boothLogos.values()) {
                if (boothLogo.getBitmap() != null && !boothLogo.getBitmap().isRecycled()) {
                    canvas.drawBitmap(boothLogo.getBitmap(), null, boothLogo.getRect(), mPaintBitmapLogo);
                }
            }
        }
    }

    /**
     * Requests a logo only when the app, the logo, its resolved URL and the logo path are all
     * present and no logo is cached for this booth.
     */
    private void loadBoothLogo(final String boothId, final Booth.Logo logo, final Matrix transformation) {
        if (mApp != null && logo != null && !TextUtils.isEmpty(mApp.getLogoUrl(logo.getUrl())) &&
                logo.getPath() != null) {
            if (boothLogos == null || !boothLogos.containsKey(boothId)) {
                // Download the logo into a bitmap, then extract the draw-coordinates and store it
                final int generation = logoGeneration;
                mApp.getImageLoader().loadBitmap(getContext(),
                        mApp.getLogoUrl(logo.getUrl()), data -> {
                    // A result for hall data replaced in the meantime is discarded.
                    if (generation != logoGeneration) {
                        return;
                    }
                    if (boothLogos == null) {
                        boothLogos = new HashMap<>();
                    }

                    // The logo's bounding box, mapped with the transformation captured at request
                    // time, becomes its drawing rectangle; its values are copied into BoothLogo
                    // because rect is shared scratch space.
                    logoPath = logo.getTransformedPath(transformation);
                    logoPath.computeBounds(rect, true);

                    // New entries are added only while the cache holds fewer logos than there are
                    // booths.
                    if (boothLogos.size() < booths.size()) {
                        boothLogos.put(boothId, new BoothLogo(data,
                                rect.left, rect.top, rect.right, rect.bottom));
                        invalidate();
                    }
                });
            }
        }
    }

    /**
     * A booth is a favourite when any of its main exhibitor or exhibitor IDs is in the list; main
     * exhibitors are checked first, and an empty or null list means no favourites.
     */
    private boolean isFavorite(Booth booth) {
        if (favorites != null && favorites.size() > 0) {
            if (booth.getMainExhibitor() != null) {
                for (String exhibitorId : booth.getMainExhibitor()) {
                    if (favorites.contains(exhibitorId)) {
                        return true;
                    }
                }
            }

            if (booth.getExhibitor() != null) {
                for (String exhibitorId : booth.getExhibitor()) {
                    if (favorites.contains(exhibitorId)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Only a new non-null bitmap triggers a redraw; setting null clears the field without
     * invalidating.
     */
    public void setBitmap(Bitmap bmp) {
        if (bitmap != bmp) {
            bitmap = bmp;
            if (bmp != null) {
                invalidate();
            }
        }
    }

    @Override
    protected void onSingleTap(float x, float y) {
        // Without a hall, taps are ignored and the selection stays as it is.
        if (hall != null) {
            Matrix transformation = hall.getTransformation();

            // Map the tapped point back into plan coordinates
            float[] pts = new float[] {x, y};

            // Inverting the matrix used for drawing maps the tap back into the booths' own
            // coordinates; without a transformation the tap coordinates are used unchanged.
            if (transformation != null) {
                Matrix invertMatrix = new Matrix();
                transformation.invert(invertMatrix);
                invertMatrix.mapPoints(pts);
            }

            // Booth and outlet are looked up independently, so a tap can hit both or neither; a
            // miss passes null and clears the selection.
            Booth b = getBoothAtPoint(pts[0], pts[1]);
            Outlet o = getOutletAtPoint(pts[0], pts[1]);

            setSelectedBooth(b, o);
        }
    }

    /**
     * Returns the first booth in list order whose shape contains the point, skipping VIEW_PORT
     * entries.
     */
    private Booth getBoothAtPoint(float x, float y) {
        if (booths != null) {
            for (Booth booth : booths) {
                if (booth.hitTest(x, y) && !"VIEW_PORT".equals(booth.getType())) {
                    // Exclude view ports
                    return booth;
                }
            }
        }

        return null;
    }

    private Outlet getOutletAtPoint(float x, float y) {
        if (outlets != null) {
            for (Outlet outlet : outlets) {
                if (outlet.hitTest(x, y)) {
                    return outlet;
                }
            }
        }

        return null;
    }

    /**
     * Matches the ID, the number or the second number, first hit in list order; a null or empty ID
     * returns null.
     */
    private Booth getBoothById(String boothId) {
        if (booths != null && !TextUtils.isEmpty(boothId)) {
            for (Booth booth : booths) {
                if (boothId.equals(booth.getId()) || boothId.equals(booth.getNumber()) ||
                        boothId.equals(booth.getNumber2())) {
                    return booth;
                }
            }
        }

        return null;
    }

    public void setOnBoothSelectedListener(OnBoothSelectedListener listener) {
        onBoothSelectedListener = listener;
    }
}

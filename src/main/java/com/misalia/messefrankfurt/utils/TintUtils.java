package com.misalia.messefrankfurt.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.StateSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.misalia.messefrankfurt.R;

/**
 * Shared tinting helpers; every method treats NO_TINT_COLOR as "do not tint" and then leaves its
 * input untouched.
 */
public class TintUtils {

    /**
     * 0 is fully transparent black, so that color can never be used as a tint; all methods treat
     * it as "no tint".
     */
    public static final int NO_TINT_COLOR = 0;



    /**
     * Tints all menu item icons.
     *
     * @param menu  The menu.
     * @param iconColor     The icon color.
     */
    public static void tintAllIcons(Menu menu, int iconColor) {
        MenuItem menuItem;
        for (int index = 0; index < menu.size(); index++) {
            menuItem = menu.getItem(index);
            tintMenuItemIcon(iconColor, menuItem);
            tintShareIconIfPresent(iconColor, menuItem);
        }
    }

    /**
     * Tints the icon of the supplied menu item.
     *
     * @param iconColor     The icon color.
     * @param menuItem      The menu item.
     */
    public static void tintMenuItemIcon(int iconColor, MenuItem menuItem) {
        menuItem.setIcon(tintDrawable(iconColor, menuItem.getIcon()));
    }

    /**
     * Tints a share icon of the supplied menu item, which should have an ActionView.
     *
     * @param iconColor     The icon color.
     * @param menuItem      The menu item.
     */
    private static void tintShareIconIfPresent(int iconColor, MenuItem menuItem) {
        if (menuItem.getActionView() != null) {
            View expand_activities_button = menuItem.getActionView().findViewById(R.id.expand_activities_button);
            if (expand_activities_button != null) {
                ImageView image = expand_activities_button.findViewById(R.id.image);
                if (image != null) {
                    image.setImageDrawable(tintDrawable(iconColor, image.getDrawable()));
                }
            }
        }
    }

    /**
     * Loads a drawable resource and tints it.
     *
     * @param context       The context.
     * @param drawableId    The drawable resource id.
     * @param tintColor     The tint color.
     */
    public static Drawable tintDrawable(Context context, int drawableId, int tintColor) {
        if (context != null && drawableId != 0 && tintColor != NO_TINT_COLOR) {
            Drawable drawable = context.getResources().getDrawable(drawableId);
            return tintDrawable(tintColor, drawable);
        }
        return null;
    }

    /**
     * Tints the first non-null Drawable object.
     *
     * @param iconColor     The icon color.
     * @param drawable      The drawable objects.
     */
    public static Drawable tintDrawable(int iconColor, Drawable... drawable) {
        for (Drawable drawableArgument : drawable) {
            if (drawableArgument != null && iconColor != NO_TINT_COLOR) {
                // Tinting goes through DrawableCompat so setTint also works on platform versions
                // without native drawable tint support.
                Drawable wrapDrawable = DrawableCompat.wrap(drawableArgument);
                DrawableCompat.setTint(wrapDrawable, iconColor);
                return wrapDrawable;
            }
        }
        return null;
    }

    /**
     * Tints a Bitmap object.
     *
     * @param bitmap        The bitmap object.
     * @param color         The color.
     */
    public static Bitmap tintBitmap(Bitmap bitmap, int color) {
        // Returns a new ARGB_8888 bitmap and leaves the source unchanged; the caller owns both.
        // Returns null for a null bitmap or NO_TINT_COLOR.
        if (bitmap != null && color != NO_TINT_COLOR) {
            Paint paint = new Paint();
            // SRC_IN keeps the source alpha and replaces every color with the tint, giving a solid
            // silhouette of the shape.
            paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
            Bitmap bitmapResult = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmapResult);
            canvas.drawBitmap(bitmap, 0, 0, paint);
            return bitmapResult;
        }
        return null;
    }

    /**
     * Changes the stroke of the passed drawable in place and returns that same instance. Any
     * drawable that is not a GradientDrawable, such as a shape resource, yields null.
     */
    public static GradientDrawable tintStrokeOfShapeDrawable(Drawable drawable, int strokeColor) {
        if (drawable instanceof GradientDrawable && strokeColor != NO_TINT_COLOR) {
            GradientDrawable gradientDrawable = (GradientDrawable) drawable;
            // setStroke takes pixels, so the stroke is 3 px regardless of screen density.
            int lineWidth = 3;
            gradientDrawable.setStroke(lineWidth, strokeColor);
            return gradientDrawable;
        }
        return null;
    }

    /**
     * Tints an existing TextView.
     *
     * @param textView  The text view.
     * @param textColor The text color of the TextView.
     */
    public static void tintText(TextView textView, int textColor) {
        if (textView != null && textColor != NO_TINT_COLOR) {
            textView.setTextColor(textColor);
            // Both the absolute and the relative compound drawable sets are tinted because a
            // TextView may have either set populated.
            for (Drawable compoundDrawable : textView.getCompoundDrawables()) {
                tintDrawable(textColor, compoundDrawable);
            }
            for (Drawable compoundDrawable : textView.getCompoundDrawablesRelative()) {
                tintDrawable(textColor, compoundDrawable);
            }
        }
    }

    /**
     * Tints an existing ImageView.
     *
     * @param imageView     The imageview.
     * @param imageTint     The color.
     */
    public static void tintImage(ImageView imageView, int imageTint) {
        if (imageView != null && imageTint != NO_TINT_COLOR) {
            // ImageView.setColorFilter(int) blends with SRC_ATOP, so transparent pixels stay
            // transparent.
            imageView.setColorFilter(imageTint);
        }
    }

    /**
     * Blends two colors with a ratio.
     *
     * @param color1 Color1.
     * @param color2 Color2.
     * @param ratio  The ratio with Value (0 < ratio < 1).
     * @return The blended color.
     */
    public static int blendColors(int color1, int color2, float ratio) {
        // ratio weights color1 and 1 - ratio weights color2. Alpha is dropped, so the result is
        // always opaque. Example: red (255,0,0) with white at 0.5 gives (255,127,127), since 127.5
        // is truncated.
        final float inverseRatio = 1f - ratio;
        float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
        float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
        float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
        return Color.rgb((int)r, (int)g, (int)b);
    }

    /**
     * Tints thumb and track of a switch, using colors lightened by blending with white.
     *
     * @param switchCompat The switch.
     * @param colorPrimary The color for the unchecked state.
     * @param colorAccent  The color for the checked state.
     */
    public static void tintSwitch(
            SwitchCompat switchCompat,
            int colorPrimary,
            int colorAccent
    ) {
        if (switchCompat != null) {
            int thumbActiveTintColor = TintUtils.blendColors(colorPrimary, Color.WHITE, 0.5f);
            int thumbInactiveTintColor = TintUtils.blendColors(colorAccent, Color.WHITE, 0.5f);
            switchCompat.setThumbTintList(
                    TintUtils.createTintColorList(thumbActiveTintColor, colorAccent));
            switchCompat.setTrackTintList(
                    TintUtils.createTintColorList(colorPrimary, thumbInactiveTintColor));
        }
    }

    /**
     * Creates a ColorStateList using the selected color for checked and activated states.
     *
     * @param normalColor  The normal color.
     * @param selectedColor The selected color.
     * @return The ColorStateList.
     */
    public static ColorStateList createTintColorList(int normalColor,
                                                     int selectedColor) {
        // ColorStateList uses the first matching state set, so the wildcard must stay last or it
        // would hide checked and activated.
        final int[][] states = new int[][]{
                new int[]{android.R.attr.state_checked}, // checked
                new int[]{android.R.attr.state_activated}, // activated
                StateSet.WILD_CARD // general
        };
        final int[] colors = new int[]{
                selectedColor, // checked
                selectedColor,
                normalColor
        };
        return new ColorStateList(states, colors);
    }

    /**
     * Inverts each RGB channel and drops alpha, so the result is opaque. Example: (255,128,0)
     * becomes (0,127,255).
     */
    public static int opposingColor(int color) {
        float red = 255 - Color.red(color);
        float green = 255 - Color.green(color);
        float blue = 255 - Color.blue(color);
        return Color.rgb((int)red, (int)green, (int)blue);
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = null;

        if (drawable != null) {
            // A BitmapDrawable returns its own bitmap rather than a copy, so recycling the result
            // also affects the drawable.
            if (drawable instanceof BitmapDrawable) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                if (bitmapDrawable.getBitmap() != null) {
                    return bitmapDrawable.getBitmap();
                }
            }

            // Drawables without an intrinsic size, such as plain color drawables, report -1; a 1x1
            // bitmap then holds their color.
            if(drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
                bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); // Single color bitmap will be created of 1x1 pixel
            } else {
                bitmap = Bitmap.createBitmap(
                        drawable.getIntrinsicWidth(),
                        drawable.getIntrinsicHeight(),
                        Bitmap.Config.ARGB_8888
                );
            }

            Canvas canvas = new Canvas(bitmap);
            // The drawable's bounds are changed here as a side effect of drawing it.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }
        return bitmap;
    }

    /**
     * Shows the bitmap clipped to a circle in the image view.
     *
     * @param imageview The image view.
     * @param bitmap    The bitmap.
     */
    public static void setImageBitmapCircle(ImageView imageview, Bitmap bitmap) {
        if (imageview != null && bitmap != null) {
            // Pixels outside the circle stay transparent in the ARGB_8888 output. The source
            // bitmap is not modified.
            Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                    bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            final BitmapShader shader = new BitmapShader(
                    bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            Paint paint = new Paint();
            paint.setShader(shader);
            Canvas canvas = new Canvas(output);
            // The radius comes from the width only. Integer halves mean a 101 px bitmap gets
            // center 50 and radius 50. On a bitmap shorter than it is wide, the circle is cut off
            // at the top and bottom.
            canvas.drawCircle(
                    bitmap.getWidth() / 2,
                    bitmap.getHeight() / 2,
                    bitmap.getWidth() / 2,
                    paint
            );
            imageview.setImageBitmap(output);
        }
    }

    public static int setColorAlpha(int color, float opacity) {
        // opacity is expected in 0..1 and is truncated: 0.5 gives alpha 127. The RGB bits of color
        // are kept and its alpha is replaced.
        int alpha = (int)(opacity * 255);
        return (alpha << 24) | (color & 0x00ffffff);
    }

}

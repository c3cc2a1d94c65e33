/*
 * Shows a short banner inside the activity's parentLayout, using the deleteNotification view found
 * there. The private constructor looks up and styles the banner. show slides it in from above
 * after a short delay and schedules its hide. If the activity, the parent or the banner view is
 * missing, mInfoLayout stays null, and show and hide do nothing. Instances are built only through
 * the make factories.
 */
package com.misalia.messefrankfurt.widget;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.ui.activity.MainActivity;

public class StatusBarNotification {
    private LinearLayout mInfoLayout;

    private StatusBarNotification(final Activity activity, final String msg, final int backgroudColor) {
        if (activity != null) {
            final FrameLayout parent = (FrameLayout) activity.findViewById(R.id.parentLayout);

            if (parent != null) {
                mInfoLayout = (LinearLayout) parent.findViewById(R.id.deleteNotification);
                if (mInfoLayout != null) {
                    // Pads the banner's top by the system window inset, so its text sits below the
                    // status bar. requestApplyInsets forces a dispatch so the padding is applied
                    // right away.
                    parent.setOnApplyWindowInsetsListener((view, windowInsets) -> {
                        mInfoLayout.setPadding(0, windowInsets.getSystemWindowInsetTop(), 0, 0);
                        return windowInsets;
                    });

                    parent.requestApplyInsets();

                    mInfoLayout.setBackgroundColor(backgroudColor);
                    final TextView infoText = (TextView) mInfoLayout.findViewById(R.id.infoText);
                    infoText.setText(msg);
                }
            }
        }
    }

    public static StatusBarNotification make(final Activity activity, final String msg) {
        int defaultColor = Color.BLACK;
        if (activity != null) {
            // The resource color is used whenever an activity exists. Black applies only with a
            // null activity, when the constructor builds no banner anyway.
            defaultColor = activity.getResources().getColor(R.color.snackbar_background);
        }
        return new StatusBarNotification(activity, msg, defaultColor);
    }

    public static StatusBarNotification make(final MainActivity activity, final String msg, final int backgroudColor) {
        return new StatusBarNotification(activity, msg, backgroudColor);
    }

    public void show() {
        // While the banner is already visible, another show does nothing, so animations and hide
        // callbacks do not stack.
        if (mInfoLayout != null && mInfoLayout.getVisibility() != View.VISIBLE) {
            mInfoLayout.setVisibility(View.VISIBLE);
            // Starts one banner-height above its resting place and slides down to it. fillAfter
            // keeps the final position.
            Animation animation = new TranslateAnimation(0.0f, 0.0f, -mInfoLayout.getHeight(), 0.0f);
            animation.setStartOffset(300);
            animation.setDuration(300);
            animation.setFillAfter(true);
            mInfoLayout.startAnimation(animation);
            // The 3000 ms count starts at the show call and includes the 300 ms start delay and
            // the 300 ms slide. The banner therefore rests for about 2.4 s before hide runs.
            mInfoLayout.postDelayed(this::hide, 3000);
        }
    }

    private void hide() {
        if (mInfoLayout != null) {
            // Slides up by its own height, the reverse of the show animation.
            Animation animation = new TranslateAnimation(0.0f, 0.0f, 0.0f, -mInfoLayout.getHeight());
            animation.setDuration(300);
            animation.setFillAfter(true);
            mInfoLayout.startAnimation(animation);
            mInfoLayout.setVisibility(View.GONE);
        }

    }
}

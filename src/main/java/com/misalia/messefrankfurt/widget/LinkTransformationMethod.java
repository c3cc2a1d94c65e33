/*
 * Rewrites the link spans of a TextView's own spannable text in place, so that tapping a link goes
 * through the hosting activity. getTransformation swaps each URLSpan for a CustomTabsURLSpan over
 * the same range and with the same URL. That span's onClick passes the URL to
 * MainActivity.openLink when the activity given to the constructor is a MainActivity, and
 * otherwise falls back to the normal URLSpan click.
 */
package com.misalia.messefrankfurt.widget;

import android.app.Activity;
import android.graphics.Rect;
import android.text.Spannable;
import android.text.method.TransformationMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.misalia.messefrankfurt.ui.activity.MainActivity;

public class LinkTransformationMethod implements TransformationMethod {

    private final Activity mActivitiy;

    public LinkTransformationMethod(final Activity activity) {
        mActivitiy = activity;
    }

    @Override
    public CharSequence getTransformation(CharSequence source, final View view) {
        if (view instanceof TextView) {
            final TextView textView = (TextView) view;
            if (textView.getText() != null && textView.getText() instanceof Spannable) {

                final Spannable text = (Spannable) textView.getText();

                // Spans are read from and changed on the view's current text, not on source. When
                // that text is not Spannable, source is returned unchanged.
                final URLSpan[] spans = text.getSpans(0, textView.length(), URLSpan.class);

                for (int i = spans.length - 1; i >= 0; i--) {
                    final URLSpan span = spans[i];
                    final int start = text.getSpanStart(span);
                    final int end = text.getSpanEnd(span);
                    final String url = span.getURL();
                    text.removeSpan(span);
                    final CustomTabsURLSpan newSpan = new CustomTabsURLSpan(url);
                    // The replacement keeps the old start and end, but it always uses
                    // exclusive-exclusive flags, whatever flags the old span had.
                    text.setSpan(newSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                source = text;
            }
        }
        return source;
    }

    /**
     * Nothing happens on focus change; the spans are only replaced in getTransformation.
     */
    @Override
    public void onFocusChanged(final View view, final CharSequence sourceText,
                               final boolean focused, final int direction,
                               final Rect previouslyFocusedRect) {
    }

    /**
     * This is an inner (non-static) class so that onClick can read the enclosing mActivitiy.
     */
    private class CustomTabsURLSpan extends URLSpan {
        public CustomTabsURLSpan(final String url) {
            super(url);
        }

        @Override
        public void onClick(final View widget) {
            final String url = getURL();
            if (mActivitiy instanceof MainActivity) {
                final MainActivity activity = (MainActivity) mActivitiy;
                activity.openLink(url, null);
            } else {
                super.onClick(widget);
            }
        }
    }

}

/*
 * Binds an IEvent to a list row: start and end time, subtitle, and an optional top line built from
 * the day and/or the program, depending on flags fixed at construction. Views from the layout may
 * be absent, so most are null-checked before use. The top line is hidden when it is empty.
 */
package com.misalia.messefrankfurt.model;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.misalia.messefrankfurt.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class EventViewHolder extends ListItemViewHolder {
    public static final int VIEW_TYPE_EVENT = 23;

    private final TextView mStartTimeView;
    private final TextView mEndTimeView;
    private final TextView mToptitleView;
    private final TextView mSubtitleView;
    /**
     * Fixed for this holder; they decide what getTopTitle puts above the title.
     */
    private final boolean mShowDay;
    private final boolean mShowProgram;
    /**
     * Created on the first getDay call and reused for every later bind.
     */
    private DateFormat dayFormatExtended;
    private SimpleDateFormat mDayFormat;

    public EventViewHolder(final View view, final int viewType, final boolean showDay, final boolean showProgram) {
        super(view, viewType);
        mStartTimeView = (TextView) view.findViewById(R.id.startTime);
        mEndTimeView = (TextView) view.findViewById(R.id.endTime);
        mSubtitleView = (TextView) view.findViewById(R.id.subtitle);
        mToptitleView = (TextView) view.findViewById(R.id.toptitle);

        mShowDay = showDay;
        mShowProgram = showProgram;
    }

    @Override
    public void bindToItem(IListContent item, int sectionPosition, IListContent.OnClickListener listener, boolean showDayOfWeek) {
        // Ignores the caller's showDayOfWeek and always passes false; the day appears only through
        // the top line when mShowDay is set.
        super.bindToItem(item, sectionPosition, listener, false);
        if (item instanceof IEvent) {
            IEvent event = (IEvent) item;
            if (mStartTimeView != null) mStartTimeView.setText(event.getStartTime());
            if (mEndTimeView != null) mEndTimeView.setText(event.getEndTime());
            mSubtitleView.setText(event.getDisplaySubTitle());
            String top = getTopTitle(event);
            if (mToptitleView != null) {
                mToptitleView.setText(top);
                mToptitleView.setVisibility(TextUtils.isEmpty(top) ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * Both flags give "day | program", one flag gives that part alone, and neither gives null,
     * which hides the top view.
     */
    private String getTopTitle(IEvent event) {
        if (mShowDay) {
            if (mShowProgram) {
                return String.format("%s | %s", getDay(event), event.getProgram());
            }
            return getDay(event);
        } else if (mShowProgram) {
            return event.getProgram();
        }
        return null;
    }

    /**
     * A weekday from the default-locale pattern "EEE, " is followed by the short default-locale
     * date, both taken from the event's parsed start date.
     */
    private String getDay(IEvent event) {
        if (mDayFormat == null) mDayFormat = new SimpleDateFormat("EEE, ");
        if (dayFormatExtended == null)
            dayFormatExtended = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
        return mDayFormat.format(event.getParsedStartDate()) + dayFormatExtended.format(event.getParsedStartDate());
    }
}

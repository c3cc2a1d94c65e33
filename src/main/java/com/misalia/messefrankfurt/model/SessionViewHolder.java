/*
 * Binds a Session to a list row: start and end times, an optional location subtitle, a top line
 * with the category (prefixed by the formatted start day when showDay is set) and a highlight
 * marker. Both display flags are fixed at construction. The day formatters are created on first
 * use and reused for every later bind of this holder.
 */
package com.misalia.messefrankfurt.model;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.misalia.messefrankfurt.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class SessionViewHolder extends ListItemViewHolder {

	public static final int VIEW_TYPE_SESSION = 30;

	private final TextView mStartTimeView;
	private final TextView mEndTimeView;
	private final TextView mSubtitleView;
	private final TextView mToptitleView;
	private final View mHighlightView;

	private final boolean mShowDay;
	private final boolean mShowLocation;

	private SimpleDateFormat mDayFormat;
	private DateFormat dayFormatExtended;

    public SessionViewHolder(View itemView, int cardBgColor, boolean showDay, boolean showLocation) {
        super(itemView, cardBgColor);
        mStartTimeView = (TextView) itemView.findViewById(R.id.startTime);
        mEndTimeView = (TextView) itemView.findViewById(R.id.endTime);
        mSubtitleView = (TextView) itemView.findViewById(R.id.subtitle);
        mToptitleView = (TextView) itemView.findViewById(R.id.toptitle);
        mHighlightView = itemView.findViewById(R.id.highlightView);
        // The highlight strip takes the card background colour passed in.
        mHighlightView.setBackgroundColor(cardBgColor);
        mShowDay = showDay;
        mShowLocation = showLocation;
    }

	@Override
	public void bindToItem(IListContent item, int position, IListContent.OnClickListener listener, boolean showIcon) {
		// The superclass is always told not to show an icon, whatever showIcon the caller passed.
		super.bindToItem(item, position, listener, false);

		if (item instanceof Session) {
			Session session = (Session) item;
			if (mStartTimeView != null) {
				mStartTimeView.setText(session.getStartTime());
			}
            if (mEndTimeView != null) {
                mEndTimeView.setText(session.getEndTime());
            }
			// When locations are hidden the subtitle is set to null, which clears any text left
			// from a recycled row.
			mSubtitleView.setText(mShowLocation ? session.getDisplaySubTitle() : null);

			String topTitle = getTopTitle(session);
			if (mToptitleView != null) {
                mToptitleView.setText(topTitle);
                // An empty top title collapses the view with GONE so it takes no space.
                mToptitleView.setVisibility(TextUtils.isEmpty(topTitle) ? View.GONE : View.VISIBLE);
            }

            if (mHighlightView != null) {
                // A null highlight flag counts as false; INVISIBLE keeps the marker's space so
                // rows stay aligned.
                boolean highlight = session.getHighlight()!=null ? session.getHighlight() : false;
                mHighlightView.setVisibility(highlight ? View.VISIBLE : View.INVISIBLE);
            }
		}
	}

	private String getTopTitle(Session session) {
		if (mShowDay) {
			return String.format("%s | %s", getDay(session), session.getCategory());
		}
		return session.getCategory();
	}

	/**
	 * Produces the same text as SessionFilter.formatDay with the default locale: a weekday
	 * abbreviation, a comma and space, then the short date. Non-Session items give an empty
	 * string.
	 */
	private String getDay(IListContent item) {
		String day = "";
		if (item instanceof Session) {
			if (mDayFormat == null) {
				mDayFormat = new SimpleDateFormat("EEE, ");
			}
			if (dayFormatExtended == null) {
				dayFormatExtended = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
			}

			day = mDayFormat.format(((Session) item).getParsedStartDate())
					+ dayFormatExtended.format(((Session) item).getParsedStartDate());
		}
		return day;
	}
	
}

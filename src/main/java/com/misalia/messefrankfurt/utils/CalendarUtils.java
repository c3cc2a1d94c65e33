package com.misalia.messefrankfurt.utils;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.text.TextUtils;

import com.misalia.messefrankfurt.model.Appointment;
import com.misalia.messefrankfurt.model.IListContent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Queries the device calendar and formats event time ranges.
 */
public class CalendarUtils {
	public static final String FILTER_REFERENCE = "filter-reference";

	/**
	 * Return {@link Appointment}s from calendar whose title contains the content's display title
	 * (if any) or whose description contains the content's id. If a valid time range is given,
	 * only events inside it are returned.
	 * 
	 * @param cr
	 * @param content
	 * @param startTime
	 * @param endTime
	 * @return the appointments, or null if the content has no id or the query failed.
	 */
	public static ArrayList<Appointment> searchAppointments(ContentResolver cr, IListContent content,
			long startTime, long endTime) {
		// Returns null without querying when the id is empty, even if a display title exists.
		if (TextUtils.isEmpty(content.getId())) {
			return null;
		}

		ArrayList<Appointment> appointments = null;
		Cursor cursor = null;

		String[] projection = new String[] {
				CalendarContract.Events._ID, CalendarContract.Events.TITLE,
				CalendarContract.Events.DESCRIPTION, CalendarContract.Events.EVENT_LOCATION,
				CalendarContract.Events.DTSTART, CalendarContract.Events.DTEND,
				CalendarContract.Events.EVENT_TIMEZONE
		};

		String where = null;
		String[] selectionArgs = null;

		// With a display title, an event matches if its title contains that title or its
		// description contains the id. Without one, only the description is searched. Both values
		// are bound as arguments, and any % or _ inside them still acts as a LIKE wildcard.
		String filterText = content.getDisplayTitle();

		if (TextUtils.isEmpty(filterText)) {
			selectionArgs = new String[] {
					content.getId()
			};

			where = "((" + CalendarContract.Events.DESCRIPTION
					+ " LIKE '%' || ? || '%'))";

		} else {
			selectionArgs = new String[] {
					filterText, content.getId()
			};

			where = "((" + CalendarContract.Events.TITLE
					+ " LIKE '%' || ? || '%') OR ("
					+ CalendarContract.Events.DESCRIPTION
					+ " LIKE '%' || ? || '%'))";
		}

		cursor = cr.query(CalendarContract.Events.CONTENT_URI, projection, where, selectionArgs, null);

		if (cursor != null) {
			// An empty list means no match. null means the provider returned no cursor.
			appointments = new ArrayList<Appointment>();

			while (cursor.moveToNext()) {
				// The time filter applies only when startTime >= 0 and endTime > startTime, and
				// then the event must lie wholly inside the range. Indices follow the projection
				// order. Index 2, the description, is fetched but not passed on.
				if (startTime >= 0 && endTime > startTime) {
					if (cursor.getLong(4) >= startTime && cursor.getLong(5) <= endTime) {
						appointments.add(new Appointment(
								cursor.getLong(0), cursor.getString(1), cursor.getString(3),
								cursor.getLong(4), cursor.getLong(5),
								cursor.getString(6)));
					}
				} else {
					appointments.add(new Appointment(
							cursor.getLong(0), cursor.getString(1), cursor.getString(3),
							cursor.getLong(4), cursor.getLong(5),
							cursor.getString(6)));
				}
			}
			cursor.close();
		}

		return appointments;
	}

	/**
	 * Shared by all calls and overwritten by each one, so getCompleteTime expects calls not to
	 * overlap across threads.
	 */
	private static SimpleDateFormat mDateFormat, mHourFormat;
	private static Calendar mStart, mEnd;

	/**
	 * Formats a time range; the end date is only repeated if it falls on another day.
	 * 
	 * @param startMillis
	 * @param endMillis
	 * @param timeZoneID
	 * @return the formatted time range.
	 */
	public static String getCompleteTime(long startMillis, long endMillis, String timeZoneID) {
		if (mDateFormat == null) {
			mDateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
		}

		if (mHourFormat == null) {
			mHourFormat = new SimpleDateFormat("HH.mm", Locale.US);
		}

		if (mStart == null) {
			mStart = Calendar.getInstance();
		}

		if (mEnd == null) {
			mEnd = Calendar.getInstance();
		}

		mStart.setTimeInMillis(startMillis);
		// Setting the zone after the millis keeps the same instant. The fields used for the
		// same-day check and the formatters all use that zone.
		mStart.setTimeZone(TimeZone.getTimeZone(timeZoneID));
		mEnd.setTimeInMillis(endMillis);
		mEnd.setTimeZone(TimeZone.getTimeZone(timeZoneID));
		mDateFormat.setTimeZone(TimeZone.getTimeZone(timeZoneID));
		mHourFormat.setTimeZone(TimeZone.getTimeZone(timeZoneID));

		// On the same day the result is "dd.MM.yyyy, HH.mm - HH.mm". Otherwise the end date is
		// repeated before the end hour.
		if (mStart.get(Calendar.YEAR) == mEnd.get(Calendar.YEAR)
				&& mStart.get(Calendar.DAY_OF_YEAR) == mEnd.get(Calendar.DAY_OF_YEAR)) {
			return String.format("%s, %s - %s",
					mDateFormat.format(mStart.getTime()),
					mHourFormat.format(mStart.getTime()),
					mHourFormat.format(mEnd.getTime()));

		} else {
			return String.format("%s, %s - %s, %s",
					mDateFormat.format(mStart.getTime()),
					mHourFormat.format(mStart.getTime()),
					mDateFormat.format(mEnd.getTime()),
					mHourFormat.format(mEnd.getTime()));
		}
	}
}

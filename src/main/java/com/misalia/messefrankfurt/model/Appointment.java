package com.misalia.messefrankfurt.model;

/**
 * A calendar event found for a watch-list entry (CalendarUtils); stored by Gson with the entry.
 * Times are milliseconds since the epoch.
 */
public class Appointment {
    private final long eventId;
    private final String title;
    private final String location;
    private final long startTime;
    private final long endTime;
    private final String timeZone;

    public Appointment(long eventId, String title, String location, long startTime, long endTime, String timeZone) {
        this.eventId = eventId;
        this.title = title;
        this.location = location;
        this.startTime = startTime;
        this.endTime = endTime;
        this.timeZone = timeZone;
    }

    public long getEventId() {
        return eventId;
    }

    public String getLocation() {
        return location;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public String getTimeZone() {
        return timeZone;
    }
}

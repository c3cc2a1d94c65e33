// Stand-in for the ad SDK (com.ixridor.sdk, not available here): a VAST time offset "HH:MM:SS" or "HH:MM:SS.mmm".
package com.ixridor.sdk.utils;

public class TimeSplitObject {
    private final String time;

    public TimeSplitObject(String time) {
        this.time = time;
    }

    /** The offset in milliseconds; 0 for null or text not of that shape. */
    public long calcMillis() {
        if (time == null || !time.matches("\\d+:\\d{1,2}:\\d{1,2}(\\.\\d{1,3})?")) return 0;
        String[] parts = time.split("[:.]");
        long millis = (Long.parseLong(parts[0]) * 3600 + Long.parseLong(parts[1]) * 60 + Long.parseLong(parts[2])) * 1000;
        if (parts.length > 3) {
            millis += Long.parseLong((parts[3] + "00").substring(0, 3));
        }
        return millis;
    }
}

/*
 * Formats an android.text.format.Time as the device's localized time followed by its date, for
 * example a time string, a space, then a date string. The two formatters and the Date are created
 * lazily on first use and then shared across all calls. They are only touched while holding the
 * lock.
 */
package com.pelretix.vectordraw.util;

import android.text.format.Time;

import com.pelretix.vectordraw.App;

import java.util.Date;

public class DateFormatUtils {

    private static java.text.DateFormat dateFormat;
    private static java.text.DateFormat timeFormat;
    private static Date date;
    /**
     * Guards the lazily created formatters and the single reused Date, because
     * java.text.DateFormat instances are not thread-safe.
     */
    private static Object lock = new Object();

    public static String formatTime(Time time) {
        synchronized (lock) {
            if (dateFormat == null) {
                dateFormat = android.text.format.DateFormat.getDateFormat(App
                        .getContext());
            }
            if (timeFormat == null) {
                timeFormat = android.text.format.DateFormat.getTimeFormat(App
                        .getContext());
            }
            if (date == null) {
                date = new Date();
            }
            // The shared Date is overwritten here, so the format calls below must stay inside the
            // same synchronized block.
            date.setTime(time.toMillis(false));
            return timeFormat.format(date) + " " + dateFormat.format(date);
        }
    }

}

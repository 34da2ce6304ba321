/*
 * Formats the current moment in the device's time zone, as a 24-hour HH:mm:ss time or a dd-MM-yyyy
 * date, with Locale.US fixing the digits.
 */
package com.solvira.Utilities;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimestampUtils {

    public static String getTime() {
        return new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
    }

    public static String getDate() {
        return new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(new Date());
    }
}

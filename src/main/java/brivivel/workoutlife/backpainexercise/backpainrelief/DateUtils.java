package brivivel.workoutlife.backpainexercise.backpainrelief;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DateUtils {
    // Fixed width and most significant field first, so these strings sort as the dates do.
    private static final String FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    public static String getCurrentDateString() {
        // A new formatter on each call, since SimpleDateFormat is not thread-safe; Locale.US keeps
        // the digits ASCII on any device.
        return new SimpleDateFormat(FORMAT, Locale.US).format(new Date());
    }

    /** Returns null for a string that is not in FORMAT. */
    public static Date parseDate(String date) {
        try {
            return new SimpleDateFormat(FORMAT, Locale.US).parse(date);
        } catch (ParseException e) {
            return null;
        }
    }
}

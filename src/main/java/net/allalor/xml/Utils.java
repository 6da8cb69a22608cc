package net.allalor.xml;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Converts the dates that event pages give into the date text the app shows, and back.
 */
public class Utils {

    /**
     * "2027-01-15" or "2027-01-15T20:00:00" becomes the local date text, such as "Jan 15, 2027";
     * a text that is not such a date is kept as it is.
     */
    public static String DataAngles2Local(String sData) {
        try {
            Date data = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(sData);
            return DateFormat.getDateInstance(DateFormat.MEDIUM).format(data);
        } catch (ParseException e) {
            return sData;
        }
    }

    /**
     * The start of the day that DataAngles2Local's text names, or null when it names none.
     */
    public static Date DataLocal2Date(String sData) {
        try {
            return DateFormat.getDateInstance(DateFormat.MEDIUM).parse(sData);
        } catch (ParseException e) {
            return null;
        }
    }
}

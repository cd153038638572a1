/*
 * Turns a call length in seconds into display text: plain seconds, rounded minutes, or an
 * hours-and-minutes form, optionally followed by a localized unit string. getTextRepresentation
 * picks the form from its three flags and calls getCombinedValue only for the hours form.
 */
package nitro.phonestats.core.helper.formatter;

import android.content.Context;

import nitro.phonestats.R;
import nitro.phonestats.core.helper.NitroUtils;

public class CallLengthValue {

    private long seconds;
    private Context ctx;

    public CallLengthValue(long seconds, Context ctx) {
        this.seconds = seconds;
        this.ctx = ctx;
    }

    long getSeconds() {
        return seconds;
    }

    /**
     * get the minutes, rounded to the nearest full minute.
     */
    long minuteValue() {
        // Math.round rounds half up: 89 s gives 1.48, so 1 minute; 90 s gives 1.5, so 2 minutes.
        return Math.round(seconds / 60d);
    }

    public String getTextRepresentation(boolean withUnits, boolean useHours, boolean secondsPrecision) {
        String val = null;

        // The hours form needs units on and seconds precision off, so getCombinedValue is always
        // called here with secondsPrecision false.
        if (useHours && withUnits && !secondsPrecision) {
            // use hours format with h/min as units
            val = getCombinedValue(seconds, secondsPrecision);
        } else {
            // minute or seconds format
            if (secondsPrecision)
                val = seconds + "";
            else
                val = minuteValue() + "";
        }

        if (withUnits) {
            // The unit follows the precision flag, so the hours form "2 h 5" gets the minutes unit
            // appended after it.
            String unit = (!secondsPrecision) ? ctx.getString(R.string.unit_minutes)
                    : ctx.getString(R.string.unit_seconds);
            val += " " + unit;
        }
        return val;
    }

    private String getCombinedValue(long seconds, boolean secondsPrecision) {
        String val;
        if (!secondsPrecision) {
            long minval = minuteValue();
            // The test is strictly greater than 60, so exactly 60 minutes stays "60"; 125 minutes
            // gives 125 / 60 = 2 hours and 125 % 60 = 5, so "2 h 5".
            if (minval > 60) {
                long hours = minval / 60;
                val = hours + " h " + (minval % 60);
                NitroUtils.log("getCombinedValue: " + minval + " -> " + val);
            } else {
                val = minval + "";
            }
        } else {
            long hours = 0;
            long min = 0;
            long sec = seconds;
            // Example: 3725 s gives 1 hour with 125 s left, which then splits into 2 min and 5 s.
            if (sec > 3600) {
                hours = sec / 3600;
                sec = sec % 3600;
            }
            if (sec > 60) {
                min = sec / 60;
                sec = sec % 60;
            }
            if (hours > 0)
                val = hours + " h " +
                        min + " min" +
                        sec + " s";
            else if (min > 0)
                val = min + " min" +
                      sec + " s";
            else
                val = sec + " s";
        }
        return val;
    }
}

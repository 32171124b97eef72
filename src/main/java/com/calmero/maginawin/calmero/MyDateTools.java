/*
 * Turns received second counts into date-time text and shifts "yyyy-MM-dd", "yyyy-MM" or "yyyy"
 * strings by whole days, months or years. It also holds constants for step-chart scales.
 * getInstance creates the shared formatter on first use, so dateStringFromReceivedSeconds needs an
 * instance obtained from getInstance.
 */
package com.calmero.maginawin.calmero;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class MyDateTools {
    private SimpleDateFormat dft;
    /**
     * Base offset, in milliseconds, that every received value is counted from.
     */
    private long oldDateSeconds = 315504000000L;
    static public float STEPS_MAX_2_MIN = 300.0f;
    static public float STEPS_MAX_DAY = 20000.0f;
    /**
     * 20000 × 31 = 620000.
     */
    static public float STEPS_MAX_MONTH = STEPS_MAX_DAY * 31;
    static private MyDateTools instance = null;

    private MyDateTools() {

    }

    public static MyDateTools getInstance() {
        if(instance == null) {
            instance = new MyDateTools();
            // Must run before dateStringFromReceivedSeconds, which uses dft.
            instance.setupDidLoad();
        }
        return instance;
    }

    public String dateStringFromReceivedSeconds(long seconds) {
        String dateString ="";
        // Negative input gives an empty string. Seconds are scaled to milliseconds and added to
        // the base, so 60 adds 60000 ms, one minute past the base.
        if (seconds >= 0) {
            long secondsL = seconds * 1000;
            long newDateSeconds = oldDateSeconds + secondsL;
            Date date = new Date(newDateSeconds);
            dateString = dft.format(date);
        }
        return dateString;
    }

    private void setupDidLoad() {
        // No locale is passed, so the formatter uses the default one.
        dft = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Types 0, 1 and 2 shift by days, months and years; every other type returns "". Calendar.add
     * carries across boundaries, so type 1 with diff -1 on a January gives December of the year
     * before. Text that does not parse throws ParseException.
     */
    public static String changeDateString(int type, int diff, String originStr) throws Exception {
        String result = "";
        if (type <= 2) {
            Locale locale = Locale.getDefault();
            switch (type) {
                //day
                case 0: {
                    SimpleDateFormat dft = new SimpleDateFormat("yyyy-MM-dd",locale);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(dft.parse(originStr));
                    calendar.add(Calendar.DATE, diff);
                    result = dft.format(calendar.getTime());
                } break;
                //month
                case 1: {
                    SimpleDateFormat dft = new SimpleDateFormat("yyyy-MM",locale);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(dft.parse(originStr));
                    calendar.add(Calendar.MONTH, diff);
                    result = dft.format(calendar.getTime());
                } break;
                case 2: {
                    SimpleDateFormat dft = new SimpleDateFormat("yyyy",locale);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(dft.parse(originStr));
                    calendar.add(Calendar.YEAR, diff);
                    result = dft.format(calendar.getTime());
                } break;
            }
        }
        return result;
    }
}

package app.cache.stats2;

import app.prefs.TextUtils2;

import java.util.Calendar;
import java.util.Date;

public class MonthlyStats extends ConnectionStats {

    // equal when source and referrer match and both dates fall in the same month of the same year
    @Override
    public boolean equals(Object other) {
        // Any subclass of MonthlyStats may compare equal here, since instanceof is used.
        if (!(other instanceof MonthlyStats)) return false;

        MonthlyStats mothlyStats = (MonthlyStats) other;
        Date otherDate = new Date(mothlyStats.date);
        Date thisDate = new Date(date);
        // Source and referrer are compared with the third argument set to true before the month
        // check runs.
        if (!(TextUtils2.stringsEqual(referrerDomain, mothlyStats.referrerDomain, true) && TextUtils2.stringsEqual(statSource, mothlyStats.statSource, true))) {
            return false;
        }
        // The calendars use the default time zone, so the month boundary depends on the device
        // zone setting.
        Calendar thisCalendar = Calendar.getInstance();
        Calendar otherCalendar = Calendar.getInstance();
        thisCalendar.setTime(thisDate);
        otherCalendar.setTime(otherDate);
        // Example: the 3rd and the 28th of the same month and year are equal, while the same month
        // in different years is not.
        return thisCalendar.get(Calendar.MONTH) == otherCalendar.get(Calendar.MONTH) && thisCalendar.get(Calendar.YEAR) == otherCalendar.get(Calendar.YEAR);
    }

    @Override
    public int hashCode() {
        // The hash covers only the month and year, so two objects equal by month hash the same.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(date));
        return calendar.get(Calendar.YEAR) * 12 + calendar.get(Calendar.MONTH);
    }

}

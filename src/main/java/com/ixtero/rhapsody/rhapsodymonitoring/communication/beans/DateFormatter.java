/*
 * Formats dates for display. formatDatePast gives a short relative age, or a day-month-year date
 * beyond three days, and formatTime prints a fixed day/month/year 12-hour pattern.
 * getDateandTimeFormatOrder builds a pattern from the device's date order and 12/24-hour setting.
 * The relative path splits the gap with DurationParts and rounds down to half units. Each shared
 * formatter gets the current default time zone just before use.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.communication.beans;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateFormatter {

    private static final int DAY_DATE_THRESHOLD = 3;
    private static final int DAY_SHOW_HOURS_THRESHOLD = 1;
    private static final int HOUR_SHOW_MINUTES_THRESHOLD = 3;

    @SuppressLint("SimpleDateFormat") final static SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy");
    @SuppressLint("SimpleDateFormat") final static SimpleDateFormat timeFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm aa");

    public static String formatDatePast(Date date) {
        String pastDateString;
        dateFormat.setTimeZone(TimeZone.getDefault());
        // Math.abs makes future dates read the same way as past ones; a gap of exactly three days
        // is not greater than the threshold, so it still reads "3d ago".
        long diff = Math.abs(date.getTime() - new Date().getTime());
        if (diff > (DAY_DATE_THRESHOLD * DateUtils.DAY_IN_MILLIS)) {
            pastDateString = dateFormat.format(date);
        } else {
            DurationParts durationParts = DurationParts.toParts(diff);
            // Example: 1 day 13 hours is 1.54, rounded down to 1.5 and printed "1.5d ago"; 2 hours
            // 40 minutes likewise gives "2.5h ago". A gap under one minute, including zero, prints
            // seconds.
            if (durationParts.days > 0 && durationParts.days <= DAY_SHOW_HOURS_THRESHOLD) {
                pastDateString = getPrintableValue(roundHalf(durationParts.days + (durationParts.hours / 24.0))) + "d ago";
            } else if (durationParts.days > 0) {
                pastDateString = durationParts.days + "d ago";
            } else if (durationParts.hours > 0 && durationParts.hours <= HOUR_SHOW_MINUTES_THRESHOLD) {
                pastDateString = getPrintableValue(roundHalf(durationParts.hours + (durationParts.minutes / 60.0))) + "h ago";
            } else if (durationParts.hours > 0) {
                pastDateString = durationParts.hours + "h ago";
            } else if (durationParts.minutes > 0) {
                pastDateString = durationParts.minutes + "min ago";
            } else {
                pastDateString = durationParts.seconds + "s ago";
            }
        }
        return pastDateString;
    }

    public static String formatTime(Date date){
        timeFormat.setTimeZone(TimeZone.getDefault());
        return timeFormat.format(date);
    }

    private static class DurationParts {
        public final long seconds, minutes, hours, days;

        private DurationParts(long seconds, long minutes, long hours, long days) {
            this.seconds = seconds;
            this.minutes = minutes;
            this.hours = hours;
            this.days = days;
        }

        public static DurationParts toParts(long millis) {
            // Each unit is the whole count modulo the next larger unit, with days unbounded:
            // 90061000 ms gives 1 s, 1 min, 1 h and 1 d.
            return new DurationParts(
                    (millis / DateUtils.SECOND_IN_MILLIS) % 60,
                    (millis / DateUtils.MINUTE_IN_MILLIS) % 60,
                    (millis / DateUtils.HOUR_IN_MILLIS) % 24,
                    millis / DateUtils.DAY_IN_MILLIS);
        }
    }

    private static double roundHalf(double number) {
        // Rounds down to the nearest half: 2.74 becomes floor(5.48) / 2 = 2.5.
        return Math.floor(number * 2) / 2;
    }

    private static String getPrintableValue(double number) {
        // Whole values print without a decimal part, so 2.0 shows as "2" and 2.5 as "2.5".
        return Math.floor(number) == number ? String.valueOf((int) number) : String.valueOf(number);
    }

    public static String getDateandTimeFormatOrder(Context context){
        String dateTimeFormat = "";
        char[] dateFormatComponents = DateFormat.getDateFormatOrder(context);
        // For an order of d, M, y the loop builds "/d/MM/yyyy" and the leading slash is then
        // removed; the kk pattern numbers 24-hour times from 1 to 24.
        for(char component: dateFormatComponents){
            if(component == 'y'){
                dateTimeFormat += "/yyyy";
            }else if(component == 'M'){
                dateTimeFormat += "/MM";
            }else if(component == 'd'){
                dateTimeFormat += "/d";
            }
        }
        if(dateTimeFormat.startsWith("/")){
            dateTimeFormat = dateTimeFormat.substring(1);
        }
        dateTimeFormat += " " + (DateFormat.is24HourFormat(context)?"kk:mm":"hh:mm a");
        return dateTimeFormat;
    }


}

/*
 * Reads the JSON object under JMCalendarList into a nested holder with two calendar lists.
 */
package com.synetix.joywok.entity.net.wrap;

import com.synetix.joywok.data.JMCalendar;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CalendarListWrap extends BaseWrap {
    @SerializedName("JMCalendarList")
    public Calendars allCalendars = null;

    /**
     * Gson fills myCalendars from mycalendars and flwCalendars from flwcalendars; a missing key
     * leaves that list null.
     */
    public static class Calendars {
        @SerializedName("mycalendars")
        public List<JMCalendar> myCalendars = null;
        @SerializedName("flwcalendars")
        public List<JMCalendar> flwCalendars = null;
    }
}

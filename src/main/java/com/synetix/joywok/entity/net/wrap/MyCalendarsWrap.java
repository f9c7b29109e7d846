/*
 * Reads the JSON object under JMMyCalendars into a Serializable holder with two calendar lists and
 * an emptiness check.
 */
package com.synetix.joywok.entity.net.wrap;

import com.synetix.joywok.data.JMCalendar;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class MyCalendarsWrap extends BaseWrap {
    @SerializedName("JMMyCalendars")
    public Calendars allCalendars = null;

    /**
     * Implements Serializable so the holder can go through Java serialization; its two lists are
     * ArrayList fields.
     */
    public static class Calendars implements Serializable{
        @SerializedName("mycalendars")
        public ArrayList<JMCalendar> myCalendars = null;
        @SerializedName("asscalendars")
        public ArrayList<JMCalendar> assCalendars = null;

        /**
         * Returns false as soon as either list is non-null and holds at least one item, and true
         * otherwise.
         */
        public boolean isEmpty(){

            // For example, myCalendars null and assCalendars with 2 items gives false, while both
            // lists empty or null give true.
            return (myCalendars != null && myCalendars.size() > 0) || (assCalendars != null && assCalendars.size() > 0) ? false : true;
        }
    }
}

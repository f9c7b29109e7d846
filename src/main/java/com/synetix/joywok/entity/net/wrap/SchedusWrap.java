/*
 * Holds the "JMSchedules" array as a list; unlike ScheduleWrap it carries many schedules, and it
 * stays null when absent.
 */
package com.synetix.joywok.entity.net.wrap;

import com.synetix.joywok.data.JMSchedule;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * SchedusWrap
 */

public class SchedusWrap extends BaseWrap {
    @SerializedName("JMSchedules")
    public List<JMSchedule> schedus = null;
}

/*
 * Carries one JMSchedule read from the "JMSchedule" key, which stays null if the response omits
 * it.
 */
package com.synetix.joywok.entity.net.wrap;

import com.synetix.joywok.data.JMSchedule;
import com.google.gson.annotations.SerializedName;

/**
 * ScheduleWrap
 */

public class ScheduleWrap extends BaseWrap {
    @SerializedName("JMSchedule")
    public JMSchedule schedule = null;
}

/*
 * Maps "JMTodayschedules" to a list of JMTodayschedule; the field is named like SchedusWrap's but
 * holds a different element type.
 */
package com.synetix.joywok.entity.net.wrap;

import com.synetix.joywok.data.JMTodayschedule;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * TodaySchedusWrap
 */

public class TodaySchedusWrap extends BaseWrap {

    @SerializedName("JMTodayschedules")
    public List<JMTodayschedule> schedus = null;
}

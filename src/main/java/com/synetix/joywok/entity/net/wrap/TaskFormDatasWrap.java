/*
 * Maps the "JMFormdatas" array, key spelled exactly so, to a list of JMFormData; null if absent.
 */
package com.synetix.joywok.entity.net.wrap;

import com.synetix.joywok.data.JMFormData;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * TaskFormDatasWrap
 */

public class TaskFormDatasWrap extends BaseWrap {

    @SerializedName("JMFormdatas")
    public List<JMFormData> formDatas = null;
}

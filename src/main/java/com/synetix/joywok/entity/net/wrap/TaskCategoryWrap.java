/*
 * Reads "JMCategorys" into a String array, not a list; null if absent.
 */
package com.synetix.joywok.entity.net.wrap;

import com.google.gson.annotations.SerializedName;

/**
 * TaskCategoryWrap
 */

public class TaskCategoryWrap extends BaseWrap {

    @SerializedName("JMCategorys")
    public String[] jmCategorys = null;
}

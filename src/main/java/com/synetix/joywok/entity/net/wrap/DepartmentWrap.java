/*
 * Carries one DepartDetail from the JSON key JMDep, with the BaseWrap fields deciding whether the
 * response succeeded.
 */
package com.synetix.joywok.entity.net.wrap;

import com.synetix.joywok.data.DepartDetail;
import com.google.gson.annotations.SerializedName;

/**
 * Get depart details
 * response: JMDep
 */
public class DepartmentWrap extends BaseWrap {
    @SerializedName("JMDep")
    public DepartDetail departDetail = null;
}

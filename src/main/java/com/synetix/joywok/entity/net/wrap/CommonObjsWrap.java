/*
 * Reads the JSON array under JMUsers into GlobalContact entities, the type from the entity.db
 * package, rather than JMUser.
 */
package com.synetix.joywok.entity.net.wrap;

import com.synetix.joywok.entity.db.GlobalContact;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CommonObjsWrap extends BaseWrap {
    @SerializedName("JMUsers")
    public List<GlobalContact> commonObjs = null;
}

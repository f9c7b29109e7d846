/*
 * Reads the JSON array JMDeptStructs into an ArrayList of DeptStructItem; the list stays null when
 * the key is absent.
 */
package com.synetix.joywok.entity.net.wrap;

import com.synetix.joywok.data.DeptStructItem;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class DeptStructWrap extends BaseWrap {
    @SerializedName("JMDeptStructs")
    public ArrayList<DeptStructItem> jmDeptStructs = null;
}

/*
 * Gson maps JSON keys depts and users onto two lists; missing keys leave null.
 */
package com.synetix.joywok.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 队伍结构信息
 */
public class DepartStruct {
    @SerializedName("depts")
	public List<Department> depts = null;
    @SerializedName("users")
	public List<JMUser> users = null;
}

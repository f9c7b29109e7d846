/*
 * Holds the "JMDictSpaces" array as plain strings rather than objects; null when the response
 * lacks it.
 */
package com.synetix.joywok.entity.net.wrap;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * SpaceDictWrap
 */

// 私密空间名字包装
public class SpaceDictWrap extends BaseWrap {

    @SerializedName("JMDictSpaces")
    public List<String> spaceDict = null;
}

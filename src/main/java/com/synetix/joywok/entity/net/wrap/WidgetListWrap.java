/*
 * Parses the "JMWidgetLists" array into ProtalWidget objects; the field stays null when the
 * response carries no such key.
 */
package com.synetix.joywok.entity.net.wrap;

import com.synetix.joywok.data.ProtalWidget;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * WidgetListWrap
 */

public class WidgetListWrap extends BaseWrap {
    @SerializedName("JMWidgetLists")
    public List<ProtalWidget> protalWidgets = null;
}

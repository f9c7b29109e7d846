/*
 * Carries one JMmailcategory from the JSON key JMmailcategory; the field stays null when the key
 * is absent.
 */
package com.synetix.joywok.entity.net.wrap;

import com.synetix.joywok.data.JMmailcategory;
import com.google.gson.annotations.SerializedName;

public class MailCategoryWrap extends BaseWrap {
    @SerializedName("JMmailcategory")
    public JMmailcategory jMmailcategory = null;
}

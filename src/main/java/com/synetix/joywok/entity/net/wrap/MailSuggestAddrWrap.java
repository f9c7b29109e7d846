/*
 * Reads the JSON array JMUsers into an ArrayList of GlobalContact, the same key and type used by
 * CommonObjsWrap.
 */
package com.synetix.joywok.entity.net.wrap;

import com.synetix.joywok.entity.db.GlobalContact;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class MailSuggestAddrWrap extends BaseWrap {
    @SerializedName("JMUsers")
    public ArrayList<GlobalContact> suggestContact = null;
}

/*
 * Process-wide static holders for the candidate and selected contact lists, null until assigned,
 * plus one shared Gson instance.
 */
package com.synetix.joywok.global;

import com.synetix.joywok.entity.db.GlobalContact;
import com.google.gson.Gson;

import java.util.List;

public class ObjCache {

    /* global data cache for `通讯录` */
    public static List<GlobalContact> sCachedCandidateContacts = null;
    public static List<GlobalContact> sCachedSelectedContacts = null;

    public static final Gson GLOBAL_GSON = new Gson();
}

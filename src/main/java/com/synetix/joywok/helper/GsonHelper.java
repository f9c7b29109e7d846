package com.synetix.joywok.helper;

import com.google.gson.Gson;
import com.synetix.joywok.global.ObjCache;

/**
 * One shared Gson for the whole app (the same instance as ObjCache.GLOBAL_GSON).
 */
public class GsonHelper {

    public static Gson gsonInstance() {
        return ObjCache.GLOBAL_GSON;
    }
}

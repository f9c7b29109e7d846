// Stand-in for the WeChat SDK (com.tencent.mm.sdk.platformtools): the running application's context.
package com.tencent.mm.sdk.platformtools;

import android.content.Context;

public class MMApplicationContext {

    private static Context sContext;

    /** The application of this process (found through ActivityThread once, then kept). */
    public static Context getContext() {
        if ( sContext == null ) {
            try {
                Object app = Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null);
                sContext = (Context) app;
            } catch (Exception e) {
                return null;
            }
        }
        return sContext;
    }
}

/*
 * Contract for hooks that check a response wrap, with or without a Context.
 */
package com.synetix.joywok.net.core;

import android.content.Context;

import com.synetix.joywok.entity.net.wrap.BaseWrap;

public interface WrapRespInterceptor {
    boolean onIntercept(Context context, BaseWrap bw);

    boolean intercept(BaseWrap bw);
}

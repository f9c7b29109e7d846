/*
 * Default RequestCallback whose success and completion hooks do nothing, whose cache hook returns
 * true and whose intercept hook returns false. Subclasses override only the hooks they need and
 * can narrow getWrapClass to their own wrap type.
 */
package com.synetix.joywok.net.core;

import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.util.Lg;

/**
 * 通用的封装过得网络请求接口
 */
public class BaseReqCallback<T extends BaseWrap> implements RequestCallback<T> {

    @Override
    public boolean onCachBack(BaseWrap respWrap) {
        return true;
    }

    @Override
    public void onSuccess(BaseWrap respWrap) {
    }

    @Override
    public void onCompleted() {

    }

    @Override
    public Class getWrapClass() {
        return BaseWrap.class;
    }

    @Override
    public boolean onIntercepte(WrapRespInterceptor inteceptor, BaseWrap respWrap) {
        return false;
    }

    @Override
    public void onFailed(String errMeg) {
        Lg.e("BaseReqCallback/onFailed/"+errMeg);

    }

    protected void printResult(BaseWrap respWrap) {
        RequestManager.printResult(respWrap);
    }

}

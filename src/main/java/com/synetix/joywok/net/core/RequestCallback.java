package com.synetix.joywok.net.core;

import com.synetix.joywok.entity.net.wrap.BaseWrap;

public interface RequestCallback<T extends BaseWrap> {
    /**
     * Class the response is parsed into. ReqInfo.checkArgs rejects a non-null callback that
     * returns null here.
     */
    Class<T> getWrapClass();

    /**
     * 如果回调返回true代表此回调不消费此event，通知当前组件中的其他同类型活动
     * 如果返回false，代表此回调自己消费此event，当前组件其他同类型活动不进行该回调（但是同一个callback-obj中的其他网络请求回调不受影响）
     * -- 主要用于对同类型活动的贯穿组织，比用EventBus简化使用
     * <p>
     * 该回调方法正式数据回来之前的非全局通告动作，通常可以处理闭包动作
     *
     * @param interceptor
     * @param respWrap
     * @return
     */
    boolean onIntercepte(WrapRespInterceptor interceptor, BaseWrap respWrap);

    /**
     * 当网络请求成功才会调用该回调的onSuccess方法。呈现数据体。
     *
     * @param respWrap
     */
    void onSuccess(BaseWrap respWrap);

    /**
     * 无论请求失败或者成功，都会调用该回调的onCompleted方法。能够用于一些闭包资源的释放
     */
    void onCompleted();

    /**
     * 如果返回了缓存数据，即回调该方法
     * 该方法在 onSuccess() 之前调用，即使caller没有设置RequestCallback ，该方法依然调用
     *
     * @param wrap
     * @return True：当调用 onCachBack() 后网络回来的数据依然会调用 onSuccess()此时请使用缓存数据破坏网络数据。否则网络数据将覆盖缓存数据
     * False：当调用 onCachBack() 后网络回来的数据将不再调用 onSuccess() 。此时已经交由 onCachBack() 自己处理（例如：弹出自定义对话框）
     */
    boolean onCachBack(BaseWrap wrap);

    /**
     * 请求失败时回调，传入错误信息
     *
     * @param errMeg
     */
    void onFailed(String errMeg);

}

/*
 * Drives page-by-page loading for a caller-supplied PageReqCallback. reqNextPage advances the page
 * number and asks that callback to issue the request with the internal mCallback. mCallback
 * forwards plain events and turns cached or fresh results into onPageBack calls, clearing old data
 * when page 0 arrives. The busy flag allows one request in flight at a time, and a failure rolls
 * the page number back so the same page is asked for next. A page with fewer items than the page
 * size marks the data as fully loaded.
 */
package com.synetix.joywok.net;

import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.net.core.RequestCallback;
import com.synetix.joywok.net.core.WrapRespInterceptor;
import com.synetix.joywok.util.Lg;

public class PageReqHelper {

    private PageReqCallback mPageReqCallback = null;
    private int mPageSize = 0;
    /**
     * -1 means no page has been requested yet, so the first reqNextPage moves it to 0.
     */
    private int pageno = -1;
    private boolean isLoadAll = false;
    private boolean isBusy = false;

    /**
     * Passed to doRequest for every page. It forwards wrap class, completion and interception to
     * mPageReqCallback and keeps pageno and isBusy in step with the outcome.
     */
    private BaseReqCallback mCallback = new BaseReqCallback() {

        @Override
        public Class getWrapClass() {
            return mPageReqCallback.getWrapClass();
        }

        @Override
        public void onCompleted() {
            mPageReqCallback.onCompleted();
        }

        @Override
        public boolean onIntercepte(WrapRespInterceptor interceptor, BaseWrap respWrap) {
            return mPageReqCallback.onIntercepte(interceptor, respWrap);
        }

        @Override
        public void onFailed(String error) {
            mPageReqCallback.onFailed(error);
            // After page 0 fails, pageno returns to -1, so the next call asks for page 0 again.
            // After page 3 fails, the next call asks for page 3 again.
            pageno--;//回退，上次请求失败了
            isBusy = false;//已经忙完了
        }

        @Override
        public boolean onCachBack(BaseWrap wrap) {
            if (null != wrap) {
                handReqResult(true, wrap);
            }
            // A cached result updates the data but leaves isBusy set. Only onSuccess or onFailed
            // frees the helper for the next page.
            return true;
        }

        @Override
        public void onSuccess(BaseWrap wrap) {
            super.onSuccess(wrap);
            if (null != wrap) {
                handReqResult(false, wrap);
            }
            isBusy = false;//已经忙完了
        }

    };

    public PageReqHelper(PageReqCallback pageReqCallback, int pageSize) {
        mPageReqCallback = pageReqCallback;
        mPageSize = pageSize;
    }


    /**
     * 加载下一页数据
     * @return 是否真实地发起了请求
     */
    public boolean reqNextPage() {
        boolean doRequest = false;
        if (checkSetting()) {
            // Returns false without touching pageno when a request is in flight, when the last
            // page has been reached, or when checkSetting fails.
            if (!isBusy && !isLoadAll) {//不忙，并且也不是已经加载完所有数据了
                isBusy = true;
                pageno = pageno >= 0 ? pageno + 1 : 0;
                mPageReqCallback.doRequest(pageno, mCallback);
                doRequest = true;
            } else
                Lg.i("PageReqHelper: can't request next page, isBusy?"+isBusy + "/isLoadAll?"+isLoadAll);
        }

        return doRequest;
    }

    /**
     * 处理结果
     *
     * @param isCache
     * @param respWrap
     */
    private void handReqResult(boolean isCache, BaseWrap respWrap) {
        // Old data is cleared only when page 0 answers, from cache or network, so a failed refresh
        // leaves the previous data in place.
        if (pageno == 0) {
            mPageReqCallback.doClearOnNewDataOverrideCache();
        }
        // With page size 20, a page of 20 items leaves more to load. A page of 7 items sets
        // isLoadAll, after which reqNextPage returns false.
        int dataCount = mPageReqCallback.onPageBack(respWrap);
        //本页的数据达不到请求条数，说明全部数据都加载了，没有下一页了
        isLoadAll = dataCount < mPageSize;
    }

    /**
     * 必要配置是否已准备好
     *
     * @return
     */
    private boolean checkSetting() {
        if (null == mPageReqCallback) {
            Lg.e("PageReqHelper: request must have a PageReqCallback instance !");
            return false;
        } else if (mPageSize <= 0) {
            Lg.e("PageReqHelper: request must have a positive PageSize !");
            return false;
        }
        return true;
    }

    /**
     * 分页请求的回调
     */
    public static abstract class PageReqCallback extends BaseReqCallback {
        /**
         * 发起请求
         *
         * @param pageNo
         * @param callback
         */
        public abstract void doRequest(int pageNo, RequestCallback callback);

        /**
         * 有成功结果返回
         *
         * @return return=数据条数
         */
        public abstract int onPageBack(BaseWrap respWrap);

        /**
         * 在已经获取到了缓存，或者是成功结果时去清空了之前的所有数据和本地的cache，才能给新的重新赋值
         * 注意：因为在失败的情况下需要回退当前pageNo，所以需要在请求成功后再清空之前的数据！
         */
        public abstract void doClearOnNewDataOverrideCache();
    }

}

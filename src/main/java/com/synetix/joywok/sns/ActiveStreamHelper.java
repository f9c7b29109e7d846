/*
 * Creates and binds the feed item views for a RecyclerView. newHolderInstance wraps a fresh
 * SNSItemView in a holder, and bindActiveStreamItemView fills that view with a JMActiveStream.
 * Binding uses the app type, sticky flag, app id and sticky target stored by setParams, so
 * setParams must run before binding. Otherwise the defaults are passed: app type 5, not sticky,
 * null app id and target 0.
 */
package com.synetix.joywok.sns;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.synetix.joywok.data.JMActiveStream;

public class ActiveStreamHelper {
    private Context mContext = null;

    private boolean hideFromBar = false;
    private int mAppType = 5;
    private boolean isSticky = false;
    private String app_id = null;
    private int sticky_to_type = 0;


    /**
     * The callback's body is empty, so refresh requests from bound item views have no effect here.
     */
    private SNSItemView.RefreshCallBack callBack = new SNSItemView.RefreshCallBack() {
        @Override
        public void refresh() {
        }
    };

    public ActiveStreamHelper(Context context) {
        mContext = context;

    }

    public void setParams(int appType, boolean isSticky, String app_id, int sticky_to_type) {
        this.mAppType = appType;
        this.isSticky = isSticky;
        this.app_id = app_id;
        this.sticky_to_type = sticky_to_type;
    }


    public SnsItemHolder newHolderInstance(){
        return new SnsItemHolder(newSnsItemView());
    }

    public View newSnsItemView() {
        return new SNSItemView(mContext, false);

    }

    /**
     * convertView must be an SNSItemView, such as one from newSnsItemView, or the cast throws
     * ClassCastException. Passing noTopMargin as true hides the item's top padding view.
     */
    public void bindActiveStreamItemView(JMActiveStream item, View convertView, boolean noTopMargin, SNSItemView.SnsItemListener itemlistener) {
        SNSItemView itemView = (SNSItemView) convertView;
        itemView.setSnsItem(item, mAppType, isSticky, app_id, sticky_to_type);
        itemView.setRefreshCallBack(callBack);
        if (hideFromBar) {
            itemView.goneView();
        }
        itemView.setTopPaddingViewVisiable(!noTopMargin);
        itemView.setItemListener(itemlistener);
    }

    public static class SnsItemHolder extends RecyclerView.ViewHolder {

        public SnsItemHolder(View itemView) {
            super(itemView);
        }

    }


}

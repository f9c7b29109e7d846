/*
 * Adapter over MultipleItem rows built on BaseMultiItemQuickAdapter. The constructor passes the
 * list to the base class and then calls init. Neither init nor convert binds anything to a row.
 */
package com.synetix.joywok.adapter;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.synetix.joywok.entity.view.MultipleItem;

import java.util.List;

public class MultipleItemQuickAdapter extends BaseMultiItemQuickAdapter<MultipleItem,BaseViewHolder> {

    public MultipleItemQuickAdapter( List data) {
        super( data);
        init();
    }

    public void init(){
    }


    @Override
    protected void convert(BaseViewHolder baseViewHolder, MultipleItem multipleItem) {

    }


}

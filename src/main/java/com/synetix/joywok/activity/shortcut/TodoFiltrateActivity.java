package com.synetix.joywok.activity.shortcut;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.synetix.joywok.R;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.data.TodoCategory;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.TodoCategorysWrap;
import com.synetix.joywok.net.TodoReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.thirdpart.HorizontalFlowLayout;
import com.synetix.joywok.util.DeviceUtil;
import com.synetix.joywok.util.DialogUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TodoFiltrateActivity extends BaseActionBarActivity {
    public static final String EXTRA_FILTRATE = "curr_filtrate";
    /**
     * Result extra that holds the selected categories when the user taps done.
     */
    public static final String RESULT_FILTRATE = "category_filtrate";

    //ui labels
    private HorizontalFlowLayout mHorizontalFlowLayout = null;
    //ui labels

    //HOLDER
    private ArrayList<TodoCategory> mSelectedCategorys = new ArrayList<>();
    /**
     * Categories from the latest non-empty successful response; null until one arrives.
     */
    private List<TodoCategory> mCategoryList = null;
    private CheckBox[] mCateCheckBoxs = null;
    //HOLDER

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_todos_filtrate);
        Window window = getWindow();
        WindowManager.LayoutParams localLayoutParams = window.getAttributes();
        localLayoutParams.flags = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | localLayoutParams.flags;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.action_filtrate);

        // Views are set up first so the flow layout exists, and the preselection is read before
        // the request so chips built from the response already show it checked.
        initViews();
        readExtraDatas();
        reqDatas();
    }

    private void readExtraDatas() {
        Serializable data = getIntent().getSerializableExtra(EXTRA_FILTRATE);
        if (data != null) {
            // Unchecked cast to a list of categories; a missing or empty list leaves the selection
            // empty.
            ArrayList<TodoCategory> cates = (ArrayList<TodoCategory>) data;
            if (cates != null && cates.size() > 0) {
                mSelectedCategorys.clear();
                mSelectedCategorys.addAll(cates);
            }
        }
    }

    private void updateCategoryViews() {
        // Rebuilds every chip from scratch, so the same method serves both for new data and for
        // showing a cleared selection.
        mHorizontalFlowLayout.removeAllViews();
        mCateCheckBoxs = new CheckBox[mCategoryList.size()];

        int height = DeviceUtil.dip2px(this, 30);
        int marginR = DeviceUtil.dip2px(this, 10);
        int marginTopBottom = DeviceUtil.dip2px(this, 2);
        int paddingLR = DeviceUtil.dip2px(this, 15);

        for (int i = 0; i < mCategoryList.size(); i++) {
            TodoCategory category = mCategoryList.get(i);

            CheckBox cb = new CheckBox(this);
            // Removing the check mark leaves the selector background and the color state list to
            // show the checked state, so each checkbox looks like a chip.
            cb.setButtonDrawable(null);
            cb.setBackgroundResource(R.drawable.selec_task_filtrate_bg);
            cb.setTextColor(getResources().getColorStateList(R.color.selec_textcolor_01));
            cb.setText(category.value);
            cb.setPadding(paddingLR, 0, paddingLR, 0);
            cb.setMaxLines(1);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height);
            lp.rightMargin = marginR;
            lp.topMargin = marginTopBottom;
            lp.bottomMargin = marginTopBottom;
            cb.setLayoutParams(lp);

            //默认已经选中的项
            cb.setChecked(mSelectedCategorys.contains(category));
            cb.setOnCheckedChangeListener(new CategoryCheckListener(category));
            mHorizontalFlowLayout.addView(cb, lp);

            //for save the checkbox
            mCateCheckBoxs[i] = cb;
        }
    }

    private void reqDatas() {
        DialogUtil.waitingDialog(this);

        // Cached data, if any, renders the chips before the network result arrives; the network
        // result then rebuilds them.
        TodoReq.todoCategoris(this, new BaseReqCallback<TodoCategorysWrap>() {

            @Override
            public boolean onCachBack(BaseWrap wrap) {
                // Cached data goes through the same onSuccess path and closes the waiting dialog
                // straight away.
                if (wrap != null) {
                    onSuccess(wrap);
                    DialogUtil.dismissDialog();
                }
                return super.onCachBack(wrap);
            }

            @Override
            public void onSuccess(BaseWrap wrap) {
                super.onSuccess(wrap);
                if (wrap != null && wrap.isSuccess()) {
                    List<TodoCategory> cateList = ((TodoCategorysWrap) wrap).categoryList;
                    // A failed or empty response keeps the categories already shown.
                    if (cateList != null && cateList.size() > 0) {
                        mCategoryList = cateList;
                        updateCategoryViews();
                    }
                }
            }

            @Override
            public Class getWrapClass() {
                return TodoCategorysWrap.class;
            }

            @Override
            public void onCompleted() {
                super.onCompleted();
                // Closes the waiting dialog once the request completes.
                DialogUtil.dismissDialog();
            }
        });
    }

    private void initViews() {
        mHorizontalFlowLayout = (HorizontalFlowLayout) findViewById(R.id.lay_hflow);

        View tv = findViewById(R.id.tv_cancelall);
        tv.setOnClickListener(mClickListener);
        tv = findViewById(R.id.tv_done);
        tv.setOnClickListener(mClickListener);
    }

    private void doCancelAll() {
        mSelectedCategorys.clear();
        // categories may not have loaded yet
        if (mCategoryList != null) {
            updateCategoryViews();
        }
    }

    private void doClickDone() {
        Intent intent = new Intent();
        // The selection is an ArrayList of categories, so it is passed as a Serializable extra.
        intent.putExtra(RESULT_FILTRATE, mSelectedCategorys);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_cancelall:
                    doCancelAll();
                    break;
                case R.id.tv_done:
                    doClickDone();
                    break;
            }
        }
    };

    /**
     * One listener per chip, each bound to that chip's category.
     */
    class CategoryCheckListener implements CompoundButton.OnCheckedChangeListener {
        private TodoCategory category = null;

        private CategoryCheckListener(TodoCategory cate) {
            category = cate;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                if (!mSelectedCategorys.contains(category)) {
                    mSelectedCategorys.add(category);
                }
            } else {
                if (mSelectedCategorys.contains(category)) {
                    mSelectedCategorys.remove(category);
                }
            }
        }
    }
}

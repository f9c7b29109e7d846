/*
 * Lets the user build a task filter (task type, category tags, a date span, executors and
 * dispatchers) and hands it back to the caller as a TaskFiltrate under RESULT_FILTRATE. An
 * incoming filter is read from the intent first, then used to preset the views, and the category
 * tags are built only once the category request answers. The date span and both contact lists are
 * chosen in child screens whose results come back through onActivityResult and are matched by
 * request code. Each piece of state has its own update*Views method, which redraws that part from
 * the fields; "cancel all" and the finished filter both read those same fields.
 */
package com.synetix.joywok.task;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.activity.common.SetDateSpanActivity;
import com.synetix.joywok.contact.selector.GlobalContactSelectorActivity;
import com.synetix.joywok.data.TaskFiltrate;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.TaskCategoryWrap;
import com.synetix.joywok.global.ObjCache;
import com.synetix.joywok.net.TaskReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.net.core.RequestCallback;
import com.synetix.joywok.thirdpart.HorizontalFlowLayout;
import com.synetix.joywok.util.DeviceUtil;
import com.synetix.joywok.util.TimeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TaskFiltrateActivity extends BaseActionBarActivity {

    /**
     * Key under which the caller passes the current filter in; RESULT_FILTRATE is the key of the
     * filter returned with RESULT_OK.
     */
    public static final String EXTRA_FILTRATE  = "curr_filtrate";
    public static final String RESULT_FILTRATE = "task_filtrate";

    private RadioGroup mTaskTypeRg = null;

    private View                 mlay_task_category     = null;
    private HorizontalFlowLayout mtask_category_container = null;

    private TextView mtv_filt_time       = null;
    private TextView mtv_filt_doer       = null;
    private TextView mtv_filt_dispatcher = null;

    /**
     * Request codes that onActivityResult uses to send each child screen's result to its handler.
     */
    private static final int REQ_CODE_SET_TIME        = 11;
    private static final int REQ_CODE_SELECT_DOER     = 12;
    private static final int REQ_CODE_SELECT_DISPATCHER = 13;

    /**
     * Span bounds in milliseconds; 0 means unset, and a span counts as chosen only when both
     * bounds are above 0.
     */
    private long startTime = 0;
    private long endTime   = 0;

    /**
     * Both lists may be swapped for the selector's result list or for the incoming filter's list,
     * so other code must not keep a reference to the old list.
     */
    private ArrayList<GlobalContact> mDoerList = new ArrayList<GlobalContact>();
    private ArrayList<GlobalContact> mDispatcherList = new ArrayList<GlobalContact>();

    /**
     * mCategorys holds the server's categories, mCateCheckBoxs holds one box per entry at the same
     * index, and mSelectedCategorys keeps the chosen names so the boxes can be re-checked whenever
     * they are rebuilt.
     */
    private List<String> mCategorys = new ArrayList<String>();
    private CheckBox[]   mCateCheckBoxs   = null;
    private List<String> mSelectedCategorys = new ArrayList<String>();

    private TaskFiltrate mCurrFiltrate = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_task_filtrate);

        Toolbar toolbar = (Toolbar) findViewById(R.id.head_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle(R.string.action_filtrate);

        // readArgs must run before initViews, which presets views from mCurrFiltrate; the category
        // request comes last because its callback needs the container found in initViews and the
        // selection read in readArgs.
        readArgs();
        initViews();
        loadTaskCategorys();
    }

    private void readArgs() {
        mCurrFiltrate = (TaskFiltrate) getIntent().getSerializableExtra(EXTRA_FILTRATE);
        if (mCurrFiltrate != null) {
            // Only the category names are copied here; the other parts of the filter are applied
            // in initViews once the views exist.
            if (mCurrFiltrate.categorys != null && mCurrFiltrate.categorys.length > 0) {
                mSelectedCategorys.addAll(Arrays.asList(mCurrFiltrate.categorys));
            }
        }
    }

    private void loadTaskCategorys() {
        RequestCallback<TaskCategoryWrap> callback = new BaseReqCallback<TaskCategoryWrap>() {

            // A cached reply goes through the same path as a network reply, so the tags may be
            // built twice: once from the cache and again from the server.
            @Override
            public boolean onCachBack(BaseWrap wrap) {
                onSuccess(wrap);
                return true;
            }

            @Override
            public void onSuccess(BaseWrap wrap) {
                super.onSuccess(wrap);

                if (wrap != null) {
                    TaskCategoryWrap tmpWrap = (TaskCategoryWrap) wrap;
                    String[] tmp = tmpWrap.jmCategorys;
                    // A null or empty category array leaves the previous list and its tags in
                    // place.
                    if (tmp != null && tmp.length > 0) {
                        mCategorys.clear();
                        mCategorys.addAll(Arrays.asList(tmp));

                        updateCategoryViews();
                    }
                }
            }

            @Override
            public Class getWrapClass() {
                return TaskCategoryWrap.class;
            }

        };

        TaskReq.category(this, callback);
    }

    private void initViews() {
        mTaskTypeRg = (RadioGroup) findViewById(R.id.rg_task_type);
        mlay_task_category = findViewById(R.id.lay_task_category);
        mtask_category_container = (HorizontalFlowLayout) findViewById(R.id.task_category_container);

        mtv_filt_time = (TextView) findViewById(R.id.tv_filt_time);
        mtv_filt_doer = (TextView) findViewById(R.id.tv_filt_doer);
        mtv_filt_dispatcher = (TextView) findViewById(R.id.tv_filt_dispatcher);

        findViewById(R.id.lay_filt_time).setOnClickListener(mClickListener);
        findViewById(R.id.lay_filt_doer).setOnClickListener(mClickListener);
        findViewById(R.id.lay_filt_disspatcher).setOnClickListener(mClickListener);

        findViewById(R.id.tv_action_cancel_all).setOnClickListener(mClickListener);
        findViewById(R.id.tv_action_ok).setOnClickListener(mClickListener);

        if (mCurrFiltrate != null) {
            // Type 0 checks the first button and type 3 the second; any other value leaves the
            // group as the layout defines it.
            if (mCurrFiltrate.taskType == 0) {
                mTaskTypeRg.check(R.id.rb_task_type_1);
            } else if (mCurrFiltrate.taskType == 3) {
                mTaskTypeRg.check(R.id.rb_task_type_2);
            }

            // Seconds become milliseconds, e.g. 1500000000 becomes 1500000000000; the long literal
            // keeps the multiplication from overflowing int.
            if (mCurrFiltrate.startSecond > 0 && mCurrFiltrate.endSecond > 0) {
                startTime = mCurrFiltrate.startSecond * 1000L;
                endTime = mCurrFiltrate.endSecond * 1000L;

                updateTimeSpanViews();
            }

            if (mCurrFiltrate.executors != null && mCurrFiltrate.executors.size() > 0) {
                // The filter's own list object is reused, so later clearing or editing of
                // mDoerList also changes mCurrFiltrate.executors.
                mDoerList = mCurrFiltrate.executors;
                updateDoerViews();
            }

            if (mCurrFiltrate.dispatchers != null && mCurrFiltrate.dispatchers.size() > 0) {
                mDispatcherList = mCurrFiltrate.dispatchers;
                updateDispatcherViews();
            }
        }
    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.lay_filt_time:
                    clickFiltTime();
                    break;
                case R.id.lay_filt_doer:
                    clickFiltDoer();
                    break;
                case R.id.lay_filt_disspatcher:
                    clickFiltDispatcher();
                    break;
                case R.id.tv_action_cancel_all:
                    doCleanAllSelect();
                    break;
                case R.id.tv_action_ok:
                    doSelectDone();
                    break;
            }
        }
    };

    private void doCleanAllSelect() {
        // Every part of the filter is reset and redrawn; the category tags are rebuilt after the
        // selection is emptied, so all of them appear unchecked.
        mTaskTypeRg.clearCheck();

        startTime = 0;
        endTime = 0;
        updateTimeSpanViews();

        mSelectedCategorys.clear();
        updateCategoryViews();

        mDoerList.clear();
        updateDoerViews();

        mDispatcherList.clear();
        updateDispatcherViews();
    }

    private void doSelectDone() {
        TaskFiltrate filtrate = new TaskFiltrate();

        // With no button checked the id is -1, so taskType keeps the TaskFiltrate default; any
        // checked id other than the first button maps to 3.
        int checkid = mTaskTypeRg.getCheckedRadioButtonId();
        if (checkid > 0) {
            filtrate.taskType = checkid == R.id.rb_task_type_1 ? 0 : 3;
        }
        // Categories are read from the check boxes, not from mSelectedCategorys; this is null when
        // none are checked.
        filtrate.categorys = getCheckedCategorys();
        // Milliseconds are cut to whole seconds, e.g. 1500000000999 becomes 1500000000; an unset
        // bound stays 0.
        filtrate.startSecond = startTime > 0 ? (int) (startTime / 1000) : 0;
        filtrate.endSecond = endTime > 0 ? (int) (endTime / 1000) : 0;

        // Empty lists are left out, so the returned executors and dispatchers stay at the
        // TaskFiltrate default rather than being empty lists.
        if (mDoerList != null && mDoerList.size() > 0) {
            filtrate.executors = mDoerList;
        }

        if (mDispatcherList != null && mDispatcherList.size() > 0) {
            filtrate.dispatchers = mDispatcherList;
        }

        Intent intent = new Intent();
        intent.putExtra(RESULT_FILTRATE, filtrate);
        setResult(RESULT_OK, intent);
        finish();
    }

    // category
    private void updateCategoryViews() {
        // Clearing first keeps a second build, after the cache reply and then the server reply,
        // from doubling the tags.
        mtask_category_container.removeAllViews();
        if (mCategorys.size() == 0) {
            mlay_task_category.setVisibility(View.GONE);
        } else {
            // A new array replaces the old one, so getCheckedCategorys sees only the boxes from
            // the latest build.
            mCateCheckBoxs = new CheckBox[mCategorys.size()];
            mlay_task_category.setVisibility(View.VISIBLE);

            // Sizes are given in dp and turned into pixels for this screen's density.
            int height = DeviceUtil.dip2px(this, 30);
            int marginR = DeviceUtil.dip2px(this, 10);
            int marginTopBottom = DeviceUtil.dip2px(this, 2);
            int paddingLR = DeviceUtil.dip2px(this, 15);

            for (int i = 0; i < mCategorys.size(); i++) {
                String category = mCategorys.get(i);
                CheckBox cb = new CheckBox(this);
                // Removing the button drawable hides the check mark, so the checked state shows
                // only through the background and text color selectors.
                cb.setButtonDrawable(null);
                cb.setBackgroundResource(R.drawable.selec_task_filtrate_bg);
                cb.setTextColor(getResources().getColorStateList(R.color.selec_textcolor_01));
                cb.setText(category);
                cb.setPadding(paddingLR, 0, paddingLR, 0);
                cb.setMaxLines(1);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height);
                lp.rightMargin = marginR;
                lp.topMargin = marginTopBottom;
                lp.bottomMargin = marginTopBottom;
                cb.setLayoutParams(lp);

                // The check state is restored from mSelectedCategorys before the listener is
                // attached, so this setup does not fire the listener.
                if (mSelectedCategorys.contains(category)) {
                    cb.setChecked(true);
                } else {
                    cb.setChecked(false);
                }

                cb.setOnCheckedChangeListener(new CategoryCheckListener(category));
                mtask_category_container.addView(cb, lp);
                mCateCheckBoxs[i] = cb;
            }
        }
    }

    private String[] getCheckedCategorys() {
        List<String> checkedCates = new ArrayList<String>();

        if (mCateCheckBoxs != null) {
            for (CheckBox cb : mCateCheckBoxs) {
                if (cb.isChecked()) {
                    checkedCates.add(cb.getText().toString());
                }
            }
        }

        // Returns null instead of an empty array when nothing is checked.
        return checkedCates.size() > 0 ? checkedCates.toArray(new String[]{}) : null;
    }

    /**
     * Keeps mSelectedCategorys in step with one tag, so the selection survives the next rebuild of
     * the tags.
     */
    class CategoryCheckListener implements CompoundButton.OnCheckedChangeListener {

        private String category = null;

        private CategoryCheckListener(String cate) {
            category = cate;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                // The contains check keeps a name from being added twice; remove takes out the
                // first match.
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

    private void clickFiltDispatcher() {
        Intent intent = new Intent(this, GlobalContactSelectorActivity.class);
        intent.putExtra("extra_title",
                getResources().getString(R.string.title_select_dispatcher));

        intent.putExtra("extra_data_source", GlobalContactSelectorActivity.DATA_SRC_CUR_DOMAIN);

        intent.putExtra("extra_data_type",
                GlobalContact.DataType.USER);

        intent.putExtra("extra_select_mode", GlobalContactSelectorActivity.SELECT_MODE_MUL_IMG);

        intent.putExtra("extra_allow_rm_initial_selected_data", true);
        intent.putExtra("extra_show_myself_item", true);

        // The selector gets a copy of the current list through the static ObjCache field instead
        // of the intent, so edits made there do not touch mDispatcherList unless a result comes
        // back.
        List<GlobalContact> initContacts = new ArrayList<GlobalContact>(mDispatcherList);
        ObjCache.sCachedSelectedContacts = initContacts;
        intent.putExtra("extra_initial_has_selected_data", true);

        startActivityForResult(intent, REQ_CODE_SELECT_DISPATCHER);
    }

    private void doSelectDispatcherBack(Intent data) {
        // A missing or empty result list clears the selection, so leaving the selector with
        // nothing chosen removes all dispatchers.
        ArrayList<GlobalContact> users = (ArrayList<GlobalContact>) data.getSerializableExtra(
                "extra_result_list");
        if (users != null && users.size() != 0) {
            mDispatcherList = users;
            updateDispatcherViews();
        } else {
            // not select
            mDispatcherList.clear();
            updateDispatcherViews();
        }
    }

    private void updateDispatcherViews() {
        if (mDispatcherList.size() == 0) {
            mtv_filt_dispatcher.setText(R.string.common_has_not_select);
            mtv_filt_dispatcher.setTextColor(getResources().getColor(R.color.text_color_01));
            mtv_filt_dispatcher.setBackgroundColor(Color.TRANSPARENT);
            mtv_filt_dispatcher.setCompoundDrawables(null, null, null, null);
            // Blocks taps while nothing is chosen; the setOnClickListener call in the other branch
            // makes the view clickable again.
            mtv_filt_dispatcher.setClickable(false);

        } else {
            // Only the first contact's name is shown; a larger selection appends a count.
            GlobalContact user = mDispatcherList.get(0);
            String text = user.name;

            if (mDispatcherList.size() > 1) {
                // For three dispatchers whose first is named Ann the text becomes "Ann " plus
                // task_filt_user_num formatted with 3, then two trailing spaces before the close
                // icon.
                text += " " + getString(R.string.task_filt_user_num, mDispatcherList.size());
            }
            mtv_filt_dispatcher.setText(text + "  ");

            mtv_filt_dispatcher.setTextColor(Color.WHITE);
            Drawable drawable = getResources().getDrawable(R.drawable.close);
            // setCompoundDrawables draws with the drawable's own bounds, so they must be set, here
            // to 24 by 24 pixels.
            drawable.setBounds(0, 0, 24, 24);
            mtv_filt_dispatcher.setCompoundDrawables(null, null, drawable, null);

            // Tapping the filled label clears every dispatcher and redraws it in the empty state.
            mtv_filt_dispatcher.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDispatcherList.clear();
                    updateDispatcherViews();
                }
            });

            mtv_filt_dispatcher.setBackgroundResource(R.drawable.event_range_public);
        }
    }

    private void clickFiltDoer() {
        Intent intent = new Intent(this, GlobalContactSelectorActivity.class);
        intent.putExtra("extra_title",
                getResources().getString(R.string.task_batch_select_executor));

        intent.putExtra("extra_data_source", GlobalContactSelectorActivity.DATA_SRC_CUR_DOMAIN);

        intent.putExtra("extra_data_type",
                GlobalContact.DataType.USER);

        intent.putExtra("extra_select_mode", GlobalContactSelectorActivity.SELECT_MODE_MUL_IMG);

        intent.putExtra("extra_allow_rm_initial_selected_data", true);
        intent.putExtra("extra_show_myself_item", true);

        // A copy of the current executors goes through ObjCache, just as for dispatchers, so the
        // selector's edits count only once a result comes back.
        List<GlobalContact> initContacts = new ArrayList<GlobalContact>(mDoerList);
        ObjCache.sCachedSelectedContacts = initContacts;
        intent.putExtra("extra_initial_has_selected_data", true);

        startActivityForResult(intent, REQ_CODE_SELECT_DOER);
    }

    private void doSelectDoersBack(Intent data) {
        ArrayList<GlobalContact> users = (ArrayList<GlobalContact>) data.getSerializableExtra(
                "extra_result_list");
        // An empty or missing result clears all executors, as for dispatchers.
        if (users != null && users.size() != 0) {
            mDoerList = users;
            updateDoerViews();
        } else {
            // not select
            mDoerList.clear();
            updateDoerViews();
        }
    }

    private void updateDoerViews() {
        // Redraws the executor label; it is kept the same as updateDispatcherViews, with a gray
        // inactive look when empty and a white, closeable tag otherwise.
        if (mDoerList.size() == 0) {
            mtv_filt_doer.setText(R.string.common_has_not_select);
            mtv_filt_doer.setTextColor(getResources().getColor(R.color.text_color_01));
            mtv_filt_doer.setBackgroundColor(Color.TRANSPARENT);

            mtv_filt_doer.setCompoundDrawables(null, null, null, null);
            mtv_filt_doer.setClickable(false);
        } else {
            GlobalContact user = mDoerList.get(0);
            String text = user.name;

            if (mDoerList.size() > 1) {
                text += " " + getString(R.string.task_filt_user_num, mDoerList.size());
            }
            mtv_filt_doer.setText(text + "  ");

            mtv_filt_doer.setTextColor(Color.WHITE);
            Drawable drawable = getResources().getDrawable(R.drawable.close);
            drawable.setBounds(0, 0, 24, 24);
            mtv_filt_doer.setCompoundDrawables(null, null, drawable, null);

            mtv_filt_doer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDoerList.clear();
                    updateDoerViews();
                }
            });

            mtv_filt_doer.setBackgroundResource(R.drawable.event_range_public);
        }
    }

    private void clickFiltTime() {
        Intent intent = new Intent(this, SetDateSpanActivity.class);

        // The current span is passed on as the starting value only when both bounds are set.
        if (startTime > 0 && endTime > 0) {
            intent.putExtra("init_start_date", startTime);
            intent.putExtra("init_end_date", endTime);
        }

        intent.putExtra("limit_only_date", true);
        intent.putExtra("start_can_early_than_now", true);
        startActivityForResult(intent, REQ_CODE_SET_TIME);
    }

    private void doFileTimeBack(Intent data) {
        // A missing extra gives 0, which updateTimeSpanViews shows as not selected.
        startTime = data.getLongExtra("result_start_date", 0);
        endTime = data.getLongExtra("result_end_date", 0);

        updateTimeSpanViews();
    }

    private void updateTimeSpanViews() {
        if (startTime > 0 && endTime > 0) {
            // Both bounds are shown as dates only, joined by " ~ ".
            String start_date = TimeUtil.fromatMillisecond("yyyy/MM/dd", startTime);
            String end_date = TimeUtil.fromatMillisecond("yyyy/MM/dd", endTime);
            String str = start_date + " ~ " + end_date;
            mtv_filt_time.setText(str);
        } else {
            mtv_filt_time.setText(R.string.common_has_not_select);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled child screen changes nothing, so the previous time or contact selection
        // stays as it was.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQ_CODE_SET_TIME:
                    doFileTimeBack(data);
                    break;
                case REQ_CODE_SELECT_DOER:
                    doSelectDoersBack(data);
                    break;
                case REQ_CODE_SELECT_DISPATCHER:
                    doSelectDispatcherBack(data);
                    break;
            }
        }
    }

}

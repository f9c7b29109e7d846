/*
 * Lists the user's own calendars and colleagues' calendars, each with a checkbox, and saves which
 * ones the schedule day lists should show. reqCalendars loads both lists and rebuilds mHidden, the
 * set of unticked calendar ids, from the saved preference. The adapter reads the lists and
 * mHidden, and checkbox changes write only to mHidden. Pressing OK after a successful load turns
 * mHidden into the saved list of shown ids, posts a ScheduDataUpdated event so the day lists
 * reload, and closes the screen.
 */
package com.synetix.joywok.activity.schedu;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.dao.Preferences;
import com.synetix.joywok.data.JMCalendar;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.CalendarListWrap;
import com.synetix.joywok.events.CalendarEvent;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.net.CalendarReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.view.adapter.SectionedRecyclerViewAdapter_jw;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

/** 我的和同事的日历列表 */

public class CalendarListActivity extends BaseActionBarActivity {
    /** The ids of the calendars whose schedules the day lists show, comma-separated; absent for all. */
    public static final String PREF_SHOWN_CALENDARS = "schedu_shown_calendars";

    private RecyclerView mRecyclerView = null;
    /**
     * A successful load replaces both lists rather than adding to them. mHidden holds the ids of
     * unticked calendars from either list.
     */
    private List<JMCalendar> mMine = new ArrayList<>();
    private List<JMCalendar> mColleagues = new ArrayList<>();
    private Set<String> mHidden = new HashSet<>();
    /**
     * Set only by a successful load; until then checkData fails and the OK button does nothing.
     */
    private boolean mLoaded = false;
    private MyAdapter mAdapter = new MyAdapter();

    private TextView mButtonOK = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_calendar_list);

        initViews();

        WindowManager.LayoutParams localLayoutParams = this.getWindow().getAttributes();
        // Adds the translucent status bar flag to the window's existing flags instead of replacing
        // them.
        localLayoutParams.flags = (WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | localLayoutParams.flags);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.schedu_calendar);
        reqCalendars();
    }

    /** The saved choice as a list of calendar ids, or null when every calendar is shown. */
    public static List<String> shownCalendars() {
        String shown = Preferences.getString(PREF_SHOWN_CALENDARS, null);
        return shown == null ? null : new ArrayList<>(Arrays.asList(TextUtils.split(shown, ",")));
    }

    private void reqCalendars() {
        CalendarReq.calendarList(this, new BaseReqCallback<CalendarListWrap>() {
            @Override
            public void onSuccess(BaseWrap wrap) {
                super.onSuccess(wrap);
                // A null wrap or missing allCalendars leaves the previous lists, mHidden and
                // mLoaded untouched. A null list inside the response becomes an empty one.
                CalendarListWrap.Calendars all = wrap == null ? null : ((CalendarListWrap) wrap).allCalendars;
                if (all != null) {
                    mMine = all.myCalendars != null ? all.myCalendars : new ArrayList<JMCalendar>();
                    mColleagues = all.flwCalendars != null ? all.flwCalendars : new ArrayList<JMCalendar>();
                    mHidden.clear();
                    // Every calendar absent from the saved list is hidden, including any created
                    // since the list was saved; with no saved list, nothing is hidden. For
                    // example, a saved "a,b" with calendars a, b and c gives mHidden {c}.
                    List<String> shown = shownCalendars();
                    for (JMCalendar c : allCalendars()) {
                        if (shown != null && !shown.contains(c.id)) {
                            mHidden.add(c.id);
                        }
                    }
                    mLoaded = true;
                    mAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public Class getWrapClass() {
                return CalendarListWrap.class;
            }
        });
    }

    private List<JMCalendar> allCalendars() {
        List<JMCalendar> all = new ArrayList<>(mMine);
        all.addAll(mColleagues);
        return all;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.sns_post_menu, menu);
        MenuItem item = menu.findItem(R.id.itemOK);
        // The OK action is a custom view set on the menu item, so its taps go to the listener
        // below.
        View v = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.contact_confirm_button, null);
        mButtonOK = ((TextView) v.findViewById(R.id.buttonOK));
        mButtonOK.setText(R.string.ok);
        mButtonOK.setTextColor(getResources().getColor(R.color.theme_color_07));
        mButtonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkData()) {
                    reqEditCalendarlList();
                }
            }
        });
        item.setActionView(v);
        return true;
    }

    private void initViews() {
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setAdapter(mAdapter);
    }

    private boolean checkData() {
        return mLoaded;
    }

    private void reqEditCalendarlList() {
        // The preference stores shown ids, not hidden ones, in list order, mine first. When
        // nothing is hidden, null is saved instead of the full list, which shownCalendars reports
        // as every calendar shown. For example, calendars a, b and c with b unticked save "a,c".
        List<String> shown = new ArrayList<>();
        for (JMCalendar c : allCalendars()) {
            if (!mHidden.contains(c.id)) {
                shown.add(c.id);
            }
        }
        Preferences.saveString(PREF_SHOWN_CALENDARS, mHidden.isEmpty() ? null : TextUtils.join(",", shown));
        // Posted after the preference is written, so subscribers that reload read the new choice.
        CalendarEvent.ScheduDataUpdated reload = new CalendarEvent.ScheduDataUpdated(0, Long.MAX_VALUE);
        reload.type = 1; // every day list, mine and all, reloads
        EventBus.getDefault().post(reload);
        finish();
    }

    /**
     * Three sections, each with a header and no footer: section 0 is a single hide-all row,
     * section 1 holds the user's calendars and section 2 colleagues' calendars. Section 0 shows
     * its row even before the lists load.
     */
    private class MyAdapter extends SectionedRecyclerViewAdapter_jw<HeaderViewHolder, RecyclerView.ViewHolder, RecyclerView.ViewHolder> {
        private final int ITEM_TYPE_HIDE_ALL = 10;
        private final int ITEM_TYPE_NORMAL = 11;

        @Override
        protected int getSectionCount() {
            return 3;
        }

        @Override
        protected int getItemCountForSection(int section) {
            // Section 0 always counts one row; the other counts follow the current lists, so
            // replacing them needs notifyDataSetChanged.
            return section == 0 ? 1 : section == 1 ? mMine.size() : mColleagues.size();
        }

        @Override
        protected boolean hasHeaderInSection(int section) {
            return true;
        }

        @Override
        protected boolean hasFooterInSection(int section) {
            return false;
        }

        @Override
        protected int getSectionItemViewType(int section, int position) {
            return section == 0 ? ITEM_TYPE_HIDE_ALL : ITEM_TYPE_NORMAL;
        }

        @Override
        protected HeaderViewHolder onCreateSectionHeaderViewHolder(ViewGroup parent, int viewType) {
            return getHeaderHolder();
        }

        @Override
        protected RecyclerView.ViewHolder onCreateSectionFooterViewHolder(ViewGroup parent, int viewType) {
            return null;
        }


        @Override
        protected RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            if (viewType == ITEM_TYPE_HIDE_ALL) {
                View view = View.inflate(CalendarListActivity.this, R.layout.item_recyc_schedu_hide_all, null);
                holder = new HideAllViewHolder(view);
            } else if (viewType == ITEM_TYPE_NORMAL) {
                holder = getNormalItemViewHolder();
            }
            return holder;
        }

        @Override
        protected void onBindSectionHeaderViewHolder(HeaderViewHolder holder, int section) {
            // Section 0's header ends with empty text, so the hide-all row sits under a blank
            // header.
            holder.textView.setText(section == 0 ? "" : "Header");
            if (section == 0) {
                holder.textView.setText("");
            } else if (section == 1) {
                holder.textView.setText(R.string.schedu_list_mine);
            } else if (section == 2) {
                holder.textView.setText(R.string.schedu_list_colleague);
            }
        }

        @Override
        protected void onBindSectionFooterViewHolder(RecyclerView.ViewHolder holder, int section) {

        }

        @Override
        protected void onBindItemViewHolder(RecyclerView.ViewHolder holder, int section, int position) {
            // Rows in section 1 come from mMine and rows in section 2 from mColleagues, with
            // position as the list index. The flag chooses the name format.
            if (holder instanceof NormalItemViewHolder) {
                ((NormalItemViewHolder) holder).bindData((section == 1 ? mMine : mColleagues).get(position), section == 1);
            } else {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Hides every loaded calendar, then rebinds so each checkbox shows
                        // unticked. Nothing is saved until OK.
                        for (JMCalendar c : allCalendars()) {
                            mHidden.add(c.id);
                        }
                        notifyDataSetChanged();
                    }
                });
            }
        }
    }

    private HeaderViewHolder getHeaderHolder() {
        View view = View.inflate(this, R.layout.head_recyc_simple_text, null);
        return new HeaderViewHolder(view);
    }

    private RecyclerView.ViewHolder getNormalItemViewHolder() {
        View view = View.inflate(this, R.layout.item_recyc_schedu, null);
        return new NormalItemViewHolder(view);
    }

    /**
     * The header layout must contain a TextView with the id textview.
     */
    class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView textView = null;

        public HeaderViewHolder(View view) {
            super(view);
            textView = (TextView) view.findViewById(R.id.textview);
        }
    }

    /**
     * Holds no views of its own; its click listener is attached in onBindItemViewHolder.
     */
    class HideAllViewHolder extends RecyclerView.ViewHolder {
        public HideAllViewHolder(View view) {
            super(view);
        }
    }

    class NormalItemViewHolder extends RecyclerView.ViewHolder {
        View mView = null;
        CheckBox checkBox = null;
        ImageView ivAvatar = null;
        ImageView ivPoint = null;
        TextView tvName = null;
        View vEdit = null;

        public NormalItemViewHolder(View view) {
            super(view);
            mView = view;
            checkBox = (CheckBox) mView.findViewById(R.id.checkbox);
            ivAvatar = (ImageView) mView.findViewById(R.id.riv_avatar);
            ivPoint = (ImageView) mView.findViewById(R.id.iv_color_point);
            tvName = (TextView) mView.findViewById(R.id.tv_name);
            vEdit = mView.findViewById(R.id.view_edit);
        }

        void bindData(final JMCalendar calendar, boolean isMyCalendar) {
            // Both this line and the colleague title below read calendar.user, so each calendar
            // must carry a user.
            JWDataHelper.shareDataHelper().setImageToViewWithRelativeUrl(calendar.user.avatar_l, ivAvatar, R.drawable.default_avatar);
            int color = getResources().getColor(R.color.calendar_default);
            // Only a six-character value is tried, after prefixing '#'; for example, "3a7bd5"
            // becomes "#3a7bd5". Any other length, or a string that parseColor rejects, keeps the
            // default calendar colour.
            if (calendar.color != null && calendar.color.length() == 6) {
                try {
                    color = Color.parseColor("#" + calendar.color);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            ivPoint.setImageDrawable(new ColorDrawable(color));
            // Own calendars show just their name. Colleagues' calendars use the formatted title
            // built from the owner's name and the calendar name.
            tvName.setText(isMyCalendar ? calendar.name : getString(R.string.calendar_handled_title, calendar.user.name, calendar.name));
            // The old listener is removed before setChecked. Otherwise rebinding a recycled holder
            // would fire it and write this calendar's state into mHidden under the previous
            // calendar's id.
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(!mHidden.contains(calendar.id));
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Ticked means shown, so only unticked ids stay in mHidden; the set ignores
                    // duplicate adds.
                    if (isChecked) {
                        mHidden.remove(calendar.id);
                    } else {
                        mHidden.add(calendar.id);
                    }
                }
            });
            mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping anywhere on the row toggles the checkbox, which goes through the
                    // listener above and updates mHidden.
                    checkBox.toggle();
                }
            });
        }
    }
}

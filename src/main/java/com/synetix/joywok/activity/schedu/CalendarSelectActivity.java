/*
 * Shows the user's calendars in a sectioned list and hands the tapped one back to the calling
 * screen. onCreate builds the list and the toolbar, then reqCalendars loads the data behind a
 * waiting dialog. The request callback stores the response in allCalendars and refreshes
 * MyAdapter. MyAdapter rebuilds its sections from that field every time the section count is
 * requested, so allCalendars is the only source of rows. Tapping a row calls onSelect, which
 * returns the JMCalendar under EXTRA_RESULT with RESULT_OK and closes the screen.
 */
package com.synetix.joywok.activity.schedu;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.data.JMCalendar;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.MyCalendarsWrap;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.net.CalendarReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.util.DialogUtil;
import com.synetix.joywok.view.adapter.SectionedRecyclerViewAdapter_jw;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CalendarSelectActivity extends BaseActionBarActivity{
	/**
	 * Key of the result Intent extra that carries the picked JMCalendar back to the caller.
	 */
	public final static String EXTRA_RESULT = "select_calendar";
	
	private RecyclerView mRecyclerView = null;
	private MyAdapter mAdapter = new MyAdapter();
	private JWDataHelper mDataHelper = null;
	/**
	 * Latest calendars response, null until a cache or network callback delivers one; MyAdapter
	 * reads it directly rather than holding its own copy.
	 */
	private MyCalendarsWrap.Calendars allCalendars = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_calendar_select);
		
		initViews();
		
		// The translucent status flag is OR-ed into the existing window flags, so flags already
		// set on the window are kept.
		final WindowManager.LayoutParams lo = getWindow().getAttributes();
		lo.flags = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | lo.flags;
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(R.string.calendar_select);
		
		// Fetched before reqCalendars because ItemViewHolder.bindData uses it to load avatars once
		// rows are bound.
		mDataHelper = JWDataHelper.shareDataHelper();
		
		reqCalendars();
	}
	
	private void initViews() {
		mRecyclerView = findViewById(R.id.recycler_view);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		mRecyclerView.setLayoutManager(layoutManager);
		mRecyclerView.setItemAnimator(new DefaultItemAnimator());
		mRecyclerView.setAdapter(mAdapter);
	}
	
	private void reqCalendars() {
		// The dialog opened here is closed by onCachBack when a cached result arrives, or
		// otherwise by onCompleted.
		DialogUtil.waitingDialog(this);
		CalendarReq.myCalendars(this, new BaseReqCallback<MyCalendarsWrap>() {

			
			@Override
			public Class getWrapClass() {
				return MyCalendarsWrap.class;
			}
			
			@Override
			public void onSuccess(BaseWrap wrap) {
				super.onSuccess(wrap);
				if (wrap != null) {
					// The field is overwritten even when the response carries no calendars, but
					// the adapter is refreshed only for a non-null value.
					allCalendars = ((MyCalendarsWrap) wrap).allCalendars;
					if (allCalendars != null) {
						mAdapter.notifyDataSetChanged();
					}
				}
			}

			@Override
			public boolean onCachBack(BaseWrap wrap) {
				if (wrap != null) {
					onSuccess(wrap);
					DialogUtil.dismissDialog();
				}
				return true;
			}

			@Override
			public void onCompleted() {
				super.onCompleted();
				DialogUtil.dismissDialog();
			}
		});
	}
	
	/**
	 * Finishes the screen with the chosen calendar as the result; every row click ends here.
	 */
	private void onSelect(JMCalendar calendar) {
		Intent intent = new Intent();
		intent.putExtra(EXTRA_RESULT, calendar);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	private HeaderViewHolder getHeaderHolder() {
		// Inflated with a null parent, so the view gets no layout params from the RecyclerView.
		View view = View.inflate(this, R.layout.head_recyc_simple_text, null);
		return new HeaderViewHolder(view);
	}
	
	private ItemViewHolder getItemViewHolder() {
		View view = View.inflate(this, R.layout.item_recyc_schedu_2, null);
		return new ItemViewHolder(view);
	}
	
	class ItemViewHolder extends RecyclerView.ViewHolder {
		View mView = null;
		ImageView ivAvatar = null;
		ImageView ivPoint = null;
		TextView tvName = null;
		JMCalendar mCalendar = null;
		
		public ItemViewHolder(View itemView) {
			super(itemView);
			mView = itemView;
			ivAvatar = mView.findViewById(R.id.riv_avatar);
			ivPoint = mView.findViewById(R.id.iv_color_point);
			tvName = mView.findViewById(R.id.tv_name);
		}
		
		/**
		 * calendar.color is expected as six hex digits without '#', e.g. "ff8800" becomes #ff8800;
		 * any other length or a parse failure keeps the calendar_default color. Own calendars show
		 * only their name, and handled ones format the owner's name and the calendar name into
		 * calendar_handled_title.
		 */
		public void bindData(JMCalendar calendar, boolean isMyCalendar) {
			mCalendar = calendar;
			mDataHelper.setImageToViewWithRelativeUrl(calendar.user.avatar_l, ivAvatar,
					R.drawable.default_avatar);
			int color = getResources().getColor(R.color.calendar_default);
			if (calendar.color != null && calendar.color.length() == 6) {
				try {
					color = Color.parseColor("#" + calendar.color);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			ivPoint.setImageDrawable(new ColorDrawable(color));
			String s = isMyCalendar ? calendar.name :
					getString(R.string.calendar_handled_title, 
							calendar.user.name, 
							calendar.name);
			tvName.setText(s);
			// The listener reads mCalendar at click time, so a recycled holder always reports the
			// calendar it was bound to last.
			mView.setOnClickListener(clickListener);
		}
		
		private View.OnClickListener clickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onSelect(mCalendar);
			}
		};
	}
	
	class HeaderViewHolder extends RecyclerView.ViewHolder {
		TextView textView = null;
		public HeaderViewHolder(View view) {
			super(view);
			textView = view.findViewById(R.id.textview);
		}
	}
	
	
	
	/**
	 * Sectioned adapter with one header per non-empty calendar group, item rows, and no footers.
	 */
	private class MyAdapter extends SectionedRecyclerViewAdapter_jw<HeaderViewHolder, 
			ItemViewHolder, RecyclerView.ViewHolder> {
		
		/**
		 * datas maps a section key to its calendar list, and keys holds the section order: own
		 * calendars first, then handled ones, each added only when its list is non-empty.
		 */
		private Map<String, List<JMCalendar>> datas = new HashMap<>();
		private List<String> keys = new ArrayList<>();
		
		private final String KEY_MY = "my";
		private final String KEY_FLW = "flw";
		
		private void initDatas() {
			datas.clear();
			keys.clear();
			if (allCalendars == null) {
				return;
			}
			if (allCalendars.myCalendars != null
					&& allCalendars.myCalendars.size() > 0) {
				datas.put(KEY_MY, allCalendars.myCalendars);
				keys.add(KEY_MY);
			}
			if (allCalendars.assCalendars != null
					&& allCalendars.assCalendars.size() > 0) {
				datas.put(KEY_FLW, allCalendars.assCalendars);
				keys.add(KEY_FLW);
			}
		}

		@Override
		protected int getSectionCount() {
			// Rebuilding here makes every count query re-read allCalendars, so
			// notifyDataSetChanged alone picks up a new response; e.g. 3 own and 0 handled
			// calendars give keys ["my"] and one section.
			initDatas();
			return keys.size();
		}

		@Override
		protected int getItemCountForSection(int section) {
			// Relies on initDatas having run in getSectionCount, so the key at this index is
			// present in datas.
			return datas.get(keys.get(section)).size();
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
		protected CalendarSelectActivity.HeaderViewHolder onCreateSectionHeaderViewHolder(
				ViewGroup parent, int viewType) {
			return getHeaderHolder();
		}

		@Override
		protected RecyclerView.ViewHolder onCreateSectionFooterViewHolder(
				ViewGroup parent, int viewType) {
			return null;
		}

		@Override
		protected CalendarSelectActivity.ItemViewHolder onCreateItemViewHolder(
				ViewGroup parent, int viewType) {
			return getItemViewHolder();
		}

		@Override
		protected void onBindSectionHeaderViewHolder(
				CalendarSelectActivity.HeaderViewHolder holder, int section) {
			String sectionKey = keys.get(section);
			// Any key other than KEY_MY is the handled-calendars section.
			if (KEY_MY.equals(sectionKey)) {
				holder.textView.setText(R.string.calendar_yours);
			} else {
				holder.textView.setText(R.string.calendar_your_handle);
			}
		}

		@Override
		protected void onBindSectionFooterViewHolder(RecyclerView.ViewHolder holder,
				int section) {
		}

		@Override
		protected void onBindItemViewHolder(CalendarSelectActivity.ItemViewHolder holder, 
				int section, int position) {
			String sectionKey = keys.get(section);
			JMCalendar calendar = datas.get(sectionKey).get(position);
			// Sets the user type and fixes the avatar on the calendar object held in allCalendars,
			// before bindData loads avatar_l; this runs again on every bind.
			calendar.user.type = "jw_n_user";
			calendar.user.fixUserAvatar();
			
			holder.bindData(calendar, KEY_MY.equals(sectionKey));
		}
		
	}
		
}

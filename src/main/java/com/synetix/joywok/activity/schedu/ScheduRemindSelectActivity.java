/*
 * Lists fixed reminder choices and returns the chosen JMScheduRemind under EXTRA_RESULT with
 * RESULT_OK. The labels come from a string array resource, and initDatas builds a remind object
 * for each label index. A separate "none" view returns a remind whose type is REMIND_TYPE_NONE.
 * initDatas must run before initViews, because the list adapter is built from mSelections.
 */
package com.synetix.joywok.activity.schedu;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.data.JMScheduRemind;

public class ScheduRemindSelectActivity extends BaseActionBarActivity{
	public static final String EXTRA_RESULT = "select_remind";
	public static final String REMIND_TYPE_NONE = "none";
	
	private TextView mTvNullRemind = null;
	private ListView mListView = null;
	
	private JMScheduRemind[] mReminds = null;
	private String[] mSelections = null;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_schedu_remind_select);
		initDatas();
		initViews();
		
		final WindowManager.LayoutParams lo = getWindow().getAttributes();
		lo.flags = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | lo.flags;
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(R.string.schedu_remind);
	}
	
	private void initDatas() {
		mSelections = getResources().getStringArray(R.array.schedu_remind_selections);
		
		// second argument is the unit: 2 = minutes, 3 = hours
		mReminds = new JMScheduRemind[mSelections.length];
		// Index i here pairs with the label at index i in mSelections, e.g. index 4 is 1 with unit
		// 3 (hours).
		mReminds[0] = new JMScheduRemind(0, 2);
		mReminds[1] = new JMScheduRemind(5, 2);
		mReminds[2] = new JMScheduRemind(15, 2);
		mReminds[3] = new JMScheduRemind(30, 2);
		mReminds[4] = new JMScheduRemind(1, 3);
		mReminds[5] = new JMScheduRemind(2, 3);
		mReminds[6] = new JMScheduRemind(24, 3);
		mReminds[7] = new JMScheduRemind(48, 3);
		mReminds[8] = new JMScheduRemind(168, 3);
		
	}
	
	private void initViews() {
		mTvNullRemind = findViewById(R.id.tv_null_remind);
		
		mListView = findViewById(R.id.listview);
		mListView.setAdapter(new ArrayAdapter<String>(this, R.layout.item_list_simple_text
				, R.id.textview, mSelections));
		mTvNullRemind.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A new object is created on each tap, carrying only the none type.
				JMScheduRemind noneRemind = new JMScheduRemind();
				noneRemind.type = REMIND_TYPE_NONE;
				onSelect(noneRemind);
			}
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The stored object itself gets desc set and is returned, so picking the same row
				// again reuses that instance.
				JMScheduRemind select = ScheduRemindSelectActivity.this.mReminds[position];
				select.desc = mSelections[position];
				onSelect(select);
			}
		});
	}
	
	private void onSelect(JMScheduRemind remind) {
		Intent intent = new Intent();
		intent.putExtra(EXTRA_RESULT, remind);
		setResult(RESULT_OK, intent);
		finish();
	}
}

/*
 * Shows either public (subscription) accounts or app accounts in one ListView, chosen by the
 * ACCOUNT_TYPE intent extra. onCreate picks the list endpoint, and initData then shows any cached
 * JMSubscriptions at once and also requests fresh data. Both paths end in setData, which for
 * public accounts runs update to sort the rows and insert a section marker. MyAdapter draws rows
 * from the shared subscriptions list and stores a ViewHolder holding the row's subscription in
 * each row's tag. The click listeners read that tag back to open details or the pubsub screen, and
 * the follow button toggles isfollow and calls the subscribe or unsubscribe endpoint.
 */
package com.synetix.joywok.contact;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.WebViewActivity;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.data.JMStatus;
import com.synetix.joywok.data.JMSubscription;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.yochat.JWChatTool;
import com.synetix.joywok.yochat.PubsubActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

public class AccountActivity extends BaseActionBarActivity {
	/**
	 * Intent extra key read in onCreate; 1 selects app accounts and 2 public accounts, while a
	 * missing extra gives 0, which matches neither branch and leaves url unset.
	 */
	public static final String ACCOUNT_TYPE = "account_type";
	public static final int APP_ACCOUNT = 1;
	public static final int PUB_ACCOUNT = 2;
	private int type;
	private String url;
	private ProgressBar pb;
	private TextView mTitle;
	MyAdapter adapter;
	private ListView list;
	private List<JMUser> users;
	private ArrayList<JMSubscription> subscriptions = new ArrayList<JMSubscription>();
	/**
	 * Marker row that update inserts before the first unfollowed account; getView draws any row
	 * whose id is null as a title row instead of an account row.
	 */
	private JMSubscription nss = new JMSubscription(); //no follow flag
	/**
	 * Set by update and used only to choose the header title text.
	 */
	private boolean isContainFollow = false;
	private boolean isContainUnfollow = false;
	private JWDataHelper dataHelper;
	private View pubHeadView;
	private JMStatus status;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_base_listview_activity);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
		setSupportActionBar(toolbar);
		type = getIntent().getIntExtra(ACCOUNT_TYPE, 0);
		initView();
		setStyle();
		// The url is assigned after initView and setStyle, which depend only on type, but before
		// initData, which uses url as both the cache key and the request path.
		if(type==APP_ACCOUNT){
			url="/api2/appaccount/list?";
		}else if(type==PUB_ACCOUNT){
			url="/api2/pubaccount/list?";
		}
		initData();
	}
	
	/**
	 * Only public accounts get the header title view, and it stays hidden until update has chosen
	 * its text.
	 */
	private void initView() {
		list = (ListView) findViewById(R.id.lv_personal_list);
		pb = (ProgressBar) findViewById(R.id.pb);
		if(type==PUB_ACCOUNT){
			list.setOnItemClickListener(new PubOnItemClickListener());
			pubHeadView = View.inflate(this, R.layout.item_title, null);
			mTitle = (TextView) pubHeadView.findViewById(R.id.tv_title);
			list.addHeaderView(pubHeadView);
			pubHeadView.setVisibility(View.GONE);
		}else if(type==APP_ACCOUNT){
			list.setOnItemClickListener(new AppOnItemClickListener());
		}
		adapter = new MyAdapter();
		list.setAdapter(adapter);
	}
	
	/**
	 * Cached data is shown first with isCache true and is then replaced by the network result with
	 * isCache false, so an empty cached list never triggers the app-account redirect in setData.
	 */
	private void initData() {
		dataHelper = JWDataHelper.shareDataHelper();
		Hashtable<String, Object> cachedData = dataHelper.getJWDataCache(url);
		if(cachedData!=null){
			Set<String> keys = cachedData.keySet();
			for (String key : keys) {
				if("JMSubscriptions".equals(key)){
					subscriptions = (ArrayList<JMSubscription>) cachedData.get(key);
				}
			}
			setData(true);
		}
		dataHelper.getJWData(this, url, new HttpUtil.HttpUtilListener(){
			@Override
			public void onSuccessJson(Hashtable<String, Object> data) {
				super.onSuccessJson(data);
				Set<String> keys = data.keySet();
				for (String key : keys) {
					if("JMSubscriptions".equals(key)){
						subscriptions = (ArrayList<JMSubscription>) data.get(key);
						break;
					}
				}
				setData(false);
			}
			@Override
			public void onFail() {
				super.onFail();
				Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
				pb.setVisibility(View.GONE);
			}
		});
	}
	
	private void setStyle() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(R.string.contact_sub_account);
		if(type==PUB_ACCOUNT){
			getSupportActionBar().setTitle(R.string.contact_sub_account);
		}else if(type==APP_ACCOUNT){
			getSupportActionBar().setTitle(R.string.contact_app_account);
		}
	}
	
	/**
	 * isCache matters only for app accounts: an empty or null list from the network opens the
	 * /api2/init/application web page in a WebViewActivity and finishes this activity, returning
	 * before the adapter is refreshed.
	 */
	private void setData(boolean isCache) {
		pb.setVisibility(View.GONE);
		
		if (type == PUB_ACCOUNT) { 
			list.setEmptyView(findViewById(R.id.rl_default_pubaccount));
			update();
		} else if (type == APP_ACCOUNT) {
			if (!isCache && (subscriptions == null || subscriptions.size() == 0)) {
				Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
				String url = dataHelper.getFullUrl("/api2/init/application?");
				intent.putExtra(WebViewActivity.URL, url);
				intent.putExtra("title", getResources().getString(R.string.contact_app_account));
				intent.putExtra(WebViewActivity.SHARE_URL, false);
				startActivity(intent);
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				finish();
				return;
			}
		}
		
		
		if(adapter!=null){
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Removing the old marker first keeps repeated calls from stacking markers. The list is then
	 * sorted by priority, highest first, and scanned for follow state, and the marker goes in
	 * before the first unfollowed row. Example: priorities 5, 3, 1 with isfollow 1, 0, 0, all
	 * sub_type 1, gives index 1, so the marker is inserted at position 1 and the header reads
	 * your_follow.
	 */
	public void update() {
		subscriptions.remove(nss);
		if (subscriptions != null) {
			Collections.sort(subscriptions, new Comparator<JMSubscription>() {
				@Override
				public int compare(JMSubscription s1, JMSubscription s2) {
					// Negating the difference sorts in descending order: s1 priority 2 and s2
					// priority 5 give x = -3, the method returns 3, and s2 sorts first.
					int x = s1.getPriority() - s2.getPriority(); 
					return -x;
				}
			});
			isContainFollow = false;
			isContainUnfollow = false;
			int index = -1;
			for (int i=0; i<subscriptions.size(); ++i) {
				JMSubscription sub = subscriptions.get(i);
				// Rows with a null id, such as the marker, are not counted.
				if (sub.id != null) {
					if (sub.sub_type == 1) {
						if (sub.isfollow == 0) {
							isContainUnfollow = true;
							if (index == -1) {
								index = i;
							}
						} else {
							isContainFollow = true;
						}
					} else {
						isContainFollow = true;
					}
				}
			}
			// When the first row is already unfollowed, no marker is added and the header title
			// alone labels the block.
			if (index != -1 && index != 0) {
				subscriptions.add(index, nss);
			}
			
			// The followed title wins whenever at least one followed row exists.
			if (isContainFollow && mTitle != null) {
				mTitle.setText(R.string.your_follow);
			} else if (isContainUnfollow && mTitle != null) {
				mTitle.setText(R.string.your_add_follow);
			}
		}
		
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		pubHeadView.setVisibility(View.VISIBLE);
	}
	
	class MyAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return subscriptions.size() != 0 ? subscriptions.size() : 0;
		}
		@Override
		public Object getItem(int position) {
			return null;
		}
		@Override
		public long getItemId(int position) {
			return 0;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			JMSubscription sub = null;
			int logo = R.drawable.pubaccount;
			if (type == PUB_ACCOUNT) {
				sub = subscriptions.get(position);
				if (sub.id == null) {
					convertView = View.inflate(AccountActivity.this, R.layout.item_title, null);
					((TextView)convertView.findViewById(R.id.tv_title)).setText(R.string.your_add_follow);
					return convertView;
				}
			} else if (type == APP_ACCOUNT) {
				sub = subscriptions.get(position);
				logo = R.drawable.appaccount;
			}
			
			// Recycled rows keep their holder, and the holder's sub is rebound on every call.
			if (convertView != null && convertView.getTag() != null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				holder = new ViewHolder();
				convertView = View.inflate(AccountActivity.this, R.layout.item_pubaccount, null);
				holder.name = (TextView) convertView.findViewById(R.id.tv_name);
				holder.description = (TextView) convertView.findViewById(R.id.tv_description);
				holder.logo = (ImageView) convertView.findViewById(R.id.iv_head_photo);
				holder.subscription = (TextView) convertView.findViewById(R.id.subscription);
				if (type == PUB_ACCOUNT) {
					// The follow listener is attached only when the row is created; the position
					// tag set below on every bind makes a recycled button act on its current row.
					holder.subscription.setOnClickListener(onClick);
				}
			}
			holder.sub = sub;
			convertView.setTag(holder);
			
			if (type == PUB_ACCOUNT) {
				holder.subscription.setTag(Integer.valueOf(position));
				// The follow button appears only for sub_type 1, green with the follow text when
				// isfollow is 0 and red with the unfollow text otherwise; mutate keeps the color
				// change from affecting other views that share the same background drawable.
				if (sub.sub_type == 1) {
					holder.subscription.setVisibility(View.VISIBLE);
					int color;
					if (sub.isfollow ==  0) {
						holder.subscription.setText(R.string.contact_follow);
						color = 0xFF009900;
					} else {
						color = 0xFFBB0000;
						holder.subscription.setText(R.string.contact_unfollow);
					}
					
					GradientDrawable myGrad = (GradientDrawable)holder.subscription.getBackground().mutate();
					myGrad.setColor(color);
				} else {
					holder.subscription.setVisibility(View.GONE);
				}

			}
			// The type-specific default drawable chosen at the top of getView is passed along with
			// the subscription's logo.
			dataHelper.setImageToView(4, sub.logo, holder.logo, logo, dataHelper.getLayoutSize(holder.logo));

			holder.name.setText(sub.name);
			holder.description.setText(sub.description);
			return convertView;
		}
		
	}
	
	/**
	 * sub lets the click listeners recover a row's subscription from the row view's tag.
	 */
	class ViewHolder {
		TextView name;
		TextView description;
		TextView job;
		ImageView image;
		ImageView logo;
		TextView subscription;
		JMSubscription sub;

	}
	
	/**
	 * Header and marker rows have no holder tag and are ignored. Unfollowed sub_type 1 accounts
	 * open SubAccountDetailActivity with a BareJID made from the id and the pubsub domain; every
	 * other account opens the pubsub screen directly.
	 */
	class PubOnItemClickListener implements AdapterView.OnItemClickListener{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (view.getTag() == null) {
				return;
			}
			JMSubscription sub = ((ViewHolder)view.getTag()).sub;
			if (sub == null) {
				return;
			}
			if (sub.sub_type == 1 && sub.isfollow == 0) {
				Intent intent = new Intent(getApplicationContext(), SubAccountDetailActivity.class);
				intent.putExtra("JMSubscription", sub);
				intent.putExtra("BareJID", sub.id + "@pubsub.app." + JWChatTool.DOMAIN);
				startActivity(intent);
			}else{
				PubsubActivity.pubsubWithItem(AccountActivity.this, sub,"pubsub.app.joywok.com");
			}

		}	
	}
	
	/**
	 * Every app-account row opens the pubsub screen with the app service address.
	 */
	class AppOnItemClickListener implements AdapterView.OnItemClickListener{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			JMSubscription sub = ((ViewHolder)view.getTag()).sub;
			PubsubActivity.pubsubWithItem(AccountActivity.this, sub,"app.app.joywok.com");
		}
		
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_null, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
	
	/**
	 * The position comes from the tag that getView sets on the button. sub is final so that the
	 * failure callbacks restore the same object even after update has re-sorted the list.
	 */
	View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int position = (Integer)v.getTag();
			final JMSubscription sub = subscriptions.get(position);
			if (sub.sub_type != 1) return;
			// The flag flips before the request completes, so the row updates immediately through
			// update(). onFail shows a toast and flips the flag back.
			if (sub.isfollow == 0) {
				sub.isfollow = 1;
				String url = "/api2/pubaccount/subscribe?id=" + sub.id; 
				dataHelper.getJWData(AccountActivity.this, url, new HttpUtil.HttpUtilListener() {
					@Override
					public void onSuccessJson(Hashtable<String, Object> data) {
						super.onSuccessJson(data);
						Toast.makeText(getApplicationContext(), R.string.follow_ok, Toast.LENGTH_SHORT).show();
					}
					@Override
					public void onFail() {
						super.onFail();
						Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
						sub.isfollow = 0;
						update();
					}
				});
			} else {
				sub.isfollow = 0;
				String url = "/api2/pubaccount/unsubscribe?id=" + sub.id; 
				dataHelper.getJWData(AccountActivity.this, url, new HttpUtil.HttpUtilListener() {
					@Override
					public void onSuccessJson(Hashtable<String, Object> data) {
						super.onSuccessJson(data);
						Toast.makeText(getApplicationContext(), R.string.unfollow_ok, Toast.LENGTH_SHORT).show();
					}
					@Override
					public void onFail() {
						super.onFail();
						Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
						sub.isfollow = 1;
						update();
					}
				});				
			}
			// update re-sorts the list and rebuilds the marker, so the toggled row can move into
			// or out of the unfollowed block right away.
			update();
		}
	};
}

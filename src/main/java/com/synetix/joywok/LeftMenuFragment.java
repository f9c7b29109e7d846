/*
 * Drives a side drawer that shows the signed-in user's cover, avatar and name above a list of the
 * user's other domains, and switches the app's current domain. onCreateView builds the views and
 * calls initData, whose user-info callback runs setData; the first time, setData calls
 * refreshDomain(boolean) to choose the current domain and installs the adapter. The adapter and
 * every switch path share copyDomain, which holds the domains other than the current one, and
 * user.domain, the full array. Each switch path sets the current domain on JWDataHelper, updates
 * the header label, notifies the adapter and sends a sticky domain-change broadcast so other
 * screens reload.
 */
package com.synetix.joywok;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.synetix.joywok.dao.DomainDao;
import com.synetix.joywok.data.JMDomain;
import com.synetix.joywok.data.JMStatus;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.data.JMUserDetail;
import com.synetix.joywok.entity.db.Domain;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.MyDomainsWrap;
import com.synetix.joywok.entity.net.wrap.UserinfoWrap;
import com.synetix.joywok.helper.NetHelper;
import com.synetix.joywok.helper.OperationHelper;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.net.UsersReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.net.core.RequestCallback;
import com.synetix.joywok.util.Lg;

import java.util.ArrayList;
import java.util.List;

public class LeftMenuFragment extends Fragment {

	private View view;
	private ImageView backImg;
	private ImageView headImg;
	private TextView name;
	private TextView network;

	private JWDataHelper dataHelper = JWDataHelper.shareDataHelper();
	private JMUser user;
	private JMStatus statux;

	private JMUserDetail userDetail;
	/**
	 * Becomes true after the first user detail has been applied; until then setData also chooses
	 * the current domain and builds the adapter, and initData shows the progress bar.
	 */
	public boolean isData;
	/**
	 * Last domain list received from the server; replaced on each updateDomainsAndSwitch call.
	 */
	ArrayList<JMDomain> domains;
	private NetworkAdapter adapter;

	private MainActivity activity;
	private ListView leftMenu;
	private TextView createNetwork;
	public ProgressBar pb;
	/**
	 * Domains other than the current one, in user.domain order; the adapter's rows come from here,
	 * so each path that changes the current domain rebuilds it before notifying the adapter.
	 */
	private List<JMDomain> copyDomain = new ArrayList<JMDomain>();
	int thisDomainIndex = -1;

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.left_menu, container, false);
		pb = (ProgressBar) view.findViewById(R.id.pb);
		// initView must run first because initData's callback and its visibility check use
		// leftMenu, network and createNetwork.
		initView();
		initData(false);
		return view;
	}

	private void initView() {
		activity = (MainActivity) getActivity();
		leftMenu = (ListView) view.findViewById(R.id.listDrawer);
		createNetwork = (TextView) view.findViewById(R.id.create_network_bottom);
		View titleView = View.inflate(activity, R.layout.item_network_title,
				null);
		// The header becomes list position 0, so the click listener ignores that position and
		// domain rows start at 1.
		leftMenu.addHeaderView(titleView);
		leftMenu.setOnItemClickListener(new LiftMenuOnItemClickListener());
		backImg = (ImageView) titleView.findViewById(R.id.iv_img);
		int outerwidth = getResources().getDisplayMetrics().widthPixels;
		ViewGroup.LayoutParams layoutlp = backImg.getLayoutParams();
		// Integer division happens first: a 1080-pixel screen gives 1080/5*4 = 864, a 1079-pixel
		// one 215*4 = 860.
		layoutlp.width = outerwidth / 5 * 4;
		backImg.setLayoutParams(layoutlp);
		headImg = (ImageView) titleView.findViewById(R.id.iv_head_photo);
		name = (TextView) titleView.findViewById(R.id.tv_name);
		network = (TextView) titleView.findViewById(R.id.tv_network);
		createNetwork.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						CreateNetworkActivity.class);
				// Started through the activity with CREATE_NETWORK, so the result goes to
				// MainActivity rather than this fragment.
				activity.startActivityForResult(intent, MainActivity.CREATE_NETWORK);
			}
		});
		// The initial visibility depends only on OperationHelper; initData later also requires an
		// enterprise current domain.
		createNetwork
				.setVisibility(OperationHelper.isCreateExtDomain() ? View.VISIBLE
						: View.GONE);
	}
	
	/**
	 * Appends the newly created domain to user.domain and makes it current; every previously held
	 * domain, including the old current one, goes into copyDomain. Example: with user.domain [A,
	 * B] and new C, user.domain becomes [A, B, C] and the list shows A and B.
	 */
	public void createDomainResult(JMDomain domain){
		dataHelper.setCurrentDomain(domain);
		int oldLength = user.domain.length;
		JMDomain[] domains = new JMDomain[oldLength + 1];
		copyDomain.clear();
		for (int i = 0; i < oldLength; i++) {
			copyDomain.add(user.domain[i]);
			domains[i] = user.domain[i];
		}
		domains[oldLength] = domain;
		user.domain = domains;
		network.setText(domain.name);
		adapter.notifyDataSetChanged();
		activity.refreshFragmentOnDomainChanged();
		// 发送domain改变需要重新加载数据
		Intent intent = new Intent();
		intent.setAction("com.synetix.joywok.domainchange");
		activity.sendStickyBroadcast(intent);
		activity.drawerLayout.closeDrawers();
		// The button is hidden after this switch whatever the new domain's type.
		createNetwork.setVisibility(View.GONE);
	}
	
	/**
	 * 切换到新组织
	 * 
	 * @param domain
	 */
	public void refreshDomain(JMDomain domain) {
		dataHelper.setCurrentDomain(domain);
		int oldLength = user.domain.length;
		// The array keeps its length and order; only the entry with a matching id is replaced by
		// the passed object, and every other entry is listed. If no id matches, the domain becomes
		// current without being stored in user.domain.
		JMDomain[] domains = new JMDomain[oldLength];
		copyDomain.clear();
		for (int i = 0; i < oldLength; i++) {
			domains[i] = user.domain[i];
			if (domain.id.equals(user.domain[i].id)) {
				domains[i] = domain;
			}else{
				copyDomain.add(user.domain[i]);
			}
		}
		user.domain = domains;
		network.setText(domain.name);
		adapter.notifyDataSetChanged();
		activity.refreshFragmentOnDomainChanged();
		// 发送domain改变需要重新加载数据
		Intent intent = new Intent();
		intent.setAction("com.synetix.joywok.domainchange");
		activity.sendStickyBroadcast(intent);
		activity.drawerLayout.closeDrawers();
		createNetwork.setVisibility(View.GONE);
	}

	public void refreshDomainList() {
		// A cached reply goes through onSuccess too, so it is handled the same way as a network
		// reply.
		RequestCallback<MyDomainsWrap> callback = new BaseReqCallback<MyDomainsWrap>() {
			@Override
			public boolean onCachBack(BaseWrap wrap) {
				onSuccess(wrap);
				return true;
			}

			@Override
			public void onSuccess(BaseWrap wrap) {
				super.onSuccess(wrap);
				if (wrap != null) {
					MyDomainsWrap domainsWrap = (MyDomainsWrap) wrap;
					// A null array yields an empty list, which updateDomainsAndSwitch ignores.
					ArrayList<JMDomain> domains = new ArrayList<JMDomain>();
					if (domainsWrap.myDomains != null) {
						for (JMDomain domain : domainsWrap.myDomains) {
							domains.add(domain);
						}
					}
					updateDomainsAndSwitch(domains);
				}
			}

			@Override
			public Class getWrapClass() {
				return MyDomainsWrap.class;
			}
		};
		UsersReq.mydomains(getActivity(), callback);
	}
	
	/**
	 * Keeps the current domain by id but swaps in the freshly fetched object, persists the list,
	 * rebuilds user.domain and copyDomain, and broadcasts the change; a null or empty list changes
	 * nothing. It reads the current domain's id, so a current domain must already be set. Unlike
	 * the two-argument overload it does not call refreshFragmentOnDomainChanged.
	 */
	private void updateDomainsAndSwitch(ArrayList<JMDomain> newDomains) {

		domains = newDomains;
		if (domains != null && domains.size() > 0) {
			JMDomain domain = dataHelper.getCurrentDomain();
			copyDomain.clear();
			JMDomain[] mDomains = new JMDomain[domains.size()];
			// Persisting replaces the whole stored domain table with this list.
			updateDomain(domains);
			int x = 0;
			for (JMDomain dom : domains) {
				if (domain.id.equals(dom.id)) {
					dataHelper.setCurrentDomain(dom);
					network.setText(dom.name);
				} else {
					copyDomain.add(dom);
				}
				mDomains[x++] = dom;
			}
			user.domain = mDomains;
			// Created lazily here because this public path can run before setData has installed an
			// adapter.
			if (adapter == null) {
				adapter = new NetworkAdapter();
				leftMenu.setAdapter(adapter);
			} else {
				adapter.notifyDataSetChanged();
			}
			Intent intent = new Intent();
			intent.setAction("com.synetix.joywok.domainchange");
			activity.sendStickyBroadcast(intent);
		}
	}

	public void refreshDomainList(final String domainID) {
		// Skips the request when NetHelper.checkNetwork reports no connection.
		if (NetHelper.checkNetwork(getActivity(), true)) {
			RequestCallback<MyDomainsWrap> callback = new BaseReqCallback<MyDomainsWrap>() {
				@Override
				public boolean onCachBack(BaseWrap wrap) {
					onSuccess(wrap);
					return true;
				}

				@Override
				public void onSuccess(BaseWrap wrap) {
					super.onSuccess(wrap);
					if (wrap != null) {
						MyDomainsWrap domainsWrap = (MyDomainsWrap) wrap;
						ArrayList<JMDomain> domains = new ArrayList<JMDomain>();
						if (domainsWrap.myDomains != null) {
							for (JMDomain domain : domainsWrap.myDomains) {
								domains.add(domain);
							}
						}
						updateDomainsAndSwitch(domains, domainID);
					}
				}

				@Override
				public Class getWrapClass() {
					return MyDomainsWrap.class;
				}
			};
			UsersReq.mydomains(getActivity(), callback);
		}
	}

	/**
	 * Only an entry whose id equals switchToDomain and differs from the current domain becomes
	 * current. Every entry other than the resulting current domain is listed.
	 */
	private void updateDomainsAndSwitch(ArrayList<JMDomain> newDomains,
			final String switchToDomain) {

		domains = newDomains;
		if (domains != null && domains.size() > 0) {
			copyDomain.clear();
			JMDomain[] mDomains = new JMDomain[domains.size()];
			updateDomain(domains);
			int x = 0;
			// Example: current A, list [A, B, C], switchToDomain B: B becomes current and A, C are
			// listed. With switchToDomain A nothing switches and A lands in copyDomain until the
			// cleanup loop below removes it.
			JMDomain currDomain = dataHelper.getCurrentDomain();
			for (JMDomain dom : domains) {
				if (switchToDomain != null
						&& switchToDomain.equals(dom.id)
						&& (currDomain == null || !currDomain.id
								.equals(dom.id))) {
					// The boolean result only chooses between the switch toast and the error
					// toast; the header label is updated either way.
					boolean boo = dataHelper.setCurrentDomain(dom);
					network.setText(dom.name);
					if (boo) {
						Toast.makeText(activity,
								getResources().getString(R.string.change) + " "
										+ dom.name +
										getResources().getString(R.string.net),
										Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(activity, "ERROR!", Toast.LENGTH_SHORT)
								.show();
					}
				} else {
					copyDomain.add(dom);
				}

				mDomains[x++] = dom;
			}
			JMDomain nowDomain = dataHelper.getCurrentDomain();
			// Walking backwards lets remove(i) run without skipping the entry that shifts into
			// index i. This drops the current domain when it was not the switched one, for example
			// when switchToDomain is null or names the domain that is already current.
			for (int i = copyDomain.size() - 1; i >= 0; i--) {
				if (nowDomain != null && nowDomain.id.equals(copyDomain.get(i).id)) {
					copyDomain.remove(i);
				}
			}
			user.domain = mDomains;
			if (adapter == null) {
				adapter = new NetworkAdapter();
				leftMenu.setAdapter(adapter);

			} else {
				adapter.notifyDataSetChanged();
			}

			activity.refreshFragmentOnDomainChanged();
			Intent intent = new Intent();
			intent.setAction("com.synetix.joywok.domainchange");
			activity.sendStickyBroadcast(intent);
		}
	}

	/**
	 * Replaces the stored domain table: cleanAllData runs first, then each entry is converted with
	 * Domain.getDomain and added, and each insert result is logged with cleanAllData's return
	 * value.
	 */
	public void updateDomain(List<JMDomain> domainList) {
		Domain db;
		// 清空domain
		int nm = DomainDao.getInstance().cleanAllData();

		for (JMDomain domain : domainList) {
			db = Domain.getDomain(domain);
			boolean bo = DomainDao.getInstance().addDomain(db);
			Lg.i("updateDomain--->" + bo + "#" + nm);
		}
	}

	/**
	 * Same as the list overload, for an array; initData passes user.domain here.
	 */
	public void updateDomain(JMDomain[] domainList) {
		Domain db;
		// 清空domain
		int nm = DomainDao.getInstance().cleanAllData();

		for (JMDomain domain : domainList) {
			db = Domain.getDomain(domain);
			boolean bo = DomainDao.getInstance().addDomain(db);
			Lg.i("updateDomain--->" + bo + "#" + nm);
		}
	}

	/**
	 * Once isData is true only the header images and name are refreshed; the first time,
	 * refreshDomain(boolean) picks the current domain and rebuilds copyDomain, then a new adapter
	 * is installed on the list.
	 */
	private void setData(boolean isRefresh) {
		if (isData) {
			String url = userDetail.mobile_cover;
			if (dataHelper != null) {
				dataHelper.setImageToView(-1, url, backImg, 0,
						dataHelper.getLayoutSize(backImg));
			}
			String url1 = userDetail.avatar.avatar_l;
			if (dataHelper != null) {
				dataHelper.setImageToView(2, url1, headImg,
						R.drawable.default_avatar,
						dataHelper.getLayoutSize(headImg));
			}
			name.setText(userDetail.name);
		} else {
			copyDomain.clear();
			refreshDomain(isRefresh);
			adapter = new NetworkAdapter();
			leftMenu.setAdapter(adapter);
			String url = userDetail.mobile_cover;
			if (dataHelper != null) {
				dataHelper.setImageToView(-1, url, backImg, 0,
						dataHelper.getLayoutSize(backImg));
			}
			String url1 = userDetail.avatar.avatar_l;
			if (dataHelper != null) {
				dataHelper.setImageToView(2, url1, headImg,
						R.drawable.default_avatar,
						dataHelper.getLayoutSize(headImg));
			}
			name.setText(userDetail.name);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Reloads user info with isRefresh true, so a first-time setData also calls
	 * refreshFragmentOnDomainChanged, then fetches the domain list again.
	 */
	public void refresh() {
		initData(true);
		refreshDomainList();
	}

	public void initData(boolean isRefresh) {
		user = dataHelper.getUser();
		if (user != null && !TextUtils.isEmpty(user.id)) {
			// Writes the cached user's domains to storage before the user-info request is sent.
			updateDomain(user.domain);
			// The progress bar appears only until the first detail has been applied; onCompleted
			// hides it.
			if (!isData) {
				pb.setVisibility(View.VISIBLE);
			}
			RequestCallback<UserinfoWrap> callback = new BaseReqCallback<UserinfoWrap>() {
				@Override
				public boolean onCachBack(BaseWrap wrap) {
					onSuccess(wrap);
					return true;
				}

				@Override
				public void onSuccess(BaseWrap wrap) {
					super.onSuccess(wrap);
					if (wrap != null) {
						UserinfoWrap userinfo = (UserinfoWrap) wrap;
						statux = userinfo.jmStatus;
						userDetail = userinfo.jmUserDetail;
						// Both status and detail must be present; otherwise isData stays false and
						// the next reply takes the first-time path again.
						if (statux != null && userDetail != null) {// 开始处理数据
							setData(isRefresh);
							// Set after setData, so the first successful reply still runs the
							// first-time branch.
							isData = true;
						}
					}
				}

				@Override
				public void onCompleted() {
					pb.setVisibility(View.GONE);
				}

				@Override
				public Class getWrapClass() {
					return UserinfoWrap.class;
				}
			};

			UsersReq.userInfo(getActivity(), user.id, callback);

		}
		// Runs whether or not a user was loaded and reads the current domain's type, so a current
		// domain must exist here. The button needs both an enterprise current domain and
		// OperationHelper.isCreateExtDomain().
		if ("jw_domain_enterprise"
				.equals(JWDataHelper.shareDataHelper().getCurrentDomain().type)
				&& OperationHelper.isCreateExtDomain()) {
			createNetwork.setVisibility(View.VISIBLE);
		} else {
			createNetwork.setVisibility(View.GONE);
		}
	}

	/**
	 * Lists copyDomain; getItem and getItemId return placeholders, so each row carries its
	 * JMDomain as the view tag for the click listener.
	 */
	private class NetworkAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return copyDomain != null ? copyDomain.size() : 0;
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
			// A new row is inflated on every call; convertView is not reused.
			View view = View.inflate(activity, R.layout.item_network2, null);
			ImageView icon = (ImageView) view.findViewById(R.id.iv_icon);
			TextView tv_network = (TextView) view
					.findViewById(R.id.tv_network);
			dataHelper.setImageToView(4, copyDomain.get(position).logo,
					icon, 0, dataHelper.getLayoutSize(icon));
			tv_network.setText(copyDomain.get(position).name);
			view.setTag(copyDomain.get(position));
			return view;
		}
	}

	class LiftMenuOnItemClickListener implements
			android.widget.AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Position 0 is the header view, and row positions are one ahead of copyDomain
			// indexes, which is why the domain is read from the tag.
			if (position != 0) {
				JMDomain domain = (JMDomain) view.getTag();
				activity.drawerLayout.closeDrawers();
				boolean boo = dataHelper.setCurrentDomain(domain);
				if (boo) {
					Toast.makeText(activity,
							getResources().getString(R.string.change) + " "
									+ domain.name +
									getResources().getString(R.string.net),
									Toast.LENGTH_LONG)
							.show();
				} else {
					Toast.makeText(activity, "ERROR!", Toast.LENGTH_SHORT)
							.show();
				}
				// Rebuilt from user.domain minus the clicked id, even when setCurrentDomain
				// returned false.
				copyDomain.clear();

				for (int i = 0; i < user.domain.length; i++) {
					if (!user.domain[i].id.equals(domain.id)) {
						copyDomain.add(user.domain[i]);
					}
				}
				network.setText(domain.name);
				adapter.notifyDataSetChanged();
				activity.refreshFragmentOnDomainChanged();
				// 发送domain改变需要重新加载数据
				Intent intent = new Intent();
				intent.setAction("com.synetix.joywok.domainchange");
				activity.sendStickyBroadcast(intent);
				// Here only the domain type decides the button, without the OperationHelper check
				// that initData applies.
				if ("jw_domain_enterprise".equals(domain.type)) {
					createNetwork.setVisibility(View.VISIBLE);
				} else {
					createNetwork.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * 初始化当前组织，优先选择企业组织
	 * 
	 * @param isRefresh
	 */
	public void refreshDomain(boolean isRefresh) {
		// The first pass looks for an enterprise domain (type_enum 0). If RegisterActivity.domain
		// is set, only the enterprise entry whose domain equals it is chosen, and the field is
		// cleared afterwards; otherwise the first enterprise entry wins. Example: [A(1), B(0),
		// C(0)] with RegisterActivity.domain matching C makes C current and lists A, B; with it
		// null, B is current and A, C are listed.
		boolean isSetCurrentDomain = false;
		boolean isEnterprise = false;
		copyDomain.clear();
		for (int i = 0; i < user.domain.length; i++) {
			if (user.domain[i].getType_enum() == 0
					&& !isSetCurrentDomain) {
				if (RegisterActivity.domain != null) {
					if (RegisterActivity.domain.equals(user.domain[i].domain)) {
						dataHelper.setCurrentDomain(user.domain[i]);
						network.setText(user.domain[i].name);
						isEnterprise = true;
						isSetCurrentDomain = true;
						RegisterActivity.domain = null;
					}
				} else {
					dataHelper.setCurrentDomain(user.domain[i]);
					network.setText(user.domain[i].name);
					isEnterprise = true;
					isSetCurrentDomain = true;
				}
				if(!isSetCurrentDomain){
					copyDomain.add(user.domain[i]);
				}
			} else {
				copyDomain.add(user.domain[i]);
			}
		}
		// Fallback when no enterprise entry was chosen: the first entry becomes current and the
		// rest are listed. With an empty user.domain the current domain is left unchanged and the
		// list is empty.
		if (!isEnterprise) {
			copyDomain.clear();
			for (int i = 0; i < user.domain.length; i++) {
				if (i == 0) {
					dataHelper.setCurrentDomain(user.domain[i]);
					network.setText(user.domain[i].name);
				} else {
					copyDomain.add(user.domain[i]);
				}
			}
		}
		// Only the refresh path notifies the activity; the initial load from onCreateView does
		// not.
		if (isRefresh)
			activity.refreshFragmentOnDomainChanged();
	}
}

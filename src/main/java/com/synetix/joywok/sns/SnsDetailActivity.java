/*
 * Shows one activity-stream item as a header above its comment list, with like, favorite, forward
 * and delete actions in the toolbar. onCreate takes the item or its id from the intent. If an id
 * is known and the network check passes, it shows a waiting dialog and fetches the item with
 * initData_old. Otherwise it registers a connectivity receiver that retries the same fetch later.
 * A loaded item goes through showDetail into showSnsItem, which builds the SNSItemView header and
 * CommentFragment once and refreshes them on later calls. onResume also calls showDetail, so
 * whatever item is held at that moment is rendered again.
 */
package com.synetix.joywok.sns;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.alertdialogpro.AlertDialogPro;
import com.synetix.joywok.ActionMenu;
import com.synetix.joywok.JWDialog;
import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.data.JMActiveStream;
import com.synetix.joywok.entity.net.wrap.ActiveStreamWrap;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.helper.NetHelper;
import com.synetix.joywok.helper.UIHelper;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.net.AsReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.util.XUtil;

import java.util.Hashtable;

public class SnsDetailActivity extends BaseActionBarActivity {
	CommentFragment mCommentList;
	/**
	 * Stays null until showSnsItem first runs; the menu handlers check it to decide whether there
	 * is anything to act on.
	 */
	private SNSItemView mItemView;
	public static final String SNS_ITEM = "SnsItem";
	public static final String SNS_ITEM_ID = "SnsItemID";
	/**
	 * Id sent to the show request; when the intent has no "app_id" extra it falls back to the
	 * passed item's id.
	 */
	private String app_id;
	/**
	 * Starts as the item passed in the intent and is replaced by the fetched copy; the
	 * connectivity receiver retries only while it is still null.
	 */
	private JMActiveStream item;
	public static final String SNS_COMMENT = "Comment";
	private Intent inputIntent;
	private MyBroadcastReceiver mBroadcastReceiver;
	/**
	 * Read from the "Comment" extra; it is passed to the comment fragment and, after a load,
	 * forces the soft keyboard visible.
	 */
	private boolean isFocusable;
	JWDataHelper helper = JWDataHelper.shareDataHelper();
	private ViewGroup group;
	private View msg;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sns_detail_activity);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
		setSupportActionBar(toolbar);
		toolbar.setOnClickListener(new View.OnClickListener() {// 监听toolbar的点击事件  隐藏键盘

			@Override
			public void onClick(View v) {
				XUtil.hideKeyboard(SnsDetailActivity.this);

			}
		});
		group = (ViewGroup) findViewById(R.id.group);
		msg = findViewById(R.id.default_msg);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		this.setTitle(R.string.sns_detail);
		inputIntent = getIntent();
		item = ((JMActiveStream) inputIntent.getSerializableExtra(SnsDetailActivity.SNS_ITEM));
		app_id = inputIntent.getStringExtra("app_id");
		isFocusable = inputIntent.getBooleanExtra("Comment", false);
		if (item != null && app_id == null) {
			app_id = item.id;
		}
		// The else branch runs when there is no id or no network; with a null app_id the
		// receiver's own app_id check never passes, so only the SNS_ITEM_ID path in showDetail can
		// load anything.
		if (app_id != null && NetHelper.checkNetwork(this, true)) {// 网络状况查询
			JWDialog.showDialog(SnsDetailActivity.this, 0,
					getResources().getString(R.string.app_waiting));
			initData_old();
		} else {
			// 等待网络连接后再加载
			mBroadcastReceiver = new MyBroadcastReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
			this.registerReceiver(mBroadcastReceiver, intentFilter);
		}

	}

	/**
	 * A held item is rendered directly; otherwise the SNS_ITEM_ID extra is used for a fetch, and
	 * an empty or missing id does nothing.
	 */
	private void showDetail() {
		if (item != null) {

			showSnsItem(item);
		} else {
			String itemID = inputIntent.getStringExtra(SnsDetailActivity.SNS_ITEM_ID);
			if (!TextUtils.isEmpty(itemID)) {
				reqSnsDetailById_ion(itemID);
			}
		}

	}


	/**
	 * Renders the fetched item without storing it in the item field; an errcode of 20204, a null
	 * wrap or a null item is ignored and no message is shown.
	 */
	private void reqSnsDetailById_ion(String snsId) {
		AsReq.detail(this, snsId, new BaseReqCallback<ActiveStreamWrap>() {
			@Override
			public void onSuccess(BaseWrap wrap) {
				super.onSuccess(wrap);
				if (wrap != null && wrap.errcode != 20204) {
					JMActiveStream asItem = ((ActiveStreamWrap) wrap).jmActiveStream;
					if (asItem != null) {
						showSnsItem(asItem);
					}
				}
			}

			@Override
			public void onFailed(String msg) {
				super.onFailed(msg);
				Log.w("", "load as item failed!");
			}

			@Override
			public Class getWrapClass() {
				return ActiveStreamWrap.class;
			}
		});
	}

	/**
	 * Unlike reqSnsDetailById_ion, this stores the result in item and shows the empty-data view on
	 * errcode 20204, on failure or when the item has no id; onCompleted closes the waiting dialog
	 * on every outcome.
	 */
	private void initData_ion() {
		AsReq.detail(this, app_id, new BaseReqCallback<ActiveStreamWrap>() {
			@Override
			public void onSuccess(BaseWrap wrap) {
				super.onSuccess(wrap);
				if (wrap != null) {
					if (wrap.errcode == 20204) {
						UIHelper.showDataIsNull(SnsDetailActivity.this);
						return;
					} else {
						item = ((ActiveStreamWrap) wrap).jmActiveStream;
					}

					if (item != null && item.id != null) {
						showDetail();
					} else {
						UIHelper.showDataIsNull(SnsDetailActivity.this);
					}
				}
			}

			@Override
			public void onFailed(String msg) {
				super.onFailed(msg);
				UIHelper.showDataIsNull(SnsDetailActivity.this);
			}

			@Override
			public void onCompleted() {
				super.onCompleted();
				JWDialog.dismissDialog(null);
			}

			@Override
			public Class getWrapClass() {
				return ActiveStreamWrap.class;
			}
		});
	}

	private void initData_old() {

		String url = "/api2/as/show?id=" + app_id;
		helper.getJWData(this, url, new HttpUtil.HttpUtilListener() {
			@Override
			public void onSuccessJson(Hashtable<String, Object> data) {
				super.onSuccessJson(data);
				// The dialog is closed before any branch so every success path, including the
				// error-code return, clears it.
				JWDialog.dismissDialog(null);
				String errorCode = (String) data
						.get("error_code");
				// The error code is compared as a string; a missing key counts as no error.
				if (errorCode != null && errorCode.equals("20204")) {
					UIHelper.showDataIsNull(SnsDetailActivity.this);
					return;
				} else {

					Object obj = data.get("JMActiveStream");
					// A value of any other type leaves item unchanged and shows no message.
					if (obj instanceof JMActiveStream) {
						item = (JMActiveStream) obj;
						if (item != null && item.id != null) {
							showDetail();
							// The keyboard is forced up only after the content has been rendered,
							// and only when the intent asked for it.
							if (isFocusable) {
								// 让界面弹出键盘
								getWindow().setSoftInputMode(
										WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
							}
						} else {
							UIHelper.showDataIsNull(SnsDetailActivity.this);
						}
					}
				}
			}

			@Override
			public void onFail() {
				super.onFail();
				UIHelper.showDataIsNull(SnsDetailActivity.this);
				JWDialog.dismissDialog(null);
			}
		});
	}

	@Override
	protected void onResume() {
		// On the first resume item is usually the intent's copy, so the header appears at once
		// while the fetch runs; the fetched copy later re-renders through setSnsItem.
		showDetail();
		super.onResume();
	}

	/**
	 * Keeps the header's comment count in step with the fragment; it writes into mItemView, which
	 * already exists because it is registered only from showSnsItem.
	 */
	CommentFragment.CommentInfoChange mChange = new CommentFragment.CommentInfoChange() {
		@Override
		public void commentNumberChange(int number) {
			mItemView.mItem.comments_num = number;
			mItemView.setCommentInfo();
		}
	};

	/**
	 * The first call creates the header and fragment and fixes the comment URL to this item's id
	 * with type 5; later calls only refresh the header and counters. Any exception is printed and
	 * swallowed.
	 */
	private void showSnsItem(JMActiveStream item) {
		try {
			if (mItemView == null) {
				mItemView = new SNSItemView(this, true);
				mCommentList = new CommentFragment();
				FragmentTransaction t = this.getSupportFragmentManager()
						.beginTransaction();
				// replace drops a comment list the system restored after recreation, which has no
				// header or URL.
				t.replace(R.id.layoutFragment, mCommentList, "mCommentList");
				t.commitAllowingStateLoss();
				mCommentList.isFocusable = isFocusable;
				mCommentList.setHeader(mItemView);
				mCommentList.setAppURL(
						"/api2/comments/show?id=" + item.id,
						5,
						item.id);
				mItemView.setOnClickListener(new View.OnClickListener() {// 监听点击事件  隐藏键盘
					@Override
					public void onClick(View v) {
						XUtil.hideKeyboard(SnsDetailActivity.this);
					}
				});
			}

			// Runs on every call, so a fetched item replaces the header content shown from the
			// intent's copy.
			mItemView.setSnsItem(item,
					5);
			mCommentList
					.setCommentInfo(
							item.forward_num,
							item.comments_num, item.favorite_num);
			mCommentList.setCommentInfoChange(mChange);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each pair of titles shares one action: both like titles call likeAction and both favorite
	 * titles call favorite, so the view toggles based on its own state.
	 */
	ActionMenu.ActionListener actionListener = new ActionMenu.ActionListener() {

		@Override
		public void onClick(int msgId) {
			switch (msgId) {
				case R.string.sns_cancel_like_msg:
				case R.string.sns_like_msg:
					mItemView.likeAction();
					break;
				case R.string.sns_cancel_favorites_msg:
				case R.string.sns_favorites:
					mItemView.favorite();
					break;
				case R.string.chat_delete_item:
					delete();
					break;
			}
		}
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = false;
		switch (item.getItemId()) {
			case android.R.id.home:
				this.finish();
				res = true;
				break;
			// 菜单
			case R.id.sns_detail_more:
				// Before the item is loaded the tap does nothing but is still reported as handled.
				if (mItemView != null) {
					//弹出popupWindow
					View v = this.findViewById(R.id.sns_detail_more);
					ActionMenu am = new ActionMenu(this);
					am.setListener(actionListener);
					// The owner check ignores case; only the owner gets a third delete entry.
					// Titles and icons are paired by index: 0 favorite, 1 like, 2 delete. For
					// example, favorite_flag 1 and like_flag 0 gives the titles cancel-favorite
					// and like.
					if (helper.getUser().id.equalsIgnoreCase(mItemView.mItem.user.id)) {
						int[] actionMoreTitle = new int[]{R.string.sns_favorites,
								R.string.sns_like_msg,
								R.string.chat_delete_item};
						int[] actionMoreIcon = new int[]{
								R.drawable.sns_favorites_box,
								R.drawable.like_gray_big, R.drawable.sns_delete};
						if (mItemView.mItem.favorite_flag == 0)
							actionMoreIcon[0] = R.drawable.sns_favorites_box;
						else {
							actionMoreTitle[0] = R.string.sns_cancel_favorites_msg;
							actionMoreIcon[0] = R.drawable.sns_favorited_box;
						}
						// Only a like_flag of exactly 1 switches to the cancel-like title and blue
						// icon.
						if (mItemView.mItem.like_flag == 1) {
							actionMoreTitle[1] = R.string.sns_cancel_like_msg;
							actionMoreIcon[1] = R.drawable.like_blue_big;
						}
						am.showSnsDetailMenu(v, actionMoreTitle, actionMoreIcon);
					} else {
						int[] actionMoreTitle = new int[]{R.string.sns_favorites,
								R.string.sns_like_msg};
						int[] actionMoreIcon = new int[]{
								R.drawable.sns_favorites_box,
								R.drawable.like_gray_big};
						if (mItemView.mItem.favorite_flag == 0)
							actionMoreIcon[0] = R.drawable.sns_favorites_box;
						else {
							actionMoreTitle[0] = R.string.sns_cancel_favorites_msg;
							actionMoreIcon[0] = R.drawable.sns_favorited_box;
						}
						if (mItemView.mItem.like_flag == 1) {
							actionMoreTitle[1] = R.string.sns_cancel_like_msg;
							actionMoreIcon[1] = R.drawable.like_blue_big;
						}
						am.showSnsDetailMenu(v, actionMoreTitle, actionMoreIcon);
					}
				}
				res = true;
				break;
			// 三角转发
			case R.id.sns_detail_forward:
				if (mItemView != null) {
					mItemView.forward();
				}
				res = true;
				break;
			default:
				res = super.onOptionsItemSelected(item);
				break;
		}
		return res;
	}

	@Override
	public void finish() {
		// The fade transition is applied on every finish, including home navigation and after a
		// delete.
		super.finish();
		overridePendingTransition(android.R.anim.fade_in, R.anim.fade_out);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.sns_detail_menu, menu);
		return true;
	}

	/**
	 * 删除Item
	 */
	public void delete() {
		// Asks for confirmation first; the request deletes the item currently shown in the header,
		// and success returns RESULT_OK to the caller.
		new AlertDialogPro.Builder(SnsDetailActivity.this)
				.setTitle(R.string.sns_delete)
				.setMessage(R.string.sns_delete_affirm)
				.setPositiveButton(
						getResources().getString(R.string.chat_delete_item),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								AsReq.delete(SnsDetailActivity.this, mItemView.mItem.id, new BaseReqCallback<BaseWrap>() {
									@Override
									public void onSuccess(BaseWrap wrap) {
										super.onSuccess(wrap);
										// Skips the toast and finish when the activity is already
										// closing.
										if (!isFinishing()) {
											Toast.makeText(SnsDetailActivity.this, R.string.deleted,
													Toast.LENGTH_SHORT).show();
											setResult(RESULT_OK, null);
											finish();
										}
									}

									@Override
									public void onFailed(String msg) {
										super.onFailed(msg);
										Toast.makeText(SnsDetailActivity.this, R.string.delete_error,
												Toast.LENGTH_SHORT).show();
									}
								});
							}
						})
				.setNegativeButton(getResources().getString(R.string.cancel),
						null).show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The receiver exists only when onCreate took the waiting branch, so the null check avoids
		// unregistering something that was never registered.
		if (mBroadcastReceiver != null) {
			unregisterReceiver(mBroadcastReceiver);
		}
	}

	class MyBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Retries only while item is still null, so connectivity changes after a successful
			// load are ignored; this retry shows no waiting dialog.
			if (NetHelper.hasNetwork(context) && app_id != null && NetHelper.checkNetwork(SnsDetailActivity.this, true) && item == null) {
				initData_old();
			}
		}
	}

}

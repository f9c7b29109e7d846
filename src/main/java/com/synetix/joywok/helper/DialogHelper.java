/*
 * Static helpers that build and show dialogs: a fixed notice about editing batch tasks, a list of
 * roles with their unconfirmed members, and a confirmation of invited users that hands them back
 * as the activity result. Each list adapter inflates a new row per call and fills it with avatar
 * cells that open a user's home page. buildFormSummary shows a summary dialog whose three dots
 * fill in on a one-second timer, driven by the static num counter and handler. Those two fields
 * are shared by every summary dialog, so a new call resets num and takes over the animation.
 */
package com.synetix.joywok.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alertdialogpro.AlertDialogPro;
import com.synetix.joywok.R;
import com.synetix.joywok.data.JMRole;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.support.ImageManager;
import com.synetix.joywok.util.DialogUtil;
import com.synetix.joywok.util.Lg;
import com.synetix.joywok.util.XUtil;

import java.util.ArrayList;

public class DialogHelper {

	public static void batchTaskNotEdit(Context mContext){
    	String title = mContext.getString(R.string.task_batch_can_not_edit);
    	String content = mContext.getString(R.string.task_batch_can_not_edit_msg);
    	String cancel = null;
    	String iknow = mContext.getResources().getString(R.string.app_iknow);
    	// The cancel label and the last argument are passed as null, with only the acknowledge
    	// label given.
    	DialogUtil.showDialog(mContext,R.drawable.batch_task_can_not_edit_icon, title, content, cancel, iknow, null);
	}
	
	/**
	 * isFinish decides whether the acknowledge button also finishes the activity after the dialog
	 * closes.
	 */
	public static void unConfirmUsersDialog(final Activity activity,final boolean isFinish, final ArrayList<JMRole> unconfirmusers){
		
		View dialog =View.inflate(activity, R.layout.dialog_un_confirm_users, null);
		AlertDialogPro.Builder builder = new AlertDialogPro.Builder(activity);
		final AlertDialogPro dialogPro = builder.create();
		dialogPro.setView(dialog);
		// The dialog is shown before its list gets an adapter; the rows fill in once setAdapter
		// runs below.
		dialogPro.show();
		
		dialog.findViewById(R.id.textView_iknow).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialogPro.dismiss();
				if (isFinish){
					activity.finish();
				}
				
			}
		});
		
		ListView listView = (ListView) dialog.findViewById(R.id.listView);
		
		// One row per role: a title naming the role, then one avatar cell per member.
		BaseAdapter baseAdapter = new BaseAdapter() {
			
			@Override
			public View getView(int position, View convertView,	ViewGroup parent) {
				View item =View.inflate(activity, R.layout.item_un_confirm_users, null);
				TextView textViewTitle = (TextView) item.findViewById(R.id.textView_title);
				LinearLayout linearLayout = (LinearLayout) item.findViewById(R.id.linearLayout);
				
				
				// With a null list, getCount reports 3 rows, and each of them gets 10 empty avatar
				// cells.
				if (unconfirmusers!=null && unconfirmusers.size()>position){
					JMRole  role = unconfirmusers.get(position);
					
					
					String s =  activity.getString(R.string.task_un_confirm_users);
				    s = String.format(s,role.name);
					textViewTitle.setText(s);
					
					
					if (role.members !=null)
					for (final GlobalContact c:role.members) {
						View itemUser =View.inflate(activity, R.layout.item_round_user, null);
						ImageView avatar = (ImageView) itemUser.findViewById(R.id.iv_avatar);
						TextView textViewName = (TextView) itemUser.findViewById(R.id.textView_name);
						// The avatar image is loaded only when the contact has one; otherwise the
						// cell keeps its layout's image.
						if (c.avatar != null) {
							ImageManager.setImageToView(JWDataHelper.shareDataHelper().getFullUrl(c.avatar.avatar_l), avatar, R.drawable.default_avatar);
						}
						textViewName.setText(c.name);
						linearLayout.addView(itemUser);
						itemUser.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// Opens the home page of the contact bound to this cell.
								XUtil.startHomePage(activity, c.id);
								
							}
						});
						
					}
				}else {
					for (int i = 0; i < 10; i++) {
						View itemUser =View.inflate(activity, R.layout.item_round_user, null);
						linearLayout.addView(itemUser);
						
					}
				}
				
				return item;
			}
			
			@Override
			public long getItemId(int position) {
				return position;
			}
			
			@Override
			public Object getItem(int position) {
				return position;
			}
			
			@Override
			public int getCount() {
				
				return unconfirmusers==null?3:unconfirmusers.size();
			}
		};
		
		listView.setAdapter(baseAdapter);
		
	}
	
	
	
/**
 * 
 * @param activity
 * @param userList 被邀请者
 */	
	public static void eventsInviteUserConfirm(final Activity activity,
			final ArrayList<GlobalContact> userList) {
		View dialog = View
				.inflate(activity, R.layout.dialog_events_invite_user_confirm, null);
		AlertDialogPro.Builder builder = new AlertDialogPro.Builder(activity);
		final AlertDialogPro dialogPro = builder.create();
		dialogPro.setView(dialog);
		dialogPro.show();

		dialog.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialogPro.dismiss();
				
			}
		});
		// OK returns the whole invited list under "extra_result_list" with RESULT_OK, then
		// finishes the activity.
		dialog.findViewById(R.id.tv_ok).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialogPro.dismiss();

				//返回邀请到的人员
                Intent resultData = new Intent();
                resultData.putExtra("extra_result_list", userList);
    			activity.setResult(Activity.RESULT_OK, resultData);
    			
                activity.finish();
			}
		});

		ListView listView = (ListView) dialog.findViewById(R.id.listView);

		BaseAdapter baseAdapter = new BaseAdapter() {

			@Override
			public View getView( final int position, View convertView, ViewGroup parent) {
				View item = View.inflate(activity,
						R.layout.item_confirm_users_events, null);
				LinearLayout linearLayout = (LinearLayout) item
						.findViewById(R.id.linearLayout);

				// Row p shows contacts 4p through 4p+3, stopping at the end of the list. With 10
				// users getCount gives 3 rows, and row 2 holds contacts 8 and 9.
				if (userList != null && userList.size() > position) {
					int start = position * 4;
					int i = 0;
					while (start < userList.size() && i < 4) {
						final GlobalContact c = userList.get(start);
						View itemUser = View.inflate(activity,R.layout.item_round_user, null);
						ImageView avatar = (ImageView) itemUser.findViewById(R.id.iv_avatar);
						TextView textViewName = (TextView) itemUser.findViewById(R.id.textView_name);
						// The default image shows until the avatar loads, and stays if the contact
						// has no avatar.
						avatar.setImageResource(R.drawable.default_avatar);
						
						if( c.avatar!=null){
						    ImageManager.setImageToView(JWDataHelper.shareDataHelper().getFullUrl(c.avatar.avatar_l), avatar, R.drawable.default_avatar);
						}
					
						
						textViewName.setText(c.name);
						linearLayout.addView(itemUser);
						itemUser.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								XUtil.startHomePage(activity, c.id);

							}
						});
						start++;
						i++;

					}
				} else {
					for (int i = 0; i < 10; i++) {
						View itemUser = View.inflate(activity,R.layout.item_round_user, null);
						linearLayout.addView(itemUser);

					}
				}

				return item;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public Object getItem(int position) {
				return position;
			}

			@Override
			public int getCount() {
				// Number of rows needed for groups of four: 10 users give 10/4 = 2 plus 1 for the
				// remainder, so 3; an empty or null list gives 0.
				return userList == null ? 0 : (userList.size() / 4 + (userList.size() % 4 > 0 ? 1
						: 0));
			}
		};

		listView.setAdapter(baseAdapter);

	}
	
	
	/**
	 * Static animation state shared by all summary dialogs; only the handler held in this field
	 * advances num.
	 */
	public static int num;
	public static Handler handler;
	/**
	 * Image and text resources are applied only when positive, so 0 keeps the layout's defaults.
	 * Returns the dialog already shown.
	 */
	public static AlertDialogPro buildFormSummary(Context context, int imgSrc,int txtSrc) {
		View dialog = View.inflate(context, R.layout.dialog_build_form_summary, null);
		ImageView close = (ImageView) dialog.findViewById(R.id.imageView_close);
		if (imgSrc > 0) {
			ImageView bgImg = (ImageView) dialog.findViewById(R.id.logo);
			bgImg.setImageResource(imgSrc);
		}
		
		if (txtSrc > 0) {
			TextView txtView = (TextView) dialog.findViewById(R.id.text_content);
			txtView.setText(txtSrc);
		}
		
		
		AlertDialogPro.Builder builder = new AlertDialogPro.Builder(context);
		final AlertDialogPro dialogPro = builder.create();
		dialogPro.setView(dialog);
		dialogPro.show();
		// Each new dialog restarts its dots from the one-dot state.
		num = 0;
		final ImageView point1 = (ImageView) dialog.findViewById(R.id.point_1);
		final ImageView point2 = (ImageView) dialog.findViewById(R.id.point_2);
		final ImageView point3 = (ImageView) dialog.findViewById(R.id.point_3);
		
		close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialogPro.dismiss();
			}
		});
		// The no-argument Handler binds to the calling thread's Looper, so this method needs a
		// thread with one, such as the UI thread.
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// A newer summary dialog has replaced this handler; it owns handler and num now.
				if (handler != this) return;
				
				// Once the dialog is gone, clearing the field stops the rescheduling below, and
				// the loop ends.
				if (!dialogPro.isShowing()) {
					handler = null;
					Lg.d("Showing: " + dialogPro.isShowing());
					return;
				}
				
				// Keeps num in 0..2; after the third tick num is 3 and wraps to 0, so the dots
				// cycle one, two, three.
				if (num > 2) num %= 3;
				
				switch (num) {
				case 0: 
					point1.setVisibility(View.VISIBLE);
					point2.setVisibility(View.INVISIBLE);
					point3.setVisibility(View.INVISIBLE);
					break;
				case 1:
					point1.setVisibility(View.VISIBLE);
					point2.setVisibility(View.VISIBLE);
					point3.setVisibility(View.INVISIBLE);
					break;
				case 2:
					point1.setVisibility(View.VISIBLE);
					point2.setVisibility(View.VISIBLE);
					point3.setVisibility(View.VISIBLE);
					break;

				default:
					break;
				}
				
				num++;
				if(handler != null) {
					// Rearms itself every second for as long as the dialog is showing and this
					// handler is still the current one.
					handler.sendEmptyMessageDelayed(0, 1000);
				}
			}
		};
		// The first tick comes one second after showing, so the dots keep their layout state until
		// then.
		handler.sendEmptyMessageDelayed(0, 1000);
		return dialogPro;
	}
	
}

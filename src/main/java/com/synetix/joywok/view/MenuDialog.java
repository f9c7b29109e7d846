/*
 * Collects named menu entries with optional actions through chained calls, then shows them as an
 * AlertDialogPro item list whose tap runs the matching entry's Runnable. Nothing is shown when no
 * entries were added, and the title appears only if non-empty.
 */
package com.synetix.joywok.view;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.alertdialogpro.AlertDialogPro;
import com.synetix.joywok.util.Lg;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表形式的菜单对话框
 */
public class MenuDialog {

	private Context mContext = null;
	private CharSequence mTitle = null;
	private List<MenuItem> mItems = new ArrayList<>();
	public MenuDialog(Context context) {
		mContext = context;
	}
	/**
	 * 外部调用设置标题，注意，资源必须是存在的
	 */
	public MenuDialog setTitle(int titleRes) {
		// Ids of zero or below are ignored and leave any earlier title in place.
		if(titleRes > 0) {
			mTitle = mContext.getString(titleRes);
		}
		return this;
	}

	public MenuDialog setTitle(CharSequence title) {
		mTitle = title;
		return this;
	}

	public MenuDialog addItem(MenuItem item) {
		mItems.add(item);
		return this;
	}

	public void show() {
		final int size = mItems.size();
		if(size!=0) {
			String[] itemNames = new String[size];
			for(int i=0 ;i<size;i++) {
				MenuItem item = mItems.get(i);
				// Null names are shown as empty strings, so the array passed to the builder holds
				// no nulls.
				itemNames[i] = item.name==null?"":item.name;
			}
			AlertDialogPro.Builder builder = new AlertDialogPro.Builder(mContext);
			if(!TextUtils.isEmpty(mTitle)) {
				builder.setTitle(mTitle);
			}
			builder.setItems(itemNames, mItemClickListener)
					.show();
		}
	}

	private DialogInterface.OnClickListener mItemClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			int size = mItems.size();
			// which is checked against the list size when the tap happens; an out-of-range index
			// is only logged, and an entry without an action does nothing.
			if(which>=size) {
				Lg.e("MenuDialog/error/out of bound !");
			}else {
				if(mItems.get(which).clickAction!=null) {
					mItems.get(which).clickAction.run();
				}
			}
		}
	};

	public static class MenuItem {
		private String name = null;
		private Runnable clickAction = null;
		public MenuItem(String name,Runnable clickAction) {
			this.name = name;
			this.clickAction = clickAction;
		}
	}
}

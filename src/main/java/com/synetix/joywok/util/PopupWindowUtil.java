/*
 * Shows small tip popups centred above an anchor view. showReceiptTip keeps one popup in static
 * state with the caller's index and replaces any popup already shown. dismiss(i) closes it only
 * when i matches the stored index, so a stale caller cannot close a newer tip.
 * showFistSendGroupReceiptTip shows its own popup at most once, since its static flag is never
 * reset, and closes it after 2000 ms through the given Handler.
 */
package com.synetix.joywok.util;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.synetix.joywok.R;

public class PopupWindowUtil {
	private static int index;
	private static PopupWindow popupWindow;
	
	public static void showReceiptTip(Context context,View v,String text,int i){
		index = i;
		if(popupWindow!=null){
			// The old popup's animation style is swapped before dismissing, so its exit uses
			// mypopwindow_anim_style_null rather than the normal style.
			popupWindow.setAnimationStyle(R.style.mypopwindow_anim_style_null);
			popupWindow.dismiss();
			popupWindow = null;
		}
		View  view = LayoutInflater.from(context).inflate(R.layout.popup_window_receipt_tip, null);
		TextView textView = (TextView)view.findViewById(R.id.textView);
		textView.setText(text);
		popupWindow = new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
        		);
		// Measured with UNSPECIFIED specs so the wrap-content size is known before showing,
		// because the position below depends on it.
		int widthSpec = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0,  View.MeasureSpec.UNSPECIFIED);
        view.measure(widthSpec, heightSpec);
		
		//得到PopupWindow的大小
		int pop_height = view.getMeasuredHeight();
		int pop_width = view.getMeasuredWidth();
		
		//创建位置信息数组
		int[] location = new int[2];
		//获取当前view的位置
		v.getLocationOnScreen(location);
		//显示的 x,y坐标
		int x = location[0] + v.getWidth()/2 - pop_width/2;
		int y = location[1] - pop_height - 0;
		
		popupWindow.setAnimationStyle(R.style.mypopwindow_anim_style);
        popupWindow.showAtLocation(v, Gravity.NO_GRAVITY, x, y);
	}
	
	public static void dismiss(int i) {
		if(popupWindow!=null&&index==i) {
			popupWindow.dismiss();
			popupWindow = null;
		}
	}
	
	/**
	 * Static, so the tip appears at most once while the class stays loaded.
	 */
	private static boolean showFistSendGroupTip = false;
	public static void showFistSendGroupReceiptTip(Context context,View v,Handler h){

		if(showFistSendGroupTip){
		}else {
			showFistSendGroupTip = true;
			View  view = LayoutInflater.from(context).inflate(R.layout.popup_window_receipt_tip, null);
			TextView textView = (TextView)view.findViewById(R.id.textView);
			textView.setText(R.string.chat_receipt_click_tip);
			// A local popup, separate from the shared field, so dismiss(int) cannot close it; only
			// the delayed runnable does.
			final PopupWindow popupWindow = new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			int widthSpec = View.MeasureSpec.makeMeasureSpec(0,
					View.MeasureSpec.UNSPECIFIED);
			int heightSpec = View.MeasureSpec.makeMeasureSpec(0,  View.MeasureSpec.UNSPECIFIED);
			view.measure(widthSpec, heightSpec);
			
			//得到PopupWindow的大小
			int pop_height = view.getMeasuredHeight();
			int pop_width = view.getMeasuredWidth();
			
			//创建位置信息数组
			int[] location = new int[2];
			//获取当前view的位置
			v.getLocationOnScreen(location);
			//显示的 x,y坐标
			int x = location[0] + v.getWidth()/2 - pop_width/2;
			int y = location[1] - pop_height - 0;
			
			popupWindow.setAnimationStyle(R.style.mypopwindow_anim_style);
			popupWindow.showAtLocation(v, Gravity.NO_GRAVITY, x, y);
			// h must still be able to run messages. The runnable holds the popup and dismisses it
			// 2000 ms later, whatever has happened to v.
			h.postDelayed(new Runnable() {
				@Override
				public void run() {
					popupWindow.dismiss();
				}
			}, 2000);
		}
		
	}
}

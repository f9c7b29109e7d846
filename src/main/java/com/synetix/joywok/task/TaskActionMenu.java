/*
 * Builds a popup of text rows, one per string resource id in the given order, below an anchor
 * view, and reports the tapped row's id to an ActionListener. Each showMoreMenu call builds a new
 * PopupWindow and stores it in mPopMenu, which every row's click handler later dismisses. The
 * popup is shifted left when needed so that it stays on screen.
 */
package com.synetix.joywok.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.synetix.joywok.R;

import java.util.List;

/**
 * The "more" popup of a task (same form as ActionMenu): one text row per title string resource;
 * a tap reports that resource id to the listener and closes the popup.
 */
public class TaskActionMenu {
    private Context mContext;
    private DisplayMetrics mDisplay;
    /**
     * Optional; when null, a tap only closes the popup.
     */
    private ActionListener mListener;
    /**
     * Replaced on each showMoreMenu call, so a click on any row closes the most recently shown
     * popup.
     */
    private PopupWindow mPopMenu;

    public TaskActionMenu(Context context) {
        mContext = context;
        mDisplay = mContext.getResources().getDisplayMetrics();
    }

    public void setListener(ActionListener listener) {
        mListener = listener;
    }

    /** Shows the rows below anchor; a null or empty list shows nothing. */
    public void showMoreMenu(View anchor, List<Integer> actionTitle) {
        if (actionTitle == null || actionTitle.isEmpty()) {
            return;
        }
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout menuLayout = (LinearLayout) inflater.inflate(R.layout.custom_menu_list, null);
        for (final Integer resId : actionTitle) {
            TextView menuText = new TextView(mContext);
            // Pads each row by 15/15/10/15 dp turned into pixels; at density 2 the left padding is
            // 30 px.
            menuText.setPadding((int) (15 * mDisplay.density), (int) (15 * mDisplay.density), (int) (10 * mDisplay.density), (int) (15 * mDisplay.density));
            menuText.setText(resId);
            menuText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            menuText.setClickable(true);
            menuText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onClick(resId);
                    }
                    mPopMenu.dismiss();
                }
            });
            // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
            menuLayout.addView(menuText, -1, -2);
        }

        // 200 dp wide, as tall as its rows, and focusable so it takes key and touch input.
        mPopMenu = new PopupWindow(menuLayout, (int) (200 * mDisplay.density), -2, true);
        mPopMenu.setTouchable(true);
        mPopMenu.setOutsideTouchable(true);
        // An empty background is set so that PopupWindow can dismiss on an outside touch.
        mPopMenu.setBackgroundDrawable(new BitmapDrawable(mContext.getResources(), (Bitmap) null));
        // keep the popup inside the screen's right edge
        int[] location = new int[2];
        if (anchor != null) {
            anchor.getLocationOnScreen(location);
        }
        // Negative when 210 dp (the width plus 10 dp) would pass the right edge. At width 1080,
        // density 3 and anchor x 600: 1080 - 600 - 630 = -150, shifting left 150 px; at anchor x
        // 100 it gives 350, clamped to 0.
        int offset = (int) (mDisplay.widthPixels - location[0] - 210 * mDisplay.density);
        if (offset > 0) {
            offset = 0;
        }
        if (anchor != null) {
            mPopMenu.showAsDropDown(anchor, offset, 0);
        } else if (mContext instanceof android.app.Activity) {
            View root = ((android.app.Activity) mContext).getWindow().getDecorView();
            mPopMenu.showAtLocation(root, android.view.Gravity.TOP | android.view.Gravity.END, 0, 0);
        }
    }

    /**
     * A class with an empty default rather than an interface, so callers override only onClick.
     */
    public static class ActionListener {
        public void onClick(int resId) {
        }
    }
}

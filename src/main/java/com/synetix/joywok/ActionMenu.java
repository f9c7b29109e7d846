/*
 * Builds and shows drop-down popup menus anchored to a view. There are three kinds: a fixed add
 * menu, a more menu headed by the current user's avatar and name, and one-off menus built from
 * arrays the caller passes in. Each row is a TextView made from parallel arrays of string and
 * drawable resource ids. Tapping a row passes the title's string id, or MENU_MINE_ID for the user
 * header, to the registered ActionListener and then dismisses the popup. The add and more layouts
 * are built on first show and kept; every show creates a new PopupWindow in mPopMenu, which the
 * row handlers dismiss.
 */
package com.synetix.joywok;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.synetix.joywok.http.JWDataHelper;

public class ActionMenu {
    private LinearLayout mMenuAdd;
    private LinearLayout mMenuMore;

    private Context mContext;
    private DisplayMetrics mDisplay;
    private ActionListener mListener;
    private PopupWindow mPopMenu;
    /**
     * Id reported for the user header row; Android resource ids are positive, so -1 cannot clash
     * with a title id.
     */
    public static final int MENU_MINE_ID = -1;
    
    /**
     * Icon and title arrays are parallel: entry i of each describes the same row, so edits must
     * keep their order and length in step.
     */
    int[] actionAddIcon = {
            R.drawable.new_chat,
           R.drawable.new_invite 
            };
    int[] actionAddTitle = {
            R.string.new_chat,
            R.string.new_invite
            };
    int[] actionMoreTitle = { 
            R.string.person_home_work_points,
            R.string.person_home_my_qrcode,
            R.string.action_settings
            };
    int[] actionMoreIcon = { 
            R.drawable.action_work_points_icon,
            R.drawable.action_my_qrcode_icon,
            R.drawable.action_setting
            };

    public ActionMenu(Context context) {
        mContext = context;
        mDisplay = mContext.getResources().getDisplayMetrics();
        // Without an enterprise, the work points row is dropped from both arrays together, so the
        // remaining two titles and icons still line up.
        if (!MainActivity.hasEnterprise) {
            actionMoreTitle = new int[] { 
                    R.string.person_home_my_qrcode,  
                    R.string.action_settings
                    };
            actionMoreIcon = new int[] { 
                    R.drawable.action_my_qrcode_icon,
                    R.drawable.action_setting
                    };
        }
        
    }

    /**
     * Regular rows are added first and the header is then inserted at index 0 so it sits above
     * them. This runs only while mMenuMore is null, because prepareMenu appends and a second call
     * would duplicate every row.
     */
    private void prepareMoreMenu() {
        mMenuMore = prepareMenu(mMenuMore, actionMoreTitle, actionMoreIcon);

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.mine_menu, mMenuMore, false);
        ImageView imageViewIcon = (ImageView) view.findViewById(R.id.imageViewIcon);
        JWDataHelper dh = JWDataHelper.shareDataHelper();

        dh.setImageToView(2, dh.getUser().avatar.avatar_l, imageViewIcon, R.drawable.default_avatar, dh.getLayoutSize(imageViewIcon));
        TextView textViewTitle = (TextView) view.findViewById(R.id.textViewIcon);
        textViewTitle.setText(dh.getUser().name);

        view.setClickable(true);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onClick(MENU_MINE_ID);
                }
                mPopMenu.dismiss();
            }
        });
        mMenuMore.addView(view, 0);
    }
    
    /**
     * Adding 0.5 before the cast rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 + 0.5
     * = 5 px, where truncation would give 4.
     */
    public int Dp2Px(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Appends one row per title to menuLayout and returns it, inflating custom_menu_list when
     * menuLayout is null. Icons are optional per row: an index past the end of actionIcon gets no
     * drawable.
     */
    private LinearLayout prepareMenu(LinearLayout menuLayout, final int[] actionTitle, int[] actionIcon) {
        int titleSize = actionTitle.length;
        int iconSize = actionIcon.length;

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (menuLayout == null) {
            menuLayout = (LinearLayout) inflater.inflate(R.layout.custom_menu_list, null);
        }

        for (int i = 0; i < titleSize; i++) {
            TextView menuText = new TextView(mContext);
            menuText.setPadding((int) (15 * mDisplay.density), (int) (15 * mDisplay.density), (int) (10 * mDisplay.density), (int) (15 * mDisplay.density));
            menuText.setText(actionTitle[i]);
            menuText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            if (iconSize > i) {
                menuText.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(actionIcon[i]), null, null, null);
            }
            menuText.setCompoundDrawablePadding((int) (10 * mDisplay.density));

            menuText.setClickable(true);
            // Captured per iteration so each row's listener reports its own title id.
            final int resId = actionTitle[i];
            menuText.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onClick(resId);
                    }
                    mPopMenu.dismiss();
                }
            });

            menuLayout.addView(menuText, -1, -2);
        }

        return menuLayout;
    }

    private void showMenu(View menuLayout, View anchor, int xoff, int yoff) {
        mPopMenu = new PopupWindow(menuLayout, (int) (200 * mDisplay.density), -2, true);

        mPopMenu.setTouchable(true);
        mPopMenu.setOutsideTouchable(true);
        // Gives the popup a non-null, empty background, which PopupWindow needs for outside
        // touches to dismiss it.
        mPopMenu.setBackgroundDrawable(new BitmapDrawable(mContext.getResources(), (Bitmap) null));

        int displayWidth = mDisplay.widthPixels;
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        // Shift left so the popup stays within the screen's right edge
        int offset = (int) (displayWidth - location[0] - 210 * mDisplay.density);
        // Positive offsets are clamped to 0, so the popup never moves right of the anchor. On a
        // 1080 px screen at density 3 with the anchor at x 900, the offset is 1080 - 900 - 630 =
        // -450, shifting it 450 px left; with the anchor at x 100 it would be 350 and becomes 0.
        if (offset > 0) {
            offset = 0;
        }
        mPopMenu.showAsDropDown(anchor, offset, yoff);
    }

    public void showAddMenu(View anchor) {
        if (mMenuAdd == null) {
            mMenuAdd = prepareMenu(mMenuAdd, actionAddTitle, actionAddIcon);
        }

        showMenu(mMenuAdd, anchor, 0, 0);

    }
    
    public void showSnsDetailMenu(View anchor, int[] actionTitle, int [] actionIcon) {
        // The rows go into a new layout of their own, apart from the one that showMoreMenu reuses.
        LinearLayout menuLayout = prepareMenu(null, actionTitle, actionIcon);
        showMenu(menuLayout, anchor, 0, 0);
    }
    
   

    /**
     * Only the first call builds the layout, so the header keeps the name and avatar read at that
     * time.
     */
    public void showMoreMenu(View anchor) {
        if (mMenuMore == null) {
            prepareMoreMenu();
        }
        showMenu(mMenuMore, anchor, 0, 0);
    }

    public void setListener(ActionListener listener) {
        mListener = listener;
    }

    /**
     * Callers subclass and override onClick; the default ignores clicks.
     */
    public static class ActionListener {
        public void onClick(int resId) {
        }
    }

}

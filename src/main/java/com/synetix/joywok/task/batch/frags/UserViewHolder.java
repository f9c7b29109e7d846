/*
 * Builds and binds one contact row for a selectable list. newInstance inflates the row layout, can
 * hide its top divider and can add right padding to the content. onBind then fills in the name,
 * title, checkbox state and avatar for one contact. The checkbox listener is detached while the
 * checked state is restored, so binding a recycled row never reports a selection change.
 */
package com.synetix.joywok.task.batch.frags;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.support.ImageManager;
import com.synetix.joywok.util.DeviceUtil;

import org.apache.commons.lang3.StringUtils;

class UserViewHolder extends RecyclerView.ViewHolder {

    public TextView textViewName = null;
    public TextView textViewDetail = null;
    public CheckBox checkBox1 = null;
    public ImageView imageViewAvatar = null;

    public UserViewHolder(View view) {
        super(view);

        textViewName = (TextView) view.findViewById(R.id.textViewName);
        textViewDetail = (TextView) view.findViewById(R.id.textViewDetail);
        checkBox1 = (CheckBox) view.findViewById(R.id.checkBox1);
        imageViewAvatar = (ImageView) view.findViewById(R.id.imageViewAvatar);
    }

    /**
     * Pixel value of 12dp, computed on first need and reused by every later row; zero means it has
     * not been computed yet.
     */
    private static int contentRightPadding = 0;

    public static UserViewHolder newInstance(Context context, boolean hiddleTopLine, boolean addPadding4ThumbScroll) {
        View newView = View.inflate(context, R.layout.item_task_executor_user, null);

        if (hiddleTopLine) {
            View viewLineTop = newView.findViewById(R.id.line_top);
            viewLineTop.setVisibility(View.GONE);
        }

        if (addPadding4ThumbScroll) {
            if (contentRightPadding == 0) {
                contentRightPadding = DeviceUtil.dip2px(context, 12f);
            }
            View layContent = newView.findViewById(R.id.lay_content);
            layContent.setPadding(0, 0, contentRightPadding, 0);
        }

        return new UserViewHolder(newView);
    }

    private GlobalContact mUser = null;

    public void onBind(GlobalContact data, boolean isSelected, CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
        mUser = data;

        // Underscores in the stored name display as spaces, e.g. "first_last" shows as "first
        // last".
        String userNameForShow = data.name.replace("_", " ");
        textViewName.setText(userNameForShow);

        {//title
            // A null or empty title becomes an empty string, so a recycled row clears any title
            // left over from the contact it showed before.
            String titleStr = "";
            if (!StringUtils.isEmpty(data.title)) {
                titleStr = data.title;
            }
            textViewDetail.setText(titleStr);
        }

        // The old listener is removed before setChecked, so restoring this row's state does not
        // fire the previous contact's listener and change the selection; the new listener is
        // attached only afterwards.
        checkBox1.setOnCheckedChangeListener(null);
        checkBox1.setChecked(isSelected);
        checkBox1.setOnCheckedChangeListener(onCheckedChangeListener);

        {
            // Modifies the bound contact in place, setting its type before fixUserAvatar runs; the
            // avatar path is then expanded to a full URL and loaded, with default_avatar passed as
            // the fallback image.
            mUser.type = "jw_n_user";
            mUser.fixUserAvatar();
            ImageManager.setImageToView(JWDataHelper.shareDataHelper().getFullUrl(mUser.avatar_l), imageViewAvatar,
                    R.drawable.default_avatar, true);
        }
    }

}

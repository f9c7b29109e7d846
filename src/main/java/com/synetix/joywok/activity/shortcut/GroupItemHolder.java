/*
 * Builds and binds one row of a recommended-group list in one of two fixed modes, chosen once in
 * newInstance. Mode 1 inflates a layout with creation date and creator; any other value inflates a
 * layout with a join button. newInstance picks the layout, the constructor looks up that layout's
 * views, and doBind fills them for one JMGroup using the same mode. Tapping the row opens the
 * group detail screen. Tapping join sends a join request and posts GroupDataChangeEvent objects on
 * the default EventBus for other screens to react to.
 */
package com.synetix.joywok.activity.shortcut;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.synetix.joywok.GroupDetailActivity3;
import com.synetix.joywok.R;
import com.synetix.joywok.data.JMGroup;
import com.synetix.joywok.entity.net.wrap.GroupOperateWrap;
import com.synetix.joywok.events.GroupDataChangeEvent;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.net.GroupsReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.util.TimeUtil;

import org.greenrobot.eventbus.EventBus;

/**
 * 推荐群组ViewHolder
 * 两种模式：1.无加入按钮的；2.有加入按钮的。
 */

public class GroupItemHolder extends RecyclerView.ViewHolder {
    public static final int MODE_NO_JOIN_BUTTON = 1;
    public static final int MODE_HAS_JOIN_BUTTON = 2;
    //通用控件
    private ImageView ivLogo = null;
    private TextView tvName = null;
    private TextView tvDesc1 = null;
    private TextView tvDesc2 = null;
    //无加入按钮控件：更新群组
    private TextView tvTime = null;
    private TextView tvCreator = null;
    //有加入按钮控件：加入群组
    private Button btJoin = null;

    private Context mContext = null;
    /**
     * Fixed at construction. Views that belong to the other mode are never looked up and stay
     * null, so every init and bind step branches on this value.
     */
    private int mMode = MODE_NO_JOIN_BUTTON;
    private JMGroup mGroup = null;

    private GroupItemHolder(Context context, int mode, View itemView) {
        super(itemView);
        mContext = context;
        mMode = mode;
        if(mMode == MODE_NO_JOIN_BUTTON) {
            initNoJoinBtViews();
        } else {
            initHasJoinBtViews();
        }
    }

    /**
     * Any mode other than MODE_NO_JOIN_BUTTON, not only MODE_HAS_JOIN_BUTTON, gets the join layout
     * and the join-mode views.
     */
    public static GroupItemHolder newInstance(Context context, int mode) {
        View itemView = null;
        if(mode == MODE_NO_JOIN_BUTTON) {
            itemView = View.inflate(context, R.layout.item_recyc_recommend_group, null);
        } else {
            itemView = View.inflate(context, R.layout.item_recyc_recommend_group_join, null);
        }
        return new GroupItemHolder(context, mode, itemView);
    }

    /**
     * Stores the group that the click handlers bound here act on. Call it again each time the
     * recycled holder shows another group.
     */
    public void doBind(JMGroup group) {
        mGroup = group;
        if(mMode == MODE_NO_JOIN_BUTTON) {
            doBindNoJoin();
        } else {
            doBindHasJoin();
        }
    }

    private void initNoJoinBtViews() {
        initGeneralViews();
        tvTime = (TextView) itemView.findViewById(R.id.tv_time);
        tvCreator = (TextView) itemView.findViewById(R.id.tv_creator);
    }

    private void initHasJoinBtViews() {
        initGeneralViews();
        btJoin = (Button) itemView.findViewById(R.id.bt_join);
    }

    private void initGeneralViews() {
        ivLogo = (ImageView) itemView.findViewById(R.id.iv_logo);
        tvName = (TextView) itemView.findViewById(R.id.tv_name);
        tvDesc1 = (TextView) itemView.findViewById(R.id.tv_desc1);
        tvDesc2 = (TextView) itemView.findViewById(R.id.tv_desc2);
    }

    private void doBindNoJoin() {
        doGeneralBind();
        tvCreator.setText(mGroup.creator != null ? mGroup.creator.name : "");
        // created_at is in seconds; multiplying by 1000L turns it into milliseconds as a long
        // before formatting, e.g. 1500000000 becomes 1500000000000.
        tvTime.setText(TimeUtil.fromatMillisecond("yyyy/MM/dd",mGroup.created_at * 1000L));
    }

    private void doBindHasJoin() {
        doGeneralBind();
        // Only join_flag 0 counts as not joined. The joined branch clears the click listener
        // because a recycled holder may still carry joinListener from an earlier not-joined group.
        if(mGroup.join_flag == 0) {
            btJoin.setText(R.string.group_join);
            btJoin.setTextColor(mContext.getResources().getColor(R.color.theme_color_03));
            btJoin.setBackgroundResource(R.drawable.shape_blue_edge_button);
            btJoin.setOnClickListener(joinListener);
        } else {
            btJoin.setText(R.string.group_joined);
            btJoin.setTextColor(mContext.getResources().getColor(R.color.text_color_01));
            btJoin.setBackgroundResource(R.drawable.shape_black_edge_button);
            btJoin.setOnClickListener(null);
        }
    }

    private void doGeneralBind() {
        //logo
        JWDataHelper.shareDataHelper().setImageToView(2,
                mGroup.logo, ivLogo, R.drawable.group_default_avatar);

        String tStrPrivacy = null;

        //privacy
        if("public".equals(mGroup.privacy)) {
            tStrPrivacy = mContext.getResources().getString(R.string.group_public);
        } else {
            tStrPrivacy = mContext.getResources().getString(R.string.group_private);
        }

        //type
        String tStrType = null;
        if(mGroup.type == 0) {
            tStrType = mContext.getResources().getString(R.string.group_type);
        } else {
            tStrType = mContext.getResources().getString(R.string.group_team_type);
        }

        tvName.setText(mGroup.name);
        // The type string is a format pattern that takes the member count first and the privacy
        // text second.
        tvDesc1.setText(String.format(tStrType, mGroup.members_num, tStrPrivacy));
        tvDesc2.setText(mGroup.tagline);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doClickGroup();
            }
        });
    }

    private void reqJoinGroup() {
        // Captured in a final local so the failure callback reports the group that was tapped,
        // even if the holder is rebound to another group before the request answers.
        final JMGroup group = mGroup;
        GroupsReq.join(mContext, group.id, new BaseReqCallback<GroupOperateWrap>(){
            @Override
            public void onFailed(String msgError) {
                super.onFailed(msgError);
                GroupDataChangeEvent event = new GroupDataChangeEvent();
                event.type = 2;
                event.mGroup = group;
                EventBus.getDefault().post(event);
            }
        });

        // Posted right after the request is sent, without waiting for its answer, as a type 1
        // event. A failure later posts a type 2 event for the same group, which listeners can use
        // to undo the change.
        onJoinChanged(true);
    }

    private void doClickGroup() {
        Intent intent  = new Intent(mContext, GroupDetailActivity3.class);
        intent.putExtra("app_id" , mGroup.id);
        mContext.startActivity(intent);
    }

    /**
     * Maps join true to event type 1 and false to type 2, the same code the failure callback in
     * reqJoinGroup posts.
     */
    private void onJoinChanged(boolean join) {
        GroupDataChangeEvent event = new GroupDataChangeEvent();
        event.type = join ? 1 : 2;
        event.mGroup = mGroup;
        EventBus.getDefault().post(event);
    }

    private View.OnClickListener joinListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            reqJoinGroup();
        }
    };
}

/*
 * Fills rows of a list of schedule entries without itself being a RecyclerView adapter. Callers
 * pass a JMSchedule and an optional holder to bindData, which inflates a new MyViewHolder when
 * none is given and returns the holder for reuse. Entries whose app_type is "jw_app_task" are
 * shown as tasks with a due date and a fixed icon. All others get a start time or an all-day
 * label, a colored tag, the user's name and the user's avatar. Each row stores its entry as the
 * view tag, and one shared click listener reads it back to open a task screen, an event screen or
 * a popup with the title.
 */
package com.synetix.joywok.activity.shortcut;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.app.event.EventActivity;
import com.synetix.joywok.data.JMSchedule;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.task.TaskDetailActivity;
import com.synetix.joywok.task.batch.BatchTaskDetailActivity;
import com.synetix.joywok.util.TimeUtil;

public class ScheduTaskAdapter{
    private Context mContext = null;
    public ScheduTaskAdapter(Context context) {
        mContext = context;
    }

    /**
     * todayStartTimePoint is in milliseconds and is used only for non-task entries, to decide
     * whether they show as all day. showDivider toggles the row's divider view.
     */
    public MyViewHolder bindData(JMSchedule data, MyViewHolder myViewHolder, boolean showDivider, long todayStartTimePoint) {
        MyViewHolder holder = null;
        if(myViewHolder == null) {
            View view = View.inflate(mContext, R.layout.item_today_task, null);
            holder = new MyViewHolder(view);
        } else {
            holder = myViewHolder;
        }

        // Visibility is set in both branches because a reused holder may have shown the other kind
        // of entry before. The task branch hides the AM/PM and type labels itself; the other
        // branch leaves them to bindScheduEventsData.
        if("jw_app_task".equals(data.app_type)) {
            holder.tvDateTime.setVisibility(View.GONE);
            holder.timerView.setVisibility(View.VISIBLE);
            holder.textView3.setVisibility(View.GONE);
            bindTaskData(data,holder);
        } else {
            holder.timerView.setVisibility(View.GONE);
            bindScheduEventsData(data, holder, todayStartTimePoint);
        }

        holder.itemView.setTag(data);
        holder.itemView.setOnClickListener(mItemClickListener);

        holder.viewDivider.setVisibility(showDivider ? View.VISIBLE : View.GONE);

        return holder;
    }

    private View.OnClickListener mItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag set in bindData is the only link between a clicked row and its entry, so a
            // row without a tag does nothing.
            JMSchedule data = (JMSchedule) view.getTag();
            if(data != null) {
                if("jw_app_task".equals(data.app_type)) {
                    gotoTaskActivity(data);
                } else if("jw_app_events".equals(data.app_type)) {
                    doOnClickEvent(data);
                }
                else {
                    clickScheduItem(data);
                }
            }
        }
    };

    private void gotoTaskActivity(JMSchedule task) {
        Intent taskIntent = null;
        //待办(task)
        if(task.sub_type == 3) {
            taskIntent = new Intent(mContext, BatchTaskDetailActivity.class);
        } else {
            taskIntent = new Intent(mContext, TaskDetailActivity.class);
        }
        taskIntent.putExtra("app_id", task.app_id);
        mContext.startActivity(taskIntent);
    }

    private void clickScheduItem(JMSchedule schedu) {
        TextView contentTv = new TextView(mContext);
        ViewGroup.LayoutParams tempParams =
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        contentTv.setLayoutParams(tempParams);
        contentTv.setText(schedu.title);
        contentTv.setTextSize(TypedValue.COMPLEX_UNIT_SP,28);
        contentTv.setBackgroundColor(Color.BLACK);
        contentTv.setBackgroundColor(Color.WHITE);
        contentTv.setPadding(50,50,50,50);
        contentTv.setSingleLine(false);
        contentTv.setGravity(Gravity.CENTER);
        final PopupWindow window = new PopupWindow(contentTv,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        window.setFocusable(true);
        window.setOutsideTouchable(true);

        BitmapDrawable mBitmapDrawable = new BitmapDrawable();
        //设置弹出窗体的背景
        window.setBackgroundDrawable(mBitmapDrawable);

        // Requires mContext to be an Activity; any other Context fails this cast.
        View rootView = ((Activity) mContext).getWindow().getDecorView().getRootView();
        //显示PopupWindow
        window.showAtLocation(rootView, Gravity.CENTER, 0, 0);

        // The text fills the whole popup, so a tap anywhere on it closes the window.
        contentTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                window.dismiss();
            }
        });

    }

    private void doOnClickEvent(JMSchedule event){
        Intent eventIntent = new Intent(mContext, EventActivity.class);
        eventIntent.putExtra("JMEventID", event.app_id);
        mContext.startActivity(eventIntent);
    }

    /**
     * Cached task label color. 0 means it has not yet been read from resources, so the lookup runs
     * on the first task bind.
     */
    private int taskBgColor = 0;

    private void bindTaskData(JMSchedule data, MyViewHolder holder) {
        holder.tvType.setText(R.string.schedu_task);

        if (taskBgColor == 0) {
            taskBgColor = mContext.getResources().getColor(R.color.schedu_task_bg);
        }
        holder.changeTextBgColor(holder.tvType, taskBgColor);

        //title
        holder.textView1.setText(data.title);

        //截止时间
        holder.textView2.setText(TimeUtil.fromatMillisecond("yyyy/MM/dd",
                data.end_time * 1000L));

        //image
        holder.imageView.setImageResource(R.drawable.icon_today_task);
    }

    private void bindScheduEventsData(JMSchedule data, MyViewHolder holder, long todayStartTimePoint) {
        // Shown as all day when day_flag is 1 or the start lies before today's start. For example,
        // start_time 86400 s becomes 86400000 ms, which is earlier than a todayStartTimePoint of
        // 90000000 ms, so the entry gets the all-day label instead of a clock time.
        if(1 == data.day_flag || data.start_time * 1000L < todayStartTimePoint) {
            holder.tvType.setText(R.string.schedu_task_all_day);
            holder.tvDateTime.setVisibility(View.GONE);
        } else {
            holder.tvType.setText(TimeUtil.fromatMillisecond("HH:mm",
                    data.start_time * 1000L));
            holder.tvDateTime.setVisibility(View.VISIBLE);
            if (TimeUtil.isAm(data.start_time * 1000L)) {
                holder.tvDateTime.setText("AM");
            }else {
                holder.tvDateTime.setText("PM");
            }
        }

        int bgColor = 0;
        // data.color is hex digits without the leading "#". A value Color.parseColor cannot
        // parse falls back to gray, as an empty one does.
        if(!TextUtils.isEmpty(data.color)) {
            try {
                bgColor = Color.parseColor("#" + data.color);
            } catch (IllegalArgumentException e) {
                bgColor = Color.GRAY;
            }
        } else {
            bgColor = Color.GRAY;
        }
        holder.changeTextBgColor(holder.tvType, bgColor);

        //title
        holder.textView1.setText(data.title);

        //participate
        holder.textView2.setText(data.user.name);

        // Only event entries show a type label, tinted with the same color as the time label; when
        // the entry has no type name, the generic event title is shown instead.
        if ("jw_app_events".equals(data.app_type)){
            //type 类型名称
            String typeName = data.type;
            if(TextUtils.isEmpty(typeName)){
                typeName = mContext.getString(R.string.app_event_title);
            }
            holder.textView3.setText(typeName);
            holder.textView3.setVisibility(View.VISIBLE);
            holder.changeTextBgColor(holder.textView3, bgColor);
        }else {
            holder.textView3.setVisibility(View.GONE);
        }

        //image
        JWDataHelper jwDataHelper = JWDataHelper.shareDataHelper();
        jwDataHelper.setImageToView(2, data.user.avatar.avatar_l,
                holder.imageView, R.drawable.default_avatar, jwDataHelper.getLayoutSize(holder.imageView));
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        TextView tvType = null;
        TextView tvDateTime = null;
        TextView textView1 = null;
        TextView textView2 = null;
        TextView textView3 = null;
        View timerView = null;
        ImageView imageView = null;

        View viewDivider = null;

        public MyViewHolder(View itemView) {
            super(itemView);
            tvType = (TextView) itemView.findViewById(R.id.tv_type);
            tvDateTime = (TextView) itemView.findViewById(R.id.tv_date_time);
            textView1 = (TextView) itemView.findViewById(R.id.text_view_1);
            textView2 = (TextView) itemView.findViewById(R.id.text_view_2);
            textView3 = (TextView) itemView.findViewById(R.id.text_view_3);
            timerView = itemView.findViewById(R.id.icon_timer);
            imageView = (ImageView) itemView.findViewById(R.id.iv_image);
            viewDivider = itemView.findViewById(R.id.view_divider);
        }

        //修改文字控件的背景色
        public void changeTextBgColor(TextView tv, int color) {
            Drawable drawable = tv.getBackground();
            if(drawable instanceof GradientDrawable) {
                final GradientDrawable shape = (GradientDrawable) drawable.mutate();
                shape.setColor(color);
            }
        }
    }
}

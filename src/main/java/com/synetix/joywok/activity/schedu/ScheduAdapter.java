/*
 * Fills schedule row views without subclassing an adapter. bindData reuses a MyViewHolder or
 * inflates item_today_task when given null, fills it through bindScheduData, and returns the
 * holder for the caller to keep. Tapping a row opens a full-screen popup that shows the item's
 * title, and tapping the text dismisses it. The context must be an Activity, because the popup is
 * anchored to that Activity's window decor view.
 */
package com.synetix.joywok.activity.schedu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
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
import com.synetix.joywok.data.JMSchedule;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.util.TimeUtil;

public class ScheduAdapter {

    private Context mContext = null;

    public ScheduAdapter(Context context) {
        this.mContext = context;
    }

    /**
     * Passing null makes this inflate a new row; the date text is always shown, the timer icon
     * always hidden, and the divider follows showDivider.
     */
    public MyViewHolder bindData(final JMSchedule data, MyViewHolder holder, boolean showDivider) {
        if (holder == null) {
            View convertView = View.inflate(mContext, R.layout.item_today_task, null);
            holder = new MyViewHolder(convertView);
        }

        bindScheduData(data, holder);
        holder.tvDateTime.setVisibility(View.VISIBLE);
        holder.timerView.setVisibility(View.GONE);
        // The listener is replaced on every bind and captures data, so a reused holder opens the
        // popup for the item it was last bound to.
        holder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                clickScheduItem(data);
            }
        });
        holder.viewDivider.setVisibility(showDivider ? View.VISIBLE : View.GONE);
        return holder;
    }

    private void clickScheduItem(JMSchedule schedu) {
        final TextView textView = new TextView(mContext);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        textView.setLayoutParams(lp);
        textView.setText(schedu.title);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28f);
        textView.setBackgroundColor(Color.BLACK);
        textView.setBackgroundColor(Color.WHITE);
        textView.setPadding(50, 50, 50, 50);
        textView.setSingleLine(false);
        textView.setGravity(Gravity.CENTER);

        // The popup fills the screen and is focusable and outside-touchable; setting a background
        // drawable is what lets outside touches and the back key dismiss it on older platform
        // versions.
        final PopupWindow window = new PopupWindow(textView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        window.setFocusable(true);
        window.setOutsideTouchable(true);
        window.setBackgroundDrawable(new BitmapDrawable());
        // The cast throws ClassCastException when mContext is not an Activity.
        window.showAtLocation(((Activity) mContext).getWindow().getDecorView().getRootView(),
                Gravity.CENTER, 0, 0);
        textView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                window.dismiss();
            }
        });
    }

    private void bindScheduData(JMSchedule data, MyViewHolder holder) {
        // day_flag 1 marks an all-day item. Otherwise the start time is shown as HH:mm.
        if (1 == data.day_flag) {
            holder.tvType.setText(R.string.schedu_task_all_day);
        } else {
            // start_time is in seconds; multiplying by the long literal 1000l keeps the product in
            // long, e.g. 1,600,000,000 s becomes 1,600,000,000,000 ms, beyond the int range.
            holder.tvType.setText(
                    TimeUtil.fromatMillisecond("HH:mm",
                            data.start_time * 1000l)
            );
        }
        // data.color is six hex digits without '#'; an empty or unparsable value falls back to a
        // gray background.
        if (!TextUtils.isEmpty(data.color)) {
            try {
                holder.tvType.setBackgroundColor(Color.parseColor("#" + data.color));
            } catch (IllegalArgumentException e) {
                holder.tvType.setBackgroundColor(Color.GRAY);
            }
        } else {
            holder.tvType.setBackgroundColor(Color.GRAY);
        }
        // AM or PM is derived from the same millisecond start time as the HH:mm label.
        if (TimeUtil.isAm(data.start_time * 1000l)) {
            holder.tvDateTime.setText("AM");
        } else {
            holder.tvDateTime.setText("PM");
        }

        holder.textView1.setText(data.user.name);
        holder.textView2.setText(data.title);

        JWDataHelper dataHelper = JWDataHelper.shareDataHelper();
        // The image view's layout size is passed to the loader together with the large avatar URL.
        android.graphics.Point layoutSize = dataHelper.getLayoutSize(holder.imageView);
        dataHelper.setImageToView(2, data.user.avatar.avatar_l,
                holder.imageView, R.drawable.default_avatar, layoutSize);
    }

    /**
     * Caches the row's child views; text_view_3 is hidden once at construction because this class
     * never fills it.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        TextView tvType = null;
        TextView tvDateTime = null;
        TextView textView1 = null;
        TextView textView2 = null;
        View timerView = null;
        ImageView imageView = null;
        View viewDivider = null;

        public MyViewHolder(View itemView) {
            super(itemView);
            tvType = itemView.findViewById(R.id.tv_type);
            tvDateTime = itemView.findViewById(R.id.tv_date_time);
            textView1 = itemView.findViewById(R.id.text_view_1);
            textView2 = itemView.findViewById(R.id.text_view_2);
            TextView textView3 = itemView.findViewById(R.id.text_view_3);
            textView3.setVisibility(View.GONE);
            timerView = itemView.findViewById(R.id.icon_timer);
            imageView = itemView.findViewById(R.id.iv_image);
            viewDivider = itemView.findViewById(R.id.view_divider);
        }
    }
}

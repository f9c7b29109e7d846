/*
 * Holds one inflated text row of a batch-task list; an adapter creates it through newInstance and
 * then fills it with onBind.
 */
package com.synetix.joywok.task.batch;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.synetix.joywok.R;

class TextViewHolder extends RecyclerView.ViewHolder {

    private TextView mTextView = null;

    public TextViewHolder(View itemView) {
        super(itemView);

        // The TextView is looked up once here, so a recycled holder only has its text replaced on
        // each onBind.
        mTextView = itemView.findViewById(R.id.textView);
    }

    static TextViewHolder newInstance(Context context) {
        View view = View.inflate(context, R.layout.item_batch_task_text, null);
        return new TextViewHolder(view);
    }

    public void onBind(String text) {
        mTextView.setText(text);
    }

}

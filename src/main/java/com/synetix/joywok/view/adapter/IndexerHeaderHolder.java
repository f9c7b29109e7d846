/*
 * Section header row for the indexed list: newInstance inflates the header layout without a
 * parent, the constructor looks up its text view once, and onBind shows the section's header
 * character as a one-letter string.
 */
package com.synetix.joywok.view.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.synetix.joywok.R;

class IndexerHeaderHolder extends RecyclerView.ViewHolder {
    TextView mTextView = null;

    public IndexerHeaderHolder(View itemView) {
        super(itemView);
        mTextView = (TextView) itemView.findViewById(R.id.tv_text);
    }

    static IndexerHeaderHolder newInstance(Context context) {
        View view = View.inflate(context, R.layout.header_common_simple_text, null);
        return new IndexerHeaderHolder(view);
    }

    public void onBind(char headChar) {
        mTextView.setText(String.valueOf(headChar));
    }
}

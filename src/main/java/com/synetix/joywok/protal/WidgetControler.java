/*
 * Builds a horizontally scrolling header of portal widget cards and keeps it in step with server
 * data. The constructor inflates the header and hooks scroll tracking. resetData rebuilds the
 * cards only when the md5 differs from the last one applied. updateWidgetsView then sends each
 * widget, by its type string, to one of three builders; each builder inflates a card, fills in
 * text and images, and attaches a click that opens the widget url in a web view. setAddToParent
 * records whether the caller has placed the header, which changes resetData's return code, and
 * scroll start and stop are reported to an optional listener.
 */
package com.synetix.joywok.protal;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synetix.joywok.OpenWebViewActivity;
import com.synetix.joywok.R;
import com.synetix.joywok.data.ProtalWidget;
import com.synetix.joywok.support.ImageManager;
import com.synetix.joywok.util.DeviceUtil;
import com.synetix.joywok.view.ObservableHorizontalScrollView;

import java.util.List;

/**
 * 首页微件管理类
 */
public class WidgetControler {
    /**
     * Used for inflation, resources and starting the web view activity; release sets it to null.
     */
    private Context mContext = null;

    private View mView = null;
    private ObservableHorizontalScrollView mHorizontalScrollView = null;
    private LinearLayout mWidgetContainer = null;
    /**
     * Each card is 85% of the first value from DeviceUtil.getScreenWH, so 1080 gives 1080 * 0.85 =
     * 918.0, truncated to 918.
     */
    private int mWidgetWidth = 0;
    /**
     * Last scroll x seen, so callbacks reporting an unchanged position can be ignored.
     */
    private int mScrollX = 0;

    private List<ProtalWidget> mProtalWidgets = null;
    /**
     * Md5 of the last data applied; while it is null, needRefresh returns true for any md5, null
     * included.
     */
    private String resp_md5 = null;

    /**
     * Set by the caller; resetData reads it to choose between codes 0, 1 and 2.
     */
    private boolean addToParent = false;

    public WidgetControler(Context context) {
        mContext = context;

        mView = View.inflate(mContext, R.layout.header_protal_widgets, null);
        mHorizontalScrollView = (ObservableHorizontalScrollView) mView.findViewById(R.id.horizontal_scroll_view);
        mWidgetContainer = (LinearLayout) mView.findViewById(R.id.linear_widgets_container);

        mWidgetWidth = (int) (DeviceUtil.getScreenWH(mContext)[0] * 0.85);
        mHorizontalScrollView.setOnScrollChangeListener(mOnScrollChangeListener);

        if (mProtalWidgets != null && mProtalWidgets.size() > 0) {
            updateWidgetsView();
        }
    }

    public View getView() {
        return mView;
    }

    /**
     * Returns false only when a stored md5 exists and equals the argument, so a null md5 always
     * asks for a refresh.
     */
    public boolean needRefresh(String md5) {
        return !(resp_md5 != null && resp_md5.equals(md5));
    }

    public void setAddToParent(boolean added) {
        addToParent = added;
    }

    /**
     * 填充微件数据，加载微件视图
     *
     * @param data 微件集合
     * @param md5  值不变，微件相关内容不变
     * @return 0 不变，1 新加载或更新，2 微件已移除
     */
    public int resetData(List<ProtalWidget> data, String md5) {
        // With data present, the result is 1 if the header is not yet in a parent and 0 if it is.
        // With no data, it is 2 if the header is in a parent and 0 if not.
        int result = 0;

        if (!needRefresh(md5))
            return result;

        // The md5 is stored even for empty data, so a repeat call with the same md5 returns 0 at
        // once.
        resp_md5 = md5;
        mProtalWidgets = data;
        // Old cards are removed first so a rebuild does not append duplicates after them.
        mWidgetContainer.removeAllViews();

        if (mProtalWidgets != null && mProtalWidgets.size() > 0) {
            updateWidgetsView();
            result = addToParent ? 0 : 1;
        } else {
            result = addToParent ? 2 : 0;
        }

        return result;
    }

    /**
     * Clears the data and md5, so the next resetData always rebuilds.
     */
    public void release() {
        resp_md5 = null;
        mProtalWidgets = null;
        mView = null;
        mContext = null;
    }

    /**
     * 加载微件视图
     */
    private void updateWidgetsView() {
        // Cards are added in list order from left to right; widgets with any other type string get
        // no card.
        for (ProtalWidget widget : mProtalWidgets) {
            if ("widget_news".equals(widget.type)) {
                addNewsWidget(widget);
            } else if ("widget_numbers".equals(widget.type)) {
                addNumbersWidget(widget);
            } else if ("widget_table".equals(widget.type)) {
                addTableWidget(widget);
            }
        }
    }

    private void addNewsWidget(ProtalWidget widget) {
        View newsWidget = View.inflate(mContext, R.layout.item_protal_widget_news, null);

        // Inflating with a null parent can leave layout params unset, so new ones are made with
        // the fixed card width and full height; otherwise only the width is overwritten.
        if (newsWidget.getLayoutParams() == null)
            newsWidget.setLayoutParams(new LinearLayout.LayoutParams(mWidgetWidth, LinearLayout.LayoutParams.MATCH_PARENT));
        else
            newsWidget.getLayoutParams().width = mWidgetWidth;

        if (widget.newsWidget != null) {
            if (!TextUtils.isEmpty(widget.newsWidget.pic)) {
                ImageView imageView = (ImageView) newsWidget.findViewById(R.id.image_view);
                ImageManager.setImageToView(widget.newsWidget.pic, imageView, 0);
            }

            // A non-empty title replaces the title placeholder, which goes GONE and gives up its
            // space.
            if (!TextUtils.isEmpty(widget.newsWidget.title)) {
                TextView textView = (TextView) newsWidget.findViewById(R.id.text_view);
                textView.setText(widget.newsWidget.title);
                textView.setVisibility(View.VISIBLE);
                newsWidget.findViewById(R.id.v_title_place_holder).setVisibility(View.GONE);
            }
        }

        if (!TextUtils.isEmpty(widget.url))
            newsWidget.setOnClickListener(new WidgetClickListener(widget.url));

        mWidgetContainer.addView(newsWidget);
    }

    private void addNumbersWidget(ProtalWidget widget) {
        View numberWidget = View.inflate(mContext, R.layout.item_protal_widget_numbers, null);

        if (numberWidget.getLayoutParams() == null)
            numberWidget.setLayoutParams(new LinearLayout.LayoutParams(mWidgetWidth, LinearLayout.LayoutParams.MATCH_PARENT));
        else
            numberWidget.getLayoutParams().width = mWidgetWidth;

        if (widget.numbersWidget != null) {
            if (widget.numbersWidget.data != null && widget.numbersWidget.data.size() > 0) {
                // The layout has exactly six cells. Data past six is ignored, and cells past the
                // data size keep their placeholders. With four items, cells 1 to 4 are filled,
                // while cells 5 and 6 only get a blue center line.
                final int[] cellRes = new int[]{R.id.lay_number_cell_1, R.id.lay_number_cell_2,
                        R.id.lay_number_cell_3, R.id.lay_number_cell_4, R.id.lay_number_cell_5, R.id.lay_number_cell_6};

                List<ProtalWidget.NumberData> data = widget.numbersWidget.data;
                for (int i = 0, count = cellRes.length; i < count; i++) {
                    View cellView = numberWidget.findViewById(cellRes[i]);

                    View centerLine = cellView.findViewById(R.id.v_line1);
                    // Every one of the six cells gets the blue line, whether or not it has data.
                    centerLine.setBackgroundColor(mContext.getResources().getColor(R.color.widget_blue));

                    if (data.size() > i) {
                        ProtalWidget.NumberData numData = data.get(i);

                        if (!TextUtils.isEmpty(numData.name)) {
                            TextView tvName = (TextView) cellView.findViewById(R.id.tv_num_key_1);
                            tvName.setText(numData.name);
                            // INVISIBLE keeps the placeholder's space, so the cell height stays
                            // the same whether or not the text is filled.
                            cellView.findViewById(R.id.view_key_place_holder).setVisibility(View.INVISIBLE);
                        }

                        if (!TextUtils.isEmpty(numData.value)) {
                            TextView tvValue = (TextView) cellView.findViewById(R.id.tv_num_value_1);
                            tvValue.setText(numData.value);
                            cellView.findViewById(R.id.view_value_place_holder).setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }

            // The card title comes from the numbers widget name and is shown independently of the
            // cell data.
            if (!TextUtils.isEmpty(widget.numbersWidget.name)) {
                TextView textView = (TextView) numberWidget.findViewById(R.id.text_view);
                textView.setText(widget.numbersWidget.name);
                textView.setVisibility(View.VISIBLE);
                numberWidget.findViewById(R.id.v_title_place_holder).setVisibility(View.GONE);
            }
        }

        if (!TextUtils.isEmpty(widget.url))
            numberWidget.setOnClickListener(new WidgetClickListener(widget.url));

        mWidgetContainer.addView(numberWidget);
    }

    private void addTableWidget(ProtalWidget widget) {
        View tableWidget = View.inflate(mContext, R.layout.item_protal_widget_table, null);

        if (tableWidget.getLayoutParams() == null)
            tableWidget.setLayoutParams(new LinearLayout.LayoutParams(mWidgetWidth, LinearLayout.LayoutParams.MATCH_PARENT));
        else
            tableWidget.getLayoutParams().width = mWidgetWidth;

        if (widget.tableWidget != null) {
            final int[] colRes = new int[]{R.id.lay_col_1, R.id.lay_col_2, R.id.lay_col_3, R.id.lay_col_4,
                    R.id.lay_col_5, R.id.lay_col_6};
            final int[] dataRowRes = new int[]{R.id.tv_table_row_2, R.id.tv_table_row_3};
            final int[] dataRowPlaceHolderRes = new int[]{R.id.view_place_holder_2, R.id.view_place_holder_3};

            if (widget.tableWidget.data != null) {
                String[] thead = widget.tableWidget.thead;
                String[][] data = widget.tableWidget.data;

                // Both sizes are clamped to the views the layout has. getColumn 8 with 5 data rows
                // gives 6 columns and 2 data rows; the header in thead fills the first row of each
                // column.
                final int col = Math.min(widget.tableWidget.getColumn(), colRes.length);
                final int row = Math.min(data.length, dataRowRes.length);

                for (int i = 0; i < col; i++) {
                    View colView = tableWidget.findViewById(colRes[i]);

                    if (thead != null && thead.length > i && !TextUtils.isEmpty(thead[i])) {
                        TextView head = (TextView) colView.findViewById(R.id.tv_table_row_1);
                        head.setText(thead[i]);
                        colView.findViewById(R.id.view_place_holder_1).setVisibility(View.INVISIBLE);
                    }

                    for (int k = 0; k < row; k++) {
                        // Rows that are null, too short for column i, or empty at that cell keep
                        // their placeholder.
                        if (data[k] != null && data[k].length > i && !TextUtils.isEmpty(data[k][i])) {
                            TextView tvValue = (TextView) colView.findViewById(dataRowRes[k]);
                            tvValue.setText(data[k][i]);

                            // first column uses a distinct text color
                            if (i == 0) {
                                // Only the first column's data text is recolored, so later columns
                                // keep the layout's color.
                                tvValue.setTextColor(mContext.getResources().getColor(R.color.text_color_04));
                            }

                            colView.findViewById(dataRowPlaceHolderRes[k]).setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }

            if (!TextUtils.isEmpty(widget.tableWidget.name)) {
                TextView textView = (TextView) tableWidget.findViewById(R.id.text_view);
                textView.setText(widget.tableWidget.name);
                textView.setVisibility(View.VISIBLE);
                View titlePlaceHolder = tableWidget.findViewById(R.id.v_title_place_holder);
                titlePlaceHolder.setVisibility(View.GONE);
            }
        }

        if (!TextUtils.isEmpty(widget.url))
            tableWidget.setOnClickListener(new WidgetClickListener(widget.url));

        mWidgetContainer.addView(tableWidget);
    }

    /**
     * Reads the outer mContext at click time rather than when the listener is made.
     */
    class WidgetClickListener implements View.OnClickListener {
        private String url = null;

        WidgetClickListener(String url) {
            this.url = url;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(mContext, OpenWebViewActivity.class);
            intent.putExtra(OpenWebViewActivity.URL, url);
            mContext.startActivity(intent);
        }
    }

    /**
     * 滑进动画
     */
    public void animateIn() {
        // Slides the header down from one full height above into place over 5000 ms. Before
        // layout, getHeight is 0, so both ends are 0.
        if (mView != null) {
            ObjectAnimator
                    .ofFloat(mView, "translationY", 0 - mView.getHeight(), 0f)
                    .setDuration(5000).start();
        }
    }

    /**
     * 滑出动画
     */
    public void animateOut() {
        // Mirror of animateIn: moves the header up by its own height over 5000 ms.
        if (mView != null) {
            ObjectAnimator
                    .ofFloat(mView, "translationY", 0f, 0 - mView.getHeight())
                    .setDuration(5000).start();
        }
    }

    public interface OnWidgetsScrollListener {
        void onScrollStart();

        void onScrollStop();
    }

    /**
     * 微件滚动监听回调
     */
    private ObservableHorizontalScrollView.OnScrollChangeListener mOnScrollChangeListener
            = new ObservableHorizontalScrollView.OnScrollChangeListener() {
        // True from a reported start until its matching stop, so onScrollStart fires once per
        // gesture.
        private boolean onScrolling = false;
        private Runnable stopScrollObserver = new Runnable() {
            @Override
            public void run() {
                // onScrollStop is skipped if the listener was removed or no start is pending.
                if (mOnWidgetsScrollListener != null &&
                        onScrolling) {
                    onScrolling = false;
                    mOnWidgetsScrollListener.onScrollStop();
                }
            }
        };

        @Override
        public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
            // Without a listener nothing is tracked, and mScrollX is not updated either.
            if (mOnWidgetsScrollListener == null) {
                return;
            }

            if (mScrollX == scrollX) {
                // scroll position unchanged
                return;
            } else {
                mScrollX = scrollX;
            }

            if (!onScrolling) {
                onScrolling = true;
                mOnWidgetsScrollListener.onScrollStart();
            }

            // Each position change reschedules the stop check. Changes at 0, 200 and 500 ms give a
            // start at 0 and a stop at 1500 ms.
            mView.removeCallbacks(stopScrollObserver);
            mView.postDelayed(stopScrollObserver, 1000);
        }
    };

    /**
     * Declared after the scroll callback but read only when the callback runs, so a listener set
     * at any time is used.
     */
    private OnWidgetsScrollListener mOnWidgetsScrollListener = null;

    public void setOnWidgetsScrollListener(OnWidgetsScrollListener listener) {
        mOnWidgetsScrollListener = listener;
    }
}

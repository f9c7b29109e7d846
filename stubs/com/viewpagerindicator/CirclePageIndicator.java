// Stand-in for ViewPagerIndicator (com.viewpagerindicator): a row of dots, one per pager page, the current one filled.
package com.viewpagerindicator;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws one dot per adapter page, centred in the view, with the current page's dot filled, and
 * redraws when a page is selected, the adapter is swapped or its data changes. Unlike the library,
 * it reads no XML attributes, so the 3dp radius, white fill and gray stroke are fixed. It also
 * does not follow scrolling between pages and ignores touches.
 */
public class CirclePageIndicator extends View {

    private ViewPager mViewPager;
    private PagerAdapter mObservedAdapter;
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;

    private final DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            invalidate();
        }
    };

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mRadius = 3f * density;
        mFillPaint.setStyle(Paint.Style.FILL);
        mFillPaint.setColor(Color.WHITE);
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setStrokeWidth(density);
        mStrokePaint.setColor(Color.GRAY);
    }

    public void setViewPager(ViewPager view) {
        mViewPager = view;
        observeAdapter();
        view.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                invalidate();
            }
        });
        view.addOnAdapterChangeListener(new ViewPager.OnAdapterChangeListener() {
            @Override
            public void onAdapterChanged(ViewPager viewPager, PagerAdapter oldAdapter, PagerAdapter newAdapter) {
                observeAdapter();
                invalidate();
            }
        });
        invalidate();
    }

    private void observeAdapter() {
        PagerAdapter adapter = mViewPager.getAdapter();
        if ( adapter == mObservedAdapter ) {
            return;
        }
        if ( mObservedAdapter != null ) {
            mObservedAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mObservedAdapter = adapter;
        if ( adapter != null ) {
            adapter.registerDataSetObserver(mDataObserver);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wanted = (int) (mRadius * 2 + mStrokePaint.getStrokeWidth() * 2) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(wanted, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if ( mViewPager == null || mViewPager.getAdapter() == null ) {
            return;
        }
        int count = mViewPager.getAdapter().getCount();
        if ( count == 0 ) {
            return;
        }
        float spacing = mRadius * 3;
        float total = spacing * (count - 1);
        float startX = (getWidth() - total) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        int current = mViewPager.getCurrentItem();
        for ( int i = 0; i < count; i++ ) {
            float cx = startX + spacing * i;
            if ( i == current ) {
                canvas.drawCircle(cx, cy, mRadius, mFillPaint);
            }
            canvas.drawCircle(cx, cy, mRadius, mStrokePaint);
        }
    }
}

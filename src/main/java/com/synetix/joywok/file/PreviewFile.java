/*
 * Builds a full-screen ViewPager overlay inside the activity's content view, one ImageView page
 * per attachment in pageList. The selection list is changed directly, and membership is tested
 * through activity.isContains, so the overlay and the activity work on the same state. showView
 * must run before the other methods touch the views; closeView removes the overlay and makes the
 * activity refresh its list adapter and bottom bar, so ticks made here appear there. isShowPreview
 * and mShowDetail are public flags recording whether the overlay and the detail panel are showing.
 */
package com.synetix.joywok.file;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.http.JWDataHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 预览已选文件: an overlay over SelectCloudFileActivity that pages through files. The top bar ticks
 * or unticks the shown file in the activity's selection; a tap on a page shows its details. On close
 * the list and the bottom bar are refreshed.
 */
public class PreviewFile {
    private SelectCloudFileActivity activity;
    private ArrayList<JMAttachment> pageList;
    private ArrayList<JMAttachment> selection;
    private int startIndex;
    public boolean isShowPreview = false;
    public boolean mShowDetail = false;
    private ViewGroup mRootView;
    private View mPreviewView;
    private ViewPager mPager;
    private TextView mIndex;
    private TextView mSelect;
    private View mDetailLayout;
    private TextView mDetail;

    public PreviewFile(SelectCloudFileActivity activity, ArrayList<JMAttachment> pageList,
                       ArrayList<JMAttachment> selection, int startIndex) {
        this.activity = activity;
        this.pageList = pageList;
        this.selection = selection;
        // Clamps the start page into range: with 5 files, -1 becomes 0 and 9 becomes 4; an empty
        // list gives max(0, -1) = 0, and showView then returns early.
        this.startIndex = Math.max(0, Math.min(startIndex, pageList.size() - 1));
    }

    public void showView() {
        // An empty list shows nothing and leaves isShowPreview false, so closeView stays a no-op.
        if (pageList.size() == 0) {
            return;
        }
        isShowPreview = true;
        mRootView = (ViewGroup) activity.findViewById(android.R.id.content);
        // Inflated with the root as parent for layout params but attached only at the end, after
        // pager and top bar are set up.
        mPreviewView = LayoutInflater.from(activity).inflate(R.layout.preview_file, mRootView, false);
        // touches must not reach the list below
        mPreviewView.setClickable(true);
        mPager = (ViewPager) mPreviewView.findViewById(R.id.view_pager);
        mIndex = (TextView) mPreviewView.findViewById(R.id.tv_index);
        mSelect = (TextView) mPreviewView.findViewById(R.id.tv_select);
        mDetailLayout = mPreviewView.findViewById(R.id.layout_detail);
        mDetail = (TextView) mPreviewView.findViewById(R.id.tv_detail);
        mPreviewView.findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeView();
            }
        });
        mSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JMAttachment file = pageList.get(mPager.getCurrentItem());
                // isContains returns the matching selected entry or null; removing that returned
                // entry, not file, deletes exactly the object the activity's lookup matched.
                JMAttachment contains = activity.isContains(file);
                if (contains == null) {
                    selection.add(file);
                } else {
                    selection.remove(contains);
                }
                refreshTop();
            }
        });
        mPager.setAdapter(new PreviewAdapter());
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Changing page hides the detail panel, which described the previous file, then
                // updates counter and tick.
                closeDetail();
                refreshTop();
            }
        });
        // Set before the fade-in so the pager opens on the clamped start page.
        mPager.setCurrentItem(startIndex);
        refreshTop();
        Animation anim = AnimationUtils.loadAnimation(activity, R.anim.fade_in);
        mPreviewView.setAnimation(anim);
        mRootView.addView(mPreviewView);
        anim.startNow();
    }

    private void refreshTop() {
        int index = mPager.getCurrentItem();
        // One-based counter: page index 0 of 3 files shows 1/3.
        mIndex.setText((index + 1) + "/" + pageList.size());
        boolean selected = activity.isContains(pageList.get(index)) != null;
        mSelect.setText(selected ? "☑" : "☐");
    }

    private void showDetail(JMAttachment file) {
        StringBuilder sb = new StringBuilder();
        // Name plus extension when ext_name exists, for example name report and ext_name pdf give
        // report.pdf.
        sb.append(file.ext_name != null ? file.name + "." + file.ext_name : file.name);
        // Formatter.formatFileSize turns the byte count into a localized size string.
        sb.append('\n').append(Formatter.formatFileSize(activity, file.file_size));
        if (file.user != null && file.user.name != null) {
            sb.append('\n').append(file.user.name);
        }
        // The value goes straight into new Date, which counts milliseconds; a value of zero or
        // less skips the date line.
        if (file.getCreated_at() > 0) {
            sb.append('\n').append(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(file.getCreated_at())));
        }
        mDetail.setText(sb.toString());
        mDetailLayout.setVisibility(View.VISIBLE);
        mShowDetail = true;
    }

    public void closeDetail() {
        mShowDetail = false;
        // mDetailLayout is null until showView has run.
        if (mDetailLayout != null) {
            mDetailLayout.setVisibility(View.GONE);
        }
    }

    public void closeView() {
        // Repeat calls return here, so removal and the activity refresh happen once per showing.
        if (!isShowPreview) {
            return;
        }
        isShowPreview = false;
        mShowDetail = false;
        Animation anim = AnimationUtils.loadAnimation(activity, R.anim.fade_out);
        mPreviewView.setAnimation(anim);
        anim.startNow();
        mRootView.removeView(mPreviewView);
        // Refreshing the activity's adapter and bottom bar carries selection changes made in the
        // preview back to the list.
        activity.mFileAdapter.notifyDataSetChanged();
        activity.changeBottom();
    }

    private class PreviewAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return pageList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so identity comparison is
            // enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final JMAttachment file = pageList.get(position);
            ImageView image = new ImageView(activity);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            JWDataHelper helper = JWDataHelper.shareDataHelper();
            // The preview image is used when present, otherwise the file's icon, each with its own
            // fallback drawable.
            if (file.preview != null) {
                helper.setImageToView(2, file.preview.url, image, R.drawable.default_img);
            } else {
                helper.setImageToView(2, file.icon, image, R.drawable.file_not_know_icon_r);
            }
            // Tapping a page toggles the detail panel for that page's file.
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mShowDetail) {
                        closeDetail();
                    } else {
                        showDetail(file);
                    }
                }
            });
            // Each page is added full size to the pager and removed again in destroyItem.
            container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return image;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}

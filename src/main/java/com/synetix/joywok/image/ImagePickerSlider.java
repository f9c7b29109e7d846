/*
 * Shows a picker's images in a full-screen swipeable pager, where the user toggles each image in
 * or out of a selection and then finishes. The host ImagePickerActivity sets mDataSourceImages,
 * mSelectedImages, presentIamge and isSend before the view is built. onCreateView then wires the
 * pager, finds the views, attaches the listeners and last calls initStyle, which captures the
 * activity, draws the counters and jumps to the starting image. The toggle button, the page
 * listener and the adapter all read the same two lists and the current index. Tapping an image
 * slides the toolbar and bottom bar out of view or back in, and on destroy the host's
 * refurbishPickerList is called.
 */
package com.synetix.joywok.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.helper.NetHelper;
import com.synetix.joywok.support.ImageManager;
import com.synetix.joywok.thirdpart.TouchImageView;

import java.io.File;
import java.util.ArrayList;

public class ImagePickerSlider extends Fragment {
    private TextView mImageTitle;
    private TextView mImageChoos;
    private TextView mImageBlue;
    private TextView mImageFinish;
    private TextView mChoosBlue;
    private RelativeLayout bottomBar;
    /**
     * Full list the pager shows; the adapter's page count and the title's denominator come from
     * its size, so it must be assigned before onCreateView runs.
     */
    ArrayList<ImagePickerActivity.ImageMeta> mDataSourceImages;
    /**
     * Selection edited in place by the toggle; its size drives the counter badge, the finish
     * colour and whether finish responds at all.
     */
    ArrayList<ImagePickerActivity.ImageMeta> mSelectedImages;
    /**
     * Pager position of the page on screen, kept current by onPageSelected and read when the
     * toggle is pressed; it starts at 0.
     */
    private int  index;
    View rootView;
    /**
     * Must be set before onCreateView: initView reads it once to switch the finish label to the
     * send text, and the finish handler then also requires a network connection.
     */
    public boolean isSend = false;
    /**
     * Captured in initStyle and read later by the toggle for the picker type and
     * MAX_SELECTED_IMAGE.
     */
    private ImagePickerActivity activity;
    /**
     * Image to open on; initStyle looks up its index in mDataSourceImages to choose the first
     * page.
     */
    public ImagePickerActivity.ImageMeta presentIamge;

    private Toolbar toolbar;
    ViewPager viewPager;
    public ImagePickerSlider() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.image_picker_slider, container, false);
        toolbar = (Toolbar)rootView.findViewById(R.id.toolbar_actionbar);
        ((ImagePickerActivity)getActivity()).setSupportActionBar(toolbar);
        ((ImagePickerActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
       viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        viewPager.setAdapter(new ImagePickerSlider.ViewPagerAdapter());
        viewPager.setPageTransformer(true,new DepthPageTransformer());
        // Keeps two pages on each side of the current one built, so close neighbours are not
        // inflated again on short swipes.
        viewPager.setOffscreenPageLimit(2);
        // The toolbar and bottom bar are raised above the pager, so the full-size pages do not
        // draw over them.
        toolbar.bringToFront();
        View bottomBar = rootView.findViewById(R.id.bottomBar);
        bottomBar.bringToFront();
        // Order matters here: the views must be found before the listeners use them, and initStyle
        // runs after the page listener is set, so its jump to the starting page goes through
        // onPageSelected.
        initView();
        setOnClickListener();
        initStyle();
        return rootView;
    }
    private void initView(){
        mImageTitle = (TextView) rootView.findViewById(R.id.textViewTitle);
        mChoosBlue = (TextView) rootView.findViewById(R.id.textViewChoos_Blue);
        mImageChoos = (TextView) rootView.findViewById(R.id.textViewChoos);
        mImageBlue = (TextView) rootView.findViewById(R.id.textViewBlue);
        mImageFinish = (TextView) rootView.findViewById(R.id.textViewFinish);
        bottomBar = (RelativeLayout) rootView.findViewById(R.id.bottomBar);

        if(isSend){
            mImageFinish.setText(R.string.map_send_location);

        }
    }
    private void setOnClickListener(){
        mChoosBlue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the image on the current page: an unselected image is added unless the
                // cap is reached, and a selected one is removed.
                ImagePickerActivity.ImageMeta image = mDataSourceImages.get(index);
                String maxTips;
                if(!mSelectedImages.contains(image)) {
                    // Background pictures allow one image only, so the list is cleared and the new
                    // image replaces any earlier pick, with no cap check.
                    if(activity.type != ImagePickerActivity.IMAGE_TYPE_BACKGROUND) {
                        // Cap check: with MAX_SELECTED_IMAGE 9 and 9 already chosen, the max_image
                        // tip is shown and the method returns before any icon or counter change.
                        if(mSelectedImages.size() >= activity.MAX_SELECTED_IMAGE) {
                            maxTips = getString(R.string.max_image, activity.MAX_SELECTED_IMAGE);
                            Toast.makeText(getActivity(), maxTips, Toast.LENGTH_SHORT).show();
                            return;
                        } else {
                            mChoosBlue.setBackgroundResource(R.drawable.choos_blue);
                            mSelectedImages.add(image);
                        }
                    }else {
                        mSelectedImages.clear();
                        mChoosBlue.setBackgroundResource(R.drawable.choos_blue);
                        mSelectedImages.add(image);
                    }
                } else{
                    mChoosBlue.setBackgroundResource(R.drawable.not_choos_blue);
                    mSelectedImages.remove(image);
                }
                // Badge and finish colour follow the selection size: an empty list hides the badge
                // and greys finish; otherwise 3 chosen with a max of 9 shows "3/9", while a max
                // above 100000 shows only the count.
                if(mSelectedImages.size() == 0){
                    mImageBlue.setVisibility(View.INVISIBLE);
                    mImageFinish.setTextColor(0xFFB0B0B0);
                }else{
                    mImageBlue.setVisibility(View.VISIBLE);
                    if (activity.MAX_SELECTED_IMAGE > 100000) {
                        //不显示总数
                        mImageBlue.setText(" " + mSelectedImages.size() + " ");
                    } else {
                        mImageBlue.setText(mSelectedImages.size() + "/" + activity.MAX_SELECTED_IMAGE);
                    }
                    mImageFinish.setTextColor(Color.WHITE);
                }

            }
        });

        mImageFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finish does nothing while the selection is empty, matching its greyed label.
                if(mSelectedImages.size() != 0){
                    //發送地理位置時判斷是否有網絡
                    if(isSend && !NetHelper.hasNetwork(getActivity())){
                        Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_SHORT).show();
                    }else {
                        ImagePickerActivity activity = (ImagePickerActivity)getActivity();
                        // The slider is closed first, then the host's imageFinish takes over the
                        // selection.
                        activity.closeSliderView();
                        activity.imageFinish();
                    }
                }
            }
        });

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int position) {
                // Stores the page for the toggle and sets a 1-based title: position 2 of 10 gives
                // "3/10", because position+1 is added as numbers before the string join. The
                // toggle icon is then redrawn for that page's image.
                index = position;
              ImagePickerActivity.ImageMeta image = mDataSourceImages.get(position);
                mImageTitle.setText(position+1 +"/"+mDataSourceImages.size());
                if(mSelectedImages.contains(image)){
                    mChoosBlue.setBackgroundResource(R.drawable.choos_blue);
                }else{
                    mChoosBlue.setBackgroundResource(R.drawable.not_choos_blue);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    private void initStyle() {
        activity = (ImagePickerActivity)getActivity();
        // The title starts at "1/size" and the toggle shows the state of image 0; the size check
        // keeps get(0) off an empty list.
        mImageTitle.setText("1"+"/"+mDataSourceImages.size());
        if(mDataSourceImages.size() >=1){
            if(mSelectedImages.contains(mDataSourceImages.get(0))){
                mChoosBlue.setBackgroundResource(R.drawable.choos_blue);
            }else{
                mChoosBlue.setBackgroundResource(R.drawable.not_choos_blue);
            }
        }
        // Same badge and finish rules as the toggle handler, applied to the selection passed in.
        if(mSelectedImages.size() == 0){
            mImageBlue.setVisibility(View.INVISIBLE);
            mImageFinish.setTextColor(0xFFB0B0B0);
        }else{
            mImageBlue.setVisibility(View.VISIBLE);
            if (activity.MAX_SELECTED_IMAGE > 100000) {
                //不显示总数
                mImageBlue.setText(" " + mSelectedImages.size() + " ");
            } else {
                mImageBlue.setText(mSelectedImages.size() + "/" + activity.MAX_SELECTED_IMAGE);
            }
            mImageFinish.setTextColor(Color.WHITE);
        }
        // Jumps to presentIamge; when that is not page 0, the page listener updates index, title
        // and toggle for it.
        int item = mDataSourceImages.indexOf(presentIamge);
        viewPager.setCurrentItem(item);
    }


    /**
     * Builds one touch-zoom image page for each entry in mDataSourceImages. All pages share one
     * click listener, so the shown or hidden state of the bars is common to every page.
     */
    public class ViewPagerAdapter extends PagerAdapter {


        boolean isShow = true;
        MyOnClickListener clickListener = new MyOnClickListener();
        public ViewPagerAdapter() {

        }


       @Override
        public int getCount() {
            return mDataSourceImages.size();
        }


        @Override
        public View instantiateItem(ViewGroup container, final int position) {
            // A fresh view is inflated for each page; that view is itself the page key, which
            // isViewFromObject compares by identity and destroyItem removes.
            View convertView = View.inflate(getActivity(), R.layout.item_touch_image_view, null);
            TouchImageView img = (TouchImageView) convertView.findViewById(R.id.touchview);
            final ImagePickerActivity.ImageMeta image = mDataSourceImages.get(position);
            ViewCompat.setTransitionName(img,"ImagePickerTransition");
            ImageManager.setThumbnailToImageView(image.id, img,R.drawable.transparent);
            container.addView(convertView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            img.setOnClickListener(clickListener);
            return convertView;
        }

        private Bitmap getDiskBitmap(String pathString)
        {
            Bitmap bitmap = null;
            try
            {
                File file = new File(pathString);
                if(file.exists())
                {
                    bitmap = BitmapFactory.decodeFile(pathString);
                }
            } catch (Exception e)
            {
            }

            return bitmap;
        }

        private void showStatusBar() {

        }

        private void hideStatusBar() {
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }


        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * A tap on an image toggles the bars. When they are shown, the toolbar slides up by its
         * own height and the bottom bar slides down by its own height over 500 ms; otherwise both
         * slide back from those offsets to 0. setFillAfter keeps each bar at its end position once
         * the animation stops.
         */
        class MyOnClickListener implements View.OnClickListener {


            @Override
            public void onClick(View v) {
                if (isShow) {
                    TranslateAnimation animationTopHide = new TranslateAnimation(0f, 0f, 0f, -toolbar.getHeight());
                    animationTopHide.setDuration(500);
                    animationTopHide.setFillAfter(true);
                    toolbar.startAnimation(animationTopHide);
                    animationTopHide.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            hideStatusBar();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    final TranslateAnimation  animationBottom = new TranslateAnimation(0f,0f,0f, bottomBar.getHeight());
                    animationBottom.setDuration(500);
                    animationBottom.setFillAfter(true);
                    bottomBar.startAnimation(animationBottom);

                } else {
                    showStatusBar();
                    TranslateAnimation animationTopShow = new TranslateAnimation(0f, 0f, -toolbar.getHeight(), 0f);
                    animationTopShow.setDuration(500);
                    animationTopShow.setFillAfter(true);
                    toolbar.startAnimation(animationTopShow);

                    final TranslateAnimation animationBottomShow = new TranslateAnimation(0f,0f,bottomBar.getHeight(),0f);
                    animationBottomShow.setDuration(500);
                    animationBottomShow.setFillAfter(true);
                    bottomBar.startAnimation(animationBottomShow);

                }

                // Flipped after the animations start, so the next tap runs the opposite branch.
                isShow = !isShow;
            }
        }
    }

    /**
     * Shrinks and fades the pages near the centre. For example, position 0.1 gives scale max(0.8,
     * 0.9) = 0.9 and alpha 0.8 + (0.9 - 0.8) / 0.2 * 0.2 = 0.9; from an absolute position of 0.2
     * up to 1, both stay at 0.8.
     */
    public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
        private static final float MIN_SCALE = 0.8f;
        private static final float MIN_ALPHA = 0.8f;

        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();
            int pageHeight = view.getHeight();

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);

            } else if (position <= 1) { // [-1,1]
                // Modify the default slide transition to shrink the page as
                // well
                float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
                // The margins are the pixels freed by scaling; shifting by horzMargin minus half
                // of vertMargin pulls the shrunken page toward the centre page.
                float vertMargin = pageHeight * (1 - scaleFactor) / 2;
                float horzMargin = pageWidth * (1 - scaleFactor) / 2;
                if (position < 0) {
                    view.setTranslationX(horzMargin - vertMargin / 2);
                } else {
                    view.setTranslationX(-horzMargin + vertMargin / 2);
                }

                // Scale the page down (between MIN_SCALE and 1)
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

                // Fade the page relative to its size.
                view.setAlpha(MIN_ALPHA + (scaleFactor - MIN_SCALE)
                        / (1 - MIN_SCALE) * (1 - MIN_ALPHA));

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }
    }

    /**
     * The left page slides as normal, while the right page stays in place, fades and shrinks. For
     * example, position 0.5 gives alpha 0.5, translation -0.5 times the width, and scale 0.75 +
     * 0.25 * 0.5 = 0.875.
     */
    public class DepthPageTransformer implements ViewPager.PageTransformer {
        private static final float MIN_SCALE = 0.75f;

        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);

            } else if (position <= 0) { // [-1,0]
                // Use the default slide transition when moving to the left page
                view.setAlpha(1);
                // Resets values a page may still carry from an earlier pass through the (0,1]
                // branch.
                view.setTranslationX(0);
                view.setScaleX(1);
                view.setScaleY(1);

            } else if (position <= 1) { // (0,1]
                // Fade the page out.
                view.setAlpha(1 - position);

                // Counteract the default slide transition
                view.setTranslationX(pageWidth * -position);

                // Scale the page down (between MIN_SCALE and 1)
                float scaleFactor = MIN_SCALE
                        + (1 - MIN_SCALE) * (1 - Math.abs(position));
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }
    }
    /**
     * The host's refurbishPickerList is called before super.onDestroy, while getActivity still
     * returns the host.
     */
    @Override
    public void onDestroy() {
        ImagePickerActivity activity = (ImagePickerActivity)getActivity();
        activity.refurbishPickerList();
        super.onDestroy();
    }
}

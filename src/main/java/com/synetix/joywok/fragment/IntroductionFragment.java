/*
 * Runs a four-page intro pager with a row of page dots. On the last page it fades in a login
 * button, plus a sign-up button when Config.OPEN_REGISTER is set. The last page's button views are
 * captured when the pager builds that page, and the page-change listener relies on them. Reaching
 * page 3 queues a delayed handler message that shows the buttons, while leaving it cancels the
 * message and hides them. lastPointIndex links the dots to the pager by remembering which dot is
 * lit.
 */
package com.synetix.joywok.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synetix.joywok.LoginActivity;
import com.synetix.joywok.R;
import com.synetix.joywok.RegisterActivity;
import com.synetix.joywok.cfg.Config;

public class IntroductionFragment extends Fragment {
    private ViewPager guideViewpager;
    private LinearLayout pointGroup;
    /**
     * Inflated in onCreateView and read by init, which must run after it.
     */
    private View rootView;
    /**
     * Set only when page 3 is instantiated and null until then, which the page listener checks
     * before using it.
     */
    private TextView button;
    private TextView signUpButton;
    /**
     * Index of the lit dot; it starts at 0 to match the first dot, which init enables.
     */
    private int lastPointIndex;
    private static final int SHOW_BUTTON_ANI = 1;

    /**
     * Created on the fragment's thread, so it handles its message on that thread's looper. The
     * message arrives 1000 ms after page 3 is selected.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SHOW_BUTTON_ANI:
                    // The login button always shows. The sign-up button is shown and animated too
                    // only when registration is open, and one animation object drives both
                    // buttons.
                    if(!Config.OPEN_REGISTER){
                        button.setVisibility(View.VISIBLE);
                        Animation ani = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
                        button.startAnimation(ani);
                    }else {
                        button.setVisibility(View.VISIBLE);
                        signUpButton.setVisibility(View.VISIBLE);
                        Animation ani = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
                        button.startAnimation(ani);
                        signUpButton.startAnimation(ani);
                    }

                    break;
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView =View.inflate(getActivity(), R.layout.fragment_introduction,null);
        init();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Removing the pending message keeps the handler from touching button views after they are
        // torn down.
        handler.removeMessages(SHOW_BUTTON_ANI);
        super.onDestroyView();
    }
    public void init(){
        guideViewpager = (ViewPager) rootView.findViewById(R.id.viewpager_guide);
        pointGroup = (LinearLayout) rootView.findViewById(R.id.point_group);
        pointGroup.setVisibility(View.VISIBLE);
        guideViewpager.setVisibility(View.VISIBLE);
        PagerAdapter mPagerAdapter = new PagerAdapter() {
            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public int getCount() {
                // Must match the four dots added below and cases 0 to 3 in instantiateItem.
                return 4;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View view = View.inflate(getActivity(),R.layout.guide,null);
                ImageView image = (ImageView) view.findViewById(R.id.image);
                TextView title = (TextView) view.findViewById(R.id.tv_title);
                TextView content = (TextView) view.findViewById(R.id.tv_content);

                switch (position) {
                    case 0:
                        view.setBackgroundColor(0xffeb4d4f);
                        image.setImageResource(R.drawable.guide1);
                        title.setText(R.string.guide1_title);
                        content.setText(R.string.guide1_content);
                        break;
                    case 1:
                        view.setBackgroundColor(0xff4993d1);
                        image.setImageResource(R.drawable.guide2);
                        title.setText(R.string.guide2_title);
                        content.setText(R.string.guide2_content);
                        break;
                    case 2:
                        view.setBackgroundColor(0xff32d4ca);
                        image.setImageResource(R.drawable.guide3);
                        title.setText(R.string.guide3_title);
                        content.setText(R.string.guide3_content);
                        break;
                    case 3:
                        // The button fields are taken from this page's view, so they point at the
                        // most recently built page 3.
                        button = (TextView) view.findViewById(R.id.tv_button);
                        signUpButton = (TextView) view.findViewById(R.id.tv_sign_up);
                        view.setBackgroundColor(0xffeec551);
                        image.setImageResource(R.drawable.guide4);
                        title.setText(R.string.guide4_title);
                        content.setText(R.string.guide4_content);
                        //加入if判断 看开关是否开启
                        if(!Config.OPEN_REGISTER){
                            // Sign-up starts hidden when registration is closed, and the handler
                            // never shows it in that case.
                            signUpButton.setVisibility(View.GONE);
                        }
                        break;
                }
                // The page view is added to the container and also returned as its key, which
                // isViewFromObject compares by identity and destroyItem removes.
                container.addView(view);

                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        };
        guideViewpager.setAdapter(mPagerAdapter);

        for (int i = 0; i < 4; i++) {
            ImageView point = new ImageView(getActivity());
            point.setBackgroundResource(R.drawable.point_bg);
            LinearLayout.LayoutParams params  = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT
            );
            // One dot per page. Every dot after the first gets a 20-pixel left margin, and only
            // the first starts enabled.
            if (i != 0 ) {
                params.leftMargin = 20;
            }
            point.setLayoutParams(params);
            if (i == 0) {
                point.setEnabled(true);
            } else {
                point.setEnabled(false);
            }
            pointGroup.addView(point);
        }

        guideViewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Example: moving from page 0 to page 2 enables dot 2, disables dot 0 and stores
                // 2.
                pointGroup.getChildAt(position).setEnabled(true);
                pointGroup.getChildAt(lastPointIndex).setEnabled(false);
                lastPointIndex = position;
                //展示按钮的动画
                if (position == 3 && button != null) {
                    // The buttons are shown one second later through the handler. Both click
                    // listeners are set again on each visit to this page.
                    handler.sendEmptyMessageDelayed(SHOW_BUTTON_ANI,1000);
                    //进入登录页面
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Login replaces the intro by finishing the host activity, while
                            // sign-up below leaves the intro on the back stack.
                            Intent intent = new Intent(getActivity(), LoginActivity.class);
                            startActivity(intent);
                            getActivity().finish();
                        }
                    });

                    signUpButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(), RegisterActivity.class);
                            startActivity(intent);
                        }
                    });
                } else if (button != null) {
                    // Leaving page 3 cancels any pending show and hides both buttons, so they fade
                    // in again on the next visit.
                    handler.removeMessages(SHOW_BUTTON_ANI);
                    button.setVisibility(View.GONE);
                    signUpButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

}

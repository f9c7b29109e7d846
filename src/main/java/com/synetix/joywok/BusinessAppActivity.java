/*
 * Shows an intro screen whose enter button lays a second page over the activity content. That page
 * holds a looping ViewPager that alternates two designs, a two-dot indicator, and row items that
 * open web pages in OpenWebViewActivity. handler auto-advances the pager one page every delay ms.
 * mwhat is a token shared by handler, the touch listener and showSecondPage: only a message
 * carrying the current token acts, so raising mwhat cancels the pending step. Back, from the icon
 * or the key, closes the overlay before it closes the activity, and isDestroy stops stepping after
 * onDestroy.
 */
package com.synetix.joywok;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.http.JWDataHelper;

/**
 * 企业应用
 */

public class BusinessAppActivity extends BaseActionBarActivity {

    private ViewPager viewPager;
    /**
     * one and one2 inflate the same layout, as do two and two2, so the pager shows two designs.
     * The current page and its two neighbours never need the same View instance twice.
     */
    private View one, one2;
    private View two, two2;
    private LinearLayout llPointGroup;
    /**
     * Last page reported by onPageSelected; each auto-step advances from it.
     */
    private int mposition;
    private LinearLayout llLine;
    /**
     * Window content frame that hosts the overlay; mDemonstrateView is the overlay itself and is
     * null after it closes.
     */
    private ViewGroup mRootView;
    private ViewGroup mDemonstrateView;

    /**
     * Acts only on a message whose what equals the current mwhat, then posts the next step with a
     * new token, so at most one stepping chain stays live. Example: showSecondPage posts 1; 5000
     * ms later it arrives while mwhat is 1, so the pager moves on and 2 is posted. A touch in
     * between raises mwhat, and message 1 is then ignored.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Ends the chain after onDestroy, because no next message is posted.
            if (isDestroy) return;
            if (msg.what == mwhat) {
                viewPager.setCurrentItem(mposition + 1);
                handler.sendEmptyMessageDelayed(++mwhat, delay);
            }
        }
    };

    /**
     * Token of the one step message that may still act; it starts at 0, so the first posted token
     * is 1.
     */
    private int mwhat = 0;
    private int delay = 5000;
    /**
     * Virtual page count, large enough that the four-view loop seems endless.
     */
    private int maxNumber = 100000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_business);
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.tv_enter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSecondPage();
            }
        });

    }


    /**
     * True while the overlay is attached; onKeyUp reads it to decide whether Back closes the
     * overlay or the activity.
     */
    private boolean isShowSecond = false;

    /**
     * Builds the overlay, wires its pager, dots and links, and starts auto-stepping.
     */
    public void showSecondPage() {
        isShowSecond = true;
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mRootView = (ViewGroup) findViewById(android.R
                .id.content);
        mDemonstrateView = (ViewGroup) inflater.inflate(R.layout.activity_business_second, null);
        // Clickable so that taps on empty overlay areas do not reach the screen beneath it.
        mDemonstrateView.setClickable(true);
        Animation anim = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.fade_in);
        mDemonstrateView.setAnimation(anim);
        mRootView.addView(mDemonstrateView);
        anim.startNow();

        mDemonstrateView.findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSecondPage();
            }
        });

        one = View.inflate(this, R.layout.business_item_one, null);
        two = View.inflate(this, R.layout.business_item_two, null);
        one2 = View.inflate(this, R.layout.business_item_one, null);
        two2 = View.inflate(this, R.layout.business_item_two, null);
        llLine = (LinearLayout) mDemonstrateView.findViewById(R.id.ll_line1);
        viewPager = (ViewPager) mDemonstrateView.findViewById(R.id.viewpager);
        // The dot container is looked up from the content root, which now includes the overlay.
        llPointGroup = (LinearLayout) mRootView.findViewById(R.id.ll_point_group);

        ViewPagerScroller scroller = new ViewPagerScroller(this);
        scroller.initViewPagerScroll(viewPager);

        //添加小圆点
        for (int i = 0; i < 2; i++) {
            //准备圆点
            ImageView imageView = new ImageView(this);
            imageView.setBackgroundResource(R.drawable.point_bg);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            // The first dot starts lit because the start page maxNumber / 2 = 50000 is even, which
            // matches dot 0.
            if (i == 0) {
                //第一个指出为true
                imageView.setEnabled(true);
            } else {
                // Only later dots get a left margin; the first keeps default params.
                params.leftMargin = JWDataHelper.shareDataHelper().dip2px(10);
                imageView.setLayoutParams(params);
                imageView.setEnabled(false);
            }

            //准备好后添加到指示器容器中
            llPointGroup.addView(imageView);
        }

        // Every child of the link row shares onClickListener, which chooses the page by the
        // child's id.
        int number = llLine.getChildCount();
        for (int i = 0; i < number; i++) {
            View view = llLine.getChildAt(i);
            view.setOnClickListener(onClickListener);
        }


        PagerAdapter mPagerAdapter = new PagerAdapter() {
            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public int getCount() {
                return maxNumber;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Removes the same instance that instantiateItem added for this position, using
                // the same mod 4 mapping.
                int p = position % 4;
                if (p == 0) {
                    container.removeView(one);
                } else if (p == 1) {
                    container.removeView(two);
                } else if (p == 2) {
                    container.removeView(one2);
                } else if (p == 3) {
                    container.removeView(two2);
                }
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Maps the position onto one of the four fixed views. Example: the start page
                // 50000 gives 0, which is view one; its neighbours 49999 and 50001 give 3 and 1,
                // which are two2 and two.
                int p = position % 4;
                if (p == 0) {
                    container.addView(one);
                    return one;
                } else if (p == 1) {
                    container.addView(two);
                    return two;
                } else if (p == 2) {
                    container.addView(one2);
                    return one2;
                } else if (p == 3) {
                    container.addView(two2);
                    return two2;
                }
                return null;
            }
        };

        viewPager.setAdapter(mPagerAdapter);
        viewPager.setOnPageChangeListener(new MyOnPageChangeListener());

        // Starts in the middle without animation, leaving about 50000 pages of room to swipe back.
        viewPager.setCurrentItem(maxNumber / 2, false);

        viewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touch down invalidates the pending step so the pager does not move under the
                // finger. Release or cancel schedules a new step delay ms later with a fresh token.
                // Returning false leaves the event to the pager's own swiping.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ++mwhat;
                } else if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    handler.sendEmptyMessageDelayed(++mwhat, delay);
                }
                return false;
            }
        });
        // Starts the chain with token 1, which fires delay ms after the overlay appears.
        handler.sendEmptyMessageDelayed(++mwhat, delay);
    }


    public void closeSecondPage() {
        // Cleared first so that a later Back press reaches the activity.
        isShowSecond = false;
        Animation anim = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.fade_out);
        mDemonstrateView.setAnimation(anim);
        anim.startNow();
        mRootView.removeView(mDemonstrateView);
        mDemonstrateView = null;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back closes the overlay and consumes the key while it is shown; otherwise the default
        // handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && isShowSecond) {
            closeSecondPage();
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * Maps the tapped row child's id to its page address and opens it in OpenWebViewActivity with
     * a fade transition.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String url = "";
            switch (v.getId()) {
                case R.id.tv_one:
                    url = "http://links.example/url/v9OKKKu";
                    break;
                case R.id.tv_two:
                    url = "http://links.example/url/K0SSuPG";
                    break;
                case R.id.tv_three:
                    url = "http://links.example/url/zfPuvLz";
                    break;
            }
            Intent intent = new Intent(getApplicationContext(), OpenWebViewActivity.class);
            intent.putExtra(OpenWebViewActivity.URL, url);
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
        }
    };


    /**
     * Keeps mposition for the auto-step and lights the dot for position % 2, turning the other dot
     * off. Example: page 50001 gives p 1 and p2 0.
     */
    class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageSelected(int position) {
            mposition = position;
            int p = position % 2;
            int p2 = (p + 1) % 2;
            //获取当前应该高亮显示的圆点
            llPointGroup.getChildAt(p).setEnabled(true);
            //讲上一个高亮的圆点设置为默认
            llPointGroup.getChildAt(p2).setEnabled(false);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {

        }
    }

    boolean isDestroy = false;

    @Override
    protected void onDestroy() {
        // Checked by handler, which then stops posting steps.
        isDestroy = true;
        super.onDestroy();
    }

    /**
     * Overridden so that each finish, including the back icon, uses the fade transition.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(android.R.anim.fade_in, R.anim.fade_out);
    }

}

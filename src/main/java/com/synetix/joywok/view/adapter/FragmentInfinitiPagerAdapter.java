package com.synetix.joywok.view.adapter;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Pager adapter for very many pages of the same kind: only the pages near the current one hold
 * a fragment; a fragment whose page leaves is detached and kept, and is attached again for the
 * next page that comes in. onItemAdded / onItemRemove tell the subclass which page a fragment
 * now shows, so that it can set it up or clear it.
 */
public abstract class FragmentInfinitiPagerAdapter extends PagerAdapter {

    private final FragmentManager mFragmentManager;
    private FragmentTransaction mCurTransaction = null;
    private Fragment mCurrentPrimaryItem = null;
    private final ArrayList<Fragment> mRecycled = new ArrayList<>();
    private int mCreatedCount = 0;

    public FragmentInfinitiPagerAdapter(FragmentManager fm) {
        mFragmentManager = fm;
    }

    /** A new fragment for a page, when no kept one is free. */
    protected abstract Fragment itemInstance();

    /** fragment now shows the page at position. */
    protected abstract void onItemAdded(Fragment fragment, int position);

    /** fragment no longer shows the page at position. */
    protected abstract void onItemRemove(Fragment fragment, int position);

    @Override
    public void startUpdate(ViewGroup container) {
        if ( container.getId() == View.NO_ID ) {
            throw new IllegalStateException("ViewPager with adapter " + this + " requires a view id");
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if ( mCurTransaction == null ) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        Fragment fragment;
        if ( !mRecycled.isEmpty() ) {
            fragment = mRecycled.remove(0);
            mCurTransaction.attach(fragment);
        } else {
            String tag = makeFragmentName(container.getId(), mCreatedCount++);
            fragment = mFragmentManager.findFragmentByTag(tag);
            if ( fragment != null ) {
                mCurTransaction.attach(fragment);
            } else {
                fragment = itemInstance();
                mCurTransaction.add(container.getId(), fragment, tag);
            }
        }
        onItemAdded(fragment, position);
        if ( fragment != mCurrentPrimaryItem ) {
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if ( mCurTransaction == null ) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        Fragment fragment = (Fragment) object;
        mCurTransaction.detach(fragment);
        onItemRemove(fragment, position);
        mRecycled.add(fragment);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if ( fragment != mCurrentPrimaryItem ) {
            if ( mCurrentPrimaryItem != null ) {
                mCurrentPrimaryItem.setMenuVisibility(false);
                mCurrentPrimaryItem.setUserVisibleHint(false);
            }
            if ( fragment != null ) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            mCurrentPrimaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if ( mCurTransaction != null ) {
            mCurTransaction.commitNowAllowingStateLoss();
            mCurTransaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    private static String makeFragmentName(int viewId, int index) {
        return "android:infiniti:" + viewId + ":" + index;
    }
}

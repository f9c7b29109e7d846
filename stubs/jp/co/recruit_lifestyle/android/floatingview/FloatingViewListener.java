// Stand-in for the FloatingView library (jp.co.recruit_lifestyle.android.floatingview): what the manager reports back.
package jp.co.recruit_lifestyle.android.floatingview;

public interface FloatingViewListener {

    void onFinishFloatingView();

    void onTouchFinished(boolean isFinishing, int x, int y);
}

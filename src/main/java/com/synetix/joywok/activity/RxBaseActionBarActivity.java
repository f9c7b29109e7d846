package com.synetix.joywok.activity;

import rx.Observable;
import rx.subjects.PublishSubject;

/**
 * BaseActionBarActivity whose Rx streams end when the screen is destroyed.
 */
public class RxBaseActionBarActivity extends BaseActionBarActivity {

    private final PublishSubject<Object> mDestroySubject = PublishSubject.create();

    public <T> Observable.Transformer<T, T> bindToLifecycle() {
        return new Observable.Transformer<T, T>() {
            @Override
            public Observable<T> call(Observable<T> source) {
                return source.takeUntil(mDestroySubject);
            }
        };
    }

    @Override
    protected void onDestroy() {
        mDestroySubject.onNext(null);
        super.onDestroy();
    }
}

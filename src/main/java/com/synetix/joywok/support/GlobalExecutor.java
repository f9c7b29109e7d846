/*
 * Holds one process-wide background LooperExecutor and a main-thread Handler behind static
 * methods. init must run before doOnWorkThread or doOnMainThread is used, and release stops the
 * worker and drops the handler.
 */
package com.synetix.joywok.support;

import android.os.Handler;
import android.os.Looper;

import com.synetix.joywok.util.LooperExecutor;

public class GlobalExecutor {
	private static LooperExecutor workExecutor = null;
	private static Handler mainHandler = null;
	
	public static void init() {
		workExecutor = new LooperExecutor();
		workExecutor.requestStart();
		
		mainHandler = new Handler(Looper.getMainLooper());
	}
	
	public static void release() {
		if (workExecutor != null) {
			workExecutor.requestStop();
			workExecutor = null;
		}
		
		if (mainHandler != null) {
			// A null token removes every pending callback and message on this handler, so
			// runnables posted before release never run.
			mainHandler.removeCallbacksAndMessages(null);
			mainHandler = null;
		}
	}
	
	public static void doOnWorkThread(Runnable runnable) {
		if (runnable == null) return;
		
		if (workExecutor != null) {
			workExecutor.execute(runnable);
		} else {
			throw new RuntimeException("GlobalExecutor maybe not init yet !!!");
		}
	}
	
	public static void doOnMainThread(Runnable runnable) {
		if (runnable == null) return;
		
		mainHandler.post(runnable);
	}
}

package com.synetix.joywok.activity;

import android.app.Activity;

/**
 * Base of the few plain screens that use no action bar and no EventBus.
 */
public class BaseActivity extends Activity {
}

/*
 * Shows two switches and hands their states back to the caller as boolean extras under S_SSL and
 * S_MIME, with RESULT_OK. The result is built the same way whether the screen is left by the Up
 * arrow or by Back, so the caller gets the states either way.
 */
package com.synetix.joywok.joymail;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.synetix.joywok.R;
import com.synetix.joywok.activity.BaseActionBarActivity;

public class AdvancedSettingsActivity extends BaseActionBarActivity{
/**
 * Result extra keys; each maps to the matching switch's checked state.
 */
public static final String S_SSL = "SwitchSsl";
public static final String S_MIME = "SwitchMime";
private SwitchCompat mSwitchSsl,mSwitchMime;

@Override
protected void onCreate(Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);
  setContentView(R.layout.activity_advanced_settings);
  Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar_actionbar);
  setSupportActionBar(toolbar);
  getSupportActionBar().setDisplayHomeAsUpEnabled(true);
  setTitle(R.string.email_advanced_settings);
   mSwitchSsl = (SwitchCompat)findViewById(R.id.switch_ssl);
   mSwitchMime = (SwitchCompat) findViewById(R.id.switch_mime);

}

@Override
public boolean onOptionsItemSelected(MenuItem item) {
  // Handle item selection
  switch (item.getItemId()) {
    case android.R.id.home:
      Intent data = new Intent();
      data.putExtra(S_SSL, mSwitchSsl.isChecked());
      data.putExtra(S_MIME, mSwitchMime.isChecked());
      // The result is set before finish, so it reaches the caller together with the closing
      // screen.
      setResult(RESULT_OK, data);
      finish();
      return true;
    default:
      return super.onOptionsItemSelected(item);
  }
}

@Override
public void onBackPressed() {
  Intent data = new Intent();
  data.putExtra(S_SSL, mSwitchSsl.isChecked());
  data.putExtra(S_MIME, mSwitchMime.isChecked());
  // setResult runs before super.onBackPressed, which finishes the activity and delivers the
  // result.
  setResult(RESULT_OK, data);
  super.onBackPressed();
}
}

/*
 * Shows a person's home screen: it reads a uid and a showNeck flag from the launching intent, sets
 * up a toolbar with an up arrow, and places a PersonalProfileFragment into rl_body. showNeck also
 * chooses the options menu: only when it is false does the settings action appear. callPhone
 * offers a list in which the first entry starts a chat and the later entries dial a number.
 * headView is only stored and returned for other callers. finish is overridden so that closing the
 * screen fades out.
 */
package com.synetix.joywok;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.alertdialogpro.AlertDialogPro;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.yochat.JWChatTool;
import com.synetix.joywok.yochat.media.MediaChatState;
import com.synetix.joywok.yochat.media.singlechat.SingleChatActivity;

import java.util.List;

public class PersonHomeActivity_old extends BaseActionBarActivity {

  private PersonalProfileFragment personalProfileFragment;
  private FragmentManager manager;
  private Toolbar mActionBar;
  /**
   * Intent extra key under which the person's uid is passed in.
   */
  public static String UID = "uid";
  private View headView;
  public boolean showNeck = true;
  public String uid;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.person_home);
    Intent intent = getIntent();
    // Defaults to true when the extra is absent, which selects the empty menu.
    showNeck = intent.getBooleanExtra("showNeck", true);
    uid = intent.getStringExtra(UID);
    mActionBar = (Toolbar) findViewById(R.id.toolbar_actionbar);
    setSupportActionBar(mActionBar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    setTitle(getResources().getString(R.string.personal_home));
    personalProfileFragment = new PersonalProfileFragment();
    manager = getSupportFragmentManager();
    FragmentTransaction ft = manager.beginTransaction();
    // replace swaps out whatever fragment rl_body already holds, so only one profile fragment
    // shows there.
    ft.replace(R.id.rl_body, personalProfileFragment);
    ft.commit();

  }

  public View getHeadView() {
    return headView;
  }

  public void setHeadView(View headView) {
    this.headView = headView;
  }



  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    if (!showNeck) {
      getMenuInflater().inflate(R.menu.menu_setting, menu);
    } else {
      getMenuInflater().inflate(R.menu.menu_null, menu);
    }

    // Returning true in both branches makes the inflated menu visible.
    return true;
  }



  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean ret = true;
    switch (item.getItemId()) {
      case R.id.action_app_setting:
        Intent intedd = new Intent(PersonHomeActivity_old.this, DataEditActivity.class);
        startActivity(intedd);
        overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
        break;
      // The up arrow simply closes this screen, going through the overridden finish below.
      case android.R.id.home:
        finish();
        break;
      default:
        ret = super.onOptionsItemSelected(item);
        break;
    }

    return ret;
  }

  public void callPhone(List<String> m, final boolean iscall) {
    AlertDialogPro.Builder builder = new AlertDialogPro.Builder(this);
    builder.setTitle(R.string.call_phone);
    // The list is copied into an array because setItems takes an array, and the click handler
    // needs the array to be final.
    final String phones[] = new String[m.size()];
    for (int i = 0; i < m.size(); i++) {
      phones[i] = m.get(i);
    }
    builder.setItems(phones, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {

        // The action depends on the position of the tapped entry, not its text: entry 0 starts a
        // two-person chat with this uid's JID unless a media chat is already in progress, entry 1
        // dials only when iscall is true, entry 2 always dials, and any later entry does nothing.
        // For example, with two numbers and iscall false, tapping the second entry has no effect.
        switch (which) {
          case 0:
            if (!MediaChatState.inChating()) {
              SingleChatActivity.startTwoPersonChat(PersonHomeActivity_old.this,
                  JWChatTool.getJIDFromUID(uid), false, true);
            }
            break;
          case 1:
            if (iscall) {
              Intent intent =
                  new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phones[1]));
              startActivity(intent);
            }
            break;
          case 2:
            Intent intent =
                new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phones[2]));
            startActivity(intent);
            break;
        }

      }
    });
    builder.show();
  }

  @Override
  public void finish() {
    super.finish();
    // The fade runs right after super.finish, so every call to finish on this activity, including
    // the up-arrow path, leaves with this animation.
    overridePendingTransition(android.R.anim.fade_in, R.anim.fade_out);
  }
}

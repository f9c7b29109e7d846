/*
 * Shows the detail screen for a one-to-one chat, identified by the user and bare JID passed in the
 * launching intent. onCreate binds the XMPP helper, builds the views, fills in the avatar and
 * name, and wires the switches. The mute and pin switches read and write the contact row that
 * JWDBHelper stores under that JID. Two child screens report back through onActivityResult: the
 * contact selector (request 10) turns the chosen users plus the current peer into a temporary
 * group room and opens it, and the message search (request 50) passes its result upward and closes
 * this screen.
 */
package com.synetix.joywok.yochat;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.synetix.joywok.JWDBHelper;
import com.synetix.joywok.R;
import com.synetix.joywok.SearchChatMessage;
import com.synetix.joywok.Toast;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.contact.selector.GlobalContactSelectorActivity;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.entity.db.YoChatContact;
import com.synetix.joywok.global.ObjCache;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.util.XUtil;
import com.synetix.joywok.xmpp.TempRoomUtil;
import com.synetix.joywok.xmpp.XmppBindHelper;

import java.util.ArrayList;
import java.util.List;

public class ChatDetailActivity extends BaseActionBarActivity implements View.OnClickListener {
    /**
     * Bound in onCreate and unbound in onDestroy; the same helper is handed to TempRoomUtil when a
     * group room is created.
     */
    private XmppBindHelper mXmppBindHelper = new XmppBindHelper(this, null);

    private TextView tv_name;
    private TextView tv_news;
    private SwitchCompat msgControl, switchTop;
    private ImageView iv_head_photo;
    private JWDataHelper dataHelper;
    /**
     * Tracks only which background tv_news shows; because it starts true, the first tap switches
     * to the closed drawable.
     */
    private boolean isOpen = true;
    private JMUser user;
    private String jid;
    private YoChatContact yoChatContact;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_detail_activity);

        mXmppBindHelper.bind();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        setTitle(getResources().getString(R.string.chat_detail));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        dataHelper = JWDataHelper.shareDataHelper();
        Intent intent = getIntent();
        // The intent must carry both user and jid, since setData, the pin switch and the
        // group-chat flow all dereference user without a null check.
        user = (JMUser) intent.getSerializableExtra("user");
        jid = intent.getStringExtra("BareJID");
        // The order matters because initView finds the switches that setListener and initStyle
        // then use. initStyle runs after the listener is attached, so it can fire it, but the
        // checked state it sets equals the inverse of disableNotify. In that case neither listener
        // condition holds and nothing is written.
        initView();
        setData();
        setListener();
        initStyle();

        findViewById(R.id.create_group_chat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectUserForGroupChat();
            }
        });
        findViewById(R.id.search_chat_message).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChatDetailActivity.this, SearchChatMessage.class);
                intent.putExtra("BareJID", jid);
                // Request code 50 is matched in onActivityResult, which forwards the search
                // result.
                startActivityForResult(intent, 50);
            }
        });
    }

    //go to global contact selector to select user.
    private void selectUserForGroupChat(){
        Intent intent = new Intent(this, GlobalContactSelectorActivity.class);
        intent.putExtra("extra_title",getResources().getString(R.string.group_add_user));
        intent.putExtra("extra_data_source",GlobalContactSelectorActivity.DATA_SRC_ALL_DOMAIN);
        intent.putExtra("extra_data_type",GlobalContact.DataType.USER);
        intent.putExtra("extra_select_mode",GlobalContactSelectorActivity.SELECT_MODE_MUL_IMG);
        intent.putExtra("extra_show_myself_item",false);

        // The current peer goes into the static ObjCache list as the initial selection, and the
        // extras mark it preselected and not removable, so the selector opens with this user
        // already chosen.
        ArrayList<GlobalContact> selected = new ArrayList<>();
        selected.add(user.toGlobalContact());
        ObjCache.sCachedSelectedContacts = new ArrayList<>(selected);
        intent.putExtra("extra_initial_has_selected_data",true);
        intent.putExtra("extra_allow_rm_initial_selected_data",false);
        // Request code 10 is handled in onActivityResult, which builds the group room from the
        // returned users.
        startActivityForResult(intent,10);
        overridePendingTransition(R.anim.fade_in,android.R.anim.fade_out);
    }

    private void initView() {
        iv_head_photo = (ImageView) findViewById(R.id.iv_head_photo);
        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_news = (TextView) findViewById(R.id.tv_news);
        View v = findViewById(R.id.textViewClear);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This removes the stored messages for this JID only; the toast is shown whatever
                // clearMessage does.
                JWDBHelper.shareDBHelper().clearMessage(jid);
                Toast.makeText(ChatDetailActivity.this, R.string.chat_clear_message, Toast.LENGTH_LONG).show();
            }
        });

        iv_head_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                XUtil.startHomePage(ChatDetailActivity.this,user.id);

            }
        });
        msgControl = (SwitchCompat) findViewById(R.id.sw_news);
        switchTop = (SwitchCompat) findViewById(R.id.sw_top);
        // yoChatContact is still null on this first call, so the contact is read here; if no row
        // exists for the JID, the pin switch keeps its layout default.
        if(yoChatContact == null){
            yoChatContact = JWDBHelper.shareDBHelper().getContact(jid);
        }
        if(yoChatContact != null){
            switchTop.setChecked(yoChatContact.isTop);
        }
        tv_news.setOnClickListener(this);
    }

    private void setListener() {
        msgControl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // The switch means notifications are on, while the stored flag means they are
                // disabled, so the two should be opposite; the flag is toggled only when they
                // match. For example, the switch turns checked while disableNotify is true, so the
                // flag becomes false.
                if (isChecked && getDisableNoti())
                    changeDisableNoti();
                if (!isChecked && !getDisableNoti())
                    changeDisableNoti();
            }
        });
        switchTop.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Builds a minimal contact from the intent user, with empty last-message fields,
                // and passes it to joyChatTop along with the new pinned state.
                YoChatContact cContact = new YoChatContact();
                cContact.name = user.name;
                cContact.avatar = user.avatar.avatar_l;
                cContact.bareJID = jid;
                cContact.messageFromJID = "";
                cContact.messageBody = "";
                JWDBHelper.shareDBHelper().joyChatTop(cContact, b);
            }
        });
    }

    private void initStyle() {
        msgControl.setChecked(!getDisableNoti());
    }

    public boolean getDisableNoti() {
        YoChatContact contact = JWDBHelper.shareDBHelper().getContact(jid);

        // A JID with no stored contact counts as having notifications enabled.
        return contact != null ? contact.disableNotify : false;
    }


    /**
     * Flips disableNotify on the stored contact and saves it. When no contact row exists, it
     * returns false without writing, so the mute switch then changes only on screen.
     */
    public boolean changeDisableNoti() {
        YoChatContact contact = JWDBHelper.shareDBHelper().getContact(jid);
        if (contact != null) {
            contact.disableNotify = contact.disableNotify ? false : true;
            JWDBHelper.shareDBHelper().updateContactInfo(contact, true);
            return true;
        }
        return false;
    }


    private void setData() {
        String url = user.avatar.avatar_l;

        if (dataHelper != null) {
            // Avatar loading is skipped when no data helper was obtained, but the name is still
            // set.
            dataHelper.setImageToView(4, url, iv_head_photo, R.drawable.default_avatar,
                    dataHelper.getLayoutSize(iv_head_photo));
        }
        tv_name.setText(user.name);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:

                finish();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);

        }

        return result;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_null, menu);
        return true;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_news:
                // Swaps the background between the open and closed drawables; this changes only
                // the view, not the stored notification flag.
                if (isOpen) {
                    tv_news.setBackgroundResource(R.drawable.switch_close);
                } else {
                    tv_news.setBackgroundResource(R.drawable.switch_open);
                }
                isOpen = !isOpen;

                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mXmppBindHelper.unbind();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            case 10:
                if(resultCode == RESULT_OK){
                    List<GlobalContact> users = (ArrayList<GlobalContact>)data.getSerializableExtra("extra_result_list");
                    // A missing or empty selection creates no room. Otherwise the peer is put
                    // first in the list handed to room creation, and a null result from
                    // createRoomWithContacts opens nothing.
                    if(users != null && users.size() != 0){
                        users.add(0,user.toGlobalContact());
                        YoChatContact contact = TempRoomUtil.createRoomWithContacts(this,users,mXmppBindHelper);
                        if(contact != null){
                            Intent itt = new Intent(this, MUCActivity.class);
                            itt.putExtra("ChatContact", contact);
                            startActivity(itt);
                            overridePendingTransition(R.anim.fade_in,android.R.anim.fade_out);
                        }
                    }
                }
                break;
            case 50:
                if (resultCode == RESULT_OK) {
                    // Passes the search screen's data to whichever screen opened this one and then
                    // closes, so the result travels through this activity.
                    setResult(RESULT_OK, data);
                    finish();
                }
                break;
        }
    }
}

/*
 * Shows one subscription or app account from the serialized "JMSubscription" extra, along with its
 * chat jid from "BareJID". It renders the logo, name, type label, description and audience scope.
 * Two switches flip the muted and pinned flags of the stored chat contact through JWDBHelper. The
 * history link opens a web page for the account. Message search opens SearchChatMessage, and its
 * result is handed back to this screen's caller.
 */
package com.synetix.joywok.contact;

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
import com.synetix.joywok.OpenWebViewActivity;
import com.synetix.joywok.R;
import com.synetix.joywok.SearchChatMessage;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.data.JMSubscription;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.entity.db.YoChatContact;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.net.ReqUtil;

public class SubAccountDetailActivity extends BaseActionBarActivity {
    private TextView textViewTop;
    private ImageView logo;
    private TextView name;
    private TextView type;
    private TextView detail;
    private TextView scopeValue;
    private TextView history;
    private View layoutTop;
    private SwitchCompat msgControl;
    private SwitchCompat switchTop;
    private TextView searchRecord;
    private JWDataHelper dataHelper = JWDataHelper.shareDataHelper();

    JMSubscription subscription;

    public static final int INTENT_REQ_SEARCH_MSG_RECORD = 20;
    public static final int INTENT_RESULT_OK_SEARCH_MSG = 21;
    private String jid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sub_account_detail_activity);

        Toolbar toolbar = findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);

        msgControl = (SwitchCompat)findViewById(R.id.sw_message_value);
        switchTop = (SwitchCompat)findViewById(R.id.sw_top);
        layoutTop = findViewById(R.id.layout_top);

        subscription = (JMSubscription)getIntent().getSerializableExtra("JMSubscription");
        jid = getIntent().getStringExtra("BareJID");

        // Without a subscription no detail views are looked up or filled. The two switches were
        // found above, so setListener can still attach to them.
        if (subscription != null) {

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            setTitle(subscription.name);

            initView();
            setData();
            initStyle();
        }
        // Listeners are attached after initStyle sets the starting switch states, so that setup
        // does not write to the database.
        setListener();
    }

    private void setData() {
        dataHelper.setImageToView(4, subscription.logo, logo, R.drawable.contact_subscription, dataHelper.getLayoutSize(logo));
        name.setText(subscription.name);

        // The type label and pin caption depend on scope_type. For 1, sub_type 2 shows company and
        // any other sub_type shows personal. For 0, only sub_type 0 sets a label. Other scope
        // types leave both texts as laid out.
        if (subscription.scope_type == 1) {//主题账号
            if (subscription.sub_type == 2) {//微信式
                type.setText(R.string.company);
            } else {//qq式
                type.setText(R.string.personal);
            }
            textViewTop.setText(R.string.app_sub_top);
        } else if (subscription.scope_type == 0) {
            if (subscription.sub_type == 0) {//qq式
                type.setText(R.string.appcompany);
            }
            textViewTop.setText(R.string.app_app_top);
        }
        detail.setText(subscription.description);

        if (subscription.scope_type == 1) {//主题账号
            if (subscription.subscribe_type == 1) {//所有人
                scopeValue.setText(R.string.company_all);
            } else if (subscription.subscribe_type == 2) {//指定部门
                // Joins the names of the scope members with a one-character separator, then
                // deletes the trailing one. For users A and B, "A、B、" becomes "A、B". An empty
                // scope yields an empty string.
                StringBuilder str = new StringBuilder();
                for (JMUser user : subscription.subscribe_scope) {
                    str.append(user.name + "、");
                }
                if (str.length() > 0) {
                    str.deleteCharAt((str.length() - 1));
                }
                String s = str.toString();
                scopeValue.setText(s);
            }
        } else if (subscription.scope_type == 2) {//公共账号

            scopeValue.setText(R.string.company_all_public);

        } else if (subscription.scope_type == 3) {
            scopeValue.setText("scope[] 网络数组");
        }

        // App notifications (scope_type 0) get the same all-members or member-list scope text as
        // topic accounts.
        if (subscription.scope_type == 0) {//应用通知
            int subscribe_type = subscription.subscribe_type;
            if (subscription.subscribe_type == 1) {//所有人
                scopeValue.setText(R.string.company_all);
            } else if (subscription.subscribe_type == 2) {//指定部门
                StringBuilder str = new StringBuilder();
                for (JMUser user : subscription.subscribe_scope) {
                    str.append(user.name + "、");
                }
                if (str.length() > 0) {
                    str.deleteCharAt((str.length() - 1));
                }
                String s = str.toString();
                scopeValue.setText(s);
            }
        }
    }

    private void setListener() {
        msgControl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked means notifications are on, the inverse of disableNotify. The stored
                // flag flips only when it disagrees with the switch. For example, switching on
                // while disableNotify is true flips it to false, and a matching state writes
                // nothing.
                if (isChecked == true && getDisableNoti() == true) {
                    changeDisableNoti();
                }

                if (isChecked == false && getDisableNoti() == false) {
                    changeDisableNoti();
                }
            }
        });
        switchTop.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (subscription == null) {
                    return;
                }
                // Builds a minimal contact from the account name, logo and jid, with empty message
                // fields, for joyChatTop to pin or unpin.
                YoChatContact contact = new YoChatContact();
                contact.name = subscription.name;
                contact.avatar = subscription.logo;
                contact.bareJID = jid;
                contact.messageFromJID = "";
                contact.messageBody = "";
                JWDBHelper.shareDBHelper().joyChatTop(contact, b);
            }
        });
    }

    /**
     * Returns false when no contact is stored for the jid, so the switch then starts as on.
     */
    public boolean getDisableNoti() {
        boolean flag = false;
        YoChatContact contact = JWDBHelper.shareDBHelper().getContact(jid);
        if (contact != null) {
            flag = contact.disableNotify;
        }
        return flag;
    }

    public boolean getIsTop() {
        boolean flag = false;
        YoChatContact contact = JWDBHelper.shareDBHelper().getContact(jid);
        if (contact != null) {
            flag = contact.isTop;
        }
        return flag;
    }

    /**
     * Flips the stored flag and saves it. Returns false without writing when the jid has no stored
     * contact, so toggling the switch changes nothing then.
     */
    public boolean changeDisableNoti() {
        boolean flag = true;
        YoChatContact contact = JWDBHelper.shareDBHelper().getContact(jid);
        if (contact != null) {
            contact.disableNotify = !contact.disableNotify;
            JWDBHelper.shareDBHelper().updateContactInfo(contact, false);
        } else {
            flag = false;
        }
        return flag;
    }

    private void initView() {
        logo = (ImageView)findViewById(R.id.iv_head_photo);
        name = (TextView)findViewById(R.id.tv_name);
        type = (TextView)findViewById(R.id.tv_type);
        detail = (TextView)findViewById(R.id.tv_detail);
        scopeValue = (TextView)findViewById(R.id.tv_scope_value);
        history = (TextView)findViewById(R.id.tv_history);//查看历史
        searchRecord = (TextView)findViewById(R.id.tv_search_record);
        textViewTop = (TextView)findViewById(R.id.textView_top);
        history.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String type = "";
                // The message type follows scope_type: 1 maps to jw_n_subscribe and 0 to
                // jw_n_application. Other scopes send an empty type.
                if (subscription.scope_type == 1) {
                    type = "jw_n_subscribe";
                } else if (subscription.scope_type == 0) {
                    type = "jw_n_application";
                }
                String url = "/api2/appaccount/message?type=" + type + "&id=" + subscription.id;
                // The relative API path is made absolute by getFullUrl, then the user id is
                // appended.
                url = ReqUtil.urlAppendUid(dataHelper.getFullUrl(url));
                Intent intent = new Intent(SubAccountDetailActivity.this, OpenWebViewActivity.class);
                intent.putExtra(OpenWebViewActivity.URL, url);
                // Proxy and jmis extras are added only when present.
                if (subscription != null && subscription.proxy != null) {
                    intent.putExtra(OpenWebViewActivity.JM_PROXY, subscription.proxy);
                }
                if (subscription != null && subscription.jmis != null) {
                    intent.putExtra(OpenWebViewActivity.JM_JMIS, subscription.jmis);
                }
                startActivity(intent);
            }
        });

        searchRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goSearchMessage();
            }
        });
    }

    /**
     * Request code 20 lets onActivityResult recognise the search result.
     */
    private void goSearchMessage() {
        Intent intent = new Intent(SubAccountDetailActivity.this, SearchChatMessage.class);
        intent.putExtra("BareJID", jid);
        startActivityForResult(intent, INTENT_REQ_SEARCH_MSG_RECORD);
    }

    private void initStyle() {
        msgControl.setChecked(getDisableNoti() ? false : true);
        switchTop.setChecked(getIsTop());
        // The notification section is hidden for sub_type 1 accounts whose isfollow is 0.
        if (subscription.sub_type == 1 && subscription.isfollow == 0) {
            findViewById(R.id.notification).setVisibility(View.GONE);

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal;
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();

            retVal = true;
            break;

        default:
            retVal = super.onOptionsItemSelected(item);
            break;
        }

        return retVal;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_null, menu);
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A successful search is forwarded to this screen's caller with result code 21 and the
        // same intent, and this screen closes. Other results are ignored.
        if (resultCode == RESULT_OK && requestCode == INTENT_REQ_SEARCH_MSG_RECORD) {
            setResult(INTENT_RESULT_OK_SEARCH_MSG, intent);
            this.finish();
        }
    }
}

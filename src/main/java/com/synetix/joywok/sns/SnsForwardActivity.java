/*
 * Builds a post that forwards one of three things into the activity stream: a stream item (mItem),
 * a file attachment (mAttachment) or an event (mEvent), each read from the launching Intent in
 * onCreate. onCreate fills the header from whichever of them is present. For files, setData may
 * fetch missing uploader details through initData and then redraw. The share scope in mObjectList
 * starts with a synthetic public entry and is either replaced by the scope selector's result or
 * extended by contacts picked for @-mentions, and updateShareScopeOnObjsChanged renders it. The
 * publish button, created in onCreateOptionsMenu, calls publish, which packs text, scope and the
 * forwarded object into a new JMActiveStream for SnsPostActivity.postItem.
 */
package com.synetix.joywok.sns;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.cfg.Config;
import com.synetix.joywok.contact.selector.GlobalContactSelectorHelper;
import com.synetix.joywok.data.JMActiveStream;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.data.JMEvent;
import com.synetix.joywok.data.JMStatus;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.FileDetailWrap;
import com.synetix.joywok.enums.NetEnv;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.joymail.MailActivity;
import com.synetix.joywok.net.FileReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.net.core.RequestCallback;
import com.synetix.joywok.util.DialogUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SnsForwardActivity extends BaseActionBarActivity {
    /**
     * Intent extra keys for the forwarded stream item and attachment; the event is read under its
     * own literal key in onCreate.
     */
    public static final String ACTIVE = "JMActiveStream";
    public static final String ATTACHMENT = "JMAttachment";
    public JMActiveStream mItem;
    public JMAttachment mAttachment;
    public JMEvent mEvent;
    private TextView title;
    private ImageView head;
    private TextView text;
    private EditText mEdit;
    private TextView mButtonOK;
    private TextView textViewTitle;
    private TextView textViewContent;
    private TextView textViewShare;
    private View layoutShare;
    private JWDataHelper dataHelper;

    /**
     * Request code for the share-scope selector, matched in onActivityResult.
     */
    public final int SELECT_OBJECT = 100;
    private ImageView mIvTopic = null;

    /**
     * Synthetic contact for the public scope. updateShareScopeOnObjsChanged recognises it by its
     * fixed id, while addUser2ObjectList removes it by reference.
     */
    private GlobalContact mPublicObject;
    private ArrayList<GlobalContact> mObjectList = new ArrayList<>();
    /**
     * Set true just before postItem and cleared in both callbacks; publish returns early while it
     * is true, so repeated taps send only one post.
     */
    private boolean isPosting = false;
    /**
     * Limits initData to one call: setData runs again from initData's callback, and without this
     * flag a fetched attachment that still has no user would trigger another request.
     */
    private boolean mDetailRequested = false;
    /**
     * Text before the latest edit, compared in onTextChanged to detect a single-character
     * insertion.
     */
    private String oldStr = "";
    private ImageView iAite;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sns_forward);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        this.mItem = (JMActiveStream)this.getIntent().getSerializableExtra(ACTIVE);
        this.mAttachment = (JMAttachment)this.getIntent().getSerializableExtra(ATTACHMENT);
        this.mEvent = (JMEvent)this.getIntent().getSerializableExtra("JMEvent");


        title = (TextView)this.findViewById(R.id.tv_head);
        head = (ImageView)this.findViewById(R.id.iv_head);
        text = (TextView)this.findViewById(R.id.text);
        mEdit = (EditText)this.findViewById(R.id.edit_text);
        textViewTitle = (TextView)this.findViewById(R.id.textView_title);
        textViewContent = (TextView)this.findViewById(R.id.textView_content);
        textViewShare = (TextView)this.findViewById(R.id.textView_share);
        layoutShare = this.findViewById(R.id.layout_share);
        mIvTopic = (ImageView)this.findViewById(R.id.iv_topic);
        iAite = (ImageView)findViewById(R.id.iv_aite);

        if (null != mAttachment) {
            // Show the download/share permission switches for a forwarded file
            mAllowDownload = this.findViewById(R.id.layout_allow_download);
            mAllowShare = this.findViewById(R.id.layout_allow_share);
            switchBanDownload = (SwitchCompat)findViewById(R.id.sw_download);
            switchBanShare = (SwitchCompat) findViewById(R.id.sw_share);
            mTextFileIsDownload = (TextView) findViewById(R.id.text_file_is_download);

            mAllowDownload.setVisibility(View.VISIBLE);
            mAllowShare.setVisibility(View.VISIBLE);

            // A file that forbids downloading gets the ban switch checked and locked, so publish
            // always sends allow_download 0 for it.
            if (mAttachment.allow_download == 0){
                switchBanDownload.setChecked(true);
                switchBanDownload.setClickable(false);
                mTextFileIsDownload.setText(R.string.app_sns_forward_sw_dont_download);
                mTextFileIsDownload.setTextColor(0x4D494949);
            }
        }


        if (null != mEvent){
            shareEvent();
        }

        // Added first so that a new post defaults to public scope until the selector or a mention
        // changes the list.
        this.mPublicObject = new GlobalContact();
        this.mPublicObject.id = "joywok_post_public_object";
        this.mPublicObject.name = this.getResources().getString(R.string.share_public);
        mObjectList.add(this.mPublicObject);

        layoutShare.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                GlobalContactSelectorHelper.snsShareScope(SnsForwardActivity.this,SELECT_OBJECT,mObjectList);
            }
        });

        this.dataHelper = JWDataHelper.shareDataHelper();
        if(mItem != null) {
            setTitle(R.string.sns_forward);
            dataHelper.setImageToView(2,mItem.user.avatar.avatar_l, head, R.drawable.default_avatar);
            String s = this.getResources().getString(R.string.forward_sns);
            // The placeholder index is taken from the unformatted template; the text before %s is
            // unchanged by formatting, so it also marks where the name starts. For example, with
            // "Forward %s" and the name "Ann", index 8 colours the characters from 8 to 11.
            int index = s.indexOf("%s");
            text.setText(String.format(s,mItem.user.name));
            SpannableStringBuilder style = new SpannableStringBuilder(text.getText().toString());
            ForegroundColorSpan foregroundSpan = new ForegroundColorSpan(0xFF157EFD);
            style.setSpan(foregroundSpan,index,index + mItem.user.name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setText(style);
        }
        if(mAttachment != null) {
            setData();
        }

        mEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The button colour only signals whether the trimmed text is empty; the button's
                // click handler repeats the check before publishing.
                if(s.length() == 0 || s.toString().isEmpty() || s.toString().trim().equals("")) {
                    mButtonOK.setTextColor(0xFF821D0C);
                } else {
                    mButtonOK.setTextColor(0xffffffff);
                }

                //@ 选择用户
                if (s.length() == oldStr.length() + 1 && s.length() > start + before  && s.charAt( start + before) == '@'){
                    atObj();
                }
                // Updated after the check so the next call compares against this edit.
                oldStr = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mIvTopic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickTopic();
            }
        });

        iAite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                atObj();
            }
        });
    }

    /**
     * Requests the file's details by id. On success with an attachment that has an id, that
     * attachment replaces mAttachment and setData redraws the header with it.
     */
    private void initData(String app_id){
        RequestCallback<FileDetailWrap> callbac = new BaseReqCallback<FileDetailWrap>() {
            public void onSuccess(BaseWrap wrap) {
                super.onSuccess(wrap);
                JMAttachment att = null;
                if (wrap != null) {
                    att = ((FileDetailWrap) wrap).jmAttachment;
                }
            if (att != null && att.id != null) {
               mAttachment = att;
               setData();
            }
        }

            public Class getWrapClass() {
                    return FileDetailWrap.class;
            }
        };
            FileReq.fileDetail(this, null, app_id, callbac);
    }

    private void shareEvent(){
        if (mEvent != null){
            setTitle(R.string.event_share_to_sns);
            head.setImageResource(R.drawable.events_icon);
            String str = getString(R.string.event_share_to_sns_msg);
            // Same placeholder-index technique as the stream-item header in onCreate, here
            // colouring the event creator's name.
            int i = str.indexOf("%s");
            str = String.format(str, mEvent.creator.name);
            SpannableStringBuilder builder = new SpannableStringBuilder(str);
            builder.setSpan(new ForegroundColorSpan(0xFF157EFD), i, i + mEvent.creator.name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            textViewTitle.setText(mEvent.name);
            textViewContent.setText(builder);

        }

    }




    /**
     * Renders the file header. Without an uploader it shows just the file name and requests
     * details once; otherwise it formats the template with file name and uploader name and colours
     * both.
     */
    private void setData(){
        try {
            setTitle(R.string.sns_file_share);
            if(mAttachment.preview != null){
                dataHelper.setImageToView(0,mAttachment.preview.url, head, R.drawable.default_avatar);
            }
            String s = this.getResources().getString(R.string.forward_file_msg);
            // The file name is the first format argument, so its span is assumed to start where
            // %1$s sits in the unformatted template.
            int a = s.indexOf("%1$s");
            if(mAttachment.user == null){
                text.setText(mAttachment.name);
                if (!mDetailRequested) {
                    mDetailRequested = true;
                    initData(mAttachment.id);
                }
            }else {
                String str = String.format(s, mAttachment.name, mAttachment.user.name);
                // This finds the first occurrence of the user name in the formatted text. If that
                // occurrence lies inside the file name, the search continues after the file name.
                int i = str.indexOf(mAttachment.user.name);
                // Example: template "%1$s shared by %2$s", file "anna.doc", user "anna" gives
                // "anna.doc shared by anna". Here a is 0 and the first match is 0, inside the file
                // name, so the search restarts at 8 and finds 19.
                if (i >= a && i < a + mAttachment.name.length()) {
                    i = str.indexOf(mAttachment.user.name, a + mAttachment.name.length());
                }
                SpannableStringBuilder builder = new SpannableStringBuilder(str);
                builder.setSpan(new ForegroundColorSpan(0xFF157EFD), a, a + mAttachment.name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.setSpan(new ForegroundColorSpan(0xFF157EFD), i, i + mAttachment.user.name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                text.setText(builder);
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handle = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                handle = super.onOptionsItemSelected(item);
        }
        return handle;
    }

    /**
     * Supplies a custom action view as the publish button, so mButtonOK exists only after the menu
     * is created. It starts in the empty-text colour and publishes only when the trimmed text is
     * non-empty.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.sns_post_menu, menu);
        MenuItem item = menu.findItem(R.id.itemOK);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.contact_confirm_button, null);
        mButtonOK = (TextView) view.findViewById(R.id.buttonOK);
        mButtonOK.setText(R.string.publish);
        mButtonOK.setTextColor(0xFF821D0C);
        mButtonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!StringUtils.isEmpty(mEdit.getText().toString().trim())){
                    publish();
                }
            }
        });
        item.setActionView(view);
        return true;
    }

    /**
     * Dispatches the three pickers' results: share scope (SELECT_OBJECT), @-mention (7, as sent by
     * atObj) and topic (REQUEST_CODE_SELECT_TOPIC).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        if(resultCode == RESULT_OK && requestCode == SELECT_OBJECT){
            getWindow().setSoftInputMode(69);
            ArrayList<GlobalContact> objects = (ArrayList<GlobalContact>) data.getSerializableExtra("extra_result_list");
            // An empty or missing selection keeps the current scope.
            if(objects == null || objects.size() == 0){
                return;
            }
            // The whole list is replaced, so the public entry remains only if the selector
            // returned it.
            this.mObjectList = objects;
            updateShareScopeOnObjsChanged();
        }else if (requestCode == 7 && resultCode == RESULT_OK){
            doSelectAtBack(data);
        }else if(requestCode == REQUEST_CODE_SELECT_TOPIC && resultCode == RESULT_OK){
            doPickTopicBack(data);
        }
    }

    /**
     * Wraps the chosen topic as "#topic# " and inserts it at the cursor. For example, with
     * "hello", the cursor at 5 and topic "news", the result is "hello#news# " with the cursor at 5
     * + 7 = 12.
     */
    private void doPickTopicBack(Intent data){
        String topic = data.getStringExtra("selected_topic");
        if(topic  != null && topic.length() > 0){
            topic = "#" + topic + "# ";
            int selectEnd = mEdit.getSelectionEnd();
            String oldText = mEdit.getText().toString();
            StringBuffer newSb = new StringBuffer();
            if(selectEnd == 0){
                newSb.append(topic).append(oldText);
            }else if (selectEnd >= oldText.length()){
                newSb.append(oldText).append(topic);
            }else{
                newSb.append(oldText.substring(0,selectEnd)).append(topic).append(oldText.substring(selectEnd,oldText.length()));
            }
            mEdit.setText(newSb.toString());
            // Places the cursor just after the inserted topic in all three branches.
            mEdit.setSelection(topic.length() + selectEnd);
        }

    }

    /**
     * Inserts the first picked contact as a mention at the cursor and adds that contact to the
     * share scope.
     */
    private void doSelectAtBack(Intent data){
        List<GlobalContact> objects = (ArrayList<GlobalContact>) data.getSerializableExtra("extra_result_list");
        if(objects == null || objects.size() == 0){
            return;
        }
        GlobalContact at = objects.get(0);
        String txt = mEdit.getText().toString();
        int currPos = mEdit.getSelectionStart();
        boolean fAdd = true;
        // Skips adding '@' when the character before the cursor is already '@', such as the one
        // whose typing opened the picker. For example, "hi @" with the cursor at 4 and contact
        // "Bo" becomes "hi @Bo " with the cursor at 7, and at position 0 it becomes "@Bo ".
        if (currPos != 0 && (currPos <= 0 || txt.charAt(currPos -1) == '@'))
            fAdd = false;
        String newTxt = txt.substring(0,currPos);
        newTxt = newTxt + (fAdd ? "@" : "") + at.name + " ";
        // Text up to the end of the mention, whose length becomes the new cursor position.
        String head = newTxt;
        newTxt += txt.substring(currPos);
        mEdit.setText(newTxt);

        mEdit.setSelection(head.length());
        MailActivity.openKeybord(mEdit,this);
        addUser2ObjectList(at);
    }

    /**
     * 艾特人同时加进可见列表里
     * @param user
     */
    private void addUser2ObjectList(GlobalContact user){
        // A contact already in the list leaves it unchanged. Otherwise the contact is added, and
        // unless Config.APP_NET_ENV is longone or the contact's type is "jw_n_user", the public
        // entry is dropped before the scope label is refreshed.
        if(mObjectList == null){
            return;
        }
        if(!mObjectList.contains(user)){
            mObjectList.add(user);
            if(Config.APP_NET_ENV != NetEnv.longone && !"jw_n_user".equals(user.type)){
                mObjectList.remove(mPublicObject);
            }
            this.updateShareScopeOnObjsChanged();
        }
    }

    /**
     * Joins the scope names with full-width commas and always puts the public label first. For
     * example, [Ann, public, Bo] becomes "Ann，", then "<public>，Ann，", then "<public>，Ann，Bo"
     * after the trailing comma is removed. The title icon shows whether the public entry is
     * present.
     */
    private void updateShareScopeOnObjsChanged(){
        boolean fPublic = false;
        StringBuilder str = new StringBuilder();
        for(GlobalContact obj : mObjectList){
            if(obj.id.equals("joywok_post_public_object")){
                fPublic = true;
                str.insert(0, this.getString(R.string.share_public) + "，");
            }else{
                str.append(obj.name + "，");
            }
        }
        // An empty list leaves the previous scope text untouched.
        if(str.length() > 0) {
            str.deleteCharAt(str.length() - 1);
            textViewShare.setText(str);
        }
        if(fPublic){
            title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sns_public,0,0,0);
        }else{
            title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sns_custom,0,0,0);
        }
    }



    /**
     * Shows the posting state through the button colour. The null check covers calls made before
     * onCreateOptionsMenu has created the button.
     */
    private void refreshPosting(){
        if (mButtonOK != null){
            if (isPosting){
                mButtonOK.setTextColor(0xFF821D0C);
            }else {
                mButtonOK.setTextColor(0xffffffff);
            }
        }
    }

    //@ 好友
    public void atObj(){
        // Request code 7 routes the picked contact to doSelectAtBack.
        GlobalContactSelectorHelper.selectContactForAt(this,7,R.string.select_contacts_aite);
    }

    /**
     * Opens the topic list with select_mode 1; the choice comes back through doPickTopicBack.
     */
    private void pickTopic(){
        Intent intent = new Intent (this,TopicListAcitivity.class);
        intent.putExtra("select_mode",1);
        startActivityForResult(intent,REQUEST_CODE_SELECT_TOPIC);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * These are assigned only when an attachment is forwarded; publish checks them for null before
     * reading the permission flags.
     */
    private SwitchCompat switchBanDownload;
    private View mAllowDownload;// sw_download         text_file_is_download
    private SwitchCompat switchBanShare;
    private View mAllowShare;
    private TextView mTextFileIsDownload;

    private static final int REQUEST_CODE_SELECT_TOPIC = 22;

    /**
     * Posting goes through SnsPostActivity.postItem with a waiting dialog. On success the dialog
     * closes and the screen finishes; on failure the dialog closes, the flag resets and a toast
     * explains the error.
     */
    public void publish(){
        if (isPosting) {
            return;
        }
        JMActiveStream item = new JMActiveStream();
        item.content = this.mEdit.getText().toString();
        // The first source present wins, in the order stream item, attachment, event; with none of
        // them, post_type keeps its default.
        if(mItem != null) {
            item.post_type = 2;
        }else if(mAttachment != null){
            item.post_type = 3;
        }else if(mEvent != null){
            item.post_type = 4;
        }
        // Copies the current scope into the array form the post carries.
        GlobalContact[] a = new GlobalContact[this.mObjectList.size()];
        mObjectList.toArray(a);
        item.share_objs = a;
        if(mItem != null) {
            item.forward_as = mItem;
        }
        if(mAttachment != null) {
            JMAttachment[] b = new JMAttachment[1];
            b[0] = mAttachment;
            item.files = b;
        }
        if(mEvent != null){
            item.jmEvent = mEvent;
        }

        // A checked switch means banned, so it sends 0 and an unchecked one sends 1; the flags are
        // only set when the switches exist.
        if (switchBanDownload != null && switchBanShare != null){
            item.allow_download = switchBanDownload.isChecked() ? 0 : 1;
            item.allow_share = switchBanShare.isChecked()? 0 : 1;
        }
        isPosting = true;
        refreshPosting();

        DialogUtil.waitingDialog(this, getString(R.string.sns_post_waiting), true);

        SnsPostActivity.postItem(mBus, item, 5, null, this, new SnsPostActivity.PostCallBack() {
            @Override
            public void onSucess() {
                DialogUtil.dismissDialog();
                isPosting = false;
                refreshPosting();
                finish();
            }

            @Override
            public void onFail(JMStatus status){
                DialogUtil.dismissDialog();
                isPosting = false;
                refreshPosting();
                // Status code 10001 gets a message of its own, and every other failure gets the
                // generic post error.
                if (status.code == 10001){
                    Toast.makeText(getApplicationContext(),R.string.app_sns_forward_error,Toast.LENGTH_SHORT).show();
                }else {

                    Toast.makeText(SnsForwardActivity.this.getApplicationContext(), R.string.sns_post_error, Toast.LENGTH_SHORT).show();

                }
            }
        });
    }
}

/*
 * Shows a screen that either creates a folder or changes an existing folder's share scope, picked
 * by the show-type extra read in onCreate. The OK button listener checks the input and the
 * network, then calls createFolder or modifyShareScope. Each of these sends a request through
 * JWDataHelper and, on success, returns a result intent and finishes. The share-scope rows set
 * share_scope, and the custom row opens a contact selector whose result comes back through
 * onActivityResult into customUsers. The listeners, the request callbacks and the selector result
 * all share share_scope, customUsers, mCurrentFolder and isFolderCreating.
 */
package com.synetix.joywok.file;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.synetix.joywok.JWDialog;
import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.contact.selector.GlobalContactSelectorActivity;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.data.JMGroup;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.FileDetailWrap;
import com.synetix.joywok.events.FileFragmentRefreshEvent;
import com.synetix.joywok.global.ObjCache;
import com.synetix.joywok.helper.NetHelper;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.net.FileReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.net.core.RequestCallback;
import com.synetix.joywok.util.Lg;
import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;

public class CreateFolderActivity extends BaseActionBarActivity {

    /**
     * Intent extra keys read in onCreate, plus the key under which createFolder returns the new
     * folder to the caller.
     */
    public static final String INTENT_EXTRA_FILE_ROOT = "create_folder_root";
    public static final String INTENT_EXTRA_FILE_GROUP = "create_folder_group";
    public static final String INTENT_EXTRA_SHOW_TYPE = "show_type";
    public static final String INTENT_EXTRA_CURR_FOLDER = "current_folder_attachment";
    public static final String INTENT_EXTRA_CREATED_FOLDER = "the_created_folder";

    // 新建文件夹、编辑分享范围
    public static final int SHOW_TYPE_CREATE_FOLDER = 1;
    public static final int SHOW_TYPE_EDIT_SHARE_SCOPE = 2;

    /**
     * Request code for the contact selector; onActivityResult acts only on this code.
     */
    private static final int REQ_CODE_SECLECT_USERS = 10;

    TextView mButtonOK;
    EditText fName;
    TextView fPublic;
    TextView fPrivate;
    TextView fCustom;
    TextView fCustomNames;
    TextView fTitle;
    View layoutFolderName;

    boolean isFolderCreating = false;

    /**
     * Scope sent to the server: "public", "private" or "custom". When creating in a group folder
     * it stays "public", because the scope rows are hidden there and get no listeners.
     */
    String share_scope = "public";
    /**
     * Users for the custom scope. The selector result replaces the whole list, and in edit mode it
     * is first filled from the folder's own share list.
     */
    ArrayList<GlobalContact> customUsers = new ArrayList<GlobalContact>();

    public int type = 0;
    public boolean isRefresh = false;

    /**
     * onCreate overwrites this from the intent. A missing extra gives 0, which closes the screen.
     */
    public int mShowType = SHOW_TYPE_CREATE_FOLDER;
    /**
     * In create mode, the folder the new folder goes into (its id is sent as folder_id). In edit
     * mode, the folder being edited. Edit mode reads it without a null check, so callers must pass
     * it then.
     */
    private JMAttachment mCurrentFolder = null;
    // 1: my files, 3: public files, 7: group files
    private int mFileRoot = 1;
    /**
     * Required when mFileRoot is 7: its name labels the title and its id is sent as app_id.
     */
    private JMGroup mGroup = null;

    /**
     * Runs when OK is tapped, checking in order. A custom scope with no users chosen ignores the
     * tap silently. No network shows a toast. Otherwise a request goes out only for a non-empty
     * trimmed name with no request already running.
     */
    private View.OnClickListener onButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (share_scope.equals("custom") && customUsers.size() == 0) {
                return;
            }

            if (!NetHelper.hasNetwork(CreateFolderActivity.this)) {
                Toast.makeText(getApplicationContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
                return;
            }

            String folderName = fName.getText().toString().trim();
            // isFolderCreating blocks a second request while one is running. It is reset only on
            // a failed result, because success finishes the activity.
            if (!"".equals(folderName) && !isFolderCreating) {
                // While the request runs, OK goes back to the not-ready color; the failure paths
                // set it to white again.
                mButtonOK.setTextColor(0xff7d0000);

                JWDialog.showDialog(CreateFolderActivity.this, getResources().getString(R.string.app_waiting));

                isFolderCreating = true;
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(fName.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                // In edit mode the name is the hidden placeholder from initViewForEditShareScope
                // and is not sent.
                if (mShowType == SHOW_TYPE_CREATE_FOLDER) {
                    createFolder(folderName);
                } else if (mShowType == SHOW_TYPE_EDIT_SHARE_SCOPE) {
                    modifyShareScope();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.created_folder);

        Intent intent = this.getIntent();
        // A missing show type reads as 0, which closes the screen without building any views.
        mShowType = intent.getIntExtra(INTENT_EXTRA_SHOW_TYPE, 0);
        // When the extra is absent the root keeps its default of 1 (my files).
        mFileRoot = intent.getIntExtra(INTENT_EXTRA_FILE_ROOT, mFileRoot);
        mGroup = (JMGroup) intent.getSerializableExtra(INTENT_EXTRA_FILE_GROUP);

        Serializable folderSeria = intent.getSerializableExtra(INTENT_EXTRA_CURR_FOLDER);
        if (folderSeria != null) {
            mCurrentFolder = (JMAttachment) folderSeria;
        }

        if (mShowType != 0) {
            // A group root with no group is refused here, because initViewForCreateFolder and
            // createFolder read mGroup's name and id.
            if (mFileRoot == 7 && mGroup == null) {
                Lg.w("CreateFolderActivity/error/the group is null;");
                finish();
            } else {
                initViews();
            }
        } else {
            finish();
        }
    }

    private void initViews() {
        Toolbar tb = (Toolbar)this.findViewById(R.id.toolbar_actionbar);
        // The OK button is built first, since the text watcher and the scope listeners set up
        // below use mButtonOK.
        this.initToolbarMenu(tb.getMenu());

        fTitle = (TextView) this.findViewById(R.id.tv_title);
        fName = (EditText) this.findViewById(R.id.et_name);
        fPublic = (TextView) this.findViewById(R.id.tv_public);
        fPrivate = (TextView) this.findViewById(R.id.tv_private);
        fCustom = (TextView) this.findViewById(R.id.tv_custom);
        fCustomNames = (TextView) this.findViewById(R.id.tv_custom_names);
        layoutFolderName = this.findViewById(R.id.layout_folder_name);
        fCustomNames.setVisibility(View.GONE);

        if (mShowType == SHOW_TYPE_CREATE_FOLDER) {

            tb.setTitle(getResources().getString(R.string.folder_create_new));
            initViewForCreateFolder();
        } else if (mShowType == SHOW_TYPE_EDIT_SHARE_SCOPE) {
            tb.setTitle(getResources().getString(R.string.folder_edit_share_scope_title));
            initViewForEditShareScope();
        } else {
            finish();
        }

        // Recolors OK as the name changes: white for non-empty trimmed text, the not-ready color
        // for empty. With a custom scope and no users it leaves the color alone, so OK stays
        // not-ready until users are chosen.
        fName.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (share_scope.equals("custom") && customUsers.size() == 0) {
                    return;
                }

                if (!"".equals(s.toString().trim())) {
                    mButtonOK.setTextColor(0xFFFFFFFF);
                } else {
                    mButtonOK.setTextColor(0xff7d0000);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The scope rows are clickable only outside group folders; in create mode
        // initViewForCreateFolder also hides them there.
        if (mFileRoot != 7) {
            // 分享范围
            fPublic.setOnClickListener(shareFolderListener);
            fPrivate.setOnClickListener(shareFolderListener);

            // 自定义用户
            fCustom.setOnClickListener(shareFolderListener);
            fCustomNames.setOnClickListener(shareFolderListener);
        }

        tb.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        tb.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Writes a title naming the destination in red: the current folder if one was passed, else
     * public files for root 3, the group for root 7, else my files. Example: s1 "abc", name "Docs"
     * and s2 "xyz" give "abc Docs xyz". The span runs from 4 to 8 and covers exactly "Docs"; the
     * +1 skips the space after s1.
     */
    private void initViewForCreateFolder() {
        String s1 = getResources().getString(R.string.folder_create_position_msg1);
        String s2 = getResources().getString(R.string.folder_create_position_msg2);

        if (mCurrentFolder != null) {
            SpannableStringBuilder style = new SpannableStringBuilder(s1 + " " + mCurrentFolder.name + " " + s2);
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.RED);
            style.setSpan(colorSpan, s1.length() + 1, s1.length() + mCurrentFolder.name.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            fTitle.setText(style);
        } else if (mFileRoot == 3) {
            String s = getResources().getString(R.string.file_publicfile);
            SpannableStringBuilder style = new SpannableStringBuilder(s1 + " " + s + " " + s2);
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.RED);
            style.setSpan(colorSpan, s1.length() + 1, s1.length() + s.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            fTitle.setText(style);
        } else if (mFileRoot == 7) {
            SpannableStringBuilder style = new SpannableStringBuilder(s1 + " " + mGroup.name + " " + s2);
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.RED);
            style.setSpan(colorSpan, s1.length() + 1, s1.length() + mGroup.name.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            fTitle.setText(style);

            // Group folders offer no scope choice, so every scope row is hidden and share_scope
            // stays "public".
            fPublic.setVisibility(View.GONE);
            fPrivate.setVisibility(View.GONE);
            fCustom.setVisibility(View.GONE);
            fCustomNames.setVisibility(View.GONE);
        } else {
            String s = getResources().getString(R.string.file_myfile);
            SpannableStringBuilder style = new SpannableStringBuilder(s1 + " " + s + " " + s2);
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.RED);
            style.setSpan(colorSpan, s1.length() + 1, s1.length() + s.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            fTitle.setText(style);
        }
    }

    /**
     * Sets up edit mode. It hides the name row, resets all three scope rows to the unselected
     * look, then highlights the row matching the folder's saved share_scope and loads share_scope
     * and customUsers from the folder.
     */
    private void initViewForEditShareScope() {
        fTitle.setText(R.string.folder_edit_share_scope);

        layoutFolderName.setVisibility(View.GONE);
        // The name row is hidden, but the OK listener still needs a non-empty name. A fixed
        // placeholder lets the scope change through, and it is never sent, because
        // modifyShareScope does not read fName.
        fName.setText("123");

        final String s = mCurrentFolder.share_scope;

        fPublic.setCompoundDrawablesWithIntrinsicBounds(com.synetix.joywok.R.drawable.folder_public_onfocus, 0, 0, 0);
        fPrivate.setCompoundDrawablesWithIntrinsicBounds(com.synetix.joywok.R.drawable.folder_private_onfocus, 0, 0, 0);
        fCustom.setCompoundDrawablesWithIntrinsicBounds(com.synetix.joywok.R.drawable.folder_custom_onfocus, 0, R.drawable.chat_arrow_right, 0);
        fPublic.setTextColor(0x88494949);
        fPrivate.setTextColor(0x88494949);
        fCustom.setTextColor(0x88494949);

        fCustomNames.setVisibility(View.GONE);

        // "public" needs no assignment because share_scope starts as "public". A saved value
        // matching none of the three highlights no row and keeps "public".
        if ("public".equals(s)) {
            fPublic.setCompoundDrawablesWithIntrinsicBounds(com.synetix.joywok.R.drawable.folder_public_focus, 0, com.synetix.joywok.R.drawable.image_picker_select_red, 0);
            fPublic.setTextColor(0xff494949);
        } else if ("private".equals(s)) {
            fPrivate.setCompoundDrawablesWithIntrinsicBounds(com.synetix.joywok.R.drawable.folder_private_focus, 0, com.synetix.joywok.R.drawable.image_picker_select_red, 0);
            fPrivate.setTextColor(0xff494949);
            share_scope = s;
        } else if ("custom".equals(s)) {
            share_scope = s;
            fCustom.setCompoundDrawablesWithIntrinsicBounds(com.synetix.joywok.R.drawable.folder_custom_focus, 0, com.synetix.joywok.R.drawable.image_picker_select_red, 0);
            fCustom.setTextColor(0xff494949);

            // 显示自定义共享的用户
            fCustomNames.setVisibility(View.VISIBLE);
            StringBuilder ssb = new StringBuilder();
            for (JMUser u : mCurrentFolder.share_uids) {
                // The folder's users stay chosen, so OK keeps them unless the selector replaces
                // them. Names are joined with a full-width comma, and the trailing one is removed
                // when the list is not empty.
                customUsers.add(u.toGlobalContact());
                ssb.append(u.name + "，");
            }
            if (ssb.length() > 0) {
                ssb.deleteCharAt(ssb.length() - 1);
            }
            fCustomNames.setText(ssb.toString());
        }
    }

    /**
     * Adds one always-visible menu item whose action view is the OK text button. It starts in the
     * not-ready color until a name is typed.
     */
    private void initToolbarMenu(Menu menu) {
        MenuItem item;
        item = menu.add(R.string.button_ok);

        View actionView = View.inflate(this, R.layout.contact_confirm_button, null);
        mButtonOK = (TextView)actionView.findViewById(R.id.buttonOK);
        mButtonOK.setText(R.string.button_ok);
        mButtonOK.setTextColor(0xff7d0000);

        mButtonOK.setOnClickListener(onButtonOnClickListener);
        item.setActionView(actionView);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    /**
     * Handles taps on the scope rows. It first resets all three rows to the unselected drawable
     * and translucent text, then marks the tapped row and sets share_scope to match. Public and
     * private also hide the names row, and they turn OK white only when a name is present.
     */
    View.OnClickListener shareFolderListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            fPublic.setCompoundDrawablesWithIntrinsicBounds(com.synetix.joywok.R.drawable.folder_public_onfocus, 0, 0, 0);
            fPrivate.setCompoundDrawablesWithIntrinsicBounds(com.synetix.joywok.R.drawable.folder_private_onfocus, 0, 0, 0);
            fCustom.setCompoundDrawablesWithIntrinsicBounds(com.synetix.joywok.R.drawable.folder_custom_onfocus, 0, R.drawable.chat_arrow_right, 0);
            fPublic.setTextColor(0x88494949);
            fPrivate.setTextColor(0x88494949);
            fCustom.setTextColor(0x88494949);
            switch (v.getId()) {
                case com.synetix.joywok.R.id.tv_public:
                    if (!fName.getText().toString().trim().equals("")) {
                        mButtonOK.setTextColor(0xFFFFFFFF);
                    }
                    fCustomNames.setVisibility(View.GONE);
                    share_scope = "public";
                    fPublic.setCompoundDrawablesWithIntrinsicBounds(com.synetix.joywok.R.drawable.folder_public_focus, 0, com.synetix.joywok.R.drawable.image_picker_select_red, 0);
                    fPublic.setTextColor(0xff494949);
                    break;
                case com.synetix.joywok.R.id.tv_private:
                    if (!fName.getText().toString().trim().equals("")) {
                        mButtonOK.setTextColor(0xFFFFFFFF);
                    }

                    fCustomNames.setVisibility(View.GONE);
                    share_scope = "private";
                    fPrivate.setCompoundDrawablesWithIntrinsicBounds(com.synetix.joywok.R.drawable.folder_private_focus, 0, com.synetix.joywok.R.drawable.image_picker_select_red, 0);
                    fPrivate.setTextColor(0xff494949);

                    break;
                case com.synetix.joywok.R.id.tv_custom:
                case com.synetix.joywok.R.id.tv_custom_names:
                    // For custom, OK turns white only when there is a name and at least one chosen
                    // user. The names row is shown either way.
                    if (fName.getText().toString().trim().equals("") || customUsers.size() == 0) {
                        mButtonOK.setTextColor(0xff7d0000);
                        fCustomNames.setVisibility(View.VISIBLE);
                    } else {
                        mButtonOK.setTextColor(0xFFFFFFFF);
                    }

                    if (customUsers.size() > 0) {
                        if (!fName.getText().toString().trim().equals("")) {
                            mButtonOK.setTextColor(0xFFFFFFFF);
                        }
                        fCustomNames.setVisibility(View.VISIBLE);
                        // The list is non-empty here, so deleting the last character removes only
                        // the trailing full-width comma. Users A and B give "A，B".
                        StringBuilder ssb = new StringBuilder();
                        for (GlobalContact u : customUsers) {
                            ssb.append(u.name + "，");
                        }
                        ssb.deleteCharAt(ssb.length() - 1);
                        fCustomNames.setText(ssb.toString());

                        // The chosen users are copied into the folder as JMUser values, so its
                        // share_uids match the current choice.
                        if (mCurrentFolder != null) {
                            JMUser[] uArr = new JMUser[customUsers.size()];
                            for (int k = 0; k < uArr.length; k++) uArr[k] = customUsers.get(k).getUser();
                            mCurrentFolder.share_uids = uArr;
                        }
                    } else {
                        mButtonOK.setTextColor(0xff7d0000);
                        fCustomNames.setVisibility(View.VISIBLE);
                        fCustomNames.setText("");
                    }

                    // 选择自定义用户
                    Intent intent = new Intent(CreateFolderActivity.this, GlobalContactSelectorActivity.class);
                    // 1, 标题
                    intent.putExtra("extra_title", getResources().getString(R.string.folder_share_users));
                    // 2, 数据源类型
                    intent.putExtra("extra_data_source", GlobalContactSelectorActivity.DATA_SRC_CUR_DOMAIN);
                    // 3, 数据的类型
                    intent.putExtra("extra_data_type", GlobalContact.DataType.USER);
                    // 4, 选择模式
                    intent.putExtra("extra_select_mode", GlobalContactSelectorActivity.SELECT_MODE_MUL_IMG);
                    // 6, 允许逐个移除已选择内容
                    intent.putExtra("extra_allow_rm_initial_selected_data", true);

                    // 5, Cached Data.
                    ArrayList<GlobalContact> cachedData = new ArrayList<>();
                    // Users chosen so far (in edit mode the folder's own to begin with) take
                    // precedence over the folder's saved share list when preselecting.
                    if (customUsers.size() != 0) {
                        for (GlobalContact u : customUsers) {
                            cachedData.add(u);
                        }
                    } else {
                        if (mCurrentFolder != null && mCurrentFolder.share_uids != null) {
                            for (JMUser u : mCurrentFolder.share_uids) {
                                cachedData.add(u.toGlobalContact());
                            }
                        }
                    }
                    // The preselected list goes through the static
                    // ObjCache.sCachedSelectedContacts field, not the intent; the extra next to it
                    // marks that a preselection exists.
                    ObjCache.sCachedSelectedContacts = cachedData;
                    intent.putExtra("extra_initial_has_selected_data", true);

                    CreateFolderActivity.this.startActivityForResult(intent, REQ_CODE_SECLECT_USERS);
                    overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);

                    // share_scope becomes "custom" as soon as the selector opens, before any
                    // result. If no users come back, the OK listener's empty-users check keeps a
                    // tap from doing anything.
                    share_scope = "custom";
                    fCustom.setCompoundDrawablesWithIntrinsicBounds(com.synetix.joywok.R.drawable.folder_custom_focus, 0, com.synetix.joywok.R.drawable.image_picker_select_red, 0);
                    fCustom.setTextColor(0xff494949);

                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Builds the share parameter as a JSON string and sets mCurrentFolder to the new scope before
     * the request, so the folder returned on success already carries it. Public and private send
     * an empty share_objs array and clear the folder's users.
     */
    private void modifyShareScope() {
        Hashtable<String, String> params = new Hashtable<>();

        String share = "{\"share_scope\":\"" + share_scope + "\",\"share_objs\":[]}";

        mCurrentFolder.share_scope = share_scope;

        StringBuilder sb = new StringBuilder("");
        // Custom needs at least one user, which the OK listener ensures. For ids a and b the array
        // is [{"type":"jw_n_user","id":"a"},{"type":"jw_n_user","id":"b"}]; the last comma is
        // removed before the bracket closes. The array is sent both as share_objs and inside
        // share.
        if ("custom".equals(share_scope)) {
            sb.append("[");
            int size = customUsers.size();
            JMUser[] uArr = new JMUser[size];
            for (int i = 0; i < size; i++) {
                GlobalContact u = customUsers.get(i);
                sb.append("{\"type\":\"jw_n_user\",\"id\":\"" + u.id + "\"},");
                uArr[i] = u.getUser();
            }
            mCurrentFolder.share_uids = uArr;

            sb.deleteCharAt(sb.length() - 1);
            sb.append("]");
            params.put("share_objs", sb.toString());

            share = "{\"share_scope\":\"" + share_scope + "\",\"share_objs\":" + sb.toString() + "}";
        } else if ("public".equals(share_scope)) {
            customUsers.clear();
            mCurrentFolder.share_uids = null;
        } else if ("private".equals(share_scope)) {
            customUsers.clear();
            mCurrentFolder.share_uids = null;
        }

        params.put("share", share);
        params.put("id", mCurrentFolder.id);

        reqModifyShareScope(params);
    }

    private void reqModifyShareScope_ion(final Hashtable<String, String> params) {
        RequestCallback<FileDetailWrap> callback = new BaseReqCallback<FileDetailWrap>() {
            @Override
            public void onFailed(String msg) {
                super.onFailed(msg);

                isFolderCreating = false;
                mButtonOK.setTextColor(0xFFFFFFFF);
                Toast.makeText(getApplicationContext(), R.string.change_error, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(BaseWrap wrap) {
                super.onSuccess(wrap);
                if (wrap != null && ((FileDetailWrap) wrap).jmAttachment != null) {
                    Toast.makeText(getApplicationContext(), R.string.change_success_data, Toast.LENGTH_SHORT).show();

                    Intent intent = new Intent();
                    intent.putExtra("current_file", mCurrentFolder);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                } else {
                    isFolderCreating = false;
                    mButtonOK.setTextColor(0xFFFFFFFF);
                    Toast.makeText(getApplicationContext(), R.string.file_folder_failed_error, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onCompleted() {
                super.onCompleted();

                JWDialog.dismissDialog(null);
            }

            @Override
            public Class getWrapClass() {
                return FileDetailWrap.class;
            }
        };

        FileReq.fileModify(CreateFolderActivity.this, true, mCurrentFolder.id, params, callback);
    }

    /**
     * Sends params to the update endpoint and makes OK unclickable until either callback restores
     * it. An empty response map counts as failure and makes OK usable again. A non-empty one
     * returns the edited folder under "current_file" with RESULT_OK and closes the screen.
     */
    private void reqModifyShareScope(final Hashtable<String, String> params) {
        String url = "/api2/files/update?";

        mButtonOK.setClickable(false);
        JWDataHelper.shareDataHelper().putJWData(url, params, null, new HttpUtil.HttpUtilListener() {
            @Override
            public void onSuccessJson(Hashtable<String, Object> data) {
                JWDialog.dismissDialog(null);
                mButtonOK.setClickable(true);

                if (data.size() == 0) {
                    isFolderCreating = false;
                    mButtonOK.setTextColor(0xFFFFFFFF);
                    Toast.makeText(getApplicationContext(), R.string.file_folder_failed_error, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.change_success_data, Toast.LENGTH_SHORT).show();

                    Intent intent = new Intent();
                    intent.putExtra("current_file", mCurrentFolder);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            }

            @Override
            public void onFail() {
                JWDialog.dismissDialog(null);
                mButtonOK.setClickable(true);

                isFolderCreating = false;
                mButtonOK.setTextColor(0xFFFFFFFF);
                Toast.makeText(getApplicationContext(), R.string.change_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Builds the create request. It always holds the name and scope, and folder_id only when
     * inside a folder. Root 3 adds public_folder=1, root 7 adds the group's app_id and app_type,
     * and root 1 adds neither. A custom scope adds share_objs in the same array format
     * modifyShareScope uses, relying on the OK listener having ensured at least one user.
     */
    private void createFolder(String folderName) {
        Hashtable<String, String> params = new Hashtable<>();

        // folder_id
        if (mCurrentFolder != null) {
            params.put("folder_id", mCurrentFolder.id);
        }
        // name
        params.put("name", folderName);
        // share_scope
        params.put("share_scope", share_scope);

        if (mFileRoot == 3) {
            params.put("public_folder", "1");
        } else if (mFileRoot == 7) {
            params.put("app_id", mGroup.id);
            params.put("app_type", "jw_app_group");
        }

        if ("custom".equals(share_scope)) {
            StringBuilder sb = new StringBuilder();
            sb.append("[");
            for (GlobalContact u : customUsers) {
                sb.append("{\"type\":\"jw_n_user\",\"id\":\"" + u.id + "\"},");
            }

            sb.deleteCharAt(sb.length() - 1);
            sb.append("]");
            params.put("share_objs", sb.toString());
        }

        String url = "/api2/files/create?";
        mButtonOK.setClickable(false);

        JWDataHelper.shareDataHelper().putJWData(url, params, null, new HttpUtil.HttpUtilListener() {
            @Override
            public void onSuccessJson(Hashtable<String, Object> data) {
                // An empty response is handled like a network failure, clearing isFolderCreating
                // so the user can try again.
                if (data.size() == 0) {
                    onFail();
                } else {
                    JWDialog.dismissDialog(null);
                    mButtonOK.setClickable(true);

                    Toast.makeText(getApplicationContext(), R.string.folder_create_sccess, Toast.LENGTH_SHORT).show();

                    // The created folder arrives either as a JSON string, parsed with Gson after
                    // the share_uids list is removed, or as a JMAttachment object that is cast
                    // directly.
                    Object obj = data.get("JMAttachment");

                    if (obj != null) {
                        JMAttachment folder;
                        if (obj instanceof String) {
                            // strip share_uids before parsing the folder JSON
                            String regular = "\"share_uids\":\\[[\",\\w]*\\],*";
                            String jsonFolder = ((String)obj).replaceAll(regular, "");
                            Gson gson = new Gson();
                            folder = gson.fromJson(jsonFolder, JMAttachment.class);
                        } else {
                            folder = (JMAttachment) data.get("JMAttachment");
                        }

                        if (folder != null) {
                            Intent intent = new Intent();
                            // The new folder goes back to the caller under
                            // INTENT_EXTRA_CREATED_FOLDER, and a FileFragmentRefreshEvent is
                            // posted on the inherited mBus before the screen closes.
                            intent.putExtra(INTENT_EXTRA_CREATED_FOLDER, folder);
                            setResult(RESULT_OK, intent);

                            mBus.post(new FileFragmentRefreshEvent());

                            finish();
                        }
                    }
                }
            }

            @Override
            public void onFail() {
                // Every create failure ends here, including an empty response. The dialog closes,
                // OK becomes clickable and white again, and isFolderCreating is cleared so another
                // attempt can be sent.
                JWDialog.dismissDialog(null);
                mButtonOK.setClickable(true);

                isFolderCreating = false;
                mButtonOK.setTextColor(0xFFFFFFFF);
                Toast.makeText(getApplicationContext(), R.string.folder_create_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Acts only on RESULT_OK from the user selector. A cancelled selection leaves customUsers and
     * the names row unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQ_CODE_SECLECT_USERS:
                    onSelectUsersBack(data);
                    break;
            }
        }
    }

    /**
     * A null or empty result keeps the earlier selection. Otherwise the returned list replaces
     * customUsers and the names row is rebuilt, with OK turning white only when a name is present.
     */
    private void onSelectUsersBack(Intent data) {
        ArrayList<GlobalContact> arr = (ArrayList<GlobalContact>) data.getSerializableExtra("extra_result_list");

        if (arr != null && arr.size() != 0) {
            this.customUsers = arr;

            if (customUsers.size() > 0) {
                if (!fName.getText().toString().trim().equals("")) {
                    mButtonOK.setTextColor(0xFFFFFFFF);
                }

                fCustomNames.setVisibility(View.VISIBLE);
                StringBuilder ssb = new StringBuilder();
                for (GlobalContact u : customUsers) {
                    ssb.append(u.name + "，");
                }

                ssb.deleteCharAt(ssb.length() - 1);
                fCustomNames.setText(ssb.toString());
            } else {
                mButtonOK.setTextColor(0xff7d0000);
                fCustomNames.setVisibility(View.VISIBLE);
                fCustomNames.setText("");
            }
        }
    }
}

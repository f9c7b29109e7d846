package com.synetix.joywok;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.dao.Preferences;
import com.synetix.joywok.data.JMContact;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.data.JMUserDetail;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.UserinfoWrap;
import com.synetix.joywok.events.UserEvent;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.image.ImagePickerActivity;
import com.synetix.joywok.net.UsersReq;
import com.synetix.joywok.net.core.BaseReqCallback;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Edit own profile: avatar (POST /api2/users/picture), name, signature and mobile
 * (POST /api2/users/moduser). Posts UserEvent.UserEditInformation after a change.
 */
public class DataEditActivity extends BaseActionBarActivity {

    private static final int REQ_PICK_AVATAR = 6;

    private JWDataHelper helper = JWDataHelper.shareDataHelper();
    private ImageView ivAvatar;
    private EditText etName;
    private EditText etSignature;
    private EditText etMobile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_edit);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ivAvatar = (ImageView) findViewById(R.id.iv_avatar);
        etName = (EditText) findViewById(R.id.et_name);
        etSignature = (EditText) findViewById(R.id.et_signature);
        etMobile = (EditText) findViewById(R.id.et_mobile);

        findViewById(R.id.rl_avatar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DataEditActivity.this, SelectPicActivity.class);
                intent.putExtra("type", 6);
                startActivityForResult(intent, REQ_PICK_AVATAR);
            }
        });
        findViewById(R.id.tv_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        JMUser user = helper.getUser();
        if (user != null) {
            showUser(user);
            UsersReq.userInfo(this, user.id, userInfoCallback, this);
        }
    }

    private void showUser(JMUser user) {
        etName.setText(user.name);
        etSignature.setText(user.desc);
        if (user.avatar != null) {
            helper.setImageToViewWithRelativeUrl(user.avatar.avatar_l, ivAvatar, R.drawable.default_avatar);
        }
        if (user.contact != null) {
            for (JMContact contact : user.contact) {
                if ("mobile".equals(contact.tit)) {
                    etMobile.setText(contact.val);
                }
            }
        }
    }

    private BaseReqCallback<UserinfoWrap> userInfoCallback = new BaseReqCallback<UserinfoWrap>() {
        @Override
        public void onSuccess(BaseWrap wrap) {
            JMUserDetail detail = ((UserinfoWrap) wrap).jmUserDetail;
            if (wrap.isSuccess() && detail != null) {
                showUser(detail);
            }
        }

        @Override
        public Class getWrapClass() {
            return UserinfoWrap.class;
        }
    };

    private void save() {
        final String name = etName.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            etName.requestFocus();
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("nickname", name);
        params.put("signature", etSignature.getText().toString().trim());
        params.put("mobile", etMobile.getText().toString().trim());
        JWDialog.showDialog(this, 0, getString(R.string.app_waiting));
        UsersReq.modifyUser(this, params, new BaseReqCallback<UserinfoWrap>() {
            @Override
            public void onSuccess(BaseWrap wrap) {
                if (wrap.isSuccess()) {
                    JMUser user = helper.getUser();
                    if (user != null) {
                        user.name = name;
                    }
                    Preferences.saveString(Preferences.KEY.NAME, name);
                    Toast.makeText(DataEditActivity.this, R.string.change_success_data, Toast.LENGTH_SHORT).show();
                    EventBus.getDefault().post(new UserEvent.UserEditInformation());
                    finish();
                } else {
                    Toast.makeText(DataEditActivity.this, R.string.change_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailed(String msg) {
                Toast.makeText(DataEditActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCompleted() {
                JWDialog.dismissDialog(null);
            }

            @Override
            public Class getWrapClass() {
                return UserinfoWrap.class;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_PICK_AVATAR && resultCode == RESULT_OK && ImagePickerActivity.bitmap != null) {
            final Bitmap bitmap = ImagePickerActivity.bitmap;
            ImagePickerActivity.bitmap = null;
            String path = new File(getCacheDir(), "avatar_upload.jpg").getAbsolutePath();
            saveBitmapToSDCard(bitmap, path);
            uploadAvatar(bitmap, path);
        }
    }

    private void uploadAvatar(final Bitmap bitmap, String path) {
        Map<String, List<String>> files = new HashMap<>();
        List<String> paths = new ArrayList<>();
        paths.add(path);
        files.put("jwfile", paths);
        JWDialog.showDialog(this, 0, getString(R.string.app_waiting));
        UsersReq.uploadPicture(this, files, new BaseReqCallback<BaseWrap>() {
            @Override
            public void onSuccess(BaseWrap wrap) {
                if (wrap.isSuccess()) {
                    ivAvatar.setImageBitmap(bitmap);
                    EventBus.getDefault().post(new UserEvent.UserEditInformation());
                } else {
                    Toast.makeText(DataEditActivity.this, R.string.change_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailed(String msg) {
                Toast.makeText(DataEditActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCompleted() {
                JWDialog.dismissDialog(null);
            }
        });
    }

    /**
     * Writes the bitmap as JPEG to path (parent folders are made). A null bitmap writes nothing.
     */
    public static void saveBitmapToSDCard(Bitmap bitmap, String path) {
        if (bitmap == null || path == null) {
            return;
        }
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}

/*
 * Shows the version history of one attachment that arrives under INTENT_EXTRA_THE_FILE. The
 * current version sits in a list header and earlier versions fill the rows below it. onCreate
 * reads the file, builds the views and requests the versions through FileReq, and the response
 * fills mFileVersionList, which the adapter draws. Tapping a row previews that version, and a long
 * press lets the file's owner promote or delete it. Promoting a version, or coming back from
 * UploadFileVersionActivity with a new file, pushes the old mFile to the front of the list and
 * puts the other file in the header. On back or up navigation, the current mFile is returned as
 * the activity result.
 */
package com.synetix.joywok.file;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alertdialogpro.AlertDialogPro;
import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.FileVersionsWrap;
import com.synetix.joywok.helper.PreviewHelper;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.image.PhotoBrowserActivity;
import com.synetix.joywok.net.FileReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.util.FileUtil;
import com.synetix.joywok.util.Lg;
import com.synetix.joywok.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 文件编辑版本的类
 */
public class FileVersionsActivity extends BaseActionBarActivity {

    /**
     * Request code that onActivityResult checks to recognise the return from
     * UploadFileVersionActivity.
     */
    private static final int REQ_CODE_UPLOAD_NEW_VERSION = 1;

    /**
     * Extra key used three ways: to receive the file in onCreate, to read the uploaded file in
     * onActivityResult and to hand the current version back in doBack.
     */
    public final static String INTENT_EXTRA_THE_FILE = "the_file";

    private Toolbar toolbar;
    private ListView mListView = null;
    private ImageView mImageView = null;
    private TextView mTvName = null;
    private TextView mTvInfo = null;
    private TextView mTvNoData = null;
    private MenuItem menuUpload;

    /**
     * Version shown in the header; it is replaced when another version is promoted or a new one is
     * uploaded.
     */
    private JMAttachment mFile = null;
    /**
     * Versions shown as rows below the header; a version pushed out of the header is inserted at
     * index 0.
     */
    private List<JMAttachment> mFileVersionList = new ArrayList<JMAttachment>();

    private JWDataHelper mDataHelper = null;

    /**
     * 数据设配器
     */
    private BaseAdapter mAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            // Counts only the versions, not the header row. The empty-state label lives in the
            // header, so each count query also shows the label when there are no versions and
            // hides it otherwise.
            int count = mFileVersionList.size();
            mTvNoData.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
            return count;
        }

        @Override
        public Object getItem(int position) {
            return mFileVersionList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are inflated once and their child views cached in an ItemViewHolder kept as the
            // view's tag, so recycled rows skip the lookups.
            ItemViewHolder viewHolder = null;
            if (convertView == null) {
                convertView = View.inflate(FileVersionsActivity.this, R.layout.item_list_file_versions, null);
                viewHolder = new ItemViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ItemViewHolder) convertView.getTag();
            }

            final JMAttachment file = mFileVersionList.get(position);
            viewHolder.update(file);

            return convertView;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_versions);

        toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.file_version);

        mFile = (JMAttachment)getIntent().getSerializableExtra(INTENT_EXTRA_THE_FILE);

        //mFile为空时就没条件查文件版本了
        if(mFile == null) {
            finish();
            return;
        }

        // The helper is used by updateFileVersionView to load preview and icon images.
        mDataHelper = JWDataHelper.shareDataHelper();

        // initViews runs first so the header views and adapter exist before the version request's
        // callback updates them.
        initViews();

        initDatas();
    }

    //如果对文件所有有上传文件新版本的权限就显示上传新版本按钮
    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
       // The menu is inflated only when the file has an owner, its type value is 0 and the owner
       // id equals the signed-in user's id. Even then the upload item is hidden when
       // uploadNewVersion is 0, and returning true keeps the menu in place in every case.
       if(mFile.user != null) {
           if (mFile.getFile_type_enum() == 0) {
               if (mFile.user.id.equals(JWDataHelper.shareDataHelper().getUser().id)) {
                   getMenuInflater().inflate(R.menu.file_versions, menu);
                   menuUpload = menu.findItem(R.id.action_upload);
                   if(mFile.uploadNewVersion == 0 && menuUpload != null) {
                       menuUpload.setVisible(false);
                   }
               }
           }
       }

        return true ;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        boolean result = true ;

        switch( item.getItemId() ) {
            // Up navigation sets the result through doBack before finishing, as onBackPressed
            // does, so the caller receives the current version.
            case android.R.id.home :
                doBack();
                finish();
                break ;
            case R.id.action_upload :
                gotoUploadNewVersion();
                break ;
            default :
                result = super.onOptionsItemSelected( item );
        }

        return result ;
    }

    /**
     * 初使化所有的View
     */
    private void initViews() {
        mListView = (ListView)findViewById(R.id.list_view);

        // The header is filled before it is added and takes list position 0, so every listener
        // position is one more than the mFileVersionList index.
        View header = View.inflate(this, R.layout.header_file_versions, null);
        mImageView = (ImageView)header.findViewById(R.id.iv_image);
        mTvName = (TextView)header.findViewById(R.id.tv_name);
        mTvInfo = (TextView)header.findViewById(R.id.tv_info);
        mTvNoData = (TextView)header.findViewById(R.id.tv_no_data);

        updateHeaderView();

        mListView.addHeaderView(header);
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick( AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the header, which does nothing on a tap; for example, position 3
                // maps to list index 2.
                if(position == 0) {
                    return;
                }
                clickVersionItem(position - 1);
            }
        });

        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning false leaves a long press on the header unhandled; returning true for
                // a row consumes the long press so no normal click follows it.
                if(position == 0) {
                    return false;
                } else {
                    longClickVersionItem(position - 1);
                    return true;
                }
            }
        });
    }

    /**
     * 更新改编当前版本的View
     */
    private void updateHeaderView() {
        updateFileVersionView(mImageView, mTvName, mTvInfo, mFile);
    }

    /**
     * 点击历史版本item
     *
     * @param position
     */
    private void clickVersionItem(int position) {
        // The index arrives already adjusted for the header by the click listener.
        JMAttachment clickVersion = mFileVersionList.get(position);

        //是图片的话，打开查看大图
        if(clickVersion.getFile_type_enum() == 0) {
            Intent intent = new Intent(this, PhotoBrowserActivity.class);

            ArrayList<JMAttachment> fileList = new ArrayList<>();
            fileList.add(clickVersion);

            intent.putExtra("preview_no_operation", true);
            intent.putExtra("AttachmentList", fileList);

            startActivity(intent);
            overridePendingTransition(R.anim.fade_in,android.R.anim.fade_out);
        } else {
            //其它文件走文件预览
            PreviewHelper.toPreviewFile(this, clickVersion);
        }
    }

    /**
     * 长按历史版本
     *
     * @param position
     */
    private void longClickVersionItem(int position) {
        // Only the file's owner, compared by user id with the signed-in user, gets the dialog; for
        // anyone else a long press shows nothing.
        if(mFile.user != null && mFile.user.id.equals(JWDataHelper.shareDataHelper().getUser().id)) {
            final JMAttachment clickVersion = mFileVersionList.get(position);

            String[] items = new String[]{getString(R.string.file_set_new_version), getString(R.string.file_delete)};
            AlertDialogPro.Builder builder = new AlertDialogPro.Builder(this);
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0) {
                        // Dialog item 0 promotes the version and item 1 deletes it, matching the
                        // order of the items array.
                        doVersionOperation(clickVersion, "set");
                    } else if (which == 1) {
                        doVersionOperation(clickVersion, "del");
                    }
                }
            });
            builder.show();
        }
    }

    /**
     * 指文件版本进行操作（设为新版本或删除）
     *
     * @param attach
     * @param type "set"--设为新版本 "del"--删除版本
     */
    private void doVersionOperation(final JMAttachment attach, final String type) {
        // Any type other than "set" or "del" is ignored and no request is sent.
        if("set".equals(type) || "del".equals(type)){
            FileReq.versionOperation(this, attach.id, type, new BaseReqCallback<BaseWrap>() {

                @Override
                public void onSuccess(BaseWrap wrap) {
                    super.onSuccess(wrap);
                    // Changes apply only when the response carries status code 0; any other code
                    // leaves the list and header unchanged and shows no message.
                    if (wrap != null && wrap.jmStatus != null && wrap.jmStatus.code == 0) {
                        Toast.makeText(FileVersionsActivity.this, R.string.common_operation_success, Toast.LENGTH_LONG).show();

                        //设为新版本时，把原来的新版本生成当历史就行了，再把当前版本文件生成到历史列表去
                        if(type.equals("set")) {
                            // Worked example: header v3, list [v2, v1], promote v1. Removing v1
                            // gives [v2], inserting v3 at 0 gives [v3, v2], and v1 becomes the
                            // header, so both the adapter and the header must be refreshed.
                            mFileVersionList.remove(attach);
                            mFileVersionList.add(0, mFile);
                            mFile = attach;
                            mAdapter.notifyDataSetChanged();
                            updateHeaderView();
                        } else {//删除操作只要从版本列表把这个版本删除就行了
                            // Deleting touches only the list; the header version stays.
                            mFileVersionList.remove(attach);
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                }

                @Override
                public void onFailed(String msg) {
                    super.onFailed(msg);
                    // The operation-failed toast appears only when the request itself fails, not
                    // when it returns a non-zero status.
                    Toast.makeText(FileVersionsActivity.this, R.string.common_operation_fail, Toast.LENGTH_LONG).show();
                    Lg.w("load file version data failed!");
                }

                @Override
                public Class getWrapClass() {
                    return BaseWrap.class;
                }
            });
        }
    }

    /**
     * 更新文件版本相关信息
     *
     * @param imageView
     * @param nameTv
     * @param infoTv
     * @param file
     */
    private void updateFileVersionView(ImageView imageView, TextView nameTv, TextView infoTv, JMAttachment file) {

        // The image comes from the preview URL when there is one, otherwise from the icon; for
        // type value 2 a fixed drawable is set on the view right after the icon request.
        if(file.preview != null) {
            mDataHelper.setImageToView(2,
                    file.preview.url, imageView, R.drawable.logo, mDataHelper.getLayoutSize(imageView));
        } else {
            mDataHelper.setImageToView(2,
                    file.icon, imageView, R.drawable.logo, mDataHelper.getLayoutSize(imageView));
            if(file.getFile_type_enum() == 2) {
                imageView.setImageResource(R.drawable.mp3_bg_3);
            }
        }

        nameTv.setText(file.name + "." + file.ext_name);

        // The info line holds the owner name (empty when there is no owner), the creation date as
        // yyyy/MM/dd and the formatted size, separated by three spaces.
        StringBuffer infoBuffer = new StringBuffer((file.user != null ? file.user.name : ""));
        infoBuffer.append("   ").append(TimeUtil.fromatMillisecond("yyyy/MM/dd", file.getCreated_at()));
        infoBuffer.append("   ").append(FileUtil.formatFileSize(file.file_size));

        infoTv.setText(infoBuffer.toString());
    }

    /**
     * 请求历史版本数据
     */
    private void initDatas() {
        // Only a successful, non-null response fills the list; on failure the event is just
        // logged, so the list stays empty and the empty label stays visible.
        FileReq.versions(this, mFile.id, new BaseReqCallback<FileVersionsWrap>() {

            @Override
            public void onSuccess(BaseWrap wrap) {
                super.onSuccess(wrap);
                if (wrap != null) {
                    FileVersionsWrap fileVersionWrap = (FileVersionsWrap) wrap;
                    doOnReqVersionsBack(fileVersionWrap.jmAttachments);
                }
            }

            @Override
            public void onFailed(String msg) {
                super.onFailed(msg);
                Lg.w("load file version data failed!");
            }

            @Override
            public Class getWrapClass() {
                return FileVersionsWrap.class;
            }
        });
    }

    /**
     * 处理请历史版本返回的数据
     *
     * @param fileVersions
     */
    private void doOnReqVersionsBack(List<JMAttachment> fileVersions) {
        // The first returned entry is dropped and the rest are appended after any rows already
        // present; a null or empty response changes nothing.
        if(fileVersions != null && fileVersions.size() > 0) {
            fileVersions.remove(0);
            mFileVersionList.addAll(fileVersions);

            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 跳转到上传文件新版本
     */
    private void gotoUploadNewVersion() {
        Intent intent = new Intent(this, UploadFileVersionActivity.class);
        // The current file is sent under the "curent_file" key; the uploaded file comes back under
        // INTENT_EXTRA_THE_FILE and is handled in onActivityResult.
        intent.putExtra("curent_file", mFile);
        startActivityForResult(intent, REQ_CODE_UPLOAD_NEW_VERSION);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * 上传新版本回来的数据
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return that carries a file changes state: the old header version moves
        // to the front of the list and the uploaded file becomes the header, the same shift as
        // promoting a version.
        if(requestCode == REQ_CODE_UPLOAD_NEW_VERSION && resultCode == RESULT_OK) {
            JMAttachment file = (JMAttachment)data.getSerializableExtra(INTENT_EXTRA_THE_FILE);
            if(file != null) {
                mFileVersionList.add(0, mFile);
                mFile = file;

                mAdapter.notifyDataSetChanged();
                updateHeaderView();
            }
        }
    }

    /**
     * List 的 ItemViewHolder
     *
     */
    class ItemViewHolder {
        /**
         * Caches one row's image, name and info views; update draws a row with the same method as
         * the header, so rows and header look alike.
         */
        ImageView imageView = null;
        TextView nameTv = null;
        TextView infoTv = null;

        ItemViewHolder(View itemView) {

            imageView = (ImageView)itemView.findViewById(R.id.iv_image);
            nameTv = (TextView)itemView.findViewById(R.id.tv_name);
            infoTv = (TextView)itemView.findViewById(R.id.tv_info);

        }

        public void update(JMAttachment file) {
            updateFileVersionView(imageView, nameTv, infoTv, file);
        }
    }

    @Override
    public void onBackPressed() {
        // The result is set before super finishes the activity, because a result set after
        // finishing would not reach the caller.
        doBack();
        super.onBackPressed();
    }

    private void doBack() {
        // The result is always RESULT_OK with the current mFile, whether or not anything changed.
        Intent intent = new Intent();
        intent.putExtra(INTENT_EXTRA_THE_FILE, mFile);
        setResult(RESULT_OK, intent);
    }
}

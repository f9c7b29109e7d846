/*
 * Shows one file's header (image, name, owner and age) above a paged list of log entries of one
 * kind, chosen by the LOGS_TYPE extra: "download", "share" or "view". onCreate picks the title and
 * count format for that kind and requests page 0. The shared callback appends each page, updates
 * the count title and refreshes the list. The adapter's getView requests the next page when the
 * last row is drawn and every page so far has been full. pageno is the shared paging state, and
 * the callback rolls it back when a request fails.
 */
package com.synetix.joywok.file;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.data.JMFileLog;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.FileLogsWrap;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.net.FileReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.net.core.RequestCallback;
import com.synetix.joywok.support.ImageManager;
import com.synetix.joywok.util.Lg;
import com.synetix.joywok.util.XUtil;

import java.util.ArrayList;

public class FilesStatisticsActivity extends BaseActionBarActivity {
    /**
     * Intent extra keys: FILE_OBJECT carries the JMAttachment and LOGS_TYPE the log kind, which
     * selects the title and format string.
     */
    public static final String FILE_OBJECT = "FileObject";
    public static final String LOGS_TYPE = "LogsType";

    private ImageView mImageView;
    private TextView mFileName;
    private TextView mFileTime;
    private TextView mTextTitle;
    private ListView mListView;
    /**
     * Latest page response, whose pagesize getView reads; it is set only in onSuccess, and until
     * then the list is empty, so getView is not called.
     */
    private FileLogsWrap fileLogsWrap;
    /**
     * Page numbers start at 0, are increased just before a next-page request and restored if it fails.
     */
    private int pageno = 0;
    private JMAttachment mFile;
    private String mType;
    /**
     * Format string picked in onCreate by log type and filled with total_num from each response.
     */
    private String title_num = null;
    public ArrayList<JMFileLog> jmFileLogs = new ArrayList<>();
    private JWDataHelper helper;

    {
        // Runs before the field initializers below it, so helper is set before the adapter or
        // callback can use it.
        helper = JWDataHelper.shareDataHelper();
    }

    private BaseAdapter mAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return jmFileLogs.size();
        }

        @Override
        public Object getItem(int position) {
            return jmFileLogs.get(position);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = View.inflate(FilesStatisticsActivity.this, R.layout.item_file_log, null);
                holder = new ViewHolder();

                holder.imageViewAvatar = (ImageView) convertView.findViewById(R.id.imageViewAvatar);
                holder.textViewName = (TextView) convertView.findViewById(R.id.textViewName);
                holder.textViewDetail = (TextView) convertView.findViewById(R.id.textViewDetail);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            JMFileLog fileLog = jmFileLogs.get(position);
            holder.textViewName.setText(fileLog.user.name);
            String sTime = helper.toTimeAgo(fileLog.getCreated_at(), "yyyy-MM-dd HH:mm", true);
            holder.textViewDetail.setText(sTime);
            // Each row's avatar URL is made absolute through the helper before ImageManager loads
            // it.
            String prevUrl = helper.getFullUrl(fileLog.user.avatar.avatar_l);

            ImageManager.setImageToView(prevUrl, holder.imageViewAvatar, null, R.drawable.default_avatar, true);
            // 滑到最后一项且上一页是满页时加载下一页
            if (position == jmFileLogs.size() - 1) {
                Lg.d("LoadNextPage--->" + position);
                if (jmFileLogs.size() == (pageno + 1) * fileLogsWrap.jmStatus.pagesize) {
                    FileReq.getFileLog(FilesStatisticsActivity.this, mType, mFile.id, ++pageno, callback);
                }
            }
            return convertView;
        }

    };

    RequestCallback<FileLogsWrap> callback = new BaseReqCallback<FileLogsWrap>() {
        @Override
        public void onSuccess(BaseWrap wrap) {
            // Pages are appended rather than replacing the list, and the title is refreshed with
            // the total from the latest response.
            if (wrap != null) {
                fileLogsWrap = (FileLogsWrap) wrap;
                FilesStatisticsActivity.this.jmFileLogs.addAll(fileLogsWrap.jmFileLogs);
                String snum = String.format(title_num, fileLogsWrap.jmStatus.total_num);
                mTextTitle.setText(snum);
                mAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onFailed(String msg) {
            super.onFailed(msg);
            // Undoes the increment made before the request, so the same page is requested the next
            // time the last row is drawn; page 0 stays at 0.
            if (pageno > 0) {
                pageno--;
            }
        }

        @Override
        public void onCompleted() {
            super.onCompleted();
        }
        @Override
        public Class getWrapClass() {
            return FileLogsWrap.class;
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_statistics);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mImageView = (ImageView) findViewById(R.id.iv_photo);
        mFileName = (TextView) findViewById(R.id.text_name);
        mFileTime = (TextView) findViewById(R.id.text_time);
        mListView = (ListView) findViewById(R.id.listView);
        mTextTitle = (TextView) findViewById(R.id.text_title);
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // This list has no header row, so the position indexes jmFileLogs directly and the
                // entry's user id goes to XUtil.startHomePage.
                XUtil.startHomePage(FilesStatisticsActivity.this, jmFileLogs.get(position).user.id);
            }
        });

        mFile = (JMAttachment) getIntent().getSerializableExtra(FILE_OBJECT);
        mType = getIntent().getStringExtra(LOGS_TYPE);

        String logoUrl;
        // The header image uses the preview URL when there is one, otherwise the icon, made
        // absolute through the helper.
        if (mFile.preview != null) {
            logoUrl = mFile.preview.url;
        } else {
            logoUrl = mFile.icon;
        }
        String prevUrl = helper.getFullUrl(logoUrl);
        ImageManager.setImageToView(prevUrl, mImageView, null, R.drawable.transparent, true);
        mFileName.setText(mFile.name + "." + mFile.ext_name);
        mFileTime.setText(mFile.user.name + "   " + helper.toTimeAgo(mFile.getCreated_at()));

        if ("download".equals(mType)) {
            setTitle(R.string.file_logs_download_title);
            title_num = getResources().getString(R.string.file_logs_dounload_num_msg);
        } else if ("share".equals(mType)) {
            setTitle(R.string.file_logs_share_title);
            title_num = getResources().getString(R.string.file_logs_share_num_msg);
        } else if ("view".equals(mType)) {
            setTitle(R.string.file_logs_view_title);
            title_num = getResources().getString(R.string.file_logs_view_num_msg);
        }
        // The first page is requested only after title_num is set, because the callback formats
        // the title with it.
        FileReq.getFileLog(this, mType, mFile.id, pageno, callback);
    }

    static class ViewHolder {
        ImageView imageViewAvatar;
        TextView textViewName, textViewDetail;
    }

}

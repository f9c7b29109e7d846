package com.synetix.joywok.file;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.synetix.joywok.LocalInviteActivity;
import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.data.JMStatus;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.helper.NetHelper;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.image.ImagePickerActivity;
import com.synetix.joywok.sns.SnsPostActivity;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * 上传图片控制类
 */
public class UploadFile {
    /**
     * Builds the upload screen as an overlay on the activity's content view; the selection itself
     * lives in activity.mSelectedImages.
     */
    public FileActivity activity;
    public TextView mTitle;
    public TextView mUploadFolder;
    public JMAttachment folder;
    public boolean isUploadFile = false;
    public boolean isRefresh;
    ViewGroup mRootView;
    ViewGroup uploadFileView;
    TextView mButtonOK;
    MemberAdapter mMemberAdapter;
    GridView mAvatarList;

    public UploadFile(JMAttachment folder, boolean isRefresh, FileActivity activity) {
        this.folder = folder;
        this.isRefresh = isRefresh;
        this.activity = activity;
    }

    public void showView() {
        isUploadFile = true;
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mRootView = (ViewGroup) activity.findViewById(android.R.id.content);
        uploadFileView = (ViewGroup) inflater.inflate(R.layout.upload_file, null);
        // Clickable so touches don't fall through to the file list under the overlay.
        uploadFileView.setClickable(true);
        Toolbar configToolbar = (Toolbar) uploadFileView.findViewById(R.id.toolbar_actionbar);
        mAvatarList = (GridView) uploadFileView.findViewById(R.id.avatarList);
        mTitle = (TextView) uploadFileView.findViewById(R.id.tv_title);
        mUploadFolder = (TextView) uploadFileView.findViewById(R.id.tv_upload_folder);

        // With no folder, the label shows the public or personal root, depending on which file
        // area the activity was opened for.
        if (folder == null && activity.mAppURL.contains("pubfiles")) {
            mUploadFolder.setText(R.string.file_publicfile);
        } else if(folder == null){
            mUploadFolder.setText(R.string.file_myfile);
        } else{
            mUploadFolder.setText(folder.name);
        }

        mUploadFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, LocalInviteActivity.class);
                intent.putExtra(LocalInviteActivity.TITLE, activity.getResources().getString(R.string.select_folder));
                intent.putExtra(LocalInviteActivity.TYPE, 3);
                intent.putExtra(LocalInviteActivity.FOLDER, folder);
                // Request code 2; the activity handles the chosen folder in its result callback.
                activity.startActivityForResult(intent, 2);
                activity.overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
            }
        });
        // Runs before mButtonOK exists, which is why changeTitle checks it for null.
        changeTitle();

        // Columns fit 106dp cells after 30dp of margins, and each cell gets an equal share.
        // Example: 1080px wide at density 3 gives (1080-90)/318 = 3 columns of 990/3 = 330px.
        final int num = (activity.width - activity.dip2px(30)) / activity.dip2px(106);
        imgWidth = (activity.width - activity.dip2px(30)) / num;
        mAvatarList.setNumColumns(num);
        mMemberAdapter = new MemberAdapter(activity, android.R.layout.simple_list_item_multiple_choice);
        mAvatarList.setAdapter(mMemberAdapter);

        configToolbar.setTitle(R.string.new_file);
        configToolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        configToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For type 11 the activity is finished instead of just removing the overlay.
                if (activity.type == 11) {
                    activity.finish();
                }else {
                    closeView();
                }
            }
        });
        Menu menu = configToolbar.getMenu();
        activity.getMenuInflater().inflate(R.menu.object_selector, menu);
        MenuItem item = menu.findItem(R.id.action_more);
        MenuItem searchItem = menu.findItem(R.id.action_search);

        searchItem.setVisible(false); // 隐藏搜索

        View v = inflater.inflate(R.layout.contact_confirm_button, null);
        mButtonOK = (TextView) v.findViewById(R.id.buttonOK);
        mButtonOK.setText(R.string.button_ok);
        // The button text colour shows whether there is anything to upload.
        if (activity.mSelectedImages.size() == 0) {
            mButtonOK.setTextColor(-8585216);
        } else {
            mButtonOK.setTextColor(Color.WHITE);
        }
        mButtonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping with nothing selected does nothing.
                if (activity.mSelectedImages.size() == 0) return;
                if (!NetHelper.hasNetwork(activity)) {
                    Toast.makeText(activity, R.string.network_error, Toast.LENGTH_SHORT).show();
                } else {
                    ArrayList<String> urls = new ArrayList<String>();
                    // Each image is compressed first; images that fail to compress are dropped,
                    // and nothing is sent if none survive.
                    for (ImagePickerActivity.ImageMeta m : activity.mSelectedImages) {
                        String newPic = SnsPostActivity.compressImage(activity, m.url);
                        if (newPic != null) urls.add(newPic);
                    }
                    if (urls.size() > 0) {
                        Toast.makeText(activity.getApplicationContext(),
                                R.string.file_upload_waiting,
                                Toast.LENGTH_SHORT).show();
                        upload(folder, urls, isRefresh);
                    }
                }
            }
        });
        // The OK button replaces the menu item's own view.
        item.setActionView(v);

        if (activity.type == 11) {
            mRootView.addView(uploadFileView);
        } else {
            Animation anim = AnimationUtils.loadAnimation(activity, R.anim.fade_in);
            uploadFileView.setAnimation(anim);
            mRootView.addView(uploadFileView);
            anim.startNow();
        }
    }

    /**
     * Guarded by isUploadFile, so repeated calls (as after the last upload batch) do nothing.
     * Clears the shared selection.
     */
    public void closeView() {
        if (isUploadFile) {
            isUploadFile = false;
            Animation anim = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.fade_out);
            uploadFileView.setAnimation(anim);
            anim.startNow();
            mRootView.removeView(uploadFileView);
            activity.mSelectedImages.clear();
        }
    }

    public void changeTitle() {
        String s = activity.getResources().getString(R.string.file_upload_msg);
        // The index is taken from the template before formatting, so the template must contain %d
        // with no earlier specifier shifting it. The span then covers the count's digits, for
        // example two characters for 12.
        int start = s.indexOf("%d");
        s = String.format(s, activity.mSelectedImages.size());
        SpannableStringBuilder builder = new SpannableStringBuilder(s);
        ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.RED);
        builder.setSpan(redSpan, start, start + ("" + activity.mSelectedImages.size()).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mTitle.setText(builder);

        // Null on the first call from showView, since the button is created afterwards.
        if (mButtonOK != null) {
            if (activity.mSelectedImages.size() == 0) {
                mButtonOK.setTextColor(-8585216);
            } else {
                mButtonOK.setTextColor(Color.WHITE);
            }
        }
    }

    public class MemberAdapter extends ArrayAdapter<JMUser> {

        public MemberAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only one view type, so a recycled view may come from either cell kind; each branch
            // sets its own visibility.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.upload_img, null);
            }
            ImageView iv;
            ImageView rv;

            // the first cell is the "add image" button, the rest show selected images
            if (position == 0) {
                iv = (ImageView) convertView.findViewById(R.id.avatarImage);
                rv = (ImageView) convertView.findViewById(R.id.removeImage);
                rv.setVisibility(View.GONE);

                iv.setImageResource(R.drawable.upload_img_add);
                iv.setOnClickListener(addImgListener);
            } else {
                final int i = position - 1;
                iv = (ImageView) convertView.findViewById(R.id.avatarImage);
                rv = (ImageView) convertView.findViewById(R.id.removeImage);

                // The tag carries the list index for deleteImgListener.
                rv.setTag(i);
                rv.setVisibility(View.VISIBLE);
                rv.setOnClickListener(deleteImgListener);
                ViewGroup.LayoutParams layoutParams = iv.getLayoutParams();
                layoutParams.width = imgWidth;
                layoutParams.height = imgWidth;
                JWDataHelper.shareDataHelper().setThumbnailToView(activity.getContentResolver(), activity.mSelectedImages.get(i).id, iv);
            }

            return convertView;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getCount() {
            return activity.mSelectedImages.size() + 1;
        }
    }

    private int imgWidth;
    View.OnClickListener deleteImgListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reads the list index stored on the remove icon by getView.
            int position = (Integer) v.getTag();
            activity.mSelectedImages.remove(position);
            mMemberAdapter.notifyDataSetChanged();
            changeTitle();

            if (activity.mSelectedImages.size() == 0) {
                mButtonOK.setTextColor(-8585216);
            } else {
                mButtonOK.setTextColor(Color.WHITE);
            }
        }
    };

    View.OnClickListener addImgListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intetImage = new Intent(activity, ImagePickerActivity.class);
            intetImage.putExtra("intent_type", 3);
            // Request code 1; picked images come back through the activity's result callback.
            activity.startActivityForResult(intetImage, 1);
        }
    };

    int x = 0;

    /**
     * Sends urls in batches of up to 10, one request at a time. urls is consumed: each success
     * sends the rest. Example: 23 paths go as 10, 10, then 3, and the success toast shows only
     * after the last batch. A failure or status 20122 ends the chain and the remaining paths are
     * not sent.
     */
    public void upload(JMAttachment folder, ArrayList<String> urls, boolean isRefresh) {
        String url = "/api2/files/upload?";
        Hashtable<String, String> params = new Hashtable<String, String>();
        if (folder != null) {
            // Hashtable rejects null values, so folder.id must be set.
            params.put("folder_id", folder.id);
        }
        if (activity.mAppURL.contains("pubfiles")) {
            params.put("public_folder", "1");
        }
        // upload at most 10 files per request, the rest follow after success
        ArrayList<String> nurls = new ArrayList<String>();
        // With x at 0, removing at the same index ten times takes the first ten in order. Exactly
        // 10 goes through the else branch.
        if (urls.size() > 10) {
            for (int i = 0; i < 10; i++) {
                nurls.add(urls.remove(x));
            }
        } else {
            nurls.addAll(urls);
            urls.clear();
        }
        Hashtable<String, List<String>> files = new Hashtable<String, List<String>>();
        files.put("pic[]", nurls);

        // The screen is closed before the request. The compressed paths are already in urls, so
        // closeView clearing the selection doesn't affect the upload.
        if (activity.type == 11) {
            activity.finish();
        }else {
            closeView();
        }

        activity.helper.putJWData(url, params, files, new HttpUtil.HttpUtilListener() {
            @Override
            public void onSuccessJson(Hashtable<String, Object> data) {
                JMStatus status = (JMStatus) data.get("JMStatus");
                if (status != null) {
                    if (status.code == 20122) {
                        Toast.makeText(activity.getApplicationContext(), R.string.file_folder_failed_error,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                if (urls == null || urls.size() == 0) {
                    Toast.makeText(activity.getApplicationContext(),
                            R.string.file_upload_success,
                            Toast.LENGTH_LONG).show();
                    closeView();
                    if (isRefresh)
                        activity.loadNextPage(true);
                } else {
                    upload(folder, urls, isRefresh);
                }
            }

            @Override
            public void onFail() {
                Toast.makeText(activity.getApplicationContext(),
                        R.string.file_folder_failed_error,
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Sends all urls in a single request with no batching, and leaves the screen as it is.
     */
    public static void upload(final FileActivity activity, JMAttachment folder, ArrayList<String> urls, final boolean isRefresh) {
        String url = "/api2/files/upload?";
        Hashtable<String, String> params = new Hashtable<String, String>();
        if (folder != null) {
            params.put("folder_id", folder.id);
        }
        if (activity.mAppURL.contains("pubfiles")) {
            params.put("public_folder", "1");
        }

        Hashtable<String, List<String>> files = new Hashtable<String, List<String>>();
        files.put("pic[]", urls);

        Toast.makeText(activity.getApplicationContext(),
                R.string.file_upload_waiting,
                Toast.LENGTH_SHORT).show();

        activity.helper.putJWData(url, params, files, new HttpUtil.HttpUtilListener() {
            @Override
            public void onSuccessJson(Hashtable<String, Object> data) {
                JMStatus status = (JMStatus) data.get("JMStatus");
                if (status != null) {
                    if (status.code == 20122) {
                        Toast.makeText(activity.getApplicationContext(), R.string.file_folder_failed_error,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Toast.makeText(activity.getApplicationContext(),
                        R.string.file_upload_success,
                        Toast.LENGTH_SHORT).show();

                if (isRefresh) {
                    activity.loadNextPage(true);
                }
            }

            @Override
            public void onFail() {
                Toast.makeText(activity.getApplicationContext(),
                        R.string.file_folder_failed_error,
                        Toast.LENGTH_SHORT).show();
            }
        });
    }
}

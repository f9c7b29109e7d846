/*
 * Base screen for picking images and uploading them. onCreate builds the layout, puts the
 * subclass's optional header above a grid, and places an OK button in the toolbar menu. The grid's
 * first cell opens ImagePickerActivity; the MediaStore ids it returns arrive in onActivityResult,
 * are resolved to file paths and appended to mSelectedImages, which the adapter, the delete
 * listener and the OK button all read. After each change, changeTitle reports the count to the
 * subclass and recolors OK. On OK each path is compressed, and the paths that survive go to
 * doUpload.
 */
package com.synetix.joywok.file;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synetix.joywok.LocalInviteActivity;
import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.activity.BaseActionBarActivity;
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
 * 上传图片控制类: base screen of the upload screens. It shows the subclass's header above a grid of
 * the picked images (first cell adds more) and hands the compressed paths to doUpload.
 */
public abstract class UploadFileActivity extends BaseActionBarActivity {
    /**
     * Alias of this, used by the inner adapter and the listeners.
     */
    public final UploadFileActivity activity = this;
    /**
     * Picked images in grid order; grid cell n shows entry n-1, since cell 0 is the add button.
     */
    public ArrayList<ImagePickerActivity.ImageMeta> mSelectedImages = new ArrayList<ImagePickerActivity.ImageMeta>();
    public JWDataHelper helper;
    public int width;
    public boolean isUploadFile = false;
    ViewGroup mRootView;
    ViewGroup uploadFileView;
    protected TextView mButtonOK;
    MemberAdapter mMemberAdapter;
    GridView mAvatarList;
    /**
     * When true, the picker opens in single-image mode and each returned pick replaces the earlier
     * selection.
     */
    private boolean isOneFileOnly = false;
    private static final int REQUEST_CODE_PICK_IMAGE = 1;

    protected abstract int getTitleRes();

    /** Builds the header shown above the image grid; subclasses read their intent here. */
    protected abstract View onHeaderViewCreate();

    /**
     * Called from changeTitle with the new selection size, first with 0 while showView builds the
     * screen.
     */
    protected abstract void onSelectCountChanged(int count);

    /** Uploads the compressed local files; the list may be consumed. */
    protected abstract void doUpload(List<String> paths);

    /** One file only: the picker allows a single image (new version). */
    protected void setIsOneFileOnly(boolean oneFileOnly) {
        // Read when the picker is opened and when its result arrives, so set it before the user
        // taps the add cell.
        isOneFileOnly = oneFileOnly;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        helper = JWDataHelper.shareDataHelper();
        // width must be known before showView, which derives the grid's column count from it.
        width = getResources().getDisplayMetrics().widthPixels;
        showView();
    }

    public int dip2px(int dp) {
        // Rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 + 0.5 = 5.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results of this screen's picker request that carry data are handled.
        if (requestCode == REQUEST_CODE_PICK_IMAGE && resultCode == RESULT_OK && data != null) {
            long[] ids = data.getLongArrayExtra("ids");
            if (ids == null) return;
            // In one-file mode the new pick replaces the old selection instead of adding to it.
            if (isOneFileOnly) mSelectedImages.clear();
            for (long id : ids) {
                // Each id is a MediaStore image id whose DATA column gives the file path; ids with
                // no cursor or no path are skipped.
                Uri imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.toString(id));
                Cursor c = getContentResolver().query(imageUri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
                if (c == null) continue;
                if (c.moveToFirst() && c.getString(0) != null) {
                    ImagePickerActivity.ImageMeta m = new ImagePickerActivity.ImageMeta();
                    m.id = id;
                    m.url = c.getString(0);
                    mSelectedImages.add(m);
                }
                c.close();
            }
            // Refreshes the grid and the count after the list changed.
            mMemberAdapter.notifyDataSetChanged();
            changeTitle();
        }
    }

    public void showView() {
        isUploadFile = true;
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setContentView(R.layout.activity_upload_file);
        mRootView = (ViewGroup) activity.findViewById(android.R.id.content);
        // The first child of the content frame is the layout just set.
        uploadFileView = (ViewGroup) mRootView.getChildAt(0);
        Toolbar configToolbar = (Toolbar) uploadFileView.findViewById(R.id.toolbar_actionbar);
        mAvatarList = (GridView) uploadFileView.findViewById(R.id.avatarList);
        View header = onHeaderViewCreate();
        if (header != null) {
            ((LinearLayout) uploadFileView.findViewById(R.id.layout_header)).addView(header);
        }
        // Runs before mButtonOK exists, which is why changeTitle checks it for null.
        changeTitle();

        // Columns of about 106 dp fit into the width less 30 dp; e.g. 1080 px at density 3 gives
        // (1080 - 90) / 318 = 3 columns, each 990 / 3 = 330 px wide.
        final int num = (activity.width - activity.dip2px(30)) / activity.dip2px(106);
        imgWidth = (activity.width - activity.dip2px(30)) / num;
        mAvatarList.setNumColumns(num);
        // The adapter gets no items of its own; its size and cells come from mSelectedImages.
        mMemberAdapter = new MemberAdapter(activity, android.R.layout.simple_list_item_multiple_choice);
        mAvatarList.setAdapter(mMemberAdapter);

        configToolbar.setTitle(getTitleRes());
        configToolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        configToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
        // The menu's action_more item carries the OK button as its action view.
        Menu menu = configToolbar.getMenu();
        activity.getMenuInflater().inflate(R.menu.object_selector, menu);
        MenuItem item = menu.findItem(R.id.action_more);
        MenuItem searchItem = menu.findItem(R.id.action_search);

        searchItem.setVisible(false); // 隐藏搜索

        View v = inflater.inflate(R.layout.contact_confirm_button, null);
        mButtonOK = (TextView) v.findViewById(R.id.buttonOK);
        mButtonOK.setText(R.string.button_ok);
        // The same non-white color marks an empty selection here, in changeTitle and in
        // deleteImgListener.
        if (activity.mSelectedImages.size() == 0) {
            mButtonOK.setTextColor(-8585216);
        } else {
            mButtonOK.setTextColor(Color.WHITE);
        }
        mButtonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing happens without a selection or a network connection.
                if (activity.mSelectedImages.size() == 0) return;
                if (!NetHelper.hasNetwork(activity)) {
                    Toast.makeText(activity, R.string.network_error, Toast.LENGTH_SHORT).show();
                } else {
                    ArrayList<String> urls = new ArrayList<String>();
                    for (ImagePickerActivity.ImageMeta m : activity.mSelectedImages) {
                        // Images whose compression returns null are left out; e.g. three picks
                        // with one failure upload two paths, and nothing is uploaded if all of
                        // them fail.
                        String newPic = SnsPostActivity.compressImage(activity, m.url);
                        if (newPic != null) urls.add(newPic);
                    }
                    if (urls.size() > 0) {
                        Toast.makeText(activity.getApplicationContext(),
                                R.string.file_upload_waiting,
                                Toast.LENGTH_SHORT).show();
                        doUpload(urls);
                    }
                }
            }
        });
        item.setActionView(v);

        Animation anim = AnimationUtils.loadAnimation(activity, R.anim.fade_in);
        uploadFileView.setAnimation(anim);
        anim.startNow();
    }

    public void closeView() {
        // isUploadFile keeps the fade-out, the clearing and finish from running twice.
        if (isUploadFile) {
            isUploadFile = false;
            Animation anim = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.fade_out);
            uploadFileView.setAnimation(anim);
            anim.startNow();
            activity.mSelectedImages.clear();
            finish();
        }
    }

    /**
     * Tells the subclass the count and recolors OK; call it after every change to mSelectedImages.
     */
    public void changeTitle() {
        // The header's count text belongs to the subclass.
        onSelectCountChanged(activity.mSelectedImages.size());

        if (mButtonOK != null) {
            if (activity.mSelectedImages.size() == 0) {
                mButtonOK.setTextColor(-8585216);
            } else {
                mButtonOK.setTextColor(Color.WHITE);
            }
        }
    }

    /**
     * Holds no items of its own: getCount is the selection size plus one for the add cell, and
     * getView reads mSelectedImages.
     */
    public class MemberAdapter extends ArrayAdapter<JMUser> {

        public MemberAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled views are reused as they come, since there is only one view type.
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
                // Maps the cell to its list entry: cell 3 shows mSelectedImages.get(2).
                final int i = position - 1;
                iv = (ImageView) convertView.findViewById(R.id.avatarImage);
                rv = (ImageView) convertView.findViewById(R.id.removeImage);

                // The index goes in the tag for deleteImgListener.
                rv.setTag(i);
                rv.setVisibility(View.VISIBLE);
                rv.setOnClickListener(deleteImgListener);
                // A recycled view may come from the add cell, so its click handler is cleared.
                iv.setOnClickListener(null);
                ViewGroup.LayoutParams layoutParams = iv.getLayoutParams();
                // Image cells are square, imgWidth on each side.
                layoutParams.width = imgWidth;
                layoutParams.height = imgWidth;
                JWDataHelper.shareDataHelper().setThumbnailToImageView(activity.mSelectedImages.get(i).id, iv);
            }

            return convertView;
        }

        /**
         * One view type lets the add cell and the image cells share recycled views, hence the
         * resets in getView.
         */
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
            // One cell more than there are images, for the add button; an empty selection still
            // shows it.
            return activity.mSelectedImages.size() + 1;
        }
    }

    /**
     * Side of an image cell in pixels, set in showView.
     */
    private int imgWidth;
    View.OnClickListener deleteImgListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is unboxed to int, so this removes by index, not by value.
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
            // The picker's mode follows isOneFileOnly; the ids it returns arrive in
            // onActivityResult.
            intetImage.putExtra("intent_type", isOneFileOnly ? ImagePickerActivity.IMAGE_TYPE_NEW_VERSION : ImagePickerActivity.IMAGE_TYPE_UPLOAD);
            // Request code 1; picked images come back through onActivityResult.
            activity.startActivityForResult(intetImage, REQUEST_CODE_PICK_IMAGE);
        }
    };
}

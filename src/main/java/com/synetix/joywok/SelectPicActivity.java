/*
 * Shows a bottom panel whose contents depend on the "requestCode" extra, and reports the user's
 * choice back to the caller as the activity result. With CUSTOM_CLICK it builds a vertical list.
 * With WEB_VIEW_MOER, ABOUT_SHARE or SHARE_FILE it builds two horizontal rows. In all three, a tap
 * returns the item's drawable resource id as the result code. Any other code shows the photo
 * dialog: the camera writes into a MediaStore row, or ImagePickerActivity supplies a pick, and
 * onActivityResult passes both to doPhoto, which resolves a file path, compresses it and returns
 * it under KEY_PHOTO_PATH. onResume posts to the handler so the panels slide in after layout.
 */
package com.synetix.joywok;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.synetix.joywok.activity.BaseActivity;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.image.ImagePickerActivity;
import com.synetix.joywok.sns.SnsPostActivity;
import com.synetix.joywok.util.Lg;

import java.util.ArrayList;

public class SelectPicActivity extends BaseActivity implements OnClickListener {
    private static final String TAG = "SelectPicActivity";
    /**
     * Request codes passed to startActivityForResult; onActivityResult and doPhoto branch on them.
     */
    public static final int SELECT_PIC_BY_TAKE_PHOTO = 1;
    public static final int SELECT_PIC_BY_PICK_PHOTO = 2;
    public static final String KEY_PHOTO_PATH = "photo_path";
    /**
     * Values of the incoming "requestCode" extra that onCreate switches on; the custom list is
     * handled apart from the three share layouts.
     */
    public static final int CUSTOM_CLICK = 99; //自定义选项列表
    public static final int WEB_VIEW_MOER = 34;
    public static final int ABOUT_SHARE = 35;
    public static final int SHARE_FILE = 36; //分享文件
    private Bitmap bitmap;
    private JWDataHelper dataHelper;
    private LinearLayout dialogLayout,dialogLayout22;
    private LinearLayout dialogLayout3;
    LinearLayout llCustom;
    ArrayList<String> strList;
    ArrayList<Integer> imgIds;
    private View takePhotoBtn, pickPhotoBtn, cancelBtn;
    /**
     * Stays -1 when the extra is absent, which sends onCreate to the photo dialog branch.
     */
    private int requestCode = -1;
    String title;
    TextView tvTitle;
    /**
     * Holds the MediaStore row for the photo being taken or picked; doPhoto clears it after
     * querying, and onActivityResult deletes the row when the camera returns without RESULT_OK.
     */
    private Uri photoUri;
    private String picPath2;

    /**
     * Caller's "type" extra, read only in photo mode; 3 and 6 choose the picker mode, and 6 also
     * changes how results are returned.
     */
    private int type;

    /**
     * Runs from onResume after a 10 ms delay, so getHeight() sees laid-out panels. Each panel is
     * shown and slid up from one full height below its place over 200 ms. Only panels assigned in
     * the current mode are non-null here: dialogLayout in photo mode, llCustom in custom mode.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (dialogLayout != null) {
                dialogLayout.setVisibility(View.VISIBLE);
                Animation translateAnimation = new TranslateAnimation(0, 0, dialogLayout.getHeight(), 0);
                translateAnimation.setDuration(200);
                dialogLayout.startAnimation(translateAnimation);
            }
            if(llCustom != null){
                llCustom.setVisibility(View.VISIBLE);
                Animation translateAnimation = new TranslateAnimation(0, 0, llCustom.getHeight(), 0);
                translateAnimation.setDuration(200);
                llCustom.startAnimation(translateAnimation);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_pic_layout);
        Intent intent = getIntent();
        requestCode = intent.getIntExtra("requestCode", -1);
        // Custom list mode: strList and imgIds are parallel lists, so row i shows imgIds[i] as its
        // left drawable and strList[i] as its text. The photo dialog is hidden.
        if(requestCode == CUSTOM_CLICK){
            title = intent.getStringExtra("title");
            strList = (ArrayList<String>) intent.getSerializableExtra("strList");
            imgIds = (ArrayList<Integer>) intent.getSerializableExtra("imgIds");
            llCustom = (LinearLayout) findViewById(R.id.ll_custom);
            tvTitle = (TextView) findViewById(R.id.title);
            findViewById(R.id.dialog_layout).setVisibility(View.GONE);
            tvTitle.setText(title);
            // The loop is bounded by imgIds, so strList must hold at least as many entries.
            for(int i = 0; i < imgIds.size(); i++) {
                View vv = View.inflate(getApplicationContext(), R.layout.item_text_view, null);
                TextView tv = vv.findViewById(R.id.text);
                tv.setCompoundDrawablesWithIntrinsicBounds(imgIds.get(i), 0, 0, 0);
                tv.setText(strList.get(i));
                llCustom.addView(vv);
                // The tag carries the drawable id so the click handler can return it as the result
                // code; a row built with drawable id X finishes with resultCode X.
                vv.setTag(imgIds.get(i));
                vv.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SelectPicActivity.this.setResult((int)v.getTag());
                        finish();
                    }
                });
            }
        }else if(requestCode == WEB_VIEW_MOER || requestCode == ABOUT_SHARE|| requestCode == SHARE_FILE){
            title = intent.getStringExtra("title");
            strList = (ArrayList<String>) intent.getSerializableExtra("strList");
            imgIds = (ArrayList<Integer>) intent.getSerializableExtra("imgIds");
            findViewById(R.id.webview_layout).setVisibility(View.VISIBLE);
            TextView tvTitle = (TextView) findViewById(R.id.tv_title);
            HorizontalScrollView one = (HorizontalScrollView) findViewById(R.id.horizontalScrollOne);
            HorizontalScrollView two = (HorizontalScrollView) findViewById(R.id.horizontalScrollTwo);
            one.setVisibility(View.VISIBLE);
            two.setVisibility(View.VISIBLE);
            LinearLayout llOne = (LinearLayout) findViewById(R.id.layoutIconOne);
            LinearLayout llTwo = (LinearLayout) findViewById(R.id.layoutIconTwo);
            tvTitle.setText(title);
            for(int i = 0; i < imgIds.size(); i++) {
                View vv = View.inflate(getApplicationContext(), R.layout.item_webview_dialog, null);
                ImageView image = vv.findViewById(R.id.image);
                TextView tv = vv.findViewById(R.id.textview);
                image.setImageResource(imgIds.get(i));
                tv.setText(strList.get(i));
                llOne.addView(vv);
                vv.setTag(imgIds.get(i));
                vv.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SelectPicActivity.this.setResult((int)v.getTag());
                        finish();
                    }
                });
                // Only the last item in the first row gets 11 dp of left and right padding, which
                // JWDataHelper converts to pixels.
                if(imgIds.size() - 1 == i){
                    dataHelper = JWDataHelper.shareDataHelper();
                    vv.setPadding(dataHelper.dip2px(11),0,dataHelper.dip2px(11),0);
                }
            }
            // Fixed items use their own drawable ids as tags, so the caller tells them apart from
            // its own items by the same result-code scheme.
            View vv = View.inflate(getApplicationContext(), R.layout.item_webview_dialog, null);
            ImageView image = vv.findViewById(R.id.image);
            TextView tv = vv.findViewById(R.id.textview);
            image.setImageResource(R.drawable.webview_link_copy);
            tv.setText(R.string.webview_copy_link);
            llTwo.addView(vv);
            vv.setTag(R.drawable.webview_link_copy);
            vv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    SelectPicActivity.this.setResult((int)v.getTag());
                    finish();
                }
            });
            View vv2 = View.inflate(getApplicationContext(), R.layout.item_webview_dialog, null);
            ImageView image2 = vv2.findViewById(R.id.image);
            TextView tv2 = vv2.findViewById(R.id.textview);
            image2.setImageResource(R.drawable.webview_link_refresh);
            tv2.setText(R.string.webview_refresh_link);
            llTwo.addView(vv2);
            vv2.setTag(R.drawable.webview_link_refresh);
            vv2.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    SelectPicActivity.this.setResult((int)v.getTag());
                    finish();

                }
            });

            if(requestCode == ABOUT_SHARE){
                llTwo.setVisibility(View.GONE);
            }else if(requestCode == SHARE_FILE){
                //移除两个原有的添加一个
                llTwo.removeAllViews();
                View view = View.inflate(getApplicationContext(), R.layout.item_webview_dialog, null);
                ImageView imageView = view.findViewById(R.id.image);
                TextView textView = view.findViewById(R.id.textview);
                imageView.setImageResource(R.drawable.save_to_cloud_file);
                textView.setText(R.string.task_batch_save_cloud_file);
                llTwo.addView(view);
                view.setTag(R.drawable.save_to_cloud_file);
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SelectPicActivity.this.setResult((int)v.getTag());
                        finish();
                    }
                });
                llTwo.setVisibility(View.VISIBLE);
            }
        }else{
            // Photo mode: initView hides dialogLayout and this line shows it again; the handler
            // posted from onResume then animates it in.
            initView();
            dialogLayout.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Rounds dp times screen density to the nearest pixel; for example, 10 dp at density 1.5 gives
     * 15 + 0.5 = 15.5, truncated to 15.
     */
    public int dip2px(float dpValue) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Wires the photo dialog. The background layout, both photo buttons and the two phone buttons
     * all route to onClick.
     */
    private void initView() {
        type = getIntent().getIntExtra("type", 0);
        dataHelper = JWDataHelper.shareDataHelper();
        //为对话框添加一个 监听事件
        dialogLayout =  findViewById(R.id.dialog_layout);
        dialogLayout.setOnClickListener(this);
        dialogLayout.setVisibility(View.GONE);
        //拍照的按钮
        takePhotoBtn = findViewById(R.id.btn_take_photo);
        takePhotoBtn.setOnClickListener(this);
        //选取照片的按钮
        pickPhotoBtn = findViewById(R.id.btn_pick_photo);
        pickPhotoBtn.setOnClickListener(this);

        // Kept so that doPhoto returns the caller's own intent, with its original extras plus
        // KEY_PHOTO_PATH.
        lastIntent = getIntent();

        phone1 = (Button) findViewById(R.id.bt_phone1);
        phone2 = (Button) findViewById(R.id.bt_phone2);
        phone1.setOnClickListener(this);
        phone2.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume posts again, so the slide-in replays when control returns from the camera
        // or the picker.
        handler.sendEmptyMessageDelayed(0, 10);
    }

    @Override
    protected void onDestroy() {
        if (dialogLayout != null) {
            // Slides each assigned panel up by its own height over 200 ms, and setFillAfter keeps
            // it at the end position.
            Animation translateAnimation = new TranslateAnimation(0, 0, 0, -dialogLayout.getHeight());
            translateAnimation.setDuration(200);
            translateAnimation.setFillAfter(true);
            dialogLayout.startAnimation(translateAnimation);
        }
        if(llCustom != null){
            Animation translateAnimation = new TranslateAnimation(0, 0, 0, -llCustom.getHeight());
            translateAnimation.setDuration(200);
            translateAnimation.setFillAfter(true);
            llCustom.startAnimation(translateAnimation);
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Taps on the background and on any other registered view, such as the phone buttons,
        // close the dialog; only the two photo buttons start another activity.
        switch (v.getId()) {
            case R.id.dialog_layout:
                finish();
                break;
            case R.id.btn_take_photo:
                takePhoto();
                break;
            case R.id.btn_pick_photo:
                pickPhoto();
                break;
            default:
                finish();
                break;
        }
    }

    /**
     * Inserts an empty MediaStore image row first and passes its URI as EXTRA_OUTPUT, so the
     * camera writes into that row and doPhoto can later read its DATA path. Without mounted
     * external storage it only shows a toast.
     */
    private void takePhoto() {
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            ContentValues values = new ContentValues();
            photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            startActivityForResult(intent, SELECT_PIC_BY_TAKE_PHOTO);
        } else {
            Toast.makeText(this, R.string.sdcard_non_existent, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Type 3 asks the picker for background mode and type 6 for head-portrait mode; other types
     * pass no intent_type.
     */
    private void pickPhoto() {  //选择图片
        Intent intetImage = new Intent(this, ImagePickerActivity.class);
        if (type == 3) {
            intetImage.putExtra("intent_type", ImagePickerActivity.IMAGE_TYPE_BACKGROUND);
        } else if (type == 6){
            intetImage.putExtra("intent_type", ImagePickerActivity.IMAGE_TYPE_HEAD_SCULPTURE);
        }
        startActivityForResult(intetImage, SELECT_PIC_BY_PICK_PHOTO);
    }

    private Button phone1;
    private Button phone2;

    private Intent lastIntent;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        finish();
        return super.onTouchEvent(event);
    }

    /**
     * On RESULT_OK both request codes go to doPhoto. Otherwise the empty row inserted by takePhoto
     * is deleted, so no blank image entry remains, and the activity closes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            doPhoto(requestCode, resultCode, data);
        } else {
            if (requestCode == SELECT_PIC_BY_TAKE_PHOTO && photoUri != null) {
                getContentResolver().delete(photoUri, null, null);
                photoUri = null;
            }
            finish();
        }
    }

    /**
     * Turns a camera or picker result into a compressed file path. For a pick, the first value of
     * the "ids" long array becomes a MediaStore URI; id 42 gives EXTERNAL_CONTENT_URI followed by
     * "/42". For a camera shot, takePhoto has already set photoUri. The DATA column gives the file
     * path, which compressImage processes before the extension check.
     */
    private void doPhoto(int requestCode, int resultCode, Intent data) {
        if (requestCode == SELECT_PIC_BY_PICK_PHOTO && resultCode == RESULT_OK) {
            if (data == null) {
                Toast.makeText(this, "ERROR!!!", Toast.LENGTH_LONG).show();
                return;
            }
            // In type 6 the picker's data is not read; the caller gets back its own intent with
            // RESULT_OK.
            if(type == 6){
                SelectPicActivity.this.setResult(RESULT_OK, lastIntent);
                finish();
                return;
            }

            long[] ids = data.getExtras().getLongArray("ids");
            if (ids != null) {
                photoUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.toString(ids[0]));
            }
        }
        String[] pojo = {MediaStore.Images.Media.DATA};
        if (photoUri != null) {
            Cursor cursor = getContentResolver().query(photoUri, pojo, null, null, null);
            // Cleared right after the query so a later result cannot reuse this URI.
            photoUri = null;
            String picPath = null;
            if (cursor != null) {
                int columnIndex = cursor.getColumnIndexOrThrow(pojo[0]);
                cursor.moveToFirst();
                picPath = cursor.getString(columnIndex);
                cursor.close();
            }
            //图片压缩
            picPath = SnsPostActivity.compressImage(getApplicationContext(),picPath);
            // Only .png, .PNG, .jpg and .JPG paths produce a result; a null path or any other
            // extension leaves the activity open with no result set.
            if (picPath != null && (picPath.endsWith(".png") || picPath.endsWith(".PNG") || picPath.endsWith(".jpg") || picPath.endsWith(".JPG"))) {
                // A camera shot in type 6 goes on to ImagePickerActivity with the path for
                // head-portrait handling. Its result returns as SELECT_PIC_BY_PICK_PHOTO and, with
                // type 6, ends at the early return above.
                if(requestCode == SELECT_PIC_BY_TAKE_PHOTO && type == 6){
                    Intent intent = new Intent(this, ImagePickerActivity.class);
                    intent.putExtra(SelectPicActivity.KEY_PHOTO_PATH, picPath);
                    intent.putExtra("intent_type", ImagePickerActivity.IMAGE_TYPE_HEAD_SCULPTURE);
                    Log.i("ASD","picPath!!!");
                    startActivityForResult(intent, SELECT_PIC_BY_PICK_PHOTO);
                }else{
                lastIntent.putExtra(KEY_PHOTO_PATH, picPath);
                SelectPicActivity.this.setResult(RESULT_OK, lastIntent);
                finish();
                }
            }
        } else {
            // No URI means there was neither a camera row nor a picked id; only a log line records
            // which request it was.
            String request = null;
            switch (requestCode) {
                case SELECT_PIC_BY_PICK_PHOTO:
                    request = "pick_photo";
                    break;
                case SELECT_PIC_BY_TAKE_PHOTO:
                    request = "take_photo";
                    break;
            }
            Lg.e("SelectPicActivity/doPhoto/" + request + "/the photoUri mustn't be null !");
        }
    }

    /**
     * Every close, including those from clicks and touches, uses a fade transition.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_null, menu);
        return true;
    }
}

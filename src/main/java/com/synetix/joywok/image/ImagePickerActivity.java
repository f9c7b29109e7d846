/*
 * Lets the user pick photos from the device's image store, grouped by bucket, and returns the
 * result to the calling activity. onCreate reads the launch extras through init, queries every
 * image newest first, and builds one list of images and one list of buckets. It then shows either
 * a clip fragment, when a photo path was passed in, or a list fragment that holds references to
 * this activity's lists. The slider and clip fragments are pushed onto the back stack, and closing
 * them pops it. imageFinish sends back either JPEG bytes of the static bitmap or the ids of the
 * selected images.
 */
package com.synetix.joywok.image;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.IdRes;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import com.synetix.joywok.R;
import com.synetix.joywok.activity.BaseActionBarActivity;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;

public class ImagePickerActivity extends BaseActionBarActivity {

    /**
     * One row of the image query. onCreate fills only id, bucketID and takenDate; name and url are
     * not set here.
     */
    public static class ImageMeta {
        public long id;
        public long bucketID;
        public long takenDate;
        public String name;
        public String url;
    }

    /**
     * Per-bucket summary. firstImage is the first image met for the bucket in the newest-first
     * scan, so it is that bucket's newest image.
     */
    public static class BucketMeta {
        long id;
        String name;
        long firstImage;
        long imageCount;
    }

    /**
     * These list objects are handed by reference to the list and slider fragments, so changes made
     * there are visible here. Only mAllImages and mBucketList are filled in this class.
     */
    ArrayList<ImageMeta> mAllImages;
    ArrayList<ImageMeta> mImageTable;
    ArrayList<BucketMeta> mBucketList;
    ArrayList<ImageMeta> mSelectedImages;
    ArrayList<String> mImageSections;
    ArrayList<ArrayList<ImageMeta>> mImageDatas;

    /**
     * Set by init from the launch type, or from the MaxCount extra when that extra is given.
     */
    public int MAX_SELECTED_IMAGE;

    public static final String INTENT_TYPE = "intent_type";

    public static final String MAX_COUNT = "MaxCount";

    public static final int DEFAULT_TYPE = 0;

    public static final int IMAGE_TYPE_HEAD_SCULPTURE = 1;

    public static final int IMAGE_TYPE_BACKGROUND = 2;

    public static final int IMAGE_TYPE_UPLOAD = 3;

    public static final int IMAGE_TYPE_NEW_VERSION = 4;

    public static final int CHAT_TYPE = 5;

    /**
     * Static fields are shared by every instance of this activity. photoPath is overwritten on
     * each launch, so a launch without a photo path resets it to null.
     */
    public static boolean isHead = false;

    public static String photoPath = null;

    public static Bitmap bitmap = null;

    int type = DEFAULT_TYPE;

    /**
     * Id of the FrameLayout built in onCreate; every fragment transaction here uses it as the
     * container.
     */
    @IdRes
    int fid = 0x1234;

    ImagePickerList listFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
        // Sorting by DATE_TAKEN descending makes the first row the newest image. The all-images
        // bucket and each real bucket take their firstImage from the first row they see.
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATE_TAKEN };

        String selection = null;
        String sortOrder = MediaStore.Images.Media.DATE_TAKEN + " DESC";

        Cursor cursor = getContentResolver().query(uri,
                projection,
                selection,
                null,
                sortOrder);



        mSelectedImages = new ArrayList<ImageMeta>();
        //first item added is all.
        Hashtable<String, BucketMeta> bucketTable = new Hashtable<String, BucketMeta>();
        mBucketList = new ArrayList<BucketMeta>();
        mAllImages = new ArrayList<ImageMeta>();
        mImageTable = new ArrayList<ImageMeta>();
        mImageSections = new ArrayList<String>();
        mImageDatas = new ArrayList<ArrayList<ImageMeta>>();

        BucketMeta allBucket = new BucketMeta();
        allBucket.id = 0;//all
        allBucket.name = getResources().getString(R.string.image_picker_all_image);

        boolean isFirstImage = true;
        if (cursor != null) {
            // If the query returns null, only the all-images bucket is listed, with a count of
            // zero.
            while (cursor.moveToNext()) {
                ImageMeta cImage = new ImageMeta();

                int colIndex = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
                String bID = cursor.getString(colIndex);
                // The bucket id is read as a string so it can key bucketTable. Long.parseLong
                // throws NumberFormatException on a null or non-numeric value.
                cImage.bucketID = Long.parseLong(bID);


                colIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                cImage.id = cursor.getLong(colIndex);

                allBucket.imageCount++;
                if(isFirstImage){
                    allBucket.firstImage = cImage.id;
                    isFirstImage = false;
                }

                // Example: rows in buckets A, B, A give A a count of 2 and B a count of 1, and the
                // all-images bucket a count of 3.
                if (bucketTable.containsKey(bID)) {
                    BucketMeta cbucket = bucketTable.get(bID);
                    cbucket.imageCount++;
                } else {
                    BucketMeta cBucket = new BucketMeta();
                    cBucket.id = cImage.bucketID;
                    colIndex = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                    cBucket.name = cursor.getString(colIndex);
                    cBucket.firstImage = cImage.id;
                    cBucket.imageCount++;


                    bucketTable.put(bID, cBucket);
                }

                colIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
                cImage.takenDate = cursor.getLong(colIndex);

                mAllImages.add(cImage);


            }

            cursor.close();
        }

        //转化buckettable
        mBucketList.addAll(bucketTable.values());
        // Hashtable.values() has no defined order, so only position 0 is fixed: it always holds
        // the all-images bucket.
        mBucketList.add(0, allBucket);



        FrameLayout layout = new FrameLayout(this);

        layout.setId(fid);
        setContentView(layout);
        // With a photo path, the picker goes straight to clipping the decoded file. The list
        // fragment is then never created, so listFragment stays null.
        if (photoPath != null) {
            bitmap = BitmapFactory.decodeFile(photoPath);
            FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();
            ImagePickerClip clipFragment = new ImagePickerClip();
            t.add(fid, clipFragment);
            t.commit();
        } else {
            FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();

            listFragment = new ImagePickerList();
            listFragment.mBucketList = mBucketList;
            listFragment.mAllImages = mAllImages;
            listFragment.mImageTable = mImageTable;
            listFragment.mImageSections = mImageSections;
            listFragment.mImageDatas = mImageDatas;
            listFragment.mSelectedImages = mSelectedImages;
            if (type == CHAT_TYPE){
                listFragment.isSend = true;
            }
            t.add(layout.getId(), listFragment, "ImagePickerList");
            t.commit();
        }
    }

    /**
     * Must run before the query so that type and photoPath are known when onCreate picks a
     * fragment.
     */
    private void init(){
        type = getIntent().getIntExtra(INTENT_TYPE, DEFAULT_TYPE);
        photoPath = getIntent().getStringExtra("photo_path");
        switch (type){
            case DEFAULT_TYPE:
                MAX_SELECTED_IMAGE = 9;
                break;
            // The head-sculpture type sets no limit, so it keeps the int default of 0 unless
            // MaxCount is given.
            case IMAGE_TYPE_HEAD_SCULPTURE:
                break;
            case IMAGE_TYPE_BACKGROUND:
                MAX_SELECTED_IMAGE = 1;
                break;
            case IMAGE_TYPE_UPLOAD:
                MAX_SELECTED_IMAGE = 200000;
                break;
            case IMAGE_TYPE_NEW_VERSION:
                MAX_SELECTED_IMAGE = 1;
                break;
            // CHAT_TYPE has no break and falls into default, which does nothing.
            case CHAT_TYPE:
                MAX_SELECTED_IMAGE = 9;
            default:
                break;
        }
        // A MaxCount extra other than -1 overrides the per-type limit. For example, the background
        // type with MaxCount 3 gives a limit of 3.
        int x =  getIntent().getIntExtra(MAX_COUNT, -1);
        if (x != -1){
            MAX_SELECTED_IMAGE = x;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void sendSelectedBack() {

    }

    /**
     * For the head-sculpture type this needs the static bitmap to be set, for example by onCreate
     * when a photo path was given.
     */
    public void imageFinish() {
        Intent intent = new Intent();
        if(type == IMAGE_TYPE_HEAD_SCULPTURE) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int quality = 100;
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            byte[] datas = baos.toByteArray();
            // Only one retry is made: output over 300,000 bytes is recompressed once at quality
            // 50, and the result is sent even if it is still larger.
            if(datas.length > 300 * 1000){
                quality = 50;
                baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
                datas = baos.toByteArray();
                int length = datas.length;
            }
            intent.putExtra("bitmap", datas);
        }else {
            // Ids keep the order in which the images were selected.
            long[] ids = new long[mSelectedImages.size()];
            for (int i = 0; i < mSelectedImages.size(); i++) {
                ids[i] = mSelectedImages.get(i).id;
            }
            intent.putExtra("ids", ids);
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    public void showSliderView(boolean onlySelected, ImageMeta image, View transitionView) {
        FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();

        ImagePickerSlider sliderFragment = new ImagePickerSlider();
        if (type == CHAT_TYPE){
            sliderFragment.isSend = true;
        }
        sliderFragment.mSelectedImages = mSelectedImages;
        // The slider browsing only the selected images gets a shallow copy, so changes to the
        // selection while sliding do not change the pages it shows. It still shares
        // mSelectedImages for toggling.
        if (onlySelected) {
            sliderFragment.mDataSourceImages = (ArrayList<ImageMeta>) mSelectedImages.clone();
        } else {
            sliderFragment.presentIamge = image;
            sliderFragment.mDataSourceImages = mImageTable;
        }

        t.add(fid, sliderFragment);
        // Adding to the back stack lets closeSliderView, the home button and the back key remove
        // this fragment with a pop.
        t.addToBackStack(null);
        t.commit();
    }

    public void showClipView() {
        FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();
        ImagePickerClip clipFragment = new ImagePickerClip();
        t.add(fid, clipFragment);
        t.addToBackStack(null);
        t.commit();
    }

    /**
     * The clip view is also pushed onto the back stack, so the same single pop closes it.
     */
    public void closeClipView() {
        closeSliderView();
    }

    public void closeSliderView() {
        FragmentManager t = getSupportFragmentManager();
        t.popBackStack();
    }

    /**
     * Depends on listFragment, which onCreate creates only when no photo path was given.
     */
    public void refurbishPickerList() {
        listFragment.refurbish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        switch (item.getItemId()) {
            case android.R.id.home:
                // this takes the user 'back', as if they pressed the left-facing triangle icon on the main android toolbar.
                FragmentManager t = getSupportFragmentManager();
                // The home button closes the top pushed fragment, or the activity when nothing is
                // stacked. In both cases the list is refreshed so selection changes made in the
                // slider show up.
                if (t.getBackStackEntryCount() > 0) {
                    t.popBackStack();
                } else {
                    this.finish();
                }
                if (listFragment != null) {
                    listFragment.refreshData();
                }
                ret = true;
                break;

            default:
                ret = super.onOptionsItemSelected(item);
                break;

        }
        return ret;
    }

    @Override
    public void onBackPressed() {
        int fragCount = getSupportFragmentManager().getBackStackEntryCount();
        // The refresh happens only when a stacked fragment is about to be popped, that is, when
        // returning to the list. super.onBackPressed then does the pop or finishes the activity.
        if(fragCount > 0) {
            if (listFragment != null) {
                listFragment.refreshData();
            }
        }
        super.onBackPressed();
    }
}

/*
 * Opens a full-screen image browser on a list of attachments passed in the intent, and switches
 * between a swipe slider and a grid grouped by day. The slider fragment is added once in onCreate.
 * switchFragment then toggles between it and a freshly built list fragment, and makeImageGroup
 * fills the shared section and group lists that the grid reads. mBackAgain, oldAtt and index carry
 * state across switches, so that Back or Up in grid mode returns to the slider on the last chosen
 * image instead of closing.
 */
package com.synetix.joywok.image;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.widget.FrameLayout;

import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.yochat.JWChatTool;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 预览图片Activity
 */
public class PhotoBrowserActivity extends BaseActionBarActivity{

	/**
	 * Intent extra keys. The trailing comments give the type each value is read as in onCreate.
	 */
	public static final String IMAGE_POSITION = "ImagePosition"; //Integer
	public static final String ATTACHMENT_LIST = "AttachmentList"; 	     //ArrayList
	public static final String PHOTO_LIST_TITLE = "PhotoListTitle";  	//String
    public static final String COME_FROM_PUBSUB = "ComeFromPubsub";  //boolean


	int mRootID;
	boolean mSlideMode = true;
	/**
	 * Starting slider position, taken from IMAGE_POSITION; it defaults to 0 when the extra is
	 * absent.
	 */
	public int mCurrentPosition = -1;

	ArrayList<JMAttachment> mDataSource;
	/**
	 * Parallel to mImageSections: the group at position i holds the images of the day at position
	 * i.
	 */
	ArrayList<ArrayList<JMAttachment>> mImageDatas;
	ArrayList<String> mImageSections;

	PhotoBrowserList mListFragment = null;
	PhotoBrowserSlider mSliderFragment = null;
	/**
	 * True while Back or Up should close the activity. It is false after a switch that doBack has
	 * not yet undone.
	 */
	boolean mBackAgain = true;


    @Override
	protected void onCreate(Bundle savedInstanceState) {
		// Fragments are rebuilt below from the intent, so saved fragment state is not restored.
		if (savedInstanceState != null) {
			// This must happen before super.onCreate, which is where the support FragmentManager
			// would restore the saved fragments.
			savedInstanceState.remove("android:support:fragments");
		}
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		mDataSource = (ArrayList<JMAttachment>)intent.getSerializableExtra(ATTACHMENT_LIST);
		mCurrentPosition = intent.getIntExtra(IMAGE_POSITION, 0);
        previewType = intent.getIntExtra(PHOTO_PREVIEW_TYPE,0);
        isComeFromPubsub = intent.getBooleanExtra(COME_FROM_PUBSUB,false);
		mImageSections = new ArrayList<String>();
		mImageDatas = new ArrayList<ArrayList<JMAttachment>>();
        title = intent.getStringExtra(PHOTO_LIST_TITLE);
        boolean noOperation  = intent.getBooleanExtra(INTENT_EXTRA_NO_POERATION,false);

		FrameLayout layout = new FrameLayout(this);
		// The container needs an id so fragment transactions can target it, and switchFragment
		// reuses mRootID for the grid.
		mRootID = JWChatTool.generateViewId();
		layout.setId(mRootID);
		setContentView(layout);

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction t = fm.beginTransaction();
		mSliderFragment = new PhotoBrowserSlider();
        mSliderFragment.setHasOperation(!noOperation);
		mSliderFragment.mDataSourceImages = mDataSource;
		mSliderFragment.setPosition(mCurrentPosition);
		t.add(layout.getId(), mSliderFragment, "mSliderFragment");
		t.commit();

	}

	/**
	 * Groups only runs of consecutive images that share a day: days A, A, B, A give sections [A,
	 * B, A] and groups [[A, A], [B], [A]]. A created_at of 0 counts as today's date.
	 */
	private void makeImageGroup() {
		mImageSections.clear();
		mImageDatas.clear();

		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy/MM/dd");
		String currentDate = "";

		ArrayList<JMAttachment> images = new ArrayList<JMAttachment>();
		for (JMAttachment image : mDataSource) {
			String theday;
			if (image.getCreated_at() != 0) {
				// Date(long) takes milliseconds, so created_at is read as a millisecond timestamp
				// here.
				theday = dateFormatter.format(new Date(image.getCreated_at()));
			} else {
				theday = new SimpleDateFormat("yyyy/MM/dd").format(new Date());
			}

			if (!theday.equalsIgnoreCase(currentDate)) {
				images = new ArrayList<JMAttachment>();

				mImageSections.add(theday);
				mImageDatas.add(images);
			}
			images.add(image);
			currentDate = theday;
		}
	}

	/**
	 * Each call flips the mode. index is a field and changes only for a non-null item that is
	 * found, so a null item, such as a tapped header, keeps the previous slider position.
	 */
	void switchFragment(JMAttachment item) {
		mSlideMode = !mSlideMode;
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction t = fm.beginTransaction();
        oldAtt = item;
        if (item != null) {
             index = mDataSource.indexOf(item);
        }


		if (mSlideMode) {
			if (index >= 0) {
				mSliderFragment.setPosition(index);
			}

			// The grid is removed rather than detached, so every entry into grid mode builds a new
			// PhotoBrowserList from the latest groups.
			t.remove(mListFragment);
			t.attach(mSliderFragment);
		} else {
			makeImageGroup();
			mListFragment = new PhotoBrowserList();
			mListFragment.mImageDatas = mImageDatas;
			mListFragment.mImageSections = mImageSections;

			// The slider is detached rather than removed, so the same instance is reattached later
			// with its data intact.
			t.detach(mSliderFragment);
			t.add(mRootID, mListFragment, "mSliderFragment");
		}
		t.commit();
		// Set after every switch. doBack resets it to true after switching back, and
		// PhotoBrowserList.onResume does the same.
		mBackAgain = false;
	}
    public JMAttachment oldAtt;
    public int previewType;
    String title;
    public boolean isComeFromPubsub = false;
    public boolean isShareWeiChat = false;
    public int index = -1;
    public static final String INTENT_EXTRA_NO_POERATION="preview_no_operation";

    /**
     * Values that previewType can take from the PHOTO_PREVIEW_TYPE extra; it is 0 when the extra
     * is missing.
     */
    public static final int EMAIL_FILES_PREVIEW=33;
    public static final int LOCAL_ADD_CLOUD_FILES_PREVIEW = 34;
    public static final int WEBVIEW_FILES_PREVIEW = 35;
    public static final String PHOTO_PREVIEW_TYPE = "PhotoPreviewType";

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean retval = true;

		switch (item.getItemId())
		{
			case android.R.id.home:
				if (doBack())	{
                    finish();
                }
				break;
			default:
                retval = super.onOptionsItemSelected(item);
				break;
		}
		return retval;
	}

	@Override
	public void onBackPressed() {
		if (doBack())	{
			super.onBackPressed();
		}
	}

	/**
	 * Returns true when the caller should close. Otherwise it switches back toward the slider
	 * using oldAtt and reports that the back press was consumed.
	 */
	private boolean doBack(){
		if (mBackAgain) {
			return true;
		} else {
			switchFragment(oldAtt);
			mBackAgain = true;
			return false;
		}
	}

	/**
	 * Called from the grid's own back button, which goes through the same logic as Up.
	 */
	public void back() {
        if (doBack()) {
            finish();
        }
    }
}

/*
 * Shows the browser's images as a three-column grid, with a full-width date header before each
 * day's images, and sends taps back to the owning PhotoBrowserActivity. The activity fills
 * mImageSections and mImageDatas before the fragment is added. refreshData flattens them into
 * mData, which is both the adapter's list and the source of span sizes and click targets. onResume
 * and the back button reuse the activity's switch and back logic, so this fragment must be hosted
 * by PhotoBrowserActivity.
 */
package com.synetix.joywok.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.synetix.joywok.R;
import com.synetix.joywok.adapter.MultipleItemQuickAdapter;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.entity.view.MultipleItem;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.support.ImageManager;

import java.util.ArrayList;

/**
 * 另外一种预览,全屏图片= 网格布局
 */
public class PhotoBrowserList extends Fragment{
	private RecyclerView mRecyclerView;
	private MultipleItemQuickAdapter multipleItemAdapter;
	/**
	 * Flat adapter list of header and image items. Adapter positions index straight into it.
	 */
	public ArrayList<MultipleItem> mData = new ArrayList<>();
	public ArrayList<String> mImageSections = new ArrayList<>();
	public ArrayList<ArrayList<JMAttachment>> mImageDatas = new ArrayList<>();
	View rootView;
	private Toolbar mToolbar;
	private ImageView  mImgBack;
	private PhotoBrowserActivity activity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.photo_browser_list, container,false);
		// The cast fails unless the host is PhotoBrowserActivity; title, back() and the share
		// flags are read from it.
		activity = (PhotoBrowserActivity) getActivity();
		mRecyclerView = (RecyclerView) rootView. findViewById(R.id.recycler_view);
		TextView tv = (TextView) rootView.findViewById(R.id.textViewTitle);
		// The layout's default title is kept when the activity title is null or empty.
		if (activity.title !=null && !activity.title.equals("")) {
			tv.setText(activity.title);
		}
		mToolbar = (Toolbar)rootView.findViewById(R.id.toolbar_actionbar);
		// Raises the toolbar in drawing order among its siblings so it stays above the grid.
		mToolbar.bringToFront();
		mImgBack = (ImageView) rootView.findViewById(R.id.img_back);
		setOnClickListener();
		setData();

		return rootView;
	}

	private void setData() {
		multipleItemAdapter = new MultipleItemQuickAdapter(mData) {
			@Override
			protected void convert(BaseViewHolder helper, MultipleItem item) {
				switch (helper.getItemViewType()) {
					// date section header
					case MultipleItem.SECTION:
						String str = item.section;
            // Turns a "yyyy/MM/dd" string into a localized date: the first slash becomes the year
            // string, the second the month string, and the day string is appended.
            String newStr = str.replaceFirst("/", mContext.getResources().getString(R.string.year))
                .replaceFirst("/", mContext.getResources().getString(R.string.month)) + mContext.getResources().getString(R.string.day);
						helper.setText(R.id.textView, newStr);
						break;
					// image cell
					case MultipleItem.IMG:

						ImageView iv = helper.getView(R.id.imageViewImage);
						JMAttachment file = item.jmAttachment;
						JWDataHelper dataHelper = JWDataHelper.shareDataHelper();

						// A file type value of 42 shows the missing-file drawable in place of any
						// preview.
						if (file.getFile_type_enum() == 42) {
							iv.setImageResource(R.drawable.sns_missing_file);
						} else {
							if (file.preview == null) {
								dataHelper.setImageToView(2, file.icon, iv, 0);
							} else {
								String path = file.preview.url;
								if (path.indexOf("file://") == 0) {
									path = path.substring(7);
									Bitmap bitmap = BitmapFactory.decodeFile(path);
									iv.setImageBitmap(bitmap);
								} else {
									ImageManager.setImageToView(dataHelper.getFullUrl(file.preview.url), iv,R.drawable.default_img);
								}
							}
						}
						break;
				}
			}

			@Override
			public void init() {
		    addItemType(MultipleItem.SECTION, R.layout.item_time_photo_browser);
				addItemType(MultipleItem.IMG, R.layout.photo_browser_item);

		  }
	    };

        // Three columns per row. The span lookup lets a header take all three and an image one.
        mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));

        multipleItemAdapter.setSpanSizeLookup(new BaseQuickAdapter.SpanSizeLookup() {
		    @Override
		    public int getSpanSize(GridLayoutManager gridLayoutManager, int position) {
		    	return mData.get(position).getSpanSize();
		    }
		});

        mRecyclerView.setAdapter(multipleItemAdapter);

		mRecyclerView.addOnItemTouchListener(new OnItemClickListener() {
			@Override
			public void onSimpleItemClick(BaseQuickAdapter adapter, View view, int position) {

				//item点击事件
				MultipleItem item = mData.get(position);
				PhotoBrowserActivity activity = (PhotoBrowserActivity) getActivity();
				activity.switchFragment(item.jmAttachment);
		
			}
			
          	@Override
          	public void onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
          		super.onItemLongClick(adapter, view, position);
          		
          	}
		});

		refreshData();

	}
	
	/**
	 * Must run after setData has created the adapter. Each section gets a header of span 3
	 * followed by its images of span 1; the size check skips images when there are fewer groups
	 * than sections.
	 */
	public void refreshData() {
		int index = 0;
		mData.clear();
		
		for (String date : mImageSections) {
			MultipleItem item = new MultipleItem();
			item.itemType = MultipleItem.SECTION;
			item.spanSize = 3;
			item.section = date;
			mData.add(item);
			
			if (mImageDatas.size() > index) {
				for (JMAttachment jmAttachment : mImageDatas.get(index)) {
					MultipleItem item1 = new MultipleItem();
					item1.itemType = MultipleItem.IMG;
					item1.spanSize = 1;
					item1.jmAttachment = jmAttachment;
					mData.add(item1);
				}
			}
			
			index++;
		}
		multipleItemAdapter.notifyDataSetChanged();
	}

	@Override
	public void onResume() {
		super.onResume();
		// When the share flag is set, coming back to this screen returns to the slider. mBackAgain
		// is restored because switchFragment clears it, and the flag is cleared so this runs only
		// once per share.
		if (activity.isShareWeiChat) {
			activity.switchFragment(activity.oldAtt);
			activity.mBackAgain = true;
			activity.isShareWeiChat = false;
		}
	}

	private void setOnClickListener(){
		mImgBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.back();
			}
		});
	}
}

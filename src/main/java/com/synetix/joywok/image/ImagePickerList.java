/*
 * Shows the device's images in a three-column grid grouped into day sections, lets the user filter
 * by folder through a drop-down popup, and tracks which images are picked. All picture data lives
 * in lists this class never creates (mAllImages, mBucketList, mSelectedImages and the grouping
 * lists), so they must be assigned before onCreateView runs. setImageSection regroups mAllImages
 * into parallel day lists, refreshData flattens them into mData for the adapter, and tap handlers
 * edit mSelectedImages and update the footer. Preview, finishing and clipping are handed back to
 * the hosting ImagePickerActivity.
 */
package com.synetix.joywok.image;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.adapter.MultipleItemQuickAdapter;
import com.synetix.joywok.entity.view.MultipleItem;
import com.synetix.joywok.helper.NetHelper;
import com.synetix.joywok.sns.SnsPostActivity;
import com.synetix.joywok.support.ImageManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 图片选择器
 */
public class ImagePickerList extends Fragment {
    private View layout, rootView;
    private ListView lv_list;
    private TextView mTextSpinner;// 显示当前目录名

    private MultipleItemQuickAdapter multipleItemAdapter;

    private RecyclerView mRecyclerView;

    /**
     * Day labels in display order; entry i is the header for the image list at index i of
     * mImageDatas.
     */
    ArrayList<String> mImageSections;
    /**
     * Parallel to mImageSections: one list of images per day section, rebuilt on each
     * setImageSection call.
     */
    ArrayList<ArrayList<ImagePickerActivity.ImageMeta>> mImageDatas;
    /**
     * mSelectedImages is shared with the activity, which reads it for preview and finish;
     * mAllImages is the unfiltered source; mImageTable receives every image that passed the
     * current folder filter, in display order.
     */
    ArrayList<ImagePickerActivity.ImageMeta> mSelectedImages, mAllImages, mImageTable;
    ArrayList<ImagePickerActivity.BucketMeta> mBucketList; // 所有目录
    private TextView mImageBlue; // 选中数量
    public TextView mImageFinish; // 完成
    private TextView mImagePreview; // 预览
    public ArrayList<MultipleItem> mData = new ArrayList<>(); // 这个必须不能是空，否则空指针
    /**
     * Starts at 0, the same value setImageSection treats as all images, so a bucket entry with id
     * 0 is checked until another folder is picked.
     */
    private long selectedBucket; // 选中的目录
    private PopupWindow popupWindow;
    private ImagePickerActivity activity;
    /**
     * When true, the finish button is relabelled and finishing also requires a network connection.
     */
    public boolean isSend = false; //发送位置

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Views are looked up first because setOnClickListener, initStyle and setData all attach
        // handlers to them or read them.
        rootView = inflater.inflate(R.layout.image_picker_list, container, false);

        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar_actionbar);
        ((ImagePickerActivity) getActivity()).setSupportActionBar(toolbar);
        ((ImagePickerActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mTextSpinner = (TextView) rootView.findViewById(R.id.tv_spinner);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        mImageBlue = (TextView) rootView.findViewById(R.id.textViewBlue);
        mImageFinish = (TextView) rootView.findViewById(R.id.textViewFinish);
        mImagePreview = (TextView) rootView.findViewById(R.id.textViewPreview);
        if (isSend) {
            mImageFinish.setText(R.string.map_send_location);
        }

        // Order matters: initStyle fills the day lists and sets the activity field, which the
        // adapter's convert callback and setData's closing refreshData both depend on.
        setOnClickListener();
        initStyle();
        setData();

        return rootView;
    }

    /**
     * 设置图片列表数据
     */
    private void setData() {
        // Builds the grid adapter over mData, which refreshData fills with section headers and
        // image cells in one flat list.
        multipleItemAdapter = new MultipleItemQuickAdapter(mData) {
            @Override
            protected void convert(final BaseViewHolder helper, final MultipleItem item) {
                switch (helper.getItemViewType()) {
                    case MultipleItem.SECTION:
                        // The section key has the form yyyy/MM/dd; the first slash becomes the
                        // localized year word, the second the month word, and the day word is
                        // appended.
                        String str = item.section;
                        String newStr = str.replaceFirst("/", mContext.getResources().getString(R.string.year)).
                                replaceFirst("/", mContext.getResources().getString(R.string.month)) +
                                mContext.getResources().getString(R.string.day);
                        helper.setText(R.id.textView, newStr);
                        break;
                    case MultipleItem.IMG:
                        // Cells are recycled, so the thumbnail and the check-mark visibility are
                        // both reset on every bind rather than only when a cell is created.
                        ImageManager.setThumbnailToImageView(item.imageMeta.id, (ImageView) helper.getView(R.id.imageViewImage), R.drawable.default_img);
                        if (mSelectedImages.contains(item.imageMeta)) {
                            // 如果是选中的图片列表
                            helper.getView(R.id.imageViewCheck).setVisibility(View.VISIBLE);
                        } else {
                            helper.getView(R.id.imageViewCheck).setVisibility(View.GONE);
                        }

                        // 查看大图
                        helper.getView(R.id.imageViewPreview).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ImagePickerActivity activity = ((ImagePickerActivity) getActivity());
                                activity.showSliderView(false, item.imageMeta, helper.getView(R.id.imageViewImage));// 调用的是activity的方法
                            }
                        });
                        // In head-sculpture mode the enlarge button is hidden because a tap goes
                        // straight to cropping.
                        if (activity.type == ImagePickerActivity.IMAGE_TYPE_HEAD_SCULPTURE) {
                            helper.getView(R.id.imageViewPreview).setVisibility(View.GONE);
                        }
                        // 选中小图片
                        helper.getView(R.id.imageViewImage).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // A tap updates this cell's check mark and the footer. Only a
                                // single-pick replacement notifies the adapter, to redraw the old mark.
                                if (activity.type == ImagePickerActivity.IMAGE_TYPE_HEAD_SCULPTURE) {// 如果是单选，并剪切
                                    clipImage(item.imageMeta);
                                } else {
                                    if (mSelectedImages.contains(item.imageMeta)) {
                                        mSelectedImages.remove(item.imageMeta);
                                        helper.getView(R.id.imageViewCheck).setVisibility(View.GONE);
                                    } else {
                                        // Background mode skips the limit since it keeps at most
                                        // one image; for other modes adding is refused once the
                                        // count reaches MAX_SELECTED_IMAGE, and the toast shows
                                        // that maximum.
                                        if (activity.type != ImagePickerActivity.IMAGE_TYPE_BACKGROUND &&
                                                mSelectedImages.size() >= activity.MAX_SELECTED_IMAGE) {
                                            String pickerError = getString(R.string.max_image, Integer.valueOf(activity.MAX_SELECTED_IMAGE));
                                            Toast.makeText(getActivity(), pickerError, Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                        // 如果已有选中，则清空重新选择
                                        if (activity.type == ImagePickerActivity.IMAGE_TYPE_BACKGROUND && mSelectedImages != null && mSelectedImages.size() >= 1) {
                                            mSelectedImages.clear();
                                            multipleItemAdapter.notifyDataSetChanged();
                                        }
                                        helper.getView(R.id.imageViewCheck).setVisibility(View.VISIBLE);
                                        mSelectedImages.add(item.imageMeta);
                                    }
                                    // With nothing picked the counter is hidden and the preview
                                    // and finish labels turn grey; otherwise they turn white and
                                    // show the count.
                                    if (mSelectedImages.size() == 0) {
                                        mImageBlue.setVisibility(View.INVISIBLE);
                                        mImagePreview.setText(R.string.preview);
                                        mImagePreview.setTextColor(0xffb0b0b0);
                                        mImageFinish.setTextColor(0xffb0b0b0);
                                    } else {
                                        mImageBlue.setVisibility(View.VISIBLE);
                                        // A maximum above 100000 is treated as no limit and only
                                        // the count is shown; with 3 picked and a maximum of 9 the
                                        // badge reads 3/9 and preview reads its label followed by
                                        // (3).
                                        if (activity.MAX_SELECTED_IMAGE > 100000) {
                                            mImageBlue.setText(" " + mSelectedImages.size() + " ");
                                        } else {
                                            mImageBlue.setText(mSelectedImages.size() + "/" + activity.MAX_SELECTED_IMAGE);
                                        }
                                        mImagePreview.setText(getResources().getString(R.string.preview) + "(" + mSelectedImages.size() + ")");
                                        mImagePreview.setTextColor(0xffffffff);
                                        mImageFinish.setTextColor(0xffffffff);
                                    }
                                }
                            }
                        });
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void init() {
                addItemType(MultipleItem.SECTION, R.layout.item_time);
                addItemType(MultipleItem.IMG, R.layout.image_picker_item);
            }
        };

        // Headers ask for all three columns and images for one, so each day starts on a new row.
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
            public void onSimpleItemClick(BaseQuickAdapter adapter, final View view, int position) {
                MultipleItem item = mData.get(position);
            }

            @Override
            public void onItemLongClick(BaseQuickAdapter adapter, View view, final int position) {
                super.onItemLongClick(adapter, view, position);
            }
        });
        // Fills mData from the day lists that initStyle prepared, then notifies the adapter.
        refreshData();
    }

    /**
     * 根据分组重新生成列表数据。
     */
    public void refreshData() {
        // Rebuilds the flat list; for two sections holding two and one images the result is
        // header, image, image, header, image, five items in all.
        mData.clear(); // 清空原列表，重新设置
        int index = 0;
        for (String date : mImageSections) {
            MultipleItem sectionItem = new MultipleItem();
            sectionItem.itemType = MultipleItem.SECTION;
            sectionItem.spanSize = 3;
            sectionItem.section = date;
            mData.add(sectionItem);

            // Guards against mImageDatas being shorter than mImageSections; a section without a
            // list still gets its header.
            if (mImageDatas.size() > index) {
                for (ImagePickerActivity.ImageMeta meta : mImageDatas.get(index)) {
                    MultipleItem imgItem = new MultipleItem();
                    imgItem.itemType = MultipleItem.IMG;
                    imgItem.spanSize = 1;
                    imgItem.imageMeta = meta;
                    mData.add(imgItem);
                }
            }
            index++;
        }
        // The adapter holds mData itself, so clearing and refilling it in place followed by this
        // notify is enough to redraw.
        multipleItemAdapter.notifyDataSetChanged();
    }

    private void setOnClickListener() {
        // The folder popup spans the screen width and sizes its height to the bucket list inside
        // it.
        layout = View.inflate(getActivity(), R.layout.pop, null);
        popupWindow = new PopupWindow(layout,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Returning false lets every touch pass on to the popup's normal handling.
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_launcher));
        mTextSpinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The folder label toggles the popup, opening it just below the toolbar.
                if (!popupWindow.isShowing()) {
                    popupWindow.setFocusable(true);
                    popupWindow.showAsDropDown(rootView.findViewById(R.id.toolbar_actionbar));

                } else {
                    popupWindow.dismiss();
                }
            }
        });

        lv_list = (ListView) layout.findViewById(R.id.lv_list);
        // 显示文件夹
        lv_list.setAdapter(new MyBucketAdapter());
        // Picking a folder regroups the images for that bucket, rebuilds the grid and records the
        // bucket so the list marks it on its next draw; the selection itself is kept.
        lv_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                popupWindow.dismiss();
                MyBucketAdapter adapter = (MyBucketAdapter) parent.getAdapter();
                ImagePickerActivity.BucketMeta bucket = adapter.getItem(position);
                setImageSection(bucket.id);
                refreshData();
                // 显示当前图片的文件夹
                selectedBucket = bucket.id;
                mTextSpinner.setText(bucket.name);
            }
        });

        mImagePreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Preview does nothing until at least one image is picked; the activity then shows
                // a slider of the picked images.
                if (mSelectedImages != null && mSelectedImages.size() > 0) {
                    // 在activity中预览已选图片
                    ImagePickerActivity activity = ((ImagePickerActivity) getActivity());
                    activity.showSliderView(true, null, null);
                }
            }
        });

        mImageFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finish is ignored with an empty selection, and in send mode it is blocked with a
                // toast when there is no network.
                if (mSelectedImages.size() > 0) {
                    if (isSend && !NetHelper.hasNetwork(getActivity())) {
                        Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_SHORT).show();
                    } else {
                        ImagePickerActivity activity = ((ImagePickerActivity) getActivity());
                        activity.imageFinish(); // 调用ImagePickerActivity的方法
                    }
                }
            }
        });
    }

    /**
     * 设置样式。
     */
    private void initStyle() {
        // Bucket id 0 shows every image, matching the initial All label set just below.
        setImageSection(0); // 设置全部图片
        // Cached here because the adapter callbacks and clipImage read the activity's type and
        // limit through this field.
        activity = (ImagePickerActivity) getActivity();
        String str = getResources().getString(R.string.all_image);
        mTextSpinner.setText(str);

        // Head-sculpture mode hides the preview button and the translucent footer area.
        if (activity.type == ImagePickerActivity.IMAGE_TYPE_HEAD_SCULPTURE) {
            mImagePreview.setVisibility(View.GONE);
            rootView.findViewById(R.id.rl_translucent).setVisibility(View.GONE);
        }

    }

    /**
     * 设置图片数据
     */
    private void setImageSection(long bucketID) {
        // The three lists are cleared in place, so any other holder of the same list objects sees
        // the new grouping.
        mImageSections.clear();
        mImageDatas.clear();
        mImageTable.clear();
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy/MM/dd");
        String currentDate = "";
        ArrayList<ImagePickerActivity.ImageMeta> images = new ArrayList<ImagePickerActivity.ImageMeta>();
        for (ImagePickerActivity.ImageMeta image : mAllImages) {
            // Zero means no folder filter; any other value keeps only images from that bucket.
            if (bucketID != 0 && image.bucketID != bucketID) {
                continue;
            }
            String theday = dateFormatter.format(new Date(image.takenDate));

            // A new section opens only when the day differs from the previous image's day, so
            // grouping relies on mAllImages keeping same-day images adjacent; a day that reappears
            // later gets a second header.
            if (!theday.equalsIgnoreCase(currentDate)) {
                images = new ArrayList<ImagePickerActivity.ImageMeta>();
                mImageSections.add(theday);
                mImageDatas.add(images);
            }
            images.add(image);
            mImageTable.add(image);
            currentDate = theday;
        }

    }

    /**
     * Rebuilds the grid and brings the footer back in line with mSelectedImages using the same
     * rules as the tap handler; useful after the selection is changed outside this fragment.
     */
    public void refurbish() {
        refreshData();
        if (mSelectedImages.size() == 0) {
            mImageBlue.setVisibility(View.INVISIBLE);
            mImagePreview.setText(R.string.preview);
            mImagePreview.setTextColor(0xffb0b0b0);
            mImageFinish.setTextColor(0xffb0b0b0);
        } else {
            mImageBlue.setVisibility(View.VISIBLE);
            if (activity.MAX_SELECTED_IMAGE > 100000) {
                mImageBlue.setText(" " + mSelectedImages.size() + " ");
            } else {
                mImageBlue.setText(mSelectedImages.size() + "/" + activity.MAX_SELECTED_IMAGE);
            }
            mImagePreview.setText(getResources().getString(R.string.preview) + "(" + mSelectedImages.size() + ")");
            mImagePreview.setTextColor(0xffffffff);
            mImageFinish.setTextColor(0xffffffff);
        }
    }

    /**
     * Looks up the file path of the image in the media store, compresses it, decodes it into the
     * activity's shared static bitmap and asks the activity to show the cropping view.
     */
    public void clipImage(ImagePickerActivity.ImageMeta image) {
        Uri imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.toString(image.id));
        String[] projection = {MediaStore.Images.Media.DATA};
        ContentResolver cr = activity.getApplicationContext().getContentResolver();
        // If the query returns no cursor or no row, url stays null and no cropping view opens.
        Cursor metaCursor = cr.query(imageUri, projection, null, null, null);
        String url = null;
        if (metaCursor != null) {
            try {
                if (metaCursor.moveToFirst()) {
                    url = metaCursor.getString(0);
                    if (url != null) {
                        // The cropping view gets the compressed file's path, not the original
                        // path.
                        url = com.synetix.joywok.sns.SnsPostActivity.compressImage(activity, url);
                    }
                }
            } finally {
                metaCursor.close();
            }
        }
        if (url != null) {
            // The decoded bitmap is passed through a static field, so it must be set before
            // showClipView is called.
            ImagePickerActivity.bitmap = BitmapFactory.decodeFile(url); // 获取要剪切的图片
            activity.showClipView();
        }
    }

    /**
     * View holder kept in each bucket row's tag so recycled rows skip the findViewById lookups.
     */
    private class BucketHolder {
        ImageView firstImage; // 第一张图片
        ImageView checkImage; // 选择后的图片
        TextView nameText; // 文件夹名字
        TextView countText;
    }

    /**
     * Feeds the folder popup straight from mBucketList, so it reflects that list's contents each
     * time rows are drawn.
     */
    class MyBucketAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mBucketList.size();
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public ImagePickerActivity.BucketMeta getItem(int position) {
            return mBucketList.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A new row is inflated and its holder attached only when no recycled view is offered.
            if (convertView == null) {
                LayoutInflater infalter = (LayoutInflater) getActivity()
                        .getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
                convertView = infalter.inflate(R.layout.image_picker_bucket_item, null);
                BucketHolder holder = new BucketHolder();
                holder.firstImage = (ImageView) convertView.findViewById(R.id.imageViewImage);
                holder.checkImage = (ImageView) convertView.findViewById(R.id.imageViewCheck);
                holder.nameText = (TextView) convertView.findViewById(R.id.textViewName);
                holder.countText = (TextView) convertView.findViewById(R.id.textViewCount);
                convertView.setTag(holder);
            }
            BucketHolder holder = (BucketHolder) convertView.getTag();
            ImagePickerActivity.BucketMeta bucket = getItem(position);
            // Passes 0 as the placeholder resource, unlike the grid cells, which use default_img.
            ImageManager.setThumbnailToImageView(bucket.firstImage, holder.firstImage, 0);
            holder.nameText.setText(bucket.name);
            holder.countText.setText(String.format(getResources().getString(R.string.image_picker_image_count), bucket.imageCount));

            // Only the row whose id equals selectedBucket shows the check mark; all others hide it
            // because rows are reused.
            if (bucket.id == selectedBucket) {
                holder.checkImage.setVisibility(View.VISIBLE);
            } else {
                holder.checkImage.setVisibility(View.GONE);
            }

            return convertView;
        }

    }
}

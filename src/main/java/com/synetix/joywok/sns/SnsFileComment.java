/*
 * Shows a file attachment as a header of image, name, uploader and time above its comment list.
 * onCreate takes the attachment and an optional "app_id" from the intent; an app_id extra enables
 * opening the file from the header image. initData fetches the file details by id and restores the
 * intent's app_type onto the result. showFile then inflates the header and installs a
 * CommentFragment whose URL and type depend on that app_type.
 */
package com.synetix.joywok.sns;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.FileDetailWrap;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.image.PhotoBrowserActivity;
import com.synetix.joywok.net.FileReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.net.core.RequestCallback;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class SnsFileComment extends BaseActionBarActivity {
	private CommentFragment mCommentList;
	private String app_id;
	public static final String ATTACHMENT = "JMAttachment";
	private JMAttachment itemFile;
	private TextView fileName, userName;
	private ImageView image;
	private View headView;
	private JWDataHelper helper = JWDataHelper.shareDataHelper();
	private String app_type;
	/**
	 * Set only when the intent carries an "app_id" extra; it decides whether tapping the image
	 * opens the photo browser or closes the screen.
	 */
	private boolean isOpenFile = false;//是否打开文件

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sns_detail_activity);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		this.setTitle(getResources().getString(R.string.file_status));
		itemFile = ((JMAttachment) getIntent().getSerializableExtra(ATTACHMENT));
		app_id = getIntent().getStringExtra("app_id");

		if (app_id != null) {
			isOpenFile = true;//传入app_id时可以打开文件
		}


		if (itemFile != null) {
			// The attachment's id overrides the app_id extra, but isOpenFile was already decided
			// from the extra alone.
			app_id = itemFile.id;
			if (!StringUtils.isEmpty(itemFile.app_type))
				app_type = itemFile.app_type;
		}
		// With neither an attachment nor an app_id, nothing is requested and the layout stays
		// empty.
		if (app_id != null) {
			initData();
		}
	}

	private void initData() {
		// A null wrap keeps the intent's attachment; the result is shown only when it has an id.
		// There is no failure override, so a failed request leaves the screen blank.
		RequestCallback<FileDetailWrap> callbac = new BaseReqCallback<FileDetailWrap>() {
			@Override
			public void onSuccess(BaseWrap wrap) {
				super.onSuccess(wrap);
				if (wrap != null) {
					FileDetailWrap filewrap = (FileDetailWrap) wrap;
					itemFile = filewrap.jmAttachment;
				}
				if (itemFile != null && itemFile.id != null) {
					// A non-empty app_type from the intent replaces the fetched one, because the
					// comment URL and type below depend on it.
					if(app_type!=null){
						itemFile.app_type = app_type;
					}
					showFile();
				}
			}

			@Override
			public Class getWrapClass() {
				return FileDetailWrap.class;
			}
		};
		FileReq.fileDetail(this, null, app_id,callbac);
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(android.R.anim.fade_in, R.anim.fade_out);
	}


	/**
	 * Each call inflates a new header and replaces any fragment in the container, committing even
	 * if state is already saved.
	 */
	public void showFile() {
		headView = View.inflate(this, R.layout.sns_file_comment_head, null);
		image = (ImageView) headView.findViewById(R.id.image);
		fileName = (TextView) headView.findViewById(R.id.tv_file_name);
		userName = (TextView) headView.findViewById(R.id.tv_user_ago);
		mCommentList = new CommentFragment();
		mCommentList.isFocusable = false;
		mCommentList.setHeader(headView);
		FragmentTransaction t = SnsFileComment.this
				.getSupportFragmentManager().beginTransaction();
		t.replace(R.id.layoutFragment, mCommentList, "mCommentList");
		t.commitAllowingStateLoss();
		// Type 4 is used by default and 6 when app_type equals the literal compared below.
		int type = 4;
		if ("jw_app_joychat".equals(itemFile.app_type)) {
			type = 6;
		}

		mCommentList.setAppURL(
				"/api2/comments/filecomments?app_id=" + itemFile.id + "&app_type=" + itemFile.app_type,
				type,
				itemFile.id);

		// The preview image is preferred over the icon; with neither, the image view keeps its
		// layout default.
		if (itemFile.preview != null) {
			helper.setImageToView(2, itemFile.preview.url, image, R.drawable.default_img);
		} else if (itemFile.icon != null) {
			helper.setImageToView(2, itemFile.icon, image, R.drawable.default_img);
		}
		fileName.setText(itemFile.name);
		if (itemFile.user != null) {
			// Shown as the user's name, a space, then the relative creation time; a null user
			// leaves the line unset.
			String str = itemFile.user.name + " ";
			str += helper.toTimeAgo(itemFile.getCreated_at());
			userName.setText(str);
		}
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isOpenFile) {//是否打开文件正文，true打开，false等于关闭

					// The browser receives a single-item list and opens at position 0.
					ArrayList<JMAttachment> files = new ArrayList<JMAttachment>();
					files.add(itemFile);

					Intent intent = new Intent(getApplicationContext(), PhotoBrowserActivity.class);
					intent.putExtra("AttachmentList", files);
					intent.putExtra("ImagePosition", 0);
					startActivity(intent);
					overridePendingTransition(R.anim.fade_in,
							android.R.anim.fade_out);
				} else {
					// Without the app_id extra, a tap on the image closes the screen instead.
					finish();
				}
			}
		});
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			res = true;
			break;
		default:
			res = super.onOptionsItemSelected(item);
			break;
		}
		return res;
	}
}

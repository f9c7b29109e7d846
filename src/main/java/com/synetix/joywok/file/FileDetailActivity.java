/*
 * Shows the details of one file or folder passed in by intent, and lets its owner rename it, edit
 * its description and tags, toggle download permission or folder lock, change share scope, or
 * delete it. onCreate reads the extras and inflates exactly one of two view stubs based on the
 * attachment's type. It then binds the views both layouts share and requests fresh details; the
 * type-specific views are bound only when that request succeeds, in uploadViews. mCurrentFile is
 * the shared state: it is replaced by the server detail and by child-screen results, and patched
 * in place by edit callbacks. Text edits flow from showModifyTextDialog through requestModifyText
 * and reqModifyFileAttribute to modifyTextSuccess.
 */
package com.synetix.joywok.file;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Layout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.FileDetailWrap;
import com.synetix.joywok.helper.UIHelper;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.net.FileReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.net.core.RequestCallback;

import java.util.HashMap;
import java.util.Map;

public class FileDetailActivity extends BaseActionBarActivity {

	/**
	 * Intent keys; INTENT_EXTRA_CURR_ATTACH is also read back from the share-scope screen and
	 * written into the result when a folder is deleted.
	 */
	public static final String INTENT_EXTRA_CURR_ATTACH = "current_file";
	public static final String INTENT_EXTRA_CURR_ATTACH_LOCATION = "current_file_location";
	public static final String INTENT_EXTRA_ATTACH_DELETED = "attach_deleted";
	public static final String INTENT_EXTRA_FILE_ROOT = "file_root_type";

	/**
	 * Request codes let onActivityResult tell which child screen returned.
	 */
	private static final int REQ_CODE_MODIFY_SHARE_SCOPE = 11;
	private static final int REQ_CODE_FILE_VERSIONS = 12;
	private Toolbar mToolbar = null;
	private View mFileVersionsView = null;

	private ImageView photo;
	private TextView name;
	private TextView userName;
	private TextView description;
	private Button fileDelete;
	private TextView tag;
	private TextView location;
	private TextView fileName;
	private TextView fileSize;
	private TextView shareScope;
	private SwitchCompat lockFolder;
	private TextView shareUsers;
	private TextView lockFolderMsg;
	private TextView allowDownloadMsg;
	private SwitchCompat allowDownload;

	private TextView mDownloadNum;
	private TextView mShareNum;
	private TextView mBrowseNum;

	/**
	 * The attachment on screen; it is replaced wholesale by detail and child results, while edit
	 * callbacks overwrite single fields.
	 */
	private JMAttachment mCurrentFile = null;
	private boolean isFolder = false;

	private JWDataHelper mDataHelper = null;

	/**
	 * True only when the attachment's user id equals the logged-in user's id; it gates the delete
	 * button, the edit listeners and whether the switches or plain messages are shown.
	 */
	private boolean isMyFile = false;

	private String mFileLocation = null;

	/**
	 * 文件所属的分类
	 */
	private int mFileRootType = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_detail);
		// The attachment extra is required, since its type is read on the next statement before
		// any null check.
		mCurrentFile = (JMAttachment) getIntent().getSerializableExtra(INTENT_EXTRA_CURR_ATTACH);
		mFileLocation = getIntent().getStringExtra(INTENT_EXTRA_CURR_ATTACH_LOCATION);
		mFileRootType = getIntent().getIntExtra(INTENT_EXTRA_FILE_ROOT, mFileRootType);

		// Type enum 4 marks a folder, and only the matching stub is inflated, so later lookups
		// must use the ids of that layout only; isFolder records which one it was.
		if (mCurrentFile.getFile_type_enum() == 4) {
			isFolder = true;
			ViewStub viewStub = (ViewStub) findViewById(R.id.view_stub_folder);
			viewStub.inflate();
		} else {
			isFolder = false;
			ViewStub viewStub = (ViewStub) findViewById(R.id.view_stub_file);
			viewStub.inflate();
		}

		mDataHelper = JWDataHelper.shareDataHelper();
		// The user id is compared with equals, so a null id on the attachment's user would throw
		// here.
		if (mCurrentFile != null && mCurrentFile.user != null && mCurrentFile.user.id.equals(mDataHelper.getUser().id)) {
			isMyFile = true;
		} else {
			isMyFile = false;
		}

		// Binds only the views both stubs' layouts share; the stub-specific ones are looked up
		// later in uploadViews.
		initViews();

		// The request is asynchronous; the screen is filled only from its success callback.
		getFileDetail();
	}

	/**
	 * 获取文件或文件夹的详细信息
	 */
	private void getFileDetail() {
		FileReq.fileDetail(this, mCurrentFile.file_type, mCurrentFile.id,
				new BaseReqCallback<FileDetailWrap>() {
					@Override
					public void onSuccess(BaseWrap wrap) {
						super.onSuccess(wrap);
						FileDetailWrap fileDetailWrap = (FileDetailWrap) wrap;
						// When the response carries no attachment, the copy from the intent is
						// still rendered.
						if (fileDetailWrap != null && fileDetailWrap.jmAttachment != null) {
							mCurrentFile = fileDetailWrap.jmAttachment;
						}
						uploadViews();
					}

					@Override
					public Class getWrapClass() {
						return FileDetailWrap.class;
					}
				});
	}

	private void initViews() {

		// 初始化>目录/文件 都要共用的view
		mToolbar = (Toolbar) findViewById(R.id.toolbar_mucconfig);
		photo = (ImageView) findViewById(R.id.iv_photo);
		name = (TextView) findViewById(R.id.tv_name);
		userName = (TextView) findViewById(R.id.tv_user);
		fileDelete = (Button) findViewById(R.id.bt_delete);
	}

	/**
	 * 更新界面views
	 */
	private void uploadViews() {
		// Re-looks up the stub's views and re-attaches listeners on every call, so it can run
		// again after a version change.
		if (isFolder) {
			// 初始化 文件夹相关的view
			initFolderViews();
		} else {
			// 初始化 文件相关的view
			initFileViews();
		}
		// 设置标题栏
		mToolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		if (mCurrentFile.user != null) {
			userName.setText(mCurrentFile.user.name + "   " + mDataHelper.toTimeAgo(mCurrentFile.getCreated_at()));
		}

		if (mCurrentFile.name != null) {
			fileName.setText(mCurrentFile.name);
		}
		// Posted so it runs after layout, when getLayout reflects the new text: a wrapped name
		// becomes left-aligned and a one-line name right-aligned. If no layout exists yet, gravity
		// is left as it is.
		fileName.post(new Runnable() {
			@Override
			public void run() {
				Layout layout = fileName.getLayout();
				if (layout != null) {
					if (layout.getLineCount() > 1) {
						fileName.setGravity(Gravity.LEFT);
					} else {
						fileName.setGravity(Gravity.RIGHT);
					}
				}
			}
		});
		// Only the owner sees delete; a folder goes through removeFolder, which also returns a
		// result to the caller.
		if (isMyFile) {
			fileDelete.setVisibility(View.VISIBLE);
			fileDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isFolder) {
						removeFolder(mCurrentFile);
					} else {
						removeFile(mCurrentFile);
					}
				}
			});
		} else {
			fileDelete.setVisibility(View.GONE);
		}
	}

	private void initFileViews() {
		// Binds file-only views from the file stub; fileName here is tv_filename, which edit code
		// treats differently from the folder's tv_filename2.
		mToolbar.setTitle(getResources().getString(R.string.file_detail));// 设置标题
		description = (TextView) findViewById(R.id.tv_description);
		mFileVersionsView = findViewById(R.id.ll_file_versions);
		fileName = (TextView) findViewById(R.id.tv_filename);
		tag = (TextView) findViewById(R.id.tv_tag);
		fileSize = (TextView) findViewById(R.id.tv_size);
		location = (TextView) findViewById(R.id.tv_location);
		allowDownloadMsg = (TextView) findViewById(R.id.tv_allow_download);
		allowDownload = (SwitchCompat) findViewById(R.id.allow_download);

		mDownloadNum = (TextView) findViewById(R.id.text_download_num);
		mShareNum = (TextView) findViewById(R.id.text_share_num);
		mBrowseNum = (TextView) findViewById(R.id.text_browse_num);
		// 添加点击事件
		mDownloadNum.setOnClickListener(fileLogsClick);
		mShareNum.setOnClickListener(fileLogsClick);
		mBrowseNum.setOnClickListener(fileLogsClick);
		if (mCurrentFile != null) {
			//下载次数
			String down = getResources().getString(R.string.file_download_num_msg);
			down = String.format(down, mCurrentFile.download_num);
			mDownloadNum.setText(down);
			//分享次数
			String share = getResources().getString(R.string.file_share_num_msg);
			share = String.format(share, mCurrentFile.share_num);
			mShareNum.setText(share);
			//浏览次数
			String browse = getResources().getString(R.string.file_browse_num_msg);
			browse = String.format(browse, mCurrentFile.viewed_num);
			mBrowseNum.setText(browse);
		}

		// For non-owners the trailing drawables are cleared and the download switch is swapped for
		// a plain message.
		if (!isMyFile) {
			description.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			fileName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			tag.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

			allowDownloadMsg.setVisibility(View.VISIBLE);
			allowDownload.setVisibility(View.GONE);
		}
		// A preview URL is preferred; otherwise the icon URL is loaded, and for type enum 2 a
		// fixed drawable is set right after that load is issued.
		if (mCurrentFile.preview != null) {
			mDataHelper.setImageToView(2, mCurrentFile.preview.url, photo,
					R.drawable.logo, mDataHelper.getLayoutSize(photo));
		} else {
			mDataHelper.setImageToView(2, mCurrentFile.icon, photo, R.drawable.logo,
					mDataHelper.getLayoutSize(photo));
			if (mCurrentFile.getFile_type_enum() == 2) {
				photo.setImageResource(R.drawable.mp3_bg_3);
			}
		}
		// Header shows name plus extension, e.g. "report" and "pdf" give "report.pdf".
		name.setText(mCurrentFile.name + "." + mCurrentFile.ext_name);
		if (mCurrentFile.description != null && !"".equals(mCurrentFile.description.trim())) {
			description.setText(mCurrentFile.description);
		}
		// Tags are joined as "#" plus the tag and two spaces, e.g. {"a","b"} gives "#a  #b  ";
		// showModifyTextDialog parses this form back.
		if (mCurrentFile.tag != null && mCurrentFile.tag.length > 0) {
			String str = "";
			for (String s : mCurrentFile.tag) {
				str = str + "#" + s + "  ";
			}
			tag.setText(str);
		}
		fileSize.setText(mCurrentFile.file_size / 1024 + "KB");
		location.setText(mFileLocation);

		// 设置"允许下载"开关
		allowDownload.setChecked(mCurrentFile.allow_download_flag == 1);
		allowDownload.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				modifyFileIfAllowDownload(isChecked);
			}
		});

		// Only owners get the edit dialog on these three fields.
		if (isMyFile) {
			description.setOnClickListener(modifyTextClickListener);
			fileName.setOnClickListener(modifyTextClickListener);
			tag.setOnClickListener(modifyTextClickListener);
		}

		mFileVersionsView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoFileVersions();
			}
		});
	}

     /** 点击下载、分享、浏览数时跳转
	 *   intent 1.被操作的file  2.被操作的事件类型 分享、下载、浏览
	 * **/
	View.OnClickListener fileLogsClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Opens the statistics screen with the attachment and a "LogsType" chosen by the
			// tapped counter; an unmatched id sends no type.
			Intent intent = new Intent(getApplicationContext(), FilesStatisticsActivity.class);
			intent.putExtra("FileObject", mCurrentFile);

			switch (v.getId()) {
				case R.id.text_download_num:
					intent.putExtra("LogsType", "download");
					break;
				case R.id.text_share_num:
					intent.putExtra("LogsType", "share");
					break;
				case R.id.text_browse_num:
					intent.putExtra("LogsType", "view");
					break;
				default:
			}
			startActivity(intent);
		}
	};

	/**
	 * 修改"文件是否允许下载"属性
	 */
	private void modifyFileIfAllowDownload(boolean allow_download) {
		// Only the two download fields are copied on success; a failure only shows a toast.
		RequestCallback<FileDetailWrap> callback = new BaseReqCallback<FileDetailWrap>() {
			@Override
			public void onFailed(String msg) {
				super.onFailed(msg);
				Toast.makeText(getApplicationContext(), R.string.change_error, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(BaseWrap wrap) {
				super.onSuccess(wrap);
				if (wrap != null && ((FileDetailWrap) wrap).jmAttachment != null) {
					Toast.makeText(getApplicationContext(), R.string.change_success_data, Toast.LENGTH_SHORT).show();
					// Only the download flags are copied from the response (the switch shows
					// allow_download_flag); the rest of the local attachment is kept.
					mCurrentFile.allow_download = ((FileDetailWrap) wrap).jmAttachment.allow_download;
					mCurrentFile.allow_download_flag = ((FileDetailWrap) wrap).jmAttachment.allow_download_flag;
				}
			}

			@Override
			public Class getWrapClass() {
				return FileDetailWrap.class;
			}
		};
		// The switch's new checked state is what gets sent to the server.
		FileReq.fileDownloadAllowModify(this, mCurrentFile.id, allow_download, callback);
	}

	private void initFolderViews() {
		// Binds folder-only views; called from uploadViews and again after the share-scope screen
		// returns an updated folder.
		mToolbar.setTitle(getResources().getString(R.string.file_folder_detail));// 设置标题
		fileName = (TextView) findViewById(R.id.tv_filename2);
		shareScope = (TextView) findViewById(R.id.tv_shared_scope);
		lockFolderMsg = (TextView) findViewById(R.id.lock_folder_msg);
		shareUsers = (TextView) findViewById(R.id.tv_share_users);
		lockFolder = (SwitchCompat) findViewById(R.id.lock_folder);
		// A lock_flag of 1 means locked; the switch and the text shown to non-owners are both
		// derived from it.
		lockFolder.setChecked(mCurrentFile.lock_flag == 1);
		if (mCurrentFile.lock_flag == 1) {
			lockFolderMsg.setText(R.string.folder_lock);
		} else {
			lockFolderMsg.setText(R.string.folder_unlock);
		}
		// The share-user list is hidden unless the scope is "custom"; an unrecognised scope string
		// leaves the scope text unchanged.
		shareUsers.setVisibility(View.GONE);

		if ("public".equals(mCurrentFile.share_scope)) {
			shareScope.setText(R.string.folder_public);
		} else if ("private".equals(mCurrentFile.share_scope)) {
			shareScope.setText(R.string.folder_private);
		} else if ("custom".equals(mCurrentFile.share_scope)) {
			shareUsers.setVisibility(View.VISIBLE);
			shareScope.setText(R.string.folder_custom);

			// Names are joined with a full-width comma and the last one dropped, e.g. A and B give
			// "A，B"; an empty list leaves the text untouched.
			StringBuilder sb = new StringBuilder();
			for (JMUser u : mCurrentFile.share_uids) {
				sb.append(u.name + "，");
			}
			if (sb.length() != 0) {
				sb.deleteCharAt(sb.length() - 1);
				shareUsers.setText(sb.toString());
			}
		}
		findViewById(R.id.ll_shared_scope).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// show_type 2 with the current folder and root type opens CreateFolderActivity for
				// editing; its result arrives under REQ_CODE_MODIFY_SHARE_SCOPE.
				Intent intent = new Intent(FileDetailActivity.this, CreateFolderActivity.class);
				intent.putExtra("show_type", 2);
				intent.putExtra("current_folder_attachment", mCurrentFile);
				intent.putExtra("create_folder_root", mFileRootType);
				startActivityForResult(intent, REQ_CODE_MODIFY_SHARE_SCOPE);
				overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
			}
		});

		lockFolder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
				FileReq.modifyFolderLock(FileDetailActivity.this, mCurrentFile.id, isChecked,
						new BaseReqCallback<BaseWrap>() {
							@Override
							public void onSuccess(BaseWrap wrap) {
								super.onSuccess(wrap);
								Toast.makeText(getApplicationContext(), R.string.change_success_data, Toast.LENGTH_SHORT).show();
								// lock_flag is changed locally only after the server accepts the
								// change.
								mCurrentFile.lock_flag = isChecked ? 1 : 0;
							}

							@Override
							public void onFailed(String msg) {
								super.onFailed(msg);
								Toast.makeText(getApplicationContext(), R.string.change_error, Toast.LENGTH_SHORT).show();
							}

							@Override
							public Class getWrapClass() {
								return BaseWrap.class;
							}
						});
			}
		});
		if (isMyFile) {
			fileName.setOnClickListener(modifyTextClickListener);
		}

		if (!isMyFile) {
			fileName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			shareScope.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

			lockFolderMsg.setVisibility(View.VISIBLE);
			lockFolder.setVisibility(View.GONE);
		} else {
			lockFolderMsg.setVisibility(View.GONE);
			lockFolder.setVisibility(View.VISIBLE);
		}

		// Folders show a fixed icon and the bare name with no extension.
		photo.setImageResource(R.drawable.yuan_folder);
		name.setText(mCurrentFile.name);
	}

	/**
	 * 进入文件版本库
	 */
	private void gotoFileVersions() {
		// The result comes back under REQ_CODE_FILE_VERSIONS and is handled in doFileVersionsBack.
		Intent intent = new Intent(this, FileVersionsActivity.class);
		intent.putExtra("the_file", mCurrentFile);
		startActivityForResult(intent, REQ_CODE_FILE_VERSIONS);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	private View.OnClickListener modifyTextClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// The cast holds because this listener is attached only to TextViews.
			showModifyTextDialog((TextView) view);
		}
	};

	/**
	 * 显示修改名称/描述/标签的Dialog
	 */
	private void showModifyTextDialog(TextView textView) {
		String title = null;
		// The field's current text pre-fills the dialog.
		String old = textView.getText().toString();

		switch (textView.getId()) {
			case R.id.tv_description:
				title = getResources().getString(R.string.file_description);
				break;
			case R.id.tv_filename:
			case R.id.tv_filename2:
				title = getResources().getString(R.string.file_name);
				break;
			case R.id.tv_tag:
				title = getResources().getString(R.string.file_tag);
				// Turns the displayed tag text back into a comma list: "#a  #b  " trims to "#a
				// #b", loses its first "#" to give "a  #b", then each run of spaces before "#"
				// becomes a comma, giving "a,b".
				old = old.trim().replaceFirst("^#", "").replaceAll("\\s*#", ",");
				break;
			default:

		}

		UIHelper.OnEditTextDialogClickListener modifyListener = new UIHelper.OnEditTextDialogClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, String value) {
				// The entered text is handed on unchanged; per-field formatting happens in
				// requestModifyText.
				requestModifyText(textView, value);
			}
		};

		UIHelper.showEditTextDialog(this, title, old,
				R.string.menu_change, modifyListener);
	}

	private void requestModifyText(final TextView textView, final String newValue) {
		// Maps the edited view to a server field: description to "memo", either name view to
		// "name", tags to "tag".
		String key = null;
		String value = newValue;
		switch (textView.getId()) {
			case R.id.tv_description:
				key = "memo";
				break;
			case R.id.tv_filename:
			case R.id.tv_filename2:
				key = "name";
				break;
			case R.id.tv_tag:
				key = "tag";
				// 需要将标签转成json数组格式
				String[] ss = newValue.split(",");
				StringBuilder sb = new StringBuilder();
				sb.append("[");
				for (String s : ss) {
					// 转义标签中的反斜杠和引号
					String escaped = s.replace("\\", "\\\\").replace("\"", "\\\"");
					sb.append("{\"name\": \""+escaped+"\"},");
				}
				// An empty split leaves no trailing comma, so one is removed only when present.
				int lastComma = sb.lastIndexOf(",");
				if (lastComma >= 0) {
					sb.deleteCharAt(lastComma);
				}
				sb.append("]");
				value = sb.toString();
				break;
			default:

		}
		// Nothing is sent when the view id matched no field or the value is empty, so a field
		// cannot be cleared to an empty string.
		if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
			reqModifyFileAttribute(isFolder, key, value, new Runnable() {
				@Override
				public void run() {
					// The success step receives the raw comma text, not the JSON, because it
					// updates local state and display.
					modifyTextSuccess(textView, newValue);
				}
			});
		}
	}

	/**
	 * 修改文件/目录的属性
	 * @param isFolder 是否是目录
	 * @param key 字段key
	 * @param value 字段值
	 * @param successAction 修改成功的事件
	 */
	private void reqModifyFileAttribute(boolean isFolder, String key, String value, final Runnable successAction) {
		// Sends one key/value pair; successAction runs only when the response carries an
		// attachment, and that attachment is not otherwise used.
		RequestCallback<FileDetailWrap> callback = new BaseReqCallback<FileDetailWrap>() {
			@Override
			public void onFailed(String msg) {
				super.onFailed(msg);
				Toast.makeText(getApplicationContext(), R.string.change_error, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(BaseWrap wrap) {
				super.onSuccess(wrap);
				if (wrap != null && ((FileDetailWrap) wrap).jmAttachment != null) {
					Toast.makeText(getApplicationContext(), R.string.change_success_data, Toast.LENGTH_SHORT).show();

					if(successAction != null) {
						successAction.run();
					}
				}

			}

			@Override
			public Class getWrapClass() {
				return FileDetailWrap.class;
			}
		};
		Map<String, String> fileAtrributes = new HashMap<>();
		fileAtrributes.put(key, value);
		FileReq.fileModify(this, isFolder, mCurrentFile.id, fileAtrributes, callback);
	}

	private void modifyTextSuccess(TextView textView, String newValue) {
		// Keeps mCurrentFile and the header in step after an edit: a file name gets its extension
		// re-appended in the header, while a folder name is shown bare.
		switch (textView.getId()) {
			case R.id.tv_description:
				mCurrentFile.description = newValue;
				textView.setText(newValue);
				break;
			case R.id.tv_filename:
				mCurrentFile.name = newValue;
				name.setText(newValue + "." + mCurrentFile.ext_name);
				textView.setText(newValue);
				break;
			case R.id.tv_tag:
				mCurrentFile.tag = newValue.split(",");
				// Tags "a,b" are stored as {"a","b"} and shown as "#a #b".
				textView.setText("#" + newValue.replaceAll(",", " #"));
				break;
			case R.id.tv_filename2:
				mCurrentFile.name = newValue;
				name.setText(newValue);
				textView.setText(newValue);
				break;
			default:

		}
	}

	/**
	 * 删除文件
	 */
	public void removeFile(JMAttachment file) {

		// On success a file deletion just closes the screen, without setting a result.
		RequestCallback<BaseWrap> callback = new BaseReqCallback<BaseWrap>() {
			@Override
			public void onSuccess(BaseWrap wrap) {
				super.onSuccess(wrap);

				Toast.makeText(FileDetailActivity.this, R.string.group_delete_success, Toast.LENGTH_SHORT).show();
				finish();
			}

			@Override
			public void onFailed(String msg) {
				super.onFailed(msg);
				Toast.makeText(FileDetailActivity.this, R.string.delete_error, Toast.LENGTH_SHORT).show();
			}

			@Override
			public Class getWrapClass() {
				return BaseWrap.class;
			}
		};

		FileOperateTool.reqDeleteAttachment(this, file, false, callback);
	}

	/**
	 * 删除目录
	 */
	public void removeFolder(JMAttachment file) {

		RequestCallback<BaseWrap> callback = new BaseReqCallback<BaseWrap>() {
			@Override
			public void onSuccess(BaseWrap wrap) {
				super.onSuccess(wrap);

				Toast.makeText(FileDetailActivity.this, R.string.group_delete_success, Toast.LENGTH_SHORT).show();
				// A folder deletion reports back with the deleted flag and the folder before
				// closing.
				Intent intent = new Intent();
				intent.putExtra(INTENT_EXTRA_ATTACH_DELETED, true);
				intent.putExtra(INTENT_EXTRA_CURR_ATTACH, mCurrentFile);
				setResult(RESULT_OK, intent);
				finish();
			}

			@Override
			public void onFailed(String msg) {
				super.onFailed(msg);
				Toast.makeText(FileDetailActivity.this, R.string.delete_error, Toast.LENGTH_SHORT).show();
			}

			@Override
			public Class getWrapClass() {
				return BaseWrap.class;
			}
		};
		FileOperateTool.reqDeleteAttachment(this, file, false, callback);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results other than RESULT_OK are ignored.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case REQ_CODE_MODIFY_SHARE_SCOPE:
					doModifyShareScopeBack(data);
					break;
				case REQ_CODE_FILE_VERSIONS:
					doFileVersionsBack(data);
					break;
				default:
					break;
			}
		}
	}

	private void doModifyShareScopeBack(Intent data) {
		// The share-scope screen returns the updated folder under INTENT_EXTRA_CURR_ATTACH; only
		// folder views are rebound, since only folders open that screen.
		JMAttachment folder = (JMAttachment) data.getSerializableExtra(INTENT_EXTRA_CURR_ATTACH);
		if (folder != null) {
			mCurrentFile = folder;
			initFolderViews();
		}
	}

	private void doFileVersionsBack(Intent data) {
		JMAttachment file = (JMAttachment) data.getSerializableExtra("the_file");
		// The screen is rebuilt only when the returned file has a different id, e.g. another
		// version was chosen; the same id leaves it as is.
		if (file != null && !mCurrentFile.id.equals(file.id)) {
			mCurrentFile = file;
			uploadViews();
		}
	}

}

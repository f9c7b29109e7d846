/*
 * Displays a PDF fetched from the location given in the PDF_FILE extra and offers a share menu for
 * it. onCreate downloads the bytes through JWDataHelper, writes them to one fixed file in its temp
 * directory and loads that file into the PDFView. The progress bar is hidden after display or on a
 * save error. The share menu opens a chooser whose result for request 520 carries the tapped
 * icon's drawable id, and that id selects chat via a user picker (request 0), mail via
 * JoyMailActivity.checkMail, or a stream forward screen, each receiving the attachment from the
 * intent.
 */
package com.synetix.joywok.image;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.synetix.joywok.R;
import com.synetix.joywok.contact.ObjectSelectActivity;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.joymail.JoyMailActivity;
import com.synetix.joywok.joymail.SendEmailActivity;
import com.synetix.joywok.sns.SnsForwardActivity;
import com.synetix.joywok.yochat.ChatActivity;
import com.joanzapata.pdfview.PDFView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Shows a PDF with a share action.
 */
public class PDFWatch extends AppCompatActivity {
	final public static String PDF_FILE = "PdfPath";
	/**
	 * Every document is written to this same name under JWDataHelper.tempDir, so each download
	 * replaces the previous one.
	 */
	final public static String FILE_NAME = "/qq.pdf";
	final public static String PDF_NAME = "pdfName";
	private String path;
	private String fileName;
	private PDFView pdfView;
	ProgressBar progressBar;
	/**
	 * Passed to PDFView as the default page.
	 */
	private int pageNumber = 1;
	/**
	 * Attachment from the intent extra, forwarded unchanged to the mail, stream and chat targets.
	 */
	private JMAttachment clickAttachment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pdf_watch);
		Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		path = getIntent().getStringExtra(PDF_FILE);
		fileName = getIntent().getStringExtra(PDF_NAME);
		pdfView = (PDFView) findViewById(R.id.pdfView);
		progressBar = (ProgressBar) findViewById(R.id.pb);

		setTitle(fileName);
		// Without the PDF_FILE extra no download starts and nothing is shown.
		if (path != null) {
			JWDataHelper dh = JWDataHelper.shareDataHelper();
			dh.getJWData(path, new HttpUtil.HttpUtilListener() {
				// If saving fails, the error is printed and nothing is displayed.
				public void onSuccessFile(byte[] data) {
					super.onSuccessFile(data);
					// Shadows the field holding the display name.
					String fileName = JWDataHelper.tempDir + FILE_NAME;
					try {

						save(fileName, data);
					} catch (Exception e) {
						e.printStackTrace();
						progressBar.setVisibility(View.GONE);
						return;
					}
					File pdfFile = new File(fileName);
					display(pdfFile, pageNumber);
					progressBar.setVisibility(View.GONE);
				};

			});
		}
		long time = System.currentTimeMillis();
		SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
		String timeStr = format.format(time);
		clickAttachment = (JMAttachment) getIntent().getSerializableExtra(
				"JMAttachment");
	}

	private void display(File pdfFile, int pageNumber) {
		pdfView.fromFile(pdfFile).defaultPage(pageNumber).load();
	}

	/**
	 * Creates the parent directory (one level only, via mkdir) and the file when they are missing,
	 * then overwrites the file's contents. The stream is closed even if the write fails, and any
	 * exception goes to the caller.
	 */
	public void save(String fileName, byte[] data) throws Exception {

		File saveFile = new File(fileName);
		if (!saveFile.exists()) {

			File dir = new File(saveFile.getParent());

			dir.mkdir();

			saveFile.createNewFile();

		}

		FileOutputStream fout = new FileOutputStream(saveFile);

		try {
			fout.write(data);
		} finally {
			fout.close();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Home closes the screen and share opens the share sheet; other items return the
		// superclass result.
		boolean ret = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_share:
			shareFile();
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}

		return ret;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();

		// Adds the share action handled in onOptionsItemSelected.
		inflater.inflate(R.menu.share, menu);

		return true;
	}

	/**
	 * Passed to JoyMailActivity.checkMail; when run, it opens SendEmailActivity with the
	 * attachment.
	 */
	JoyMailActivity.CheckMailCallBack back = new JoyMailActivity.CheckMailCallBack() {

		@Override
		public void run() {
			Intent intent = new Intent(PDFWatch.this, SendEmailActivity.class);
			intent.putExtra("JMAttachment", clickAttachment);
			startActivity(intent);
			overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 520:// send file on image/pdf/word watch
			switch (resultCode) {
			// Result codes here are the drawable ids placed in imgIds by shareFile, so each case
			// matches one share option.
			case R.drawable.icon_yuexin:
				Intent intent = new Intent(PDFWatch.this,
						ObjectSelectActivity.class);
				intent.putExtra("SelecteMode", 0);
				intent.putExtra("SourceType", 1);
				intent.putExtra("Title",
						getResources().getString(R.string.chat_select_user_send_file));
				// The picker's result comes back under request 0 below.
				startActivityForResult(intent, 0);
				overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
				break;
			case R.drawable.icon_email:
				JoyMailActivity.checkMail(this, back);
				break;
			case R.drawable.mine_sns:
				Intent newIntent = new Intent(PDFWatch.this,
						SnsForwardActivity.class);
				newIntent.putExtra("JMAttachment", clickAttachment);
				startActivity(newIntent);
				break;
			default:
				break;
			}

			break;

		case 0: // select chat partner
			if (resultCode == RESULT_OK) {
				// Only the first selected user is used; the cast expects the picker to return
				// JMUser entries under SelectedUsers.
				ArrayList<JMUser> users = (ArrayList<JMUser>)(data.getSerializableExtra("SelectedUsers"));
				JMUser user = users.get(0);

					ChatActivity
							.chatWithUser(PDFWatch.this, user, clickAttachment);

			}
			break;

		}
	}

	/**
	 * Share sheet (chat, stream, mail) for the shown document; the chosen icon comes back as the
	 * result code of request 520 (PhotoBrowserSlider.SHARED_FILE).
	 */
	private void shareFile() {
		ArrayList<String> strList = new ArrayList<String>();
		ArrayList<Integer> imgIds = new ArrayList<Integer>();
		strList.add(getString(R.string.share_chat_user));
		imgIds.add(R.drawable.icon_yuexin);
		strList.add(getString(R.string.share_sns));
		imgIds.add(R.drawable.mine_sns);
		strList.add(getString(R.string.share_email));
		imgIds.add(R.drawable.icon_email);
		Intent intent = new Intent(this, com.synetix.joywok.SelectPicActivity.class);
		// strList and imgIds are parallel lists: entry i pairs a label with the icon id that comes
		// back as the result code.
		intent.putExtra("requestCode", com.synetix.joywok.SelectPicActivity.CUSTOM_CLICK);
		intent.putExtra("title", getString(R.string.email_file_share));
		intent.putExtra("strList", strList);
		intent.putExtra("imgIds", imgIds);
		startActivityForResult(intent, PhotoBrowserSlider.SHARED_FILE);
	}
}

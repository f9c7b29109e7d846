/*
 * Lists the attachments passed in the intent, showing an icon, file name, uploader line and size
 * for each, and opens the photo browser at the tapped position. onCreate stores the list and then
 * sets the adapter on the ListView. The adapter reads fileList on each call rather than keeping a
 * copy. Image attachments show a loaded preview, and other files show an icon chosen from their
 * extension.
 */
package com.synetix.joywok.app.event;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.image.PhotoBrowserActivity;
import com.synetix.joywok.support.ImageManager;
import com.synetix.joywok.util.TimeUtil;

import java.util.ArrayList;

public class EventFileListActivity extends BaseActionBarActivity {

      private JWDataHelper helper = JWDataHelper.shareDataHelper();
      private ListView mListView;
      private ArrayList<JMAttachment> fileList;

      @Override
      protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_event_file_list);
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle(R.string.event_file_list_title);

            // If the extra is missing, fileList stays null, and getCount then reports an empty
            // list.
            fileList = (ArrayList<JMAttachment>) getIntent().getSerializableExtra("FileList");

            mListView = (ListView) findViewById(R.id.listView);
            mListView.setAdapter(mAdapter);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                  @Override
                  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The whole list and the tapped index are passed, so the browser receives
                        // every attachment, not only images, and starts at the tapped one.
                        Intent pintent = new Intent(EventFileListActivity.this, PhotoBrowserActivity.class);
                        pintent.putExtra("AttachmentList", fileList);
                        pintent.putExtra("ImagePosition", position);
                        String s = getResources().getString(R.string.chat_photo_list_title);
                        pintent.putExtra("PhotoListTitle", s);
                        startActivity(pintent);
                  }
            });
      }

      /**
       * Created as a field initializer when the activity is constructed, before fileList is set.
       * It works because each method reads the field at call time.
       */
      BaseAdapter mAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                  return fileList != null ? fileList.size() : 0;
            }

            @Override
            public Object getItem(int position) {
                  // Returns the position itself rather than the attachment; getView reads fileList
                  // directly.
                  return position;
            }

            @Override
            public long getItemId(int position) {
                  return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                  ViewHolder holder;
                  // A recycled row already carries its ViewHolder in its tag, so findViewById runs
                  // only when a row is first inflated.
                  if (convertView == null) {
                        convertView = View.inflate(EventFileListActivity.this, R.layout.item_event_file_list, null);
                        holder = new ViewHolder(convertView);
                        convertView.setTag(holder);
                  } else {
                        holder = (ViewHolder) convertView.getTag();
                  }

                  JMAttachment att = fileList.get(position);
                  // Only the "jw_n_image" type uses the preview URL. Without a preview, the gray
                  // placeholder is shown, and the same drawable is passed as the loading default.
                  if ("jw_n_image".equals(att.file_type)) {
                        if (att.preview != null) {
                              ImageManager.setImageToView(helper.getFullUrl(att.preview.url), holder.imageView, R.drawable.default_gray_back);
                        } else {
                              holder.imageView.setImageResource(R.drawable.default_gray_back);
                        }
                  } else {
                        if (att.ext_name != null) {
                              String ext = att.ext_name;
                              int icon = R.drawable.file_not_know_icon_r;
                              // Exact matches cover single-form extensions, while contains() for
                              // doc, ppt and xls also matches longer forms such as docx, pptx or
                              // xlsx. Anything unmatched keeps the unknown-file icon.
                              if ("ai".equals(ext)) {
                                    icon = R.drawable.file_ai_icon;
                              } else if (ext.contains("doc")) {
                                    icon = R.drawable.file_doc_icon;
                              } else if ("gif".equals(ext)) {
                                    icon = R.drawable.file_gif_icon;
                              } else if ("mp3".equals(ext)) {
                                    icon = R.drawable.file_mp3_icon;
                              } else if ("pdf".equals(ext)) {
                                    icon = R.drawable.file_pdf_icon;
                              } else if (ext.contains("ppt")) {
                                    icon = R.drawable.file_ppt_icon;
                              } else if ("psd".equals(ext)) {
                                    icon = R.drawable.file_psd_icon;
                              } else if (ext.contains("xls")) {
                                    icon = R.drawable.file_xls_icon;
                              } else if ("zip".equals(ext)) {
                                    icon = R.drawable.file_zip_icon;
                              } else if ("mp4".equals(ext)) {
                                    icon = R.drawable.file_mp4_icon;
                              }
                              holder.imageView.setImageResource(icon);
                        } else {
                              holder.imageView.setImageResource(R.drawable.file_not_know_icon_r);
                        }

                  }

                  // For name "report" and ext_name "pdf" the row shows "report.pdf"; a null
                  // extension shows the bare name.
                  String s = att.name;
                  if (att.ext_name != null) {
                        s = att.name + "." + att.ext_name;
                  }
                  holder.textViewName.setText(s);

                  s = att.user.name + " " +  getString(R.string.event_file_upload_msg);
                  // The created time is formatted as year/month/day and appended after the
                  // uploader's name and the upload message.
                  String date = TimeUtil.fromatMillisecond("yyyy/MM/dd", att.getCreated_at());
                  s = s + " " + date;
                  holder.textViewContent.setText(s);

                  // size in kb, truncated to one decimal place
                  float f = (int)(att.file_size / 1024f * 10) / 10f;
                  holder.textViewSize.setText(f + "kb");

                  return convertView;
            }
      };

      /**
       * Caches the four child views of a row so that getView can refill a recycled row without
       * looking them up again.
       */
      class ViewHolder {
            public ImageView imageView;
            public TextView textViewName;
            public TextView textViewContent;
            public TextView textViewSize;

            ViewHolder(View view) {
                  imageView = (ImageView) view.findViewById(R.id.imageView);
                  textViewName = (TextView) view.findViewById(R.id.textView_name);
                  textViewContent = (TextView) view.findViewById(R.id.textView_content);
                  textViewSize = (TextView) view.findViewById(R.id.textView_file_size);
            }
      }
}

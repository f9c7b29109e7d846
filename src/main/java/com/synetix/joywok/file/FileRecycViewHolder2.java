/*
 * Holds the views of one grid cell in a RecyclerView of files and decides how a JMAttachment is
 * shown and opened. newInstance inflates the cell layout, and the private constructor looks up its
 * child views once. bindData fills or blanks those views for each position, with setImageViews
 * choosing a preview image and a small type badge. The bound attachment is stored as the root
 * view's tag, so the shared onFileOperaListener can recover it on click or long click, and
 * generalClickFile opens an attachment according to its type.
 */
package com.synetix.joywok.file;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.image.PhotoBrowserActivity;
import com.synetix.joywok.sns.PlayVideoActivity;
import com.synetix.joywok.support.ImageManager;
import com.synetix.joywok.yochat.PlayAudio;

import java.util.ArrayList;

public class FileRecycViewHolder2 extends RecyclerView.ViewHolder {
    private Context mContext = null;
    public View contentView = null;
    public ImageView imageView, icSmall;
    public ImageView playVideoIcon;
    public TextView tvName = null;
    public View view;
    
    public static FileRecycViewHolder2 newInstance(Context context) {
        // Inflated with no parent, so the layout's root layout parameters are not resolved against
        // the RecyclerView.
        View view = View.inflate(context, R.layout.item_recyc_file_grid, null);
        return new FileRecycViewHolder2(context, view);
    }
    
    private FileRecycViewHolder2(Context context, View view) {
        super(view);
        this.mContext = context;
        this.view = view;
        contentView = view.findViewById(R.id.lay_content);
        tvName = (TextView) view.findViewById(R.id.tv_name);
        icSmall = (ImageView) view.findViewById(R.id.ic_small);
        imageView = (ImageView)view.findViewById(R.id.iv_img);
        playVideoIcon = (ImageView) view.findViewById(R.id.iv_play_video);
    }
    
    /**
     * A null file hides the content and clears the tag and listeners, so a recycled cell cannot
     * act on the attachment it showed before. For a real file, the name gets a dot and the
     * extension when ext_name is set; for example, report and pdf give report.pdf.
     */
    public void bindData(JMAttachment file, onFileOperaListener fileListener){
        if (file == null) {
            contentView.setVisibility(View.GONE);
            view.setTag(null);
            view.setOnLongClickListener(null);
            view.setOnClickListener(null);
        }else {
            contentView.setVisibility(View.VISIBLE);
            
            if (file.ext_name != null) {
                tvName.setText(file.name+"." +file.ext_name);
            }else {
                tvName.setText(file.name);
            }
            
            // Reset before setImageViews, which only sets what applies to the type. Without this,
            // a recycled cell would keep the previous item's image, badge or play icon.
            playVideoIcon.setVisibility(View.GONE);
            icSmall.setImageBitmap(null);
            imageView.setImageBitmap(null);
            if (file.getFile_type_enum() != 4) {//不是文件夹
                setImageViews(file);
            }
            view.setTag(file);
            view.setOnLongClickListener(fileListener);
            view.setOnClickListener(fileListener);
        }
    }
    
    /**
     * A preview URL wins for the main image. Without one, every type except audio gets the
     * unknown-file icon, and audio gets its own background in the switch below.
     */
    private void setImageViews(JMAttachment file){
        JWDataHelper jwDataHelper = JWDataHelper.shareDataHelper();
        if (file.preview != null) {
            ImageManager.setImageToView(jwDataHelper.getFullUrl(file.preview.url), imageView, R.drawable.default_img);
        } else if (file.getFile_type_enum() != 2) {
            ImageManager.setImageToView("", imageView, R.drawable.file_not_know_icon_r);
        }

        //add small icon
        switch (file.getFile_type_enum()) {
        case 0:// image
            icSmall.setImageResource(R.drawable.small_jpg);
            break;
        case 1:// file
            if (file.ext_name == null) {
                break;
            }
            // pdf must match exactly, while the rest match as substrings and the first hit wins,
            // so docx gets the Word badge and xlsx the Excel one. An unmatched or missing
            // extension leaves the badge that bindData cleared empty.
            if ("pdf".equals(file.ext_name)) {
                icSmall.setImageResource(R.drawable.small_pdf);
            } else if (file.ext_name.contains("doc")) {
                icSmall.setImageResource(R.drawable.small_word);
            } else if (file.ext_name.contains("xls")) {
                icSmall.setImageResource(R.drawable.small_excel);
            } else if (file.ext_name.contains("ppt")) {
                icSmall.setImageResource(R.drawable.small_ppt);
            } else if (file.ext_name.contains("txt")) {
                icSmall.setImageResource(R.drawable.small_txt);
            } else if (file.ext_name.contains("zip")) {
                icSmall.setImageResource(R.drawable.small_zip);
            } else if (file.ext_name.contains("swf")) {
                icSmall.setImageResource(R.drawable.small_swf);
            } else if (file.ext_name.contains("tif")) {
                icSmall.setImageResource(R.drawable.small_tif);
            }
            break;
        case 2:// audio
            imageView.setImageResource(R.drawable.mp3_bg_3);
            icSmall.setImageResource(R.drawable.small_mp3);
            break;
        case 3:// video
            if (playVideoIcon != null) {
                playVideoIcon.setVisibility(View.VISIBLE);
            }
            icSmall.setImageResource(R.drawable.small_mp4);
            break;
        }
    }
        
    /**
     * Video (3) starts PlayVideoActivity with the full URL, and audio (2) plays file.mp3 through
     * PlayAudio with this cell's imageView. Anything else opens PhotoBrowserActivity on allFiles
     * at file's position. If allFiles is null or empty, or does not contain file under equals,
     * nothing happens.
     */
    public void generalClickFile(JMAttachment file, ArrayList<JMAttachment> allFiles){
        JWDataHelper jwDataHelper = JWDataHelper.shareDataHelper();
        if (file.getFile_type_enum() == 3) {
            String url = jwDataHelper.getFullUrl(file.url);
            Intent intent = new Intent(mContext, PlayVideoActivity.class);
            intent.putExtra("VideoUrl", url);
            mContext.startActivity(intent);
        }else if(file.getFile_type_enum() == 2){//音频
            String path = jwDataHelper.getFullUrl(file.mp3);
            PlayAudio.playAudio.play(path, file.id, imageView);
        }else if (allFiles != null && allFiles.size() > 0) {
            int fIndex = allFiles.indexOf(file);
            if (fIndex >= 0) {
                Intent intent = new Intent(mContext, PhotoBrowserActivity.class);
                intent.putExtra("AttachmentList", allFiles);
                intent.putExtra("ImagePosition", fIndex);
                mContext.startActivity(intent);
            }
        }
    }
    
    /**
     * Joins both listener types so that one object can be set for both click and long click in
     * bindData.
     */
    public static interface onFileOperaListener extends View.OnClickListener, View.OnLongClickListener{
    }

}

/*
 * Models a file or attachment and resolves its file_type string into a JMFileType code.
 * validateMember sets that code and rejects unknown strings. getFile_type_enum re-resolves lazily
 * while the code is still Unknown or Missing, and setFile_type_enum can override it. Equality and
 * hashing use only id.
 */
package com.synetix.joywok.data;

import android.util.Log;

public class JMAttachment extends JMData {

	static public final int JMFileTypeLocal=-10;
	static public final int JMFileTypeWebViewImage=10;
	static public final int JMFileTypeUnknown=41; // 当file_type不合法时会置为这个fleType
	static public final int JMFileTypeMissing=42;
	
	static public final int JMFileTypeImage=0;
	static public final int JMFileTypeDoc=1;
	static public final int JMFileTypeAudio=2;
	static public final int JMFileTypeVideo=3;
	static public final int JMFileTypeFolder=4;
	private static final long serialVersionUID = 1L;
	
	public String id;
	public String name;
	public JMImageMeta original;
	public JMImageMeta preview;
	public String ext_name;
	public int file_size;
	public int file_count;
	public String file_type;
	public String icon;
	public String share_scope;
	public String tag[];
	public JMUser user;
	private long created_at;
	public  long updated_at;
	public String description;
	public String folder_name;
	
	public String download;
	public String mp3;
	public String aac;
	public String pdf;
	public  int share_type = 0;
	public JMUser[] share_uids;
	public float audio_time;
	public int lock_flag;
	public int allow_share = 1;
	public int shareToJoychat = 1;
	public int sendByEmail = 1;
	public int sendByWechat = 1;
	public int uploadNewVersion = 1;
	public int allow_download = 1;
	public int allow_download_flag = 1;  // 1 - 可下载、查看; 2 - 仅可查看； 3 - 不可下载、查看
	public int viewed_num;
	public int share_num;
	public int forward_num;
	public int download_num;
	public long local_img_id;
    public String error; // 服务器问题返回的(url失效等)
	public int error_code;//(url失效等)
	public String app_type;
	public int is_tmp;
	public int trans_flag;
	public String url;
	
	public long getCreated_at() {
		return created_at=getTimeMilliSeconds(created_at);
	}
	
	public void setCreated_at(long created_at) {
		this.created_at = created_at;
	}
    
	/**
	 * Starts as Unknown, which makes the first getFile_type_enum call resolve file_type.
	 */
	private int file_type_enum=JMFileTypeUnknown;
	
	public void setFile_type_enum(int fle_type_enum) {
		file_type_enum = fle_type_enum;
	}
	
	public int getFile_type_enum() {
		// Only Unknown and Missing are re-resolved. Any other code, including one set through
		// setFile_type_enum such as JMFileTypeLocal, is returned as is even if file_type later
		// changes.
		if (file_type_enum==JMFileTypeUnknown || file_type_enum==JMFileTypeMissing) {
            // Error code 20501 wins over file_type: it yields Missing whatever the type string
            // says.
            if (error_code==20501) {
                file_type_enum=JMFileTypeMissing;
            } else if (file_type==null || "".equals(file_type)) {
                file_type_enum=JMFileTypeUnknown;
            } else if (file_type.equalsIgnoreCase("jw_n_image"))
				file_type_enum=JMFileTypeImage;
			else if (file_type.equalsIgnoreCase("jw_n_doc"))
				file_type_enum=JMFileTypeDoc;
			else if (file_type.equalsIgnoreCase("jw_n_audio"))
				file_type_enum=JMFileTypeAudio;
			else if (file_type.equalsIgnoreCase("jw_n_video"))
				file_type_enum=JMFileTypeVideo;
			else if (file_type.equalsIgnoreCase("jw_n_folder"))
				file_type_enum=JMFileTypeFolder;
            else if (file_type.equalsIgnoreCase("jw_n_file"))
                file_type_enum=JMFileTypeUnknown;

		}
        return file_type_enum;

	}
	
    @Override
    public boolean validateMember() {

        // Unlike getFile_type_enum, this check does not treat an empty file_type as Unknown: it
        // matches no name and the attachment is rejected.
        if (error_code==20501) {
            file_type_enum=JMFileTypeMissing;
        } else if (file_type==null) {
            file_type_enum=JMFileTypeUnknown;
        }  else if (file_type.equalsIgnoreCase("jw_n_image"))
			file_type_enum=JMFileTypeImage;
		else if (file_type.equalsIgnoreCase("jw_n_doc"))
			file_type_enum=JMFileTypeDoc;
		else if (file_type.equalsIgnoreCase("jw_n_audio"))
			file_type_enum=JMFileTypeAudio;
		else if (file_type.equalsIgnoreCase("jw_n_video"))
			file_type_enum=JMFileTypeVideo;
		else if (file_type.equalsIgnoreCase("jw_n_folder"))
			file_type_enum=JMFileTypeFolder;
        else if (file_type.equalsIgnoreCase("jw_n_file"))
            file_type_enum=JMFileTypeUnknown;
		else {
			Log.v("", String.format("JM Validation: Invalid 'file_type' field in class %s.", this.getClass().getName()));
			return false;
		}
		
		return super.validateMember();
	}

    @Override
    public boolean equals(Object o) {
        // Two attachments are equal only when both ids are non-null and match, so attachments
        // without ids never equal anything, themselves included.
        if (JMAttachment.class.isAssignableFrom(o.getClass())) {
            JMAttachment d=(JMAttachment) o;
            return id!=null && d.id!=null && id.equals(d.id);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the id when it is present, and otherwise uses the inherited hashCode.
        return id!=null ? id.hashCode() : super.hashCode();
    }
	
	public static String replaseJson(String json) {
		
		// Plain text substitution on raw JSON turns boolean literals into 1 and 0, so
		// {"a":true,"b":false} becomes {"a":1,"b":0}. A space after the colon prevents a match.
		json = json.replaceAll(":true", ":1");
		return json.replaceAll(":false", ":0");
	}
}

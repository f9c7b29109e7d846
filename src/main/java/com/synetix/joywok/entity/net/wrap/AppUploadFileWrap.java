/*
 * Holds upload result fields; with no annotations, Gson matches each field to a JSON key of the
 * same name.
 */
package com.synetix.joywok.entity.net.wrap;

public class AppUploadFileWrap extends BaseWrap {
    public int code;
    public String file_id;
    public int created_at;
    public String type;
}

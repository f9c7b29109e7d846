/*
 * Reads the JSON array JMFilelogs, with a lowercase l, into an ArrayList of JMFileLog.
 */
package com.synetix.joywok.entity.net.wrap;

import com.synetix.joywok.data.JMFileLog;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class FileLogsWrap  extends BaseWrap {
    @SerializedName("JMFilelogs")
    public ArrayList<JMFileLog> jmFileLogs;
}

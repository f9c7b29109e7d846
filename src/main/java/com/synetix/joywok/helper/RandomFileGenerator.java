/*
 * Builds timestamped scratch file paths per group under JWDataHelper.tempDir and deletes a group's
 * folder.
 */
package com.synetix.joywok.helper;

import android.text.TextUtils;

import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.util.FileUtil;

import java.io.File;

public class RandomFileGenerator {

    /**
     * Returns null for an empty group; otherwise tempDir/group/<current millis>. It creates the
     * parent folder but not the file, and two calls in the same millisecond give the same path.
     */
    public static File newRandomFile(String group) {
        if (TextUtils.isEmpty(group)) {
            return null;
        }
        String tmp = JWDataHelper.tempDir;
        String stringPath = String.format("%s/%s/%d", tmp, group, System.currentTimeMillis());
        File shotFile = new File(stringPath);
        if (!shotFile.getParentFile().exists()) {
            shotFile.getParentFile().mkdirs();
        }
        return shotFile;
    }

    /**
     * Deletes the whole group folder through FileUtil.delFile, only when it exists as a directory.
     */
    public static void cleanRandomFiles(String group) {
        if (TextUtils.isEmpty(group)) {
            return;
        }
        String shotFilePath = String.format("%s/%s/", JWDataHelper.tempDir, group);
        File shotFileDir = new File(shotFilePath);
        if (shotFileDir.exists() && shotFileDir.isDirectory()) {
            FileUtil.delFile(shotFileDir);
        }
    }
}

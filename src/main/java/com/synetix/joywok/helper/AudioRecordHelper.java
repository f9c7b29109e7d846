/*
 * Records microphone audio to an AAC file in an MPEG-4 container through one reused MediaRecorder.
 * startRecord configures and starts it, stopRecord stops it and returns the elapsed milliseconds,
 * and release frees it. isRecording and startRecordTime tie the calls together, so a stop without
 * a successful start returns -1.
 */
package com.synetix.joywok.helper;

import android.media.MediaRecorder;
import android.text.TextUtils;

import java.io.IOException;

public class AudioRecordHelper {

    private MediaRecorder mRecorder = null;

    private boolean isRecording = false;

    private long startRecordTime = 0;

    public AudioRecordHelper() {

    }

    /**
     * 开始录音
     *
     * @param recordTmpPath 录音文件存放路径
     */
    public boolean startRecord(String recordTmpPath) {
        boolean result = false;
        if (TextUtils.isEmpty(recordTmpPath)) {
            return false;
        }

        // initRecorder sets source, format and encoder first, because MediaRecorder needs them
        // before the output file, prepare and start.
        initRecorder();
        mRecorder.setOutputFile(recordTmpPath);

        try {

            mRecorder.prepare();
            mRecorder.start();
            startRecordTime = System.currentTimeMillis();
            result = true;
            isRecording = true;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // After a prepare or start failure the recorder is released, so the next start builds
            // a fresh one.
            release();
        }
        return result;
    }

    /**
     * 结束录音
     * -1 未在录音
     * 其他 录音时长
     */
    public long stopRecord() {
        // This stays 0 if stop throws, so a failed stop returns 0 and the recorder is released.
        long duration = 0;
        if (!isRecording || startRecordTime == 0 || mRecorder == null) {
            return -1;
        }
        try {

            mRecorder.stop();
            mRecorder.reset();

            duration = System.currentTimeMillis() - startRecordTime;

        } catch (Exception e) {
            e.printStackTrace();

            release();
        }
        isRecording = false;
        startRecordTime = 0;
        return duration;
    }

    public void release() {
        startRecordTime = 0;
        if (mRecorder != null) {
            mRecorder.reset();
            mRecorder.release();
            mRecorder = null;
        }
    }

    public int getMaxAmplitude() {
        // Returns 0 when no recorder exists, for example after release.
        return mRecorder != null ? mRecorder.getMaxAmplitude() : 0;
    }

    private void initRecorder() {
        if (mRecorder == null) {
            mRecorder = new MediaRecorder();
        } else {
            mRecorder.reset();
        }

        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        startRecordTime = 0;
    }

}

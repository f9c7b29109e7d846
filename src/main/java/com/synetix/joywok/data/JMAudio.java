/*
 * Voice clip data from the server: id, aac and audio_time fields.
 */
package com.synetix.joywok.data;

/**
 * 语音
 */
public class JMAudio extends JMData {
    private static final long serialVersionUID = 1L;

    public String id;
    public String aac;
    public int audio_time;
}

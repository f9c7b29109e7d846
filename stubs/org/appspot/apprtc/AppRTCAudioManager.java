// Stand-in for the AppRTC demo client classes (org.appspot.apprtc), which no registry here serves. WebRTC media: not
// rebuilt; the peer connection reports that no media engine is present, so the call screen runs and handles the error.
package org.appspot.apprtc;

import android.content.Context;
import android.media.AudioManager;

/** Puts the device audio into call mode for a call and restores it afterwards. */
public class AppRTCAudioManager {
    private final AudioManager audioManager;
    private final Runnable onStateChangeListener;
    private boolean initialized = false;
    private int savedAudioMode = AudioManager.MODE_INVALID;
    private boolean savedIsSpeakerPhoneOn = false;
    private boolean savedIsMicrophoneMute = false;

    private AppRTCAudioManager(Context context, Runnable deviceStateChangeListener) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        onStateChangeListener = deviceStateChangeListener;
    }

    public static AppRTCAudioManager create(Context context, Runnable deviceStateChangeListener) {
        return new AppRTCAudioManager(context, deviceStateChangeListener);
    }

    public void init() {
        if (initialized || audioManager == null) {
            return;
        }
        savedAudioMode = audioManager.getMode();
        savedIsSpeakerPhoneOn = audioManager.isSpeakerphoneOn();
        savedIsMicrophoneMute = audioManager.isMicrophoneMute();
        audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setMicrophoneMute(false);
        initialized = true;
        if (onStateChangeListener != null) {
            onStateChangeListener.run();
        }
    }

    public void close() {
        if (!initialized) {
            return;
        }
        audioManager.setSpeakerphoneOn(savedIsSpeakerPhoneOn);
        audioManager.setMicrophoneMute(savedIsMicrophoneMute);
        audioManager.setMode(savedAudioMode);
        audioManager.abandonAudioFocus(null);
        initialized = false;
    }
}

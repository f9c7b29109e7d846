/*
 * Groups audio playback events; AudioStateChange holds one AudioPlayService.AudioInfo, set by its
 * constructor.
 */
package com.synetix.joywok.events;

import com.synetix.joywok.service.AudioPlayService;

public class AudioPlayEvent {
    public static class AudioStateChange {

        public AudioPlayService.AudioInfo audioInfo = null;

        public AudioStateChange(AudioPlayService.AudioInfo audioInfo) {
            this.audioInfo = audioInfo;
        }
    }
}

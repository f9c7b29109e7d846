package com.synetix.joywok.enums;

/**
 * Constant names are lowercase, so name() yields strings such as "audiochat".
 */
public enum MediaCallType {
  audiochat, // 语音通话
  videochat, // 视频通话
  none // 未知
}

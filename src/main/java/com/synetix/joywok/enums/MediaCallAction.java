package com.synetix.joywok.enums;

/**
 * 音视频会话事件类型
 */

public enum MediaCallAction {
  /**
   * Ordinals follow declaration order; inserting a constant shifts every later ordinal.
   */
  invite, // 发起邀请
  cancelcall, // 取消通话(主动放弃)
  refuse, // 拒绝通话
  joined, // 已连通
  setting, // 设置参数
  sync  // 同步消息
}

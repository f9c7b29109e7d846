package com.synetix.joywok.enums;

/**
 * xmpp事件类型处理
 */

public enum XmppEventType {
  /**
   * The trailing comma after the last constant is legal Java and has no effect.
   */
  none, // none
  removed_from_room, //  快讯中自己被群主踢出群聊
}

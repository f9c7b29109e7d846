package com.synetix.joywok.enums;

/**
 * 详情中内容的地理位置扩展类型
 */

public enum JsonExtType {

  /**
   * Names are lowercase and Enum.valueOf is case-sensitive, so renaming a constant changes its
   * text.
   */
  geo, //地理位置
  events,  //扩展事件
  file, //根据ext中的url,获取JM_Attachment，原生根据url获取缓存（缓存不存在或无缓存，下载文件）
  link, //链接
  status, //系统内应用：扩展名，扩展描述，跳转方式
  jwmsg, //消息
  undef //(为客户端定义的类型，表示服务器没有定义，客户端无法识别)
}

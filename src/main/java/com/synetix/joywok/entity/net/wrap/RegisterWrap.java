package com.synetix.joywok.entity.net.wrap;

 // 注册

public class RegisterWrap extends BaseWrap {
}

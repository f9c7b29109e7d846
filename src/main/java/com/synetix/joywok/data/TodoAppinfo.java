package com.synetix.joywok.data;

public class TodoAppinfo {
    public String appid = null;
    public String name = null;
    public String logo = null;
}

package com.zenletro.utils;

/**
 * 应用配置
 */
public class appConfigure {

    public static String CR_PATH = "";  // 心电记录的存放目录，由 Application 启动时设置
}

/*
 * At process start, keeps the application context for getContext, points appConfigure.CR_PATH at a
 * records folder in internal storage and registers the Android log adapter.
 */
package com.zenletro;

import android.app.Application;
import android.content.Context;

import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.Logger;
import com.zenletro.utils.appConfigure;

import java.io.File;

/**
 * 应用入口：保存全局Context，设置记录文件目录
 */
public class SdkApp extends Application {

    private static Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        appConfigure.CR_PATH = getFilesDir().getAbsolutePath() + File.separator + "records";
        Logger.addLogAdapter(new AndroidLogAdapter());
    }

    public static Context getContext() {
        return mContext;
    }
}

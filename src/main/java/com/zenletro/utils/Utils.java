/*
 * Writes one string into the app's private preferences file, the same file that sp_manager reads.
 */
package com.zenletro.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 通用工具
 */
public class Utils {

    public static final String SP_NAME = "zenletro_sp";  // SharedPreferences 文件名

    public static void setStringSharedPreference(Context context, String key, String value) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        // apply changes memory at once and saves to disk asynchronously.
        sp.edit().putString(key, value).apply();
    }
}

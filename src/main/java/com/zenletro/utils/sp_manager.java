/*
 * Static readers over the private preferences file that Utils writes, with one key constant per
 * stored value. Each getter fetches the file anew and falls back to a default when the key is
 * absent.
 */
package com.zenletro.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 读取 SharedPreferences 中保存的登录和设备信息（与 Utils 同一个文件）。
 * 应用中没有登录流程，未保存前都返回默认值；用 Utils.setStringSharedPreference 和下面的 key 保存。
 */
public class sp_manager {

    /**
     * A key must match the one passed to Utils.setStringSharedPreference exactly; any other
     * spelling reads as unsaved and returns the default.
     */
    public static final String KEY_LOGIN_PHONE = "login_phone";
    public static final String KEY_LOGIN_USER_ID = "login_user_id";
    public static final String KEY_FRIEND_TAG = "friend_tag";
    public static final String KEY_DEVICE_MAC = "device_mac";

    private static SharedPreferences getSp(Context context) {
        return context.getSharedPreferences(Utils.SP_NAME, Context.MODE_PRIVATE);
    }

    public static String getLoginPhone(Context context) {
        return getSp(context).getString(KEY_LOGIN_PHONE, "");
    }

    public static String getLoginUserID(Context context) {
        return getSp(context).getString(KEY_LOGIN_USER_ID, "");
    }

    /**
     * 保存的是字符串，未保存时为 0
     */
    public static int getFriendTag(Context context) {
        // A stored value that is not a plain decimal int, blank text included, makes
        // Integer.parseInt throw NumberFormatException.
        return Integer.parseInt(getSp(context).getString(KEY_FRIEND_TAG, "0"));
    }

    public static String getDeviceMAC(Context context) {
        return getSp(context).getString(KEY_DEVICE_MAC, "");
    }
}

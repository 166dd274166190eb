/*
 * Thin java.io.File wrappers that report each outcome as a boolean.
 */
package com.zenletro.utils;

import java.io.File;

/**
 * 文件操作工具
 */
public class FileUtil {

    /**
     * 创建目录（含父目录），之后目录存在则返回 true
     */
    public static boolean creatPath(String path) {
        File file = new File(path);
        // mkdirs returns false when the directory already exists, so the result comes from
        // isDirectory instead, and an existing directory still counts as success.
        file.mkdirs();
        return file.isDirectory();
    }

    /**
     * 删除文件，删除成功返回 true
     */
    public static boolean deleteFile(String path) {
        // Returns false when nothing exists at the path or when it is a non-empty directory.
        return new File(path).delete();
    }

    public static boolean isFileExist(String path) {
        return new File(path).exists();
    }
}

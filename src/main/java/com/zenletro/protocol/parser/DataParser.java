package com.zenletro.protocol.parser;

import java.nio.charset.StandardCharsets;

/**
 * 数据转换工具
 */
public class DataParser {

    /**
     * 按 UTF-8 编码再解码，返回 UTF-8 文本；null 返回 null
     */
    public static String toUtf8(String s) {
        if (s == null) {
            return null;
        }
        return new String(s.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
    }
}

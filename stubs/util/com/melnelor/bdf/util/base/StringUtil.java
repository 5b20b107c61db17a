package com.melnelor.bdf.util.base;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * StringUtil
 * 替代件：代替厂商工具库（bdf-util）中的同名类，该库没有公开仓库提供。只含本库调用的方法。
 * Stand-in for the maker's utility class of the same name, which no registry serves.
 */
public class StringUtil {

    /**
     * null, empty or only white space is blank.
     */
    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    public static boolean isNotBlank(String text) {
        return !isBlank(text);
    }

    /**
     * 将"k1:v1,k2:v2"形式的字符串拆分为map；text为null时返回null。
     * Keys and values are trimmed; a pair without the key-value separator is skipped.
     */
    public static Map<String, String> splitMapsString2map(String text, String pairSeparator, String keyValueSeparator) {
        if (text == null) return null;
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : text.split(Pattern.quote(pairSeparator))) {
            int index = pair.indexOf(keyValueSeparator);
            if (index < 0) continue;
            map.put(pair.substring(0, index).trim(), pair.substring(index + keyValueSeparator.length()).trim());
        }
        return map;
    }
}

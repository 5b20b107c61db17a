package com.melnelor.bdf.util.ext;

/**
 * WebUtil
 * 替代件：代替厂商工具库（bdf-util）中的同名类，该库没有公开仓库提供。只含本库调用的方法。
 * Stand-in for the maker's utility class of the same name, which no registry serves.
 */
public class WebUtil {

    /**
     * 拼接url，两段之间只保留一个"/"，如"http://host/sso/" + "/oauth/token"。
     */
    public static String concatUrl(String prefix, String path) {
        String head = prefix.endsWith("/") ? prefix.substring(0, prefix.length() - 1) : prefix;
        return head + (path.startsWith("/") ? path : "/" + path);
    }
}

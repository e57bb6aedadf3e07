package com.pelvavia.push.utils;

import java.security.MessageDigest;
import java.util.TreeMap;

public class SignUtils {
    /**
     * MD5, in lowercase hex, of the parameters in sorted "k=v&k=v" form, so that the server can
     * check a request by signing the same parameters.
     */
    public static String generateSignature(TreeMap<String, String> params) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5")
                .digest(HttpUtils.getParamsString(params).getBytes("UTF-8"));
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}

package com.melraro.android.babyonline.alipay.helper;

import java.nio.charset.Charset;

/** Base64 of UTF-8 text, as the school messages are stored and sent. */
public class Base64 {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static String encodeToStr(String text) {
        return android.util.Base64.encodeToString(text.getBytes(UTF8), android.util.Base64.NO_WRAP);
    }

    public static String decodeToStr(String base64) {
        return new String(android.util.Base64.decode(base64, android.util.Base64.DEFAULT), UTF8);
    }
}

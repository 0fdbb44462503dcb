/*
 * Maps a numeric result code to the message shown to the user through a single switch. Any code
 * without a case falls through to a generic failure text that ends with the code itself, so 9099
 * gives that text followed by 9099. The Context overloads return the same text, and the format
 * overload passes it to String.format as the only argument.
 */
package com.melraro.common;

import android.content.Context;

/** Turns a result code of WebHelper (9000 + the server's error code) into the user's message. */
public class DisplayFilter {

    public static String translate(int code) {
        switch (code) {
            case 0:
                return "操作成功";
            case -1:
                return "服务器地址无效";
            case 101:
                return "网络连接不可用";
            case 9001:
                return "网络连接失败，请检查网络";
            case 9002:
                return "服务器响应错误";
            case 9040:
                return "设备无效";
            case 9041:
                return "用户不存在";
            case 9042:
                return "密码错误";
            case 9043:
                return "验证码错误";
            case 9044:
                return "该手机号已注册";
            case 9048:
                return "帐号已在其他设备登录";
            case 9077:
                return "该手机号未在幼儿园登记";
            case 9078:
                return "已经赞过了";
            case 0x111111:
                return "用户类型不符";
            default:
                return "操作失败，错误码：" + code;
        }
    }

    public static String translate(Context context, int code) {
        return translate(code);
    }

    public static String translate(Context context, String fmt, int code) {
        return String.format(fmt, translate(code));
    }
}

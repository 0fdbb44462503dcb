/*
 * Wraps the native TSChannel library, loaded when the class initializes; loop and inOneLan share
 * the class lock, so their native calls never overlap.
 */
package com.melraro.channel;

public class BCC {
    static {
        System.loadLibrary("TSChannel");
    }

    public static native int startUp();

    public static native void cleanUp();

    public static synchronized void loop() {
        oneLanLoop();
    }

    public static synchronized boolean inOneLan(String puid, String[] ip, int[] port) {
        return isInOneLan(puid, ip, port);
    }

    private static native boolean isInOneLan(String puid, String[] ip, int[] port);

    private static native void oneLanLoop();
}

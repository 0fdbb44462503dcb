// Stand-in for the camera SDK's control channel (libTSChannel), written from the app's callers only.
package com.melraro.channel;

import java.io.IOException;

/** A control channel to the video platform and the devices behind it: XML requests in, XML answers out. */
public abstract class TSChannel {

    /** No answer came: the device is not known or not online. */
    public static final int ERROR_DEVICE_OFFLINE = -3003;

    /** True when the channel ends at the platform (which can transcode) rather than at a device. */
    public abstract boolean isPlatform();

    /**
     * Sends one XML request of the given message type to the device puid ("" is the platform
     * itself). When response is not null the answer's XML is put in response[0]. 0 means done.
     */
    public abstract int request(byte msgType, String puid, String xml, String[] response) throws IOException;
}

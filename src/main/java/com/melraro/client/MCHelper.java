package com.melraro.client;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.melraro.channel.TSChannel;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * The XML command layer over a control channel. A request is
 * {@code <Msg Puid=..><Cmd Type="G|S|C"><Res Type Idx OptID>[<Param ../>]</Res>...</Cmd></Msg>}
 * (G get, S set, C control); the answer has one {@code <Res .. Error=..>} per request Res, with
 * its {@code <Param ../>}.
 */
public class MCHelper {

    public static final byte MSG_TYPE_COMMON = (byte) -55;
    /** the answer has not the expected form */
    public static final int ERROR_BAD_RESPONSE = -3501;
    private static final String PLATFORM = "";

    /** One resource of a device: its puid, type ("IV", "IA", "OA", ...) and index. */
    public static class ResInfo implements Parcelable {
        private final String mPuid;
        private final String mResType;
        private final int mIdx;

        public ResInfo(String puid, String resType, int idx) {
            mPuid = puid;
            mResType = resType;
            mIdx = idx;
        }

        public String getPuid() {
            return mPuid;
        }

        public String getResType() {
            return mResType;
        }

        public int getIdx() {
            return mIdx;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mPuid);
            dest.writeString(mResType);
            dest.writeInt(mIdx);
        }

        public static final Parcelable.Creator<ResInfo> CREATOR = new Parcelable.Creator<ResInfo>() {
            @Override
            public ResInfo createFromParcel(Parcel in) {
                return new ResInfo(in.readString(), in.readString(), in.readInt());
            }

            @Override
            public ResInfo[] newArray(int size) {
                return new ResInfo[size];
            }
        };
    }

    /** Where a started stream is to be fetched: in, the private password; out, address and token. */
    public static class StreamInfo {
        public String mInPrivatePassword;
        public String mIP;
        public int mPort;
        public String mToken;
    }

    private static Element generateRoot(String cmdType, String optId, ResInfo ri) throws ParserConfigurationException {
        Element msg = TSXMLHelper.createElement(null, "Msg", "Puid", ri.getPuid());
        Element cmd = TSXMLHelper.createElement(msg, "Cmd", "Type", cmdType);
        return TSXMLHelper.createElement(cmd, "Res", "Type", ri.getResType(), "Idx", ri.getIdx(), "OptID", optId);
    }

    /** A get request for optId of ri; returns its Res element, whose parent takes more Res. */
    public static Element generateCommonGETRoot(TSChannel mc, String optId, ResInfo ri) throws ParserConfigurationException {
        return generateRoot("G", optId, ri);
    }

    /** A set request for optId of ri; the caller adds the Param with the value. */
    public static Element generateCommonSETRoot(TSChannel mc, String optId, ResInfo ri) throws ParserConfigurationException {
        return generateRoot("S", optId, ri);
    }

    /** A control request for optId of ri on stream streamId. */
    public static Element generateCommonCTLRoot(TSChannel mc, String optId, ResInfo ri, int streamId) throws ParserConfigurationException {
        Element res = generateRoot("C", optId, ri);
        TSXMLHelper.createElement(res, "Param", "StreamID", streamId);
        return res;
    }

    /**
     * Sends the request that param[0] belongs to and waits for the answer. On 0, param[0] is the
     * first answered Param, a child of its {@code <Res Idx Error>}, whose siblings are the other
     * Res answers. rawResponse, when not null, gets the answer's text.
     */
    public static int requestCommonResp(Element[] param, byte cmdType, String puid, String[] rawResponse, TSChannel mc) throws IOException, ParserConfigurationException, SAXException, InterruptedException {
        String[] response = new String[1];
        int result = mc.request(cmdType, puid, TSXMLHelper.node2string(param[0].getOwnerDocument().getDocumentElement()), response);
        if (result != 0) {
            return result;
        }
        if (rawResponse != null) {
            rawResponse[0] = response[0];
        }
        Element cmd = TSXMLHelper.getFirstChildElement(TSXMLHelper.parseXML(response[0]));
        Element res = cmd == null ? null : TSXMLHelper.getFirstChildElement(cmd);
        if (res == null) {
            return ERROR_BAD_RESPONSE;
        }
        Element value = TSXMLHelper.getFirstChildElement(res);
        if (value == null) {
            int error = parseInt(res.getAttribute("Error"), ERROR_BAD_RESPONSE);
            return error != 0 ? error : ERROR_BAD_RESPONSE;
        }
        param[0] = value;
        return 0;
    }

    /** Sends the request that root belongs to, without waiting for what it does. */
    public static int requestNoResp(Element root, byte cmdType, String puid, TSChannel mc) throws IOException, SAXException {
        return mc.request(cmdType, puid, TSXMLHelper.node2string(root.getOwnerDocument().getDocumentElement()), null);
    }

    /** Sends a PTZ command (e.g. "C_PTZ_StartTurnUp") to camera idx of puid. */
    public static int turnPTZ(TSChannel mc, String puid, int idx, String cmd) {
        try {
            return requestNoResp(generateCommonCTLRoot(mc, cmd, new ResInfo(puid, "PTZ", idx), 0), MSG_TYPE_COMMON, puid, mc);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        return ERROR_BAD_RESPONSE;
    }

    /** Two tokens from the platform: Token1 to ask for a stored file, Token2 for its data channel. */
    public static int requestTokenPair(TSChannel mc, Bundle out) throws InterruptedException, ParserConfigurationException, SAXException, IOException, TimeoutException {
        Element[] param = {generateCommonCTLRoot(mc, "C_SG_RequestTokenPair", new ResInfo(PLATFORM, "SG", 0), 0)};
        int result = requestCommonResp(param, MSG_TYPE_COMMON, PLATFORM, null, mc);
        if (result == 0) {
            out.putString("IP", param[0].getAttribute("IP"));
            out.putInt("Port", parseInt(param[0].getAttribute("Port"), 0));
            out.putString("Token1", param[0].getAttribute("Token1"));
            out.putString("Token2", param[0].getAttribute("Token2"));
        }
        return result;
    }

    /** Asks the device for a stored file from its offset; si gets where to fetch it. */
    public static int voidFile(TSChannel mc, StoredFileInfo sfi, StreamInfo si, boolean pullMode) throws InterruptedException, ParserConfigurationException, SAXException, IOException, TimeoutException {
        Element res = generateRoot("C", "C_SG_VODFile", new ResInfo(sfi.mPuid, "SG", 0));
        TSXMLHelper.createElement(res, "Param", "Path", sfi.mPath, "Begin", sfi.mBeginUTCSecond, "End", sfi.mEndUTCSecond,
                "Offset", sfi.mOffset, "Token", si.mToken == null ? "" : si.mToken, "PullMode", pullMode ? 1 : 0);
        return startRequest(res, sfi.mPuid, si, mc);
    }

    public static int startStream(TSChannel mc, ResInfo ri, StreamInfo si, boolean pullMode, int streamId) throws InterruptedException, ParserConfigurationException, SAXException, IOException, TimeoutException {
        return start(mc, "C_" + ri.getResType() + "_StartStream", ri, si, pullMode, streamId);
    }

    /** A stream the platform transcodes; always fetched from the platform. */
    public static int startTranscodeStream(TSChannel mc, ResInfo ri, StreamInfo si, int streamId) throws InterruptedException, ParserConfigurationException, SAXException, IOException, TimeoutException {
        return start(mc, "C_" + ri.getResType() + "_StartTranscodeStream", ri, si, false, streamId);
    }

    /** Opens the device's speaker for the phone's voice. */
    public static int startCall(TSChannel mc, ResInfo ri, StreamInfo si, boolean pullMode) throws InterruptedException, ParserConfigurationException, SAXException, IOException, TimeoutException {
        return start(mc, "C_" + ri.getResType() + "_StartCall", ri, si, pullMode, 0);
    }

    /** Opens the device's speaker and microphone both ways. */
    public static int startTalk(TSChannel mc, ResInfo ri, StreamInfo si, boolean pullMode) throws InterruptedException, ParserConfigurationException, SAXException, IOException, TimeoutException {
        return start(mc, "C_" + ri.getResType() + "_StartTalk", ri, si, pullMode, 0);
    }

    private static int start(TSChannel mc, String optId, ResInfo ri, StreamInfo si, boolean pullMode, int streamId) throws InterruptedException, ParserConfigurationException, SAXException, IOException {
        Element res = generateCommonCTLRoot(mc, optId, ri, streamId);
        Element p = TSXMLHelper.getFirstChildElement(res);
        p.setAttribute("PullMode", pullMode ? "1" : "0");
        if (si.mInPrivatePassword != null) {
            p.setAttribute("Password", si.mInPrivatePassword);
        }
        return startRequest(res, ri.getPuid(), si, mc);
    }

    private static int startRequest(Element res, String puid, StreamInfo si, TSChannel mc) throws InterruptedException, ParserConfigurationException, SAXException, IOException {
        Element[] param = {res};
        int result = requestCommonResp(param, MSG_TYPE_COMMON, puid, null, mc);
        if (result == 0) {
            si.mIP = param[0].getAttribute("IP");
            si.mPort = parseInt(param[0].getAttribute("Port"), 0);
            si.mToken = param[0].getAttribute("Token");
        }
        return result;
    }

    private static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}

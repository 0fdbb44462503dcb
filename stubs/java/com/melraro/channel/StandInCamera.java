// Stand-in for the video platform and its cameras, the devices behind libTSChannel; written from the
// app's callers only. A camera answers the XML commands MCHelper sends and sends the frames VAHelper reads.
package com.melraro.channel;

import com.melraro.va.libs.TSAudioEncoder;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * One stand-in camera per puid, made on first use. It has three video streams (0: 352x288,
 * 1: 320x240, 2: 176x144, 10 frames a second, a moving test picture encoded as H.264), a
 * microphone (a tone, in 60 ms frames) and a speaker that keeps what the app sends. It keeps every
 * command it got, for a test to read.
 */
public final class StandInCamera {

    static final Set<MC> sPlatformSessions = Collections.synchronizedSet(new HashSet<MC>());
    private static final Map<String, StandInCamera> sCameras = new HashMap<>();
    private static final Map<String, Session> sSessions = new HashMap<>();
    private static final int[][] STREAM_SIZES = {{352, 288}, {320, 240}, {176, 144}};
    private static final int DATA_PORT = 9581;
    private static int sNextToken = 1;

    public final String mPuid;
    public volatile int mFlip;
    /** every command got, as "OptID Idx" */
    public final List<String> mCommands = Collections.synchronizedList(new ArrayList<String>());
    /** every frame the app sent to the speaker (an empty one marks a talk burst) */
    public final List<byte[]> mReceived = Collections.synchronizedList(new ArrayList<byte[]>());
    /** filler bytes (an H.264 filler NAL unit) sent after each picture, as a camera that pads its stream */
    public volatile int mFiller;
    /** the microphone's sound also goes within the video stream, as a camera whose video carries its sound */
    public volatile boolean mSoundInVideo;
    private volatile boolean mKeyFrameWanted;

    private StandInCamera(String puid) {
        mPuid = puid;
    }

    public static synchronized StandInCamera get(String puid) {
        StandInCamera camera = sCameras.get(puid);
        if (camera == null) {
            camera = new StandInCamera(puid);
            sCameras.put(puid, camera);
        }
        return camera;
    }

    /** The platform drops every connection, as when it goes down. */
    public static void dropConnections() {
        synchronized (sPlatformSessions) {
            for (MC mc : sPlatformSessions) {
                mc.broken();
            }
            sPlatformSessions.clear();
        }
    }

    /** The camera ends every stream it sends, as when it restarts; the app may start them again. */
    public void endStreams() {
        synchronized (StandInCamera.class) {
            for (Session session : sSessions.values()) {
                if (session.mCamera == this) {
                    session.end();
                }
            }
        }
    }

    static synchronized Session findSession(String token) {
        return token == null ? null : sSessions.get(token);
    }

    /** Answers one request; null when the device is not there. */
    static String handle(String host, byte msgType, String puid, String xml) {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
            Element cmd = firstChild(doc.getDocumentElement());
            StringBuilder sb = new StringBuilder("<Msg><Cmd Type=\"").append(cmd.getAttribute("Type")).append("\">");
            for (Element res = firstChild(cmd); res != null; res = next(res)) {
                Element param = firstChild(res);
                String optId = res.getAttribute("OptID");
                String answer;
                if (puid == null || puid.length() == 0) {
                    answer = platformAnswer(host, optId);
                } else {
                    answer = get(puid).answer(host, cmd.getAttribute("Type"), res.getAttribute("Type"), optId, Integer.parseInt(res.getAttribute("Idx")), param);
                }
                sb.append("<Res Type=\"").append(res.getAttribute("Type")).append("\" Idx=\"").append(res.getAttribute("Idx"))
                        .append("\" OptID=\"").append(optId).append("\" ").append(answer).append("</Res>");
            }
            return sb.append("</Cmd></Msg>").toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String platformAnswer(String host, String optId) {
        if ("C_SG_RequestTokenPair".equals(optId)) {
            return String.format("Error=\"0\"><Param IP=\"%s\" Port=\"%d\" Token1=\"%s\" Token2=\"%s\"/>", host, DATA_PORT, newToken(), newToken());
        }
        return "Error=\"-1\">";
    }

    private static synchronized String newToken() {
        return "T" + (sNextToken++);
    }

    /** The answer's attributes from Error on and its Param, for one Res. */
    private String answer(String host, String cmdType, String resType, String optId, int idx, Element param) {
        mCommands.add(optId + " " + idx);
        if ("G".equals(cmdType) && "F_IV_SupportedStreamNum".equals(optId)) {
            return "Error=\"0\"><Param Value=\"" + STREAM_SIZES.length + "\"/>";
        } else if ("F_IV_Flip".equals(optId)) {
            if ("S".equals(cmdType)) {
                mFlip = Integer.parseInt(param.getAttribute("Value"));
            }
            return "Error=\"0\"><Param Value=\"" + mFlip + "\"/>";
        } else if (optId.startsWith("C_PTZ_")) {
            return "Error=\"0\">";
        } else if ("C_IV_StartKeyFrame".equals(optId)) {
            mKeyFrameWanted = true;
            return "Error=\"0\">";
        } else if (optId.endsWith("_StartStream") || optId.endsWith("_StartTranscodeStream") || optId.endsWith("_StartCall") || optId.endsWith("_StartTalk")) {
            int streamId = param == null || param.getAttribute("StreamID").length() == 0 ? 0 : Integer.parseInt(param.getAttribute("StreamID"));
            if (streamId < 0 || streamId >= STREAM_SIZES.length) {
                return "Error=\"-2\">";
            }
            Session session = new Session(this, resType, streamId);
            synchronized (StandInCamera.class) {
                sSessions.put(session.mToken, session);
            }
            return String.format("Error=\"0\"><Param IP=\"%s\" Port=\"%d\" Token=\"%s\"/>", host, DATA_PORT, session.mToken);
        }
        return "Error=\"-1\">";
    }

    private static Element firstChild(Node parent) {
        return nextElement(parent.getFirstChild());
    }

    private static Element next(Element e) {
        return nextElement(e.getNextSibling());
    }

    private static Element nextElement(Node node) {
        while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
            node = node.getNextSibling();
        }
        return (Element) node;
    }

    /** One frame on its way to the app. */
    static final class Sent {
        int type;
        byte[] data;
        int width;
        int height;
        boolean key;
        long millis;
        int frameNo;
    }

    /** One stream of the camera: video ("IV"), microphone ("IA") or speaker ("OA"). */
    static final class Session {
        final StandInCamera mCamera;
        final String mResType;
        final int mStreamId;
        final String mToken = newToken();
        final ArrayBlockingQueue<Sent> mOut = new ArrayBlockingQueue<>(20);
        private Thread mSender;
        private volatile boolean mEnded;

        Session(StandInCamera camera, String resType, int streamId) {
            mCamera = camera;
            mResType = resType;
            mStreamId = streamId;
        }

        synchronized void connect() {
            if (mSender != null || mEnded || "OA".equals(mResType)) {
                return;
            }
            mSender = new Thread("camera-" + mResType) {
                @Override
                public void run() {
                    try {
                        if ("IV".equals(mResType)) {
                            sendVideo();
                        } else {
                            sendAudio();
                        }
                    } catch (InterruptedException e) {
                        // closed
                    }
                }
            };
            mSender.start();
        }

        boolean isEnded() {
            return mEnded;
        }

        void received(byte[] data) {
            mCamera.mReceived.add(data);
        }

        /** Stops sending; what was sent is still received, then the end of the stream. */
        synchronized Thread end() {
            mEnded = true;
            if (mSender != null) {
                mSender.interrupt();
            }
            return mSender;
        }

        void close() throws InterruptedException {
            Thread sender = end();
            if (sender != null) {
                sender.join();
            }
            synchronized (StandInCamera.class) {
                sSessions.remove(mToken);
            }
        }

        private void sendVideo() throws InterruptedException {
            int w = STREAM_SIZES[mStreamId][0];
            int h = STREAM_SIZES[mStreamId][1];
            H264Encoder encoder = H264Encoder.createH264Encoder();
            Picture picture = Picture.create(w, h, ColorSpace.YUV420J);
            ByteBuffer out = ByteBuffer.allocate(w * h * 3);
            TSAudioEncoder sound = new TSAudioEncoder();
            sound.create();
            int sounds = 0;
            for (int n = 0; !mEnded; n++) {
                long start = System.currentTimeMillis();
                drawTestPicture(picture, n);
                out.clear();
                boolean key;
                ByteBuffer h264;
                if (mCamera.mKeyFrameWanted) {
                    mCamera.mKeyFrameWanted = false;
                    key = true;
                    h264 = encoder.encodeIDRFrame(picture, out);
                } else {
                    VideoEncoder.EncodedFrame encoded = encoder.encodeFrame(picture, out);
                    key = encoded.isKeyFrame();
                    h264 = encoded.getData();
                }
                int filler = mCamera.mFiller;
                ByteBuffer frame = header(12 + 28 + h264.remaining() + (filler > 0 ? 5 + filler : 0));
                frame.putShort((short) w).putShort((short) h).put((byte) (key ? 1 : 0)).put((byte) 1).putShort((short) 10);
                frame.position(12 + 28);
                frame.put(h264);
                if (filler > 0) {
                    frame.put(new byte[]{0, 0, 0, 1, 12});
                    while (frame.remaining() > 1) {
                        frame.put((byte) 0xff);
                    }
                    frame.put((byte) 0x80);
                }
                offer(1, frame, w, h, key, n);
                // 60 ms of sound a frame, as many as keep up with 100 ms of video
                while (mCamera.mSoundInVideo && sounds * 60 < (n + 1) * 100) {
                    offerSound(sound, sounds++);
                }
                Thread.sleep(Math.max(1, 100 - (System.currentTimeMillis() - start)));
            }
            sound.close();
        }

        private void sendAudio() throws InterruptedException {
            TSAudioEncoder encoder = new TSAudioEncoder();
            encoder.create();
            for (int n = 0; !mEnded; n++) {
                offerSound(encoder, n);
                Thread.sleep(60);
            }
            encoder.close();
        }

        /** The n-th 60 ms of the microphone's tone, as one audio frame. */
        private void offerSound(TSAudioEncoder encoder, int n) {
            short[] pcm = new short[480];
            byte[] coded = new byte[1024];
            int[] len = new int[1];
            for (int i = 0; i < pcm.length; i++) {
                double t = (n * pcm.length + i) / 8000.0;
                pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * t));
            }
            len[0] = coded.length;
            encoder.encode(pcm, 0, pcm.length, coded, 0, len);
            ByteBuffer frame = header(12 + len[0]);
            frame.put(coded, 0, len[0]);
            offer(2, frame, 0, 0, false, n);
        }

        private static ByteBuffer header(int length) {
            ByteBuffer frame = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
            frame.putInt((int) (System.currentTimeMillis() / 1000)).putInt((int) (System.nanoTime() / 1000000)).put((byte) 1).put((byte) 0).putShort((short) 0);
            return frame;
        }

        private void offer(int type, ByteBuffer frame, int w, int h, boolean key, int n) {
            Sent s = new Sent();
            s.type = type;
            s.data = frame.array();
            s.width = w;
            s.height = h;
            s.key = key;
            s.millis = ByteBuffer.wrap(s.data).order(ByteOrder.LITTLE_ENDIAN).getInt(4) & 0xffffffffL;
            s.frameNo = n;
            mOut.offer(s);                       // a full queue drops the frame, as a network would
        }

        /** Colour bars with a white square that moves one step a frame. */
        private static void drawTestPicture(Picture picture, int n) {
            int w = picture.getWidth();
            int h = picture.getHeight();
            byte[] y = picture.getPlaneData(0);
            byte[] u = picture.getPlaneData(1);
            byte[] v = picture.getPlaneData(2);
            int size = h / 4;
            int left = (n * 8) % (w - size);
            int top = (h - size) / 2;
            for (int j = 0; j < h; j++) {
                for (int i = 0; i < w; i++) {
                    boolean square = i >= left && i < left + size && j >= top && j < top + size;
                    y[j * w + i] = (byte) (square ? 127 : (i * 8 / w) * 24 - 100);
                }
            }
            for (int j = 0; j < h / 2; j++) {
                for (int i = 0; i < w / 2; i++) {
                    int bar = i * 16 / w;
                    boolean square = i * 2 >= left && i * 2 < left + size && j * 2 >= top && j * 2 < top + size;
                    u[j * (w / 2) + i] = (byte) (square ? 0 : (bar % 3 - 1) * 90);
                    v[j * (w / 2) + i] = (byte) (square ? 0 : (bar % 4 - 1) * 60);
                }
            }
        }
    }
}

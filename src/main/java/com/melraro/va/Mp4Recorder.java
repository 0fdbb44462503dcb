/*
 * Builds one MP4 file. open creates the file channel and the muxer. pumpVideoFrame strips the
 * 40-byte header, reads the millisecond timestamp and drops frames until an IDR frame that carries
 * an SPS; it then adds a track sized from that SPS. Each packet is held back until the next one
 * arrives, so its duration can be the gap between their timestamps. close writes the last packet
 * with a 40 ms duration, finishes the file and deletes it if no track was ever added.
 * pumpVideoFrame and close are synchronized because they share the muxer, the track and the
 * pending packet.
 */
package com.melraro.va;

import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.containers.mp4.muxer.MP4Muxer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

/**
 * Writes the received H.264 video frames of one stream into an MP4 file. Each frame comes as it
 * was received: a 12-byte storage header (bytes 4-7: timestamp in ms), a 28-byte video header and
 * the Annex-B H.264 data. The file starts at the first key frame that carries its SPS.
 */
public class Mp4Recorder {

    private static final String TAG = "Mp4Recorder";
    /**
     * 12 + 28 = 40 bytes of headers come before the H.264 data; a frame no longer than this
     * carries no video and is dropped.
     */
    private static final int HEAD_LENGTH = 12 + 28;
    /**
     * 1000 ticks per second, so every pts and duration is in milliseconds.
     */
    private static final int TIMESCALE = 1000;
    /**
     * 40 ms is the duration used when no following frame gives a positive gap: the last frame, or
     * two frames with the same timestamp.
     */
    private static final long DEFAULT_DURATION = 40;

    private File mFile;
    private SeekableByteChannel mOut;
    private MP4Muxer mMuxer;
    private MuxerTrack mTrack;
    private Object mOwner;
    private Packet mPending;
    private long mFirstMillis;
    private long mFrameNo;

    /**
     * Returns 0 on success or -1 on failure. On failure the channel is closed and mMuxer stays
     * unset, so pumpVideoFrame and close then do nothing.
     */
    public int open(String path) {
        try {
            mFile = new File(path);
            mOut = NIOUtils.writableChannel(mFile);
            mMuxer = MP4Muxer.createMP4MuxerToChannel(mOut);
            return 0;
        } catch (IOException e) {
            e.printStackTrace();
            NIOUtils.closeQuietly(mOut);
            mOut = null;
            return -1;
        }
    }

    public void setOwner(Object owner) {
        mOwner = owner;
    }

    public Object getOwner() {
        return mOwner;
    }

    public synchronized void pumpVideoFrame(byte[] data, int offset, int length) throws IOException {
        if (mMuxer == null || length <= HEAD_LENGTH) {
            return;
        }
        // Reads an unsigned little-endian 32-bit value at bytes 4-7 of the frame. wrap keeps the
        // array's own indices, so the absolute index is offset + 4, and the mask keeps values of
        // 2^31 and above positive.
        long millis = ByteBuffer.wrap(data, offset, length).order(ByteOrder.LITTLE_ENDIAN).getInt(offset + 4) & 0xffffffffL;
        // Copies the payload so the held packet no longer depends on the caller's array after this
        // call returns.
        ByteBuffer h264 = ByteBuffer.allocate(length - HEAD_LENGTH);
        h264.put(data, offset + HEAD_LENGTH, length - HEAD_LENGTH);
        h264.flip();

        // duplicate() lets the parsers move their own position without moving the position of
        // h264, which later becomes the packet data.
        boolean key = H264Utils.isByteBufferIDRSlice(h264.duplicate());
        if (mTrack == null) {
            List<ByteBuffer> sps = H264Utils.getRawSPS(h264.duplicate());
            if (!key || sps.isEmpty()) {
                return;                                 // wait for the key frame asked for
            }
            mTrack = mMuxer.addVideoTrack(Codec.H264, VideoCodecMeta.createSimpleVideoCodecMeta(
                    H264Utils.getPicSize(H264Utils.readSPS(sps.get(0))), ColorSpace.YUV420));
            // The first accepted key frame's time becomes pts 0 for the whole file.
            mFirstMillis = millis;
        }

        // For example, a first key frame at 5000 ms and a next frame at 5040 ms give pts 40; a
        // timestamp earlier than the first frame is clamped to 0.
        long pts = Math.max(0, millis - mFirstMillis);
        flushPending(pts);
        mPending = Packet.createPacket(h264, pts, TIMESCALE, DEFAULT_DURATION, mFrameNo++,
                key ? Packet.FrameType.KEY : Packet.FrameType.INTER, null);
    }

    private void flushPending(long nextPts) throws IOException {
        if (mPending != null) {
            // A pending pts of 40 followed by a next pts of 80 gives a duration of 40; a gap of 0
            // or less keeps DEFAULT_DURATION.
            long duration = nextPts - mPending.getPts();
            if (duration > 0) {
                mPending.setDuration(duration);
            }
            mTrack.addFrame(mPending);
            mPending = null;
        }
    }

    public synchronized void close() {
        if (mMuxer == null) {
            return;
        }
        try {
            if (mTrack != null) {
                // mPending is always set here, because the call that created the track also stored
                // a packet. The last frame has no successor, so its duration becomes exactly 40
                // ms.
                flushPending(mPending.getPts() + DEFAULT_DURATION);
                mMuxer.finish();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs even when finish fails, so the channel is closed and the fields are cleared in
            // every case.
            NIOUtils.closeQuietly(mOut);
            if (mTrack == null) {
                mFile.delete();                         // no key frame came: nothing to play
            }
            mOut = null;
            mMuxer = null;
            mTrack = null;
        }
    }
}

// Stand-in for the camera SDK's native H.264 decoder, written from the app's callers only; the decoding
// itself is JCodec's.
package com.melraro.va.libs;

import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;

import java.nio.ByteBuffer;

/** Decodes Annex-B H.264 frames of one stream into RGB565 pixels (2 bytes a pixel, little-endian). */
public class H264Decoder {

    public static class CreateParam {
        public int mMaxWidth;
        public int mMaxHeight;
    }

    public static class DecodeParam {
        public byte[] buffer;
        public int offset;
        public int length;
        public byte[] imgRGB;
        public int out_offset;
        public int out_length;
        public int width;
        public int height;
    }

    protected CreateParam mCreateParam;
    private DecodeParam mParam;
    private org.jcodec.codecs.h264.H264Decoder mDecoder;
    private Picture mYuv;

    protected int decoder_create(CreateParam param) {
        mCreateParam = param;
        return reCreate(param.mMaxWidth, param.mMaxHeight);
    }

    /** Starts anew for pictures up to width x height. */
    protected int reCreate(int width, int height) {
        mCreateParam.mMaxWidth = width;
        mCreateParam.mMaxHeight = height;
        mDecoder = new org.jcodec.codecs.h264.H264Decoder();
        mYuv = Picture.create((width + 15) & ~15, (height + 15) & ~15, ColorSpace.YUV420J);
        return 0;
    }

    protected DecodeParam createReusableParam() {
        if (mParam == null) {
            mParam = new DecodeParam();
        }
        return mParam;
    }

    /** 0 when a picture was decoded into imgRGB; width and height are then its size. */
    protected int decoder_decode(DecodeParam p) {
        if (mDecoder == null) {
            return -1;
        }
        Picture yuv;
        try {
            yuv = mDecoder.decodeFrame(ByteBuffer.wrap(p.buffer, p.offset, p.length).slice(), mYuv.getData());
        } catch (RuntimeException e) {
            return -2;                                   // e.g. no key frame yet
        }
        if (yuv == null) {
            return -2;
        }
        int w = yuv.getCroppedWidth();
        int h = yuv.getCroppedHeight();
        if (p.out_length < w * h * 2) {
            return -3;
        }
        Picture rgb = Picture.create(yuv.getWidth(), yuv.getHeight(), ColorSpace.RGB);
        ColorUtil.getTransform(yuv.getColor(), ColorSpace.RGB).transform(yuv, rgb);
        byte[] px = rgb.getPlaneData(0);
        int stride = yuv.getWidth();
        int o = p.out_offset;
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                int k = (j * stride + i) * 3;
                int r = px[k] + 128;
                int g = px[k + 1] + 128;
                int b = px[k + 2] + 128;
                int c = ((r >> 3) << 11) | ((g >> 2) << 5) | (b >> 3);
                p.imgRGB[o++] = (byte) c;
                p.imgRGB[o++] = (byte) (c >> 8);
            }
        }
        p.width = w;
        p.height = h;
        return 0;
    }

    protected void decoder_close() {
        mDecoder = null;
        mYuv = null;
    }
}

// Stand-in for the camera SDK's audio encoder (native), written from the app's callers only.
package com.melraro.va.libs;

/**
 * Encodes 8 kHz mono PCM16 into one audio frame: a 16-byte header (bytes 0-1: sample count,
 * byte 12: energy 0-255, 0 = silence) followed by one G.711 mu-law byte a sample.
 */
public class TSAudioEncoder {

    static final int HEADER_LENGTH = 16;
    static final int ENERGY = 12;

    private boolean mCreated;

    public int create() {
        mCreated = true;
        return 0;
    }

    public int encode(short[] pcm, int off, int len, byte[] out, int outOff, int[] outLen) {
        if (!mCreated) {
            return -1;
        }
        if (outLen[0] < HEADER_LENGTH + len) {
            return -2;
        }
        long sum = 0;
        for (int i = 0; i < len; i++) {
            out[outOff + HEADER_LENGTH + i] = linearToMuLaw(pcm[off + i]);
            sum += Math.abs(pcm[off + i]);
        }
        java.util.Arrays.fill(out, outOff, outOff + HEADER_LENGTH, (byte) 0);
        out[outOff] = (byte) len;
        out[outOff + 1] = (byte) (len >> 8);
        out[outOff + ENERGY] = (byte) Math.min(255, len == 0 ? 0 : (sum / len + 127) / 128);
        outLen[0] = HEADER_LENGTH + len;
        return 0;
    }

    public void close() {
        mCreated = false;
    }

    private static byte linearToMuLaw(short sample) {
        int s = sample;
        int sign = (s >> 8) & 0x80;
        if (sign != 0) {
            s = -s;
        }
        s = Math.min(s, 32635) + 0x84;
        int exponent = 7;
        for (int mask = 0x4000; (s & mask) == 0 && exponent > 0; mask >>= 1) {
            exponent--;
        }
        int mantissa = (s >> (exponent + 3)) & 0x0F;
        return (byte) ~(sign | (exponent << 4) | mantissa);
    }
}

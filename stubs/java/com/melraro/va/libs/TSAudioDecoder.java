// Stand-in for the camera SDK's audio decoder (native), written from the app's callers only.
package com.melraro.va.libs;

/** Decodes the audio frames TSAudioEncoder makes back into 8 kHz mono PCM16. */
public class TSAudioDecoder {

    private boolean mCreated;

    public int create() {
        mCreated = true;
        return 0;
    }

    /** outLen[0]: room in out going in, samples written coming out. */
    public int decode(byte[] in, int inOff, int inLen, short[] out, int outOff, int[] outLen) {
        if (!mCreated) {
            return -1;
        }
        if (inLen < TSAudioEncoder.HEADER_LENGTH) {
            return -2;
        }
        int samples = (in[inOff] & 0xff) | ((in[inOff + 1] & 0xff) << 8);
        samples = Math.min(samples, Math.min(inLen - TSAudioEncoder.HEADER_LENGTH, outLen[0]));
        for (int i = 0; i < samples; i++) {
            out[outOff + i] = muLawToLinear(in[inOff + TSAudioEncoder.HEADER_LENGTH + i]);
        }
        outLen[0] = samples;
        return 0;
    }

    public void close() {
        mCreated = false;
    }

    private static short muLawToLinear(byte b) {
        int u = ~b & 0xff;
        int t = (((u & 0x0F) << 3) + 0x84) << ((u & 0x70) >> 4);
        return (short) ((u & 0x80) != 0 ? 0x84 - t : t - 0x84);
    }
}

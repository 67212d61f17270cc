// Stand-in for the payments SDK's ByteArray (com.sylatix.mpsdk, served by no registry):
// a growable byte array, built from bytes or from hex.
package com.sylatix.mpsdk.utils.bytes;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

import java.util.Arrays;

public final class ByteArray {

    private byte[] mBytes;

    private ByteArray(byte[] bytes) {
        mBytes = bytes;
    }

    public static ByteArray of(byte[] bytes) {
        return new ByteArray(bytes);
    }

    public static ByteArray of(String hex) {
        try {
            return new ByteArray(Hex.decodeHex(hex));
        } catch (DecoderException e) {
            throw new IllegalArgumentException("Not a hex string: " + hex, e);
        }
    }

    /** The bytes themselves, not a copy, so that a caller can clear them. */
    public byte[] getBytes() {
        return mBytes;
    }

    /** Appends the other array's bytes to this one. */
    public void append(ByteArray other) {
        byte[] joined = Arrays.copyOf(mBytes, mBytes.length + other.mBytes.length);
        System.arraycopy(other.mBytes, 0, joined, mBytes.length, other.mBytes.length);
        mBytes = joined;
    }

    public ByteArray copyOfRange(int from, int to) {
        return new ByteArray(Arrays.copyOfRange(mBytes, from, to));
    }

    public String toHexString() {
        return Hex.encodeHexString(mBytes, false);
    }
}

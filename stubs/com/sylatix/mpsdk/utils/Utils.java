// Stand-in for the payments SDK's Utils (com.sylatix.mpsdk, served by no registry): the hex form used in logs.
package com.sylatix.mpsdk.utils;

import org.apache.commons.codec.binary.Hex;

public final class Utils {

    private Utils() {
    }

    public static String fromByteArrayToHexString(byte[] bytes) {
        return bytes == null ? null : Hex.encodeHexString(bytes, false);
    }
}

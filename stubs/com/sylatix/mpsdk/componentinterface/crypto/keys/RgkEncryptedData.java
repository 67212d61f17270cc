// Stand-in for the payments SDK's RgkEncryptedData (com.sylatix.mpsdk, served by no registry): data under a random generated key.
package com.sylatix.mpsdk.componentinterface.crypto.keys;

public class RgkEncryptedData extends EncryptedData {

    public RgkEncryptedData(byte[] encryptedData) {
        super(encryptedData);
    }
}

// Stand-in for the payments SDK's encrypted-data holders (com.sylatix.mpsdk, served by no registry):
// data as a byte[], read back with getEncryptedData(). Each holder below names the key that encrypted it.
package com.sylatix.mpsdk.componentinterface.crypto.keys;

public class EncryptedData {

    private final byte[] mEncryptedData;

    public EncryptedData(byte[] encryptedData) {
        mEncryptedData = encryptedData;
    }

    public byte[] getEncryptedData() {
        return mEncryptedData;
    }
}

// Stand-in for the payments SDK's LocalDekEncryptedData (com.sylatix.mpsdk, served by no registry): data under the local data key.
package com.sylatix.mpsdk.componentinterface.crypto.keys;

public class LocalDekEncryptedData extends EncryptedData {

    public LocalDekEncryptedData(byte[] encryptedData) {
        super(encryptedData);
    }
}

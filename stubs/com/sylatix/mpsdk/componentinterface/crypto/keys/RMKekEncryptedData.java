// Stand-in for the payments SDK's RMKekEncryptedData (com.sylatix.mpsdk, served by no registry): data under the remote management key.
package com.sylatix.mpsdk.componentinterface.crypto.keys;

public class RMKekEncryptedData extends EncryptedData {

    public RMKekEncryptedData(byte[] encryptedData) {
        super(encryptedData);
    }
}

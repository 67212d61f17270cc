// Stand-in for the payments SDK's DekEncryptedData (com.sylatix.mpsdk, served by no registry): data under a data encryption key of the remote server.
package com.sylatix.mpsdk.componentinterface.crypto.keys;

public class DekEncryptedData extends EncryptedData {

    public DekEncryptedData(byte[] encryptedData) {
        super(encryptedData);
    }
}

// Stand-in for the payments SDK's TransportKeyEncryptedData (com.sylatix.mpsdk, served by no registry): data under a transport key.
package com.sylatix.mpsdk.componentinterface.crypto.keys;

public class TransportKeyEncryptedData extends EncryptedData {

    public TransportKeyEncryptedData(byte[] encryptedData) {
        super(encryptedData);
    }
}

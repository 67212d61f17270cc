// Stand-in for the payments SDK's CmsDPublicKeyEncryptedData (com.sylatix.mpsdk, served by no registry): data under the remote server's RSA public key.
package com.sylatix.mpsdk.componentinterface.crypto.keys;

public class CmsDPublicKeyEncryptedData extends EncryptedData {

    public CmsDPublicKeyEncryptedData(byte[] encryptedData) {
        super(encryptedData);
    }
}

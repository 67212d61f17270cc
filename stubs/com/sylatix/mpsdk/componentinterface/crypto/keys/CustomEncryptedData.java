// Stand-in for the payments SDK's CustomEncryptedData (com.sylatix.mpsdk, served by no registry): data under the key shared with the wallet.
package com.sylatix.mpsdk.componentinterface.crypto.keys;

public class CustomEncryptedData extends EncryptedData {

    public CustomEncryptedData(byte[] encryptedData) {
        super(encryptedData);
    }
}

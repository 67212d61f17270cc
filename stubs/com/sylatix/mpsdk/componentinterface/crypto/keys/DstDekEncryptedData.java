// Stand-in for the payments SDK's DstDekEncryptedData (com.sylatix.mpsdk, served by no registry): data under the data storage key.
package com.sylatix.mpsdk.componentinterface.crypto.keys;

public class DstDekEncryptedData extends EncryptedData {

    public DstDekEncryptedData(byte[] encryptedData) {
        super(encryptedData);
    }
}

// Stand-in for the payments SDK's WalletDekEncryptedData (com.sylatix.mpsdk, served by no registry): data under the wallet data key.
package com.sylatix.mpsdk.componentinterface.crypto.keys;

public class WalletDekEncryptedData extends EncryptedData {

    public WalletDekEncryptedData(byte[] encryptedData) {
        super(encryptedData);
    }
}

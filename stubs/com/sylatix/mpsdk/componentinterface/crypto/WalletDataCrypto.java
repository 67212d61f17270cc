// Stand-in for the payments SDK's WalletDataCrypto (com.sylatix.mpsdk, served by no registry).
package com.sylatix.mpsdk.componentinterface.crypto;

import com.sylatix.mpsdk.componentinterface.crypto.keys.CustomEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.WalletDekEncryptedData;

public interface WalletDataCrypto {

    WalletDekEncryptedData encryptWalletData(CustomEncryptedData dataToBeEncrypted);

    WalletDekEncryptedData encryptWalletData(byte[] walletDataKeyId, CustomEncryptedData dataToBeEncrypted);
}

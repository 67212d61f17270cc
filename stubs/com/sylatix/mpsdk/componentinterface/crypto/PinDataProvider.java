// Stand-in for the payments SDK's PinDataProvider (com.sylatix.mpsdk, served by no registry): handed in by the SDK.
package com.sylatix.mpsdk.componentinterface.crypto;

import com.sylatix.mpsdk.componentinterface.crypto.keys.WalletDekEncryptedData;

public interface PinDataProvider {

    WalletDekEncryptedData getEncryptedCurrentPin();
}

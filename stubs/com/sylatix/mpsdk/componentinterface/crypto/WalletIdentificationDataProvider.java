// Stand-in for the payments SDK's WalletIdentificationDataProvider (com.sylatix.mpsdk, served by no registry):
// handed in by the SDK.
package com.sylatix.mpsdk.componentinterface.crypto;

import com.sylatix.mpsdk.componentinterface.crypto.keys.WalletDekEncryptedData;

public interface WalletIdentificationDataProvider {

    byte[] getPaymentAppInstanceId();

    byte[] getPaymentAppProviderId();

    WalletDekEncryptedData getEncryptedDeviceFingerPrint();
}

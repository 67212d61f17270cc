// Stand-in for the payments SDK's DatabaseCrypto (com.sylatix.mpsdk, served by no registry):
// encryption and MACs of the data the SDK stores.
package com.sylatix.mpsdk.componentinterface.crypto;

import com.sylatix.mpsdk.componentinterface.crypto.keys.DstDekEncryptedData;

import java.security.GeneralSecurityException;

public interface DatabaseCrypto {

    DstDekEncryptedData encryptDataForStorage(byte[] dataToBeEncrypted) throws GeneralSecurityException;

    byte[] unencryptStoredDataForUse(DstDekEncryptedData encryptedData) throws GeneralSecurityException;

    byte[] generateMac(byte[] encryptedData) throws GeneralSecurityException;

    boolean isMacValid(byte[] encryptedData, byte[] mac) throws GeneralSecurityException;
}

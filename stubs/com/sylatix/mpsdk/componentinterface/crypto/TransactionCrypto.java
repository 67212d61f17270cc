// Stand-in for the payments SDK's TransactionCrypto (com.sylatix.mpsdk, served by no registry):
// the crypto of a payment transaction.
package com.sylatix.mpsdk.componentinterface.crypto;

import com.sylatix.mpsdk.componentinterface.crypto.keys.LocalDekEncryptedData;

import java.security.GeneralSecurityException;

public interface TransactionCrypto {

    int initIccKey(LocalDekEncryptedData encryptedIccKey) throws GeneralSecurityException;

    byte[] buildSignedDynamicApplicationData(byte[] ddaHeader, byte[] ddaTrailer, byte[] dadHeader, byte[] applicationData,
                                             LocalDekEncryptedData encryptedIdn) throws GeneralSecurityException;

    LocalDekEncryptedData deriveSessionKeyFromSingleUseKey(PinDataProvider pinDataProvider,
                                                           LocalDekEncryptedData encryptedSingleUseKey) throws GeneralSecurityException;

    TransactionCryptograms buildGenerateAcCryptograms(byte[] cryptogramInput, LocalDekEncryptedData encryptedUmdSessionKey,
                                                      LocalDekEncryptedData encryptedMdSessionKey) throws GeneralSecurityException;

    TransactionCryptograms buildComputeCcCryptograms(byte[] cryptogramInput, LocalDekEncryptedData encryptedContactlessUmdSessionKey,
                                                     LocalDekEncryptedData encryptedContactlessMdSessionKey) throws GeneralSecurityException;

    interface TransactionCryptograms {

        byte[] getUmdCryptogram();

        byte[] getMdCryptogram();
    }
}

// Stand-in for the payments SDK's RemoteManagementCrypto (com.sylatix.mpsdk, served by no registry):
// the crypto of the messages exchanged with the remote management server.
package com.sylatix.mpsdk.componentinterface.crypto;

import com.sylatix.mpsdk.componentinterface.crypto.keys.CmsDPublicKeyEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.DekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.IccKekEncryptedKey;
import com.sylatix.mpsdk.componentinterface.crypto.keys.LocalDekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RMKekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RgkEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.TransportKeyEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.WalletDekEncryptedData;

import java.security.GeneralSecurityException;

public interface RemoteManagementCrypto {

    LocalDekEncryptedData encryptDataUsingLocalDekKey(byte[] dataToBeEncrypted) throws GeneralSecurityException;

    LocalDekEncryptedData encryptSessionKey(byte[] dataToBeEncrypted);

    RMKekEncryptedData encryptDataUsingRemoteKekKey(byte[] dataToBeEncrypted) throws GeneralSecurityException;

    RMKekEncryptedData generateEncryptedRgk() throws GeneralSecurityException;

    CmsDPublicKeyEncryptedData createSignedRgk(RMKekEncryptedData encryptedRgk, byte[] cmsdPublicKey) throws GeneralSecurityException;

    RMKekEncryptedData exchangeRgkForRmKek(RMKekEncryptedData encryptedRgk, RgkEncryptedData rgkEncryptedData);

    byte[] decryptPushedRemoteData(RMKekEncryptedData encryptedTransportKey, RMKekEncryptedData encryptedMacKey,
                                   byte[] encryptedPushedRemoteData) throws GeneralSecurityException;

    byte[] calculateAuthenticationCode(SessionData sessionData, byte[] mobileKeySetId,
                                       WalletIdentificationDataProvider walletIdentificationDataProvider) throws GeneralSecurityException;

    LocalDekEncryptedData exchangeIccKekForLocalDek(DekEncryptedData dekEncryptedIccKek, RMKekEncryptedData remoteManagementKekEncryptedDekKey,
                                                    IccKekEncryptedKey iccKeyEncryptedData) throws GeneralSecurityException;

    LocalDekEncryptedData exchangeDekForLocalDek(DekEncryptedData dekEncryptedData, RMKekEncryptedData encryptedDekKey) throws GeneralSecurityException;

    LocalDekEncryptedData getLocalDekEncryptedIdn(RMKekEncryptedData encryptedDekKey, DekEncryptedData encryptedIdn) throws GeneralSecurityException;

    TransportKeyEncryptedData buildRemoteServiceRequest(RMKekEncryptedData encryptedTransportKey, RMKekEncryptedData encryptedMacKey,
                                                        byte[] serviceRequestData, WalletIdentificationDataProvider walletIdentificationDataProvider,
                                                        SessionData sessionData, int counter) throws GeneralSecurityException;

    byte[] decryptRemoteServiceResponse(RMKekEncryptedData encryptedTransportKey, RMKekEncryptedData encryptedMacKey,
                                        TransportKeyEncryptedData encryptedResponseData, SessionData sessionData) throws GeneralSecurityException;

    RgkEncryptedData encryptPinBlockWithRgk(RMKekEncryptedData encryptedRgk, WalletIdentificationDataProvider walletIdentificationDataProvider,
                                            WalletDekEncryptedData walletDekEncryptedData) throws GeneralSecurityException;

    DekEncryptedData encryptPinBlockWithDek(RMKekEncryptedData encryptedDekKey, WalletIdentificationDataProvider walletIdentificationDataProvider,
                                            WalletDekEncryptedData walletDekEncryptedData) throws GeneralSecurityException;
}

/*
 * Declares the key operations a rollover needs: make a unique key id, create a key under an alias
 * and key id, encrypt and decrypt data with that key, and remove the key by its id alone.
 */
package com.sylatix.mpsdksample.androidcryptoengine;

import java.security.GeneralSecurityException;
import java.security.KeyStoreException;

public interface RolloverHelper {

    public abstract String createUniqueKeyId();

    public abstract void createKey(String keystoreAlias, String keyId) throws GeneralSecurityException;

    public abstract byte[] encryptData(String keystoreAlias, String keyId, byte[] dataToEncrypt) throws GeneralSecurityException;

    public abstract byte[] decryptData(String keystoreAlias, String keyId, byte[] encryptedData) throws GeneralSecurityException;

    public abstract void removeKey(String keyId) throws KeyStoreException;

}

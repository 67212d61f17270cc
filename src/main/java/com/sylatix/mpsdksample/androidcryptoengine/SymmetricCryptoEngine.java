/*
 * Implements the engine's key and crypto hooks on the Android keystore. generateKey creates or
 * reuses an AES-CTR keystore entry named by keyId and pairs it with an McbpCryptoEngineCipher kept
 * in mCiphers, while generateMacKey imports an HMAC key, and both cache the key in mKeys.
 * encryptData and unencryptData look the cipher up by keyId, and macData the cached key, so the
 * matching generate call must have run first. The keystoreAlias arguments are only logged.
 */
package com.sylatix.mpsdksample.androidcryptoengine;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.security.keystore.KeyProtection;

import com.sylatix.mpsdk.componentinterface.SecurityIncidentService;
import com.sylatix.mpsdk.utils.Utils;
import com.sylatix.mpsdk.utils.log.LogUtils;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.util.Map;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

// Implements MDES SDK CryptoEngine using symmetric crypto for Android API levels >= 23
@TargetApi(23)
public class SymmetricCryptoEngine extends McbpCryptoEngine {

    LogUtils mLogUtils = LogUtils.getInstance("ANDROID_CRYPTO | " + SymmetricCryptoEngine.class.getName());
    /**
     * Names both the algorithm of the imported MAC key and the Mac instance in macData; HmacSHA512
     * gives a 64-byte result.
     */
    private final String MAC_ALGORITHM = "HmacSHA512";
    private final String PREF_IV = "IV";

    // Constructs a symmetric CryptoEngine
    public SymmetricCryptoEngine(Context context) throws GeneralSecurityException, IOException {
        super(context);
        initializeSymmetricEngine();
    }

    // Constructs a symmetric CryptoEngine
    public SymmetricCryptoEngine(Context context, SecurityIncidentService securityIncidentService) throws GeneralSecurityException, IOException {
        super(context, securityIncidentService);
        initializeSymmetricEngine();
    }

    /**
     * Adds nothing beyond the superclass initialize, so both constructors run it right after the
     * superclass constructor.
     */
    private void initializeSymmetricEngine() throws GeneralSecurityException {
        super.initialize();
    }

    /**
     * Clears the stored and in-memory IV of every cipher in mCiphers; keys and map entries stay,
     * and it returns true without checking anything.
     */
    @Override
    boolean wipeSpecificCryptoParameters() {
        for (Map.Entry<String, McbpCryptoEngineCipher> mcbpCipher : mCiphers.entrySet()) {
            mcbpCipher.getValue().wipe();
        }
        return true;
    }

    @Override
    void generateKey(String keystoreAlias, String keyId) throws GeneralSecurityException {

        mLogUtils.beginLog("generateKey");
        mLogUtils.debugLog("keystoreAlias %s and keyId %s", keystoreAlias, keyId);
        try {

            // A null result means the keystore has no entry under keyId, so one is generated; an
            // existing entry is reused.
            SecretKey secretKey = getKey(keystoreAlias, keyId);

            // If the key already exists, reuse it; otherwise generate it.
            if (secretKey == null) {
                // Generate key
                KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", KEYSTORE_PROVIDER);
                // The entry is created under keyId, which is why getKey can read it back below;
                // CTR with no padding matches the AES/CTR/NoPadding transformation the cipher
                // class requests.
                KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(keyId, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CTR)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setRandomizedEncryptionRequired(false)   // Allows the stored IV to be supplied when encrypting.
                        .build();

                keyGenerator.init(spec);
                keyGenerator.generateKey();
                // The key is reread from the keystore rather than taken from the generator's
                // return value.
                secretKey = getKey(keystoreAlias, keyId);
            }

            // A repeated keyId overwrites both the cached key and its cipher.
            mKeys.put(keyId, secretKey);

            // The cipher loads the IV saved under its keyId, or creates and saves one, and returns
            // only after both of its ciphers are initialised, so a second generateKey for the same
            // keyId reuses the saved IV.
            McbpCryptoEngineCipher mcbpCipher = new McbpCryptoEngineCipher(secretKey, keyId, mSharedPreferences);
            mCiphers.put(keyId, mcbpCipher);

        } catch (Exception e) {
            e.printStackTrace();
            throw new GeneralSecurityException(e);
        } finally {
            mLogUtils.endLog("generateKey");
        }
    }

    @Override
    void generateMacKey(String keyStoreAlias, String keyId) throws GeneralSecurityException {
        mLogUtils.beginLog("generateMacKey");
        mLogUtils.debugLog("keyStoreAlias %s and keyId %s", keyStoreAlias, keyId);

        SecretKey secretKey = getKey(keyStoreAlias, keyId);

        // The 16 bytes from getRandom become the key, imported under keyId for signing only;
        // unlike generateKey, exceptions here propagate unwrapped.
        if (secretKey == null) {
            // Generate mac key
            secretKey = new SecretKeySpec(getRandom(16), MAC_ALGORITHM);
            mKeyStore.setEntry(keyId, new KeyStore.SecretKeyEntry(secretKey), new KeyProtection.Builder(KeyProperties.PURPOSE_SIGN).build());
        }

        // macData reads the key from this cache, not from the keystore.
        mKeys.put(keyId, secretKey);
        mLogUtils.endLog("generateMacKey");
    }

    @Override
    SecretKey getKey(String keystoreAlias, String keyId) throws UnrecoverableEntryException, NoSuchAlgorithmException, KeyStoreException {
        mLogUtils.beginLog("getKey");
        mLogUtils.debugLog("keystoreAlias %s and keyId %s", keystoreAlias, keyId);
        mLogUtils.endLog("getKey");
        // Looks up by keyId with no password; KeyStore.getKey returns null when no entry exists,
        // which both generate methods rely on.
        return (SecretKey) mKeyStore.getKey(keyId, null);
    }

    @Override
    void deleteKey(String keyId) throws KeyStoreException {
        mLogUtils.beginLog("deleteKey");
        mLogUtils.debugLog("keyId %s", keyId);
        // A null keyId does nothing; the entry leaves the keystore and mKeys, but its cipher stays
        // in mCiphers and its IV preference is kept.
        if (keyId != null) {
            mKeyStore.deleteEntry(keyId);
            mKeys.remove(keyId);
        }
        mLogUtils.endLog("getKey");
    }

    @Override
    byte[] macData(String keyStoreAlias, String keyId, byte[] dataToMac) throws UnrecoverableEntryException, NoSuchAlgorithmException, KeyStoreException, InvalidKeyException {
        mLogUtils.beginLog("macData");
        mLogUtils.debugLog("keyStoreAlias %s and keyId  %s", keyStoreAlias, keyId);
        mLogUtils.debugLog("dataToMac= " + Utils.fromByteArrayToHexString(dataToMac));

        // Requires an entry for keyId in mKeys, normally put there by generateMacKey.
        SecretKey secretKey = mKeys.get(keyId);
        Mac mac = Mac.getInstance(MAC_ALGORITHM);
        mac.init(secretKey);
        byte[] macResult = mac.doFinal(dataToMac);
        mLogUtils.debugLog("macData Result: %s", Utils.fromByteArrayToHexString(macResult));
        mLogUtils.endLog("macData");

        return macResult;
    }

    @SuppressLint("CommitPrefEdits")
    @Override
    byte[] encryptData(String keystoreAlias, String keyId, byte[] dataToEncrypt) throws GeneralSecurityException {
        mLogUtils.beginLog("macData");
        mLogUtils.debugLog("keystoreAlias %s and keyId %s", keystoreAlias, keyId);
        mLogUtils.debugLog("dataToEncrypt");

        try {

            mLogUtils.debugLog("PERF McbpCipher.encrypt()\t\tb\t%s", System.currentTimeMillis());
            // Requires a cipher for keyId from generateKey. Each call starts the counter from the
            // stored IV, so the output is as long as the input and each ciphertext decrypts on its
            // own.
            byte[] encryptedData = mCiphers.get(keyId).encrypt(dataToEncrypt);
            mLogUtils.debugLog("PERF McbpCipher.encrypt()\t\te\t%s", System.currentTimeMillis());
            mLogUtils.debugLog("encryptedData", Utils.fromByteArrayToHexString(encryptedData));
            return encryptedData;

        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            mLogUtils.errorLog(e, "error in macdata");
            throw e;

        } finally {
            mLogUtils.endLog("macData");
        }
    }


    @Override
    byte[] unencryptData(String keystoreAlias, String keyId, byte[] encryptedData) throws GeneralSecurityException {
        mLogUtils.beginLog("unencryptData");
        mLogUtils.debugLog("keystoreAlias %s and keyId %s", keystoreAlias, keyId);
        mLogUtils.debugLog("encryptedData", Utils.fromByteArrayToHexString(encryptedData));

        try {
            mLogUtils.debugLog("PERF McbpCipher.decrypt()\t\tb\t%s", System.currentTimeMillis());
            // Uses the same key and stored IV as encryption, so it recovers the plaintext only for
            // data encrypted under this keyId with the current IV.
            byte[] unencryptedData = mCiphers.get(keyId).decrypt(encryptedData);
            mLogUtils.debugLog("PERF McbpCipher.decrypt()\t\te\t%s", System.currentTimeMillis());
            mLogUtils.debugLog("unencryptData Result length: %s", unencryptedData == null ? 0 : unencryptedData.length);
            return unencryptedData;

        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            mLogUtils.errorLog("error in unencryptData");
            throw e;

        } finally {
            mLogUtils.endLog("unencryptData");
        }
    }

}

package com.sylatix.mpsdksample.androidcryptoengine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.security.KeyPairGeneratorSpec;

import com.sylatix.mpsdk.componentinterface.SecurityIncidentService;
import com.sylatix.mpsdk.utils.Utils;
import com.sylatix.mpsdk.utils.log.LogUtils;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * Uses an RSA key pair in the Android key store as KEK to wrap the AES keys it generates.
 */

public class AsymmetricCryptoEngine extends McbpCryptoEngine {

    /**
     * HMAC-SHA512 output is always 64 bytes, whatever the length of the data or the key.
     */
    private final String MAC_ALGORITHM = "HmacSHA512";

    private final Context mContext;

    private KeyPairGenerator mKeyPairGenerator;

    private Cipher mKekCipher;

    private Cipher mCipher;


    /**
     * Simple logging facility
     */
    LogUtils mLogUtils = LogUtils.getInstance("ANDROID_CRYPTO | " + AsymmetricCryptoEngine.class.getName());

    public AsymmetricCryptoEngine(Context context)
            throws GeneralSecurityException, IOException {
        super(context);
        mContext = context;
        initialiseAsymmetricEngine();
    }

    public AsymmetricCryptoEngine(Context context, SecurityIncidentService securityIncidentService)
            throws GeneralSecurityException, IOException {
        super(context, securityIncidentService);
        mContext = context;
        initialiseAsymmetricEngine();
    }

    private void initialiseAsymmetricEngine() throws GeneralSecurityException {
        long time = System.currentTimeMillis();

        mLogUtils.beginLog("initialiseAsymmetricEngine");

        // The pair is created through KEYSTORE_PROVIDER, so generateKey can later find it under
        // its alias in mKeyStore.
        mKeyPairGenerator = KeyPairGenerator.getInstance("RSA", KEYSTORE_PROVIDER);
        // With the 2048-bit KEK, PKCS#1 padding wraps up to 245 bytes. The 16-byte DEK fits and
        // always wraps to 256 bytes, which is stored as 512 hex characters.
        mKekCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        mCipher = Cipher.getInstance("AES/ECB/PKCS7Padding");

        super.initialize();

        mLogUtils.debugLog("initialiseAsymmetricEngine took %s ms", System.currentTimeMillis() - time);
        mLogUtils.endLog("initialiseAsymmetricEngine");
    }

    /**
     * Clears this engine's ciphers and key pair generator and deletes its KEK entries from the
     * key store; returns whether the deletions succeeded.
     */
    @Override boolean wipeSpecificCryptoParameters() {

        mLogUtils.beginLog("wipeSpecificCryptoParameters");

        long time = System.currentTimeMillis();

        // After a wipe, generateKey and getKey fail because these fields are null. Only the
        // constructors fill them, so build a new engine rather than reusing this one.
        mKeyPairGenerator = null;

        mCipher = null;

        mKekCipher = null;

        boolean isWiped = true;

        // All deletions share one try block. The first KeyStoreException skips the remaining
        // aliases and makes the method return false. Wrapped DEKs in mSharedPreferences are not
        // touched here.
        try {
            mKeyStore.deleteEntry(CRYPTO_DST_DEK_KEK);
            mKeyStore.deleteEntry(CRYPTO_RM_KEK_KEK);
            mKeyStore.deleteEntry(CRYPTO_L_DEK_KEK);
            mKeyStore.deleteEntry(CRYPTO_W_DEK_KEK);
            mKeyStore.deleteEntry(CRYPTO_DST_MAC_KEK);

        } catch (KeyStoreException e) {
            e.printStackTrace();
            isWiped = false;
        }

        mLogUtils.debugLog("wipeSpecificCryptoParameters took %s ms", System.currentTimeMillis() - time);
        mLogUtils.endLog("wipeSpecificCryptoParameters");

        return isWiped;
    }

    /**
     * generateKey() makes sure a wrapped AES key exists for the key id and caches it with its cipher
     *
     * @param keystoreAlias - Mastercard Keystore mnemonic used to generate the key
     * @param keyId - The ID we will associate the key with
     *
     * @throws GeneralSecurityException
     */
    @Override
    @SuppressLint("CommitPrefEdits")
    synchronized void generateKey(String keystoreAlias, String keyId) throws GeneralSecurityException {

        mLogUtils.beginLog("generateKey");

        long time = System.currentTimeMillis();

        mLogUtils.debugLog("keystoreAlias %s and keyId %s", keystoreAlias, keyId);

        // Synchronized because mKekCipher is shared state: an init and doFinal from another thread
        // must not interleave with this one.
        SecretKey secretKey = null;

        /**
         * If we already have a key for the id, reuse it
         */
        secretKey = getKey(keystoreAlias, keyId);

        // A new RSA pair is made only when the alias is absent. Otherwise the existing public key
        // is reused, so every key id under one alias is wrapped by the same KEK.
        if (secretKey == null) {

            PublicKey publicKey = null;

            /**
             * If the key store has no entry for the alias, generate a new RSA KEK key pair
             */
            if (!mKeyStore.containsAlias(keystoreAlias)) {

                Calendar notBefore = Calendar.getInstance();
                Calendar notAfter = Calendar.getInstance();

                // The KEK certificate runs from now until 20 years from now, with serial number 1.
                notAfter.add(Calendar.YEAR, 20);

                KeyPairGeneratorSpec parameterSpec = new KeyPairGeneratorSpec.Builder(mContext)
                        .setAlias(keystoreAlias)
                        .setKeyType("RSA")
                        .setSubject(new X500Principal("CN=" + keystoreAlias + ", O=MasterCard"))
                        .setSerialNumber(BigInteger.ONE)
                        .setStartDate(notBefore.getTime())
                        .setEndDate(notAfter.getTime())
                        .setKeySize(2048)
                        .build();

                mKeyPairGenerator.initialize(parameterSpec);

                KeyPair kp = mKeyPairGenerator.generateKeyPair();

                publicKey = kp.getPublic();
            } else {

                Certificate certificate = mKeyStore.getCertificate(keystoreAlias);

                publicKey = certificate.getPublicKey();
            }

            // 16 random bytes give an AES-128 data key.
            byte[] dek = getRandom(16);

            mKekCipher.init(Cipher.ENCRYPT_MODE, publicKey);

            byte[] encryptedDek =  mKekCipher.doFinal(dek);

            // The key id is the preference name, so generating again for an id that has no stored
            // value would overwrite nothing. A stored value is always reused above instead.
            mSharedPreferences.edit().putString(keyId, new String(Hex.encodeHex(encryptedDek))).commit();

            // The DEK is read back through the private key instead of using it directly. This way
            // the cached key is the one later calls will unwrap from preferences.
            secretKey = getKey(keystoreAlias, keyId);
        }

        // The cache entries are replaced even when the key was reused. encryptData and
        // unencryptData depend on the mCiphers entry made here.
        mKeys.put(keyId, secretKey);

        mCiphers.put(keyId, new McbpCryptoEngineCipher(secretKey, keyId, mSharedPreferences));

        mLogUtils.debugLog("generateKey took %s ms", System.currentTimeMillis() - time);
        mLogUtils.endLog("generateKey");
    }

    /**
     * generateMacKey() generates the MAC key the same way as generateKey()
     * @param keystoreAlias - Mastercard Keystore mnemonic used to generate the key
     * @param keyId - The ID we will associate the key with
     * @throws GeneralSecurityException
     */
    @Override
    void generateMacKey(String keystoreAlias, String keyId) throws GeneralSecurityException {

        long time = System.currentTimeMillis();

        mLogUtils.beginLog("generateMacKey");

        mLogUtils.debugLog("keystoreAlias %s keyId %s", keystoreAlias, keyId);

        // A MAC key is the same 16-byte key with the "AES" label. HmacSHA512 accepts keys of any
        // length, so no separate format is needed.
        generateKey(keystoreAlias, keyId);

        mLogUtils.debugLog("generateMacKey took %s ms", System.currentTimeMillis() - time);
        mLogUtils.endLog("generateMacKey");
    }

    /**
     * getKey() unwraps the stored AES key for the key id with the RSA KEK
     *
     * @param keystoreAlias - Mastercard Keystore mnemonic used to generate the key
     * @param keyId - The ID the key is associated with
     *
     * @return -SecretKey, or null if no key is stored for the id
     *
     * @throws GeneralSecurityException
     */
    @Override
    synchronized SecretKey getKey(String keystoreAlias, String keyId) throws GeneralSecurityException {

        // Synchronized for the same reason as generateKey: the unwrap below re-initialises the
        // shared mKekCipher.
        long time = System.currentTimeMillis();

        mLogUtils.beginLog("getKey");

        mLogUtils.debugLog("keystoreAlias %s keyId %s", keystoreAlias, keyId);

        SecretKey secretKey = null;

       /* See if the key already exists... */
        String encryptedHexDekFromPrefs = mSharedPreferences.getString(keyId, null);

        // When no value is stored under keyId, nothing is unwrapped and null is returned.
        if (encryptedHexDekFromPrefs != null) {

            byte[] encryptedDek = new byte[0];

            try {
                // Hex text of odd length cannot be decoded. It is reported as a
                // GeneralSecurityException, so callers deal with a single exception type.
                encryptedDek = Hex.decodeHex(encryptedHexDekFromPrefs.toCharArray());
            } catch (DecoderException e) {
                throw new GeneralSecurityException("Stored Encrypted Key cannot have odd number of characters");
            }

            // The entry is read without a protection parameter, and the key store holds the KEK as
            // a private key entry.
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) mKeyStore.getEntry(keystoreAlias, null);

            RSAPrivateKey privateKey = (RSAPrivateKey) privateKeyEntry.getPrivateKey();

            mKekCipher.init(Cipher.DECRYPT_MODE, privateKey);

            byte[] dek = mKekCipher.doFinal(encryptedDek);

            secretKey = new SecretKeySpec(dek, 0, dek.length, "AES");
        }

        mLogUtils.debugLog("getKey took %s ms", System.currentTimeMillis() - time);
        mLogUtils.endLog("getKey");

        return secretKey;
    }

    /**
     * deleteKey() will remove the key from SharedPrefences
     *
     * @param keyId keyID of the key to remove
     * @throws KeyStoreException
     */
    @Override
    @SuppressLint("CommitPrefEdits")
    void deleteKey(String keyId) throws KeyStoreException {

        long time = System.currentTimeMillis();

        mLogUtils.beginLog("deleteKey");

        mLogUtils.debugLog("keyId %s", keyId);

        // Only the wrapped DEK in preferences is removed. The KEK and the mKeys and mCiphers
        // entries for keyId stay in place.
        mSharedPreferences.edit().remove(keyId).commit();

        mLogUtils.debugLog("deleteKey took %s ms", System.currentTimeMillis() - time);
        mLogUtils.endLog("deleteKey");
    }

    /**
     * macData() computes an HMAC over the data with the key of the key id
     *
     * @param keyStoreAlias - Mastercard Keystore mnemonic used to generate the key
     * @param keyId - The ID the key is associated with
     * @param dataToMac - array of bytes to generate a MAC over
     *
     * @return byte array
     *
     * @throws GeneralSecurityException
     */
    @Override
    byte[] macData(String keyStoreAlias, String keyId, byte[] dataToMac) throws GeneralSecurityException {

        long time = System.currentTimeMillis();

        mLogUtils.beginLog("macData");

        mLogUtils.debugLog("keyStoreAlias %s keyId %s ", keyStoreAlias, keyId);
        mLogUtils.debugLog("dataToMac= " + Utils.fromByteArrayToHexString(dataToMac));

        // The key is unwrapped from preferences on every call, not taken from mKeys. So a MAC key
        // needs only a stored value, not an earlier generateKey on this instance.
        SecretKey macKey = getKey(keyStoreAlias, keyId);

        Mac mac = Mac.getInstance(MAC_ALGORITHM);

        mac.init(macKey);

        byte[] returnValue = mac.doFinal(dataToMac);

        mLogUtils.debugLog("macData took %s ms", System.currentTimeMillis() - time);
        mLogUtils.debugLog("macData= " + Utils.fromByteArrayToHexString(returnValue));

        mLogUtils.endLog("macData");

        return returnValue;
    }

    /**
     * encryptData() will return encrypted data using the key
     * @param keystoreAlias - Mastercard Keystore mnemonic used to generate the key
     * @param keyId - The ID the key is associated with
     * @param dataToEncrypt - The array of bytes to encrypt
     * @return  byte array of encrypted data
     * @throws GeneralSecurityException
     */
    @Override
    synchronized byte[] encryptData(String keystoreAlias, String keyId, byte[] dataToEncrypt)
            throws GeneralSecurityException
    {
        long time = System.currentTimeMillis();
        mLogUtils.beginLog("encryptData");
        mLogUtils.debugLog("keyStoreAlias %s keyId %s ", keystoreAlias, keyId);

        try {
            // Precondition: generateKey must have run for keyId on this engine. Otherwise
            // mCiphers.get returns null and this line throws NullPointerException.
            byte[] returnValue = mCiphers.get(keyId).encrypt(dataToEncrypt);

            mLogUtils.debugLog("encryptData took %s ms", System.currentTimeMillis() - time);
            mLogUtils.debugLog("macData= " + Utils.fromByteArrayToHexString(returnValue));
            return returnValue;

        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            throw e;
        } finally {
            mLogUtils.endLog("encryptData");
        }
    }

    /**
     * unencryptData() will return decrypted data using the key
     *
     * @param keystoreAlias       to identify the data
     * @param keyId ID of the key associated with the data
     * @param encryptedData    encrypted data to decrypt
     * @return array of bytes of the decrypted data
     * @throws GeneralSecurityException
     */
    @Override
    synchronized byte[] unencryptData(String keystoreAlias, String keyId, byte[] encryptedData) throws GeneralSecurityException
    {
        mLogUtils.beginLog("unencryptData");
        mLogUtils.debugLog("keyStoreAlias %s keyId %s ", keystoreAlias, keyId);
        mLogUtils.debugLog("encryptedData= " + Utils.fromByteArrayToHexString(encryptedData));
        try {
            mLogUtils.debugLog("PERF mCipher.doFinal\t\tb\t%s", System.currentTimeMillis());
            // Same precondition as encryptData: the cipher comes from mCiphers, which only
            // generateKey fills.
            byte[] finalResult = mCiphers.get(keyId).decrypt(encryptedData);
            mLogUtils.debugLog("PERF doFinal\t\te\t%s", System.currentTimeMillis());
            return finalResult;

        }  catch (GeneralSecurityException e) {
            e.printStackTrace();
            throw e;
        } finally {
            mLogUtils.endLog("unencryptData");
        }
    }
}

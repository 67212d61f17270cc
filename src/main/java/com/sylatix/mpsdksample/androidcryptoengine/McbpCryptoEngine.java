/*
 * Abstract base for the SDK's cryptography. It keeps five families of symmetric keys in the
 * Android KeyStore: data-storage encryption, data-storage MAC, remote-management KEK, local DEK
 * and wallet DEK. Each key is found by a keystore alias constant plus a key id stored in
 * SharedPreferences. Subclasses supply the primitives that generate, use and delete those keystore
 * keys. initialize() must run before any other call: it creates key ids and keys, runs warmUp, and
 * builds one KeyLifeCycleManagerImpl per family for rollover. Public operations unwrap secrets
 * through Futures on a shared thread pool, transform them with software AES, DES, 3DES, HMAC and
 * RSA helpers, then re-wrap the result. The raw RSA cipher is a static field shared by every
 * instance; initIccKey sets it and buildSignedDynamicApplicationData uses it.
 */
package com.sylatix.mpsdksample.androidcryptoengine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.sylatix.mpsdk.componentinterface.SecurityIncidentService;
import com.sylatix.mpsdk.componentinterface.crypto.DatabaseCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.DatabaseUpgradeCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.KeyLifeCycleManager;
import com.sylatix.mpsdk.componentinterface.crypto.McbpCryptoServices;
import com.sylatix.mpsdk.componentinterface.crypto.PinDataProvider;
import com.sylatix.mpsdk.componentinterface.crypto.RemoteManagementCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.SessionData;
import com.sylatix.mpsdk.componentinterface.crypto.TransactionCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.WalletDataCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.WalletIdentificationDataProvider;
import com.sylatix.mpsdk.componentinterface.crypto.keys.CmsDPublicKeyEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.CustomEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.DekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.DstDekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.IccKekEncryptedKey;
import com.sylatix.mpsdk.componentinterface.crypto.keys.LocalDekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RMKekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RgkEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.TransportKeyEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.WalletDekEncryptedData;
import com.sylatix.mpsdk.utils.Utils;
import com.sylatix.mpsdk.utils.bytes.ByteArray;
import com.sylatix.mpsdk.utils.log.LogUtils;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

/**
 * Abstract class implementing some common cryptographic features.
 */
public abstract class McbpCryptoEngine
        implements McbpCryptoServices,
        DatabaseCrypto,
        WalletDataCrypto,
        RemoteManagementCrypto,
        TransactionCrypto,
        DatabaseUpgradeCrypto {

    /**
     * Logger shared by all instances; the tag combines a fixed prefix with the class name.
     */
    private static LogUtils sLogUtils =
            LogUtils.getInstance("ANDROID_CRYPTO | " + McbpCryptoEngine.class.getName());

    /** Stores crypto keys */
    protected Map<String, SecretKey> mKeys;

    /**
     * Size of the fixed thread pool that runs every keystore encrypt and decrypt submitted through
     * the Future-returning helpers.
     */
    private final int DEFAULT_NUM_THREADS = 10;

    private final ExecutorService mExecutorService;

    /**
     * Static, so one initialised RSA private-key cipher is shared across all engine instances. It
     * stays null until initRsaPrivate runs, and any later initRsaKey call replaces it.
     * buildSignedDynamicApplicationData calls doFinal on it directly, so initIccKey must have run
     * first.
     */
    private static Cipher rsaCipher = null;

    /**
     * Modulus length in whole bytes (n.bitLength() / 8), stored together with rsaCipher; for
     * example a 1024-bit modulus gives 128. buildSignedDynamicApplicationData uses it to size the
     * block it signs.
     */
    private static int rsaCipherKeyLength = 0;

    /**
     * AES block length in bytes. It is also the length of the generated RGK, the minimum
     * ciphertext length accepted by decryptPushedRemoteData, and the length of the DES key used in
     * warmUp.
     */
    private final int DEFAULT_BLOCK_SIZE = 16;

    /**
     * Rollover manager for the data-storage DEK. It is built at the end of initialize, so it is
     * null until then and wipeCryptoParameters depends on it.
     */
    private KeyLifeCycleManager mDatabaseStorageKeyManager;

    private KeyLifeCycleManager mLocalDataEncryptionKeyManager;

    private KeyLifeCycleManager mRemoteManagementKeyEncryptionKeyManager;

    private KeyLifeCycleManager mWalletDataEncryptionKeyManager;

    private KeyLifeCycleManager mDatabaseStorageMacKeyManager;

    /**
     * Created empty by the constructor and left for subclasses; nothing in this class reads or
     * writes its entries.
     */
    protected Map<String, McbpCryptoEngineCipher> mCiphers;

    /**
     * Set only by the two-argument constructor; it stays null when the single-argument constructor
     * is used.
     */
    private SecurityIncidentService mSecurityIncidentService;

    //Below are preferences file related constants
    static final String PREFERENCES_FILE = "SymmetricCryptoKeyIds";

    /**
     * keyStore instance keeping reference to android key store
     * Constants
     */
    protected final String KEYSTORE_PROVIDER = "AndroidKeyStore";

    /**
     * AndroidKeyStore instance, loaded in the constructor. generateUniqueKeyId queries it so that
     * a new key id does not match an existing alias.
     */
    protected final KeyStore mKeyStore;

    /**
     * Share preferences, used to store keyIds in preference file
     * Constant names
     */
    protected final SharedPreferences mSharedPreferences;

    /**
     * SharedPreferences entry names. Each CUR_* entry holds the key id that the encrypt and
     * decrypt helpers use now. The matching ALT_* entry is handed to KeyLifeCycleManagerImpl
     * alongside it for rollover.
     */
    private final String CUR_DST_DEK_KEY_ID = "CUR_DST_DEK_KEY_ID";

    private final String CUR_RM_KEK_KEY_ID = "CUR_RM_KEK_KEY_ID";

    private final String CUR_L_DEK_KEY_ID = "CUR_L_DEK_KEY_ID";

    private final String CUR_W_DEK_KEY_ID = "CUR_W_DEK_KEY_ID";

    private final String CUR_DST_MAC_KEY_ID = "CUR_DST_MAC_KEY_ID";

    /**
     * ALT_* entries are never written by this class. Only the KeyLifeCycleManagerImpl instances
     * built in initialize receive these names.
     */
    private final String ALT_DST_MAC_KEY_ID = "ALT_DST_MAC_KEY_ID";

    private final String ALT_DST_DEK_KEY_ID = "ALT_DST_DEK_KEY_ID";

    private final String ALT_RM_KEK_KEY_ID = "ALT_RM_KEK_KEY_ID";

    private final String ALT_L_DEK_KEY_ID = "ALT_L_DEK_KEY_ID";

    private final String ALT_W_DEK_KEY_ID = "ALT_W_DEK_KEY_ID";

    /**
     * keys stored in android keyStore
     * Constant names
     */
    protected final String CRYPTO_DST_DEK_KEK = "CRYPTO_DST_DEK_KEK";

    protected final String CRYPTO_RM_KEK_KEK = "CRYPTO_RM_KEK_KEK";

    protected final String CRYPTO_L_DEK_KEK = "CRYPTO_L_DEK_KEK";

    protected final String CRYPTO_W_DEK_KEK = "CRYPTO_W_DEK_KEK";

    /**
     * The storage MAC alias is the only one whose key is created with generateMacKey rather than
     * generateKey, both at start-up and in macRolloverHelper.
     */
    protected final String CRYPTO_DST_MAC_KEK = "CRYPTO_DST_MAC_KEK";

    /**
     * Constructor.
     *
     * @param context          instance of Context
     * @param securityIncidentService
     * @throws GeneralSecurityException generic crypto exception
     * @throws IOException              thrown when the key store cannot be loaded
     */
    public McbpCryptoEngine(Context context,
                            SecurityIncidentService securityIncidentService)
            throws GeneralSecurityException, IOException {
        // Delegating first means the preferences, keystore, maps and thread pool exist before the
        // incident service is stored.
        this(context);
        mSecurityIncidentService = securityIncidentService;
    }

    private SecurityIncidentService getSecurityIncidentService() {
        return mSecurityIncidentService;
    }

    /**
     * Constructor.
     *
     * @param context          instance of Context
     * @throws GeneralSecurityException generic crypto exception
     * @throws IOException              thrown when the key store cannot be loaded
     */
    public McbpCryptoEngine(Context context)
            throws GeneralSecurityException, IOException {
        // One private preferences file holds every CUR_* and ALT_* key id, and it is shared with
        // the KeyLifeCycleManagerImpl instances.
        mSharedPreferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        mKeyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
        // The AndroidKeyStore needs no input stream or password, so it is loaded with null. A load
        // failure surfaces as the IOException or GeneralSecurityException declared by the
        // constructor.
        mKeyStore.load(null);
        mKeys = new HashMap<String, SecretKey>();
        mCiphers = new HashMap<String, McbpCryptoEngineCipher>();
        // The pool is created eagerly here, so every Future-returning helper can run right after
        // construction, even before initialize.
        mExecutorService = Executors.newFixedThreadPool(DEFAULT_NUM_THREADS);
    }

    /**
     * Generates the keys and key managers and warms up the crypto
     * service so that following calls are fast
     *
     * @throws GeneralSecurityException
     */
    protected void initialize() throws GeneralSecurityException {
        // Order matters: key ids must exist before keys are generated, keys must exist before
        // warmUp encrypts with them, and the managers are built last.
        sLogUtils.beginLog("initialize");
        try {
            /**
             * generate keyIds for all allowed CryptoData Types, generate and store keys
             * in androidKeyStore using generated keyIds
             */
            if (getKeyId(CUR_DST_DEK_KEY_ID) == null || getKey(CRYPTO_DST_DEK_KEK, getKeyId(CUR_DST_DEK_KEY_ID)) == null) {
                // Only the data-storage DEK id and its key are checked. If either is missing,
                // generateKeyIds writes fresh ids for all five CUR_* entries. The other four
                // families are not checked one by one here.
                generateKeyIds();
            }

            /**
             * Bellow code generates and stores keys using keyIds stored in preference
             */
            sLogUtils.debugLog("generating " + CRYPTO_DST_DEK_KEK);
            // Runs on every initialize with the stored id. Whether an existing keystore entry is
            // kept or replaced is decided by the subclass's generateKey.
            generateKey(CRYPTO_DST_DEK_KEK, getKeyId(CUR_DST_DEK_KEY_ID));

            sLogUtils.debugLog("generating " + CRYPTO_DST_MAC_KEK);
            // The MAC key goes through generateMacKey, so a subclass can create a key suited to
            // macData rather than to encryptData.
            generateMacKey(CRYPTO_DST_MAC_KEK, getKeyId(CUR_DST_MAC_KEY_ID));

            sLogUtils.debugLog("generating " + CRYPTO_RM_KEK_KEK);
            generateKey(CRYPTO_RM_KEK_KEK, getKeyId(CUR_RM_KEK_KEY_ID));

            sLogUtils.debugLog("generating " + CRYPTO_L_DEK_KEK);
            generateKey(CRYPTO_L_DEK_KEK, getKeyId(CUR_L_DEK_KEY_ID));

            sLogUtils.debugLog("generating " + CRYPTO_W_DEK_KEK);
            generateKey(CRYPTO_W_DEK_KEK, getKeyId(CUR_W_DEK_KEY_ID));

            // Runs one operation through each key family and through the software DES, 3DES and
            // RSA code, so later calls do not pay first-use cost. It also leaves rsaCipher set to
            // the warm-up key.
            warmUp();

            /**
             * @rolloverHelper is used for symmetric key rollover
             */
            RolloverHelper rolloverHelper = new RolloverHelper() {

                @Override
                public String createUniqueKeyId() {
                    return generateUniqueKeyId();
                }

                @Override
                public void createKey(String keystoreAlias, String keyId) throws GeneralSecurityException {
                    generateKey(keystoreAlias, keyId);
                }

                @Override
                public byte[] encryptData(String keystoreAlias, String keyId, byte[] dataToEncrypt) throws GeneralSecurityException {
                    return McbpCryptoEngine.this.encryptData(keystoreAlias, keyId, dataToEncrypt);
                }

                @Override
                public byte[] decryptData(String keystoreAlias, String keyId, byte[] encryptedData) throws GeneralSecurityException {
                    return McbpCryptoEngine.this.unencryptData(keystoreAlias, keyId, encryptedData);
                }

                @Override
                public void removeKey(String keyId) throws KeyStoreException {
                    deleteKey(keyId);
                }
            };

            // Identical to rolloverHelper except that createKey calls generateMacKey. It serves
            // only the storage MAC manager.
            RolloverHelper macRolloverHelper = new RolloverHelper() {

                @Override
                public String createUniqueKeyId() {
                    return generateUniqueKeyId();
                }

                @Override
                public void createKey(String keystoreAlias, String keyId) throws GeneralSecurityException {
                    generateMacKey(keystoreAlias, keyId);
                }

                @Override
                public byte[] encryptData(String keystoreAlias, String keyId, byte[] dataToEncrypt) throws GeneralSecurityException {
                    return McbpCryptoEngine.this.encryptData(keystoreAlias, keyId, dataToEncrypt);
                }

                @Override
                public byte[] decryptData(String keystoreAlias, String keyId, byte[] encryptedData) throws GeneralSecurityException {
                    return McbpCryptoEngine.this.unencryptData(keystoreAlias, keyId, encryptedData);
                }

                @Override
                public void removeKey(String keyId) throws KeyStoreException {
                    deleteKey(keyId);
                }
            };

            sLogUtils.debugLog("generating DatabaseStorageKeyManager");
            // Each manager receives the shared preferences, a helper, the name of its CUR_* entry,
            // its keystore alias and the name of its ALT_* entry. The CUR_* name must match the
            // one the matching encrypt and decrypt helpers read, or rollover and use would
            // diverge.
            mDatabaseStorageKeyManager =
                    new KeyLifeCycleManagerImpl(mSharedPreferences, rolloverHelper, CUR_DST_DEK_KEY_ID, CRYPTO_DST_DEK_KEK, ALT_DST_DEK_KEY_ID);

            sLogUtils.debugLog("generating DatabaseStorageMacKeyManager");
            mDatabaseStorageMacKeyManager =
                    new KeyLifeCycleManagerImpl(mSharedPreferences, macRolloverHelper, CUR_DST_MAC_KEY_ID, CRYPTO_DST_MAC_KEK, ALT_DST_MAC_KEY_ID);

            sLogUtils.debugLog("generating RemoteManagementKeyEncryptionKeyManager");
            mRemoteManagementKeyEncryptionKeyManager =
                    new KeyLifeCycleManagerImpl(mSharedPreferences, rolloverHelper, CUR_RM_KEK_KEY_ID, CRYPTO_RM_KEK_KEK, ALT_RM_KEK_KEY_ID);

            sLogUtils.debugLog("generating LocalDataEncryptionKeyManager");
            mLocalDataEncryptionKeyManager =
                    new KeyLifeCycleManagerImpl(mSharedPreferences, rolloverHelper, CUR_L_DEK_KEY_ID, CRYPTO_L_DEK_KEK, ALT_L_DEK_KEY_ID);

            sLogUtils.debugLog("generating WalletDataEncryptionKeyManager");
            mWalletDataEncryptionKeyManager =
                    new KeyLifeCycleManagerImpl(mSharedPreferences, rolloverHelper, CUR_W_DEK_KEY_ID, CRYPTO_W_DEK_KEK, ALT_W_DEK_KEY_ID);

        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException | NoSuchProviderException | InvalidAlgorithmParameterException | UnrecoverableKeyException | KeyStoreException e) {
            // Checked exceptions from the keystore and cipher calls are wrapped so that callers
            // deal with a single GeneralSecurityException type.
            throw new GeneralSecurityException(e);
        } finally {
            sLogUtils.endLog("initialize");
        }
    }

    private void warmUp() throws GeneralSecurityException {
        sLogUtils.beginLog("warmUp");
        try {
            // Fixed sample input. The same bytes are encrypted and decrypted with each key family,
            // and the decrypted results are discarded.
            ByteArray testData = ByteArray.of("112233445566778899");
            byte[] result;

            //MAC
            generateMac(testData.getBytes());

            //DST Key
            result = encryptUsingDataStorageDekKey(testData.getBytes()).get();
            unencryptUsingDataStorageDekKey(new DstDekEncryptedData(result));

            //Local Key
            result = encryptUsingLocalDekKey(testData.getBytes()).get();
            unencryptUsingLocalDekKey(new LocalDekEncryptedData(result));

            //Wallet Key
            result = encryptUsingWalletDekKey(testData.getBytes()).get();
            unencryptUsingWalletDekKey(new WalletDekEncryptedData(result));

            //Remote Key
            result = encryptUsingRemoteKekKey(testData.getBytes()).get();
            unencryptUsingRemoteKekKey(new RMKekEncryptedData(result));

            //MAC + 3DES + RSA
            byte[] inputMac = getRandom(80);
            byte[] desKey = getRandom(DEFAULT_BLOCK_SIZE);

            byte[] mac;
            byte[] encryptedPushedRemoteData;
            byte[] MER;

            try {
                //MAC
                mac = mac(inputMac, desKey);
                //3DES
                mac = des3(mac, desKey, Mode.ENCRYPT);
            } catch (GeneralSecurityException e) {
                // A failure in any of these three warm-up stages prints the trace and returns
                // early without throwing. The finally block still ends the log.
                e.printStackTrace();
                return;
            }

            int iccPkKeyLength;

            try {
                // Fixed CRT components of a sample RSA key, used only to initialise and exercise
                // the RSA path during warm-up.
                BigInteger P = new BigInteger("CDCF9FDA4FC8BDBE4F641A39CD858BF0C64C80CC2055C041FF32B53E6BD8DC51B3AFB13BF0D5E5DAB7537C63A84D3C19", 16);
                BigInteger Q = new BigInteger("C89EB6CFA22566083268CE3F975850E0F3695FF199791A27394EB8E9137619C6DA65056F4D9BA4D733ACED9108F48443", 16);
                BigInteger Dp = new BigInteger("8935153C35307E7EDF98117BDE5907F5D98855DD6AE3D58154CC78D447E5E83677CA7627F5E3EE91CF8CFD97C588D2BB", 16);
                BigInteger Dq = new BigInteger("85BF248A6C18EEB0219B342A64E58B40A2463FF66650BC1A26347B460CF966849198AE4A33BD188F77C89E60B0A302D7", 16);
                BigInteger U = new BigInteger("BDFF1436301672F1B29C3EC7A4C6C4A5F54058A5925393BEAFB1EAA83050BBF27EC745ACBF2BA0B10FBE89E99B057725", 16);
                //Init RSA
                iccPkKeyLength = initRsaKey(U, P, Q, Dp, Dq);
            } catch (GeneralSecurityException e) {
                e.printStackTrace();
                return;
            }

            try {
                //RSA
                MER = rsaCipher.doFinal(new byte[iccPkKeyLength]);
            } catch (GeneralSecurityException e) {
                e.printStackTrace();
                return;
            }

            // Builds MAC || RSA output, the same "data then MAC" byte concatenation shape that
            // later operations parse.
            encryptedPushedRemoteData = new byte[mac.length + MER.length];

            System.arraycopy(mac, 0, encryptedPushedRemoteData, 0, mac.length);

            System.arraycopy(MER, 0, encryptedPushedRemoteData, mac.length, MER.length);

            // Prints one byte of the SHA-1 of the combined buffer, so the computed results are
            // used and SHA-1 is also warmed up.
            System.out.println("Crypto library warmed up: " + sha1(encryptedPushedRemoteData)[0]);

        } catch (Exception ex) {
            // Any other exception is rethrown as GeneralSecurityException carrying only its
            // toString text, not the original cause.
            throw new GeneralSecurityException(ex.toString());
        } finally {
            sLogUtils.endLog("warmUp");
        }
    }

    /**
     * Subclass hook: create the symmetric key addressed by this alias and key id.
     */
    abstract void generateKey(String keystoreAlias, String keyId) throws GeneralSecurityException;

    abstract void generateMacKey(String keystoreAlias, String keyId) throws GeneralSecurityException;

    /**
     * Subclass hook. initialize treats a null result as "key missing" and regenerates every key
     * id.
     */
    abstract SecretKey getKey(String keystoreAlias, String keyId) throws GeneralSecurityException;

    /**
     * Subclass hook called through RolloverHelper.removeKey to delete a key by its id.
     */
    abstract void deleteKey(String keyId) throws KeyStoreException;

    /**
     * Subclass hook behind generateMac; it MACs data with the storage MAC key named by alias and
     * id.
     */
    abstract byte[] macData(String keystoreAlias, String keyId, byte[] data) throws GeneralSecurityException;

    /**
     * Subclass hook that every unencryptUsing* helper and RolloverHelper.decryptData call.
     */
    abstract byte[] unencryptData(String keystoreAlias, String keyId, byte[] encryptedData) throws GeneralSecurityException;

    /**
     * Subclass hook that every encryptUsing* helper and RolloverHelper.encryptData call.
     */
    abstract byte[] encryptData(String keystoreAlias, String keyId, byte[] dataToEncrypt) throws GeneralSecurityException;

    /**
     * Extra wipe step for the subclass. wipeCryptoParameters always calls it and folds its result
     * into the returned flag.
     */
    abstract boolean wipeSpecificCryptoParameters();

    /**
     * Writes a new id into each of the five CUR_* entries. The ALT_* entries are left as they
     * were.
     */
    private void generateKeyIds() throws NoSuchAlgorithmException {
        sLogUtils.beginLog("generateKeyIds");
        saveKeyId(CUR_DST_DEK_KEY_ID, generateUniqueKeyId());
        saveKeyId(CUR_L_DEK_KEY_ID, generateUniqueKeyId());
        saveKeyId(CUR_RM_KEK_KEY_ID, generateUniqueKeyId());
        saveKeyId(CUR_W_DEK_KEY_ID, generateUniqueKeyId());
        saveKeyId(CUR_DST_MAC_KEY_ID, generateUniqueKeyId());
        sLogUtils.endLog("generateKeyIds");
    }

    /**
     * Saves keyId in sharedPreferences with given keyType (constant name of type of key
     * to be saved)
     * <p>
     * Returns void
     */
    @SuppressLint("CommitPrefEdits")
    protected void saveKeyId(String keyType, String keyId) {
        sLogUtils.beginLog("saveKeyId");
        sLogUtils.debugLog("keyType= " + keyType);
        sLogUtils.debugLog("keyId= " + keyId);
        // commit() writes synchronously, so the id is on disk before the key that uses it is
        // created. Lint's preference for apply() is suppressed for that reason.
        mSharedPreferences.edit().putString(keyType, keyId).commit();
        sLogUtils.endLog("saveKeyId");
    }

    /**
     * Returns keyId obtains from sharedPreference
     *
     * @param keyType to access specific keyId from sharedPreference
     *
     * @return keyId
     */
    private String getKeyId(String keyType) {
        // Returns null when the entry was never written; initialize relies on that null to detect
        // a first run.
        return mSharedPreferences.getString(keyType, null);
    }

    /**
     * Returns a unique keyId
     * <p>
     * Returns unique keyId String
     */
    private String generateUniqueKeyId() {
        // Draws candidates until one is not already a keystore alias. It returns null, after
        // logging, if the keystore cannot be queried.
        sLogUtils.beginLog("generateUniqueKeyId");
        try {
            String possibleAlias;
            do {
                possibleAlias = generateKeyId();
            } while (mKeyStore.containsAlias(possibleAlias));

            sLogUtils.debugLog("generated alias= " + possibleAlias);
            return possibleAlias;
        } catch (KeyStoreException e) {
            sLogUtils.errorLog("KeyStoreException " + e.getMessage());
        } finally {
            sLogUtils.endLog("generateUniqueKeyId");
        }
        return null;
    }

    /**
     * Returns a keyId using SHA-256 hash function and SecureRandom
     *
     * @return keyId
     */
    protected String generateKeyId() {
        // Hashes the decimal text of one random int. For example, nextInt() = -5 gives the text
        // "-5", whose 32-byte SHA-256 digest becomes a 64-character lowercase hex id. Returns null
        // if either algorithm is unavailable.
        sLogUtils.beginLog("generateKeyId");
        try {
            SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG");
            String randomNum = Integer.toString(secureRandom.nextInt());
            sLogUtils.debugLog("randomNum= " + randomNum);
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            byte[] hashedRandomNumber = sha.digest(randomNum.getBytes());
            // Hex.encodeHex yields lowercase hex, so ids are always 64 characters of 0-9a-f when
            // generation succeeds.
            String keyId = new String(Hex.encodeHex(hashedRandomNumber));
            sLogUtils.debugLog("generated KeyId= " + keyId);
            return keyId;
        } catch (NoSuchAlgorithmException ex) {
            sLogUtils.errorLog("NoSuchAlgorithmException " + ex.getMessage());
        } finally {
            sLogUtils.endLog("generateKeyId");
        }
        return null;
    }

    public KeyLifeCycleManager getDatabaseStorageKeyManager() {
        return mDatabaseStorageKeyManager;
    }

    public KeyLifeCycleManager getLocalDataEncryptionKeyManager() {
        return mLocalDataEncryptionKeyManager;
    }

    public KeyLifeCycleManager getRemoteManagementKeyEncryptionKeyManager() {
        return mRemoteManagementKeyEncryptionKeyManager;
    }

    public KeyLifeCycleManager getWalletDataEncryptionKeyManager() {
        return mWalletDataEncryptionKeyManager;
    }

    /**
     * The engine implements every crypto interface itself, so each get*Crypto accessor returns
     * this instance.
     */
    public DatabaseCrypto getDatabaseCrypto() {
        return this;
    }

    public DatabaseUpgradeCrypto getDatabaseUpgradeCrypto() {
        return this;
    }

    public WalletDataCrypto getWalletDataCrypto() {
        return this;
    }

    public RemoteManagementCrypto getRemoteManagementCrypto() {
        return this;
    }

    public TransactionCrypto getTransactionCrypto() {
        return this;
    }

    /**
     * Replaces the cached key map and then asks each of the five managers to wipe. The
     * non-short-circuit &= means a failure in one manager does not stop the wipes that follow. All
     * managers must exist, so initialize must have run.
     */
    public boolean wipeCryptoParameters() {
        sLogUtils.beginLog("wipeCryptoParameters");
        boolean result = true;
        mKeys = new HashMap<>();
        result &= mDatabaseStorageKeyManager.wipeKey();
        sLogUtils.debugLog("Wipe DatabaseStorageKeyManager= " + result);
        result &= mLocalDataEncryptionKeyManager.wipeKey();
        sLogUtils.debugLog("Wipe LocalDataEncryptionKeyManager= " + result);
        result &= mRemoteManagementKeyEncryptionKeyManager.wipeKey();
        sLogUtils.debugLog("Wipe RemoteManagementKeyEncryptionKeyManager= " + result);
        result &= mWalletDataEncryptionKeyManager.wipeKey();
        sLogUtils.debugLog("Wipe WalletDataEncryptionKeyManager= " + result);
        result &= mDatabaseStorageMacKeyManager.wipeKey();
        sLogUtils.debugLog("Wipe DatabaseStorageMacKeyManager= " + result);

        // wipeSpecificCryptoParameters is the left operand, so the subclass wipe runs even when a
        // manager wipe already failed.
        boolean isWiped = (wipeSpecificCryptoParameters() && result);
        sLogUtils.debugLog("Wipe specific engine parameters= " + isWiped);
        sLogUtils.endLog("wipeCryptoParameters");
        return isWiped;
    }

    /**
     * Encrypts with the current data-storage DEK and blocks for the result. Any failure, including
     * an interrupted wait, becomes a GeneralSecurityException.
     */
    public DstDekEncryptedData encryptDataForStorage(final byte[] dataToBeEncrypted)
            throws GeneralSecurityException {
        sLogUtils.beginLog("encryptDataForStorage");
        try {
            sLogUtils.debugLog("dataToBeEncrypted= " + Utils.fromByteArrayToHexString(dataToBeEncrypted));
            return new DstDekEncryptedData(encryptUsingDataStorageDekKey(dataToBeEncrypted).get());
        } catch (Exception ex) {
            throw new GeneralSecurityException(ex.toString());
        } finally {
            sLogUtils.endLog("encryptDataForStorage");
        }
    }

    /**
     * Reverse of encryptDataForStorage. It decrypts with whatever id CUR_DST_DEK_KEY_ID holds when
     * the task runs.
     */
    public byte[] unencryptStoredDataForUse(final DstDekEncryptedData encryptedData)
            throws GeneralSecurityException {
        sLogUtils.beginLog("unencryptStoredDataForUse");
        try {
            sLogUtils.debugLog("dataToBeDecrypted= " + Utils.fromByteArrayToHexString(encryptedData.getEncryptedData()));
            return unencryptUsingDataStorageDekKey(encryptedData).get();
        } catch (Exception ex) {
            throw new GeneralSecurityException(ex.toString());
        } finally {
            sLogUtils.endLog("unencryptStoredDataForUse");
        }
    }

    /**
     * Removes the build-time transport layer (AES-ECB with ISO 7816 padding under
     * BuildConfig.SHARED_KEY), then encrypts the plaintext under the current wallet DEK. Returns
     * null rather than throwing on any error.
     */
    public WalletDekEncryptedData encryptWalletData(final CustomEncryptedData dataToBeEncrypted) {
        sLogUtils.beginLog("encryptWalletData");
        try {
            byte[] unencryptedData = unencryptedCustomData(dataToBeEncrypted.getEncryptedData());
            return new WalletDekEncryptedData(encryptUsingWalletDekKey(unencryptedData).get());
        } catch (Exception e) {
            e.printStackTrace();
            sLogUtils.errorLog(e, "crypto error in encryptDataUsingLocalDekKey");
            return null;
        } finally {
            sLogUtils.endLog("encryptWalletData");
        }
    }

    @Override
    public WalletDekEncryptedData encryptWalletData(final byte[] walletDataKeyId, final CustomEncryptedData dataToBeEncrypted) {
        sLogUtils.beginLog("encryptWalletData");
        try {
            byte[] unencryptedData = unencryptedCustomData(dataToBeEncrypted.getEncryptedData());
            sLogUtils.debugLog("walletDataKeyId= " + Utils.fromByteArrayToHexString(walletDataKeyId));
            return new WalletDekEncryptedData(encryptData(CRYPTO_W_DEK_KEK, new String(walletDataKeyId), unencryptedData));
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            sLogUtils.errorLog(e, "crypto error in encryptDataUsingLocalDekKey");
            return null;
        } finally {
            sLogUtils.endLog("encryptWalletData");
        }
    }

    /**
     * Wraps data under the current local DEK. Interruption and execution failures of the pool task
     * are reported as GeneralSecurityException.
     */
    public LocalDekEncryptedData encryptDataUsingLocalDekKey(final byte[] dataToBeEncrypted)
            throws GeneralSecurityException {
        sLogUtils.beginLog("encryptDataUsingLocalDekKey");
        try {
            sLogUtils.debugLog("dataToBeEncrypted= " + Utils.fromByteArrayToHexString(dataToBeEncrypted));
            byte[] encryptedDataWithLdek = encryptUsingLocalDekKey(dataToBeEncrypted).get();
            return new LocalDekEncryptedData(encryptedDataWithLdek);
        } catch (GeneralSecurityException | InterruptedException | ExecutionException e) {
            sLogUtils.errorLog(e, "crypto error in encryptDataUsingLocalDekKey");
            throw new GeneralSecurityException(e.toString());
        } finally {
            sLogUtils.endLog("encryptDataUsingLocalDekKey");
        }
    }

    /**
     * Wraps data under the current remote-management KEK and rethrows any failure as
     * GeneralSecurityException.
     */
    public RMKekEncryptedData encryptDataUsingRemoteKekKey(final byte[] dataToBeEncrypted)
            throws GeneralSecurityException {
        sLogUtils.beginLog("encryptDataUsingRemoteKekKey");
        try {
            sLogUtils.debugLog("dataToBeEncrypted= " + Utils.fromByteArrayToHexString(dataToBeEncrypted));
            byte[] encryptedDataWithRmKek = encryptUsingRemoteKekKey(dataToBeEncrypted).get();
            return new RMKekEncryptedData(encryptedDataWithRmKek);
        } catch (GeneralSecurityException | InterruptedException | ExecutionException e) {
            sLogUtils.errorLog(e, "crypto error in encryptDataUsingRemoteKekKey");
            throw new GeneralSecurityException(e.toString());
        } finally {
            sLogUtils.endLog("encryptDataUsingRemoteKekKey");
        }
    }

    /**
     * Generates random generated key (rgk)
     * and encrypts it using remoteKekKey
     * <p>
     * Returns RMKekEncryptedData
     *
     * @throws GeneralSecurityException
     */
    public RMKekEncryptedData generateEncryptedRgk() throws GeneralSecurityException {
        // Creates a 16-byte random key, wraps it under the RM KEK, and zeroes the plaintext copy.
        sLogUtils.beginLog("generateEncryptedRgk");
        try {
            final byte[] unencryptedRGK = getRandomByteArray(DEFAULT_BLOCK_SIZE);
            byte[] encryptedRGK = encryptUsingRemoteKekKey(unencryptedRGK).get();
            sLogUtils.debugLog("encryptedRGK= " + Utils.fromByteArrayToHexString(encryptedRGK));
            // Clearing is safe to do here because get() has already returned. The pool task reads
            // this same array, so zeroing it before get() would encrypt zeros.
            clearByteArray(unencryptedRGK);
            return new RMKekEncryptedData(encryptedRGK);
        } catch (Exception ex) {
            throw new GeneralSecurityException(ex.toString());
        } finally {
            sLogUtils.endLog("generateEncryptedRgk");
        }
    }

    /**
     * Encrypts the random generated key (rgk) with the CMS-D public key
     * <p>
     * Returns CmsDPublicKeyEncryptedData
     *
     * @param encryptedRgk,cmsdPublicKey
     * @throws GeneralSecurityException
     */
    public CmsDPublicKeyEncryptedData createSignedRgk(RMKekEncryptedData encryptedRgk
            , final byte[] cmsdPublicKey) throws GeneralSecurityException {
        // Unwraps the RGK with the RM KEK and encrypts it with RSA OAEP (SHA-256, MGF1) under an
        // X.509-encoded public key, then zeroes the plaintext RGK.
        sLogUtils.beginLog("createSignedRgk");
        try {
            sLogUtils.debugLog("cmsdPublicKey= " + Utils.fromByteArrayToHexString(cmsdPublicKey));
            sLogUtils.debugLog("encryptedRgk= " + Utils.fromByteArrayToHexString(encryptedRgk.getEncryptedData()));
            byte[] unencryptedRGK = unencryptUsingRemoteKekKey(encryptedRgk).get();
            byte[] signedRGK = encryptRandomGeneratedKey(unencryptedRGK, cmsdPublicKey);
            sLogUtils.debugLog("signedRGK= " + Utils.fromByteArrayToHexString(signedRGK));
            clearByteArray(unencryptedRGK);
            return new CmsDPublicKeyEncryptedData(signedRGK);
        } catch (Exception e) {
            e.printStackTrace();
            sLogUtils.errorLog(e, "crypto error in createSignedRgk");
            throw new GeneralSecurityException(e.toString());
        } finally {
            sLogUtils.endLog("createSignedRgk");
        }
    }

    /**
     * Encrypts a RgkEncryptedData in a RmKekEncryptedData for an RM KEK
     * <p>
     * Returns RMKekEncryptedData, or null on a crypto error
     *
     * @param encryptedRgk,rgkEncryptedData
     */
    public RMKekEncryptedData exchangeRgkForRmKek(RMKekEncryptedData encryptedRgk, final RgkEncryptedData rgkEncryptedData) {
        // Unwraps the RGK, uses it to AES-ECB decrypt the payload without padding removal, and
        // rewraps the plaintext under the RM KEK. The payload length must be a multiple of 16.
        // Returns null on any failure.
        sLogUtils.beginLog("exchangeRgkForRmKek");
        try {
            sLogUtils.debugLog("encryptedRgk= " + Utils.fromByteArrayToHexString(encryptedRgk.getEncryptedData()));
            byte[] unencryptedRGK = unencryptUsingRemoteKekKey(encryptedRgk).get();
            byte[] unencryptedData = aesEcb(rgkEncryptedData.getEncryptedData(), unencryptedRGK, Mode.DECRYPT);
            RMKekEncryptedData rmKekEncryptedData = new RMKekEncryptedData(encryptUsingRemoteKekKey(unencryptedData).get());
            sLogUtils.debugLog("rmKekEncryptedData= " + Utils.fromByteArrayToHexString(rmKekEncryptedData.getEncryptedData()));
            clearByteArray(unencryptedRGK);
            clearByteArray(unencryptedData);
            return rmKekEncryptedData;
        } catch (Exception e) {
            e.printStackTrace();
            sLogUtils.errorLog(e, "crypto error in exchangeRgkForRmKek");
            return null;
        } finally {
            sLogUtils.endLog("exchangeRgkForRmKek");
        }
    }

    /**
     * Validates the MAC and decrypts a previously pushed remote data message.
     *
     * @param encryptedTransportKey      Transport key, encrypted with the RM KEK Key.
     * @param encryptedMacKey            MAC key, encrypted with the RM KEK Key. The MAC is calculated over the encrypted message.
     * @param encryptedPushedRemoteData  Encrypted remote data.
     * @return The push remote data message
     */
    public byte[] decryptPushedRemoteData(
            final RMKekEncryptedData encryptedTransportKey,
            final RMKekEncryptedData encryptedMacKey,
            final byte[] encryptedPushedRemoteData
    ) throws GeneralSecurityException {
        // Both key unwraps are submitted before either is awaited, so they run in parallel. The
        // message layout is ciphertext || 8-byte MAC. For example, 40 bytes split into 32 bytes of
        // ciphertext and an 8-byte MAC. An input of 20 bytes leaves 12 bytes of ciphertext, which
        // is under one block, so it is rejected.
        sLogUtils.beginLog("decryptPushedRemoteData");
        try {
            sLogUtils.debugLog("encryptedTransportKey= " + Utils.fromByteArrayToHexString(encryptedTransportKey.getEncryptedData()));
            Future<byte[]> unencryptedTransportKey = unencryptUsingRemoteKekKey(encryptedTransportKey);
            sLogUtils.debugLog("encryptedMacKey= " + Utils.fromByteArrayToHexString(encryptedMacKey.getEncryptedData()));
            Future<byte[]> unencryptedMacKey = unencryptUsingRemoteKekKey(encryptedMacKey);
            int encryptedDataLength = encryptedPushedRemoteData.length - 8 /**MAC_LENGTH {@link McbpCryptoEngine#mac} */;
            if (encryptedDataLength < DEFAULT_BLOCK_SIZE)
                throw new GeneralSecurityException("Invalid responseData message");

            byte[] encryptedData = new byte[encryptedDataLength];
            byte[] receivedMac = new byte[8 /**MAC_LENGTH {@link McbpCryptoEngine#mac} */];

            System.arraycopy(encryptedPushedRemoteData, 0, encryptedData, 0, encryptedDataLength);
            sLogUtils.debugLog("encryptedPushedRemoteData without mac= " + Utils.fromByteArrayToHexString(encryptedData));
            System.arraycopy(encryptedPushedRemoteData, encryptedDataLength, receivedMac, 0, 8 /**MAC_LENGTH {@link McbpCryptoEngine#aesCbcMac} */);
            sLogUtils.debugLog("receivedMac= " + Utils.fromByteArrayToHexString(receivedMac));
            // The MAC is checked over the ciphertext before any decryption. get() waits for the
            // MAC key unwrap started above.
            byte[] calculatedMac = aesCbcMac(encryptedData, unencryptedMacKey.get());
            sLogUtils.debugLog("calculatedMac= " + Utils.fromByteArrayToHexString(calculatedMac));
            if (Arrays.equals(receivedMac, calculatedMac) == false)
                throw new GeneralSecurityException("Calculated MAC does not match the received one");

            // AES-CBC with a zero IV, followed by removal of ISO 7816 padding.
            byte[] unencryptedPushedData = aesCbcWithPadding(encryptedData, unencryptedTransportKey.get(), Mode.DECRYPT);
            sLogUtils.debugLog("unencryptedPushedData= " + Utils.fromByteArrayToHexString(unencryptedPushedData));
            // Drops the Future references only; the key arrays returned by get() are not zeroed
            // here.
            unencryptedTransportKey = null;
            unencryptedMacKey = null;
            clearByteArray(calculatedMac);
            return unencryptedPushedData;
        } catch (Exception ex) {
            throw new GeneralSecurityException(ex.toString());
        } finally {
            sLogUtils.endLog("decryptPushedRemoteData");
        }
    }

    /**
     * Calculates the authentication code as the SHA-256 hash of the mobile key set id,
     * the session code and the device fingerprint.
     *
     * @param sessionData                      Remote Administration Session Data object
     * @param mobileKeySetId
     * @param walletIdentificationDataProvider
     * @return The authentication code
     */
    public byte[] calculateAuthenticationCode(
            SessionData sessionData,
            final byte[] mobileKeySetId,
            final WalletIdentificationDataProvider walletIdentificationDataProvider
    ) throws GeneralSecurityException {
        sLogUtils.beginLog("calculateAuthenticationCode");
        sLogUtils.debugLog("sessionCode= " + Utils.fromByteArrayToHexString(sessionData.getSessionCode()));
        sLogUtils.debugLog("mobileKeySetId= " + Utils.fromByteArrayToHexString(mobileKeySetId));
        sLogUtils.debugLog("paymentAppInstanceId= " + Utils.fromByteArrayToHexString(walletIdentificationDataProvider.getPaymentAppInstanceId()));
        sLogUtils.debugLog("paymentAppProviderId= " + Utils.fromByteArrayToHexString(walletIdentificationDataProvider.getPaymentAppProviderId()));
        sLogUtils.debugLog("encryptedDeviceFingerPrint= " + Utils.fromByteArrayToHexString(walletIdentificationDataProvider.getEncryptedDeviceFingerPrint().getEncryptedData()));

        try {
            byte[] unencryptedDeviceFingerPrint = unencryptUsingWalletDekKey(walletIdentificationDataProvider.getEncryptedDeviceFingerPrint()).get();
            // Input to the hash is mobileKeySetId || sessionCode || fingerprint. For example,
            // lengths 3, 2 and 4 give a 9-byte buffer with the pieces at offsets 0, 3 and 5.
            byte[] dataToHash = new byte[mobileKeySetId.length
                    + sessionData.getSessionCode().length
                    + unencryptedDeviceFingerPrint.length];
            int start = 0;
            System.arraycopy(mobileKeySetId, 0, dataToHash, start, mobileKeySetId.length);
            start += mobileKeySetId.length;
            System.arraycopy(sessionData.getSessionCode(), 0, dataToHash, start, sessionData.getSessionCode().length);
            start += sessionData.getSessionCode().length;
            System.arraycopy(unencryptedDeviceFingerPrint, 0, dataToHash, start, unencryptedDeviceFingerPrint.length);
            byte[] authenticationCode = sha256(dataToHash);
            sLogUtils.debugLog("authenticationCode= " + Utils.fromByteArrayToHexString(authenticationCode));
            // Both plaintext buffers are zeroed after hashing; the hash result is a separate
            // array.
            clearByteArray(dataToHash);
            clearByteArray(unencryptedDeviceFingerPrint);
            return authenticationCode;
        } catch (Exception ex) {
            throw new GeneralSecurityException(ex.toString());
        } finally {
            sLogUtils.endLog("calculateAuthenticationCode");
        }
    }

    /**
     * Re-encrypts the ICC private key components with the local DEK.
     *
     * @param dekEncryptedIccKek
     * @param remoteManagementKekEncryptedDekKey
     * @param iccKeyEncryptedData
     * @return LocalDekEncryptedData
     */
    public LocalDekEncryptedData exchangeIccKekForLocalDek(
            final DekEncryptedData dekEncryptedIccKek,
            final RMKekEncryptedData remoteManagementKekEncryptedDekKey,
            final IccKekEncryptedKey iccKeyEncryptedData
    ) throws GeneralSecurityException {
        sLogUtils.beginLog("exchangeIccKekForLocalDek");
        sLogUtils.debugLog("dekEncryptedIccKek= " + Utils.fromByteArrayToHexString(dekEncryptedIccKek.getEncryptedData()));
        sLogUtils.debugLog("remoteManagementKekEncryptedDekKey= " + Utils.fromByteArrayToHexString(remoteManagementKekEncryptedDekKey.getEncryptedData()));
        sLogUtils.debugLog("iccKeyEncryptedData Dp= " + Utils.fromByteArrayToHexString(iccKeyEncryptedData.getDp().getEncryptedData()));
        sLogUtils.debugLog("iccKeyEncryptedData Dq= " + Utils.fromByteArrayToHexString(iccKeyEncryptedData.getDq().getEncryptedData()));
        sLogUtils.debugLog("iccKeyEncryptedData P= " + Utils.fromByteArrayToHexString(iccKeyEncryptedData.getP().getEncryptedData()));
        sLogUtils.debugLog("iccKeyEncryptedData Q= " + Utils.fromByteArrayToHexString(iccKeyEncryptedData.getQ().getEncryptedData()));
        sLogUtils.debugLog("iccKeyEncryptedData U= " + Utils.fromByteArrayToHexString(iccKeyEncryptedData.getU().getEncryptedData()));
        try {
            // Three-level unwrap: the RM KEK yields the DEK, the DEK yields the ICC KEK (AES-ECB
            // with padding removal), and the ICC KEK yields each key component.
            byte[] unencryptedDekKey = unencryptUsingRemoteKekKey(remoteManagementKekEncryptedDekKey).get();
            byte[] unencryptedIccKek = decryptWithPadding(dekEncryptedIccKek.getEncryptedData(), unencryptedDekKey);
            byte[] encryptedData;
            // Components are concatenated in the order U, P, Q, Dp, Dq. initIccKey splits the blob
            // back in that order into five equal parts, so every component must have the same
            // length.
            ByteArray concatenatedUnEncryptedData = ByteArray.of(decryptWithPadding(iccKeyEncryptedData.getU().getEncryptedData(), unencryptedIccKek));
            concatenatedUnEncryptedData.append(ByteArray.of(decryptWithPadding(iccKeyEncryptedData.getP().getEncryptedData(), unencryptedIccKek)));
            concatenatedUnEncryptedData.append(ByteArray.of(decryptWithPadding(iccKeyEncryptedData.getQ().getEncryptedData(), unencryptedIccKek)));
            concatenatedUnEncryptedData.append(ByteArray.of(decryptWithPadding(iccKeyEncryptedData.getDp().getEncryptedData(), unencryptedIccKek)));
            concatenatedUnEncryptedData.append(ByteArray.of(decryptWithPadding(iccKeyEncryptedData.getDq().getEncryptedData(), unencryptedIccKek)));
            // The blob is wrapped under the local DEK. Only that wrapped form leaves this method.
            encryptedData = encryptUsingLocalDekKey(concatenatedUnEncryptedData.getBytes()).get();
            sLogUtils.debugLog("concatenated encrypted Icc kek Using Local Dek = " + Utils.fromByteArrayToHexString(encryptedData));
            clearByteArray(concatenatedUnEncryptedData.getBytes());
            clearByteArray(unencryptedDekKey);
            clearByteArray(unencryptedIccKek);
            return new LocalDekEncryptedData(encryptedData);
        } catch (Exception ex) {
            throw new GeneralSecurityException(ex.toString());
        } finally {
            sLogUtils.endLog("exchangeIccKekForLocalDek");
        }
    }

    /**
     * Re-encrypts DEK encrypted data with the local DEK.
     *
     * @param dekEncryptedData
     * @param encryptedDekKey
     * @return LocalDekEncryptedData
     */
    public LocalDekEncryptedData exchangeDekForLocalDek(
            final DekEncryptedData dekEncryptedData,
            final RMKekEncryptedData encryptedDekKey
    ) throws GeneralSecurityException {
        sLogUtils.beginLog("exchangeDekForLocalDek");
        sLogUtils.debugLog("dekEncryptedData = " + Utils.fromByteArrayToHexString(dekEncryptedData.getEncryptedData()));
        sLogUtils.debugLog("encryptedDekKey = " + Utils.fromByteArrayToHexString(encryptedDekKey.getEncryptedData()));
        try {
            // The DEK ciphertext is decrypted without padding removal, so it must be a multiple of
            // 16 bytes, and the plaintext is re-wrapped exactly as decrypted.
            byte[] unencryptedDekKey = unencryptUsingRemoteKekKey(encryptedDekKey).get();
            byte[] unencryptedData = decryptWithoutPadding(dekEncryptedData.getEncryptedData(), unencryptedDekKey);
            byte[] localDekKeyEncryptedData = encryptUsingLocalDekKey(unencryptedData).get();
            sLogUtils.debugLog("localDekKeyEncryptedData = " + Utils.fromByteArrayToHexString(localDekKeyEncryptedData));
            clearByteArray(unencryptedDekKey);
            clearByteArray(unencryptedData);
            return new LocalDekEncryptedData(localDekKeyEncryptedData);
        } catch (Exception ex) {
            throw new GeneralSecurityException(ex.toString());
        } finally {
            sLogUtils.endLog("exchangeDekForLocalDek");
        }
    }

    /**
     * Builds the service request to be sent to CMS-D
     * <p>
     * Returns TransportKeyEncryptedData
     *
     * @param encryptedTransportKey
     * @param encryptedMacKey
     * @param serviceRequestData
     * @param walletIdentificationDataProvider
     * @param sessionData
     * @param counter
     * @throws GeneralSecurityException
     */
    public TransportKeyEncryptedData buildRemoteServiceRequest(
            RMKekEncryptedData encryptedTransportKey,
            RMKekEncryptedData encryptedMacKey,
            final byte[] serviceRequestData,
            final WalletIdentificationDataProvider walletIdentificationDataProvider,
            SessionData sessionData,
            int counter
    ) throws GeneralSecurityException {
        sLogUtils.beginLog("buildRemoteServiceRequest");
        sLogUtils.debugLog("encryptedTransportKey = " + Utils.fromByteArrayToHexString(encryptedTransportKey.getEncryptedData()));
        sLogUtils.debugLog("encryptedMacKey = " + Utils.fromByteArrayToHexString(encryptedMacKey.getEncryptedData()));
        sLogUtils.debugLog("serviceRequestData = " + Utils.fromByteArrayToHexString(serviceRequestData));
        sLogUtils.debugLog("sessionData = " + Utils.fromByteArrayToHexString(sessionData.getSessionCode()));
        try {
            // The MAC key unwrap is started first so that it runs while this thread waits for the
            // transport key.
            Future<byte[]> unencryptedMacKey = unencryptUsingRemoteKekKey(encryptedMacKey);
            byte[] unencryptedTransportKey = unencryptUsingRemoteKekKey(encryptedTransportKey).get();
            // Each session key is HMAC-SHA256 over the session code, keyed with the unwrapped
            // master key and truncated to 16 bytes.
            byte[] derivedMobileSessionKey = deriveMobileSessionKey(unencryptedTransportKey, sessionData.getSessionCode());
            // AES-CTR under the derived key, with an IV built from the counter and direction byte
            // 0x00. The ciphertext is as long as the request.
            byte[] encryptedRequestData = encryptServiceRequest(serviceRequestData, derivedMobileSessionKey, counter);
            sLogUtils.debugLog("encryptedRequestData= " + Utils.fromByteArrayToHexString(encryptedRequestData));
            byte[] derivedMacKey = deriveMobileSessionKey(unencryptedMacKey.get(), sessionData.getSessionCode());
            byte[] mac = aesCbcMac(encryptedRequestData, derivedMacKey);
            sLogUtils.debugLog("mac= " + Utils.fromByteArrayToHexString(mac));
            // Rebuilds the same IV so that its bytes 1 to 3 can be sent as the counter header. For
            // counter 300 the header is 00 01 2C.
            byte[] counters = buildIvFromCounters(counter, true);
            sLogUtils.debugLog("generated counters= " + Utils.fromByteArrayToHexString(counters));

            // Request layout: 3 counter bytes || ciphertext || 8-byte MAC.
            // validateMacAndDecryptServiceResponse parses the response in the same shape.
            byte[] serviceRequest = new byte[3 /*COUNTERS_LENGTH*/ + encryptedRequestData.length + mac.length];
            System.arraycopy(counters, 1, serviceRequest, 0, 3 /*COUNTERS_LENGTH*/);
            System.arraycopy(encryptedRequestData, 0, serviceRequest, 3 /*COUNTERS_LENGTH*/, encryptedRequestData.length);
            System.arraycopy(mac, 0, serviceRequest, 3 /*COUNTERS_LENGTH*/ + encryptedRequestData.length, mac.length);
            sLogUtils.debugLog("encrypted serviceRequest= " + Utils.fromByteArrayToHexString(serviceRequest));
            // The intermediate arrays are zeroed only after their bytes have been copied into
            // serviceRequest.
            clearByteArray(unencryptedTransportKey);
            clearByteArray(derivedMobileSessionKey);
            clearByteArray(encryptedRequestData);
            unencryptedMacKey = null;
            clearByteArray(derivedMacKey);
            clearByteArray(mac);
            clearByteArray(counters);
            return new TransportKeyEncryptedData(serviceRequest);
        } catch (Exception ex) {
            throw new GeneralSecurityException(ex.toString());
        } finally {
            sLogUtils.endLog("buildRemoteServiceRequest");
        }
    }

    /**
     * Validates and decrypts the response from CMS-D
     *
     * @param encryptedTransportKey
     * @param encryptedMacKey
     * @param encryptedResponseData
     * @param sessionData
     * @return the decrypted service response
     * @throws GeneralSecurityException
     */
    public byte[] decryptRemoteServiceResponse(
            RMKekEncryptedData encryptedTransportKey,
            RMKekEncryptedData encryptedMacKey,
            final TransportKeyEncryptedData encryptedResponseData,
            SessionData sessionData
    ) throws GeneralSecurityException {
        sLogUtils.beginLog("decryptRemoteServiceResponse");
        sLogUtils.debugLog("encryptedTransportKey= " + Utils.fromByteArrayToHexString(encryptedTransportKey.getEncryptedData()));
        sLogUtils.debugLog("encryptedMacKey= " + Utils.fromByteArrayToHexString(encryptedMacKey.getEncryptedData()));
        sLogUtils.debugLog("encryptedResponseData= " + Utils.fromByteArrayToHexString(encryptedResponseData.getEncryptedData()));
        sLogUtils.debugLog("sessionData= " + Utils.fromByteArrayToHexString(sessionData.getSessionCode()));
        try {
            // Both unwraps run in parallel. Each unwrapped key is then diversified with the
            // session code before use.
            Future<byte[]> unencryptedTransportKey = unencryptUsingRemoteKekKey(encryptedTransportKey);
            Future<byte[]> unencryptedMacKey = unencryptUsingRemoteKekKey(encryptedMacKey);
            byte[] derivedTransportKey = deriveMobileSessionKey(unencryptedTransportKey.get(), sessionData.getSessionCode());
            byte[] derivedMacKey = deriveMobileSessionKey(unencryptedMacKey.get(), sessionData.getSessionCode());
            // Checks the MAC, then decrypts using the counter carried in the response header and
            // direction byte 0x01.
            byte[] serviceResponse = validateMacAndDecryptServiceResponse(encryptedResponseData.getEncryptedData(), derivedMacKey, derivedTransportKey);
            sLogUtils.debugLog("serviceResponse= " + Utils.fromByteArrayToHexString(serviceResponse));
            unencryptedTransportKey = null;
            unencryptedMacKey = null;
            clearByteArray(derivedTransportKey);
            clearByteArray(derivedMacKey);
            return serviceResponse;
        } catch (Exception ex) {
            throw new GeneralSecurityException(ex.toString());
        } finally {
            sLogUtils.endLog("decryptRemoteServiceResponse");
        }
    }

    public KeyLifeCycleManager getDatabaseStorageMacKeyManager() {
        return mDatabaseStorageMacKeyManager;
    }

    /**
     * Recomputes the MAC with the current storage MAC key. Arrays.equals returns false on any
     * length or byte difference.
     */
    public boolean isMacValid(byte[] encryptedData, final byte[] mac) throws GeneralSecurityException {
        byte[] calculatedMac = generateMac(encryptedData);
        if (!Arrays.equals(mac, calculatedMac)) {
            return false;
        }
        return true;
    }

    /**
     * Uses the key id currently stored under CUR_DST_MAC_KEY_ID. The selected checked exceptions
     * are printed and then rethrown unchanged.
     */
    public byte[] generateMac(final byte[] encryptedData) throws GeneralSecurityException {
        byte[] mac = null;
        try {
            mac = macData(CRYPTO_DST_MAC_KEK, getKeyId(CUR_DST_MAC_KEY_ID), encryptedData);
        } catch (UnrecoverableKeyException | NoSuchAlgorithmException | KeyStoreException | InvalidKeyException e) {
            e.printStackTrace();
            throw e;
        }
        return mac;
    }

    /**
     * MACs with an explicitly named storage MAC key, for example one stored under the ALT entry.
     * The id bytes are decoded with the default charset.
     */
    public byte[] generateMac(final byte[] dataStorageMacKeyId, final byte[] encryptedData) throws GeneralSecurityException {
        return macData(CRYPTO_DST_MAC_KEK, new String(dataStorageMacKeyId), encryptedData);
    }

    public int initIccKey(final LocalDekEncryptedData encryptedIccKey)
            throws GeneralSecurityException {
        sLogUtils.beginLog("initIccKey");
        // Rejects null, missing or empty input before any pool task is started.
        if (encryptedIccKey == null || encryptedIccKey.getEncryptedData() == null || encryptedIccKey.getEncryptedData().length == 0)
            throw new GeneralSecurityException("Icc key components not present");
        sLogUtils.debugLog("PERF initIccKey	unencrypt	b	%s", System.currentTimeMillis());
        try {
            ByteArray unencryptedIccKey = ByteArray.of(unencryptUsingLocalDekKey(encryptedIccKey).get());
            // Splits the decrypted blob into five equal slices. For example, 480 bytes give 96 per
            // component. Integer division drops any remainder bytes, so a blob whose length is not
            // a multiple of five loses its last bytes.
            int iccKeyComponentLength = unencryptedIccKey.getBytes().length / 5;
            // Going through hex text with radix 16 makes each component a non-negative BigInteger,
            // even when its top bit is set.
            BigInteger unencryptedU = new BigInteger(new String(Hex.encodeHex(unencryptedIccKey.copyOfRange(iccKeyComponentLength * 0, iccKeyComponentLength * 1).getBytes())), 16);
            BigInteger unencryptedP = new BigInteger(new String(Hex.encodeHex(unencryptedIccKey.copyOfRange(iccKeyComponentLength * 1, iccKeyComponentLength * 2).getBytes())), 16);
            BigInteger unencryptedQ = new BigInteger(new String(Hex.encodeHex(unencryptedIccKey.copyOfRange(iccKeyComponentLength * 2, iccKeyComponentLength * 3).getBytes())), 16);
            BigInteger unencryptedDp = new BigInteger(new String(Hex.encodeHex(unencryptedIccKey.copyOfRange(iccKeyComponentLength * 3, iccKeyComponentLength * 4).getBytes())), 16);
            BigInteger unencryptedDq = new BigInteger(new String(Hex.encodeHex(unencryptedIccKey.copyOfRange(iccKeyComponentLength * 4, iccKeyComponentLength * 5).getBytes())), 16);
            sLogUtils.debugLog("PERF initIccKey	unencrypt	e	%s", System.currentTimeMillis());
            // Builds the RSA key and installs it in the shared static cipher. The returned value
            // is the modulus length in bytes.
            return initRsaKey(unencryptedU, unencryptedP, unencryptedQ, unencryptedDp, unencryptedDq);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException | InterruptedException | ExecutionException e) {
            throw new GeneralSecurityException(e.toString());
        } finally {
            sLogUtils.endLog("initIccKey");
        }
    }

    private int initRsaKey(BigInteger crtCoeff, BigInteger p, BigInteger q, BigInteger dp, BigInteger dq) throws GeneralSecurityException {
        sLogUtils.beginLog("initRsaKey");
        //MOD
        sLogUtils.debugLog("PERF initIccKey	calc n	b	%s", System.currentTimeMillis());
        BigInteger n = p.multiply(q);
        sLogUtils.debugLog("PERF initIccKey	calc n	e	%s", System.currentTimeMillis());
        //EXP
        sLogUtils.debugLog("PERF initIccKey	calc e	b	%s", System.currentTimeMillis());
        // Derives the public exponent as the inverse of dp modulo p-1. This equals e whenever e is
        // smaller than p-1, as with 3 or 65537. For example, with p = 5 and e = 3, dp = 3, and 3 *
        // 3 = 9 ≡ 1 mod 4 gives e = 3 back.
        BigInteger e = dp.modInverse(p.subtract(BigInteger.ONE));
        sLogUtils.debugLog("PERF initIccKey	calc e	e	%s", System.currentTimeMillis());

        //D
        sLogUtils.debugLog("PERF initIccKey	calc d	b	%s", System.currentTimeMillis());
        // Computes d as the inverse of e modulo lcm(p-1, q-1), where the lcm is the product
        // divided by the gcd. For example, with p = 5 and q = 11: lcm(4, 10) = 40 / 2 = 20, and 3
        // * 7 = 21 ≡ 1 mod 20, so d = 7.
        BigInteger d = e.modInverse((p.subtract(BigInteger.ONE)).multiply(q.subtract(BigInteger.ONE)).divide((p.subtract(BigInteger.ONE)).gcd(q.subtract(BigInteger.ONE))));
        sLogUtils.debugLog("PERF initIccKey	calc d	b	%s", System.currentTimeMillis());

        sLogUtils.debugLog("PERF initIccKey	gen rsa	b	%s", System.currentTimeMillis());
        // The full CRT spec lets the provider use p, q, dp, dq and the coefficient for fast
        // private-key operations.
        RSAPrivateKey rsaKey = (RSAPrivateKey) KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateCrtKeySpec(n, e, d, p, q, dp, dq, crtCoeff));
        sLogUtils.debugLog("PERF initIccKey	gen rsa	e	%s", System.currentTimeMillis());
        sLogUtils.debugLog("PERF initIccKey	init rsa priv	b	%s", System.currentTimeMillis());
        // Integer division rounds down. For example, a 1024-bit modulus gives 128, while a
        // 1023-bit modulus would give 127.
        initRsaPrivate(rsaKey, n.bitLength() / 8);
        sLogUtils.debugLog("PERF initIccKey	init rsa priv	e	%s", System.currentTimeMillis());
        sLogUtils.debugLog("PERF initIccKey	e	%s", System.currentTimeMillis());
        int keyLengthAndPk = n.bitLength() / 8;
        sLogUtils.endLog("initRsaKey");
        return keyLengthAndPk;
    }

    public LocalDekEncryptedData deriveSessionKeyFromSingleUseKey(
            final PinDataProvider pinDataProvider,
            final LocalDekEncryptedData encryptedSingleUseKey) throws GeneralSecurityException {
        sLogUtils.beginLog("deriveSessionKeyFromSingleUseKey");
        sLogUtils.debugLog("PERF deriveSessionKeyFromSingleUseKey	b	%s", System.currentTimeMillis());
        try {
            byte[] shiftedPin;
            byte[] unencryptedMobilePin;
            byte[] sessionKey;
            sLogUtils.debugLog("PERF beginning double decryption	b	%s", System.currentTimeMillis());
            // The single-use key unwrap is submitted first so that it can overlap with the PIN
            // unwrap below.
            Future<byte[]> unencryptedSingleUseKeyFuture = unencryptUsingLocalDekKey(encryptedSingleUseKey);
            // Calling get() inside the log message blocks here until the single-use key has been
            // decrypted.
            sLogUtils.debugLog("unencryptedSingleUseKeyFuture =" + unencryptedSingleUseKeyFuture.get());
            unencryptedMobilePin = unencryptUsingWalletDekKey(pinDataProvider.getEncryptedCurrentPin()).get();
            sLogUtils.debugLog("unencryptedMobilePin =" + unencryptedMobilePin);
            shiftedPin = new byte[unencryptedMobilePin.length];
            for (int i = 0; i < shiftedPin.length; i++) {
                // Each PIN byte is shifted left by one and truncated to 8 bits. For example, 0x03
                // becomes 0x06 and 0x85 becomes 0x0A.
                shiftedPin[i] = (byte) (unencryptedMobilePin[i] << 1);
            }
            sLogUtils.debugLog("shiftedPin =" + shiftedPin);
            sessionKey = unencryptedSingleUseKeyFuture.get();
            sLogUtils.debugLog("PERF beginning double decryption	e	%s", System.currentTimeMillis());
            // At most 8 PIN bytes are mixed in. Each is XORed into both 8-byte halves of the
            // session key, so the key must be at least 8 + len bytes long. For example, PIN bytes
            // 01 02 03 04 shift to 02 04 06 08, which alter key bytes 0 to 3 and 8 to 11.
            int len = unencryptedMobilePin.length < 8 ? unencryptedMobilePin.length : 8;
            sLogUtils.debugLog("sessionKey %d, len=%d", sessionKey.length, len);
            for (int i = 0; i < len; i++) {
                sessionKey[i] = (byte) (sessionKey[i] ^ shiftedPin[i]);
                sessionKey[i + 8] = (byte) (sessionKey[i + 8] ^ shiftedPin[i]);
            }
            sLogUtils.debugLog("sessionKey =" + sessionKey);
            // The derived key is rewrapped under the local DEK before any buffer is cleared,
            // because the pool task reads the same sessionKey array.
            LocalDekEncryptedData encryptedSessionKey = new LocalDekEncryptedData(encryptUsingLocalDekKey(sessionKey).get());
            sLogUtils.debugLog("encryptedSessionKey =" + encryptedSessionKey);
            clearByteArray(sessionKey);
            clearByteArray(unencryptedMobilePin);
            clearByteArray(shiftedPin);
            clearByteArray(sessionKey);
            sLogUtils.debugLog("PERF deriveSessionKeyFromSingleUseKey	e	%s", System.currentTimeMillis());
            return encryptedSessionKey;
        } catch (Exception ex) {
            throw new GeneralSecurityException(ex.toString());
        } finally {
            sLogUtils.endLog("deriveSessionKeyFromSingleUseKey");
        }
    }

    public RgkEncryptedData encryptPinBlockWithRgk(
            final RMKekEncryptedData encryptedRgk,
            final WalletIdentificationDataProvider walletIdentificationDataProvider,
            final WalletDekEncryptedData walletDekEncryptedData)
            throws GeneralSecurityException {
        sLogUtils.beginLog("encryptPinBlockWithRgk");
        sLogUtils.debugLog("encryptedRgk= " + Utils.fromByteArrayToHexString(encryptedRgk.getEncryptedData()));
        sLogUtils.debugLog("walletDekEncryptedData= " + Utils.fromByteArrayToHexString(walletDekEncryptedData.getEncryptedData()));
        try {
            // The RGK unwrap runs while this thread waits for the PIN to be unwrapped with the
            // wallet DEK.
            Future<byte[]> unencryptedRgk = unencryptUsingRemoteKekKey(encryptedRgk);
            byte[] unencryptedPinData = unencryptUsingWalletDekKey(walletDekEncryptedData).get();
            sLogUtils.debugLog("paymentAppInstanceId= " + Utils.fromByteArrayToHexString(walletIdentificationDataProvider.getPaymentAppInstanceId()));
            byte[] unencryptedPaymentInstanceId = walletIdentificationDataProvider.getPaymentAppInstanceId();
            sLogUtils.debugLog("unencryptedPaymentInstanceId= " + Utils.fromByteArrayToHexString(unencryptedPaymentInstanceId));
            // The instance id bytes are turned into a String with the default charset, and
            // generatePanSubstituteValue hashes that string again.
            final RgkEncryptedData encryptedPinBlock = new RgkEncryptedData(
                    encryptPinBlock(unencryptedPinData, new String(unencryptedPaymentInstanceId), unencryptedRgk.get())
            );
            sLogUtils.debugLog("encryptedPinBlock= " + Utils.fromByteArrayToHexString(encryptedPinBlock.getEncryptedData()));
            unencryptedRgk = null;
            unencryptedPinData = null;
            clearByteArray(unencryptedPaymentInstanceId);
            return encryptedPinBlock;
        } catch (Exception ex) {
            throw new GeneralSecurityException(ex.toString());
        } finally {
            sLogUtils.endLog("encryptPinBlockWithRgk");
        }
    }

    public DekEncryptedData encryptPinBlockWithDek(
            final RMKekEncryptedData encryptedDekKey,
            final WalletIdentificationDataProvider walletIdentificationDataProvider,
            final WalletDekEncryptedData walletDekEncryptedData)
            throws GeneralSecurityException {
        sLogUtils.beginLog("encryptPinBlockWithDek");
        sLogUtils.debugLog("encryptedDekKey= " + Utils.fromByteArrayToHexString(encryptedDekKey.getEncryptedData()));
        sLogUtils.debugLog("walletDekEncryptedData= " + Utils.fromByteArrayToHexString(walletDekEncryptedData.getEncryptedData()));
        try {
            // Same flow as encryptPinBlockWithRgk, except that the PIN block key is a DEK
            // unwrapped with the RM KEK.
            Future<byte[]> unencryptedDekKey = unencryptUsingRemoteKekKey(encryptedDekKey);
            byte[] unencryptedPin = unencryptUsingWalletDekKey(walletDekEncryptedData).get();
            sLogUtils.debugLog("paymentAppInstanceId= " + Utils.fromByteArrayToHexString(walletIdentificationDataProvider.getPaymentAppInstanceId()));
            byte[] unencryptedPaymentInstanceId = walletIdentificationDataProvider.getPaymentAppInstanceId();
            sLogUtils.debugLog("unencryptedPaymentInstanceId= " + Utils.fromByteArrayToHexString(unencryptedPaymentInstanceId));
            final DekEncryptedData encryptedData = new DekEncryptedData(encryptPinBlock(unencryptedPin, new String(unencryptedPaymentInstanceId), unencryptedDekKey.get()));
            sLogUtils.debugLog("paymentAppInstanceId= " + Utils.fromByteArrayToHexString(encryptedData.getEncryptedData()));
            unencryptedDekKey = null;
            unencryptedPin = null;
            clearByteArray(unencryptedPaymentInstanceId);
            return encryptedData;
        } catch (Exception ex) {
            throw new GeneralSecurityException(ex.toString());
        } finally {
            sLogUtils.endLog("encryptPinBlockWithDek");
        }
    }

    /**
     * Wraps a session key under the current local DEK. Failures are logged and reported as a null
     * return, not an exception.
     */
    public LocalDekEncryptedData encryptSessionKey(byte[] dataToBeEncrypted) {
        sLogUtils.beginLog("encryptSessionKey");
        sLogUtils.debugLog("PERF encryptSessionKey	b	%s", System.currentTimeMillis());
        try {
            LocalDekEncryptedData result = new LocalDekEncryptedData(encryptUsingLocalDekKey(dataToBeEncrypted).get());
            sLogUtils.debugLog("LocalDekEncryptedData= " + result.getEncryptedData());
            sLogUtils.debugLog("PERF encryptSessionKey	e	%s", System.currentTimeMillis());
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            sLogUtils.errorLog(e, "crypto error in encryptSessionKey");
            return null;
        } finally {
            sLogUtils.endLog("encryptSessionKey");
        }
    }

    @Override
    public LocalDekEncryptedData getLocalDekEncryptedIdn(RMKekEncryptedData encryptedDekKey, DekEncryptedData encryptedIdn) throws GeneralSecurityException {
        sLogUtils.beginLog("getLocalDekEncryptedIdn");
        sLogUtils.debugLog("encryptedDekKey= " + encryptedDekKey.getEncryptedData());
        sLogUtils.debugLog("encryptedIdn= " + encryptedIdn.getEncryptedData());
        try {
            byte[] unencryptedDekKey = unencryptUsingRemoteKekKey(encryptedDekKey).get();
            // The IDN ciphertext is decrypted without padding removal, so its plaintext length is
            // exactly what the tests below check.
            byte[] unencryptedIdn = decryptWithoutPadding(encryptedIdn.getEncryptedData(), unencryptedDekKey);

            byte[] idn;
            // A 16-byte result keeps its last 8 bytes, an 8-byte result is kept whole, and any
            // other length is rejected. The rejection is reported as GeneralSecurityException by
            // the catch below.
            if (unencryptedIdn != null && unencryptedIdn.length == 16) {
                idn = new byte[8];
                System.arraycopy(unencryptedIdn, 8, idn, 0, 8);
            } else if (unencryptedIdn != null && unencryptedIdn.length == 8) {
                idn = unencryptedIdn;
            } else {
                throw new IllegalArgumentException("Invalid IDN");
            }

            LocalDekEncryptedData localDekKeyEncryptedData = new LocalDekEncryptedData(encryptUsingLocalDekKey(idn).get());

            sLogUtils.debugLog("localDekKeyEncryptedData= " + Utils.fromByteArrayToHexString(localDekKeyEncryptedData.getEncryptedData()));
            clearByteArray(unencryptedDekKey);
            clearByteArray(unencryptedIdn);
            return localDekKeyEncryptedData;
        } catch (Exception ex) {
            throw new GeneralSecurityException(ex.toString());
        } finally {
            sLogUtils.endLog("getLocalDekEncryptedIdn");
        }
    }

    /**
     * The key id is read inside call(), on the pool thread. The id in effect when the task runs is
     * used, not the one in effect when it was submitted.
     */
    Future<byte[]> encryptUsingLocalDekKey(final byte[] dataToEncrypt) throws GeneralSecurityException {
        return mExecutorService.submit(new Callable<byte[]>() {
            @Override
            public byte[] call() throws Exception {
                // Any exception thrown here reaches the caller wrapped in ExecutionException from
                // get().
                return encryptData(CRYPTO_L_DEK_KEK, getKeyId(CUR_L_DEK_KEY_ID), dataToEncrypt);
            }
        });
    }

    /**
     * Decrypts with the current local DEK id. Data wrapped under an earlier id that rollover has
     * since replaced will not decrypt here.
     */
    Future<byte[]> unencryptUsingLocalDekKey(final LocalDekEncryptedData encryptedData) throws GeneralSecurityException {
        return mExecutorService.submit(new Callable<byte[]>() {
            @Override
            public byte[] call() throws Exception {
                return unencryptData(CRYPTO_L_DEK_KEK, getKeyId(CUR_L_DEK_KEY_ID), encryptedData.getEncryptedData());
            }
        });
    }

    /**
     * Same pattern for the wallet DEK: the CUR_W_DEK_KEY_ID id is read on the pool thread.
     */
    Future<byte[]> encryptUsingWalletDekKey(final byte[] dataToEncrypt) throws GeneralSecurityException {
        return mExecutorService.submit(new Callable<byte[]>() {
            @Override
            public byte[] call() throws Exception {
                return encryptData(CRYPTO_W_DEK_KEK, getKeyId(CUR_W_DEK_KEY_ID), dataToEncrypt);
            }
        });
    }

    Future<byte[]> unencryptUsingWalletDekKey(final WalletDekEncryptedData encryptedData) throws GeneralSecurityException {
        return mExecutorService.submit(new Callable<byte[]>() {
            @Override
            public byte[] call() throws Exception {
                return unencryptData(CRYPTO_W_DEK_KEK, getKeyId(CUR_W_DEK_KEY_ID), encryptedData.getEncryptedData());
            }
        });
    }

    /**
     * Removes the build-time AES-ECB layer with ISO 7816 padding, using the key from
     * BuildConfig.SHARED_KEY.
     */
    private byte[] unencryptedCustomData(byte[] encryptedData) throws GeneralSecurityException {
        return aesEcbWithPadding(encryptedData, BuildConfig.SHARED_KEY, Mode.DECRYPT);
    }

    /**
     * Used by encryptDataForStorage and warmUp; the key id is read from CUR_DST_DEK_KEY_ID when
     * the task runs.
     */
    Future<byte[]> encryptUsingDataStorageDekKey(final byte[] dataToEncrypt) throws GeneralSecurityException {
        return mExecutorService.submit(new Callable<byte[]>() {
            @Override
            public byte[] call() throws Exception {
                return encryptData(CRYPTO_DST_DEK_KEK, getKeyId(CUR_DST_DEK_KEY_ID), dataToEncrypt);
            }
        });
    }

    Future<byte[]> unencryptUsingDataStorageDekKey(final DstDekEncryptedData encryptedData) throws GeneralSecurityException {
        return mExecutorService.submit(new Callable<byte[]>() {
            @Override
            public byte[] call() throws Exception {
                return unencryptData(CRYPTO_DST_DEK_KEK, getKeyId(CUR_DST_DEK_KEY_ID), encryptedData.getEncryptedData());
            }
        });
    }

    /**
     * Wraps under the RM KEK. Many remote-management flows call get() on the result and then clear
     * the input array.
     */
    Future<byte[]> encryptUsingRemoteKekKey(final byte[] dataToEncrypt) throws GeneralSecurityException {
        return mExecutorService.submit(new Callable<byte[]>() {
            @Override
            public byte[] call() throws Exception {
                return encryptData(CRYPTO_RM_KEK_KEK, getKeyId(CUR_RM_KEK_KEY_ID), dataToEncrypt);
            }
        });
    }

    /**
     * Unwrap counterpart used for every RM-KEK-protected key in this class: RGK, transport, MAC
     * and DEK keys.
     */
    Future<byte[]> unencryptUsingRemoteKekKey(final RMKekEncryptedData encryptedData) throws GeneralSecurityException {
        return mExecutorService.submit(new Callable<byte[]>() {
            @Override
            public byte[] call() throws Exception {
                return unencryptData(CRYPTO_RM_KEK_KEK, getKeyId(CUR_RM_KEK_KEY_ID), encryptedData.getEncryptedData());
            }
        });
    }

    /**
     * AES-ECB decrypt followed by ISO 7816 padding removal.
     */
    byte[] decryptWithPadding(byte[] encryptedData, byte[] decryptionKey) throws GeneralSecurityException {
        return aesEcbWithPadding(encryptedData, decryptionKey, Mode.DECRYPT);
    }

    /**
     * Raw AES-ECB decrypt. The input must be a multiple of 16 bytes, and the output keeps all its
     * bytes.
     */
    byte[] decryptWithoutPadding(byte[] encryptedData, byte[] decryptionKey) throws GeneralSecurityException {
        return aesEcb(encryptedData, decryptionKey, Mode.DECRYPT);
    }

    /**
     * Encryption pads first, so the output is always at least one block longer than a
     * block-aligned input. Decryption strips the padding after decrypting.
     */
    final byte[] aesEcbWithPadding(byte[] data, byte[] bKey, Mode mode) throws GeneralSecurityException {
        if (mode == Mode.ENCRYPT) {
            byte[] dataWithPadding = addIso7816Padding(data);
            return aesEcb(dataWithPadding, bKey, Mode.ENCRYPT);
        } else {
            return removeIso7816Padding(aesEcb(data, bKey, Mode.DECRYPT));
        }
    }

    byte[] removeIso7816Padding(byte[] input, int blockSize) throws GeneralSecurityException {
        sLogUtils.beginLog("removeIso7816Padding");
        sLogUtils.debugLog("input= " + Utils.fromByteArrayToHexString(input));
        sLogUtils.debugLog("blockSize= " + blockSize);
        // Scans back from the end over at most blockSize bytes until it meets 0x80, counting the
        // bytes it passes. For example, a block ending 41 80 00 00 gives a count of 3, leaving the
        // data that ended at 41. If no 0x80 is found in that window, the input is returned
        // unchanged.
        int paddingBytes = 0;
        boolean found = false;

        // The input must hold at least one full block, otherwise the backward scan would index
        // before the array start.
        if (input == null || input.length < blockSize) {
            throw new GeneralSecurityException("Invalid input size");
        }

        for (int i = input.length - 1; i >= input.length - blockSize; i--) {
            paddingBytes++; // counter for padding
            if (input[i] != (byte) 0x00) {
                // (byte) -128 is 0x80, the ISO 7816 padding marker.
                if (input[i] == (byte) -128) {
                    found = true;
                    break;
                }
            }
        }

        if (!found) {
            sLogUtils.debugLog("output= " + Utils.fromByteArrayToHexString(input));
            sLogUtils.endLog("removeIso7816Padding");
            return input;
        }

        int resultLength = input.length - paddingBytes; // remove padding length
        byte[] result = new byte[resultLength];
        System.arraycopy(input, 0, result, 0, resultLength);

        return result;
    }

    final byte[] validateMacAndDecryptServiceResponse(byte[] responseData, byte[] macKey, byte[] transportKey) throws GeneralSecurityException {
        sLogUtils.beginLog("validateMacAndDecryptServiceResponse");
        sLogUtils.debugLog("responseData= " + Utils.fromByteArrayToHexString(responseData));
        // Layout: 3 counter bytes || ciphertext || 8-byte MAC. Anything of 11 bytes or fewer has
        // no ciphertext and is rejected.
        int encryptedDataLength = responseData.length - 3 /*COUNTERS_LENGTH*/ - 8 /**MAC_LENGTH {@link McbpCryptoEngine#generateMac} **/;
        if (encryptedDataLength <= 0) throw new GeneralSecurityException("Invalid responseData message");

        byte[] counters = new byte[3 /*COUNTERS_LENGTH*/];
        byte[] encryptedData = new byte[encryptedDataLength];
        byte[] receivedMac = new byte[8 /**MAC_LENGTH {@link McbpCryptoEngine#generateMac} **/];

        System.arraycopy(responseData, 0, counters, 0, 3 /*COUNTERS_LENGTH*/);
        System.arraycopy(responseData, 3 /*COUNTERS_LENGTH*/, encryptedData, 0, encryptedDataLength);
        System.arraycopy(responseData, 3 /*COUNTERS_LENGTH*/ + encryptedDataLength, receivedMac, 0, 8 /**MAC_LENGTH  {@link McbpCryptoEngine#generateMac} */);

        // The counter is read big-endian from header bytes 1 and 2. Byte 0 is ignored. For
        // example, 00 01 2C gives 300.
        int counter = ((0x000000FF & counters[1]) << 8) + (0x000000FF & counters[2]);
        sLogUtils.debugLog("counter= " + counter);
        byte[] calculatedMac = aesCbcMac(encryptedData, macKey);
        sLogUtils.debugLog("calculatedMac= " + Utils.fromByteArrayToHexString(calculatedMac));

        // The MAC is compared before decrypting, so a tampered or misrouted response is rejected
        // without being decrypted.
        if (Arrays.equals(receivedMac, calculatedMac) == false)
            throw new GeneralSecurityException("Calculated MAC does not match the received one");

        // Uses the direction byte 0x01 in the IV, which is the counterpart of the 0x00 used for
        // requests.
        byte[] serviceResponse = decryptServiceResponse(encryptedData, transportKey, counter);
        sLogUtils.debugLog("serviceResponse= " + Utils.fromByteArrayToHexString(serviceResponse));
        clearByteArray(counters);
        clearByteArray(encryptedData);
        clearByteArray(receivedMac);
        clearByteArray(calculatedMac);
        sLogUtils.endLog("validateMacAndDecryptServiceResponse");
        return serviceResponse;
    }

    final byte[] aesCbcMac(byte[] data, byte[] bKey) throws GeneralSecurityException {
        // Padding always adds at least one byte. For example, 16 bytes of data become 32 and 5
        // bytes become 16.
        byte[] dataWithPadding = addIso7816Padding(data);
        SecretKey secretKey = new SecretKeySpec(bKey, "AES");
        byte[] intermediate = new byte[DEFAULT_BLOCK_SIZE];
        byte[] xorData = null;
        Cipher cipher;
        try {
            cipher = Cipher.getInstance("AES/CBC/NoPadding");
            // doFinal resets the cipher to the zero IV each time, so every call below encrypts one
            // block on its own. Chaining comes from the manual XOR with the previous output.
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(new byte[DEFAULT_BLOCK_SIZE]));
            for (int i = 0; i < (dataWithPadding.length / DEFAULT_BLOCK_SIZE); i++) {
                // XORs the next 16-byte block with the previous cipher output. For the first block
                // that output is all zeros, the standard CBC-MAC start.
                xorData = doXor(dataWithPadding, i * DEFAULT_BLOCK_SIZE, intermediate, 0, DEFAULT_BLOCK_SIZE);
                clearByteArray(intermediate);
                intermediate = cipher.doFinal(xorData);
                clearByteArray(xorData);
            }
            byte[] macBytes = new byte[8];
            // The MAC is the first 8 bytes of the last cipher block, the length that every parser
            // in this class expects.
            System.arraycopy(intermediate, 0, macBytes, 0, 8);
            return macBytes;
        } catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException |
                InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException e) {
            throw new GeneralSecurityException(e.toString());
        } finally {
            clearByteArray(intermediate);
            clearByteArray(dataWithPadding);
            clearByteArray(xorData);
        }
    }

    /**
     * Creates a new array of the given length. Both inputs must hold length bytes from their
     * offsets, otherwise an index exception is thrown.
     */
    byte[] doXor(byte[] firstArray, int firstOffset, byte[] secondArray,
                 int secondOffset, int length) {
        byte[] temp = new byte[length];
        for (int i = 0; i < length; i++) {
            temp[i] = (byte) (firstArray[i + firstOffset] ^ secondArray[i + secondOffset]);
        }

        return temp;
    }

    /**
     * Zeroes the array in place and does nothing for null. Every reference to the same array
     * therefore sees zeros afterwards.
     */
    void clearByteArray(byte[] buffer) {
        if (buffer == null) return;

        int length = buffer.length;
        for (int i = 0; i < length; i += 1) {
            buffer[i] = 0;
        }
    }

    /**
     * Session key = the first 16 bytes of HMAC-SHA256(key, sessionCode). The full 32-byte HMAC
     * output is zeroed afterwards.
     */
    byte[] deriveMobileSessionKey(byte[] key, byte[] sessionCode) throws GeneralSecurityException {
        byte[] hashedKey = macSha256(sessionCode, key);
        byte[] derivedKey = new byte[16];
        System.arraycopy(hashedKey, 0, derivedKey, 0, 16);
        clearByteArray(hashedKey);
        return derivedKey;
    }

    /**
     * The raw key bytes become the HMAC key, and the 32-byte digest of dataToMac is returned.
     */
    final byte[] macSha256(byte[] dataToMac, byte[] key) throws GeneralSecurityException {
        String algorithm = "HmacSHA256";
        SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
        try {
            Mac sha256Hmac = Mac.getInstance(algorithm);
            sha256Hmac.init(secretKey);
            return sha256Hmac.doFinal(dataToMac);
        } catch (InvalidKeyException | NoSuchAlgorithmException e) {
            throw new GeneralSecurityException(e.toString());
        }
    }

    static byte[] addIso7816Padding(byte[] input) {
        // Defaults to the 16-byte AES block used by every caller in this class.
        return addIso7816Padding(input, 16);
    }

    static byte[] addIso7816Padding(byte[] input, int blockSize) {
        sLogUtils.beginLog("addIso7816Padding");
        sLogUtils.debugLog("input= " + Utils.fromByteArrayToHexString(input));
        sLogUtils.debugLog("blockSize= " + blockSize);
        // Always adds between 1 and blockSize bytes. For example, 5 bytes → 16, 16 bytes → 32, 31
        // bytes → 32.
        int paddedLength = input.length + blockSize - (input.length % blockSize);
        byte[] dataWithPadding = new byte[paddedLength];
        System.arraycopy(input, 0, dataWithPadding, 0, input.length);
        // The 0x80 marker goes right after the data, and the rest of the new array stays zero.
        dataWithPadding[input.length] = (byte) -128;
        sLogUtils.debugLog("dataWithPadding= " + Utils.fromByteArrayToHexString(dataWithPadding));
        sLogUtils.endLog("addIso7816Padding");
        return dataWithPadding;
    }

    byte[] buildIvFromCounters(int counters, boolean isMpaToCms) throws GeneralSecurityException {
        sLogUtils.beginLog("buildIvFromCounters");
        sLogUtils.debugLog("counters= " + counters);
        sLogUtils.debugLog("isMpaToCms= " + isMpaToCms);
        // 16-byte IV. Byte 0 holds the direction, 0x00 when isMpaToCms is true and 0x01 otherwise.
        // The counter is big-endian in bytes 2 and 3, and every other byte is zero.
        byte[] iv = new byte[DEFAULT_BLOCK_SIZE];
        iv[0] = isMpaToCms ? (byte) 0x00 : (byte) 0x01;

        // Two branches produce the same layout for small values. For example, 300 gives iv[2] =
        // 0x01 and iv[3] = 0x2C, while values above 65535 are rejected.
        if (counters <= 255) {
            iv[3] = (byte) counters;
        } else if (counters <= 65535) {
            iv[2] = (byte) ((counters & 0x0000FF00) >> 8);
            iv[3] = (byte) (counters & 0x000000FF);
        } else throw new GeneralSecurityException("Invalid M2C");
        sLogUtils.debugLog("iv= " + iv);
        sLogUtils.endLog("buildIvFromCounters");
        return iv;
    }

    public final TransactionCrypto.TransactionCryptograms buildGenerateAcCryptograms(
            final byte[] cryptogramInput,
            final LocalDekEncryptedData encryptedUmdSessionKey,
            final LocalDekEncryptedData encryptedMdSessionKey)
            throws GeneralSecurityException {
        sLogUtils.beginLog("buildGenerateAcCryptograms");
        sLogUtils.debugLog("cryptogramInput= " + Utils.fromByteArrayToHexString(cryptogramInput));
        sLogUtils.debugLog("encryptedUmdSessionKey= " + Utils.fromByteArrayToHexString(encryptedUmdSessionKey.getEncryptedData()));
        sLogUtils.debugLog("encryptedMdSessionKey= " + Utils.fromByteArrayToHexString(encryptedMdSessionKey.getEncryptedData()));
        sLogUtils.debugLog("PERF buildGenerateAcCryptograms	b	%s", System.currentTimeMillis());
        try {
            // Both session keys are unwrapped in parallel, and each cryptogram is the 8-byte DES
            // retail MAC of the same input.
            Future<byte[]> unencryptedUmdSessionKey = unencryptUsingLocalDekKey(encryptedUmdSessionKey);
            Future<byte[]> unencryptedMdSessionKey = unencryptUsingLocalDekKey(encryptedMdSessionKey);
            final byte[] umdCryptogram = mac(cryptogramInput, unencryptedUmdSessionKey.get());
            final byte[] mdCryptogram = mac(cryptogramInput, unencryptedMdSessionKey.get());
            // The returned object captures the two cryptogram arrays directly; nothing copies
            // them.
            TransactionCrypto.TransactionCryptograms transactionCryptogram =
                    new TransactionCrypto.TransactionCryptograms() {
                        public byte[] getUmdCryptogram() {
                            return umdCryptogram;
                        }

                        public byte[] getMdCryptogram() {
                            return mdCryptogram;
                        }
                    };
            unencryptedUmdSessionKey = null;
            unencryptedMdSessionKey = null;
            sLogUtils.debugLog("PERF buildGenerateAcCryptograms	e	%s", System.currentTimeMillis());
            sLogUtils.debugLog("umdCryptogram= " + Utils.fromByteArrayToHexString(umdCryptogram));
            sLogUtils.debugLog("mdCryptogram= " + Utils.fromByteArrayToHexString(mdCryptogram));
            return transactionCryptogram;
        } catch (Exception ex) {
            throw new GeneralSecurityException(ex.toString());
        } finally {
            sLogUtils.endLog("buildGenerateAcCryptograms");
        }
    }

    public final TransactionCrypto.TransactionCryptograms buildComputeCcCryptograms(
            final byte[] cryptogramInput,
            final LocalDekEncryptedData encryptedContactlessUmdSessionKey,
            final LocalDekEncryptedData encryptedContactlessMdSessionKey)
            throws GeneralSecurityException {
        sLogUtils.beginLog("buildComputeCcCryptograms");
        sLogUtils.debugLog("cryptogramInput= " + Utils.fromByteArrayToHexString(cryptogramInput));
        sLogUtils.debugLog("encryptedContactlessUmdSessionKey= " + Utils.fromByteArrayToHexString(encryptedContactlessUmdSessionKey.getEncryptedData()));
        sLogUtils.debugLog("encryptedContactlessMdSessionKey= " + Utils.fromByteArrayToHexString(encryptedContactlessMdSessionKey.getEncryptedData()));
        try {
            sLogUtils.debugLog("PERF buildComputeCcCryptograms	b	%s", System.currentTimeMillis());
            Future<byte[]> unencryptedUmdSessionKey = unencryptUsingLocalDekKey(encryptedContactlessUmdSessionKey);
            Future<byte[]> unencryptedMdSessionKey = unencryptUsingLocalDekKey(encryptedContactlessMdSessionKey);

            // Each cryptogram is 3DES-CBC with a zero IV and no padding, so cryptogramInput must
            // be a multiple of 8 bytes.
            final byte[] umdCryptogram = des3(cryptogramInput, unencryptedUmdSessionKey.get(), Mode.ENCRYPT);
            final byte[] mdCryptogram = des3(cryptogramInput, unencryptedMdSessionKey.get(), Mode.ENCRYPT);
            TransactionCrypto.TransactionCryptograms transactionCryptogram =
                    new TransactionCrypto.TransactionCryptograms() {
                        public byte[] getUmdCryptogram() {
                            return umdCryptogram;
                        }

                        public byte[] getMdCryptogram() {
                            return mdCryptogram;
                        }
                    };
            unencryptedUmdSessionKey = null;
            unencryptedMdSessionKey = null;
            sLogUtils.debugLog("PERF buildComputeCcCryptograms	e	%s", System.currentTimeMillis());
            sLogUtils.debugLog("umdCryptogram= " + Utils.fromByteArrayToHexString(umdCryptogram));
            sLogUtils.debugLog("mdCryptogram= " + Utils.fromByteArrayToHexString(mdCryptogram));
            return transactionCryptogram;
        } catch (Exception ex) {
            throw new GeneralSecurityException(ex.toString());
        } finally {
            sLogUtils.endLog("buildComputeCcCryptograms");
        }
    }

    private byte[] prepareIdn(LocalDekEncryptedData encryptedIdnCredentials) throws GeneralSecurityException {
        try {
            byte[] idnCredentials = unencryptUsingLocalDekKey(encryptedIdnCredentials).get();
            // A 16-byte input keeps its last 8 bytes. Any other length keeps bytes 0 to 7, and
            // Arrays.copyOfRange zero-fills when the input is shorter than 8.
            return idnCredentials.length == 16 ? Arrays.copyOfRange(idnCredentials, 8, 16) : Arrays.copyOfRange(idnCredentials, 0, 8);
        } catch (Exception ex) {
            throw new GeneralSecurityException(ex.toString());
        }
    }


    /**
     * Build Signed Dynamic Application Data
     *
     * @param ddaHeader
     * @param ddaTrailer
     * @param dadHeader
     * @param applicationData
     * @param encryptedIdn
     * @return Card's response in the form of a SignedDynamicApplicationData.
     */
    public byte[] buildSignedDynamicApplicationData(
            final byte[] ddaHeader,
            final byte[] ddaTrailer,
            final byte[] dadHeader,
            final byte[] applicationData,
            final LocalDekEncryptedData encryptedIdn
    ) throws GeneralSecurityException {
        sLogUtils.beginLog("buildSignedDynamicApplicationData");
        sLogUtils.debugLog("ddaHeader= " + Utils.fromByteArrayToHexString(ddaHeader));
        sLogUtils.debugLog("ddaTrailer= " + Utils.fromByteArrayToHexString(ddaTrailer));
        sLogUtils.debugLog("dadHeader= " + Utils.fromByteArrayToHexString(dadHeader));
        sLogUtils.debugLog("applicationData= " + Utils.fromByteArrayToHexString(applicationData));
        sLogUtils.debugLog("encryptedIdn= " + Utils.fromByteArrayToHexString(encryptedIdn.getEncryptedData()));
        sLogUtils.debugLog("PERF buildSignedDynamicApplicationData	b	%s", System.currentTimeMillis());

        byte[] idnCredentials = prepareIdn(encryptedIdn);

        List<byte[]> responseItems = new LinkedList<>();
        responseItems.add(dadHeader);
        // The dynamic data is dadHeader || one length byte || IDN || applicationData. The length
        // byte is 8 here because prepareIdn always returns 8 bytes.
        responseItems.add(new byte[]{(byte) idnCredentials.length});
        responseItems.add(idnCredentials);
        responseItems.add(applicationData);
        byte[] dynamicAppData = concatenateArrays(responseItems);
        clearByteArray(idnCredentials);
        // Zeroes every array in the list, including the caller's dadHeader and applicationData,
        // because the list holds references to them rather than copies.
        clearArraysList(responseItems);
        byte[] dynamicApplicationDataHash = sha1(dynamicAppData);
        List<byte[]> sdadItems = new LinkedList<>();
        // Keeps the leading bytes of the dynamic data so that header, data, 20-byte SHA-1 and
        // trailer fill the modulus. For example, a 128-byte modulus gives 106 bytes, and 1 + 106 +
        // 20 + 1 = 128 with one-byte header and trailer. The dynamic data must be at least that
        // long, or arraycopy throws.
        int endOffset = rsaCipherKeyLength - dynamicApplicationDataHash.length - 2;
        byte[] dynamicApplicationDataRange = new byte[endOffset];
        System.arraycopy(dynamicAppData, 0, dynamicApplicationDataRange, 0, endOffset);

        sdadItems.add(ddaHeader);
        sdadItems.add(dynamicApplicationDataRange);
        sdadItems.add(dynamicApplicationDataHash);
        sdadItems.add(ddaTrailer);
        byte[] inputForCda = concatenateArrays(sdadItems);

        sLogUtils.debugLog("inputForCda= " + Utils.fromByteArrayToHexString(inputForCda));
        try {
            // Raw RSA private-key operation with the static cipher set by initIccKey. The block
            // must not be longer than the modulus.
            byte[] result = rsaCipher.doFinal(inputForCda);
            sLogUtils.debugLog("signedDynamicApplicationData= " + Utils.fromByteArrayToHexString(result));
            sLogUtils.debugLog("PERF buildSignedDynamicApplicationData	e	%s", System.currentTimeMillis());
            return result;
        } finally {
            clearByteArray(dynamicAppData);
            clearByteArray(dynamicApplicationDataHash);
            clearByteArray(inputForCda);
            // Also zeroes the caller's ddaHeader and ddaTrailer arrays, which are held in
            // sdadItems.
            clearArraysList(sdadItems);
            sLogUtils.endLog("buildSignedDynamicApplicationData");
        }
    }

    public final byte[] getRandomByteArray(int size) {
        return getRandom(size);
    }

    /**
     * Draws one throwaway byte before the output. If SHA1PRNG is not available, it falls back to
     * the default SecureRandom.
     */
    protected final byte[] getRandom(int size) {
        byte[] randomVector = new byte[size];
        SecureRandom s;
        try {
            s = SecureRandom.getInstance("SHA1PRNG");
            s.nextBytes(new byte[1]);
            s.nextBytes(randomVector);
        } catch (NoSuchAlgorithmException e) {
            SecureRandom r = new SecureRandom();
            r.nextBytes(randomVector);
        }
        return randomVector;
    }

    final byte[] aesCbcWithPadding(byte[] data, byte[] bKey, Mode mode) throws GeneralSecurityException {
        if (mode == Mode.ENCRYPT) {
            byte[] dataWithPadding = addIso7816Padding(data);
            return aesCbc(dataWithPadding, bKey, Mode.ENCRYPT);
        } else {
            // AES-CBC with a zero IV; decryption strips ISO 7816 padding after decrypting.
            return removeIso7816Padding(aesCbc(data, bKey, Mode.DECRYPT));
        }
    }

    final byte[] aesCbc(byte[] data, byte[] bKey, Mode mode) throws GeneralSecurityException {
        return aes(data, bKey, mode, false);
    }

    /**
     * SHA-256 hash of the given data, or null when the data is null.
     */
    public final byte[] sha256(byte[] data) {
        sLogUtils.beginLog("sha256");
        sLogUtils.debugLog("PERF sha256	b	%s", System.currentTimeMillis());
        // A null input returns null immediately, without touching MessageDigest.
        if (data == null) return null;
        try {
            byte[] result = MessageDigest.getInstance("SHA-256").digest(data);
            sLogUtils.debugLog("PERF sha256	e	%s", System.currentTimeMillis());
            sLogUtils.debugLog("sha256= " + Utils.fromByteArrayToHexString(result));
            return result;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e.toString());
        } finally {
            sLogUtils.endLog("sha256");
        }
    }

    /**
     * Outbound direction (isMpaToCms = true). CTR needs no padding, so the ciphertext keeps the
     * plaintext length.
     */
    final byte[] encryptServiceRequest(byte[] data, byte[] key, int counter) throws GeneralSecurityException {
        byte[] iv = buildIvFromCounters(counter, true);
        return aesCtrNoPadding(data, iv, key, Mode.ENCRYPT);
    }

    /**
     * The key argument must be an X.509 SubjectPublicKeyInfo encoding. Any failure is rethrown
     * with only its message.
     */
    final byte[] encryptRandomGeneratedKey(byte[] data, byte[] key) throws GeneralSecurityException {
        Cipher cipher;
        try {
            cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
            X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(key);
            cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(x509EncodedKeySpec));
            return cipher.doFinal(data);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException | NoSuchPaddingException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
            throw new GeneralSecurityException(e.getMessage());
        }
    }

    final byte[] des3(byte[] data, byte[] bKey, Mode mode) throws GeneralSecurityException {
        if (bKey.length != 24 && bKey.length != 16)
            throw new GeneralSecurityException("Invalid 3DES key length: " + bKey.length);

        // A 16-byte key K1||K2 is extended to K1||K2||K1 by copying bytes 0 to 7 into 16 to 23. A
        // 24-byte key is used as given.
        byte[] extendedKey = new byte[24];
        System.arraycopy(bKey, 0, extendedKey, 0, bKey.length);
        if (bKey.length == 16) System.arraycopy(bKey, 0, extendedKey, 16, 8);

        SecretKey key = new SecretKeySpec(
                extendedKey,
                "DESede"
        );
        Cipher cipher;
        try {
            // CBC with a zero IV and no padding, so the data must be a multiple of 8 bytes.
            cipher = Cipher.getInstance("DESede/CBC/noPadding");
            IvParameterSpec ips = new IvParameterSpec(new byte[8]);
            if (mode == Mode.ENCRYPT) {
                cipher.init(Cipher.ENCRYPT_MODE, key, ips);
            } else {
                cipher.init(Cipher.DECRYPT_MODE, key, ips);
            }

            return cipher.doFinal(data);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException |
                BadPaddingException | InvalidAlgorithmParameterException | InvalidKeyException e) {
            throw new GeneralSecurityException(e.toString());
        } finally {
            // The extended key copy is zeroed whether or not the cipher call succeeds.
            clearByteArray(extendedKey);
        }
    }

    /**
     * The same call decrypts as well as encrypts, because CTR XORs with a keystream. The IV is the
     * initial counter block.
     */
    byte[] aesCtrNoPadding(byte[] data, byte[] iv, byte[] key, Mode mode) throws GeneralSecurityException {
        SecretKey secretKey = new SecretKeySpec(key, "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(iv);
        Cipher cipherCtr;
        try {
            cipherCtr = Cipher.getInstance("AES/CTR/NoPadding");
            if (mode == Mode.ENCRYPT) {
                cipherCtr.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
            } else {
                cipherCtr.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
            }

            return cipherCtr.doFinal(data);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException e) {
            throw new GeneralSecurityException(e.getMessage());
        }
    }

    /**
     * Inbound direction (isMpaToCms = false), so the IV byte 0 is 0x01.
     */
    final byte[] decryptServiceResponse(byte[] encryptedResponseData, byte[] transportKey, int counter) throws GeneralSecurityException {
        byte[] iv = buildIvFromCounters(counter, false);
        return aesCtrNoPadding(encryptedResponseData, iv, transportKey, Mode.DECRYPT);
    }

    byte[] removeIso7816Padding(byte[] input) throws GeneralSecurityException {
        return removeIso7816Padding(input, DEFAULT_BLOCK_SIZE);
    }

    protected final byte[] aesEcb(byte[] data, byte[] bKey, Mode mode) throws GeneralSecurityException {
        return aes(data, bKey, mode, true);
    }

    byte[] aes(byte[] data, byte[] bKey, Mode mode, boolean ecbMode) throws GeneralSecurityException {
        sLogUtils.beginLog("aes");
        sLogUtils.debugLog("aes Data: %s", Utils.fromByteArrayToHexString(data));
        sLogUtils.debugLog("Mode= " + mode.toString());
        SecretKey secretKey = new SecretKeySpec(bKey, "AES");

        try {
            // All-zero IV for CBC; ECB takes no IV. Neither mode pads, so the data must be a
            // multiple of 16 bytes.
            byte[] iv = new byte[DEFAULT_BLOCK_SIZE];
            String blockType;
            if (ecbMode) {
                blockType = "ECB";
            } else {
                blockType = "CBC";
            }
            Cipher cipher = Cipher.getInstance("AES/" + blockType + "/NoPadding");
            if (mode == Mode.ENCRYPT) {
                if (ecbMode) {
                    cipher.init(Cipher.ENCRYPT_MODE, secretKey);
                } else {
                    cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
                }
            } else {
                if (ecbMode) {
                    cipher.init(Cipher.DECRYPT_MODE, secretKey);
                } else {
                    cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
                }
            }
            byte[] result = cipher.doFinal(data);
            sLogUtils.debugLog("aes Result: %s", Utils.fromByteArrayToHexString(result));
            return result;
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException |
                BadPaddingException | IllegalBlockSizeException | InvalidAlgorithmParameterException e) {
            e.printStackTrace();
            throw new GeneralSecurityException(e.toString());
        } finally {
            sLogUtils.endLog("aes");
        }
    }

    final byte[] mac(byte[] dataToMac, byte[] key) throws GeneralSecurityException {
        // Pads to the next multiple of 8 with 0x80 then zeros, always adding at least one byte.
        // For example, 80 bytes → 88, 7 → 8, 8 → 16.
        int macSize = (int) Math.ceil((dataToMac.length + 1) / 8.0) * 8;
        byte[] mac = new byte[macSize];
        System.arraycopy(dataToMac, 0, mac, 0, dataToMac.length);        //Approximation to ISO9797 method 2
        mac[dataToMac.length] = -128;

        // The key is split into left and right halves; a 16-byte key gives two 8-byte DES keys.
        byte[] keyL = Arrays.copyOfRange(key, 0, key.length / 2);
        byte[] keyR = Arrays.copyOfRange(key, key.length / 2, key.length);
        byte[] desResult = new byte[8];
        // Single-DES CBC under the left key over all blocks. Only the final 8-byte block is kept.
        System.arraycopy(desCbc(mac, keyL, Mode.ENCRYPT), macSize - 8, desResult, 0, 8);
        // Retail MAC ending: decrypt that block with the right key, then encrypt it with the left
        // key, giving an 8-byte result.
        byte[] bMac = des(desResult, keyR, Mode.DECRYPT);
        byte[] result = des(bMac, keyL, Mode.ENCRYPT);
        clearByteArray(bMac);
        clearByteArray(mac);
        clearByteArray(keyL);
        clearByteArray(keyR);
        clearByteArray(desResult);
        return result;
    }

    /**
     * DESKeySpec reads the first 8 bytes of the key. CBC uses a zero IV and no padding.
     */
    final byte[] desCbc(byte[] data, byte[] bKey, Mode mode) throws GeneralSecurityException {
        try {
            SecretKey key = SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(bKey));
            Cipher cipher = Cipher.getInstance("DES/CBC/noPadding");
            IvParameterSpec ips = new IvParameterSpec(new byte[8]);
            if (mode == Mode.ENCRYPT) {
                cipher.init(Cipher.ENCRYPT_MODE, key, ips);
            } else {
                cipher.init(Cipher.DECRYPT_MODE, key, ips);
            }

            return cipher.doFinal(data);
        } catch (InvalidKeySpecException | NoSuchAlgorithmException | InvalidKeyException |
                IllegalBlockSizeException | BadPaddingException | InvalidAlgorithmParameterException |
                NoSuchPaddingException e) {
            throw new GeneralSecurityException(e.toString());
        }
    }

    /**
     * Single-block DES-ECB without padding, used for the last two steps of mac(). The data must be
     * 8-byte aligned.
     */
    final byte[] des(byte[] data, byte[] bKey, Mode mode) throws GeneralSecurityException {
        SecretKey key = new SecretKeySpec(bKey, "DES");
        Cipher cipher;
        try {
            cipher = Cipher.getInstance("DES/ECB/noPadding");
            if (mode == Mode.ENCRYPT) {
                cipher.init(Cipher.ENCRYPT_MODE, key);
            } else {
                cipher.init(Cipher.DECRYPT_MODE, key);
            }

            return cipher.doFinal(data);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException |
                BadPaddingException | InvalidKeyException e) {
            throw new GeneralSecurityException(e.toString());
        }
    }

    /**
     * Selects the direction for the software cipher helpers in this class.
     */
    enum Mode {ENCRYPT, DECRYPT}

    /**
     * Encrypt mode with a private key performs the raw m^d mod n operation used for signing. The
     * key length is stored with the cipher so that later callers know the block size.
     */
    void initRsaPrivate(RSAPrivateKey key, int keyLength) throws GeneralSecurityException {
        try {
            rsaCipher = Cipher.getInstance("RSA/ECB/NOPADDING");
            rsaCipher.init(Cipher.ENCRYPT_MODE, key);
            rsaCipherKeyLength = keyLength;
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException e) {
            throw new GeneralSecurityException(e.toString());
        }
    }

    final byte[] encryptPinBlock(byte[] pinData, String paymentInstanceId, byte[] key) throws GeneralSecurityException {

        // The PIN field is encrypted, XORed with the PAN field, and encrypted again under the same
        // AES key. Both fields are 16 bytes.
        byte[] panSurrogate = generatePanSubstituteValue(paymentInstanceId);
        byte[] plainTextPinField = generatePlainTextPinField(pinData);
        byte[] plainTextPanField = generatePlainTextPanField(panSurrogate);
        byte[] intermediateBlockA = aesEcb(plainTextPinField, key, Mode.ENCRYPT);
        byte[] intermediateBlockB = doXor(intermediateBlockA, plainTextPanField, DEFAULT_BLOCK_SIZE);
        return aesEcb(intermediateBlockB, key, Mode.ENCRYPT);
    }

    /**
     * Generates PAN substitute.
     * @param paymentAppInstanceId instance of payment application
     * @return byte representation of the numeric Pan substitute
     */
    byte[] generatePanSubstituteValue(String paymentAppInstanceId) {
        sLogUtils.beginLog("generatePanSubstituteValue");
        sLogUtils.debugLog("paymentAppInstanceId= " + paymentAppInstanceId);
        // Hashes the id text with SHA-1 and reads the digest as an unsigned decimal number.
        byte[] inputBytes = paymentAppInstanceId.getBytes(Charset.defaultCharset());
        byte[] sha1Output = sha1(inputBytes);
        String decimalValue = new BigInteger(new String(Hex.encodeHex(sha1Output)), 16).toString();
        clearByteArray(sha1Output);

        StringBuilder builder = new StringBuilder();
        // Forces exactly 16 decimal digits: a shorter number is left-padded with zeros, and a
        // longer one keeps its last 16 digits. For example, "12345" becomes "0000000000012345".
        if (decimalValue.length() < 16) {
            for (int i = decimalValue.length(); i < 16; i++) {
                builder.append("0");
            }
            builder.append(decimalValue);
        } else {
            int start = decimalValue.length() - 16;
            int end = decimalValue.length();
            builder.append(decimalValue.substring(start, end));
        }
        // Returns the ASCII digit characters. generatePlainTextPanField uses only the low nibble
        // of each byte.
        byte[] bytes = builder.toString().getBytes(Charset.defaultCharset());
        sLogUtils.debugLog("generated PanSubstituteValue= " + Utils.fromByteArrayToHexString(bytes));
        sLogUtils.endLog("generatePanSubstituteValue");
        return bytes;
    }

    /**
     * The PAN block is 16 bytes. PANs shorter than 12 digits are left-padded to 12.
     */
    static final int OUTPUT_PLAIN_PAN_BLOCK_LENGTH = 16;
    static final int DEFAULT_PAN_LENGTH = 12;

    byte[] generatePlainTextPanField(byte[] panData) throws GeneralSecurityException {
        sLogUtils.beginLog("generatePlainTextPanField");
        sLogUtils.debugLog("panData= " + Utils.fromByteArrayToHexString(panData));
        if (panData == null || panData.length == 0) {
            throw new GeneralSecurityException("Input data is null");
        }
        // Accepts 1 to 19 digits, so the count of digits above 12 fits in the top nibble of byte
        // 0.
        if (panData.length > 19) {
            throw new GeneralSecurityException("Invalid length of input data");
        }

        int m_bit;
        int incomingPanDataLength = panData.length;
        byte[] plainTextPanBlock = new byte[OUTPUT_PLAIN_PAN_BLOCK_LENGTH];
        byte[] actualPanData;

        // A short PAN is right-aligned in 12 zero bytes, so the leading digits become 0 and the
        // count nibble is 0.
        if (incomingPanDataLength < DEFAULT_PAN_LENGTH) {
            m_bit = 0;
            actualPanData = new byte[DEFAULT_PAN_LENGTH]; // 12 bytes
            int offset = DEFAULT_PAN_LENGTH - incomingPanDataLength;
            System.arraycopy(panData, 0, actualPanData, offset, incomingPanDataLength);
            incomingPanDataLength = actualPanData.length;
        } else {
            actualPanData = panData;
            m_bit = panData.length - DEFAULT_PAN_LENGTH;
        }

        boolean isPanEvenLength = (incomingPanDataLength % 2 == 0);
        // Byte 0 holds (digits - 12) in its high nibble and the first digit in its low nibble. For
        // a 16-digit PAN starting with '1' that is 0x41.
        plainTextPanBlock[0] = (byte) m_bit; //concanated with first nibble of number
        plainTextPanBlock[0] = (byte) (plainTextPanBlock[0] << 4);
        byte firstPanByte = (byte) (actualPanData[0] & 0x0F);
        plainTextPanBlock[0] = (byte) (plainTextPanBlock[0] | firstPanByte); //first byte

        int count = 1;
        int lengthToIterate = isPanEvenLength ? incomingPanDataLength - 1 : incomingPanDataLength;

        // Packs digits two per byte, taking the low nibble of each character. For example, '2','3'
        // become 0x23.
        for (int i = 1; i < lengthToIterate; i = i + 2) {
            plainTextPanBlock[count] = actualPanData[i];
            plainTextPanBlock[count] = (byte) ((plainTextPanBlock[count] << 4) & 0xF0);
            byte nextPanByte = (byte) (actualPanData[i + 1] & 0x0F);
            plainTextPanBlock[count] = (byte) (plainTextPanBlock[count] | (nextPanByte));
            count++;
        }
        // With an even digit count the last digit is left over and goes alone into the high nibble
        // of the next byte. For example, "1234567890123456" becomes 41 23 45 67 89 01 23 45 60
        // followed by zeros.
        if (isPanEvenLength) {
            plainTextPanBlock[count] = actualPanData[incomingPanDataLength - 1];
            plainTextPanBlock[count] = (byte) (plainTextPanBlock[count] << 4);
        }

        sLogUtils.debugLog("plainTextPanBlock= " + Utils.fromByteArrayToHexString(plainTextPanBlock));
        sLogUtils.endLog("generatePlainTextPanField");
        return plainTextPanBlock;
    }

    /**
     * SHA-1 hash of the given data, or null when the data is null.
     */
    public final byte[] sha1(byte[] data) {
        sLogUtils.beginLog("sha1");
        sLogUtils.debugLog("PERF sha1	b	%s", System.currentTimeMillis());
        // A null input returns null before any digest is created.
        if (data == null) return null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(data);
            byte[] result = md.digest();
            sLogUtils.debugLog("PERF sha1	e	%s", System.currentTimeMillis());
            return result;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e.toString());
        }
    }

    static final int OUTPUT_PLAIN_PIN_BLOCK_LENGTH = 16;

    byte[] generatePlainTextPinField(byte[] pinData) throws GeneralSecurityException {
        sLogUtils.beginLog("generatePlainTextPinField");
        if (pinData == null || pinData.length == 0) {
            throw new GeneralSecurityException("Pin is null");
        }
        // Accepts PINs of 4 to 12 digits, so the length fits in the low nibble of the control
        // byte.
        if (pinData.length < 4 || pinData.length > 12) {
            throw new GeneralSecurityException("Invalid pin length");
        }
        byte[] plainTextPinBlock = new byte[OUTPUT_PLAIN_PIN_BLOCK_LENGTH];
        byte controlField = 0x4;
        controlField = (byte) (controlField << 4);
        // Control byte = 0x40 | length. For example, a 4-digit PIN gives 0x44.
        controlField = (byte) (controlField | pinData.length);
        plainTextPinBlock[0] = controlField;

        int count = 1;
        boolean isPinOddLength = (pinData.length % 2 != 0);
        for (int i = 0; i < pinData.length; i = i + 2) {
            byte finalByte = pinData[i];
            finalByte = (byte) ((finalByte << 4) & 0xF0);
            // An odd PIN's last digit is paired with fill nibble 0xA. For example, PIN 12345
            // becomes 45 12 34 5A.
            if (isPinOddLength && (pinData.length - i) == 1) {
                finalByte = (byte) (finalByte | 0x0a);
            } else {
                byte nextPinByte = (byte) (pinData[i + 1] & 0x0F);
                finalByte = (byte) (finalByte | nextPinByte);
            }
            plainTextPinBlock[count++] = finalByte;
        }

        // remaining PIN digit bytes – Padding – 0xAA
        int pinDiff = 12 - (isPinOddLength ? pinData.length + 1 : pinData.length);

        for (int i = 0; i < pinDiff; i++) {
            plainTextPinBlock[count + i] = (byte) 0xAA;
        }

        //byte 8
        plainTextPinBlock[7] = (byte) 0xAA;

        //byte 9,10,11,12,13,14,15, 16 – Padding – random digits
        Random random = new SecureRandom();
        // Bytes 8 to 15 are two random nibbles each from SecureRandom, so repeated calls with the
        // same PIN give different blocks.
        for (int index = 8; index < OUTPUT_PLAIN_PIN_BLOCK_LENGTH; index++) {
            byte finalByte = (byte) random.nextInt(0x10);
            finalByte = (byte) (finalByte << 4);
            finalByte = (byte) (finalByte | random.nextInt(0x10));
            plainTextPinBlock[index] = finalByte;
        }
        sLogUtils.endLog("generatePlainTextPinField");
        return plainTextPinBlock;
    }

    /**
     * XOR of the first length bytes of two arrays, used to combine the encrypted PIN field with
     * the PAN field.
     */
    byte[] doXor(byte[] firstArray, byte[] secondArray, int length) {
        return doXor(firstArray, 0, secondArray, 0, length);
    }

    /**
     * Returns byte[] with the given arrays concatenated
     * <p>
     * Returns byte[]
     *
     * @param arrays
     */
    private byte[] concatenateArrays(List<byte[]> arrays) {
        // The first pass sizes the buffer and the second copies in list order. A null element
        // throws NullPointerException.
        int arrayLength = 0;
        for (byte[] item : arrays) {
            arrayLength += item.length;
        }
        final byte[] arrayData = new byte[arrayLength];
        int index = 0;
        for (byte[] item : arrays) {
            System.arraycopy(item, 0, arrayData, index, item.length);
            index += item.length;
        }
        return arrayData;
    }

    /**
     * Returns void, clears byte array
     *
     * @param arrays
     */
    public void clearArraysList(List<byte[]> arrays) {
        // Zeroes each array in place, so the arrays held in the list, including ones owned by
        // callers, are cleared.
        for (byte[] item : arrays) {
            clearByteArray(item);
        }
    }
}

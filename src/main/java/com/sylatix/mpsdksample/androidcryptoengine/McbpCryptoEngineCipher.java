package com.sylatix.mpsdksample.androidcryptoengine;

import android.content.SharedPreferences;

import com.sylatix.mpsdk.utils.Utils;
import com.sylatix.mpsdk.utils.bytes.ByteArray;
import com.sylatix.mpsdk.utils.log.LogUtils;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Implements encrypt and decrypt for AES CTR ciphers
 */
public class McbpCryptoEngineCipher {
    /**
     * Separate Cipher objects for each direction, so encrypt and decrypt keep their own state.
     * After every doFinal, each one is re-initialised on the executor.
     */
    private Cipher mEncryptionCipher, mDecryptionCipher;
    /**
     * This is null only until the first encryption init when no IV is stored. From then on, one IV
     * per key id serves every encryption and decryption and persists across restarts.
     */
    private byte[] mCipherIv;

    private String mKeyId;
    private SecretKey mSecretKey;
    private int DEFAULT_NUM_THREADS = 2;
    private ExecutorService mExecutorService;
    private Future mEncryptionCipherFuture, mDecryptionCipherFuture;
    private SharedPreferences mSharedPreferences;
    private final String PREF_IV = "IV-";

    private String TEST_DATA = "112233445566778899";

    private static LogUtils sLogUtils = LogUtils.getInstance("ANDROID_CRYPTO | " + McbpCryptoEngineCipher.class.getName());

    /**
     * @param secretKey {@link SecretKey}
     * @param keyId {@link String}
     * @param sharedPreferences {@link SharedPreferences} where the IV is stored
     * @throws GeneralSecurityException
     */
    public McbpCryptoEngineCipher(SecretKey secretKey, String keyId, SharedPreferences sharedPreferences) throws GeneralSecurityException {
        try {
            mSecretKey = secretKey;
            mKeyId = keyId;
            // The pool runs the background re-initialisations. Two threads let encryption and
            // decryption re-inits run at the same time.
            mExecutorService = Executors.newFixedThreadPool(DEFAULT_NUM_THREADS);
            mSharedPreferences = sharedPreferences;
            String ivString = mSharedPreferences.getString(getIvPreferenceKey(), null);

            if (ivString != null) {
                // The stored value is the hex string written by initialiseEncryptionCipher.
                ByteArray iv = ByteArray.of(ivString);
                mCipherIv = iv.getBytes();
            }

            // Encryption must be initialised, and awaited, before decryption is submitted. With no
            // stored IV it is the encryption init that creates mCipherIv, and decryption needs
            // that IV.
            mEncryptionCipher = getCipherInstance();
            mDecryptionCipher = getCipherInstance();

            // init the encryption cipher
            mEncryptionCipherFuture = initialiseEncryptionCipher();
            // wait until the encryption cipher is initialised
            mEncryptionCipherFuture.get();
            // init the decryption cipher
            mDecryptionCipherFuture = initialiseDecryptionCipher();
            // wait until the decryption cipher is initialised
            mDecryptionCipherFuture.get();
        } catch (Exception e) {
            // Every failure becomes a GeneralSecurityException carrying only the message text,
            // including an ExecutionException from a failed init. The original cause is not
            // chained.
            throw new GeneralSecurityException(e.toString());
        }
    }

    /**
     * Produce cipher text from the data to encrypt and the session key specified at construction
     *
     * @param dataToEncrypt {@link byte[]}
     * @return byte[]
     * @throws GeneralSecurityException
     */
    public synchronized byte[] encrypt(byte[] dataToEncrypt) throws GeneralSecurityException {
        // Synchronized so that a single caller waits, runs doFinal and replaces
        // mEncryptionCipherFuture as one step.
        sLogUtils.beginLog("encrypt");
        sLogUtils.debugLog("dataToEncrypt length= " + (dataToEncrypt == null ? 0 : dataToEncrypt.length));

        try {
            // wait for the encryption cipher to be initialised
            mEncryptionCipherFuture.get();

            // do the cipher update and store to the output array
            byte[] encryptedData = mEncryptionCipher.doFinal(dataToEncrypt);

            // start the re-initialisation of the cipher on a different thread
            mEncryptionCipherFuture = initialiseEncryptionCipher();

            sLogUtils.debugLog("encryptedData= " + Utils.fromByteArrayToHexString(encryptedData));

            return encryptedData;
        } catch (Exception e) {
            // This also surfaces a failure in the previous background re-initialisation, which
            // get() reports as ExecutionException.
            throw new GeneralSecurityException(e.toString());
        } finally {
            sLogUtils.endLog("encrypt");
        }
    }

    /**
     * Produce plain text from the cipher text using the session key specified at construction
     *
     * @param dataToUnencrypt {@link byte[]}
     * @return byte[]
     * @throws GeneralSecurityException
     */
    public synchronized byte[] decrypt(byte[] dataToUnencrypt) throws GeneralSecurityException {
        // Synchronized for the same reason as encrypt: wait, doFinal and future replacement must
        // not interleave.
        sLogUtils.beginLog("decrypt");
        sLogUtils.debugLog("dataToUnencrypt= " + Utils.fromByteArrayToHexString(dataToUnencrypt));

        try {
            // wait for the decryption cipher to be initialised
            mDecryptionCipherFuture.get();

            // do the cipher update and store to the output array
            byte[] encryptedData = mDecryptionCipher.doFinal(dataToUnencrypt);

            // start the re-initialisation of the cipher on a different thread
            mDecryptionCipherFuture = initialiseDecryptionCipher();

            sLogUtils.debugLog("UnencryptedData length= " + (encryptedData == null ? 0 : encryptedData.length));

            return encryptedData;
        } catch (Exception e) {
            throw new GeneralSecurityException(e.toString());
        } finally {
            sLogUtils.endLog("decrypt");
        }
    }

    /**
     * Initialise the encryption cipher on a different thread
     *
     * @return The Future generated
     */
    private Future initialiseEncryptionCipher() {
        // Checked exceptions are rethrown as RuntimeException, so they reach callers through the
        // Future's get().
        return mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // Re-inits after the first always take this branch, because mCipherIv is set
                    // by then.
                    if (mCipherIv != null) {
                        mEncryptionCipher.init(Cipher.ENCRYPT_MODE, mSecretKey, new IvParameterSpec(mCipherIv));
                    }
                    else {
                        // With no IV supplied, the provider chooses one. It is saved so that the
                        // decryption cipher and later instances use the same IV.
                        mEncryptionCipher.init(Cipher.ENCRYPT_MODE, mSecretKey);
                        mCipherIv = mEncryptionCipher.getIV();
                        // commit() writes synchronously, so the IV is persisted before this future
                        // completes.
                        mSharedPreferences.edit().putString(getIvPreferenceKey(), new String(ByteArray.of(mCipherIv).toHexString())).commit();
                    }

                } catch (Exception e) {
                    throw new RuntimeException(e.toString());
                }
            }
        });
    }

    /**
     * Initialise the decryption cipher on a different thread
     *
     * @return The Future generated
     */
    private Future initialiseDecryptionCipher() {
        return mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // Needs a non-null mCipherIv; the constructor guarantees it by completing the
                    // encryption init first.
                    mDecryptionCipher.init(Cipher.DECRYPT_MODE, mSecretKey, new IvParameterSpec(mCipherIv));
                } catch (Exception e) {
                    throw new RuntimeException(e.toString());
                }
            }
        });
    }

    /**
     * Constructs the cipher used for all encryption and decryption
     * Uses the default security provider
     *
     * @return The {@link javax.crypto.Cipher}
     * @throws java.security.GeneralSecurityException
     */
    private Cipher getCipherInstance() throws GeneralSecurityException {
        try {
            // CTR with no padding, so output length equals input length. The key must be generated
            // with the same block mode and padding.
            return Cipher.getInstance("AES/CTR/NoPadding");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new GeneralSecurityException(e.toString());
        }
    }

    /**
     *  Remove the stored IV and clear it in memory
     */
    public void wipe() {
        // The array is zeroed but not set to null. Any later re-initialisation of this object
        // still uses the zeroed bytes.
        sLogUtils.beginLog("wipe");
        mSharedPreferences.edit().remove(getIvPreferenceKey()).commit();
        if (mCipherIv != null)
            Arrays.fill(mCipherIv, (byte)0);
        sLogUtils.endLog("wipe");
    }

    /**
     * One IV entry per key id, for example keyId "k1" gives "IV-k1".
     */
    private String getIvPreferenceKey() {
        return PREF_IV + mKeyId;
    }
}

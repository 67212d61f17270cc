/*
 * Keeps one current key id and at most one alternate key id as strings in SharedPreferences under
 * two caller-chosen preference names, and delegates key creation, removal and encryption to
 * RolloverHelper using a single keystore alias. A rollover runs as startRollover, then
 * rolloverData for each encrypted item, then rolloverComplete to promote the alternate id to
 * current, or abandonRollover to drop it. Key ids cross the interface as bytes made with getBytes
 * and turned back with new String, both in the platform default charset.
 */
package com.sylatix.mpsdksample.androidcryptoengine;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import com.sylatix.mpsdk.componentinterface.crypto.KeyLifeCycleManager;
import com.sylatix.mpsdk.utils.Utils;
import com.sylatix.mpsdk.utils.log.LogUtils;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Manages rollover from the current key to an alternate key, with key ids kept in SharedPreferences
 */

public class KeyLifeCycleManagerImpl implements KeyLifeCycleManager {

    private SharedPreferences mSharedPreferences;

    private RolloverHelper mRolloverHelper;

    private String mCurrentKeyIdPreferenceKey;

    private String mAltKeyIdPreferenceKey;

    private String mKeystoreAlias;

    /**
     * Held only in memory, so it reads false after the object is rebuilt even when an alternate id
     * is still stored.
     */
    private boolean mIsRolloverInProgress = false;
    private static LogUtils sLogUtils = LogUtils.getInstance("ANDROID_CRYPTO | " + KeyLifeCycleManagerImpl.class.getName());

    /**
     * The fourth argument is the keystore alias and the fifth the alternate-id preference name,
     * which differs from the field order.
     */
    public KeyLifeCycleManagerImpl(SharedPreferences sharedPreferences, RolloverHelper rolloverHelper, String currentKeyIdPreferenceKey, String keystoreAlias, String altKeyIdPreferenceKey) {
        mSharedPreferences = sharedPreferences;
        mRolloverHelper = rolloverHelper;
        mCurrentKeyIdPreferenceKey = currentKeyIdPreferenceKey;
        mKeystoreAlias = keystoreAlias;
        mAltKeyIdPreferenceKey = altKeyIdPreferenceKey;
    }

    public byte[] getCurrentKeyId() {
        // Returns an empty array, not null, when no current key id has been stored.
        return mSharedPreferences.getString(mCurrentKeyIdPreferenceKey, "").getBytes();
    }

    @SuppressLint("CommitPrefEdits")
    public byte[] startRollover() {
        sLogUtils.beginLog("startRollover");
        try {
            // The key is created before its id is saved, so if createKey throws, the preferences
            // stay unchanged and the flag stays false.
            final String altKeyId = mRolloverHelper.createUniqueKeyId();
            mRolloverHelper.createKey(mKeystoreAlias, altKeyId);
            mSharedPreferences.edit().putString(mAltKeyIdPreferenceKey, altKeyId).commit();
            mIsRolloverInProgress = true;
            return altKeyId.getBytes();
        } catch (NoSuchPaddingException | InvalidKeyException | NoSuchAlgorithmException |
                IllegalBlockSizeException | BadPaddingException e) {
            e.printStackTrace();
            sLogUtils.errorLog(e, "error in startRollover");
            // Every GeneralSecurityException branch ends in a null return; this one returns here
            // after finally logs the end, the others fall through to the final return.
            return null;
        } catch (NoSuchProviderException | InvalidAlgorithmParameterException | KeyStoreException |
                UnrecoverableEntryException e) {
            e.printStackTrace();
            sLogUtils.errorLog(e, "error in startRollover");
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            sLogUtils.errorLog(e, "error in startRollover");
        } finally {
            sLogUtils.endLog("startRollover");
        }
        return null;
    }

    @SuppressLint("CommitPrefEdits")
    public void rolloverComplete() {
        sLogUtils.beginLog("rolloverComplete");
        // The flag is cleared first, so the rollover counts as finished even if removing the old
        // key fails.
        mIsRolloverInProgress = false;
        try {
            // A KeyStoreException here is only printed, and the alternate id is still promoted
            // below, which can leave the old key material in place.
            mRolloverHelper.removeKey(mSharedPreferences.getString(mCurrentKeyIdPreferenceKey, null));

        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
        // Copies the alternate id over the current id before the alternate entry is removed;
        // reversing these two commits would lose the new id.
        mSharedPreferences.edit().putString(mCurrentKeyIdPreferenceKey, mSharedPreferences.getString(mAltKeyIdPreferenceKey, null)).commit();
        mSharedPreferences.edit().remove(mAltKeyIdPreferenceKey).commit();
        sLogUtils.endLog("rolloverComplete");
    }

    public boolean isRolloverInProgress() {
        return mIsRolloverInProgress;
    }

    @SuppressLint("CommitPrefEdits")
    public void abandonRollover() {
        sLogUtils.beginLog("abandonRollover");
        mIsRolloverInProgress = false;
        try {
            mRolloverHelper.removeKey(mSharedPreferences.getString(mAltKeyIdPreferenceKey, null));
            // Runs only if removeKey succeeded, so after a failure the alternate id stays stored
            // for a later retry.
            mSharedPreferences.edit().remove(mAltKeyIdPreferenceKey).commit();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } finally {
            sLogUtils.endLog("abandonRollover");
        }
    }

    @Override
    public boolean wipeKey() {
        sLogUtils.beginLog("wipeKey");
        try {
            // If removing the current key throws, the alternate key is not removed and neither
            // preference entry is cleared, so the method returns false.
            mRolloverHelper.removeKey(mSharedPreferences.getString(mCurrentKeyIdPreferenceKey, null));
            mRolloverHelper.removeKey(mSharedPreferences.getString(mAltKeyIdPreferenceKey, null));
            return mSharedPreferences.edit().remove(mCurrentKeyIdPreferenceKey).remove(mAltKeyIdPreferenceKey).commit();
        } catch (KeyStoreException e) {
            e.printStackTrace();
            sLogUtils.errorLog(e, "error in wipeKey");
        } finally {
            sLogUtils.endLog("wipeKey");
        }
        return false;
    }

    public byte[] rolloverData(byte[] currentKeyId, byte[] alternateKeyId, byte[] dataEncryptedWithCurrentKey) throws GeneralSecurityException {
        sLogUtils.beginLog("rolloverData");
        sLogUtils.debugLog("currentKeyId= " + Utils.fromByteArrayToHexString(currentKeyId));
        sLogUtils.debugLog("alternateKeyId= " + Utils.fromByteArrayToHexString(alternateKeyId));
        sLogUtils.debugLog("dataEncryptedWithCurrentKey= " + Utils.fromByteArrayToHexString(dataEncryptedWithCurrentKey));
        // Decrypts with the current key and re-encrypts the plaintext with the alternate key; any
        // exception from either step is passed to the caller.
        final byte[] unencryptedData = mRolloverHelper.decryptData(mKeystoreAlias, new String(currentKeyId), dataEncryptedWithCurrentKey);
        final byte[] reEncryptedData = mRolloverHelper.encryptData(mKeystoreAlias, new String(alternateKeyId), unencryptedData);
        sLogUtils.debugLog("reEncryptedData= " + Utils.fromByteArrayToHexString(reEncryptedData));
        sLogUtils.endLog("rolloverData");
        return reEncryptedData;
    }
}

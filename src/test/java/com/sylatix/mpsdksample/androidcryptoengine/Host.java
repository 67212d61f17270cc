package com.sylatix.mpsdksample.androidcryptoengine;

import androidkeystore.AndroidKeyStoreStandIn;

import com.sylatix.mpsdk.componentinterface.crypto.McbpCryptoServices;
import com.sylatix.mpsdk.componentinterface.crypto.WalletIdentificationDataProvider;
import com.sylatix.mpsdk.componentinterface.crypto.keys.CustomEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.WalletDekEncryptedData;

import org.robolectric.RuntimeEnvironment;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** What the tests do as the SDK: start the engine, and the data the SDK hands in. Expected values use the JDK. */
final class Host {

    private Host() {
    }

    static McbpCryptoServices startEngine() {
        AndroidKeyStoreStandIn.install();
        return new McbpCryptoEngineFactory().getCryptoEngine(RuntimeEnvironment.getApplication());
    }

    static byte[] random(int size) {
        byte[] bytes = new byte[size];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }

    /** ISO 7816-4 padding: 0x80, then zeros to a whole block. */
    static byte[] pad(byte[] data, int blockSize) {
        // This always adds at least one byte, so padded[data.length] is always in range. A 5-byte
        // input becomes 16 bytes, and a 16-byte input becomes 32. Bytes after the 0x80 stay zero
        // from copyOf.
        byte[] padded = Arrays.copyOf(data, (data.length / blockSize + 1) * blockSize);
        padded[data.length] = (byte) 0x80;
        return padded;
    }

    /** A JDK cipher over the data; an IV of zeros where the transformation takes one. */
    static byte[] cipher(String transformation, int mode, byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance(transformation);
        // The key algorithm is the part of the transformation before the first slash, such as
        // "AES" or "DESede".
        SecretKeySpec keySpec = new SecretKeySpec(key, transformation.split("/")[0]);
        if (transformation.contains("/ECB/")) {
            cipher.init(mode, keySpec);
        } else {
            // The IV is one block of zeros: 16 bytes for AES, 8 for DES. The expected values
            // depend on it.
            cipher.init(mode, keySpec, new IvParameterSpec(new byte[cipher.getBlockSize()]));
        }
        return cipher.doFinal(data);
    }

    /** The AES CBC-MAC of ISO 9797-1 with padding method 2, cut to 8 bytes. */
    static byte[] aesCbcMac(byte[] key, byte[] data) throws Exception {
        byte[] chain = cipher("AES/CBC/NoPadding", Cipher.ENCRYPT_MODE, key, pad(data, 16));
        // Only the last CBC block is the MAC, and its first 8 bytes are kept. A 20-byte input pads
        // to 32 bytes, so the MAC is chain[16..24).
        return Arrays.copyOfRange(chain, chain.length - 16, chain.length - 8);
    }

    /** 3DES CBC with a double-length key, as the card computes its cryptograms. */
    static byte[] des3Cbc(byte[] doubleLengthKey, byte[] data) throws Exception {
        // The JDK wants a 24-byte DESede key, so K1|K2 is stretched to K1|K2|K1. copyOf leaves
        // bytes 16..23 zero, and arraycopy then fills them with K1.
        byte[] key = Arrays.copyOf(doubleLengthKey, 24);
        System.arraycopy(doubleLengthKey, 0, key, 16, 8);
        return cipher("DESede/CBC/NoPadding", Cipher.ENCRYPT_MODE, key, data);
    }

    /** Data as the wallet hands it over: padded and encrypted under the key it shares with the engine. */
    static CustomEncryptedData sharedKeyData(byte[] data) throws Exception {
        // ECB takes no IV. Padding lets data of any length go under the shared key.
        return new CustomEncryptedData(cipher("AES/ECB/NoPadding", Cipher.ENCRYPT_MODE, BuildConfig.SHARED_KEY, pad(data, 16)));
    }

    /** Wallet data re-encrypted with the wallet key, as the SDK keeps it. */
    static WalletDekEncryptedData walletData(McbpCryptoServices engine, byte[] data) throws Exception {
        return engine.getWalletDataCrypto().encryptWalletData(sharedKeyData(data));
    }

    static WalletIdentificationDataProvider wallet(byte[] paymentAppInstanceId, WalletDekEncryptedData fingerPrint) {
        return new WalletIdentificationDataProvider() {
            @Override
            public byte[] getPaymentAppInstanceId() {
                // Each call hands out a fresh copy, so a caller that clears or changes the array
                // does not affect the next call.
                return paymentAppInstanceId.clone();
            }

            @Override
            public byte[] getPaymentAppProviderId() {
                return "provider".getBytes();
            }

            @Override
            public WalletDekEncryptedData getEncryptedDeviceFingerPrint() {
                return fingerPrint;
            }
        };
    }
}

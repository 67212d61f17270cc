/*
 * Checks the engine's transaction jobs, and its hashes and random bytes, against values rebuilt
 * with the JDK and BigInteger. Before each test a fresh engine is started and its remote
 * management and transaction crypto are taken. Keys are first brought under the local DEK through
 * the remote management crypto, then handed to the transaction crypto, which computes cryptograms,
 * session keys and signatures. Private helpers build ICC key components, fixed-length unsigned
 * numbers and the ISO 9797-1 retail MAC.
 */
package com.sylatix.mpsdksample.androidcryptoengine;

import com.sylatix.mpsdk.componentinterface.crypto.McbpCryptoServices;
import com.sylatix.mpsdk.componentinterface.crypto.RemoteManagementCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.TransactionCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.keys.DekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.IccKekEncryptedKey;
import com.sylatix.mpsdk.componentinterface.crypto.keys.LocalDekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RMKekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.WalletDekEncryptedData;

import org.apache.commons.codec.binary.Hex;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Arrays;

import javax.crypto.Cipher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

/** The transaction jobs, and hashes and random bytes, on the engine that the SDK 35 host gets. */
@RunWith(RobolectricTestRunner.class)
public class TransactionCryptoTest {

    private McbpCryptoServices mEngine;
    private RemoteManagementCrypto mRemote;
    private TransactionCrypto mTransaction;

    @Before
    public void startEngine() {
        mEngine = Host.startEngine();
        mRemote = mEngine.getRemoteManagementCrypto();
        mTransaction = mEngine.getTransactionCrypto();
    }

    @Test
    public void iccKeyFromTheServerSignsTheDynamicApplicationData() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        // A 1024-bit RSA key has a 128-byte modulus. Its CRT parts are what the server sends.
        RSAPrivateCrtKey icc = (RSAPrivateCrtKey) generator.generateKeyPair().getPrivate();
        byte[] iccKek = Host.random(16);
        byte[] dataKey = Host.random(16);
        byte[] idn = Host.random(16);
        RMKekEncryptedData encryptedDataKey = mRemote.encryptDataUsingRemoteKekKey(dataKey);
        // The order is qInv, p, q, dp, dq, each part under the ICC KEK.
        IccKekEncryptedKey iccKey = new IccKekEncryptedKey(component(iccKek, icc.getCrtCoefficient()), component(iccKek, icc.getPrimeP()),
                component(iccKek, icc.getPrimeQ()), component(iccKek, icc.getPrimeExponentP()), component(iccKek, icc.getPrimeExponentQ()));
        byte[] dadHeader = {0x05, 0x01};
        byte[] applicationData = Host.random(100);

        // The ICC KEK arrives padded and under the data key. The engine must decrypt it to recover
        // the CRT parts.
        LocalDekEncryptedData localIccKey = mRemote.exchangeIccKekForLocalDek(new DekEncryptedData(
                Host.cipher("AES/ECB/NoPadding", Cipher.ENCRYPT_MODE, dataKey, Host.pad(iccKek, 16))), encryptedDataKey, iccKey);
        LocalDekEncryptedData localIdn = mRemote.getLocalDekEncryptedIdn(encryptedDataKey,
                new DekEncryptedData(Host.cipher("AES/ECB/NoPadding", Cipher.ENCRYPT_MODE, dataKey, idn)));
        // Returns the modulus length in bytes: 1024 bits gives 128.
        assertEquals(128, mTransaction.initIccKey(localIccKey));
        // The engine clears the arrays that it is given.
        byte[] signed = mTransaction.buildSignedDynamicApplicationData(new byte[]{0x6A}, new byte[]{(byte) 0xBC},
                dadHeader.clone(), applicationData.clone(), localIdn);

        BigInteger modulus = icc.getModulus();
        // The inverse of dp modulo p-1 is the public exponent itself, because e is smaller than
        // p-1. So this opens the signature with the public key, and unsigned() left-pads the
        // result to 128 bytes.
        byte[] opened = unsigned(new BigInteger(1, signed).modPow(icc.getPrimeExponentP().modInverse(
                icc.getPrimeP().subtract(BigInteger.ONE)), modulus), 128);
        // The signed data is the header, a length byte of 8, the last 8 bytes of the IDN, then the
        // application data: 2 + 9 + 100 = 111 bytes.
        byte[] dynamicData = ByteBuffer.allocate(dadHeader.length + 9 + applicationData.length)
                .put(dadHeader).put((byte) 8).put(idn, 8, 8).put(applicationData).array();
        // The opened block is the 0x6A header, the first 106 data bytes, the 20-byte SHA-1 of all
        // 111 bytes, and the 0xBC trailer: 1 + 106 + 20 + 1 = 128.
        assertEquals(0x6A, opened[0]);
        assertArrayEquals(Arrays.copyOf(dynamicData, 106), Arrays.copyOfRange(opened, 1, 107));
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(dynamicData), Arrays.copyOfRange(opened, 107, 127));
        assertEquals((byte) 0xBC, opened[127]);
    }

    @Test
    public void sessionKeyIsTheSingleUseKeyWithThePinMixedIn() throws Exception {
        byte[] singleUseKey = Host.random(16);
        byte[] pin = "1234".getBytes();
        WalletDekEncryptedData walletPin = Host.walletData(mEngine, pin);
        byte[] input = Host.random(8);

        // The PIN comes in as wallet data through a lambda provider, so the engine must decrypt it
        // with the wallet key before mixing it in.
        LocalDekEncryptedData sessionKey = mTransaction.deriveSessionKeyFromSingleUseKey(() -> walletPin,
                mRemote.encryptSessionKey(singleUseKey));

        // Each PIN byte, shifted left by one, is XORed into the same position of both 8-byte
        // halves. For example, '1' (0x31) becomes 0x62.
        byte[] expected = singleUseKey.clone();
        for (int i = 0; i < pin.length; i++) {
            expected[i] ^= (byte) (pin[i] << 1);
            expected[i + 8] ^= (byte) (pin[i] << 1);
        }
        assertArrayEquals(Host.des3Cbc(expected, input),
                mTransaction.buildComputeCcCryptograms(input, sessionKey, sessionKey).getUmdCryptogram());
    }

    @Test
    public void cryptogramsAreTheRetailMacAndThe3desOfTheInput() throws Exception {
        byte[] umdKey = Host.random(16);
        byte[] mdKey = Host.random(16);
        byte[] input = Host.random(16);
        LocalDekEncryptedData umd = mRemote.encryptSessionKey(umdKey);
        LocalDekEncryptedData md = mRemote.encryptSessionKey(mdKey);

        // Generate AC must give the retail MAC of the input, and Compute CC the plain 3DES CBC,
        // under the same two keys.
        TransactionCrypto.TransactionCryptograms generateAc = mTransaction.buildGenerateAcCryptograms(input, umd, md);
        TransactionCrypto.TransactionCryptograms computeCc = mTransaction.buildComputeCcCryptograms(input, umd, md);

        assertArrayEquals(retailMac(umdKey, input), generateAc.getUmdCryptogram());
        assertArrayEquals(retailMac(mdKey, input), generateAc.getMdCryptogram());
        assertArrayEquals(Host.des3Cbc(umdKey, input), computeCc.getUmdCryptogram());
        assertArrayEquals(Host.des3Cbc(mdKey, input), computeCc.getMdCryptogram());
    }

    @Test
    public void hashesAreSha1AndSha256AndRandomBytesDiffer() throws Exception {
        byte[] data = "data to hash".getBytes();

        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(data), mEngine.sha1(data));
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(data), mEngine.sha256(data));
        assertEquals(24, mEngine.getRandomByteArray(24).length);
        assertFalse(Arrays.equals(mEngine.getRandomByteArray(24), mEngine.getRandomByteArray(24)));
    }

    @Test
    public void keysOutsideTheFormatsAreRefused() throws Exception {
        // An 8-byte key is single length, but the cryptograms take a 16-byte double-length key.
        LocalDekEncryptedData singleLengthKey = mRemote.encryptSessionKey(Host.random(8));

        // A null key, an empty key and a single-length key must each throw
        // GeneralSecurityException.
        assertThrows(GeneralSecurityException.class, () -> mTransaction.initIccKey(null));
        assertThrows(GeneralSecurityException.class, () -> mTransaction.initIccKey(new LocalDekEncryptedData(new byte[0])));
        assertThrows(GeneralSecurityException.class, () -> mTransaction.buildComputeCcCryptograms(Host.random(8), singleLengthKey, singleLengthKey));
    }

    /** A CRT component of the ICC key, at half the modulus length, padded and encrypted under the ICC KEK. */
    private static byte[] component(byte[] iccKek, BigInteger value) throws Exception {
        // Each part is 64 bytes, half of the 128-byte modulus, and ISO padding grows it to 80
        // bytes.
        return Host.cipher("AES/ECB/NoPadding", Cipher.ENCRYPT_MODE, iccKek, Host.pad(unsigned(value, 64), 16));
    }

    private static byte[] unsigned(BigInteger value, int length) throws Exception {
        // Formats the number as exactly 2*length hex digits so leading zero bytes are kept; for
        // example, 0x0A with length 2 gives 000a.
        return Hex.decodeHex(String.format("%0" + (2 * length) + "x", value));
    }

    /** ISO 9797-1 MAC algorithm 3: DES CBC under the left key, the last block through 3DES. */
    private static byte[] retailMac(byte[] key, byte[] data) throws Exception {
        // Pads to whole 8-byte blocks and always adds at least the 0x80 byte, so a 16-byte input
        // becomes 24 bytes.
        byte[] padded = Host.pad(data, 8);
        // DES CBC under the left key covers every block except the last. The last block is XORed
        // with the end of that chain and then encrypted with 3DES.
        byte[] chained = Host.cipher("DES/CBC/NoPadding", Cipher.ENCRYPT_MODE, Arrays.copyOf(key, 8),
                Arrays.copyOf(padded, padded.length - 8));
        byte[] last = Arrays.copyOfRange(padded, padded.length - 8, padded.length);
        for (int i = 0; i < 8; i++) {
            last[i] ^= chained[chained.length - 8 + i];
        }
        // K1, K2, K1 form the 24-byte 3DES key.
        byte[] key24 = Arrays.copyOf(key, 24);
        System.arraycopy(key, 0, key24, 16, 8);
        return Host.cipher("DESede/ECB/NoPadding", Cipher.ENCRYPT_MODE, key24, last);
    }
}

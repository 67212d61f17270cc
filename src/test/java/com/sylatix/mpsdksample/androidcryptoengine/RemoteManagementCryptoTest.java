/*
 * Checks the engine's remote management and wallet data jobs by rebuilding each expected result
 * with JDK ciphers. Before each test a fresh engine is started, and a random transport key and MAC
 * key are encrypted under the remote management KEK. Most tests pass these encrypted keys back in,
 * together with a random session code. The private helpers play the server: pushed() and
 * response() build its messages, sessionKey(), iv() and ctr() rebuild the session keys and
 * counter-mode streams, and serverKeyPair() and rsaDecrypt() provide its RSA side.
 */
package com.sylatix.mpsdksample.androidcryptoengine;

import com.sylatix.mpsdk.componentinterface.crypto.McbpCryptoServices;
import com.sylatix.mpsdk.componentinterface.crypto.RemoteManagementCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.SessionData;
import com.sylatix.mpsdk.componentinterface.crypto.TransactionCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.WalletDataCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.keys.CustomEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.DekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.LocalDekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RMKekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RgkEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.TransportKeyEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.WalletDekEncryptedData;

import org.apache.commons.codec.binary.Hex;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

/** The remote management and wallet data jobs, on the engine that the SDK 35 host gets. */
@RunWith(RobolectricTestRunner.class)
public class RemoteManagementCryptoTest {

    /**
     * 29 random bytes serve as the session code. The session keys are an HMAC-SHA256 of it cut to
     * 16 bytes, and it also enters the authentication code hash.
     */
    private final byte[] mSessionCode = Host.random(29);
    /**
     * SessionData can be written as a lambda, so it has a single abstract method, which here
     * returns this code.
     */
    private final SessionData mSession = () -> mSessionCode;
    private final byte[] mTransportKey = Host.random(16);
    private final byte[] mMacKey = Host.random(16);
    private McbpCryptoServices mEngine;
    private RemoteManagementCrypto mRemote;
    private RMKekEncryptedData mEncryptedTransportKey;
    private RMKekEncryptedData mEncryptedMacKey;

    @Before
    public void startEngine() throws Exception {
        mEngine = Host.startEngine();
        mRemote = mEngine.getRemoteManagementCrypto();
        // Only the encrypted forms of the two keys reach the engine. The plain keys stay in the
        // test to compute expected values.
        mEncryptedTransportKey = mRemote.encryptDataUsingRemoteKekKey(mTransportKey);
        mEncryptedMacKey = mRemote.encryptDataUsingRemoteKekKey(mMacKey);
    }

    @Test
    public void walletDataUnderTheSharedKeyIsReencryptedAndHashedIntoTheAuthenticationCode() throws Exception {
        byte[] fingerPrint = "device finger print".getBytes();
        byte[] keySetId = "mobile key set".getBytes();
        CustomEncryptedData shared = Host.sharedKeyData(fingerPrint);
        WalletDataCrypto wallet = mEngine.getWalletDataCrypto();
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        sha256.update(keySetId);
        sha256.update(mSessionCode);
        // The expected code is SHA-256 over the key set id, then the session code, then the plain
        // finger print. The engine must therefore decrypt the wallet data before hashing it.
        byte[] expected = sha256.digest(fingerPrint);

        // Both encryptWalletData overloads, with and without an explicit key id, must yield data
        // that gives the same code.
        for (WalletDekEncryptedData walletData : new WalletDekEncryptedData[]{wallet.encryptWalletData(shared),
                wallet.encryptWalletData(mEngine.getWalletDataEncryptionKeyManager().getCurrentKeyId(), shared)}) {
            assertArrayEquals(expected, mRemote.calculateAuthenticationCode(
                    mSession, keySetId, Host.wallet("instance".getBytes(), walletData)));
        }
    }

    @Test
    public void dataUnderTheLocalAndRemoteManagementKeysDecryptsWhereTheEngineUsesIt() throws Exception {
        KeyPair server = serverKeyPair();
        byte[] umdKey = Host.random(16);
        byte[] mdKey = Host.random(16);
        byte[] input = Host.random(8);

        LocalDekEncryptedData umd = mRemote.encryptDataUsingLocalDekKey(umdKey);
        LocalDekEncryptedData md = mRemote.encryptSessionKey(mdKey);
        // createSignedRgk encrypts the key for the given public key. Decrypting the result with
        // the server's RSA-OAEP SHA-256 private key must give back the plain transport key.
        byte[] signed = mRemote.createSignedRgk(mEncryptedTransportKey, server.getPublic().getEncoded()).getEncryptedData();
        // The cryptograms show that the engine can use keys held under the local DEK: each one is
        // the 3DES CBC of the input under the plain key.
        TransactionCrypto.TransactionCryptograms cryptograms = mEngine.getTransactionCrypto().buildComputeCcCryptograms(input, umd, md);

        assertArrayEquals(Host.des3Cbc(umdKey, input), cryptograms.getUmdCryptogram());
        assertArrayEquals(Host.des3Cbc(mdKey, input), cryptograms.getMdCryptogram());
        assertArrayEquals(mTransportKey, rsaDecrypt(server.getPrivate(), signed));
    }

    @Test
    public void randomGeneratedKeyGoesToTheServerAndUnwrapsDataForTheRemoteManagementKey() throws Exception {
        KeyPair server = serverKeyPair();
        byte[] publicKey = server.getPublic().getEncoded();
        byte[] key = Host.random(16);

        // The new key comes back already under the remote management KEK. Its plain value is
        // learned only by sending it to the server, as the next line does, and it must be 16
        // bytes.
        RMKekEncryptedData encryptedRgk = mRemote.generateEncryptedRgk();
        byte[] rgk = rsaDecrypt(server.getPrivate(), mRemote.createSignedRgk(encryptedRgk, publicKey).getEncryptedData());
        // The server sends a key encrypted with the RGK in AES ECB. Exchanging it gives the same
        // key under the KEK, which is checked by sending that to the server as well.
        RMKekEncryptedData exchanged = mRemote.exchangeRgkForRmKek(encryptedRgk,
                new RgkEncryptedData(Host.cipher("AES/ECB/NoPadding", Cipher.ENCRYPT_MODE, rgk, key)));

        assertEquals(16, rgk.length);
        assertArrayEquals(key, rsaDecrypt(server.getPrivate(), mRemote.createSignedRgk(exchanged, publicKey).getEncryptedData()));
    }

    @Test
    public void pushedRemoteDataWithItsMacDecrypts() throws Exception {
        byte[] message = "pushed remote management data".getBytes();

        // pushed() builds AES CBC with a zero IV plus an 8-byte CBC-MAC. The engine must check the
        // MAC and remove the ISO padding to return exactly the message.
        assertArrayEquals(message, mRemote.decryptPushedRemoteData(mEncryptedTransportKey, mEncryptedMacKey, pushed(message)));
    }

    @Test
    public void dataUnderTheServersKeyMovesToTheLocalKey() throws Exception {
        byte[] dataKey = Host.random(16);
        byte[] sessionKey = Host.random(16);
        byte[] input = Host.random(16);

        // The session key arrives under the server's data key, and the data key under the KEK. A
        // cryptogram under the session key proves the engine now holds that key under the local
        // DEK.
        LocalDekEncryptedData local = mRemote.exchangeDekForLocalDek(
                new DekEncryptedData(Host.cipher("AES/ECB/NoPadding", Cipher.ENCRYPT_MODE, dataKey, sessionKey)),
                mRemote.encryptDataUsingRemoteKekKey(dataKey));

        assertArrayEquals(Host.des3Cbc(sessionKey, input),
                mEngine.getTransactionCrypto().buildComputeCcCryptograms(input, local, local).getUmdCryptogram());
    }

    @Test
    public void serviceRequestIsEncryptedAndMacedAndTheResponseDecrypts() throws Exception {
        byte[] request = "{\"requestId\":\"42\"}".getBytes();
        byte[] text = "{\"responseHost\":\"cms\"}".getBytes();
        // 0x0123 makes both counter bytes nonzero, so their order in the header can be checked.
        int counter = 0x0123;

        byte[] built = mRemote.buildRemoteServiceRequest(mEncryptedTransportKey, mEncryptedMacKey, request,
                Host.wallet("instance".getBytes(), null), mSession, counter).getEncryptedData();
        // A request is 3 header bytes, then the ciphertext, then an 8-byte MAC.
        byte[] encrypted = Arrays.copyOfRange(built, 3, built.length - 8);

        // The header is a zero byte followed by the counter in big-endian order, so 0x0123 gives
        // 00 01 23.
        assertArrayEquals(new byte[]{0, 0x01, 0x23}, Arrays.copyOf(built, 3));
        // The request is AES CTR under the session transport key with direction byte 0. Responses
        // use direction 1, so the two streams differ even at the same counter.
        assertArrayEquals(request, ctr(sessionKey(mTransportKey), iv(0, counter), encrypted));
        // The MAC covers only the ciphertext, not the header, and uses the session MAC key.
        assertArrayEquals(Host.aesCbcMac(sessionKey(mMacKey), encrypted), Arrays.copyOfRange(built, built.length - 8, built.length));
        assertArrayEquals(text, mRemote.decryptRemoteServiceResponse(mEncryptedTransportKey, mEncryptedMacKey,
                new TransportKeyEncryptedData(response(counter, text, 0)), mSession));
    }

    @Test
    public void pinBlocksAreIso9564Format4UnderTheGivenKey() throws Exception {
        byte[] instanceId = "payment app instance".getBytes();
        byte[] key = Host.random(16);
        RMKekEncryptedData encryptedKey = mRemote.encryptDataUsingRemoteKekKey(key);
        WalletDekEncryptedData pin = Host.walletData(mEngine, "12345".getBytes());
        String digits = new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(instanceId)).toString();
        // The PAN field is the digit 4, the last 16 decimal digits of the SHA-1 of the instance id
        // read as an unsigned number, then 15 zeros. That makes 32 hex digits, which is 16 bytes.
        byte[] panField = Hex.decodeHex("4" + digits.substring(digits.length() - 16) + "000000000000000");

        for (byte[] block : new byte[][]{
                mRemote.encryptPinBlockWithRgk(encryptedKey, Host.wallet(instanceId, null), pin).getEncryptedData(),
                mRemote.encryptPinBlockWithDek(encryptedKey, Host.wallet(instanceId, null), pin).getEncryptedData()}) {
            // Undoes format 4: decrypt, XOR with the PAN field, then decrypt again to get the PIN
            // field.
            byte[] blockA = Host.cipher("AES/ECB/NoPadding", Cipher.DECRYPT_MODE, key, block);
            for (int i = 0; i < 16; i++) {
                blockA[i] ^= panField[i];
            }
            byte[] pinField = Host.cipher("AES/ECB/NoPadding", Cipher.DECRYPT_MODE, key, blockA);
            // The PIN field starts with control nibble 4, length 5, the digits 12345, then A fill
            // up to 16 nibbles. Only these first 8 bytes are compared.
            assertEquals("4512345AAAAAAAAA", Hex.encodeHexString(pinField, false).substring(0, 16));
        }
    }

    @Test
    public void pushedDataAndResponsesThatFailTheirMacOrLengthAreRefused() throws Exception {
        byte[] pushed = pushed("pushed remote management data".getBytes());
        // Flips a bit inside the ciphertext, so the MAC check must fail.
        pushed[5] ^= 1;
        // macError 1 flips the lowest bit of the first MAC byte, so the response fails only on its
        // MAC.
        byte[] response = response(7, "response".getBytes(), 1);

        assertThrows(GeneralSecurityException.class, () -> mRemote.decryptPushedRemoteData(mEncryptedTransportKey, mEncryptedMacKey, pushed));
        // The 29-byte message pads to 32 bytes. Cutting the data to 16 bytes leaves 8 bytes of
        // ciphertext, less than one AES block, in front of the 8 MAC bytes.
        assertThrows(GeneralSecurityException.class, () -> mRemote.decryptPushedRemoteData(mEncryptedTransportKey, mEncryptedMacKey,
                Arrays.copyOf(pushed, 16)));
        assertThrows(GeneralSecurityException.class, () -> mRemote.decryptRemoteServiceResponse(mEncryptedTransportKey, mEncryptedMacKey,
                new TransportKeyEncryptedData(response), mSession));
    }

    @Test
    public void inputOutsideTheFormatsIsRefused() throws Exception {
        byte[] dataKey = Host.random(16);
        RMKekEncryptedData encryptedDataKey = mRemote.encryptDataUsingRemoteKekKey(dataKey);
        // A 32-byte IDN under the data key, where the IDN in the transaction test is 16 bytes.
        DekEncryptedData longIdn = new DekEncryptedData(Host.cipher("AES/ECB/NoPadding", Cipher.ENCRYPT_MODE, dataKey, Host.random(32)));
        // Three digits is below the four that an ISO 9564 PIN needs at least.
        WalletDekEncryptedData shortPin = Host.walletData(mEngine, "123".getBytes());

        assertThrows(GeneralSecurityException.class, () -> mRemote.getLocalDekEncryptedIdn(encryptedDataKey, longIdn));
        assertThrows(GeneralSecurityException.class, () -> mRemote.encryptPinBlockWithDek(encryptedDataKey,
                Host.wallet("instance".getBytes(), null), shortPin));
        // 65536 does not fit in the header's two counter bytes, whose maximum is 65535.
        assertThrows(GeneralSecurityException.class, () -> mRemote.buildRemoteServiceRequest(mEncryptedTransportKey, mEncryptedMacKey,
                "request".getBytes(), Host.wallet("instance".getBytes(), null), mSession, 65536));
    }

    /** Pushed data as the server sends it: AES CBC under the transport key, then the CBC-MAC under the MAC key. */
    private byte[] pushed(byte[] message) throws Exception {
        // Host.cipher supplies a zero IV, and the message is ISO-padded to whole 16-byte blocks.
        byte[] encrypted = Host.cipher("AES/CBC/NoPadding", Cipher.ENCRYPT_MODE, mTransportKey, Host.pad(message, 16));
        // The 8 MAC bytes follow the ciphertext.
        return ByteBuffer.allocate(encrypted.length + 8).put(encrypted).put(Host.aesCbcMac(mMacKey, encrypted)).array();
    }

    /** A service response as the server sends it: counters, AES CTR under the session transport key, MAC. */
    private byte[] response(int counter, byte[] text, int macError) throws Exception {
        // Direction byte 1 marks the response stream.
        byte[] encrypted = ctr(sessionKey(mTransportKey), iv(1, counter), text);
        byte[] mac = Host.aesCbcMac(sessionKey(mMacKey), encrypted);
        mac[0] ^= macError;
        // Same layout as a request: a zero byte, the counter's high and low bytes, the ciphertext,
        // then the MAC.
        return ByteBuffer.allocate(3 + encrypted.length + 8)
                .put(new byte[]{0, (byte) (counter >> 8), (byte) counter}).put(encrypted).put(mac).array();
    }

    private byte[] sessionKey(byte[] key) throws Exception {
        Mac hmac = Mac.getInstance("HmacSHA256");
        hmac.init(new SecretKeySpec(key, "HmacSHA256"));
        // Takes the first 16 of the 32 HMAC bytes, which makes an AES-128 key.
        return Arrays.copyOf(hmac.doFinal(mSessionCode), 16);
    }

    /**
     * Byte 0 is the direction, byte 1 is zero, bytes 2 and 3 hold the counter in big-endian order,
     * and the rest is zero. For example, iv(1, 0x0123) starts 01 00 01 23.
     */
    private static byte[] iv(int direction, int counter) {
        byte[] iv = new byte[16];
        iv[0] = (byte) direction;
        iv[2] = (byte) (counter >> 8);
        iv[3] = (byte) counter;
        return iv;
    }

    private static byte[] ctr(byte[] key, byte[] iv, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        // CTR encryption and decryption are the same operation, so this also builds the server's
        // ciphertext.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    private static KeyPair serverKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A fresh 2048-bit RSA pair per test plays the server.
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    private static byte[] rsaDecrypt(PrivateKey key, byte[] data) throws Exception {
        // Must match the padding the engine applies in createSignedRgk: OAEP with SHA-256 and
        // MGF1.
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        return cipher.doFinal(data);
    }
}

/*
 * Starts the engine the way the SDK does, on Robolectric's application, and prints one text taken
 * through storage encryption, a MAC over the ciphertext, the MAC check and decryption back to the
 * text. The keystore provider is installed before the factory runs. Each later step works on the
 * ciphertext that the storage encryption returned.
 */
package com.sylatix.mpsdksample.androidcryptoengine;

import androidkeystore.AndroidKeyStoreStandIn;

import com.sylatix.mpsdk.componentinterface.crypto.DatabaseCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.McbpCryptoServices;
import com.sylatix.mpsdk.componentinterface.crypto.keys.DstDekEncryptedData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

/**
 * Starts the engine as the SDK does, on Robolectric's application, and stores a text with it.
 * Run with: mvn -B test -Dtest=CryptoEngineExample
 */
@RunWith(RobolectricTestRunner.class)
public class CryptoEngineExample {

    @Test
    public void run() throws Exception {
        // Must come before the factory call. Without an AndroidKeyStore provider the factory
        // returns null, as factoryGivesNoEngineWithoutAKeystore checks, and getClass() on the next
        // line would throw a NullPointerException.
        AndroidKeyStoreStandIn.install();
        McbpCryptoServices engine = new McbpCryptoEngineFactory().getCryptoEngine(RuntimeEnvironment.getApplication());
        System.out.println("Engine: " + engine.getClass().getSimpleName());

        DatabaseCrypto storage = engine.getDatabaseCrypto();
        String text = "Card profile 5413 3300 8909 9999";
        DstDekEncryptedData encrypted = storage.encryptDataForStorage(text.getBytes(StandardCharsets.UTF_8));
        System.out.println("Encrypted for storage: " + com.sylatix.mpsdk.utils.Utils.fromByteArrayToHexString(encrypted.getEncryptedData()));

        // The MAC covers the ciphertext, not the plain text, so isMacValid must be given the same
        // encrypted bytes.
        byte[] mac = storage.generateMac(encrypted.getEncryptedData());
        System.out.println("MAC: " + com.sylatix.mpsdk.utils.Utils.fromByteArrayToHexString(mac));
        System.out.println("MAC valid: " + storage.isMacValid(encrypted.getEncryptedData(), mac));

        String decrypted = new String(storage.unencryptStoredDataForUse(encrypted), StandardCharsets.UTF_8);
        System.out.println("Decrypted: " + decrypted);
        System.out.println("Equal to the input: " + decrypted.equals(text));
    }
}

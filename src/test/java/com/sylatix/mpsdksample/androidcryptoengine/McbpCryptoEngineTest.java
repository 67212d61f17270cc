/*
 * Runs each engine-specific job twice under Robolectric: once with SDK_INT set to 35, where the
 * factory must give SymmetricCryptoEngine, and once with 22, where it must give
 * AsymmetricCryptoEngine. Before each test the Android version is set by reflection.
 * Host.startEngine then installs the keystore provider and builds the engine, and the test takes
 * its database crypto. The tests cover the factory's choice and a restart, storage encryption and
 * MAC, rollover of the data and MAC keys, and the wipe. Some tests remove the AndroidKeyStore
 * provider to show what must fail without it.
 */
package com.sylatix.mpsdksample.androidcryptoengine;

import android.os.Build;

import com.sylatix.mpsdk.componentinterface.SecurityIncidentService;
import com.sylatix.mpsdk.componentinterface.crypto.DatabaseCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.KeyLifeCycleManager;
import com.sylatix.mpsdk.componentinterface.crypto.McbpCryptoServices;
import com.sylatix.mpsdk.componentinterface.crypto.keys.DstDekEncryptedData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.security.KeyStore;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The jobs that run through engine-specific code, on both engines. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class McbpCryptoEngineTest {

    /**
     * Each row is the SDK_INT to set and the engine class the factory must return for it. The run
     * name carries the SDK level.
     */
    @Parameters(name = "SDK {0}")
    public static Collection<Object[]> engines() {
        return Arrays.asList(new Object[][]{{35, SymmetricCryptoEngine.class}, {22, AsymmetricCryptoEngine.class}});
    }

    private final int mSdkInt;
    private final Class<?> mEngineClass;
    private McbpCryptoServices mEngine;
    private DatabaseCrypto mStorage;
    /**
     * The plain text shared by the tests. It is not changed in place; the MAC test flips a bit in
     * a clone instead.
     */
    private final byte[] mData = "stored card profile".getBytes();

    public McbpCryptoEngineTest(int sdkInt, Class<?> engineClass) {
        mSdkInt = sdkInt;
        mEngineClass = engineClass;
    }

    @Before
    public void startEngine() {
        // Must run before the engine starts, because the tests expect the factory to pick the
        // engine class from Build.VERSION.SDK_INT.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", mSdkInt);
        mEngine = Host.startEngine();
        mStorage = mEngine.getDatabaseCrypto();
    }

    @Test
    public void factoryStartsTheEngineOfTheAndroidVersionAndARestartReusesTheKeys() throws Exception {
        assertEquals(mEngineClass, mEngine.getClass());
        DstDekEncryptedData stored = mStorage.encryptDataForStorage(mData);
        byte[] mac = mStorage.generateMac(mData);

        // A second factory call on the same application acts as a restart. The data and MAC made
        // before it must still check, so the restarted engine has to reuse the existing keys
        // rather than make new ones.
        McbpCryptoServices restarted = new McbpCryptoEngineFactory().getCryptoEngine(
                RuntimeEnvironment.getApplication(), new SecurityIncidentService() { });

        assertEquals(mEngineClass, restarted.getClass());
        assertArrayEquals(mData, restarted.getDatabaseCrypto().unencryptStoredDataForUse(stored));
        assertTrue(restarted.getDatabaseCrypto().isMacValid(mData, mac));
    }

    @Test
    public void factoryGivesNoEngineWithoutAKeystore() {
        // Removed after setup has installed it, so the new factory call finds no keystore and must
        // return null instead of an engine.
        Security.removeProvider("AndroidKeyStore");

        assertNull(new McbpCryptoEngineFactory().getCryptoEngine(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void storedDataDecryptsToWhatWasEncrypted() throws Exception {
        DstDekEncryptedData stored = mStorage.encryptDataForStorage(mData);

        // First shows that the stored bytes are not the plain text, then checks the round trip.
        assertFalse(Arrays.equals(mData, stored.getEncryptedData()));
        assertArrayEquals(mData, mStorage.unencryptStoredDataForUse(stored));
    }

    @Test
    public void macIsTheCurrentKeysAndFailsForAlteredData() throws Exception {
        byte[] mac = mStorage.generateMac(mData);
        byte[] altered = mData.clone();
        // Flipping the lowest bit of the first byte is enough to make the MAC fail.
        altered[0] ^= 1;

        // The DatabaseCrypto MAC must equal the upgrade crypto's MAC under the current MAC key id,
        // so both use the same key.
        assertArrayEquals(mac, mEngine.getDatabaseUpgradeCrypto().generateMac(
                mEngine.getDatabaseStorageMacKeyManager().getCurrentKeyId(), mData));
        assertTrue(mStorage.isMacValid(mData, mac));
        assertFalse(mStorage.isMacValid(altered, mac));
    }

    @Test
    public void dataKeyRolloverMovesTheDataToTheNewKey() throws Exception {
        KeyLifeCycleManager keys = mEngine.getDatabaseStorageKeyManager();
        byte[] current = keys.getCurrentKeyId();
        byte[] stored = mStorage.encryptDataForStorage(mData).getEncryptedData();

        // startRollover returns the id of the new key. rolloverData is given both the old and the
        // new id and moves the ciphertext from one key to the other; after rolloverComplete the
        // new id is current.
        byte[] alternate = keys.startRollover();
        assertTrue(keys.isRolloverInProgress());
        byte[] rolled = keys.rolloverData(current, alternate, stored);
        keys.rolloverComplete();

        assertFalse(keys.isRolloverInProgress());
        assertArrayEquals(alternate, keys.getCurrentKeyId());
        // Wrapping the rolled bytes shows that the ordinary decrypt path now uses the new key.
        assertArrayEquals(mData, mStorage.unencryptStoredDataForUse(new DstDekEncryptedData(rolled)));
    }

    @Test
    public void abandonedRolloverKeepsTheCurrentKey() throws Exception {
        KeyLifeCycleManager keys = mEngine.getDatabaseStorageKeyManager();
        byte[] current = keys.getCurrentKeyId();
        DstDekEncryptedData stored = mStorage.encryptDataForStorage(mData);

        // The alternate key id must differ from the current one.
        assertNotEquals(new String(current), new String(keys.startRollover()));
        keys.abandonRollover();

        assertFalse(keys.isRolloverInProgress());
        assertArrayEquals(current, keys.getCurrentKeyId());
        // An engine started afresh must still decrypt data stored before, so abandoning the
        // rollover left the current key in place.
        assertArrayEquals(mData, Host.startEngine().getDatabaseCrypto().unencryptStoredDataForUse(stored));
    }

    @Test
    public void rolloverThatCannotMakeItsKeyIsRefused() {
        // The symmetric engine makes the new key in the keystore; the asymmetric one wraps it with the KEK pair it holds.
        KeyLifeCycleManager keys = mEngine.getDatabaseStorageKeyManager();
        // Removed after the manager is obtained, so that only the making of the new key can fail.
        Security.removeProvider("AndroidKeyStore");

        // Comparing two booleans checks both engines in one line: null exactly when the engine is
        // symmetric, a key id otherwise.
        assertEquals(mEngine instanceof SymmetricCryptoEngine, keys.startRollover() == null);
    }

    @Test
    public void macKeyRolloverMakesTheNewKeyCurrent() throws Exception {
        KeyLifeCycleManager macKeys = mEngine.getDatabaseStorageMacKeyManager();
        byte[] oldMac = mStorage.generateMac(mData);

        byte[] alternate = macKeys.startRollover();
        // The new MAC is taken under the alternate id before completing; after rolloverComplete
        // the old MAC must no longer check.
        byte[] newMac = mEngine.getDatabaseUpgradeCrypto().generateMac(alternate, mData);
        macKeys.rolloverComplete();

        assertArrayEquals(alternate, macKeys.getCurrentKeyId());
        assertTrue(mStorage.isMacValid(mData, newMac));
        assertFalse(mStorage.isMacValid(mData, oldMac));
    }

    @Test
    public void wipeRemovesEveryKey() throws Exception {
        KeyLifeCycleManager[] managers = {mEngine.getDatabaseStorageKeyManager(), mEngine.getDatabaseStorageMacKeyManager(),
                mEngine.getLocalDataEncryptionKeyManager(), mEngine.getRemoteManagementKeyEncryptionKeyManager(),
                mEngine.getWalletDataEncryptionKeyManager()};
        // The symmetric engine keeps a key per key id in the keystore, the asymmetric one an RSA pair per KEK alias.
        List<String> aliases = new ArrayList<>();
        for (KeyLifeCycleManager manager : managers) {
            // Read before the wipe, because afterwards every manager reports an empty id.
            aliases.add(new String(manager.getCurrentKeyId()));
        }
        if (mEngine instanceof AsymmetricCryptoEngine) {
            // For this engine the fixed list of KEK pair aliases replaces the id-based list.
            aliases = Arrays.asList("CRYPTO_DST_DEK_KEK", "CRYPTO_RM_KEK_KEK", "CRYPTO_L_DEK_KEK", "CRYPTO_W_DEK_KEK", "CRYPTO_DST_MAC_KEK");
        }
        // load(null) is needed before the JDK KeyStore can answer containsAlias.
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        for (String alias : aliases) {
            assertTrue(alias, keyStore.containsAlias(alias));
        }

        // The wipe must report success. After it, every manager must give an empty key id and none
        // of the aliases may remain.
        assertTrue(mEngine.wipeCryptoParameters());

        for (KeyLifeCycleManager manager : managers) {
            assertEquals(0, manager.getCurrentKeyId().length);
        }
        for (String alias : aliases) {
            assertFalse(alias, keyStore.containsAlias(alias));
        }
    }
}

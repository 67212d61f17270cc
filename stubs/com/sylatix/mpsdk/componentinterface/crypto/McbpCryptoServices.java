// Stand-in for the payments SDK's McbpCryptoServices (com.sylatix.mpsdk, served by no registry):
// what the SDK gets from McbpCryptoEngineFactory.
package com.sylatix.mpsdk.componentinterface.crypto;

public interface McbpCryptoServices {

    KeyLifeCycleManager getDatabaseStorageKeyManager();

    KeyLifeCycleManager getDatabaseStorageMacKeyManager();

    KeyLifeCycleManager getLocalDataEncryptionKeyManager();

    KeyLifeCycleManager getRemoteManagementKeyEncryptionKeyManager();

    KeyLifeCycleManager getWalletDataEncryptionKeyManager();

    DatabaseCrypto getDatabaseCrypto();

    DatabaseUpgradeCrypto getDatabaseUpgradeCrypto();

    WalletDataCrypto getWalletDataCrypto();

    RemoteManagementCrypto getRemoteManagementCrypto();

    TransactionCrypto getTransactionCrypto();

    boolean wipeCryptoParameters();

    byte[] sha1(byte[] data);

    byte[] sha256(byte[] data);

    byte[] getRandomByteArray(int size);
}

// Stand-in for the payments SDK's DatabaseUpgradeCrypto (com.sylatix.mpsdk, served by no registry):
// MACs under a given MAC key, as a rollover of the stored data needs.
package com.sylatix.mpsdk.componentinterface.crypto;

import java.security.GeneralSecurityException;

public interface DatabaseUpgradeCrypto {

    byte[] generateMac(byte[] dataStorageMacKeyId, byte[] encryptedData) throws GeneralSecurityException;
}

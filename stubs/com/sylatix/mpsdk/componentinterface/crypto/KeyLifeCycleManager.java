// Stand-in for the payments SDK's KeyLifeCycleManager (com.sylatix.mpsdk, served by no registry):
// the key rollover and wipe that KeyLifeCycleManagerImpl serves.
package com.sylatix.mpsdk.componentinterface.crypto;

import java.security.GeneralSecurityException;

public interface KeyLifeCycleManager {

    byte[] getCurrentKeyId();

    byte[] startRollover();

    byte[] rolloverData(byte[] currentKeyId, byte[] alternateKeyId, byte[] dataEncryptedWithCurrentKey) throws GeneralSecurityException;

    void rolloverComplete();

    void abandonRollover();

    boolean isRolloverInProgress();

    boolean wipeKey();
}

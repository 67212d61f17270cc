// Stand-in for the payments SDK's SessionData (com.sylatix.mpsdk, served by no registry): handed in by the SDK.
package com.sylatix.mpsdk.componentinterface.crypto;

public interface SessionData {

    byte[] getSessionCode();
}

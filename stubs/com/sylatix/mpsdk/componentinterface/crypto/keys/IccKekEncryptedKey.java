// Stand-in for the payments SDK's IccKekEncryptedKey (com.sylatix.mpsdk, served by no registry):
// the ICC RSA private key's CRT components, each under the ICC key encryption key.
package com.sylatix.mpsdk.componentinterface.crypto.keys;

public class IccKekEncryptedKey {

    private final EncryptedData mU, mP, mQ, mDp, mDq;

    public IccKekEncryptedKey(byte[] u, byte[] p, byte[] q, byte[] dp, byte[] dq) {
        mU = new EncryptedData(u);
        mP = new EncryptedData(p);
        mQ = new EncryptedData(q);
        mDp = new EncryptedData(dp);
        mDq = new EncryptedData(dq);
    }

    public EncryptedData getU() {
        return mU;
    }

    public EncryptedData getP() {
        return mP;
    }

    public EncryptedData getQ() {
        return mQ;
    }

    public EncryptedData getDp() {
        return mDp;
    }

    public EncryptedData getDq() {
        return mDq;
    }
}

// Stand-in for the Android Keystore, a device that Robolectric does not have ("AndroidKeyStore not found").
// A JCA provider named "AndroidKeyStore" with only what the crypto engine uses: the key store, KeyGenerator "AES"
// from a KeyGenParameterSpec and KeyPairGenerator "RSA" from a KeyPairGeneratorSpec. The keys are real keys made
// here, kept for the life of the process as a device keeps them across app starts. The host installs it before it
// asks for the engine, as Android does at process start.
package androidkeystore;

import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreStandIn extends Provider {

    public static final String NAME = "AndroidKeyStore";

    /** The key store's entries by alias, for the life of the process. */
    private static final Map<String, KeyStore.Entry> ENTRIES = new ConcurrentHashMap<>();

    private AndroidKeyStoreStandIn() {
        super(NAME, "1.0", "Stand-in for the Android Keystore");
        putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null));
        putService(new Service(this, "KeyGenerator", "AES", AesKeyGenerator.class.getName(), null, null));
        putService(new Service(this, "KeyPairGenerator", "RSA", RsaKeyPairGenerator.class.getName(), null, null));
    }

    /** Registers the provider; a second call leaves the one already registered. */
    public static synchronized void install() {
        if (!(Security.getProvider(NAME) instanceof AndroidKeyStoreStandIn)) {
            Security.removeProvider(NAME);
            Security.addProvider(new AndroidKeyStoreStandIn());
        }
    }

    public static final class Store extends KeyStoreSpi {

        /**
         * Takes and ignores any stream and password, while the Android Keystore rejects a non-null
         * stream or password.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyStore.Entry entry = ENTRIES.get(alias);
            if (entry instanceof KeyStore.PrivateKeyEntry) {
                return ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
            }
            return entry instanceof KeyStore.SecretKeyEntry ? ((KeyStore.SecretKeyEntry) entry).getSecretKey() : null;
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            return ENTRIES.get(alias);
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            KeyStore.Entry entry = ENTRIES.get(alias);
            return entry instanceof KeyStore.PrivateKeyEntry ? ((KeyStore.PrivateKeyEntry) entry).getCertificate() : null;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            KeyStore.Entry entry = ENTRIES.get(alias);
            return entry instanceof KeyStore.PrivateKeyEntry ? ((KeyStore.PrivateKeyEntry) entry).getCertificateChain() : null;
        }

        /** Keeps a secret key entry; the key protection is what a device would enforce. */
        @Override
        public void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter protection) throws KeyStoreException {
            // Private key entries are refused here, while the Android Keystore also imports
            // private key entries and trusted certificate entries.
            if (!(entry instanceof KeyStore.SecretKeyEntry)) {
                throw new KeyStoreException("Only secret key entries can be imported");
            }
            ENTRIES.put(alias, entry);
        }

        @Override
        public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(ENTRIES.keySet());
        }

        @Override
        public int engineSize() {
            return ENTRIES.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        /**
         * Gives null for every alias, while the Android Keystore gives the date on which an entry
         * was made.
         */
        @Override
        public Date engineGetCreationDate(String alias) {
            return null;
        }

        /**
         * Gives null for any certificate, while the Android Keystore gives the alias whose
         * certificate matches it.
         */
        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Not used by the crypto engine");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Not used by the crypto engine");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("Not used by the crypto engine");
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("The Android Keystore is not stored to a stream");
        }
    }

    /** Makes an AES key under the alias of a KeyGenParameterSpec, of its size or Android's default of 128 bits. */
    public static final class AesKeyGenerator extends KeyGeneratorSpi {

        private KeyGenParameterSpec mSpec;

        private SecureRandom mRandom;

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("A KeyGenParameterSpec is required");
            }
            mSpec = (KeyGenParameterSpec) params;
            mRandom = random;
        }

        @Override
        protected void engineInit(SecureRandom random) {
            throw new InvalidParameterException("A KeyGenParameterSpec is required");
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random) {
            throw new InvalidParameterException("A KeyGenParameterSpec is required");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            // The spec's purposes, block modes, paddings and user authentication needs are not
            // applied here, while Android restricts the key to them.
            byte[] keyBytes = new byte[(mSpec.getKeySize() > 0 ? mSpec.getKeySize() : 128) / 8];
            mRandom.nextBytes(keyBytes);
            // The key is a plain SecretKeySpec whose getEncoded returns its bytes and which any
            // provider can use. An Android Keystore key gives null from getEncoded and works only
            // through the Keystore.
            SecretKey key = new SecretKeySpec(keyBytes, "AES");
            ENTRIES.put(mSpec.getKeystoreAlias(), new KeyStore.SecretKeyEntry(key));
            return key;
        }
    }

    /** Makes an RSA key pair of the size of a KeyPairGeneratorSpec and keeps it, with a certificate, under its alias. */
    public static final class RsaKeyPairGenerator extends KeyPairGeneratorSpi {

        private KeyPairGeneratorSpec mSpec;

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyPairGeneratorSpec)) {
                throw new InvalidAlgorithmParameterException("A KeyPairGeneratorSpec is required");
            }
            mSpec = (KeyPairGeneratorSpec) params;
        }

        @Override
        public void initialize(int keySize, SecureRandom random) {
            throw new InvalidParameterException("A KeyPairGeneratorSpec is required");
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(mSpec.getKeySize());
                KeyPair pair = generator.generateKeyPair();
                // The chain holds only a bare holder of the public key, while Android makes a
                // self-signed X.509 certificate with the spec's subject, serial number and dates.
                Certificate[] chain = {new PublicKeyCertificate(pair.getPublic())};
                ENTRIES.put(mSpec.getKeystoreAlias(), new KeyStore.PrivateKeyEntry(pair.getPrivate(), chain));
                return pair;
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The certificate of a key pair, as far as the engine reads it: its public key. */
    private static final class PublicKeyCertificate extends Certificate {

        private final PublicKey mPublicKey;

        PublicKeyCertificate(PublicKey publicKey) {
            super("X.509");
            mPublicKey = publicKey;
        }

        @Override
        public PublicKey getPublicKey() {
            return mPublicKey;
        }

        /**
         * Gives the public key's encoding rather than the DER encoding that a real X.509
         * certificate gives.
         */
        @Override
        public byte[] getEncoded() {
            return mPublicKey.getEncoded();
        }

        @Override
        public void verify(PublicKey key) {
            throw new UnsupportedOperationException("Not used by the crypto engine");
        }

        @Override
        public void verify(PublicKey key, String sigProvider) {
            throw new UnsupportedOperationException("Not used by the crypto engine");
        }

        @Override
        public String toString() {
            return "Certificate of " + mPublicKey;
        }
    }
}

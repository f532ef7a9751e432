// Stand-in for the device's Android keystore (the JCA provider "AndroidKeyStore"), which
// Robolectric does not have: KeyStore "AndroidKeyStore", KeyGenerator AES and KeyPairGenerator
// RSA, as platform/StorageKeys uses them. Keys are really generated, kept by alias for the life
// of the host's app (HostStandIns installs a fresh one for each) and used through the platform's
// own ciphers.
package fun.belsabex.vpn;

import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class AndroidKeyStoreStandIn extends java.security.Provider {
    /**
     * Entries live only in this static map, so they end with the JVM, while the device keystore
     * keeps keys across process restarts until the app is uninstalled.
     */
    private static final Map<String, Entry> ENTRIES = new ConcurrentHashMap<>();

    public AndroidKeyStoreStandIn() {
        super("AndroidKeyStore", "1.0", "Stand-in for the Android keystore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Aes.class.getName());
        put("KeyPairGenerator.RSA", Rsa.class.getName());
    }

    /** Replaces any earlier provider by an empty keystore, as on a newly installed app. */
    static void install() {
        ENTRIES.clear();
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreStandIn());
    }

    private static final class Entry {
        final Key key;
        final Certificate certificate;
        final Date created = new Date();

        Entry(Key key, Certificate certificate) {
            this.key = key;
            this.certificate = certificate;
        }
    }

    /** What the keystore hands out for a key pair: the public key, as a certificate. */
    private static final class PublicKeyCertificate extends Certificate {
        private final PublicKey key;

        PublicKeyCertificate(PublicKey key) {
            super("X.509");
            this.key = key;
        }

        /**
         * Gives only the public key's encoding, whereas the device keystore hands out a
         * self-signed X.509 certificate whose encoding is a full certificate.
         */
        @Override public byte[] getEncoded() { return key.getEncoded(); }
        @Override public void verify(PublicKey key) throws SignatureException { verify(key, ""); }
        @Override public void verify(PublicKey key, String provider) throws SignatureException {
            // Verification always fails here, unlike the device's self-signed certificate, which
            // verifies against its own public key.
            throw new SignatureException("keystore.unsigned");
        }
        @Override public String toString() { return "Certificate " + key.getAlgorithm(); }
        @Override public PublicKey getPublicKey() { return key; }
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) {
            Entry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.key;
        }
        @Override public Certificate[] engineGetCertificateChain(String alias) {
            Certificate certificate = engineGetCertificate(alias);
            return certificate == null ? null : new Certificate[] {certificate};
        }
        @Override public Certificate engineGetCertificate(String alias) {
            Entry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.certificate;
        }
        @Override public Date engineGetCreationDate(String alias) {
            Entry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.created;
        }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password,
                Certificate[] chain) {
            ENTRIES.put(alias, new Entry(key, chain == null || chain.length == 0 ? null : chain[0]));
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("keystore.encoded-key");
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate certificate) {
            ENTRIES.put(alias, new Entry(null, certificate));
        }
        @Override public void engineDeleteEntry(String alias) { ENTRIES.remove(alias); }
        @Override public Enumeration<String> engineAliases() {
            return Collections.enumeration(ENTRIES.keySet());
        }
        @Override public boolean engineContainsAlias(String alias) { return ENTRIES.containsKey(alias); }
        @Override public int engineSize() { return ENTRIES.size(); }
        @Override public boolean engineIsKeyEntry(String alias) {
            return ENTRIES.containsKey(alias) && ENTRIES.get(alias).key != null;
        }
        @Override public boolean engineIsCertificateEntry(String alias) {
            return ENTRIES.containsKey(alias) && ENTRIES.get(alias).key == null;
        }
        @Override public String engineGetCertificateAlias(Certificate certificate) {
            for (Map.Entry<String, Entry> entry : ENTRIES.entrySet()) {
                if (certificate.equals(entry.getValue().certificate)) return entry.getKey();
            }
            return null;
        }
        @Override public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("keystore.store");
        }
        @Override public void engineLoad(InputStream stream, char[] password) {
            if (stream != null) throw new IllegalArgumentException("keystore.load");
        }
    }

    /** Like the device, generates only for a KeyGenParameterSpec and keeps the key under its alias. */
    public static final class Aes extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override protected void engineInit(SecureRandom random) {
            throw new IllegalStateException("keystore.spec-required");
        }
        @Override protected void engineInit(int size, SecureRandom random) {
            throw new UnsupportedOperationException("keystore.spec-required");
        }
        @Override protected void engineInit(AlgorithmParameterSpec parameters, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(parameters instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("keystore.spec-required");
            }
            // Only the alias and key size are read from the spec, so purposes, block modes,
            // paddings and user-authentication rules go unenforced, while the device keystore
            // refuses to use a key outside them.
            spec = (KeyGenParameterSpec) parameters;
        }
        @Override protected SecretKey engineGenerateKey() {
            if (spec == null) throw new IllegalStateException("keystore.not-initialized");
            try {
                KeyGenerator generator = KeyGenerator.getInstance("AES", "SunJCE");
                generator.init(spec.getKeySize() > 0 ? spec.getKeySize() : 256);
                // A plain software key whose getEncoded gives its raw bytes; a device keystore key
                // returns null there, because its material never leaves the keystore.
                SecretKey key = generator.generateKey();
                ENTRIES.put(spec.getKeystoreAlias(), new Entry(key, null));
                return key;
            } catch (Exception error) {
                throw new IllegalStateException(error);
            }
        }
    }

    public static final class Rsa extends KeyPairGeneratorSpi {
        private String alias;
        private int size = 2048;

        @Override public void initialize(int keySize, SecureRandom random) {
            throw new UnsupportedOperationException("keystore.spec-required");
        }
        @Override public void initialize(AlgorithmParameterSpec parameters, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (parameters instanceof KeyPairGeneratorSpec) {
                alias = ((KeyPairGeneratorSpec) parameters).getKeystoreAlias();
                size = ((KeyPairGeneratorSpec) parameters).getKeySize();
            } else if (parameters instanceof KeyGenParameterSpec) {
                alias = ((KeyGenParameterSpec) parameters).getKeystoreAlias();
                size = ((KeyGenParameterSpec) parameters).getKeySize();
            } else {
                throw new InvalidAlgorithmParameterException("keystore.spec-required");
            }
        }
        @Override public KeyPair generateKeyPair() {
            if (alias == null) throw new IllegalStateException("keystore.not-initialized");
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                generator.initialize(size > 0 ? size : 2048);
                // As with AES, the private key is ordinary and exportable, unlike on a device.
                KeyPair pair = generator.generateKeyPair();
                ENTRIES.put(alias, new Entry(pair.getPrivate(),
                        new PublicKeyCertificate(pair.getPublic())));
                return pair;
            } catch (Exception error) {
                throw new IllegalStateException(error);
            }
        }
    }
}

/*
 * Supplies the AES key for stored subscription data in one of two formats chosen by an int code.
 * MODERN keeps a GCM-only AES key inside Android Keystore. LEGACY keeps a random 32-byte AES key
 * in a file, encrypted with a Keystore RSA key pair, and unwraps it on each read. get dispatches
 * on the code, and writeFormat names the code for new data. With create false, missing key
 * material fails with "storage.read" instead of being generated.
 */
package fun.belsabex.vpn.platform;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

final class StorageKeys {
    private static final String AES_ALIAS = "belsabex.subscription.v1";
    /**
     * Format codes accepted by get; any other value fails with "storage.read".
     */
    static final int MODERN = 1;
    static final int LEGACY = 2;
    private static final String RSA_ALIAS = "belsabex.subscription.wrap.v1";

    private StorageKeys() {}

    /**
     * New data always uses MODERN, so the LEGACY branch runs only when a caller passes LEGACY to
     * get explicitly.
     */
    static int writeFormat() {
        return MODERN;
    }

    static SecretKey get(Context context, int format, boolean create) throws Exception {
        if (format == MODERN) return Modern.key(create);
        if (format == LEGACY) return legacy(context, create);
        throw new Exception("storage.read");
    }

    /**
     * Returns the stored key when its file exists; otherwise, if create is set, makes and saves a
     * new one. The RSA pair is reused when its alias already exists.
     */
    private static SecretKey legacy(Context context, boolean create) throws Exception {
        // The file lives in the no-backup directory, so platform backups leave it out.
        AtomicFile wrapped = new AtomicFile(new File(context.getNoBackupFilesDir(),
                "subscription-key.enc"));
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // An AndroidKeyStore instance must be loaded before aliases can be queried; the null
        // parameter loads the default store.
        store.load(null);
        // The ".bak" name is where AtomicFile keeps its backup during a write. Counting it means a
        // half-finished write still reads as an existing key, and readFully restores from it.
        if (wrapped.getBaseFile().exists()
                || new File(wrapped.getBaseFile() + ".bak").exists()) {
            // An existing file without its RSA key cannot be unwrapped. This throws even when
            // create is set, so a fresh key never overwrites the old file.
            if (!store.containsAlias(RSA_ALIAS)) throw new Exception("storage.read");
            byte[] encoded = wrapped.readFully();
            // A 2048-bit RSA ciphertext is exactly 2048 / 8 = 256 bytes; any other length is
            // rejected before decryption.
            if (encoded.length != 256) throw new Exception("storage.read");
            Cipher decrypt = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            decrypt.init(Cipher.DECRYPT_MODE,
                    store.getKey(RSA_ALIAS, null));
            byte[] key = decrypt.doFinal(encoded);
            try {
                // Only a 32-byte plaintext, an AES-256 key, is accepted. SecretKeySpec copies the
                // bytes, so zeroing the local array in finally leaves the returned key intact.
                if (key.length != 32) throw new Exception("storage.read");
                return new SecretKeySpec(key, "AES");
            } finally {
                Arrays.fill(key, (byte) 0);
            }
        }
        // Reaching here means no file exists, so only a create call may make one.
        if (!create) throw new Exception("storage.read");
        if (!store.containsAlias(RSA_ALIAS)) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA",
                    "AndroidKeyStore");
            // Builds a 2048-bit RSA pair inside the Keystore, with a self-signed certificate that
            // carries the public key used at the encrypt step below.
            generator.initialize(new KeyPairGeneratorSpec.Builder(context)
                    .setAlias(RSA_ALIAS).setKeySize(2048)
                    .setSubject(new X500Principal("CN=BelsaBex local storage"))
                    .setSerialNumber(BigInteger.ONE)
                    .setStartDate(new Date(0L))
                    .setEndDate(new Date(4102444800000L)).build());
            generator.generateKeyPair();
        }
        // The AES key itself is random bytes; only its RSA-encrypted form is written to disk.
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        try {
            Cipher encrypt = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            encrypt.init(Cipher.ENCRYPT_MODE,
                    store.getCertificate(RSA_ALIAS).getPublicKey());
            byte[] encoded = encrypt.doFinal(key);
            FileOutputStream output = null;
            // startWrite and finishWrite replace the file atomically. On failure, failWrite
            // discards the partial output and the error is rethrown, so no key is returned that
            // was not saved.
            try {
                output = wrapped.startWrite();
                output.write(encoded);
                wrapped.finishWrite(output);
            } catch (Exception error) {
                if (output != null) wrapped.failWrite(output);
                throw error;
            }
            return new SecretKeySpec(key, "AES");
        } finally {
            Arrays.fill(key, (byte) 0);
        }
    }

    /**
     * Key held by the Keystore and restricted to GCM with no padding, so callers must encrypt and
     * decrypt with AES/GCM/NoPadding.
     */
    private static final class Modern {
        static SecretKey key(boolean create) throws Exception {
            KeyStore store = KeyStore.getInstance("AndroidKeyStore");
            store.load(null);
            if (!store.containsAlias(AES_ALIAS)) {
                // A missing alias without create is an error, not a silent empty result.
                if (!create) throw new Exception("storage.read");
                KeyGenerator generator = KeyGenerator.getInstance(
                        KeyProperties.KEY_ALGORITHM_AES,
                        "AndroidKeyStore");
                generator.init(new KeyGenParameterSpec.Builder(AES_ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT
                                | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .build());
                generator.generateKey();
            }
            // The key returned is the Keystore handle for the alias, whether it existed before or
            // was just generated.
            return (SecretKey) store.getKey(AES_ALIAS, null);
        }
    }
}

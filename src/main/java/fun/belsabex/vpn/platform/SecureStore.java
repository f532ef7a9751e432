/*
 * Stores two AES-GCM encrypted JSON documents in the no-backup directory, each written through
 * AtomicFile: a snapshot holding the subscription, device id and selection, and a separate
 * site-rules document. Both use the same layout: one format byte that selects the key from
 * StorageKeys, a 12-byte IV, then the ciphertext and its tag, and the rules also carry fixed AAD.
 * Every public method holds the one static LOCK. Before any write, both files are read again, so
 * one unreadable file blocks all updates until recoverUnreadableSubscription or
 * resetCorruptSiteRules runs. Two marker files change what reads return: subscription.revoked
 * hides the subscription fields, and site-rules-reset.pending makes the rules read as unreadable.
 */
package fun.belsabex.vpn.platform;

import android.content.Context;
import android.system.Os;
import android.system.OsConstants;
import android.util.AtomicFile;

import fun.belsabex.vpn.core.SiteRule;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

/**
 * Encrypted persistence for the subscription snapshot and the site routing
 * rules, each kept in its own atomic file.
 */
public final class SecureStore {

    /**
     * Byte cap on the snapshot file for both reads and writes; it is also passed to the vault
     * recovery.
     */
    private static final int SNAPSHOT_LIMIT = 10016384;
    /**
     * Static, so every SecureStore in the process shares one lock; synchronized is reentrant, so
     * nested calls such as deviceId into read, or writeKey into siteRules, cannot deadlock
     * themselves.
     */
    private static final Object LOCK = new Object();
    /**
     * The snapshot is encrypted without AAD and the rules with it, so a snapshot blob placed in
     * the rules file fails GCM authentication.
     */
    private static final byte[] RULES_AAD =
            "belsabex-site-rules-v1".getBytes(StandardCharsets.UTF_8);
    private final Context context;

    public SecureStore(Context context) {
        // Keeping the application context means the store does not hold on to whatever
        // shorter-lived context was passed in.
        this.context = context.getApplicationContext();
    }

    private AtomicFile file() {
        return new AtomicFile(new File(context.getNoBackupFilesDir(), "subscription.enc"));
    }

    private VaultRecovery vaultRecovery() throws IOException {
        // Built fresh on each call over the no-backup directory and given syncDirectory as its
        // callback.
        return new VaultRecovery(context.getNoBackupFilesDir(), SecureStore::syncDirectory);
    }

    private static void syncDirectory(File directory) throws Exception {
        // Calling fsync on a descriptor for the directory itself flushes its entries, such as
        // renames and new names, not just file contents.
        FileDescriptor descriptor = Os.open(directory.getPath(), OsConstants.O_RDONLY, 0);
        try {
            Os.fsync(descriptor);
        } finally {
            Os.close(descriptor);
        }
    }

    /**
     * Returns an empty object when neither the file nor its .bak exists, so a first run reads as a
     * blank snapshot.
     */
    public JSONObject read() throws Exception {
        synchronized (LOCK) {
            return readLocked();
        }
    }

    private JSONObject readLocked() throws Exception {
        // While a vault recovery is pending, every read and therefore every write is refused.
        if (vaultRecovery().pending()) {
            throw new Exception("storage.recovery-pending");
        }
        return readSnapshotLocked();
    }

    private JSONObject readSnapshotLocked() throws Exception {
        // Both names are checked because AtomicFile.openRead falls back to the .bak left by an
        // interrupted write.
        if (!file().getBaseFile().exists() && !new File(file().getBaseFile() + ".bak").exists()) return new JSONObject();
        byte[] blob = boundedRead(file(), SNAPSHOT_LIMIT, "storage.read");
        // The minimum is 29 bytes: 1 format byte, 12 IV bytes and the 16-byte tag of a 128-bit GCM
        // tag, which is what an empty plaintext produces.
        if (blob.length < 29) throw new Exception("storage.decrypt");
        JSONObject result;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The format byte at index 0 picks the key, bytes 1 to 12 are the IV, and everything
            // from index 13 on is ciphertext plus tag.
            cipher.init(Cipher.DECRYPT_MODE, StorageKeys.get(context, blob[0], false),
                    new GCMParameterSpec(128, blob, 1, 12));
            result = new JSONObject(new String(cipher.doFinal(blob, 13, blob.length - 13), StandardCharsets.UTF_8));
        } catch (Exception ex) {
            // A wrong key, a tag mismatch or bad JSON all become storage.decrypt;
            // recoverUnreadableSubscription only proceeds on this exact message.
            throw new Exception("storage.decrypt");
        }
        // While the revocation marker exists, any leftover subscription
        // fields are hidden and the snapshot is reported as revoked.
        if (exists(accessMarker())) {
            for (String key : new String[] {"url", "body", "usage", "reset", "selected"}) {
                result.remove(key);
            }
            result.put("accessRevoked", true);
        }
        return result;
    }

    private void write(JSONObject data) throws Exception {
        // Writes always use the current format from StorageKeys, so a snapshot read under another
        // format is re-encrypted on its next save.
        int format = StorageKeys.writeFormat();
        writeSnapshotLocked(data, format, writeKey(format));
    }

    /**
     * The key is passed in so that recovery can write with a key it already holds, without going
     * through writeKey's readability check.
     */
    private void writeSnapshotLocked(JSONObject data, int format, SecretKey key) throws Exception {
        byte[] plain = data.toString().getBytes(StandardCharsets.UTF_8);
        // The check uses the exact final size: 13 header bytes, ciphertext as long as the
        // plaintext, and a 16-byte tag.
        if (29 + plain.length > SNAPSHOT_LIMIT) throw new Exception("storage.write");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The LEGACY format supplies its own random 12-byte IV. Other formats let the provider
        // choose the IV.
        if (format == StorageKeys.LEGACY) {
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
        } else cipher.init(Cipher.ENCRYPT_MODE, key);
        // The reader uses fixed offsets 1 and 13, so any other IV length would yield a file that
        // cannot be parsed back.
        if (cipher.getIV().length != 12) {
            throw new Exception("storage.write");
        }
        byte[] encrypted = cipher.doFinal(plain);
        AtomicFile atomic = file();
        FileOutputStream out = null;
        try {
            out = atomic.startWrite();
            // Only the low 8 bits of the format are written; the reader takes the format from that
            // single byte.
            out.write(format);
            out.write(cipher.getIV());
            out.write(encrypted);
            // finishWrite replaces the old file in one step; on any failure, failWrite discards
            // the partial file and the previous snapshot stays in place.
            atomic.finishWrite(out);
        }
        catch (Exception ex) { if (out != null) atomic.failWrite(out); throw new Exception("storage.write"); }
    }

    /**
     * Returns the stored 32-character lowercase hex id, or creates one from 16 random bytes, with
     * each byte formatted as two hex digits: 0x0a gives "0a", -1 gives "ff".
     */
    public String deviceId() throws Exception {
        synchronized (LOCK) {
        JSONObject stored = read();
        String existing = stored.optString("hwid");
        // A missing id, an uppercase id or one of the wrong length is replaced, not kept.
        if (existing.matches("[a-f0-9]{32}")) return existing;
        byte[] random = new byte[16];
        new SecureRandom().nextBytes(random);
        StringBuilder id = new StringBuilder();
        for (byte b : random) id.append(String.format(Locale.ROOT, "%02x", b));
        stored.put("hwid", id.toString());
        // This rewrites the whole snapshot, and it fails if the rules file is unreadable, because
        // writeKey checks both files.
        write(stored);
        return id.toString();
        }
    }

    public void saveSubscription(String url, String body, String usage, String resetDate, boolean replaceConnection)
            throws Exception {
        synchronized (LOCK) {
            // The payload must parse before anything stored is replaced.
            Profiles.parse(body);
            JSONObject stored = read();
            SubscriptionPersistence.authorize(stored, url, replaceConnection);
            // optString gives "" for a missing key, so on the first save any non-empty url or body
            // counts as a change of identity.
            boolean changedIdentity = !url.equals(stored.optString("url"))
                    || !body.equals(stored.optString("body"));
            if (replaceConnection || changedIdentity) {
                // A changed origin or payload invalidates the live session handoff.
                NativeSessionHandoff.SHARED.clear();
            }
            if (replaceConnection) {
                // A new connection lifts a previous revocation; the marker file
                // is removed only after the new snapshot has been written.
                stored.remove("accessRevoked");
            }
            // In org.json, putting a null value removes the key, so a null usage or reset date
            // clears the earlier value.
            stored.put("url", url).put("body", body).put("usage", usage).put("reset", resetDate);
            write(stored);
            if (replaceConnection) {
                // If the marker cannot be removed, the call fails even though the new snapshot is
                // already saved, and reads keep treating it as revoked.
                accessMarker().delete();
                if (exists(accessMarker())) {
                    throw new Exception("storage.write");
                }
            }
        }
    }

    /**
     * Only the presence of this file matters, as either the base name or its .bak; its single byte
     * is never read.
     */
    private AtomicFile accessMarker() {
        return new AtomicFile(new File(context.getNoBackupFilesDir(), "subscription.revoked"));
    }

    /**
     * Clears the stored subscription if its URL matches, writing the
     * revocation marker first. Returns false when the URL does not match.
     */
    public boolean revokeSubscription(String url) throws Exception {
        synchronized (LOCK) {
        JSONObject stored = read();
        // Both sides are trimmed, so a stored " a " matches "a"; any other URL leaves everything
        // untouched and returns false.
        if (!stored.optString("url").trim().equals(url.trim())) return false;
        NativeSessionHandoff.SHARED.clear();
        AtomicFile marker = accessMarker();
        FileOutputStream out = null;
        try {
            // The marker goes down before the snapshot is rewritten, so if that write fails, reads
            // still hide the old subscription fields.
            out = marker.startWrite();
            out.write(1);
            marker.finishWrite(out);
        } catch (Exception ex) {
            if (out != null) marker.failWrite(out);
            throw new Exception("storage.write");
        }
        for (String key : new String[] {"url", "body", "usage", "reset", "selected"}) {
            stored.remove(key);
        }
        stored.put("accessRevoked", true);
        write(stored);
        return true;
        }
    }

    /** Remove the stored subscription fields from the snapshot. */
    public void forgetSubscription() throws Exception {
        // Unlike revokeSubscription, no marker is written and accessRevoked is not set; hwid and
        // any other keys stay.
        synchronized (LOCK) {
        JSONObject stored = read();
        NativeSessionHandoff.SHARED.clear();
        for (String key : new String[] {"url", "body", "usage", "reset", "selected"}) {
            stored.remove(key);
        }
        write(stored);
        }
    }

    /**
     * The name is stored without checks; a null name removes the selection, per org.json put.
     */
    public void select(String name) throws Exception {
        synchronized (LOCK) {
            JSONObject stored = read();
            stored.put("selected", name);
            write(stored);
        }
    }

    // Site routing rules are kept in a separate encrypted file.
    private AtomicFile rulesFile() {
        return new AtomicFile(new File(context.getNoBackupFilesDir(), "site-rules.enc"));
    }

    private AtomicFile recoveryMarker() {
        return new AtomicFile(new File(context.getNoBackupFilesDir(), "site-rules-reset.pending"));
    }

    private static boolean exists(AtomicFile file) {
        return file.getBaseFile().exists() || new File(file.getBaseFile() + ".bak").exists();
    }

    /** Read the bounded local routing configuration, validating every rule. */
    public List<SiteRule> siteRules() throws Exception {
        // Wraps readRulesLocked so that callers see either a storage.* failure or site.saved.
        synchronized (LOCK) {
            try {return readRulesLocked();}
            catch (Exception ex) {
                // Storage-layer errors pass through; any other failure reports
                // the saved rules as unreadable.
                if (ex.getMessage() != null && ex.getMessage().startsWith("storage.")) {throw ex;}
                throw new Exception("site.saved");
            }
        }
    }

    private List<SiteRule> readRulesLocked() throws Exception {
        if (vaultRecovery().pending()) throw new Exception("storage.recovery-pending");
        return readRulesSnapshotLocked();
    }

    private List<SiteRule> readRulesSnapshotLocked() throws Exception {
        // While a reset is in progress, or one was left unfinished, the rules read as unreadable
        // and not as empty.
        if (exists(recoveryMarker())) throw new Exception("site.saved");
        AtomicFile atomic = rulesFile();
        if (!atomic.getBaseFile().exists() && !new File(atomic.getBaseFile() + ".bak").exists()) {
            return Collections.emptyList();
        }
        // Rules are capped at 65536 bytes; too large a file is reported as site.saved, not as a
        // storage error.
        byte[] blob = boundedRead(atomic, 65536, "site.saved");
        if (blob.length < 29) throw new Exception("site.saved");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, StorageKeys.get(context, blob[0], false),
                new GCMParameterSpec(128, blob, 1, 12));
        // The AAD must match the writer's bytes exactly, or doFinal fails the tag check.
        cipher.updateAAD(RULES_AAD);
        JSONObject document = new JSONObject(
                new String(cipher.doFinal(blob, 13, blob.length - 13), StandardCharsets.UTF_8));
        // optInt returns 0 when schema is missing, so a document without a schema is rejected.
        if (document.optInt("schema") != 1) throw new Exception("site.saved");
        return SiteRouting.decode(document.getJSONArray("rules"));
    }

    /** Validate and encrypt the complete replacement rule set. */
    public void saveSiteRules(List<SiteRule> rules) throws Exception {
        synchronized (LOCK) {
            int format = StorageKeys.writeFormat();
            // writeKey reads both files first, so a save never overwrites rules that could not be
            // read.
            writeRulesLocked(rules, format, writeKey(format));
        }
    }

    /**
     * Replace an undecryptable subscription snapshot and the rules with empty
     * ones. Unless a recovery is already pending, this only proceeds when the
     * snapshot fails to decrypt.
     */
    public void recoverUnreadableSubscription() throws Exception {
        synchronized (LOCK) {
            VaultRecovery recovery = vaultRecovery();
            // When a recovery is already pending, the probe is skipped and the earlier recovery is
            // carried through.
            if (!recovery.pending()) {
                try {
                    readLocked();
                    // The snapshot is readable, so there is nothing to recover.
                    throw new Exception("storage.not-corrupt");
                } catch (Exception expectedReadProbe) {
                    // A readable snapshot throws storage.not-corrupt inside the try; since that is
                    // not storage.decrypt, this same catch rethrows it. An oversized file
                    // (storage.read) is also rethrown and not recovered.
                    if (!"storage.decrypt".equals(expectedReadProbe.getMessage())) {
                        throw expectedReadProbe;
                    }
                }
            }
            NativeSessionHandoff.SHARED.clear();
            try {
                // The snapshot and rules are written with one key fetched here, because writeKey
                // would refuse while the snapshot cannot be read.
                recovery.perform(SNAPSHOT_LIMIT, () -> {
                    int format = StorageKeys.writeFormat();
                    SecretKey key = StorageKeys.get(context, format, true);
                    writeSnapshotLocked(new JSONObject(), format, key);
                    writeRulesLocked(Collections.emptyList(), format, key);
                    // The check reads back through the snapshot-level readers, which skip the
                    // pending-recovery check, and requires an empty snapshot and an empty rule
                    // list.
                    JSONObject snapshot = readSnapshotLocked();
                    if (snapshot.has("hwid") || snapshot.has("url")
                            || snapshot.has("body") || !readRulesSnapshotLocked().isEmpty()) {
                        throw new Exception("storage.recovery");
                    }
                });
            } catch (Exception recoveryFailure) {
                // Every failure is reported the same way.
                throw new Exception("storage.recovery");
            }
        }
    }

    /**
     * SiteRouting.encode validates the list, so an invalid set fails before anything is encrypted.
     */
    private void writeRulesLocked(List<SiteRule> rules, int format, SecretKey key) throws Exception {
        byte[] plain = new JSONObject().put("schema", 1)
                .put("rules", SiteRouting.encode(rules)).toString().getBytes(StandardCharsets.UTF_8);
        // site.limit, unlike storage.write, lets callers tell an oversized rule set apart from an
        // I/O failure.
        if (29 + plain.length > 65536) throw new Exception("site.limit");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        if (format == StorageKeys.LEGACY) {
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
        } else cipher.init(Cipher.ENCRYPT_MODE, key);
        if (cipher.getIV().length != 12) throw new Exception("storage.write");
        // The AAD has to be given after init and before doFinal, the same as on the read side.
        cipher.updateAAD(RULES_AAD);
        byte[] encrypted = cipher.doFinal(plain);
        AtomicFile atomic = rulesFile();
        FileOutputStream out = null;
        try {
            out = atomic.startWrite();
            out.write(format);
            out.write(cipher.getIV());
            out.write(encrypted);
            atomic.finishWrite(out);
        } catch (Exception ex) {
            if (out != null) atomic.failWrite(out);
            throw new Exception("storage.write");
        }
    }

    /**
     * Moves an unreadable rules file aside under a recovery name and replaces
     * it with an empty rule set. Fails with site.not-corrupt if the rules can
     * be read.
     */
    public void resetCorruptSiteRules() throws Exception {
        synchronized (LOCK) {
            // The snapshot has to be readable; its failure passes straight out, and this path
            // never touches it.
            readLocked();
            try {
                // Any failure here starts a reset, including site.saved from a marker that an
                // earlier, unfinished reset left behind; a successful read falls through to
                // site.not-corrupt.
                readRulesLocked();
            } catch (Exception corrupt) {
                int format = StorageKeys.writeFormat();
                SecretKey key = StorageKeys.get(context, format, true);
                AtomicFile marker = recoveryMarker();
                // Recorded so that the rollback does not delete a marker that an earlier attempt
                // left behind.
                boolean markerExisted = exists(marker);
                FileOutputStream markerOut = null;
                try {
                    // With the marker in place, a crash partway through the renames makes reads
                    // report site.saved, not a partial set of files.
                    markerOut = marker.startWrite();
                    markerOut.write(1);
                    marker.finishWrite(markerOut);
                } catch (Exception ex) {
                    if (markerOut != null) marker.failWrite(markerOut);
                    throw new Exception("storage.write");
                }
                // The random UUID keeps each reset's parked files apart; for example,
                // site-rules.enc.bak becomes site-rules-recovery-<uuid>.enc.bak.
                String base = "site-rules-recovery-" + UUID.randomUUID() + ".enc";
                List<File[]> quarantined = new ArrayList<>();
                try {
                    for (String suffix : new String[] {"", ".bak", ".new"}) {
                        File source = new File(rulesFile().getBaseFile() + suffix);
                        if (!source.exists()) continue;
                        File target = new File(context.getNoBackupFilesDir(), base + suffix);
                        // A failed rename aborts the reset, and the files already moved are put
                        // back.
                        if (!source.renameTo(target)) throw new Exception("storage.write");
                        quarantined.add(new File[] {source, target});
                    }
                    try {
                        writeRulesLocked(Collections.emptyList(), format, key);
                        // The old files stay parked under the recovery name.
                        marker.delete();
                        if (exists(marker)) throw new Exception("storage.write");
                    } catch (Exception ex) {
                        // The new empty file is removed so that the renames back can restore the
                        // original files under their own names.
                        rulesFile().delete();
                        throw ex;
                    }
                } catch (Exception ex) {
                    // Move the parked files back; the marker is dropped only if
                    // this call created it and every rename back succeeded.
                    boolean rollbackComplete = true;
                    // The renames are undone in reverse order of how they were made.
                    for (int i = quarantined.size() - 1; i >= 0; i--) {
                        File[] pair = quarantined.get(i);
                        if (!pair[1].renameTo(pair[0])) rollbackComplete = false;
                    }
                    if (rollbackComplete && !markerExisted) marker.delete();
                    throw new Exception("storage.write");
                }
                return;
            }
            throw new Exception("site.not-corrupt");
        }
    }

    /**
     * If either file cannot be read, the exception passes out and nothing is written; for example,
     * with unreadable rules, select fails with site.saved until the rules are reset.
     */
    private SecretKey writeKey(int format) throws Exception {
        // Both stored files must be readable before anything is rewritten.
        readLocked();
        siteRules();
        return StorageKeys.get(context, format, true);
    }

    /**
     * Reads in 4096-byte chunks and fails as soon as the total would pass the limit: with a limit
     * of 65536, a chunk that takes 65000 bytes to 69096 throws before it is copied.
     */
    private static byte[] boundedRead(AtomicFile atomic, int limit, String failure) throws Exception {
        try (InputStream in = atomic.openRead(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                if (out.size() + read > limit) throw new Exception(failure);
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }
}

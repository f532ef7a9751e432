/*
 * Moves the subscription and site-rule files aside before a replacement is written, in a fixed
 * order meant to survive a crash. perform copies each existing file into a fresh, uniquely named
 * archive directory and makes the copies and directory entries durable. It then writes a marker
 * naming that archive, and only after that deletes the originals, runs the caller's replacement
 * and removes the marker. pending reports whether a marker is present. Checkpoint is called with a
 * step name before each step, and DirectorySync lets the caller flush a directory.
 */
package fun.belsabex.vpn.platform;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** Durably archives the subscription and site-rule cache files before they are replaced. */
final class VaultRecovery {
    private static final String[] LEAVES = {
            "subscription.enc", "subscription.enc.bak", "subscription.enc.new",
            "site-rules.enc", "site-rules.enc.bak", "site-rules.enc.new",
            "site-rules-reset.pending", "site-rules-reset.pending.bak",
            "site-rules-reset.pending.new"};
    interface Checkpoint { void before(String operation) throws Exception; }
    interface DirectorySync { void sync(File directory) throws Exception; }
    interface Replacement { void writeAndVerify() throws Exception; }
    private final File root;
    private final Checkpoint checkpoint;
    private final DirectorySync directorySync;

    VaultRecovery(File directory, DirectorySync sync) throws IOException {
        this(directory, operation -> { }, sync);
    }

    VaultRecovery(File directory, Checkpoint checkpoint, DirectorySync sync)
            throws IOException {
        root = directory.getCanonicalFile();
        this.checkpoint = checkpoint;
        directorySync = sync;
    }

    private File marker() { return new File(root, "subscription-recovery.pending"); }

    boolean pending() { return marker().exists(); }

    private File leaf(String name) throws IOException {
        File file = new File(root, name);
        // Rejects a path whose canonical form differs from its absolute form, as through a
        // symbolic link, and any existing entry that is not a regular file.
        if (!file.getCanonicalFile().equals(file.getAbsoluteFile())
                || file.exists() && !file.isFile()) throw new IOException("storage.recovery");
        return file;
    }

    void perform(int maxBytes, Replacement replacement) throws Exception {
        // The root itself must be a directory reached without that kind of indirection.
        if (!root.isDirectory() || !root.getCanonicalFile().equals(root.getAbsoluteFile()))
            throw new IOException("storage.recovery");
        File archive = new File(root, "subscription-recovery-" + UUID.randomUUID());
        checkpoint.before("archive");
        if (!archive.mkdir()) throw new IOException("storage.recovery");
        for (String name : LEAVES) {
            File source = leaf(name);
            if (!source.exists()) continue;
            checkpoint.before("copy:" + name);
            try (InputStream in = new FileInputStream(source);
                 FileOutputStream out = new FileOutputStream(new File(archive, name))) {
                byte[] buffer = new byte[4096];
                int read;
                int total = 0;
                while ((read = in.read(buffer)) != -1) {
                    total += read;
                    // maxBytes applies to each file separately, and exceeding it aborts before any
                    // original has been removed.
                    if (total > maxBytes) throw new IOException("storage.recovery");
                    out.write(buffer, 0, read);
                }
                out.getFD().sync();
            }
        }
        checkpoint.before("archive-durable");
        // Both the archive and the root are synced so the copies and the archive's own entry are
        // on disk before the marker is written.
        directorySync.sync(archive);
        directorySync.sync(root);
        checkpoint.before("journal");
        // The marker holds only the archive directory's name and is synced before any original is
        // deleted, so it reaches disk only after the archive does.
        try (FileOutputStream journal = new FileOutputStream(leaf("subscription-recovery.pending"))) {
            journal.write(archive.getName().getBytes(StandardCharsets.UTF_8));
            journal.getFD().sync();
        }
        checkpoint.before("journal-durable");
        directorySync.sync(root);
        // Each leaf is checked again before deletion; a failed delete stops the sequence with the
        // marker still in place.
        for (String name : LEAVES) {
            checkpoint.before("remove:" + name);
            File source = leaf(name);
            if (source.exists() && !source.delete())
                throw new IOException("storage.recovery");
        }
        checkpoint.before("replacement");
        replacement.writeAndVerify();
        checkpoint.before("replacement-durable");
        directorySync.sync(root);
        checkpoint.before("complete");
        // Removal must succeed and leave no marker behind, and the final sync makes that removal
        // durable.
        if (!marker().delete() || pending()) throw new IOException("storage.recovery");
        directorySync.sync(root);
    }
}
